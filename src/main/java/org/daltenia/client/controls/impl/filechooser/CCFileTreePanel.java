/*
 * Shows the file system's directories as a lazily filled JTree inside a manually sized scroll
 * pane. A hidden top node with no directory lists the file-system roots, and every other node
 * reads its subdirectories only when it is first expanded or selected. The root list and its
 * display names are cached in static fields, so every panel reuses the first read. openPath walks
 * down from the top node, comparing paths normalised by ValueManager.toLowerCaseId, then expands,
 * selects and scrolls to the target. Each selection is reported to the IListener with the node's
 * directory.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * JTree showing complete file system
 */
public class CCFileTreePanel extends JPanel {

	public static interface IListener {
		void reactOnDirectorySelection(File directoryFile);
	}

	IListener m_listener;

	JScrollPane m_scrollPane;

	JTree m_tree;
	MyTreeNode m_top;

	/**
	 * root files and their names are read once and then buffered
	 */
	static File[] s_bufferedRootFiles;
	/**
	 * Parallel to s_bufferedRootFiles by index and filled in the same step.
	 */
	static String[] s_bufferedRootFileNames;

	public class MyTreeNode extends DefaultMutableTreeNode {
		File i_dir;
		/**
		 * Set before any children are read, so a node that is expanded and then selected gets its
		 * children only once.
		 */
		boolean i_subNodesRead = false;

		public MyTreeNode(String text, File dir) {
			super(text);
			i_dir = dir;
		}

		public void readSubNodes() {
			if (!i_subNodesRead) {
				i_subNodesRead = true;
				// Only the top node has a null directory, so this branch builds the root level.
				if (i_dir == null) {
					File[] roots = null;
					String[] rootNames = null;
					if (s_bufferedRootFiles == null) {
						roots = CCFileChooserUtil.getRoots();
						rootNames = new String[roots.length];
						int counter = -1;
						for (File root : roots) {
							counter++;
							String text = root.getAbsolutePath();
							rootNames[counter] = text;
						}
						s_bufferedRootFiles = roots;
						s_bufferedRootFileNames = rootNames;
					} else {
						roots = s_bufferedRootFiles;
						rootNames = s_bufferedRootFileNames;
					}
					// Each root node is forced to allow children, so it can be expanded before its
					// contents are read.
					for (int i = 0; i < roots.length; i++) {
						MyTreeNode sub = new MyTreeNode(
								rootNames[i],
								roots[i]);
						sub.setAllowsChildren(true);
						add(sub);

					}
					// Returns early, so the root branch skips the subdirectory read and the
					// revalidate below.
					return;
				}
				List<File> dirs = new ArrayList<File>();
				File[] dirsArray = CCFileChooserUtil.getSubFiles(i_dir);
				// A null result is treated as a directory with no children.
				if (dirsArray != null) {
					for (File f : dirsArray) {
						dirs.add(f);
					}
				}
				Collections.sort(dirs);
				for (File dir : dirs) {
					MyTreeNode sub = new MyTreeNode(
							dir.getName(),
							dir);
					add(sub);
				}
				CCFileTreePanel.this.revalidate();
			}

		}

		public void openPath(File dir) {
			if (dir == null)
				return;
			readSubNodes();
			// Recursive descent: for target C:\a\b, the top node's child C:\ is a prefix, so it
			// recurses; then C:\a plus a separator is a prefix, so it recurses again; C:\a\b
			// matches exactly and is selected. If no child matches, nothing is selected.
			String dirName = ValueManager.toLowerCaseId(dir.getAbsolutePath());
			for (int i = 0; i < getChildCount(); i++) {
				MyTreeNode sub = (MyTreeNode) getChildAt(i);
				String subName = ValueManager.toLowerCaseId(sub.i_dir.getAbsolutePath());
				if (subName.equals(dirName)) {
					TreePath tp = sub.buildTreePath();
					m_tree.expandPath(tp);
					m_tree.setSelectionPath(tp);
					positionSelectedPath();
					return;
				} else if (dirName.startsWith(subName.endsWith(File.separator) ? subName : subName + File.separator)) {
					sub.openPath(dir);
					return;
				}
			}
		}

		private TreePath buildTreePath() {
			List<Object> l = new ArrayList<Object>();
			buildTreePath(l);
			Object[] os = l.toArray();
			return new TreePath(os);
		}

		/**
		 * Each node inserts itself at the front of the list, so the finished path runs from the
		 * top node down to this node.
		 */
		private void buildTreePath(List<Object> l) {
			l.add(
					0,
					this);
			if (getParent() != null) {
				((MyTreeNode) getParent()).buildTreePath(l);
			}
		}

		@Override
		public boolean isLeaf() {
			// Directory nodes never report themselves as leaves, so the tree shows an expand
			// handle before their children are read; only the top node uses the default rule.
			if (i_dir == null)
				return super.isLeaf();
			else
				return false;
		}

	}

	public class MyTreeCellRenderer extends DefaultTreeCellRenderer {
		public MyTreeCellRenderer() {
			Icon icon = super.getOpenIcon();
			setLeafIcon(icon);
		}
	}

	public CCFileTreePanel(
			IListener listener) {
		m_listener = listener;

		setLayout(null);

		m_top = new MyTreeNode("Top",
				null);
		m_tree = new JTree(
				m_top);
		m_tree.setCellRenderer(new MyTreeCellRenderer());
		m_tree.setShowsRootHandles(true);

		m_scrollPane = new JScrollPane(
				m_tree);
		add(m_scrollPane);

		// The roots are read after construction; the top row is expanded before the root is
		// hidden, so the roots appear as top-level entries.
		CCSwingUtil.invokeMuchLater(new Runnable() {
			public void run() {
				postConstructTop();
			}
		});
		addComponentListener(new DefaultComponentListener() {
			@Override
			public void componentResized(
					ComponentEvent e) {
				resizeContent();
			}

			@Override
			public void componentShown(
					ComponentEvent e) {
				resizeContent();
			}

		});

		m_tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(
					TreeExpansionEvent event) throws ExpandVetoException {
				MyTreeNode node = (MyTreeNode) event.getPath().getLastPathComponent();
				// Fills the node before the tree expands it, so the expansion shows its children.
				node.readSubNodes();
			}

			public void treeWillCollapse(
					TreeExpansionEvent event) throws ExpandVetoException {

			}
		});

		m_tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(
					TreeSelectionEvent event) {
				// Reading the children here lets a selected directory expand later without a
				// second read.
				MyTreeNode tn = (MyTreeNode) m_tree.getSelectionPath().getLastPathComponent();
				tn.readSubNodes();
				if (m_listener != null)
					m_listener.reactOnDirectorySelection(tn.i_dir);
			}
		});
	}

	private void postConstructTop() {
		m_top.readSubNodes();
		m_tree.expandRow(0);
		m_tree.setRootVisible(false);
	}

	public void openPath(File dir) {
		m_top.openPath(dir);
	}

	private void resizeContent() {
		m_scrollPane.setBounds(
				0,
				0,
				getWidth(),
				getHeight());
		revalidate();
	}

	/**
	 * Deferred so the scroll uses the path bounds after the tree has laid out the new expansion.
	 */
	private void positionSelectedPath() {
		CCSwingUtil.invokeLater(new Runnable() {
			public void run() {
				TreePath tp = m_tree.getSelectionPath();
				Rectangle r = m_tree.getPathBounds(tp);
				m_tree.scrollRectToVisible(r);
			}
		});
	}

}
