/*
 * Static helpers for the file chooser that classify files by extension, provide file icons and
 * list file system roots. Class initialization fills the image extension set, loads both icons and
 * starts a thread that lists the roots. Calling the empty init method therefore only triggers that
 * loading early. The extension helpers take the text after the last dot, normalized by
 * ValueManager.toLowerCaseId.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;

import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CCFileChooserUtil implements ICCFileChooserConstants {

	static final Set<String> s_imageExtensions = new HashSet<String>();

	static Image s_imageFile;
	static Image s_imageFilePDF;

	/**
	 * Last result of getRoots; each call overwrites it.
	 */
	static File[] s_bufferedRoots = null;
	static {
		for (String s : ICCFileChooserConstants.IMAGE_EXTENSIONS) {
			s_imageExtensions.add(s);
		}
		s_imageFile = new SwingClassloaderReader().readImage("org/daltenia/client/controls/impl/filechooser/file.png", true).getImage();
		s_imageFilePDF = new SwingClassloaderReader().readImage("org/daltenia/client/controls/impl/filechooser/file_pdf.png", true).getImage();

		// reads the file roots in a separate thread, started during class initialization
		new FileRootsReader().start();
	}
	
	static class FileRootsReader extends Thread {
		public void run() {
			getRoots();
		}
	}

	public static void init() {
	}

	public static boolean checkIfGraphicsFile(File file) {
		String fileName = file.getName();
		int indexDot = fileName.lastIndexOf('.');
		// indexDot > 0 skips names whose only dot is the first character, so ".png" has no
		// extension, and "a.tar.gz" yields "gz".
		if (indexDot > 0) {
			String extension = fileName.substring(indexDot + 1);
			extension = ValueManager.toLowerCaseId(extension);
			if (s_imageExtensions.contains(extension)) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkIfPDFFile(File file) {
		String fileName = file.getName();
		int indexDot = fileName.lastIndexOf('.');
		if (indexDot > 0) {
			String extension = fileName.substring(indexDot + 1);
			extension = ValueManager.toLowerCaseId(extension);
			if (extension.equals("pdf")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes in place the files whose extension is not in the set; a null list or a null set
	 * leaves the list unchanged.
	 */
	public static void filterListByExtension(List<File> files, Set<String> extensions) {
		if (files == null) {
			return;
		}
		if (extensions == null) {
			return;
		}
		// Walks backwards so that removing by index does not shift entries not yet visited; files
		// with no extension are checked as "".
		for (int i = files.size() - 1; i >= 0; i--) {
			File file = files.get(i);
			String extension = getExtension(file);
			if (extensions.contains(extension) == false) {
				files.remove(i);
			}
		}
	}

	public static String getExtension(File file) {
		String fileName = file.getName();
		int indexDot = fileName.lastIndexOf('.');
		if (indexDot > 0) {
			String extension = fileName.substring(indexDot + 1);
			extension = ValueManager.toLowerCaseId(extension);
			return extension;
		}
		return "";
	}

	public static ImageIcon getImageFile() {
		return new ImageIcon(s_imageFile);
	}

	public static ImageIcon getImageFilePDF() {
		return new ImageIcon(s_imageFilePDF);
	}

	/**
	 * Reads the file system roots and buffers them.
	 */
	public static synchronized File[] getRoots() {
		CLog.L.log(CLog.LL_INF, "LIST ROOTS CALLED");
		s_bufferedRoots = File.listRoots();
		CLog.L.log(CLog.LL_INF, "LIST ROOTS CALLED finished");
		return s_bufferedRoots;
	}

	/**
	 * Returns only the subdirectories of dir. A null result from listFiles, such as for a
	 * non-directory, gives an empty array.
	 */
	public static File[] getSubFiles(File dir) {
		File[] all = dir.listFiles();
		if (all == null) {
			return new File[0];
		}
		List<File> result = new ArrayList<File>();
		for (File f : all) {
			if (f.isDirectory()) {
				result.add(f);
			}
		}
		File[] resultArray = new File[result.size()];
		result.toArray(resultArray);
		return resultArray;
	}

	// prints the file system roots
	public static void main(String[] args) {
		for (File f : getRoots()) {
			System.out.println(f.getAbsolutePath());
		}
	}

}
