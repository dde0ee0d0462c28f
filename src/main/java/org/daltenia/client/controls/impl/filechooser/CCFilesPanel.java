/*
 * Shows a set of files as CCFileIcon components in a wrap layout inside a scroll pane, with an
 * optional toolbar above it. Each icon is kept both in a map keyed by absolute path, for lookup
 * and duplicate checks, and in a list that holds display order and defines shift-click ranges.
 * addFileExecute and removeFiles keep the map, the list and the content panel in step. Mouse
 * clicks on icons drive Ctrl and Shift selection, while the Delete key, selections, drops and icon
 * updates are forwarded to the IListener. Adding files stops or interrupts the shared
 * CCImageLoader, then restarts it once the icons exist.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Color;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;

/**
 * Panel that displays icons (and eventually) names of files in a wrap layout
 * and implements selection and drag and drop logic.
 */
public class CCFilesPanel extends JPanel implements ICCFileChooserConstants {

	/**
	 * implemented by the user of the panel to react on drops, selection,
	 * removal requests and to update file icons
	 */
	public static interface IListener {
		/**
		 * Called when a drop carries a text drag id found in the accepted ids.
		 */
		public void reactOnDrop(
				String dropId);

		/**
		 * Called with a non-empty file list from a file drop.
		 */
		public void reactOnDrop(
				List<File> files);

		public void reactOnSelection();

		public void reactOnRemoveRequested();

		public void updateFileIcon(
				CCFileIcon fileIcon);
	}

	IListener m_listener;

	String m_dragId;
	String m_acceptedDropIds;

	JPanel m_toolbar;
	JScrollPane m_scrollPane;
	MyContentPanel m_content;

	// reaction on clicked on icon
	class MyFileIconListener implements CCFileIcon.IListener {
		/**
		 * Anchor for Shift-click ranges. It is set only by a plain click and cleared when a
		 * Ctrl-click deselects it.
		 */
		CCFileIcon i_lastSelectedIcon;

		public void reactOnClicked(
				CCFileIcon source,
				MouseEvent e) {
			// Ctrl toggles only the clicked icon and leaves all other icons and the anchor
			// unchanged.
			if (e.isControlDown()) {
				CCFileIcon fi = (CCFileIcon) source;
				fi.setSelected(!fi.getSelected());
				if (!fi.getSelected() && fi == i_lastSelectedIcon) {
					i_lastSelectedIcon = null;
				}
			} else if (e.isShiftDown() && i_lastSelectedIcon != null) {
				if (e.isShiftDown()) {
					// Counter walks the list in order: 0 before either endpoint (deselect), 1
					// between them (select), 2 at the second endpoint (select, then bump to 3), 3
					// after it (deselect). With icons A B C D E, anchor B and a click on D, only
					// B, C and D end up selected. When the clicked icon is the anchor, both checks
					// fire, so only that icon stays selected.
					int selectionType = 0;
					for (CCFileIcon fi : m_fileIconsList) {
						if (fi == source || fi == i_lastSelectedIcon)
							selectionType++;
						if (fi == source && fi == i_lastSelectedIcon)
							selectionType++;
						if (selectionType == 0)
							fi.setSelected(false);
						else if (selectionType == 1)
							fi.setSelected(true);
						else if (selectionType == 2) {
							fi.setSelected(true);
							selectionType++;
						} else if (selectionType == 3)
							fi.setSelected(false);
					}
				}
			} else {
				// plain click (or shift without previous selection): just select source, deselect all others
				i_lastSelectedIcon = source;
				for (CCFileIcon fi : m_fileIconsList) {
					if (fi != source)
						fi.setSelected(false);
					else
						fi.setSelected(true);
				}
			}
			// Every click path notifies the listener, even when nothing changed.
			if (m_listener != null) {
				m_listener.reactOnSelection();
			}
		}

		public void reactOnRemoveRequested(
				CCFileIcon source) {
			if (m_listener != null) {
				m_listener.reactOnRemoveRequested();

			}
		}
	}

	class MyContentPanel extends JPanel {
	}

	class MyDropTargetListener implements DropTargetListener {

