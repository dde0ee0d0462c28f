package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Context menu that an element opens by right click when its "popupmenu" attribute holds the id
 * of this element. The items are the components of the children (MENUITEMElement...); the menu
 * is assembled each time it is opened. It is not part of any layout.
 */
public class POPUPMENUElement extends PageElement
{
    JPopupMenu m_popupMenu;

    /**
     * Opening that waits for the next page update (popupmenuloadroundtrip).
     */
    PageElement m_pendingCaller;
    MouseEvent m_pendingEvent;

    @Override
    public void createComponent()
    {
        m_popupMenu = new JPopupMenu();
        CCSwingUtil.initializeJPopupMenu(m_popupMenu);
    }

    /**
     * null: the menu is not placed into the page's layout.
     */
    @Override
    public Component getComponent()
    {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        // not part of a layout
    }

    /**
     * Opens the menu at the mouse position of the event.
     */
    public void showPopup(PageElement caller, MouseEvent event)
    {
        Component invoker = event.getComponent();
        if (invoker == null || !invoker.isShowing())
            invoker = caller.getComponent();
        if (invoker == null || !invoker.isShowing())
        {
            CLog.L.log(CLog.LL_INF, "Popup menu " + getId() + " not opened - no visible component");
            return;
        }
        assembleMenu();
        CCSwingUtil.enhancePopupMenu(m_popupMenu, invoker);
        if (m_popupMenu.getComponentCount() == 0)
            return;
        int x = event.getX();
        int y = event.getY();
        if (invoker != event.getComponent())
        {
            x = 0;
            y = invoker.getHeight();
        }
        // the open menu takes the focus for a moment: the caller's text keeps caret and selection
        // (e.g. for the copy and paste items)
        if (caller.getTextComponent() != null)
            getPage().ignoreNextCaretReset(caller);
        m_popupMenu.show(invoker, x, y);
    }

    /**
     * The server first updates the menu's content (popupmenuload roundtrip); the menu opens with
     * the next page update.
     */
    public void showPopupWithNextRoundtrip(PageElement caller, MouseEvent event)
    {
        m_pendingCaller = caller;
        m_pendingEvent = event;
        getPage().addNotifiedByPageUpdateElements(this);
    }

    @Override
    public void notifyPageUpdate()
    {
        super.notifyPageUpdate();
        if (m_pendingEvent == null)
            return;
        PageElement caller = m_pendingCaller;
        MouseEvent event = m_pendingEvent;
        m_pendingCaller = null;
        m_pendingEvent = null;
        getPage().removeNotifiedByPageUpdateElements(this);
        if (caller.isDestroyed())
            return;
        showPopup(caller, event);
    }

    /**
     * Executes the enabled item whose hotkey matches the pressed key.
     * 
     * @return true if an item was executed
     */
    public boolean processHotkey(PageElement caller, KeyEvent event)
    {
        if (event.getID() != KeyEvent.KEY_PRESSED)
            return false;
        for (PageElement child : getChildren())
        {
            if (!(child instanceof MENUITEMElement))
                continue;
            MENUITEMElement item = (MENUITEMElement) child;
            if (item.getHotkey() == null || !item.getEnabledBoolean())
                continue;
            ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(item.getHotkey());
            if (hki != null && CCSwingUtil.checkIfMatches(hki, event))
            {
                item.processUserSelection();
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroyElement()
    {
        m_popupMenu.setVisible(false);
        m_popupMenu.removeAll();
        m_pendingCaller = null;
        m_pendingEvent = null;
        super.destroyElement();
    }

    private void assembleMenu()
    {
        m_popupMenu.removeAll();
        for (PageElement child : getChildren())
        {
            Component c = child.getComponent();
            if (c != null)
                m_popupMenu.add(c);
        }
    }
}
