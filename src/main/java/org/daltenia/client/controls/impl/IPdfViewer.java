package org.daltenia.client.controls.impl;

import org.daltenia.client.elements.impl.PDFRENDERERElement;

/**
 * A component showing a PDF document (PdfViewer, PdfViewerJPedal).
 */
public interface IPdfViewer {

    /**
     * Shows the document, starting with its first page. Empty data shows no page.
     */
    public void loadPdf(byte[] pdf);

    /**
     * Prints the loaded document. The paper size is in inch; the caller (if any) is notified about
     * the outcome when withServerPrintNotification is set.
     */
    public void print(boolean withPrintDialog, String clientPrinterName, String clientPrinterTrayName, int numberofcopies, PDFRENDERERElement caller,
            boolean withServerPrintNotification, boolean abortOnWrongPrinterName, double paperWidth, double paperHeight);

    public String getDownloadFilename();

    /**
     * Proposed file name when the user saves the document.
     */
    public void setDownloadFilename(String downloadFilename);

    /**
     * Shows or hides the icons for viewing, saving (and printing) the document.
     */
    public void setIconsEnabled(boolean value);

    public void switchToBigIcons();

    public void switchToSmallIcons();
}
