/*
 * Draws one file as a focusable tile: a preview image and a name text pane, with a comment label
 * on a higher layer. Display mode 0 is a bordered 150 by 150 tile; any other mode is a 450 by 18
 * list row. The same mouse listeners are attached to the tile and to its children, so a click or
 * drag anywhere on it reaches one set of handlers. A single click goes to the listener, a double
 * press opens the file, a drag exports the drag id and the owner's selected files, and the Delete
 * key asks the listener for removal. While m_selectable is false, clicks, drags and selection
 * changes are ignored.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.LineBorder;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseMotionListener;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CCFileIcon extends JLayeredPane implements ICCFileChooserConstants
{

  /**
   * Supplies the selected files for a drag and is handed to the image loader with each preview
   * job.
   */
  CCFilesPanel           m_owner;

  /**
   * Null turns dragging off for this icon.
   */
  String                 m_dragId;

  File                   m_file;

  ImageIcon              m_imageIcon;

  JLabel                 m_image;

  JTextPane              m_text;

  JLabel                 m_comment;

  class MyMouseListener extends DefaultMouseListener
  {
    /**
     * Unselectable icons swallow clicks. Focus is taken so that a later Delete key press reaches
     * this icon's key listener.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
      if (!m_selectable) {
        return;
      }
      notifyListenerClicked(e);
      requestFocus();
    }

    @Override
    public void mousePressed(MouseEvent e) {
      // Checked on press rather than click, and before any selectability check, so excluded files
      // can still be opened.
      if (e.getClickCount() >= 2) {
        openCurrentFile();
      }
    }

  }

  class MyMouseMotionListener extends DefaultMouseMotionListener
  {
    @Override
    public void mouseDragged(MouseEvent e) {
      if (!m_selectable) {
        return;
      }
      // The handler is installed on whichever component fired the event, which may be a child
      // label. An unselected icon is reported as clicked first, so the listener can react before
      // the export starts.
      if (m_dragId != null) {
        TransferHandler th = new MyTransferHandler();
        JComponent c = (JComponent) e.getSource();
        c.setTransferHandler(th);
        if (!m_selected) {
          notifyListenerClicked(e);
        }
        th.exportAsDrag(c, e, TransferHandler.COPY);
      }
    }

  }

  class MyKeyListener extends DefaultKeyListener
  {
    @Override
    public void keyPressed(KeyEvent e) {
      // Only a plain Delete counts; any Shift, Ctrl or Alt modifier makes the key do nothing here.
      if (e.getKeyCode() == KeyEvent.VK_DELETE && !e.isShiftDown() && !e.isControlDown() && !e.isAltDown()) {
        if (m_listener != null) {
          m_listener.reactOnRemoveRequested(CCFileIcon.this);
        }
      }
    }

  }

  class MyTransferHandler extends TransferHandler
  {
    protected String exportString(JComponent c) {
      return m_dragId;
    }

    protected Transferable createTransferable(JComponent c) {
      Transferable result = new MyTransferable(exportString(c));
      return result;
    }

    public int getSourceActions(JComponent c) {
      return COPY;
    }

  }

  class MyTransferable extends StringSelection
  {
    public MyTransferable(String data) {
      super(data);
    }

    public DataFlavor[] getTransferDataFlavors() {
      DataFlavor flavors[] = new DataFlavor[] { DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor };
      return flavors;
    }

    /**
     * Text requests get the drag id; file-list requests get all files the owner has selected at
     * that moment, not only this one. Any other flavor yields null.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (flavor.isFlavorTextType()) {
        return m_dragId;
      } else if (flavor.isFlavorJavaFileListType()) {
        List<File> files = m_owner.getSelectedFiles();
        return files;
      }
      return null;
    }

  }

  boolean            m_selectable         = true;

  boolean            m_selected           = false;

  /**
   * Passed to the image loader with the preview job.
   */
  boolean            m_prioLoading        = false;

  public static interface IListener
  {
    public void reactOnClicked(CCFileIcon fi, MouseEvent e);

    public void reactOnRemoveRequested(CCFileIcon fi);
  }

  IListener              m_listener;

  MyMouseListener        m_mouseListener       = new MyMouseListener();

  MyMouseMotionListener  m_mouseMotionListener = new MyMouseMotionListener();

  MyKeyListener          m_keyListener         = new MyKeyListener();

  /**
   * Zero is the tile mode; every other value is the list row.
   */
  int                    m_displayMode         = 0;

  /**
   * Children get their bounds before loadIcon runs, so the image label already has its size when
   * an icon is set.
   */
  public CCFileIcon(CCFilesPanel owner, File file, IListener listener, String dragId, int displayMode, boolean prioLoading) {

    setFocusable(true);

    m_owner = owner;

    m_dragId = dragId;

    m_displayMode = displayMode;

    m_prioLoading = prioLoading;

    addMouseListener(m_mouseListener);
    addMouseMotionListener(m_mouseMotionListener);
    addKeyListener(m_keyListener);

    m_listener = listener;

    setOpaque(true);
    // No layout manager; sizeContent alone places the children.
    setLayout(null);
    setBorder(new LineBorder(Color.gray));

    m_file = file;

    m_image = new JLabel();
    m_image.setBorder(null);
    m_text = new JTextPane();
    m_comment = new JLabel();
    m_text.setEditable(false);

    m_comment.addMouseListener(m_mouseListener);
    m_comment.addMouseMotionListener(m_mouseMotionListener);
    m_comment.setHorizontalAlignment(SwingConstants.RIGHT);
    m_comment.setForeground(Color.GRAY);

    m_image.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    m_image.addMouseListener(m_mouseListener);
    m_image.addMouseMotionListener(m_mouseMotionListener);

    m_text.addMouseListener(m_mouseListener);
    m_text.addMouseMotionListener(m_mouseMotionListener);
    m_image.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    m_image.setHorizontalAlignment(SwingConstants.CENTER);
    m_image.setVerticalAlignment(SwingConstants.CENTER);
    m_image.setOpaque(true);

    m_text.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    m_text.setOpaque(true);

    m_text.setText(m_file.getName());
    m_comment.setToolTipText(m_file.getName());
    m_image.setToolTipText(m_file.getName());
    m_text.setToolTipText(m_file.getName());

    setBackground(FILECOLOR_UNSELECTED);
    m_image.setBackground(FILECOLOR_UNSELECTED);
    m_text.setBackground(FILECOLOR_UNSELECTED);

    // The comment sits on a higher layer because in tile mode it overlaps the top 20 pixels of the
    // image and must be drawn above it.
    setLayer(m_image, 1);
    setLayer(m_text, 1);
    setLayer(m_comment, 2);

    add(m_image);
    add(m_text);
    add(m_comment);

    // initial bounds of the child components
    sizeContent();

    loadIcon();

  }

  @Override
  public Dimension getMinimumSize() {
    return findSize();
  }

  @Override
  public Dimension getPreferredSize() {
    return findSize();
  }

  public boolean getSelected() {
    return m_selected;
  }

  /**
   * Ignored while unselectable, so excluded files can never be marked as selected.
   */
  public void setSelected(boolean selected) {
    if (!m_selectable) {
      return;
    }
    m_selected = selected;
    updateBackground();
    revalidate();
    repaint();
  }

  public boolean getSelectable() {
    return m_selectable;
  }

  /**
   * Unchanged values return at once. Turning selectability off wraps the name in parentheses and
   * drops any selection; turning it back on restores the plain name but does not reselect.
   */
  public void setSelectable(boolean selectable) {
    if (selectable == m_selectable) {
      return;
    }
    m_selectable = selectable;
    if (selectable) {
      m_text.setText(m_file.getName());
    } else {
      m_text.setText("(" + m_file.getName() + ")");
      m_selected = false;
      updateBackground();
    }
  }

  public File getFile() {
    return m_file;
  }

  public void setComment(String comment) {
    // Skips setting the same text again.
    if (ValueManager.checkIfStringsAreEqual(comment, m_comment.getText())) {
      return;
    }
    m_comment.setText(comment);
  }

  /**
   * Border, background, child bounds and size all depend on the mode, so each is redone here.
   */
  public void setDisplayMode(int mode) {
    m_displayMode = mode;
    updateBackground();
    if (mode == 0) {
      setBorder(new LineBorder(Color.gray));
    } else {
      setBorder(null);
    }
    sizeContent();
    revalidate();
  }

  /**
   * The selected color wins in both modes; unselected tiles use the unselected color, and
   * unselected list rows use white.
   */
  private void updateBackground() {
    if (m_selected) {
      setBackground(FILECOLOR_SELECTED);
      m_text.setBackground(FILECOLOR_SELECTED);
      m_image.setBackground(FILECOLOR_SELECTED);
    } else {
      if (m_displayMode == 0) {
        setBackground(FILECOLOR_UNSELECTED);
        m_text.setBackground(FILECOLOR_UNSELECTED);
        m_image.setBackground(FILECOLOR_UNSELECTED);
      } else {
        setBackground(Color.WHITE);
        m_text.setBackground(Color.WHITE);
        m_image.setBackground(Color.WHITE);
      }
    }
  }

  /**
   * The minimum and preferred sizes both come from here and are fixed per mode, so the owner's
   * layout cannot stretch or shrink an icon.
   */
  private Dimension findSize() {
    if (m_displayMode == 0) {
      return new Dimension(150, 150);
    } else {
      return new Dimension(450, 18);
    }
  }

  private void notifyListenerClicked(MouseEvent e) {
    if (m_listener != null) {
      m_listener.reactOnClicked(this, e);
    }
  }

  private void sizeContent() {
    if (m_displayMode == 0) {
      m_comment.setBounds(5, 5, 140, 20);
      m_image.setBounds(5, 5, 140, 105);
      m_text.setBounds(5, 120, 140, 28);
    } else {
      // comment is moved out of view in list mode
      m_comment.setBounds(1000, 0, 0, 0);
      m_image.setBounds(2, 2, 16, 16);
      m_text.setBounds(20, 0, 450, 18);
    }
  }

  /**
   * Image files are queued on the image loader, and the callback sets the preview when it is
   * called; any error while queuing is ignored and leaves the image empty. PDF files and all other
   * files get fixed icons at once.
   */
  private void loadIcon() {
    if (CCFileChooserUtil.checkIfGraphicsFile(m_file)) {
      try {
        CCImageLoader.getInstance().addJob(m_owner, m_file, new CCImageLoader.ICallBack() {

          public void imageLoaded(ImageIcon image) {
            m_image.setIcon(image);
          }

        }, m_prioLoading);
      } catch (Throwable e) {
        /* ignore */
      }
    } else if (CCFileChooserUtil.checkIfPDFFile(m_file)) {
      m_image.setIcon(CCFileChooserUtil.getImageFilePDF());
    } else {
      m_image.setIcon(CCFileChooserUtil.getImageFile());
    }
  }

  private void openCurrentFile() {
    CCSwingUtil.showFile(m_file);
  }

}
