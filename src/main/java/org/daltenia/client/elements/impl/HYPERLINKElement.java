/*
 * Opens the external URL stored in the url property in the desktop's default browser when the
 * enabled link is activated, instead of calling the server.
 */
package org.daltenia.client.elements.impl;

import java.awt.Desktop;
import java.net.URI;

import org.daltenia.client.util.log.CLog;

/**
 * Link to an external URL
 */
public class HYPERLINKElement extends LINKElement {

    String m_url;

    public void setUrl(String value) {
        m_url = value;
    }

    public String getUrl() {
        return m_url;
    }

    @Override
    protected void triggerServer() {
        // A disabled link ignores activation.
        if (getComponent().isEnabled()) {
            openPage();
        }
    }

    private void openPage() {
        CLog.L.log(CLog.LL_INF, "Using desktop for opening page: " + m_url);
        // Any failure, including a null or malformed URL (new URI throws) or an unsupported
        // desktop, is logged and not rethrown.
        try {
            Desktop.getDesktop().browse(new URI(m_url));
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problem when opening page " + m_url, t);
        }
    }

}
