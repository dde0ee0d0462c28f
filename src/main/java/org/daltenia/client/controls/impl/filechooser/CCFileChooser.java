/*
 * A Swing panel for choosing files to upload, with a directory tree on the left, the chosen
 * directory's files top right and the collected upload files bottom right. Picking a directory in
 * the tree refills the top list, filtered by the allowed extensions. Toolbar actions, drops and
 * selections move files between the two CCFilesPanel instances. Every such change ends in
 * updateToolbar, which recomputes the button states and the limit message and enables upload only
 * when the count, total and per-file limits hold. Upload and cancel from the main toolbar are
 * passed to the IListener, and the panel lays out its children itself because it has no layout
 * manager.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CCFileChooser extends JPanel {

	/**
	 * Gets upload and cancel events; may be null, in which case MyMainToolbarListener drops them.
	 */
	IListener m_listener;

	public interface IListener {
		public void reactOnUpload();

		public void reactOnCancel();
	}

	JSplitPane m_hsplit;

	JSplitPane m_vsplit;

	CCFileTreePanel m_fileTree;

	CCFilesPanel m_dirFiles;

	CCFilesPanel m_selFiles;

	CCFilesPanelToolbar m_toolbar;

	CCMainToolbar m_mainToolbar;

	/**
	 * Clears the directory list and refills it with the new directory's files, passing
	 * m_extensions as the filter, then refreshes the toolbar.
	 */
	class MyFileTreePanelListener implements CCFileTreePanel.IListener {
		public void reactOnDirectorySelection(File dir) {
			// the user has changed the directory, so that we need to change the file list
			m_dirFiles.clearFiles();
			m_dirFiles.addFilesOfDirectory(dir, m_extensions);
			updateToolbar();
		}
	}

	class DirFilesListener implements CCFilesPanel.IListener {
		public void reactOnDrop(String dropId) {
		}
		public void reactOnDrop(List<File> files) {
			
		}
		public void reactOnSelection() {
			updateToolbar();
		}

		public void updateFileIcon(CCFileIcon fi) {
			// A per-file limit of 0 or less disables this check; otherwise oversized files in the
			// directory list get a comment and are made unselectable.
			if (m_maxSingleUploadSize > 0 && fi.getFile().length() > m_maxSingleUploadSize) {
				fi.setComment(ClientLiterals.getLit("fch_toobig"));
				fi.setSelectable(false);
			}
		}

		public void reactOnRemoveRequested() {
			List<File> files = m_selFiles.getSelectedFiles();
			if (files.size() > 0) {
				m_selFiles.removeFiles(files);
			}
			updateToolbar();
		}
	}

	/**
	 * Handles the upload list as a drop target and refreshes the toolbar after each change.
	 */
	class SelFilesListener implements CCFilesPanel.IListener {
		public void reactOnDrop(String dropId) {
			// The drop id is not read; the files added are whatever is currently selected in the
			// directory list.
			List<File> files = m_dirFiles.getSelectedFiles();
			m_selFiles.addFiles(files);
			m_selFiles.selectFiles(files);
			updateToolbar();
		}

		/**
		 * Files dropped from outside are run through FileUtil's extension filter first. If none
		 * pass, nothing is added and the toolbar is not refreshed.
		 */
		public void reactOnDrop(List<File> files) {			
			File[] filesArray = new File[files.size()];
			files.toArray(filesArray);
			filesArray = FileUtil.filterFilesDueToExtensions(filesArray, m_extensions, CCFileChooser.this);
			if (filesArray.length > 0) {
				files = new ArrayList<File>();
				for ( File file : filesArray ) {
					files.add(file);
				}
				m_selFiles.addFiles(files);
				m_selFiles.selectFiles(files);
				updateToolbar();
			}
		}

		public void reactOnSelection() {
			updateToolbar();
		}

		/**
		 * Here oversized files only get a comment and stay selectable, so they can still be
		 * selected and removed; updateToolbar's per-file check keeps upload disabled while one is
		 * present.
		 */
		public void updateFileIcon(CCFileIcon fi) {
			if (m_maxSingleUploadSize > 0 && fi.getFile().length() > m_maxSingleUploadSize) {
				fi.setComment(ClientLiterals.getLit("fch_toobig"));
			}
		}

		public void reactOnRemoveRequested() {
			List<File> files = m_selFiles.getSelectedFiles();
			if (files.size() > 0) {
				m_selFiles.removeFiles(files);
			}
			updateToolbar();
		}
	}

	class MyFilesPanelToolbarListener implements CCFilesPanelToolbar.IListener {

		public void reactOnAdd() {
			List<File> files = m_dirFiles.getSelectedFiles();
			if (files.size() > 0) {
				m_selFiles.addFiles(files);
				m_selFiles.selectFiles(files);
			}
			updateToolbar();
		}

		public void reactOnAddAll() {
			List<File> files = m_dirFiles.getAllFiles();
			if (files.size() > 0) {
				m_selFiles.addFiles(files);
				m_selFiles.selectFiles(files);
			}
			updateToolbar();
		}

		public void reactOnRemove() {
			List<File> files = m_selFiles.getSelectedFiles();
			if (files.size() > 0) {
				m_selFiles.removeFiles(files);
			}
			updateToolbar();
		}

		public void reactOnRemoveAll() {
			m_selFiles.clearFiles();
			updateToolbar();
		}

		public void reactOnSwitchMode() {
			m_dirFiles.switchDisplayMode();
		}

	}

	class MyMainToolbarListener implements CCMainToolbar.IListener {
		public void reactOnUpload() {
			if (m_listener != null) {
				m_listener.reactOnUpload();
			}
		}

		public void reactOnCancel() {
			if (m_listener != null) {
				m_listener.reactOnCancel();
			}
		}
	}

	/**
	 * Limits from the constructor; each check tests for a value above 0, so 0 or less means no
	 * limit.
	 */
	long m_maxUploadSize = 0;

	long m_maxSingleUploadSize = 0;

	int m_maxnumberoffiles = 0;

	MyFileTreePanelListener m_fileTreeListener = new MyFileTreePanelListener();

	MyFilesPanelToolbarListener m_filesPanelToolbarListener = new MyFilesPanelToolbarListener();

	/**
	 * Allowed extensions as decoded from the CSV, or null when no CSV was given.
	 */
	Set<String> m_extensions = null;

	class MySplitPane extends JSplitPane {
		public MySplitPane(int orientation) {
			super(orientation);
			setDividerSize(2);
		}
	}

	public CCFileChooser(final String startDirectory, String extensionsCSV, long maxUploadSize, long maxSingleUploadSize, int maxnumberoffiles, IListener listener) {
		// A null layout, so child bounds are set only in sizeContent.
		super(null);
		m_listener = listener;
		m_maxUploadSize = maxUploadSize;
		m_maxSingleUploadSize = maxSingleUploadSize;
		m_maxnumberoffiles = maxnumberoffiles;
		// A total limit with no per-file limit also becomes the per-file limit. For example, total
		// 10000000 and single 0 set the single limit to 10000000.
		if (m_maxUploadSize > 0 && m_maxSingleUploadSize <= 0) {
			m_maxSingleUploadSize = m_maxUploadSize;
		}

		initExtensionsCSV(extensionsCSV);

		// Without a layout manager, children get their bounds only on show and resize.
		addComponentListener(new DefaultComponentListener() {
			public void componentShown(ComponentEvent e) {
				sizeContent();
			}

			public void componentResized(ComponentEvent e) {
				sizeContent();
			}
		});

		m_hsplit = new MySplitPane(JSplitPane.HORIZONTAL_SPLIT);
		m_hsplit.setContinuousLayout(true);
		// Divider positions come from CCFileChooserClientLogic; the starter later stores
		// getSplitLeft and getSplitTop back.
		m_hsplit.setDividerLocation(CCFileChooserClientLogic.readSplitLeft());
		m_vsplit = new MySplitPane(JSplitPane.VERTICAL_SPLIT);
		m_vsplit.setContinuousLayout(true);
		m_vsplit.setDividerLocation(CCFileChooserClientLogic.readSplitTop());

		m_toolbar = new CCFilesPanelToolbar(m_filesPanelToolbarListener);
		// Only the upload list gets the files toolbar; the two string ids are given to the panels
		// as passed.
		m_dirFiles = new CCFilesPanel("DIRFILES", "", new DirFilesListener(), null, false);
		m_selFiles = new CCFilesPanel(null, "DIRFILES", new SelFilesListener(), m_toolbar, true);
		m_fileTree = new CCFileTreePanel(m_fileTreeListener);
		m_mainToolbar = new CCMainToolbar(new MyMainToolbarListener());

		add(m_hsplit);
		add(m_mainToolbar);
		m_hsplit.setLeftComponent(m_fileTree);
		m_hsplit.setRightComponent(m_vsplit);
		m_vsplit.setLeftComponent(m_dirFiles);
		m_vsplit.setRightComponent(m_selFiles);

		// Opening the start directory and the first toolbar update are deferred until after
		// construction through invokeMuchLater.
		CCSwingUtil.invokeMuchLater(new Runnable() {
			public void run() {
				postConstruct(startDirectory);
			}
		});

	}

	private void postConstruct(String startDirectory) {

		if (startDirectory != null && startDirectory.length() > 0) {
			File startDir = new File(startDirectory);
			// A path to a file opens its parent directory, so "dir/report.txt" opens "dir".
			if (startDir.isDirectory() == false) {
				startDir = startDir.getParentFile();
			}
			m_fileTree.openPath(startDir);
		}

		// Also runs with no start directory, so the buttons and the upload state start from the
		// empty lists.
		updateToolbar();

	}

	/**
	 * Returns every file in the upload list, not just the highlighted ones.
	 */
	public List<File> getSelectedFiles() {
		return m_selFiles.getAllFiles();
	}
	
	/**
	 * Parent directory of the last file in the upload list, or null when the list is empty.
	 */
	public File getSelectedDirectory() {
		List<File> selFiles = getSelectedFiles();
		if ( selFiles.size() > 0 ) {
			File file = selFiles.get(selFiles.size()-1);
			return file.getParentFile();
		}
		return null;
	}

	public int getSplitLeft() {
		return m_hsplit.getDividerLocation();
	}
	public int getSplitTop() {
		return m_vsplit.getDividerLocation();
	}

	public void destroy() {
		if ( CCImageLoader.getInstance() != null ) {
			CCImageLoader.getInstance().stopLoading();
		}
	}
	
	/**
	 * An empty or null CSV leaves the filter null. Entries are stored as decoded with no case
	 * change, and duplicates collapse in the set.
	 */
	private void initExtensionsCSV(String csv) {
		if (csv == null || csv.length() == 0) {
			m_extensions = null;
			return;
		}
		String[] cs = ValueManager.decodeCSV(csv);
		m_extensions = new HashSet<String>();
		for (String c : cs) {
			m_extensions.add(c);
		}
	}

	/**
	 * Pins the main toolbar to the bottom at its minimum height and gives the split pane the rest.
	 * With a height of 600 and a toolbar of 40, the split pane gets 560 and the toolbar starts at
	 * y=560.
	 */
	private void sizeContent() {
		int toolbarHeight = m_mainToolbar.getMinimumSize().height;
		m_hsplit.setBounds(0, 0, getWidth(), getHeight() - toolbarHeight);
		m_mainToolbar.setBounds(0, getHeight() - toolbarHeight, getWidth(), toolbarHeight);
		revalidate();
	}

	private void updateToolbar() {

		// enable toolbar buttons
		boolean add = true;
		// Each button is enabled only when the list it draws from is non-empty.
		if (m_dirFiles.getSelectedFiles().size() == 0) {
			add = false;
		}
		boolean addAll = true;
		if (m_dirFiles.getAllFiles().size() == 0) {
			addAll = false;
		}
		boolean remove = true;
		if (m_selFiles.getSelectedFiles().size() == 0) {
			remove = false;
		}
		boolean removeAll = true;
		if (m_selFiles.getAllFiles().size() == 0) {
			removeAll = false;
		}
		m_toolbar.setEnableds(add, addAll, remove, removeAll);

		// check if maxsize limit is given
		List<File> files = m_selFiles.getAllFiles();
		long size = 0;
		long singleSize = 0;
		File singleSizeFile = null;
		// Sums all sizes and tracks the largest file; on ties the first one found is kept because
		// the comparison is strict.
		for (File file : files) {
			size += file.length();
			if (singleSize < file.length()) {
				singleSize = file.length();
				singleSizeFile = file;
			}
		}

		// Checks run in the order empty, count, total size, single size, and the first failing one
		// is shown in red with upload disabled. With a limit of 5 files and 6 selected, the count
		// message shows even if the sizes fit.
		if (files.size() == 0) {
			m_mainToolbar.updateInfo("");
			m_mainToolbar.updateUploadButtonEnabled(false);
		} else if (m_maxnumberoffiles > 0 && m_maxnumberoffiles < files.size()) {
			String message = ClientLiterals.getLit("fch_msg_maxnumberoffileslimit", "" + files.size(), "" + m_maxnumberoffiles);
			m_mainToolbar.updateInfo(message, Color.RED);
			m_mainToolbar.updateUploadButtonEnabled(false);
		} else if (m_maxUploadSize > 0 && m_maxUploadSize < size) {
			String message = ClientLiterals.getLit("fch_msg_uploadsizelimit", formatFileSize(size), formatFileSize(m_maxUploadSize));
			m_mainToolbar.updateInfo(message, Color.RED);
			m_mainToolbar.updateUploadButtonEnabled(false);
		} else if (m_maxSingleUploadSize > 0 && m_maxSingleUploadSize < singleSize) {
			String message = ClientLiterals.getLit("fch_msg_singleuploadsizelimit", formatFileSize(singleSize), formatFileSize(m_maxSingleUploadSize), singleSizeFile.getName());
			m_mainToolbar.updateInfo(message, Color.RED);
			m_mainToolbar.updateUploadButtonEnabled(false);
		} else {
			// All limits hold; the total is shown next to m_maxUploadSize, which appears as 0 when
			// no total limit was set.
			String message = ClientLiterals.getLit("fch_msg_uploadsize", formatFileSize(size), formatFileSize(m_maxUploadSize));
			m_mainToolbar.updateInfo(message);
			m_mainToolbar.updateUploadButtonEnabled(true);
		}
	}

	private String formatFileSize(long size) {
		// Uses the default locale's integer format with grouping, for example 1234567 becomes
		// "1,234,567" in a US locale.
		NumberFormat f = NumberFormat.getIntegerInstance();
		return f.format(size);
	}

}
