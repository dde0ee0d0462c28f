/*
 * Periodically picks up files from a local directory and sends their contents to the server.
 * createComponent registers a heartbeat listener. Once at least m_scanduration ms have passed
 * since its last run, the listener starts an UploadThread that calls the synchronized
 * executeUpload, so overlapping runs wait for each other. executeUpload ensures the directory
 * exists, selects files, renames each with a unique .inupload suffix, and hex-encodes them into
 * one CSV of name and content pairs sent as a clientfilepoll call. With the default setting it
 * then deletes the uploaded files. Failures are logged and shown in a popup.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CLIENTFILEPOLLERElement extends PageElement {

	class MyHeartbeatListener implements
			IHeartbeatListener {

		long i_lastActivation = 0;

		public void reactOnHeartbeat() {

			// A scan duration of 0 or less disables polling.
			if (m_scanduration <= 0)
				return;

			long now = System.currentTimeMillis();

			// i_lastActivation starts at 0, so the first heartbeat starts an upload; with 30000
			// ms, a run at t=100000 skips every heartbeat until t=130000.
			if (now < (i_lastActivation + m_scanduration))
				return;

			startUpload();

			i_lastActivation = now;

		}

		public void reactOnReset(
				long delta) {
			// Moves the last activation by delta, which shifts when the next upload is due by the
			// same amount.
			i_lastActivation += delta;
		}

		private void startUpload() {
			new UploadThread().start();
		}

	};

	class UploadThread extends Thread {

		public void run() {
			executeUpload();
		}

	};

	MyHeartbeatListener m_hbListener = new MyHeartbeatListener();

	String m_filedirectory;

	public void setFiledirectory(
			String value) {
		this.m_filedirectory = FileUtil.updateTempLocalFileName(value);
		;
	}

	public String getFiledirectory() {
		return m_filedirectory;
	}

	int m_scanduration = 30000;

	public void setScanduration(
			String value) {
		this.m_scanduration = ValueManager.decodeInt(value, 30000);
	}

	public String getScanduration() {
		return "" + m_scanduration;
	}

	String m_fileextensions;

	public void setFileextensions(
			String value) {
		this.m_fileextensions = value;
	}

	public String getFileextensions() {
		return m_fileextensions;
	}

	/**
	 * Only the value "remove" deletes files after upload; any other value leaves the renamed
	 * .inupload files in the directory.
	 */
	String m_posttransferbehavior = "remove";

	public void setPosttransferbehavior(
			String value) {
		this.m_posttransferbehavior = value;
	}

	public String getPosttransferbehavior() {
		return m_posttransferbehavior;
	}

	public void createComponent() {

		m_hbListener = new MyHeartbeatListener();
		ClientMessageGenerator.getInstance().addHeartbeatListener(m_hbListener);

	}

	public java.awt.Component getComponent() {
		return null;
	}

	public void invalidateLayoutSizeBuffer() {
	}

	public void destroyElement() {
		super.destroyElement();
		ClientMessageGenerator.getInstance().removeHeartbeatListener(
				m_hbListener);
		// An UploadThread that has already started still finishes its run.
		m_hbListener = null;
	}

	boolean m_errorMissingDirectoryShown = false;

	/**
	 * Synchronized on the element, so threads started by successive heartbeats never scan and
	 * rename the same files at the same time.
	 */
	private synchronized void executeUpload() {

		// anything to do at all?
		if (m_filedirectory == null)
			return;

		// do it - but protect the system
		try {
			CLog.L.log(CLog.LL_INF, "***** Starting File Transfer");

			// ensure that directories exist
			createDirectories();

			// navigate through the file directory and check what we would
			// have to transfer ...
			List<File> uploadFiles = selectFiles();

			// do transfer?
			if (uploadFiles.size() > 0) {

				// rename what we will find already now
				uploadFiles = renameFiles(uploadFiles);

				// post
				uploadFiles(uploadFiles);

				// cleanup
				if ("remove".equals(m_posttransferbehavior))
					removeFiles(uploadFiles);

			}

			CLog.L.log(CLog.LL_INF, "***** File transfer finished");

		} catch (Throwable t) {

			CLog.L.log(CLog.LL_ERR, "Problem during transfer", t);

			// The text is built now because the popup runs later on the event queue.
			final StringBuffer message = new StringBuffer();
			message.append("Problem during file transfer:\n\n");
			message.append("Message: " + t.toString() + "\n\n");
			message.append("Directory: " + m_filedirectory + "\n");

			CCSwingUtil.invokeLater(new Runnable() {
				public void run() {
					CCSwingUtil.showMessagePopup( message.toString(), getPage().getOwningDialog() );
				}
			});

		}

	}

	private void createDirectories() {

		// ensure directories are existing
		CLog.L.log(CLog.LL_DBG, "***** Ensure that directories are available");
		CLog.L.log(CLog.LL_DBG, "***** Transferdirectory: " + m_filedirectory);
		if (m_filedirectory != null)
			FileManager.ensureDirectoryForFileExists(m_filedirectory + "/dummy");

	}

	/**
	 * Incremented for each rename batch, so two batches in the same millisecond still get
	 * different suffixes.
	 */
	long s_counter = 0;
	
	private List<File> renameFiles(
			List<File> files) {

		List<File> result = new ArrayList<File>();

		s_counter+=1;
		
		// Example: /data/a.txt becomes /data/a.txt.12345_3.inupload, and uploadFiles later strips
		// this back to /data/a.txt.
		String extension = "." + System.currentTimeMillis() + "_" + s_counter + ".inupload";
		for (File file : files) {
			try {

				File newFile = new File(file.getAbsolutePath() + extension);
				// Renaming first marks the files as in progress so later scans skip them; a file
				// that cannot be renamed is left out of this upload and stays for the next scan.
				if (file.renameTo(newFile))
					result.add(newFile);
				else
					CLog.L.log(CLog.LL_ERR, "Could not rename file: " + file.getAbsolutePath());

			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Problem when renaming file", t);
			}
		}

		return result;

	}

	private List<File> selectFiles() {

		CLog.L.log(CLog.LL_DBG, "***** Searching for files to be transferred");
		List<File> uploadFiles = FileManager.getFilesOfDirectory(m_filedirectory);

		// if extensions are given, we check them ...
		if (m_fileextensions != null) {
			String[] extensions = ValueManager.decodeCSV(m_fileextensions);
			List<File> relevantFiles = new ArrayList<File>();
			for (File file : uploadFiles) {

				// Files already renamed by an earlier run are never selected again.
				if (file.getAbsolutePath().endsWith(".inupload"))
					continue;

				boolean relevant = false;
				for (String extension : extensions) {
					// Each CSV entry is matched against the end of the file name, so ".csv"
					// selects report.csv.
					if (file.getName().endsWith(extension)) {
						relevant = true;
						break;
					}
				}
				if (relevant)
					relevantFiles.add(file);

				uploadFiles = relevantFiles;
			}
		} else { // else we filter only the inupload files
			List<File> relevantFiles = new ArrayList<File>();
			for (File file : uploadFiles) {
				if (!file.getAbsolutePath().endsWith(".inupload"))
					relevantFiles.add(file);

				uploadFiles = relevantFiles;
			}
		}

		if (uploadFiles.size() > 0)
			CLog.L.log(CLog.LL_INF,
					"***** Number of files: " + uploadFiles.size());

		return uploadFiles;

	}

	private void uploadFiles(
			List<File> files) {

		List<String> strs = new ArrayList<String>();
		List<File> failed = new ArrayList<File>();

		for (File file : files) {

			try {
				String fileName = file.getAbsolutePath();
				// Removes .inupload and then everything from the last dot, which is the
				// millis_counter part, restoring the file's original path.
				fileName = fileName.substring(0, fileName.length()
						- ".inupload".length());
				int indexDot = fileName.lastIndexOf('.');
				fileName = fileName.substring(0, indexDot);

				byte[] content = FileManager.readFile(file.getAbsolutePath(),
						true);

				// A null read result is sent as empty content.
				if (content == null)
					content = new byte[0];

				String hex = ValueManager.encodeHexString(content);
				strs.add(fileName);
				strs.add(hex);

			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Problem when assembling the upload string", t);
				failed.add(file);
			}

		}

		// Files that could not be read stay in place and are not removed.
		files.removeAll(failed);

		// The CSV alternates name and hex content, one pair per file, in the order of the list.
		final String csv = ValueManager.encodeCSV(strs);

		// The contents are already captured in csv, so removeFiles may delete the files before
		// this queued call reaches the server.
		CCSwingUtil.invokeLater(new Runnable() {
			public void run() {

				getPage().callServerWhenPossible(
						m_this,
						getId() + ".action",
						"clientfilepoll(" + csv + ")",
						null);

			}
		});

	}

	private void backupFiles(
			List<File> files) {

	}

	private void removeFiles(
			List<File> files) {

		CLog.L.log(CLog.LL_INF, "***** Removing");

		StringBuffer log = new StringBuffer();
		for (File file : files) {
			try {
				CLog.L.log(CLog.LL_INF, "***** File    "
						+ file.getAbsolutePath());
				FileManager.deleteFile(file.getAbsolutePath(), true);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "", t);
				log.append("Could not remove file: " + file.getAbsolutePath()
						+ "\n");
			}
		}

		if (log.length() > 0) {
			// Thrown as an Error so the catch in executeUpload shows every undeleted path in the
			// popup.
			throw new Error((log.toString()));
		}
	}

}
