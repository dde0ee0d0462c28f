/*
 * Owns a PDF viewer created on first use, loads documents in a background thread and prints them.
 * Attribute setters store values and raise change flags, and applyComponentData consumes them in a
 * fixed order: download name, icons, icon size, URL, then print. Each load takes a new number from
 * m_loadCounter, and its bytes come back through CCSwingUtil.invokeMuchLater, where only the
 * newest load reaches the viewer. A print requested while a load runs waits in m_printPending
 * until processLoadedPdf. destroyElement bumps the counter and drops the viewer, so a late result
 * is discarded.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.controls.impl.IPdfViewer;
import org.daltenia.client.controls.impl.PdfViewer;
import org.daltenia.client.controls.impl.PdfViewerJPedal;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Shows the PDF document of a URL inside the page (PdfViewer, or PdfViewerJPedal when viewer is
 * "jpedal"). The document is loaded in a background thread. Setting printtrigger prints the
 * document (after it has been loaded) with the print attributes; the outcome is sent to the server
 * as "printresult(OK|ERROR|CANCELLED,text)" when withserverprintnotification is set.
 */
public class PDFRENDERERElement extends PageElementColumn {

    /**
     * Null until createComponentLazily runs, and null again after destroyElement.
     */
    IPdfViewer m_viewer;

    /**
     * Read only when the viewer is created, so a value set after that has no effect.
     */
    String m_viewertype;

    String m_url;

    /**
     * Raised only by a real URL change and cleared when applyComponentData starts the load.
     */
    boolean m_changeUrl = false;

    String m_downloadfilename;

    boolean m_changeDownloadfilename = false;

    boolean m_iconsenabled = true;

    boolean m_changeIconsenabled = false;

    boolean m_bigicons = false;

    boolean m_changeBigicons = false;

    String m_printtrigger;

    boolean m_changePrinttrigger = false;

    boolean m_printwithdialog = true;

    String m_clientprintername;

    String m_clientprintertrayname;

    int m_numberofcopies = 1;

    boolean m_withserverprintnotification = false;

    boolean m_abortonwrongprintername = false;

    double m_paperwidth = 8.26; // A4, inch

    /**
     * Height of A4 in inches; also the fallback when the attribute cannot be decoded.
     */
    double m_paperheight = 11.69;

    /**
     * Number of the load currently running; a finished load is shown only if no later one was
     * started.
     */
    int m_loadCounter = 0;

    /**
     * True from the start of a load with a non-empty URL until its bytes reach the viewer; it
     * decides whether a print request waits.
     */
    boolean m_loading = false;

    /**
     * Raised by a print request that arrives during a load; processLoadedPdf prints once and
     * clears it.
     */
    boolean m_printPending = false;

    public void setViewer(String value) {
        m_viewertype = value;
    }

    public String getViewer() {
        return m_viewertype;
    }

    /**
     * Unchanged values are ignored, so the document is not loaded again.
     */
    public void setUrl(String value) {
        if (ValueManager.checkIfStringsAreEqual(m_url, value)) {
            return;
        }
        m_url = value;
        m_changeUrl = true;
    }

    public String getUrl() {
        return m_url;
    }

    public void setDownloadfilename(String value) {
        if (ValueManager.checkIfStringsAreEqual(m_downloadfilename, value)) {
            return;
        }
        m_downloadfilename = value;
        m_changeDownloadfilename = true;
    }

    public String getDownloadfilename() {
        return m_downloadfilename;
    }

    public void setIconsenabled(String value) {
        // Defaults to true when the value cannot be decoded; an equal value raises no flag, so the
        // viewer is left alone.
        boolean iconsenabled = ValueManager.decodeBoolean(value, true);
        if (iconsenabled == m_iconsenabled) {
            return;
        }
        m_iconsenabled = iconsenabled;
        m_changeIconsenabled = true;
    }

    public String getIconsenabled() {
        return "" + m_iconsenabled;
    }

