/*
 * Shows PDF bytes as one rendered page image at a time, with a toolbar for paging, zooming,
 * opening the file in an external viewer and saving it. loadPdf keeps the bytes, opens a
 * PdfDecoder on them and calls showCurrentPage. showCurrentPage renders m_currentPage through
 * getPageAsImage into the label inside MyPagePanelContainer, then enables or disables the previous
 * and next buttons from the page number and page count. Zoom is an extra pixel amount that resize
 * adds to the label's size, plus an offset set by clicking on the page. The view and save actions
 * both work from the stored raw bytes, not from the decoder, and printing always throws.
 */
package org.daltenia.client.controls.impl;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseWheelListener;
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
import org.jpedal.PdfDecoder;

public class PdfViewerJPedal extends FlexTableContainer implements IPdfViewer {

    /**
     * Static lock object shared by every instance of this viewer.
     */
    static final Object PRINT_SYNCHER = new Object();

    PdfViewerJPedal m_this = this;

    /**
     * Panel with a null layout that holds one label and sets the label's bounds itself.
     * i_imagePlus makes the label larger than the panel, so the overflow is clipped and only part
     * of the enlarged page shows. i_shiftX and i_shiftY move the label's top-left corner to choose
     * which part is visible.
     */
    class MyPagePanelContainer extends JPanel {

        LabelIcon i_image = new LabelIcon(null);

        /**
         * Extra pixels added to both the width and the height of the label. 0 means the page fits
         * the panel; changeImagePlus and resize keep it from going below 0.
         */
        int i_imagePlus = 0;

        int i_shiftX = 0;

        int i_shiftY = 0;

        public MyPagePanelContainer() {
            i_image.setAdaptImageSize(true);
            i_image.setCursor(CursorUtil.CURSOR_DEFAULT);
            setBackground(null);
            setOpaque(false);
            // With no layout manager, only resize positions the label; a layout manager would
            // overwrite these bounds.
            this.setLayout(null);
            add(i_image);
            this.addComponentListener(new ComponentListener() {

                @Override
                public void componentHidden(ComponentEvent e) {}

                @Override
                public void componentMoved(ComponentEvent e) {}

                @Override
                public void componentResized(ComponentEvent e) {
                    resize();
                }

                @Override
                public void componentShown(ComponentEvent e) {
                    resize();
                }
            });
            i_image.addMouseWheelListener(new DefaultMouseWheelListener() {

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    int numberOfClicks = e.getWheelRotation();
                    // Negated so that rolling the wheel away from the user (negative rotation)
                    // zooms in. Each notch is 20 pixels, e.g. rotation -2 gives +40.
                    numberOfClicks = -numberOfClicks;
                    int x = e.getX();
                    int y = e.getY();
                    changeImagePlus(numberOfClicks * 20);
                }
            });
            i_image.addMouseListener(new DefaultMouseListener() {

                @Override
                public void mousePressed(MouseEvent e) {
                    int x = e.getX();
                    int y = e.getY();
                    // The offset is the negated distance of the click from the panel centre. For a
                    // panel 400 wide, a click at x 300 gives shiftX -100, which moves the label
                    // 100 pixels left. At zoom 0, resize resets the shift, so clicking does
                    // nothing until the user zooms in.
                    i_shiftX = -(x - getWidth() / 2);
                    i_shiftY = -(y - getHeight() / 2);
                    resize();
                }
            });
        }

        public LabelIcon getImage() {
            return i_image;
        }

        /**
         * Sets the zoom directly. A value of 0, used by the fit button, also clears the shift in
         * resize.
         */
        private void setImagePlus(int value) {
            i_imagePlus = value;
            resize();
        }

        /**
         * Clamped at 0, e.g. 20 minus 30 becomes 0 rather than -10.
         */
        private void changeImagePlus(int by) {
            i_imagePlus += by;
            if (i_imagePlus < 0)
                i_imagePlus = 0;
            resize();
        }