		public void dragEnter(
				DropTargetDragEvent dtde) {
			// A drag is accepted when it carries an accepted text id or any file-like flavor;
			// everything else is rejected.
			if (checkIfMatch(dtde.getTransferable())) {
				dtde.acceptDrag(dtde.getDropAction());
			} else if (checkIfMatchFileDragDrop(dtde.getTransferable())) {
				dtde.acceptDrag(dtde.getDropAction());
			} else {
				dtde.rejectDrag();
			}
		}

		public void dragOver(
				DropTargetDragEvent dtde) {
			if (checkIfMatch(dtde.getTransferable())) {
				dtde.acceptDrag(dtde.getDropAction());
			} else if (checkIfMatchFileDragDrop(dtde.getTransferable())) {
				dtde.acceptDrag(dtde.getDropAction());
			} else {
				dtde.rejectDrag();
			}
		}

		public void dropActionChanged(
				DropTargetDragEvent dtde) {
		}

		public void dragExit(
				DropTargetEvent dte) {
		}

		public void drop(
				DropTargetDropEvent dtde) {
			// An accepted text drag id takes precedence; otherwise the file list is read.
			// The drop must be accepted before getTransferData is called on a
			// DropTargetDropEvent.
			dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
			boolean success = false;
			String dropId = getDragId(dtde.getTransferable());
			// String.contains on the accepted-ids string, so any dropId that occurs as a substring
			// of it is accepted.
			if (dropId != null && m_acceptedDropIds.contains(dropId)) {
				if (m_listener != null)
					m_listener.reactOnDrop(dropId);
				success = true;
			} else {
				if (checkIfMatchFileDragDrop(dtde.getTransferable())) {
					List<File> files = getFileList(dtde.getTransferable());
					// A null or empty file list leaves success false, so the drop is reported as
					// failed.
					if (files != null && files.size() > 0) {
						if (m_listener != null)
							m_listener.reactOnDrop(files);
						success = true;
					}
				}
			}
			dtde.dropComplete(success);
		}

		private boolean checkIfMatch(
				Transferable tr) {
			String dragId = getDragId(tr);
			if (dragId == null)
				return false;
			if (m_acceptedDropIds.contains(dragId))
				return true;
			else
				return false;
		}

		private List<File> getFileList(
				Transferable tr) {
			for (DataFlavor flavor : tr.getTransferDataFlavors()) {
				// File flavors are recognised by the text "-file-" in DataFlavor.toString(). The
				// first such flavor that yields a List is used, and entries that are not File
				// objects are skipped. A failing flavor is logged and the next one is tried; null
				// means none succeeded.
				if (flavor.toString().contains(
						"-file-"))
					try {
						Object dfo = tr.getTransferData(flavor);
						if (dfo instanceof List) {
							List<File> result = new ArrayList<File>();
							for (Object o : (List) dfo) {
								if (o instanceof File) {
									File f = (File) o;
									CLog.L.log(
											CLog.LL_INF,
											"File: " + f.getAbsolutePath());
									result.add(f);
								}
							}
							return result;
						}
					} catch (Throwable t) {
						CLog.L.log(
								CLog.LL_INF,
								"File flavor processing",
								t);
					}
			}
			return null;
		}

		private boolean checkIfMatchFileDragDrop(
				Transferable tr) {
			for (DataFlavor flavor : tr.getTransferDataFlavors()) {
				if (flavor.toString().contains(
						"-file-"))
					return true;
			}
			return false;
		}

		private String getDragId(
				Transferable tr) {
			for (DataFlavor flavor : tr.getTransferDataFlavors()) {
				// Returns the first text flavor whose data is a String; errors on a flavor are
				// ignored and the search continues.
				if (flavor.isFlavorTextType()) {
					try {
						Object o = tr.getTransferData(flavor);
						if (o instanceof String)
							return o.toString();
					} catch (Throwable e) {

					}
				}
			}
			return null;
		}
	}