    public void setBigicons(String value) {
        boolean bigicons = ValueManager.decodeBoolean(value, false);
        if (bigicons == m_bigicons) {
            return;
        }
        m_bigicons = bigicons;
        m_changeBigicons = true;
    }

    public String getBigicons() {
        return "" + m_bigicons;
    }

    /**
     * Like other trigger attributes, every call counts as one print request.
     */
    public void setPrinttrigger(String value) {
        m_printtrigger = value;
        m_changePrinttrigger = true;
    }

    public String getPrinttrigger() {
        return m_printtrigger;
    }

    public void setPrintwithdialog(String value) {
        m_printwithdialog = ValueManager.decodeBoolean(value, true);
    }

    public String getPrintwithdialog() {
        return "" + m_printwithdialog;
    }

    public void setClientprintername(String value) {
        m_clientprintername = value;
    }

    public String getClientprintername() {
        return m_clientprintername;
    }

    public void setClientprintertrayname(String value) {
        m_clientprintertrayname = value;
    }

    public String getClientprintertrayname() {
        return m_clientprintertrayname;
    }

    public void setNumberofcopies(String value) {
        // Falls back to one copy when the value cannot be decoded.
        m_numberofcopies = ValueManager.decodeInt(value, 1);
    }

    public String getNumberofcopies() {
        return "" + m_numberofcopies;
    }

    public void setWithserverprintnotification(String value) {
        m_withserverprintnotification = ValueManager.decodeBoolean(value, false);
    }

    public String getWithserverprintnotification() {
        return "" + m_withserverprintnotification;
    }

    public void setAbortonwrongprintername(String value) {
        m_abortonwrongprintername = ValueManager.decodeBoolean(value, false);
    }

    public String getAbortonwrongprintername() {
        return "" + m_abortonwrongprintername;
    }

    public void setPaperwidth(String value) {
        m_paperwidth = ValueManager.decodeDouble(value, 8.26);
    }

    public String getPaperwidth() {
        return "" + m_paperwidth;
    }

    public void setPaperheight(String value) {
        m_paperheight = ValueManager.decodeDouble(value, 11.69);
    }

    public String getPaperheight() {
        return "" + m_paperheight;
    }

    /**
     * Empty: the viewer is created on first use, when the viewer attribute is known.
     */
    @Override
    public void createComponent() {
    }

    /**
     * Picks the viewer class once: any viewer value other than exactly "jpedal", null included,
     * gives PdfViewer.
     */
    private void createComponentLazily() {
        if (m_viewer != null) {
            return;
        }
        if ("jpedal".equals(m_viewertype)) {
            m_viewer = new PdfViewerJPedal(getPage(), getId());
        } else {
            m_viewer = new PdfViewer(getPage(), getId());
        }
    }

    @Override
    public Component getComponent() {
        createComponentLazily();
        return (Component) m_viewer;
    }

    @Override
    public void applyComponentData() {
        // The viewer must exist before super.applyComponentData and the calls below use it.
        createComponentLazily();
        super.applyComponentData();
        if (m_changeDownloadfilename) {
            m_changeDownloadfilename = false;
            m_viewer.setDownloadFilename(m_downloadfilename);
        }
        if (m_changeIconsenabled) {
            m_changeIconsenabled = false;
            m_viewer.setIconsEnabled(m_iconsenabled);
        }
        if (m_changeBigicons) {
            m_changeBigicons = false;
            if (m_bigicons) {
                m_viewer.switchToBigIcons();
            } else {
                m_viewer.switchToSmallIcons();
            }
        }
        // The URL is handled before the print request. A print raised in the same pass therefore
        // sees m_loading already set by this load and waits for it.
        if (m_changeUrl) {
            m_changeUrl = false;
            loadPdf(m_url);
        }
        if (m_changePrinttrigger) {
            m_changePrinttrigger = false;
            // A null trigger is consumed without printing.
            if (m_printtrigger != null) {
                if (m_loading) {
                    // printed as soon as the document is there
                    m_printPending = true;
                } else {
                    printPdf();
                }
            }
        }
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
        // Makes the counter differ from the number of any load still running, so processLoadedPdf
        // drops its result.
        m_loadCounter++;
        m_viewer = null;
    }

