/*
 * Keeps one cached set of file chooser sizes in a static field, loaded from a properties file on
 * the first readClientData call. Readers get fresh copies, so editing a returned object changes
 * nothing until it is passed to updateClientData. That method replaces the cache and writes all
 * four values back. Both synchronized methods lock the class, so loading and replacing cannot
 * interleave, and failures are only logged.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Reads and stores the file chooser's client data in a small properties file below the client's
 * temporary directory, so sizes survive restarting the client. Kept in memory after the first
 * read.
 */
public class CCFileChooserClientLogic {

	/**
	 * The ${temp} placeholder is resolved through FileUtil.updateTempLocalFileName before every
	 * file access.
	 */
	static final String FILENAME = "${temp}/daltenia/filechooser/clientdata.properties";

	/**
	 * Null until the first read; after updateClientData it holds the caller's own object, not a
	 * copy.
	 */
	static CCFileChooserClientData s_data = null;

	/**
	 * Returns a copy; changes take effect through updateClientData.
	 */
	public static synchronized CCFileChooserClientData readClientData() {
		if (s_data == null) {
			s_data = readFromFile();
		}
		CCFileChooserClientData result = new CCFileChooserClientData();
		result.setWidth(s_data.getWidth());
		result.setHeight(s_data.getHeight());
		result.setSplitLeft(s_data.getSplitLeft());
		result.setSplitTop(s_data.getSplitTop());
		return result;
	}

	/**
	 * Each helper makes its own copy, so two calls may see different values if updateClientData
	 * runs in between.
	 */
	public static int readClientWidth() {
		return readClientData().getWidth();
	}

	public static int readClientHeight() {
		return readClientData().getHeight();
	}

	public static int readSplitLeft() {
		return readClientData().getSplitLeft();
	}

	public static int readSplitTop() {
		return readClientData().getSplitTop();
	}

	public static synchronized void updateClientData(CCFileChooserClientData data) {
		s_data = data;
		try {
			Properties p = new Properties();
			// These key names must match the ones readFromFile looks up; an int becomes its
			// decimal text, e.g. 900 gives "900".
			p.setProperty("width", "" + data.getWidth());
			p.setProperty("height", "" + data.getHeight());
			p.setProperty("splitleft", "" + data.getSplitLeft());
			p.setProperty("splittop", "" + data.getSplitTop());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			p.store(bos, "file chooser client data");
			String fileName = FileUtil.updateTempLocalFileName(FILENAME);
			FileManager.ensureDirectoryForFileExists(fileName);
			FileManager.writeFile(fileName, bos.toByteArray(), true);
		} catch (Throwable t) {
			// the values stay in memory for this session
			CLog.L.log(CLog.LL_INF, "Problem when storing file chooser client data", t);
		}
	}

	/**
	 * Missing file or values give the defaults of CCFileChooserClientData.
	 */
	private static CCFileChooserClientData readFromFile() {
		CCFileChooserClientData result = new CCFileChooserClientData();
		try {
			String fileName = FileUtil.updateTempLocalFileName(FILENAME);
			if (!FileManager.checkIfFileExists(fileName)) {
				return result;
			}
			Properties p = new Properties();
			// If loading fails, control jumps to the catch with all four defaults still in result.
			p.load(new ByteArrayInputStream(FileManager.readFile(fileName, true)));
			// Each value falls back to the default already in result, so a file holding only
			// width=1000 gives 1000 x 600 with both dividers at 250.
			result.setWidth(ValueManager.decodeInt(p.getProperty("width"), result.getWidth()));
			result.setHeight(ValueManager.decodeInt(p.getProperty("height"), result.getHeight()));
			result.setSplitLeft(ValueManager.decodeInt(p.getProperty("splitleft"), result.getSplitLeft()));
			result.setSplitTop(ValueManager.decodeInt(p.getProperty("splittop"), result.getSplitTop()));
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_INF, "Problem when reading file chooser client data", t);
		}
		return result;
	}

}