        /**
         * The label gets the panel size plus i_imagePlus in both directions, so zooming adds equal
         * pixels to each side rather than scaling. A 400x600 panel at plus 60 gives 460x660, and
         * adaptImageSize then fits the icon to that size.
         */
        private void resize() {
            if (i_imagePlus <= 0) {
                i_imagePlus = 0;
                i_shiftX = 0;
                i_shiftY = 0;
            }
            i_image.setSize(getWidth() + i_imagePlus, getHeight() + i_imagePlus);
            i_image.setBounds(i_shiftX, i_shiftY, getWidth() + i_imagePlus, getHeight() + i_imagePlus);
            i_image.adaptImageSize();

        }
    }

    /**
     * Transparent spacer, 1 pixel high, whose preferred width goes to the row layout unchanged
     * (-50 by default, or the given width).
     */
    class MyDistance extends JPanel {
        public MyDistance() {
            setBackground(null);
            setOpaque(false);
            this.setPreferredSize(new Dimension(-50, 1));
        }

        public MyDistance(int width) {
            setBackground(null);
            setOpaque(false);
            this.setPreferredSize(new Dimension(width, 1));
        }
    }

    /**
     * Borderless, transparent button with a hand cursor and a preferred width of 25 pixels.
     * Integer.MIN_VALUE is passed as its height.
     */
    class IconButton extends JButton {
        public IconButton() {
            setBorder(BUTTONElement.ONLY_DISTANCE_BORDER);
            setContentAreaFilled(false);
            setCursor(CursorUtil.CURSOR_HAND);
            setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        }

    }

    class BtnPrevActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // There is no range check here. The page stays within 1 and the page count only
            // because showCurrentPage disables this button on page 1.
            m_currentPage--;
            showCurrentPage();
        }

    }

    class BtnNextActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // This relies on showCurrentPage disabling this button on the last page.
            m_currentPage++;
            showCurrentPage();
        }

    }

    class BtnSaveActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            saveCurrentPDF();
        }

    }

    class BtnViewActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                // Each click writes a new file named with the current time under the ${temp}
                // placeholder, which updateTempLocalFileName resolves. The system then opens the
                // file. Any failure is only logged, at info level.
                String fileName = "${temp}/eclnttemp/pdf/pdf_" + System.currentTimeMillis() + ".pdf";
                fileName = FileUtil.updateTempLocalFileName(fileName);
                CLog.L.log(CLog.LL_INF, "Saving pdf in " + fileName);
                FileManager.ensureDirectoryForFileExists(fileName);
                FileManager.writeFile(fileName, m_pdfBytes, true);
                FileDownloader.openFile(new File(fileName));
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "Problem when showing pdf file in separate window", t);
            }
        }

    }

    class BtnZoomPlusActionListener extends DefaultActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Each click zooms by 30 pixels; the minus button's -30 is clamped at 0.
            m_pagePanelContainer.changeImagePlus(30);
        }
    }

    class BtnZoomMinusActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            m_pagePanelContainer.changeImagePlus(-30);
        }

    }

    class BtnZoomOutActionListener extends DefaultActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Resets the zoom and, through resize, the click offset.
            m_pagePanelContainer.setImagePlus(0);
        }

    }

    MyPagePanelContainer m_pagePanelContainer;

    MyDistance m_leftDist;

    IconButton m_btnNext;

    IconButton m_btnPrev;

    IconButton m_btnView;

    IconButton m_btnFit;

    IconButton m_btnPlus;

    IconButton m_btnMinus;

    MyDistance m_betweenDist;

    IconButton m_btnSave;

    MyDistance m_rightDist;

    String m_downloadFilename;

    /**
     * Raw bytes from the last loadPdf call. The view and save actions read them.
     */
    byte[] m_pdfBytes;

    PdfDecoder m_pdfDecoder;

    /**
     * 1-based number of the page being shown.
     */
    int m_currentPage;

    int m_currentPageCount;

    /**
     * Tracks whether the view and save buttons are visible; it starts as true because both buttons
     * are created visible.
     */
    boolean m_iconsEnabled = true;

    /**
     * Creates and adds every child component, then places them in two layout rows: the page panel,
     * then the toolbar. The order in the toolbar row decides the display order, not the order of
     * creation. The toolbar shows previous, next, spacer, minus, plus, fit, spacer, view and save.
     */
    public PdfViewerJPedal(IImageLoader imageLoader, String comment) {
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

        m_btnView = new IconButton();
        m_btnView.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/viewpdf.png", true));
        m_btnView.addActionListener(new BtnViewActionListener());
        m_btnView.setToolTipText(ClientLiterals.getLit("pdf_view"));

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

        add(m_btnView);

        m_btnSave = new IconButton();
        m_btnSave.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/disk.png", true));
        m_btnSave.addActionListener(new BtnSaveActionListener());
        m_btnSave.setToolTipText(ClientLiterals.getLit("pdf_save"));
        add(m_btnSave);

        Row row = getLayout().addRow("pdfrenderer");
        getLayout().addComponentToRow(row, m_pagePanelContainer);
        // The preferred size of -100 by -100 is handed to the row layout as given.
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
        getLayout().addComponentToRow(row, m_btnSave);
    }

    /**
     * Only the previous, next, view and save buttons change. The zoom buttons keep their icons and
     * their size.
     */
    public void switchToSmallIcons() {
        m_btnPrev.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_playbackwards.png", true));
        m_btnNext.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_play.png", true));
        m_btnView.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/viewpdf.png", true));
        m_btnSave.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/disk.png", true));
        m_btnPrev.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnNext.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnView.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
        m_btnSave.setPreferredSize(new Dimension(25, Integer.MIN_VALUE));
    }

    public void switchToBigIcons() {
        m_btnPrev.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_playbackwards_big.png", true));
        m_btnNext.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/control_play_big.png", true));
        m_btnView.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/viewpdf_big.png", true));
        m_btnSave.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/resources/disk_big.png", true));
        m_btnPrev.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnNext.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnView.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
        m_btnSave.setPreferredSize(new Dimension(36, Integer.MIN_VALUE));
    }

    /**
     * Returns early when the value is unchanged. The null checks guard the save and view buttons.
     */
    public void setIconsEnabled(boolean value) {
        if (m_iconsEnabled == value)
            return;
        m_iconsEnabled = value;
        if (m_btnSave != null)
            m_btnSave.setVisible(m_iconsEnabled);
        if (m_btnView != null)
            m_btnView.setVisible(m_iconsEnabled);
    }

    @Override
    public void loadPdf(byte[] pdf) {
        try {
            CLog.L.log(CLog.LL_INF, "Processing new PDF data - begin");
            // The bytes are stored before the empty check, so null or an empty array replaces any
            // earlier document's bytes.
            m_pdfBytes = pdf;
            if (pdf == null || pdf.length == 0) {
                // Empty input clears the picture, the previous decoder and the page navigation.
                m_pagePanelContainer.getImage().setIcon(null);
                m_pdfDecoder = null;
                m_currentPageCount = 0;
                m_btnPrev.setEnabled(false);
                m_btnNext.setEnabled(false);
                CLog.L.log(CLog.LL_INF, "No PDF content was passed.");
                return;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(pdf);
            CLog.L.log(CLog.LL_INF, "Creating new pdf decoder");
            m_pdfDecoder = new PdfDecoder();
            CLog.L.log(CLog.LL_INF, "Passing pdf data as input stream");
            // The page is reset to 1 after opening, so every new document starts at its first
            // page.
            m_pdfDecoder.openPdfFileFromInputStream(bis, true);
            m_currentPage = 1;
            m_currentPageCount = m_pdfDecoder.getPageCount();
            CLog.L.log(CLog.LL_INF, "Page count is " + m_currentPageCount);
            CLog.L.log(CLog.LL_INF, "Showing first page");
            showCurrentPage();
            CLog.L.log(CLog.LL_INF, "Processing new PDF data - end");

        } catch (Throwable t) {
            // Any failure is logged as an error and the picture and page navigation are cleared.
            CLog.L.log(CLog.LL_ERR, "Problem when loading pdf", t);
            m_pagePanelContainer.getImage().setIcon(null);
            m_btnPrev.setEnabled(false);
            m_btnNext.setEnabled(false);
        }
    }

    /**
     * 
     * Printing is not supported by this viewer.
     * 
     **/
    @Override
    public void print(boolean withPrintDialog, String clientPrinterName, String clientPrinterTrayName, int numberofcopies, PDFRENDERERElement caller,
            boolean withServerPrintNotification, boolean abortonwrongprintername, double paperWidth, double paperHeight) {
        throw new Error("Printing is not possible when using JPedal based PDF-viewer component");
    }

    /**
     * Renders the current page and updates navigation. If rendering fails, the icon is set to null
     * and the page area is blank. Page 1 of 3 disables previous and enables next. A single-page
     * document, or a count of 0, disables both.
     */
    private void showCurrentPage() {
        ImageIcon image = getPageAsImage(m_pdfDecoder, m_currentPage);
        m_pagePanelContainer.getImage().setIcon(image);
        if (m_currentPage <= 1)
            m_btnPrev.setEnabled(false);
        else
            m_btnPrev.setEnabled(true);
        if (m_currentPage >= m_currentPageCount)
            m_btnNext.setEnabled(false);
        else
            m_btnNext.setEnabled(true);
    }

    /**
     * Sets page parameters with scale 2f for the page, then renders it to a BufferedImage. Any
     * Exception is logged and null is returned, including a NullPointerException from a null
     * decoder. An Error is not caught here but reaches loadPdf's Throwable handler when loading.
     */
    private static ImageIcon getPageAsImage(PdfDecoder pdf, int page) {
        try {
            pdf.setPageParameters(2f, page);
            BufferedImage img = pdf.getPageAsImage(page);
            ImageIcon image = new ImageIcon(img);
            return image;
        } catch (Exception e) {
            CLog.L.log(CLog.LL_ERR, "", e);
            return null;
        }
    }

    public String getDownloadFilename() {
        return m_downloadFilename;
    }

    public void setDownloadFilename(String downloadFilename) {
        m_downloadFilename = downloadFilename;
    }

    /**
     * Does nothing without bytes. Otherwise it asks for a target through a file chooser and
     * confirms overwriting an existing file. It then writes the stored bytes and records the file
     * name as the last one downloaded.
     */
    private void saveCurrentPDF() {
        if (m_pdfBytes == null)
            return;

        // The default locale is overridden only while the chooser is built, so the chooser's own
        // texts follow the locale of the client literals.
        CCSwingUtil.overrideDefaultLocaleBegin();
        JFileChooser fc = new JFileChooser();
        fc.setLocale(LocalClientConfiguration.getLocaleOfLiterals());
        CCSwingUtil.overrideDefaultLocaleEnd();

        if (m_downloadFilename != null) {
            String downloadFilename = FileUtil.updateTempLocalFileName(m_downloadFilename);
            fc.setSelectedFile(new File(downloadFilename));
        } else {
            // Without a download name, the preselected file is the last download location string
            // with ".pdf" appended.
            fc.setSelectedFile(new File(FileUtil.s_lastDirectoryWSDownload + ".pdf"));
        }

        FileFilterByExtension filter = new FileFilterByExtension("pdf");
        fc.setFileFilter(filter);
        fc.setApproveButtonText(ClientLiterals.getLit("filechooser_savepdf"));
        // An open dialog is used, with its approve button relabelled as save. Cancelling or
        // closing it ends the method without writing.
        int result = fc.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        String fileName = fc.getSelectedFile().getAbsolutePath();
        // The extension is added when missing, e.g. "report" becomes "report.pdf".
        if (fileName.endsWith(".pdf") == false)
            fileName = fileName + ".pdf";

        if (FileManager.checkIfFileExists(fileName)) {
            Object[] options = { ClientLiterals.getLit("download_btnoverwrite"), ClientLiterals.getLit("download_btncancel") };
            int n = JOptionPane.showOptionDialog(this, ClientLiterals.getLit("download_overwritequestion").replace("$1$", fileName),
                    ClientLiterals.getLit("download_overwritetitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            // The first option, overwrite, returns index 0, which equals YES_OPTION. Cancel (1) or
            // closing the dialog (-1) aborts the save.
            if (n != JOptionPane.YES_OPTION) {
                return;
            }
        }

        FileManager.writeFile(fileName, m_pdfBytes, false);
        FileUtil.passLastTouchedFileNameDownload(fileName);
    }

}