    /**
     * Called by the viewer after printing: type is "OK" (message = printer name), "ERROR" or
     * "CANCELLED".
     */
    public void notifyServer(String type, String message) {
        // Results that arrive after the element was destroyed are not sent.
        if (isDestroyed()) {
            return;
        }
        // A null message is sent as an empty string.
        String method = ValueManager.encodeMethod("printresult", new String[] { type, message == null ? "" : message });
        getPage().callServerWhenPossible(this, getId() + ".action", method, null);
    }

    private void loadPdf(String url) {
        // Incremented before the URL check, so an empty URL also outdates a load still running:
        // its number no longer matches.
        final int loadNumber = ++m_loadCounter;
        if (url == null || url.length() == 0) {
            m_loading = false;
            // The viewer gets an empty byte array at once, without a background thread.
            m_viewer.loadPdf(new byte[0]);
            return;
        }
        m_loading = true;
        // Page values are read here, on the calling thread, and captured as finals for the loader
        // thread.
        final String fullUrl = getPage().convertWebappReferenceToURL(url);
        final String jsessionId = getPage().getJSessionId();
        final String checkId = getPage().getCcSessionCheckId();
        Thread t = new Thread("PDFRENDERER loader") {
            public void run() {
                byte[] bytes = null;
                try {
                    CLog.L.log(CLog.LL_INF, "Loading pdf from " + fullUrl);
                    DataTransfer dt = new DataTransfer(null, jsessionId, checkId);
                    dt.readBytesFromURL(fullUrl);
                    Throwable problem = dt.getDataTransferException();
                    if (problem != null) {
                        CLog.L.log(CLog.LL_ERR, "Problem when loading pdf from " + fullUrl, problem);
                    } else {
                        bytes = dt.getResponseBytes();
                    }
                } catch (Throwable tt) {
                    CLog.L.log(CLog.LL_ERR, "Problem when loading pdf from " + fullUrl, tt);
                }
                // Any failure, already logged above, ends as an empty array, so the load still
                // completes through processLoadedPdf and resets m_loading.
                final byte[] result = bytes == null ? new byte[0] : bytes;
                // much later: the size events of the page's first layout must reach the viewer's
                // page panel first, it renders no page while it has no size
                CCSwingUtil.invokeMuchLater(new Runnable() {
                    public void run() {
                        processLoadedPdf(loadNumber, result);
                    }
                });
            }
        };
        // A daemon thread does not keep the JVM alive while a download is still running.
        t.setDaemon(true);
        t.start();
    }

    private void processLoadedPdf(int loadNumber, byte[] bytes) {
        // Stale result: if loads 1 and 2 were started and load 1 finishes last, it finds
        // m_loadCounter 2 and is dropped. A destroyed element has a null viewer.
        if (loadNumber != m_loadCounter || m_viewer == null) {
            return;
        }
        m_loading = false;
        m_viewer.loadPdf(bytes);
        if (m_printPending) {
            m_printPending = false;
            printPdf();
        }
    }

    private void printPdf() {
        try {
            // Passes this element so the viewer can report the outcome through notifyServer.
            m_viewer.print(m_printwithdialog, m_clientprintername, m_clientprintertrayname, m_numberofcopies, this, m_withserverprintnotification,
                    m_abortonwrongprintername, m_paperwidth, m_paperheight);
        } catch (Throwable t) {
            // Exceptions thrown by print itself are logged and, when notification is on, reported
            // as ERROR with the exception message.
            CLog.L.log(CLog.LL_ERR, "Problem when printing pdf", t);
            if (m_withserverprintnotification) {
                notifyServer("ERROR", t.getMessage());
            }
        }
    }
}
