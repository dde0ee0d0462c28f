/*
 * Embeds a second page, loaded from a URL, inside this element's root pane by creating a
 * PageBrowser for it, and passes highlight, synchronous-communication and click settings on to
 * that embedded page. Setters store values and raise change flags. applyComponentData later
 * consumes those flags in a fixed order: it rebuilds the browser when the URL changed, then
 * applies the synchronous flag, then the highlight list. Events raised by the embedded page come
 * back through reactOnEvent, which forwards some of them and, in preview mode, sends clicks to the
 * server. Resizing the root pane calls sizeContent, which stretches the browser to fill the pane.
 */
package org.daltenia.client.elements.impl;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;

import javax.swing.JRootPane;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.elements.IPageElementEventListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Renders sub page.
 */
public class SUBPAGEElement extends PageElementColumn implements IPageElementEventListener {

    /**
     * Shared by all instances: each new instance takes the current value as its sub page id and
     * raises it by one, so ids start at 1.
     */
    static int s_subpageCounter = 1;

    String m_url;

    boolean m_notifyclick = true;

    String m_highlightid;

    boolean m_synchronous = true;

    boolean m_previewmode = false;

    boolean m_takeoversessionid = false;

    /**
     * Setting the same URL again raises no change flag, so the embedded browser is not torn down
     * and rebuilt for an unchanged value.
     */
    public void setUrl(String value) {
        if (m_url != null && m_url.equals(value)) {
            return;
        }
        m_url = value;
        m_changeUrl = true;
    }

    public String getUrl() {
        return m_url;
    }

    public void setNotifyclick(String value) {
        m_notifyclick = ValueManager.decodeBoolean(value, false);
        m_changeNotifyclick = true;
    }

    public String getNotifyclick() {
        return "" + m_notifyclick;
    }

    public void setHighlightid(String value) {
        m_highlightid = value;
        m_changeHighlightid = true;
    }

    public String getHighlightid() {
        return m_highlightid;
    }

    public void setSynchronous(String value) {
        m_synchronous = ValueManager.decodeBoolean(value, true);
        m_changeSynchronous = true;
    }

    public String getSynchronous() {
        return "" + m_synchronous;
    }

    /**
     * No change flag is raised because the value is only read when an event arrives in
     * reactOnEvent.
     */
    public void setPreviewmode(String value) {
        m_previewmode = ValueManager.decodeBoolean(value, false);
    }

    public String getPreviewmode() {
        return "" + m_previewmode;
    }

    /**
     * Only read while the browser is rebuilt after a URL change, so it must be set before or
     * together with the URL to take effect.
     */
    public void setTakeoversessionid(String value) {
        m_takeoversessionid = ValueManager.decodeBoolean(value, false);
    }

    public String getTakeoversessionid() {
        return "" + m_takeoversessionid;
    }

    boolean m_changeUrl = false;

    boolean m_changeNotifyclick = false;

    boolean m_changeHighlightid = false;

    boolean m_changeSynchronous = false;

    JRootPane m_panel;

    PageBrowser m_pageBrowser;

    String m_previousHighlightid = null;

    /**
     * Passed to the PageBrowser constructor; it is fixed when the instance is created and never
     * reassigned.
     */
    int m_subpageId = s_subpageCounter++;

    /**
     * Root pane that stays transparent and paints a configurable pre, main and post background
     * behind its content. It also stores a row alignment value for row layouts.
     */
    public class MyRootPane extends JRootPane implements IBgpaint, IAlignableInsideRow {
        public MyRootPane() {
            super.setOpaque(false);
            super.setBackground(null);
        }

        /**
         * Left empty so that later calls from outside cannot undo the transparent setup done
         * through super in the constructor; setOpaque below works the same way.
         */
        @Override
        public void setBackground(Color value) {

        }

        @Override
        public void setOpaque(boolean value) {

        }

        String i_bgpaint;
        String i_preBgpaint;
        String i_postBgpaint;

        @Override
        public void setBgpaint(String value) {
            i_bgpaint = value;
            repaint();
        }

        @Override
        public String getBgpaint() {
            return i_bgpaint;
        }

        @Override
        public void setPreBgpaint(String value) {
            i_preBgpaint = value;
            repaint();
        }

        @Override
        public String getPreBgpaint() {
            return i_preBgpaint;
        }

