/*
 * Acts as the Printable that a PrinterJob calls once per page index, with an optional status
 * window around the job. print turns the zero-based index into the one-based page number PDFFile
 * uses and returns NO_SUCH_PAGE past the last page, which ends the job. Otherwise it draws the
 * page through PDFRenderer into a centred, scaled rectangle. show must run before printing, so the
 * window's cancel button has the job to cancel, and hide closes the window and drops the job. Each
 * step that touches the window is queued with CCSwingUtil.invokeLater, so print can run on the
 * printing thread.
 */
package org.daltenia.client.controls.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

/**
 * Prints the pages of a PDF document: each page is scaled to the imageable area of the page
 * format (keeping its aspect ratio) and centred. While the job runs, a small status window shows
 * the page being printed and lets the user cancel the job.
 */
public class PdfPrinter implements Printable {

    /**
     * When null, every call to print reports NO_SUCH_PAGE.
     */
    PDFFile m_pdfFile;

    /**
     * Set by show and cleared by hide; the cancel button checks it for null because a click can
     * still be handled after hide has run.
     */
    PrinterJob m_job;

    JDialog m_statusDialog;

    /**
     * Created on the queued runnable of show, so status updates queued before it exists find it
     * null and are skipped.
     */
    JLabel m_statusLabel;

    public PdfPrinter(PDFFile pdfFile) {
        m_pdfFile = pdfFile;
    }

    /**
     * Opens the status window for the given job. May be called from any thread.
     */
    public void show(PrinterJob job) {
        m_job = job;
        CCSwingUtil.invokeLater(new Runnable() {
            public void run() {
                m_statusLabel = new JLabel(ClientLiterals.getLit("pdf_printing"));
                JButton cancel = new JButton(ClientLiterals.getLit("download_btncancel"));
                cancel.addActionListener(new DefaultActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (m_job != null) {
                            m_job.cancel();
                        }
                    }
                });
                JPanel p = new JPanel(new BorderLayout(10, 10));
                p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                p.add(m_statusLabel, BorderLayout.CENTER);
                p.add(cancel, BorderLayout.EAST);
                m_statusDialog = new JDialog();
                m_statusDialog.setTitle(ClientLiterals.getLit("pdf_print"));
                m_statusDialog.setContentPane(p);
                m_statusDialog.pack();
                m_statusDialog.setLocationRelativeTo(null);
                m_statusDialog.setVisible(true);
            }
        });
    }

    /**
     * Closes the status window. May be called from any thread.
     */
    public void hide() {
        CCSwingUtil.invokeLater(new Runnable() {
            public void run() {
                if (m_statusDialog != null) {
                    m_statusDialog.setVisible(false);
                    m_statusDialog.dispose();
                    m_statusDialog = null;
                }
                m_job = null;
            }
        });
    }

    /**
     * Page index 0 is the first page of the document.
     */
    public int print(Graphics g, PageFormat format, int index) throws PrinterException {
        // For a three-page file, index 0 prints page 1 and index 3 gives page 4, which is past the
        // end and returns NO_SUCH_PAGE.
        int pageNumber = index + 1;
        if (m_pdfFile == null || pageNumber < 1 || pageNumber > m_pdfFile.getNumPages()) {
            return NO_SUCH_PAGE;
        }
        // Runs before rendering, so the label names the page that is being printed.
        updateStatus(pageNumber);
        Graphics2D g2 = (Graphics2D) g;
        PDFPage page = m_pdfFile.getPage(pageNumber, true);

        // fit the page into the imageable area, keeping the aspect ratio
        double areaWidth = format.getImageableWidth();
        double areaHeight = format.getImageableHeight();
        double pageWidth = page.getWidth();
        double pageHeight = page.getHeight();
        // Swaps width and height for quarter-turned pages, so the fit uses the orientation as
        // printed.
        if (page.getRotation() == 90 || page.getRotation() == 270) {
            pageWidth = page.getHeight();
            pageHeight = page.getWidth();
        }
        // Example: an imageable area of 500 x 700 and a page of 1000 x 1000 give scale min(0.5,
        // 0.7) = 0.5, a size of 500 x 500, left = imageableX + 0 and top = imageableY + 100.
        double scale = Math.min(areaWidth / pageWidth, areaHeight / pageHeight);
        int width = (int) (pageWidth * scale);
        int height = (int) (pageHeight * scale);
        int left = (int) (format.getImageableX() + (areaWidth - width) / 2);
        int top = (int) (format.getImageableY() + (areaHeight - height) / 2);

        // Renders onto the job's graphics inside the centred rectangle, over a white background.
        PDFRenderer renderer = new PDFRenderer(page, g2, new Rectangle(left, top, width, height), null, Color.WHITE);
        try {
            page.waitForFinish();
            // run is called directly, so the page is drawn on the printing thread before print
            // returns.
            renderer.run();
        } catch (InterruptedException e) {
            CLog.L.log(CLog.LL_INF, "Printing of pdf page was interrupted", e);
        }
        // Also returned after an interruption, so the job goes on with the next index.
        return PAGE_EXISTS;
    }

    private void updateStatus(final int pageNumber) {
        // Read on the calling thread and captured with pageNumber for the queued label update.
        final int numPages = m_pdfFile.getNumPages();
        CCSwingUtil.invokeLater(new Runnable() {
            public void run() {
                if (m_statusLabel != null) {
                    // Gives text such as the literal followed by "2 / 5"; pack lets the window
                    // grow to fit the longer text.
                    m_statusLabel.setText(ClientLiterals.getLit("pdf_printing") + " " + pageNumber + " / " + numPages);
                    if (m_statusDialog != null) {
                        m_statusDialog.pack();
                    }
                }
            }
        });
    }
}
