/*
 * Sends an HTTP request from the client whenever the trigger attribute is set, and can report the
 * outcome to the server. setTrigger raises m_changeTrigger, and the next applyComponentData
 * resolves m_url through the page and starts sending. The send waits m_senddelay through
 * CCSwingUtil.invokeWithDelay, then runs the transfer on a new thread, with or without post data.
 * With urlcallback on, the response bytes or the exception text go back to the server hex encoded
 * through ResponseReactor.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CLIENTHTTPSENDERElement extends PageElement {

    public void createComponent() {

    }

    @Override
    public Component getComponent() {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer() {

    }

    String m_url;

    public void setUrl(String value) {
        m_url = value;
    }

    public String getUrl() {
        return m_url;
    }

    String m_urlpostdata;

    public void setUrlpostdata(String value) {
        m_urlpostdata = value;
    }

    public String getUrlpostdata() {
        return m_urlpostdata;
    }

    String m_httpheaderparams;

    public void setHttpheaderparams(String value) {
        m_httpheaderparams = value;
    }

    public String getHttpheaderparams() {
        return m_httpheaderparams;
    }

    String m_trigger;

    public void setTrigger(String value) {
        m_trigger = value;
        // Every call counts as a change, even with an unchanged value, so setting the same trigger
        // again sends again.
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    boolean m_urlcallback;

    public void setUrlcallback(String value) {
        m_urlcallback = ValueManager.decodeBoolean(value, false);
    }

    public String getUrlcallback() {
        return "" + m_urlcallback;
    }

    /**
     * 0 is also the default passed to decodeInt when the attribute is decoded.
     */
    int m_senddelay = 0;

    public void setSenddelay(String value) {
        m_senddelay = ValueManager.decodeInt(value, 0);
    }

    public String getSenddelay() {
        return "" + m_senddelay;
    }

    boolean m_changeTrigger = false;

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTrigger) {
            // The flag is reset first, so one trigger change sends once; a null trigger uses up
            // the change without sending.
            m_changeTrigger = false;
            if (m_trigger != null) {
                String fullUrl = getPage().convertWebappReferenceToURL(m_url);
                sendUrl(fullUrl);
            }
        }
    }

    @Override
    public void destroyElement() {
        super.destroyElement();
    }

    private void sendUrl(final String url) {
        CCSwingUtil.invokeWithDelay(new Runnable() {
            public void run() {
                sendUrl_execute(url);
            }
        }, m_senddelay);

    }

    private void sendUrl_execute(final String url) {
        // The blocking transfer runs on its own thread instead of the thread that fired the
        // delayed task.
        new Thread(new Runnable() {
            public void run() {
                sendUrl_executeInSepThread(url);
            }
        }).start();
    }

    private void sendUrl_executeInSepThread(String url) {
        try {
            CLog.L.log(CLog.LL_INF, "Starting to communicate to " + url);
            DataTransfer dt = new DataTransfer(null, null, null);
            // The URL fields are read when the transfer runs, not when the trigger was set, so
            // changes made during the delay take effect.
            if (m_urlpostdata == null) {
                dt.readBytesFromURL(url, m_httpheaderparams);
            } else {
                dt.readBytesFromURL(url, m_urlpostdata, m_httpheaderparams);
            }
            CLog.L.log(CLog.LL_INF, "Finished communication");
            if (m_urlcallback) {
                // Both outcomes reach the server as hex text: the response bytes directly, the
                // error as the UTF-8 bytes of the exception's toString.
                if (dt.getDataTransferException() == null) {
                    byte[] result = dt.getResponseBytes();
                    CCSwingUtil.invokeLater(new ResponseReactor(true, ValueManager.encodeHexString(result)));
                } else {
                    String s = dt.getDataTransferException().toString();
                    s = ValueManager.encodeHexString(s.getBytes("UTF-8"));
                    CCSwingUtil.invokeLater(new ResponseReactor(false, s));
                }
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problem when opening " + url, t);
        }
    }

    class ResponseReactor implements Runnable {
        boolean i_success;

        String i_result;

        public ResponseReactor(boolean success, String result) {
            this.i_success = success;
            this.i_result = result;
            // A null result is sent as an empty string.
            if (i_result == null) {
                i_result = "";
            }
        }

        public void run() {
            if (getPage() != null) {
                // While the page is processing XML or page update elements, the reactor queues
                // itself again, with no limit on retries, until the page is free.
                if (getPage().isJustProcessingXML() || getPage().isJustProcessingPageUpdateElements()) {
                    // page is busy: retry later
                    CCSwingUtil.invokeLater(this);
                    return;
                }
                String eventString = ValueManager.encodeMethod("clienthttpsend", new String[] { i_success + "", i_result });
                getPage().callServer(m_this, getId() + ".action", eventString);
            }
        }
    }

}