        @Override
        public void setPostBgpaint(String value) {
            i_postBgpaint = value;
            repaint();
        }

        @Override
        public String getPostBgpaint() {
            return i_postBgpaint;
        }

        @Override
        public boolean checkIfDefaultShading() {
            return false;
        }

        boolean i_drawFocusBorder = true;

        @Override
        public void setDrawFocusBorder(boolean flag) {
            i_drawFocusBorder = flag;
        }

        @Override
        public boolean checkIfToDrawFocusBorder() {
            return i_drawFocusBorder;
        }

        /**
         * The custom background is painted first so that the standard root pane painting lands on
         * top of it.
         */
        @Override
        public void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g;
            BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
            super.paintComponent(g);
        }

        int m_rowAlignmentY = 0;

        @Override
        public int getRowAlignmentY() {
            return m_rowAlignmentY;
        }

        @Override
        public void setRowAlignmentY(int value) {
            m_rowAlignmentY = value;
        }
    }

    /**
     * With a null layout nothing positions the embedded browser automatically, so the listener
     * calls sizeContent on every resize and show.
     */
    @Override
    public void createComponent() {
        m_panel = new MyRootPane();
        m_panel.setLayout(null);
        m_panel.addComponentListener(new MyComponentListner());
    }

    class MyComponentListner extends DefaultComponentListener {
        @Override
        public void componentResized(ComponentEvent arg0) {
            sizeContent();
        }

        @Override
        public void componentShown(ComponentEvent arg0) {
            sizeContent();
        }
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        // Each change flag is cleared before its work. A Throwable logged by the catch below
        // therefore skips the remaining steps and is not retried on the next pass.
        try {
            // The flag is cleared first, so a failure while building the new browser is not
            // retried until the URL changes again.
            if (m_changeUrl) {
                m_changeUrl = false;
                // The old page is destroyed and its browser removed before a new one is added, so
                // the pane never holds two browsers; a failing destroy is logged and the removal
                // still happens.
                if (m_pageBrowser != null) {
                    try {
                        m_pageBrowser.getPage().destroy();
                    } catch (Throwable t) {
                        CLog.L.log(CLog.LL_ERR, "Problem occurred when destroying exisiting page browser instance");
                    }
                    m_panel.remove(m_pageBrowser);
                }
                if (m_url != null) {
                    String url = m_url;
                    // A URL that starts with a slash is resolved against the hosting page.
                    // Everything up to and including "/faces" is kept, so a current URL ending in
                    // .../app/faces/page turns "/sub" into .../app/faces/sub.
                    if (url.startsWith("/")) {
                        String currentUrl = getPage().getUrl();
                        int facesIndex = currentUrl.indexOf("/faces/");
                        url = currentUrl.substring(0, facesIndex + 6) + url;
                    }
                    int index = url.indexOf('/');
                    index = url.indexOf('/', index + 1);
                    index = url.indexOf('/', index + 1);
                    String urlServer = url.substring(0, index);
                    String urlAddress = url.substring(index);
                    String sessionIdAddon = "";
                    // The session id is inserted before any query string, and the CCASSUBPAGE
                    // marker is added only on this path. For example, /a?x=1 becomes
                    // /a;NAME=ID?x=1&CCASSUBPAGE=true, and /a becomes /a;NAME=ID?CCASSUBPAGE=true.
                    if (m_takeoversessionid) {
                        sessionIdAddon = ";" + LocalClientConfiguration.getJsessionidname() + "=" + getPage().getJSessionId();
                        int indexQM = urlAddress.indexOf('?');
                        if (indexQM < 0) {
                            urlAddress = urlAddress + sessionIdAddon + "?CCASSUBPAGE=true";
                        } else {
                            urlAddress = urlAddress.substring(0, indexQM) + sessionIdAddon + urlAddress.substring(indexQM) + "&CCASSUBPAGE=true";
                        }
                    }
                    m_pageBrowser = new PageBrowser(urlServer, urlAddress, PageBrowser.getClientId(), m_subpageId, getPage().getOwningDialog(), m_panel, false, false);
                    // The listener is registered only when a browser is created, so changing
                    // notifyclick later affects only the next browser.
                    if (m_notifyclick) {
                        m_pageBrowser.getPage().addPageElementEventListener(this);
                    }
                    m_panel.add(m_pageBrowser);
                    sizeContent();
                }
            }
            // Runs after the URL step, so a browser created in the same pass also receives the
            // current synchronous setting.
            if (m_changeSynchronous) {
                m_changeSynchronous = false;
                if (m_pageBrowser != null) {
                    m_pageBrowser.getPage().setSynchronousCommunication(m_synchronous);
                }
            }
            // Both values are comma-separated id lists. The ids of the previous list are
            // dehighlighted before the new list is highlighted, so an id present in both lists
            // ends up highlighted.
            if (m_changeHighlightid) {
                m_changeHighlightid = false;
                if (m_previousHighlightid != null) {
                    for (String id : ValueManager.decodeCSV(m_previousHighlightid)) {
                        dehighlight(id);
                    }
                }
                if (m_highlightid != null) {
                    for (String id : ValueManager.decodeCSV(m_highlightid)) {
                        highlight(id);
                    }
                }
                m_previousHighlightid = m_highlightid;
            }
        } catch (Throwable e) {
            CLog.L.log(CLog.LL_ERR, "Problem occurred when applying sub page data: " + e);
        }
    }

    /**
     * Any failure is silently ignored, for example when no browser exists or the id is not found
     * in the embedded page. A neighbour matches by substring: for id "name", a parent with id
     * "name_row" is dehighlighted too.
     */
    private void dehighlight(String id) {
        try {
            PageElement pe = m_pageBrowser.getPage().getPageRoot().findPageElementById(id);
            pe.dehighlightRecursive();
            // the next element and the parent are dehighlighted as well
            // if their id contains the given id
            try {
                PageElement npe = pe.getNextPageElement();
                if (npe.getId().contains(id)) {
                    npe.dehighlightRecursive();
                }
            } catch (Throwable t) {
            }
            try {
                PageElement npe = pe.getParent();
                if (npe.getId().contains(id)) {
                    npe.dehighlightRecursive();
                }
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Works like dehighlight, with the same substring match on the next element and the parent and
     * the same silent handling of failures.
     */
    private void highlight(String id) {
        try {
            PageElement pe = m_pageBrowser.getPage().getPageRoot().findPageElementById(id);
            pe.highlightRecursive();
            // the next element and the parent are highlighted as well
            // if their id contains the given id
            try {
                PageElement npe = pe.getNextPageElement();
                if (npe.getId().contains(id)) {
                    npe.highlightRecursive();
                }
            } catch (Throwable t) {
            }
            try {
                PageElement npe = pe.getParent();
                if (npe.getId().contains(id)) {
                    npe.highlightRecursive();
                }
            } catch (Throwable t) {
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public Component getComponent() {
        return m_panel;
    }

    @Override
    public void reactOnEvent(AWTEvent e, PageElement pageElement, int eventId) {
        // Event ids 7 and 8 are always passed on from this element, whatever the preview mode.
        if (eventId == 7) {
            throwEvent(e, eventId);
        }
        if (eventId == 8) {
            throwEvent(e, eventId);
        }

        // In preview mode, event ids 1 and 6 send a click(id,shift,control) call for the source
        // element to this element's action on the server.
        if (m_previewmode) {
            if (eventId == 1) {
                getPage().callServer(this, getId() + ".action", "click(" + pageElement.getId() + "," + GlobalEventHandler.getShiftKeyIsPressed() + "," + GlobalEventHandler.getControlKeyIsPressed() + ")");
            }
            if (eventId == 6) {
                getPage().callServer(this, getId() + ".action", "click(" + pageElement.getId() + "," + GlobalEventHandler.getShiftKeyIsPressed() + "," + GlobalEventHandler.getControlKeyIsPressed() + ")");
                // The shared last popup menu event is cleared before the event is passed on.
                PageElement.s_lastPopupMenuEvent = null;
                throwEvent(e, 6);
            }
        }
    }

    @Override
    public void destroyElement() {
        // Failures are ignored, including the case where no browser was ever created, so that the
        // element's own cleanup in super still runs.
        try {
            m_pageBrowser.getPage().getPageRoot().destroy();
        } catch (Throwable t) {
        }
        super.destroyElement();
    }

    /**
     * Does nothing until a browser exists; both the browser and the glass pane are set to the
     * panel's current size.
     */
    private void sizeContent() {
        if (m_pageBrowser != null) {
            m_pageBrowser.setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
            // the glass pane covers the full area as well
            m_panel.getGlassPane().setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
        }
    }

}
