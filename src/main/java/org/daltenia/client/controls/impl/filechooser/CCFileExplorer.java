/*
 * Shows a file chooser panel with a directory tree on the left of a split pane, the files of the
 * chosen directory on the right, a display-mode button at the top right and an info label along
 * the bottom. Choosing a directory in the tree refills the file panel, filtered by the allowed
 * extensions. Each change of file selection recomputes the count, the total size and the largest
 * file, and shows either a red limit warning or the total size in the label. Per-file rules
 * (already excluded, larger than the single-file limit) are applied to each icon through
 * DirFilesListener.updateFileIcon. The panel has no layout manager, so sizeContent places every
 * child by hand on show, on resize and after each label change.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CCFileExplorer extends JPanel
{

  IListener                         m_listener;

  JSplitPane                        m_hsplit;

  CCFileTreePanel                   m_fileTree;

  CCFilesPanel                      m_dirFiles;

  /**
   * Limit in bytes for all selected files together; zero or less switches the total-size check
   * off.
   */
  long                              m_maxUploadSize              = 0;

  /**
   * Limit in bytes for any one file; when positive, larger files get the too-big comment and
   * cannot be selected, and a selection containing one is flagged in red.
   */
  long                              m_maxSingleUploadSize        = 0;

  /**
   * Highest number of selected files; zero or less means no limit.
   */
  int                               m_maxNumberOfFiles           = 1;

  MyFileTreePanelListener           m_fileTreeListener           = new MyFileTreePanelListener();

  JButton                           m_buttonMode;

  JLabel                            m_labelInfo;

  String                            m_filenamesExcludedFromSelection = null;

  /**
   * Resolved from m_filenamesExcludedFromSelection, holding only the names that existed when they
   * were set.
   */
  Set<File>                         m_filesExcludedFromSelection = new HashSet<File>();

  /**
   * Null means no extension filter; it is passed as is to the file panel.
   */
  Set<String>                       m_extensions                 = null;

  class MyFileTreePanelListener implements CCFileTreePanel.IListener
  {

    public void reactOnDirectorySelection(File file) {
      // Clearing first makes the panel show only the new directory instead of adding its files to
      // the old ones.
      m_dirFiles.clearFiles();
      m_dirFiles.addFilesOfDirectory(file, m_extensions);
      updateToolbar();
    }

  }

  class DirFilesListener implements CCFilesPanel.IListener
  {
    public void reactOnSelection() {
      updateToolbar();
    }

    public void reactOnRemoveRequested() {/* not required here */
    }

    public void reactOnDrop(List<File> files) {

    }

    public void reactOnDrop(String dropId) {

    }

    /**
     * Both checks run in turn, so a file that is excluded and also too big ends with the too-big
     * comment. A missing file has length 0 and never counts as too big. Example: limit 1000, file
     * of 1500 bytes, so the icon shows the too-big comment and becomes unselectable.
     */
    public void updateFileIcon(CCFileIcon fi) {
      if (m_filesExcludedFromSelection.contains(fi.getFile())) {
        fi.setComment(ClientLiterals.getLit("fch_alreadyselected"));
        fi.setSelectable(false);
      }
      if (m_maxSingleUploadSize > 0 && fi.getFile().length() > m_maxSingleUploadSize) {
        fi.setComment(ClientLiterals.getLit("fch_toobig"));
        fi.setSelectable(false);
      }
    }
  };

  public static interface IListener
  {

    void reactOnUpload();

    // called if file chooser is cancelled
    void reactOnCancel();

  }

  public CCFileExplorer(String startDirectory, String extensionsCSV, int maxNumberOfFiles, long maxUploadSize, long maxSingleUploadSize, IListener listener) {

    // A null layout manager, so the bounds of every child come only from sizeContent.
    super(null);

    setBackground(ValueManager.decodeColor("#00000000"));
    setOpaque(false);

    m_listener = listener;
    m_maxUploadSize = maxUploadSize;
    m_maxSingleUploadSize = maxSingleUploadSize;
    m_maxNumberOfFiles = maxNumberOfFiles;

    initExtensionsCSV(extensionsCSV);

    addComponentListener(new DefaultComponentListener() {

      @Override
      public void componentShown(ComponentEvent e) {
        sizeContent();
      }

      @Override
      public void componentResized(ComponentEvent e) {
        sizeContent();
      }
    });

    m_hsplit = new MySplitPane(JSplitPane.HORIZONTAL_SPLIT);

    m_hsplit.setContinuousLayout(true);

    m_fileTree = new CCFileTreePanel(m_fileTreeListener);

    m_dirFiles = new CCFilesPanel("DIRFILES", "", new DirFilesListener(), null, false);

    add(m_hsplit);

    m_hsplit.setLeftComponent(m_fileTree);
    m_hsplit.setRightComponent(m_dirFiles);

    // The button and the label must exist before any resize event arrives, because sizeContent
    // reads both, and before the start directory is opened, which updates the label.
    initButtonMode();

    m_labelInfo = new JLabel();
    add(m_labelInfo);

    // open path of start directory
    if (startDirectory != null && startDirectory.length() > 0) {
      File startDir = new File(startDirectory);
      // A path that is not an existing directory, such as a file, is replaced by its parent, so
      // the tree opens the folder that contains it.
      if (!startDir.isDirectory()) {
        startDir = startDir.getParentFile();
      }
      m_fileTree.openPath(startDir);
    }

    // Gives the tree 200 pixels of width at the start.
    m_hsplit.setDividerLocation(200);

    // set the divider position once more after the pending layout work
    CCSwingUtil.invokeMuchMuchLater(new Runnable() {

      public void run() {
        m_hsplit.setDividerLocation(200);
      }

    });

  }

  /**
   * The icon is read through the class loader, and each click toggles how the file panel displays
   * its files.
   */
  private void initButtonMode() {
    m_buttonMode = new JButton();
    m_buttonMode.setContentAreaFilled(false);
    m_buttonMode.setBorder(null);
    SwingClassloaderReader clr = new SwingClassloaderReader();
    m_buttonMode.setIcon(clr.readImage("org/daltenia/client/controls/impl/filechooser/mode_default.png", true));
    add(m_buttonMode);
    m_buttonMode.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        m_dirFiles.switchDisplayMode();
      }

    });
  }

  public String getFilenamesExcludedFromSelection() {
    return m_filenamesExcludedFromSelection;
  }

  /**
   * The set is cleared before the null check, so passing null removes every exclusion. Names that
   * do not exist or whose check throws are dropped without notice, and the file panel is asked to
   * refresh its icons once the set is rebuilt.
   */
  public void setFilenamesExcludedFromSelection(String filenamesExcludedFromSelection) {
    m_filenamesExcludedFromSelection = filenamesExcludedFromSelection;

    m_filesExcludedFromSelection.clear();
    if (m_filenamesExcludedFromSelection == null) {
      return;
    }
    String[] fns = ValueManager.decodeCSV(m_filenamesExcludedFromSelection);
    for (String fn : fns) {
      try {
        java.io.File f = new java.io.File(fn);
        if (f.exists()) {
          m_filesExcludedFromSelection.add(f);
        }
      } catch (Throwable e) {
        /* ignore */
      }
    }

    m_dirFiles.refreshFileIcons();
  }

  private void initExtensionsCSV(String csv) {
    // Null or empty input leaves the files unfiltered; otherwise every decoded entry is kept as
    // written, and duplicates collapse in the set.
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
   * The checks run in a fixed order (count, total size, largest file), and only the first one that
   * fails is shown. Example: total limit 10,000 and single limit 5,000, with files of 4,000 and
   * 7,000 selected, gives a total of 11,000, so only the total-size warning appears.
   */
  private void updateToolbar() {

    List<File> files = m_dirFiles.getSelectedFiles();
    long size = 0;
    long singleSize = 0;
    File singleSizeFile = null;
    for (File file : files) {
      size += file.length();
      // The strict comparison keeps the first of several equally large files as the one that is
      // named.
      if (singleSize < file.length()) {
        singleSize = file.length();
        singleSizeFile = file;
      }
    }

    if (files.size() == 0) {
      m_labelInfo.setText("");
      m_labelInfo.setForeground(Color.black);
    } else if (m_maxNumberOfFiles > 0 && m_maxNumberOfFiles < files.size()) {
      String message = ClientLiterals.getLit("fch_msg_maxnumberoffileslimit", files.size() + "", m_maxNumberOfFiles + "");
      m_labelInfo.setForeground(Color.RED);
      m_labelInfo.setText(message);
    } else if (m_maxUploadSize > 0 && m_maxUploadSize < size) {
      String message = ClientLiterals.getLit("fch_msg_uploadsizelimit", formatFileSize(size), formatFileSize(m_maxUploadSize));
      m_labelInfo.setForeground(Color.RED);
      m_labelInfo.setText(message);
    } else if (m_maxSingleUploadSize > 0 && m_maxSingleUploadSize < singleSize) {
      String message = ClientLiterals.getLit("fch_msg_singleuploadsizelimit", formatFileSize(singleSize), formatFileSize(m_maxSingleUploadSize), singleSizeFile
          .getName());
      m_labelInfo.setForeground(Color.RED);
      m_labelInfo.setText(message);
    } else {
      String message = ClientLiterals.getLit("fch_msg_uploadsize", formatFileSize(size), formatFileSize(m_maxUploadSize));
      m_labelInfo.setText(message);
      m_labelInfo.setForeground(Color.black);
    }
    // Laying out again is needed because the label may have changed between empty, which takes no
    // height, and filled.
    sizeContent();
  }

  /**
   * Example: 600 by 400 with a button 20 wide and a label 16 high gives a split pane of 576 by
   * 380, the button at x 578 and the label at y 382. An empty label lets the split pane use the
   * full height.
   */
  private void sizeContent() {
    int bPadding = 2;
    int bWidth = m_buttonMode.getMinimumSize().width;
    int bHeight = m_buttonMode.getMinimumSize().height;
    int lHeight = m_labelInfo.getMinimumSize().height;
    int lPadding = 2;

    if (m_labelInfo.getText() == null || m_labelInfo.getText().length() == 0) {
      lHeight = 0;
      lPadding = 0;
    }

    m_hsplit.setBounds(0, 0, getWidth() - bWidth - 2 * bPadding, getHeight() - lHeight - 2 * lPadding);
    m_buttonMode.setBounds(getWidth() - bWidth - bPadding, bPadding, bWidth, bHeight);
    m_labelInfo.setBounds(lPadding, getHeight() - lPadding - lHeight, getWidth(), lHeight);
    revalidate();
  }

  private String formatFileSize(long size) {
    // Only adds grouping separators for the default locale; the result is a plain byte count with
    // no unit.
    NumberFormat f = NumberFormat.getIntegerInstance();
    return f.format(size);
  }

  class MySplitPane extends JSplitPane
  {
    public MySplitPane(int newOrientation) {
      super(newOrientation);
      setDividerSize(2);
    }
  }
}
