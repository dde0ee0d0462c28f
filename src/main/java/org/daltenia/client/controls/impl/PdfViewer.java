/*
 * Shows a PDF that arrives as a byte array, with a row of icon buttons under the page for paging,
 * zooming, opening the file in an external viewer, printing and saving. render parses the bytes
 * into a PDFFile and keeps both the bytes and the parsed file. switchToPage then puts the current
 * page into the PagePanel. The page buttons change m_currentPageNumber, and the zoom buttons and
 * mouse clicks change only the panel's clip rectangle, which every page switch clears. Printing
 * builds a Book over all pages and hands it to a background thread holding a lock shared by every
 * viewer, and it can report the outcome to the server through the calling PDFRENDERERElement.
 */
package org.daltenia.client.controls.impl;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PagePanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.ByteBuffer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.FileFilterByExtension;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.elements.impl.BUTTONElement;
import org.daltenia.client.elements.impl.PDFRENDERERElement;
import org.daltenia.client.elements.impl.util.FileDownloader;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class PdfViewer extends FlexTableContainer implements IPdfViewer {

    /**
     * Static lock, so it is shared by every PdfViewer instance. PrintThread holds it for a whole
     * job, so two viewers never run their print jobs at the same time.
     */
    final static Object PRINT_SYNCHER = new Object ();
    /**
     * Zoom step as a percentage of the page panel's current pixel size, applied on each side of
     * the clip. For example, on a 500 pixel wide panel one step is 500 * 20 / 100 = 100 pixels.
     */
    final static int ZOOM_STEP = 20; // using 20%
    
    /**
     * Outer instance kept for the anonymous runnables below, which use it as the repaint target
     * and as the parent of the print error dialog.
     */
    PdfViewer m_this = this;

    /**
     * Holds the PagePanel and stretches it over its whole area. It also turns a short click on the
     * page into a recentred clip, keeping the current zoom size.
     */
    class MyPagePanelContainer extends JPanel {

        PagePanel i_pp = new PagePanel();

        /**
         * Press position of the latest mouse press; mouseReleased compares against it to tell a
         * click from a drag. They start at -1 until the first press.
         */
        int i_lastMouseX = -1;
        int i_lastMouseY = -1;

        public MyPagePanelContainer() {
            setBackground(null);
            setOpaque(false);
            // With no layout manager the PagePanel gets no bounds by itself, so the resize and
            // show handlers below set them by hand.
            setLayout(null);
            i_pp.setBackground(ValueManager.decodeColor("#00000008"));
            i_pp.setOpaque(false);
            i_pp.useZoomTool(true);
            add(i_pp);
            addComponentListener(new ComponentListener() {

                public void componentHidden(ComponentEvent e) {
                }

                public void componentMoved(ComponentEvent e) {
                }

                // Keeps the page panel the same size as this container whenever it changes, so the
                // page is rendered at the visible size.
                public void componentResized(ComponentEvent e) {
                    i_pp.setSize(getWidth(), getHeight());
                    i_pp.setBounds(0, 0, getWidth(), getHeight());
                }

                public void componentShown(ComponentEvent e) {
                    i_pp.setSize(getWidth(), getHeight());
                    i_pp.setBounds(0, 0, getWidth(), getHeight());
                }

            });
            
            i_pp.addMouseListener(new DefaultMouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    // Records where the press happened, so the release handler can tell whether
                    // the mouse moved between press and release.
                    i_lastMouseX = e.getX();
                    i_lastMouseY = e.getY();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // A move of 5 pixels or more on either axis counts as a drag and is left
                    // alone. Only near-still clicks recentre the view.
                    if (Math.abs(e.getX() - i_lastMouseX) >= 5) {
                        return;
                    }
                    if (Math.abs(e.getY() - i_lastMouseY) >= 5) {
                        return;
                    }
                    System.out.println(e.getX() + "," + e.getY());
                    
                    // Without a current clip there is nothing to recentre, so the click is
                    // ignored.
                    Rectangle2D rCurrent = i_pp.getCurClip();
                    if (rCurrent == null) {
                        return;
                    }
                    Dimension size = i_pp.getSize();
                    
                    // center the current clip around the clicked point
                    Dimension sizeHalf = new Dimension (size.width / 2, size.height / 2);
                    // The rectangle has the panel's size with its centre on the click point. For a
                    // 400x300 panel clicked at (250,100) it is x = -200 + 250 = 50, y = -150 + 100
                    // = -50, width 400, height 300.
                    Rectangle2D r = new Rectangle2D.Double(- sizeHalf.width + e.getX(), - sizeHalf.height + e.getY(), size.width, size.height);
                    i_pp.setClip(r);
                }
            });
        }

        public PagePanel getPagePanel() {
            return i_pp;
        }

    }

    /**
     * Invisible filler used as spacing in the icon row, 1 pixel high. The width is passed straight
     * on as the preferred size, for example 20 for the gap before the View button.
     */
    class MyDistance extends JPanel {
        public MyDistance() {
            setBackground(null);
            setOpaque(false);
            setPreferredSize(new Dimension(-50, 1));
        }

        public MyDistance(int width) {
            setBackground(null);
            setOpaque(false);
            setPreferredSize(new Dimension(width, 1));
        }

    }

    /**
     * Flat icon button for the toolbar, with a border from BUTTONElement, no filled background and
     * a hand cursor. It starts with a preferred width of 25, which switchToBigIcons raises to 36.
     */
    class IconButton extends JButton {
        
        public IconButton () {
            setBorder (BUTTONElement.ONLY_DISTANCE_BORDER); // contains predefined button border having distance
            setContentAreaFilled(false);
            setCursor(CursorUtil.CURSOR_HAND);
            setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        }
        
    }
    
    class BtnPrevActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Page numbers are 1-based, and this never goes below page 1. Without a loaded file
            // the click does nothing.
            if (m_pdfFile == null) {
                return;
            }
            m_currentPageNumber--;
            if (m_currentPageNumber < 1) {
                m_currentPageNumber = 1;
            }
            switchToPage(m_currentPageNumber);
        }
    }

    class BtnNextActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // This stays on the last page. Without a loaded file the click does nothing.
            if (m_pdfFile == null) {
                return;
            }
            m_currentPageNumber++;
            if (m_currentPageNumber > m_pdfFile.getNumPages()) {
                m_currentPageNumber = m_pdfFile.getNumPages();
            }
            switchToPage(m_currentPageNumber);
        }
    }

    /**
     * Clearing the clip makes the PagePanel show the whole page again. The Fit button uses this
     * action.
     */
    class BtnZoomOutActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            m_pagePanelContainer.getPagePanel().setClip(null);
        }
    }

    class BtnZoomPlusActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // check if current image is smaller as page
            Dimension dImage = m_pagePanelContainer.i_pp.getCurSize();
            Dimension d = m_pagePanelContainer.i_pp.getSize();
            int zoomStepPixelW = d.width * ZOOM_STEP / 100;
            int zoomStepPixelH = d.height * ZOOM_STEP / 100;
            Rectangle2D r = null;
            
            // The first case applies when the rendered image fills the panel to within 5 pixels
            // both ways. The clip is then inset by one step on each side: on a 500x400 panel the
            // steps are 100 and 80, giving (100, 80, 300, 240).
            if (dImage.width + 5 >= d.width && dImage.height + 5 >= d.height) {
                
                // shrink the clip by one zoom step on each side
                
                r = new Rectangle2D.Double(zoomStepPixelW, zoomStepPixelH, d.width - 2 * zoomStepPixelW, d.height - 2 * zoomStepPixelH);
                m_pagePanelContainer.getPagePanel().setClip(r);
            } else if (dImage.width < d.width) {
                // width is smaller than page
                int h = Math.round(((float) dImage.width) / d.width * d.height);
                // The clip keeps the panel's aspect ratio and takes the image's width. An image
                // 300 wide on a 500x400 panel gives h = round(300 / 500 * 400) = 240, so the clip
                // is (0, 0, 300, 240).
                r = new Rectangle2D.Double(0, 0, dImage.width, h);
                m_pagePanelContainer.getPagePanel().setClip(r);
            } else {
                // height is smaller, but not width? strange. use height
                int w = Math.round(((float) dImage.height) / d.height * d.width);
                // Same ratio rule, driven by the height instead. An image 320 high on a 500x400
                // panel gives w = round(320 / 400 * 500) = 400, so the clip is (0, 0, 400, 320).
                r = new Rectangle2D.Double(0, 0, w, dImage.height);
                m_pagePanelContainer.getPagePanel().setClip(r);
            }
        }
    }

    class BtnZoomMinusActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Dimension d = m_pagePanelContainer.i_pp.getSize();
            int zoomStepPixelW = d.width * ZOOM_STEP / 100;
            int zoomStepPixelH = d.height * ZOOM_STEP / 100;
            // Widens the view by one step on each side. On a 500x400 panel this asks for (-100,
            // -80, 700, 560).
            Rectangle2D r = new Rectangle2D.Double(- zoomStepPixelW, - zoomStepPixelH, d.width + 2 * zoomStepPixelW, d.height + 2 * zoomStepPixelH);
            m_pagePanelContainer.getPagePanel().setClip(r);
            // check this new clip if it has reached our allowed max
            Rectangle2D cc = m_pagePanelContainer.getPagePanel().getCurClip(); 
            // The clip is read back from the PagePanel rather than taken from r. When the clip the
            // panel took is larger than the panel on both axes, the view goes back to the full
            // page instead.
            if (cc.getWidth() > d.width && cc.getHeight() > d.height) {
                // zoom out to full view
                m_pagePanelContainer.getPagePanel().setClip(null);
            }
        }
    }

    class BtnPrintActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The Print button always opens the dialog, prints one copy, gives no printer name and
            // sends no server notice. Without a loaded file the click does nothing.
            if (m_pdfFile == null) {
                return;
            }
            print(true, null, null, 1, null, false, false, 8.26, 11.69); // a4
        }
    }

    /**
     * Writes the current bytes to a new temporary PDF and hands that file to FileDownloader to
     * open outside this viewer.
     */
    class BtnViewActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            
            try {
            
                // The current time in milliseconds makes each name unique, so earlier temp files
                // are never overwritten. The name is passed through
                // FileUtil.updateTempLocalFileName before use.
                String fileName = "${temp}/eclnttemp/pdf/pdf_" + System.currentTimeMillis() + ".pdf";
                fileName = FileUtil.updateTempLocalFileName(fileName);
                CLog.L.log(CLog.LL_INF, "Saving pdf in " + fileName);
                FileManager.ensureDirectoryForFileExists(fileName);
                FileManager.writeFile(fileName, m_pdfBytes, true);
                FileDownloader.openFile(new File(fileName));
                
            } catch (Throwable t) {

                // Any failure here, from writing or from opening, is only logged at info level;
                // the user gets no dialog.
                CLog.L.log(CLog.LL_INF, "Problem when showing pdf file in separate window", t);
                
            }
            
        }
    }

    class BtnSaveActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            saveCurrentPDF ();
        }
    }

    
    /**
     * Holds the PagePanel that shows the page; all zoom and click handling goes through it.
     */
    MyPagePanelContainer m_pagePanelContainer;
    /**
     * Parsed document set by render; null until the first successful parse, and the page and print
     * listeners check it before acting.
     */
    PDFFile m_pdfFile;
    /**
     * Raw bytes from the last render call. View and Save write these bytes out, not anything
     * produced from m_pdfFile.
     */
    byte[] m_pdfBytes;

    MyDistance m_leftDist;
    
    IconButton m_btnNext;
    IconButton m_btnPrev;
    IconButton m_btnPrint;
    IconButton m_btnFit;
    IconButton m_btnView;
    IconButton m_btnPlus;
    IconButton m_btnMinus;
    
    MyDistance m_betweenDist;
    IconButton m_btnSave;

    MyDistance m_rightDist;
    
    /**
     * Suggested file name for the Save dialog; when null the dialog starts from FileUtil's last
     * download directory.
     */
    String m_downloadFilename;

    /**
     * 1-based number of the page on screen. The Prev and Next listeners keep it within 1 and the
     * page count.
     */
    int m_currentPageNumber = 1;

    /**
     * Current visibility of the Print, Save and View buttons. It lets setIconsEnabled skip calls
     * that change nothing.
     */
    boolean m_iconsEnabled = true;

    /**
     * Ensures setEnabled registers its resize repaint listener only once, however often it is
     * called.
     */
    boolean m_repaintListenerAdded = false;
    
    /**
     * Creates the page container, spacers and eight buttons, adds them as children, then places
     * them into two layout rows. The rows are the page on top and the icon row below, in the order
     * prev, next, spacer, minus, plus, fit, gap, view, print, save.
     */
    public PdfViewer(IImageLoader imageLoader, String comment) {
        super(imageLoader, comment);

        m_pagePanelContainer = new MyPagePanelContainer();
        add(m_pagePanelContainer);

        m_leftDist = new MyDistance();
        add(m_leftDist);
        
        m_rightDist = new MyDistance();
        add(m_rightDist);
        
        m_betweenDist = new MyDistance(20);
        add(m_betweenDist);
        
        m_btnPrev = new IconButton();
        m_btnPrev.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_playbackwards.png", true));
        m_btnPrev.addActionListener(new BtnPrevActionListener());
        m_btnPrev.setToolTipText(ClientLiterals.getLit("pdf_previous"));
        add(m_btnPrev);

        m_btnNext = new IconButton();
        m_btnNext.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_play.png", true));
        m_btnNext.addActionListener(new BtnNextActionListener());
        m_btnNext.setToolTipText(ClientLiterals.getLit("pdf_next"));
        add(m_btnNext);
        
        m_btnMinus = new IconButton();
        m_btnMinus.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_minus.png", true));
        m_btnMinus.addActionListener(new BtnZoomMinusActionListener());
        m_btnMinus.setToolTipText(ClientLiterals.getLit("pdf_minus"));
        add(m_btnMinus);
        
        m_btnPlus = new IconButton();
        m_btnPlus.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_plus.png", true));
        m_btnPlus.addActionListener(new BtnZoomPlusActionListener());
        m_btnPlus.setToolTipText(ClientLiterals.getLit("pdf_plus"));
        add(m_btnPlus);
        
        m_btnFit = new IconButton();
        m_btnFit.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_out.png", true));
        m_btnFit.addActionListener(new BtnZoomOutActionListener());
        m_btnFit.setToolTipText(ClientLiterals.getLit("pdf_full"));
        add(m_btnFit);
        
        m_btnView = new IconButton();
        m_btnView.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/viewpdf.png", true));
        m_btnView.addActionListener(new BtnViewActionListener());
        m_btnView.setToolTipText(ClientLiterals.getLit("pdf_view"));
        add(m_btnView);
        
        m_btnPrint = new IconButton();
        m_btnPrint.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/printer.png", true));
        m_btnPrint.addActionListener(new BtnPrintActionListener());
        m_btnPrint.setToolTipText(ClientLiterals.getLit("pdf_print"));
        add(m_btnPrint);
        
        m_btnSave = new IconButton();
        m_btnSave.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/disk.png", true));
        m_btnSave.addActionListener(new BtnSaveActionListener());
        m_btnSave.setToolTipText(ClientLiterals.getLit("pdf_save"));
        add(m_btnSave);
        
        
        // Rows are filled in the order they are added, so the page row comes before the icon row.
        Row row = getLayout().addRow("pdfrenderer");
        getLayout().addComponentToRow(row, m_pagePanelContainer);
        m_pagePanelContainer.setPreferredSize(new Dimension(-100, -100));

        row = getLayout().addRow("pdficons");
        
        getLayout().addComponentToRow(row, m_leftDist);

        getLayout().addComponentToRow(row, m_btnPrev);
        getLayout().addComponentToRow(row, m_btnNext);
        
        getLayout().addComponentToRow(row, m_rightDist);
        
        getLayout().addComponentToRow(row, m_btnMinus);
        getLayout().addComponentToRow(row, m_btnPlus);
        getLayout().addComponentToRow(row, m_btnFit);
        
        getLayout().addComponentToRow(row, m_betweenDist);
        
        getLayout().addComponentToRow(row, m_btnView);
        getLayout().addComponentToRow(row, m_btnPrint);
        getLayout().addComponentToRow(row, m_btnSave);

    }
    
    /**
     * Switches the buttons to the small icon set.
     */
    public void switchToSmallIcons() {
        m_btnPrev.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_playbackwards.png", true));
        m_btnNext.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_play.png", true));
        m_btnMinus.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_minus.png", true));
        m_btnPlus.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_plus.png", true));
        m_btnFit.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_out.png", true));
        m_btnView.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/viewpdf.png", true));
        m_btnPrint.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/printer.png", true));
        m_btnSave.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/disk.png", true));
        m_btnPrev.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnNext.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnPlus.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnMinus.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnFit.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnView.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnPrint.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnSave.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
    }
    
    /**
     * Uses the "_big" variants of the same icons and widens every button from 25 to 36 so the
     * larger icons fit.
     */
    public void switchToBigIcons() {
        m_btnPrev.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_playbackwards_big.png", true));
        m_btnNext.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_play_big.png", true));
        m_btnMinus.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_minus_big.png", true));
        m_btnPlus.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_plus_big.png", true));
        m_btnFit.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/zoom_out_big.png", true));
        m_btnView.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/viewpdf_big.png", true));
        m_btnPrint.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/printer_big.png", true));
        m_btnSave.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/disk_big.png", true));
        m_btnPrev.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnNext.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnPlus.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnMinus.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnFit.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnView.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnPrint.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnSave.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
    }
    
    /**
     * Besides the container itself, this affects only Fit, Print, View, Save and the PagePanel
     * zoom tool. Prev, Next, Plus and Minus keep their state. switchToPage later sets Print and
     * Fit enabled again without looking at this value.
     */
    public void setEnabled(boolean value) {

        super.setEnabled(value);

        m_btnFit.setEnabled(value);
        m_btnPrint.setEnabled(value);
        m_btnView.setEnabled (value);
        m_btnSave.setEnabled(value);
        
        m_pagePanelContainer.i_pp.useZoomTool(value);

        // hide the buttons when disabled by resetting their preferred size
        
        if (value == false) {
            // A zero preferred size collapses the four buttons in the icon row. The other branch
            // restores the Integer.MIN_VALUE size they get on re-enabling.
            m_btnFit.setPreferredSize(new Dimension(0, 0));
            m_btnPrint.setPreferredSize(new Dimension(0, 0));
            m_btnSave.setPreferredSize(new Dimension(0, 0));
            m_btnView.setPreferredSize(new Dimension(0, 0));
        } else {
            m_btnFit.setPreferredSize(new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE));
            m_btnPrint.setPreferredSize(new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE));
            m_btnSave.setPreferredSize(new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE));
            m_btnView.setPreferredSize(new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE));
        }
        
        // repaint part
        if (!m_repaintListenerAdded) {
            // The flag is set before the listener is added, so a later call can never register a
            // second one.
            m_repaintListenerAdded = true;
            addComponentListener(new DefaultComponentListener() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // The repaint runs later on the Swing event thread, and any error from it is
                    // swallowed so a resize never fails.
                    CCSwingUtil.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                m_pagePanelContainer.repaint();
                                m_pagePanelContainer.i_pp.repaint();
                            } catch (Throwable e ) {
                                // ignore
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Shows or hides only Print, Save and View. A call with the current value returns at once.
     */
    public void setIconsEnabled (boolean value) {
        
        if (m_iconsEnabled == value) {
            // nothing to do here
            return;
        }
        m_iconsEnabled = value;
        
        if (m_btnPrint != null) {
            m_btnPrint.setVisible(m_iconsEnabled);
        }
        if (m_btnSave != null) {
            m_btnSave.setVisible(m_iconsEnabled);
        }
        if (m_btnView != null) {
            m_btnView.setVisible(m_iconsEnabled);
        }
        
    }
    
    /**
     * Loads a document and always starts on page 1.
     */
    public void loadPdf(byte[] pdf) {
        render(pdf, 1);
    }
    
    /**
     * Parses the bytes, makes pageNumber current and shows it, then asks for a full repaint later.
     * pageNumber is not range-checked here and is passed as is to PDFFile.getPage. Any failure,
     * including null bytes, ends in showEmptyPage.
     */
    public void render(byte[] bytes, int pageNumber) {
        // remember the rendered bytes
        try {

            m_pdfBytes = bytes;

            ByteBuffer bb = ByteBuffer.wrap(bytes);
            m_pdfFile = new PDFFile(bb);
            // Before the viewer has been laid out its width is 0, so the page panel is given a 1x1
            // size.
            if (getWidth() == 0) {
                m_pagePanelContainer.i_pp.setSize(new Dimension (1,1));
            }
            
            m_currentPageNumber = pageNumber;
            
            switchToPage(m_currentPageNumber);

            // The repaint is deferred through CCSwingUtil.invokeMuchLater and targets the whole
            // viewer, so the icon row is redrawn along with the page.
            CCSwingUtil.invokeMuchLater(new Runnable() {
                public void run() {
                    m_this.repaint();
                }
            }
            );
            
        } catch (Throwable t) {
            // A failure is logged only when real bytes were given. Null or empty input just shows
            // the empty page without a log entry.
            if (m_pdfBytes != null && m_pdfBytes.length > 0) {
                CLog.L.log(CLog.LL_INF, "Problems when creating pdf renderer" + t.toString());
            }
            showEmptyPage ();
        }
    }

    public String getDownloadFilename() {
        return m_downloadFilename;
    }

    public void setDownloadFilename(String downloadFilename) {
        m_downloadFilename = downloadFilename;
    }
    
    /**
     * The page comes from m_currentPageNumber, which every caller sets before the call and passes
     * as the argument too. The clip is cleared first, so each page switch starts unzoomed. It
     * needs m_pdfFile to be set.
     */
    private void switchToPage(int pageNumber) {
        PDFPage page = m_pdfFile.getPage(m_currentPageNumber);
        // show the page in the imagePanel
        m_pagePanelContainer.getPagePanel().setClip(null);
        m_pagePanelContainer.getPagePanel().showPage(page);
        // Enables the buttons again that showEmptyPage disabled.
        m_btnNext.setEnabled(true);
        m_btnPrev.setEnabled(true);
        m_btnPrint.setEnabled(true);
        m_btnFit.setEnabled(true);
    }
    
    /**
     * Clears the page panel and disables paging, Print and Fit. It is used when render cannot
     * parse the bytes.
     */
    private void showEmptyPage () {
        m_pagePanelContainer.getPagePanel().showPage(null);
        
        m_btnNext.setEnabled(false);
        m_btnPrev.setEnabled(false);
        m_btnPrint.setEnabled(false);
        m_btnFit.setEnabled(false);
    }

    /**
     * Runs one print job off the event thread. The PdfPrinter is shown on the job, the job prints
     * with or without the request attributes, and hide is called afterwards.
     */
    class PrintThread extends Thread {

        PdfPrinter i_ptPages;
        PrinterJob i_ptPjob;
        PrintRequestAttributeSet i_attributes;

        public PrintThread(PdfPrinter pages, PrinterJob pjob, PrintRequestAttributeSet attributes) {
            i_ptPages = pages;
            i_ptPjob = pjob;
            i_attributes = attributes;
        }

        public void run() {
            // Held for the whole job, so print jobs from all viewers run one after another.
            synchronized (PRINT_SYNCHER) {
                try {
                    i_ptPages.show(i_ptPjob);
                    if (i_attributes == null) {
                        i_ptPjob.print();
                    } else {
                        i_ptPjob.print(i_attributes);
                    }
                } catch (PrinterException pe) {
                    // The error dialog goes through CCSwingUtil.invokeLater because this code runs
                    // on the print thread, not the Swing event thread.
                    CCSwingUtil.invokeLater(new Runnable() {
                        public void run() {

                            JOptionPane.showMessageDialog(m_this, "Printing Error: " + pe.getMessage(), "Print Aborted", JOptionPane.ERROR_MESSAGE);
                        }
                    });

                }
                // Also runs after a PrinterException, because that exception is caught just above.
                i_ptPages.hide();
            }

        }

    }
    
    /**
     * Prints every page of m_pdfFile on a paper size given in inches. It can use a named printer,
     * a named tray, a dialog and a copy count. Once the job thread has started and a caller was
     * given with withServerPrintNotification, the server gets "OK" with the printer name or
     * "CANCELLED"; the "ERROR" notices come from the checks below. m_pdfFile must be loaded.
     */
    public void print(boolean withPrintDialog, String clientPrinterName, String clientPrinterTrayName, int numberofcopies, final PDFRENDERERElement caller, boolean withServerPrintNotification, boolean abortOnWrongPrinterName, double paperWidth, double paperHeight) {

        PrinterJob pjob = PrinterJob.getPrinterJob();
        pjob.setJobName("PDF Printing");
        Book book = new Book();
        final PdfPrinter pages = new PdfPrinter(m_pdfFile);
        
        // in inch
        Paper paper = new Paper();
        // Inches become points at 72 per inch. The Print button's A4 values 8.26 x 11.69 give
        // 594.72 x 841.68 points.
        paper.setSize(paperWidth * 72d, paperHeight * 72d); // 72 points per inch
        
        // calculate drawing area (enclosed by margins)
        double leftMargin = 0.1;
        double rightMargin = 0.1;
        double topMargin = 0.1;
        double bottomMargin = 0.1;
        // Each margin is 0.1 inch, so 7.2 points. For A4 the printable area is (8.26 - 0.2) * 72 =
        // 580.32 wide and (11.69 - 0.2) * 72 = 827.28 high, starting at (7.2, 7.2).
        paper.setImageableArea(leftMargin * 72d, topMargin * 72d, (paperWidth - leftMargin - rightMargin) * 72d, (paperHeight - topMargin - bottomMargin) * 72d);
        PageFormat pageFormat = new PageFormat();
        pageFormat.setPaper(paper);
        
        // check source orientation (pdf) and set for printer also
        PDFPage page1 = m_pdfFile.getPage (1);
        float pdfWidth = page1.getWidth();
        float pdfHeight = page1.getHeight();
        // The orientation for the whole job is taken from page 1 only. A square page counts as
        // portrait.
        if (pdfWidth <= pdfHeight) {
            pageFormat.setOrientation(PageFormat.PORTRAIT);
        } else {
            pageFormat.setOrientation(PageFormat.LANDSCAPE);
        }

        // One PageFormat is used for every page in the document.
        book.append(pages, pageFormat, m_pdfFile.getNumPages());
        pjob.setPageable(book);
        pjob.setCopies(numberofcopies);
        
        // check for given printer name
        PrintService selService = null;
        // The printer name must match a print service name exactly, case included; the first match
        // wins.
        if (clientPrinterName != null) {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            for (PrintService service : services) {
                if (service.getName().equals(clientPrinterName)) {
                    selService = service;
                    break;
                }
            }
            // With no dialog and abortOnWrongPrinterName set, an unknown printer ends the call
            // after logging, so nothing is printed.
            if (selService == null && withPrintDialog == false && abortOnWrongPrinterName == true) {
                CLog.L.log(CLog.LL_ERR, "Error when printing to " + clientPrinterName + ": the printer does not exist");
                if (caller != null && withServerPrintNotification) {
                    String message = ClientLiterals.getLit("print_error_printer", clientPrinterName);
                    caller.notifyServer("ERROR", message);
                }
                return;
            }
        }
        
        // check if print dialog should be opened
        if (clientPrinterName != null && selService == null) {
            // given printer was not found: let the user choose
            withPrintDialog = true;
        }
        // continueFlag stays true when no dialog is shown. Otherwise it is the user's choice in
        // the dialog.
        boolean continueFlag = true;
        if (withPrintDialog) {
            // The dialog is wrapped in CCSwingUtil.overrideDefaultLocaleBegin and End. The found
            // service, if any, is preselected, and a failure to set it is ignored.
            CCSwingUtil.overrideDefaultLocaleBegin();
            if (selService != null) {
                try {
                    pjob.setPrintService(selService);
                } catch (Throwable e) {
                    // ignore
                }
            }
            continueFlag = pjob.printDialog();
            CCSwingUtil.overrideDefaultLocaleEnd();

        }
        if (continueFlag) {
            try {
                if (withPrintDialog == false && selService != null) {
                    // is only relevant when no printer dialog is opened (in the other case the printing service has already been set above)
                    pjob.setPrintService(selService);
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Error when printing to " + clientPrinterName, t);
                String message = ClientLiterals.getLit("print_error_printexception", t.toString());
                if (caller != null && withServerPrintNotification) {
                    caller.notifyServer("ERROR", message);
                }
            }
            PrintRequestAttributeSet pras = null;
            
            if (clientPrinterTrayName != null) {
                // now try to set the tray name attribute       
                try {
                    // The tray is looked up on the job's current service, which is the one set
                    // above or chosen in the dialog.
                    Attribute attribute = findTrayAttribute(pjob.getPrintService(), clientPrinterTrayName);
                    if (attribute != null) {
                        pras = new HashPrintRequestAttributeSet();
                        pras.add(attribute);
                    }
                    
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_ERR, "Problem during printer tray assignment", t);
                }
                
            }
            // The thread is only started here, so this method returns, and the server is told
            // "OK", before the job has printed.
            PrintThread pt = new PrintThread(pages, pjob, pras);
            pt.start();
            
            // After a dialog the reported printer name is the one the job now uses, which may
            // differ from the name passed in.
            if (withPrintDialog) {
                // determine new printer name
                clientPrinterName = pjob.getPrintService().getName();
            }
            
            // everything is fine => notify server (ok) 
            if (caller != null && withServerPrintNotification) {
                caller.notifyServer("OK", clientPrinterName);
            }
        } else {
            if (caller != null && withServerPrintNotification) {
                caller.notifyServer("CANCELLED", "");
            }
        }

    }
    
    /**
     * Lets the user pick a target file and writes the stored bytes there. It asks before
     * overwriting and records the path with FileUtil afterwards. It returns at once when no bytes
     * were ever rendered.
     */
    private void saveCurrentPDF() {
        
        if (m_pdfBytes == null) {
            return;
        }
        
        // save file
        CCSwingUtil.overrideDefaultLocaleBegin();
        JFileChooser fc = new JFileChooser();
        fc.setLocale(LocalClientConfiguration.getLocaleOfLiterals()); // take locale from literal settings
        CCSwingUtil.overrideDefaultLocaleEnd();

        // The preset name comes from m_downloadFilename after FileUtil.updateTempLocalFileName, or
        // else from FileUtil's last download directory with ".pdf" added.
        if (m_downloadFilename != null) {
            String downloadFilename = FileUtil.updateTempLocalFileName(m_downloadFilename);
            fc.setSelectedFile(new File(downloadFilename));
        } else {
            fc.setSelectedFile(new File(FileUtil.s_lastDirectoryWSDownload + ".pdf"));
        }

        // add file filter
        FileFilterByExtension filter = new FileFilterByExtension("pdf");
        fc.setFileFilter(filter);
        fc.setApproveButtonText(ClientLiterals.getLit("filechooser_savepdf")); // set button text

        // An open dialog is shown with the approve button retitled as a save action. Any result
        // other than approve, such as cancel or close, ends the save.
        int result = fc.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // get file name
        String fileName = fc.getSelectedFile().getAbsolutePath();
        // The suffix test is case-sensitive, so "report.PDF" becomes "report.PDF.pdf".
        if (fileName.endsWith(".pdf") == false) {
            fileName += ".pdf";
        }

        // check for expected overwriting
        if (FileManager.checkIfFileExists(fileName)) {
            Object[] options = { ClientLiterals.getLit("download_btnoverwrite"), ClientLiterals.getLit("download_btncancel") };
            int n = JOptionPane.showOptionDialog(this, ClientLiterals.getLit("download_overwritequestion").replace("$1$", fileName), ClientLiterals.getLit("download_overwritetitle"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // Only the first option, overwrite, goes on. Cancel or closing the dialog returns
            // without writing.
            if (n != 0) {
                return;
            }
        }

        // write file
        FileManager.writeFile(fileName, m_pdfBytes, false);

        // pass last and directory
        FileUtil.passLastTouchedFileNameDownload(fileName);
        
    }
    
    /**
     * Returns the first Media value of the service whose toString equals the tray text exactly, or
     * null when the tray is null or nothing matches. The print method adds a found value to the
     * job's request attributes.
     */
    public static Attribute findTrayAttribute (PrintService service, String tray) {
        if (tray == null) {
            return null;
        }
        CLog.L.log(CLog.LL_INF, "Searching for tray attribute: " + tray);
        // The service may report no supported Media values, in which case this is null and the
        // search finds nothing.
        Media[] supportedMedia = (Media[])service.getSupportedAttributeValues(Media.class, null, null);
        if (supportedMedia != null) {
            for (Media m : supportedMedia) {
                if (tray.equals(m.toString())) {
                    CLog.L.log(CLog.LL_INF, "Did find tray attribute: " + m.toString() + "//" + m.getClass().getName());
                    return m; 
                }
            }
        }
        CLog.L.log(CLog.LL_INF, "Did not find tray attribute");
        return null;
    }
}