	class MyKeyListener extends DefaultKeyListener {
		@Override
		public void keyPressed(
				KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_DELETE) {
				// Only an unmodified Delete asks the listener to remove files.
				if (!e.isShiftDown() && !e.isControlDown() && !e.isAltDown()) {
					if (m_listener != null) {
						m_listener.reactOnRemoveRequested();
					}
				}
			}

		}
	}

	class MyMouseListener extends DefaultMouseListener {
		@Override
		public void mouseClicked(
				MouseEvent e) {
			// Takes keyboard focus on click so this panel's key listener receives Delete.
			requestFocus();
		}
	}

	// the actual file icons
	Map<String, CCFileIcon> m_fileIcons = new HashMap<String, CCFileIcon>();
	/**
	 * Holds display and insertion order, which defines Shift-click ranges and the order of
	 * getAllFiles and getSelectedFiles.
	 */
	List<CCFileIcon> m_fileIconsList = new ArrayList<CCFileIcon>();
	MyFileIconListener m_fileIconListener = new MyFileIconListener();
	MyKeyListener m_keyListener = new MyKeyListener();
	MyMouseListener m_mouseListener = new MyMouseListener();

	/**
	 * Toggled between 0 and 1 by switchDisplayMode and passed to each newly created icon.
	 */
	int m_displayMode = 0;
	boolean m_prioImageLoading = false;

	// wrap layout of the content panel
	CCWrapLayout m_layout = new CCWrapLayout();

	public CCFilesPanel(
			String dragId,
			String acceptedDropIds,
			IListener listener,
			JPanel toolbar,
			boolean prioImageLoading) {
		setFocusable(true);
		addKeyListener(m_keyListener);
		addMouseListener(m_mouseListener);
		m_listener = listener;
		m_dragId = dragId;
		m_acceptedDropIds = acceptedDropIds;
		// Null is replaced by an empty string so the contains checks in the drop listener never
		// run on null.
		if (m_acceptedDropIds == null)
			m_acceptedDropIds = "";
		m_prioImageLoading = prioImageLoading;

		// this panel holds the toolbar and the scroll pane, positioned manually
		setLayout(null);

		m_content = new MyContentPanel();
		m_content.addMouseListener(m_mouseListener);
		m_content.addKeyListener(m_keyListener);
		m_content.setOpaque(false);
		// Drops are received on the content panel, which fills the scroll pane's view.
		DropTarget dt = new DropTarget(
				m_content,
				new MyDropTargetListener());
		m_content.setDropTarget(dt);

		if (toolbar != null) {
			m_toolbar = toolbar;
			add(m_toolbar);
		}

		m_scrollPane = new JScrollPane(
				m_content);
		m_scrollPane.setBackground(Color.WHITE);
		m_scrollPane.getViewport().setBackground(Color.WHITE);
		add(m_scrollPane);

		m_content.setLayout(m_layout);

		addComponentListener(new DefaultComponentListener() {
			@Override
			public void componentResized(
					ComponentEvent e) {
				resizeContent();
			}
		});

	}

	/**
	 * removes all files
	 */
	public void clearFiles() {
		m_fileIcons.clear();
		m_fileIconsList.clear();
		m_content.removeAll();
		updateAll();
	}

	/**
	 * add all files OF the directory corresponding to given dir
	 */
	public void addFilesOfDirectory(
			File dir,
			Set<String> extensions) {
		// Adds each filtered file without consulting m_fileIcons, in File sort order, and then
		// restarts loading.
		CCImageLoader.getInstance().stopLoading();
		List<File> files = FileManager.getFilesOfDirectory(dir.getAbsolutePath());
		CCFileChooserUtil.filterListByExtension(
				files,
				extensions);
		Collections.sort(files);
		for (File file : files) {
			addFileExecute(file);
		}
		updateAll();
		// Deferred so the view is reset to the top after the new icons have been laid out.
		CCSwingUtil.invokeLater(new Runnable() {
			public void run() {
				m_scrollPane.getViewport().setViewPosition(new Point(0, 0));
			}
		});
		CCImageLoader.getInstance().startLoading();
	}

	/**
	 * remove all files that are in given list
	 */
	public void removeFiles(
			List<File> files) {
		for (File file : files) {
			// Files with no icon are skipped.
			CCFileIcon fi = m_fileIcons.get(file.getAbsolutePath());
			if (fi != null) {
				m_fileIcons.remove(file.getAbsolutePath());
				m_fileIconsList.remove(fi);
				m_content.remove(fi);
			}
		}
		updateAll();
	}

	/**
	 * add all files that are in given list (if not yet there)
	 */
	public void addFiles(
			List<File> files) {
		// Loading is interrupted for this panel while icons are added and restarted afterwards.
		CCImageLoader.getInstance().interruptLoading(this);

		for (File file : files) {
			if (!m_fileIcons.containsKey(file.getAbsolutePath())) {
				addFileExecute(file);
			}
		}

		CCImageLoader.getInstance().startLoading();
		updateAll();
	}

	/**
	 * select the files that are in given list
	 */
	public void selectFiles(
			List<File> files) {
		// Matching uses File.equals through List.contains. The selection listener is not notified.
		for (CCFileIcon fi : m_fileIcons.values()) {
			if (files.contains(fi.getFile()))
				fi.setSelected(true);
			else
				fi.setSelected(false);
		}
	}

	/**
	 * add concrete file
	 */
	private void addFileExecute(
			File file) {
		CCFileIcon fi = new CCFileIcon(
				this,
				file,
				m_fileIconListener,
				m_dragId,
				m_displayMode,
				m_prioImageLoading);
		m_fileIcons.put(
				file.getAbsolutePath(),
				fi);
		m_fileIconsList.add(fi);
		// The listener can adjust the icon before it is added to the content panel.
		if (m_listener != null)
			m_listener.updateFileIcon(fi);
		m_content.add(fi);
		fi.requestFocus();
	}

	/**
	 * get list of all files
	 */
	public List<File> getAllFiles() {
		List<File> result = new ArrayList<File>();
		for (CCFileIcon fi : m_fileIconsList) {
			result.add(fi.getFile());
		}
		return result;
	}

	/**
	 * get list of selected files
	 */
	public List<File> getSelectedFiles() {
		List<File> result = new ArrayList<File>();
		for (CCFileIcon fi : m_fileIconsList) {
			if (fi.getSelected())
				result.add(fi.getFile());
		}
		return result;
	}

	/**
	 * switch display mode
	 */
	public void switchDisplayMode() {
		// Mode 0 uses a 5-pixel gap on both axes; mode 1 keeps a 5-pixel horizontal gap and drops
		// the vertical gap.
		if (m_displayMode == 0)
			m_displayMode = 1;
		else
			m_displayMode = 0;

		setDisplayMode(m_displayMode);
		if (m_displayMode == 0) {
			m_layout.setHgap(5);
			m_layout.setVgap(5);
		} else {
			m_layout.setHgap(5);
			m_layout.setVgap(0);
		}
	}

	/**
	 * set display mode of all file icons
	 */
	public void setDisplayMode(
			int displayMode) {
		m_displayMode = displayMode;
		for (CCFileIcon fi : m_fileIconsList) {
			fi.setDisplayMode(displayMode);
		}
		revalidate();
	}

	public void refreshFileIcons() {
		if (m_listener != null) {
			for (CCFileIcon fi : m_fileIconsList) {
				m_listener.updateFileIcon(fi);
			}
		}
	}

	/**
	 * Updates positions and sizes of toolbar and other display elements
	 */
	private void resizeContent() {
		// With a 400-pixel-high panel and a toolbar preferring 30, the toolbar takes rows 0 to 29
		// and the scroll pane starts at y 30 with height 370; with no toolbar, the scroll pane
		// fills the panel.
		int toolbarHeight = 0;
		if (m_toolbar != null) {
			toolbarHeight = m_toolbar.getPreferredSize().height;
			m_toolbar.setBounds(
					0,
					0,
					getWidth(),
					toolbarHeight);
		}
		m_scrollPane.setBounds(
				0,
				toolbarHeight,
				getWidth(),
				getHeight() - toolbarHeight);
		updateAll();
	}

	/**
	 * Invalidates, revalidates and repaints the panel, the scroll pane and the content panel, so
	 * the wrap layout recomputes after icons are added or removed.
	 */
	private void updateAll() {
		invalidate();
		m_scrollPane.invalidate();
		m_content.invalidate();
		revalidate();
		m_scrollPane.revalidate();
		m_content.revalidate();
		repaint();
		m_scrollPane.repaint();
		m_content.repaint();
	}

}
