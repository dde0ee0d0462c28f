/*
 * Adds a menu entry that runs copy, cut or paste on the text component of the page's last focused
 * element, using the system clipboard. Its enabled state is recomputed whenever the item's
 * "ancestor" property changes. The recomputation looks at the currently focused element, at
 * whether the last mouse click fell inside that element, and, for paste, at the clipboard content.
 * Running a command rebuilds the component's text and sets the caret and selection directly, so
 * the menu item never needs the focused component's own actions.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.FocusManager;
import javax.swing.text.JTextComponent;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.util.log.CLog;

/**
 * Renders a predefined menu entry for performing a predefined system command such as "Copy" or "Paste".
 */
public class SYSTEMMENUITEMElement extends MENUITEMElement {

    /**
     * Compared case-sensitively with "copy", "cut" and "paste"; any other value makes the entry do
     * nothing and stay disabled.
     */
    String m_clientsystemcommand;

    @Override
    public void createComponent() {
        super.createComponent();
        // The "ancestor" property changes when the item is added to or removed from a component
        // hierarchy, which is when its enabled state is recomputed.
        m_menuItem.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("ancestor")) {
                    updateEnabled();
                }
            }
        });
    }

    public void setClientsystemcommand(String value) {
        m_clientsystemcommand = value;
    }

    public String getClientsystemcommand() {
        return m_clientsystemcommand;
    }

    /**
     * Ignores the selection when the entry is disabled or has no command. Any failure is logged,
     * at info level, instead of being thrown.
     */
    @Override
    protected void processUserSelection() {
        if (!m_enabled) {
            return;
        }
        if (m_clientsystemcommand == null) {
            return;
        }
        try {
            CLog.L.log(CLog.LL_INF, "SYSTEMMENUITEM User Selection to be processed");
            // The last focused element is used here, while updateEnabled looks at the currently
            // focused one.
            PageElement pe = getPage().getLastFocusedPageElement();
            if (pe == null) {
                return;
            }
            JTextComponent tc = pe.getTextComponent();
            CLog.L.log(CLog.LL_INF, "current Text Component: " + tc);
            if (tc == null) {
                return;
            }
            if ("copy".equals(m_clientsystemcommand)) {
                String selectedText = tc.getSelectedText();
                CLog.L.log(CLog.LL_INF, "Selected Text: " + selectedText);
                StringSelection strSel = new StringSelection(selectedText);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strSel, strSel);
                return;
            }
            // Cut copies the selection first and changes the text only when the component is
            // enabled. For text "abcdef" with selection 2 to 4, the text becomes "abef" and the
            // caret moves to 2.
            if ("cut".equals(m_clientsystemcommand)) {
                String selectedText = tc.getSelectedText();
                CLog.L.log(CLog.LL_INF, "Selected Text: " + selectedText);
                StringSelection strSel = new StringSelection(selectedText);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(strSel, strSel);
                if (tc.isEnabled()) {
                    int prevSelectionStart = tc.getSelectionStart();
                    String text = tc.getText();
                    text = text.substring(0, tc.getSelectionStart()) + text.substring(tc.getSelectionEnd());
                    tc.setText(text);
                    tc.setCaretPosition(prevSelectionStart);
                }
                return;
            }
            // Paste replaces the selection with the clipboard text and then selects the inserted
            // part. For "abcdef" with selection 2 to 4 and clipboard "XY", the text becomes
            // "abXYef" and 2 to 4 is selected.
            if ("paste".equals(m_clientsystemcommand)) {
                Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
                Object o = clipBoard.getData(DataFlavor.stringFlavor);
                if (o != null) {
                    String clipboardText = (String) o;
                    if (tc.isEnabled()) {
                        int prevSelectionStart = tc.getSelectionStart();
                        String text = tc.getText();
                        text = text.substring(0, tc.getSelectionStart()) + clipboardText + text.substring(tc.getSelectionEnd());
                        tc.setText(text);
                        tc.setCaretPosition(prevSelectionStart + clipboardText.length());
                        tc.setSelectionStart(prevSelectionStart);
                        tc.setSelectionEnd(prevSelectionStart + clipboardText.length());
                    }
                }
                return;
            }
        } catch (Throwable t) {
            // The stack trace is logged only when debug logging is on.
            CLog.L.log(CLog.LL_INF, "Error occurred when executing client system command " + m_clientsystemcommand);
            CLog.L.log(CLog.LL_INF, "Error is: " + t.toString());
            if (CLog.L.isLoggable(CLog.LL_DBG)) {
                CLog.L.log(CLog.LL_DBG, "Error", t);
            }
        }
    }

    /**
     * 
     * Updating the enabled flag for the menu item
     * 
     */
    private void updateEnabled() {
        // Recomputes the item only while it is not showing, so its state cannot change while the
        // user sees it.
        try {
            if (m_menuItem.isShowing()) {
                // no change possible when already visible
                return;
            }
            // The focus owner c is used only for its width and height in the click test below,
            // while the position comes from the focused page element.
            Component c = FocusManager.getCurrentManager().getFocusOwner();
            // The focused component is matched against the last click position.
            // By default, the menu item is disabled until the checks below pass.
            m_menuItem.setEnabled(false);
            PageElement pe = getPage().getCurrentlyFocusedPageElement();
            // Stays true when there is no focused element or it has no component, so the click
            // test is skipped in those cases.
            boolean cIsClicked = true; // assume this is true per default
            // A focused element without a text component leaves the entry disabled for every
            // command.
            if (pe != null && pe.getTextComponent() == null) {
                return; 
            }
            if (pe != null && pe.getComponent() != null) {
                Point pc = pe.getComponent().getLocationOnScreen(); // get absolute position on screen

                CLog.L.log(CLog.LL_INF, "Mouse Click X: " + GlobalEventHandler.getLastClickScreenLocationX());
                CLog.L.log(CLog.LL_INF, "Mouse Click Y: " + GlobalEventHandler.getLastClickScreenLocationY());
                CLog.L.log(CLog.LL_INF, "Component    : " + (c == null ? null : c.getClass().getName()));
                CLog.L.log(CLog.LL_INF, "Component   X: " + pc.x);
                CLog.L.log(CLog.LL_INF, "Component   Y: " + pc.y);
                // The location is taken from the element's component, but the size from the focus
                // owner c. For example, with location (100,200) and size 50x20, a click at x=160
                // is outside because 100+50 < 160. Without a focus owner the click counts as outside.
                if (c == null || pc.x > GlobalEventHandler.getLastClickScreenLocationX() || pc.x + c.getWidth() < GlobalEventHandler.getLastClickScreenLocationX() || pc.y > GlobalEventHandler.getLastClickScreenLocationY()
                    || pc.y + c.getHeight() < GlobalEventHandler.getLastClickScreenLocationY()) {
                    // The location where the mouse has been clicked is out of the current component focus.
                    CLog.L.log(CLog.LL_INF, "The component that is currently focused is NOT the one that is currently clicked.");
                    cIsClicked = false;
                }
            }
            // Copy and cut need the click inside the focused component and a selected text. Copy
            // is still allowed on a disabled element or with no focused element, while cut needs
            // an enabled element and is never offered on a TEXTPANEElement.
            if ("cut".equals(m_clientsystemcommand) || "copy".equals(m_clientsystemcommand)) {
                if (!cIsClicked)
                    return; // we have no idea what's focused and clicked
                if (pe == null) {
                    if ("copy".equals(m_clientsystemcommand)) {
                        m_menuItem.setEnabled(true);
                    }
                    return;
                }
                if (pe instanceof TEXTPANEElement && "cut".equals(m_clientsystemcommand)) {
                    return;
                }

                JTextComponent tc = pe.getTextComponent();
                if (tc == null) {
                    if ("copy".equals(m_clientsystemcommand)) {
                        m_menuItem.setEnabled(true);
                    }
                    return;
                }
                if (tc.getSelectedText() == null) {
                    return;
                }
                if (!pe.getEnabledBoolean()) { // for copy, we also allow disabled
                    if ("copy".equals(m_clientsystemcommand)) {
                        m_menuItem.setEnabled(true);
                    }
                    return;
                }
                m_menuItem.setEnabled(true);
                return;
            }
            // Paste needs the click inside the focused component and an enabled element with a
            // text component other than a TEXTPANEElement. It is also offered only when the
            // clipboard holds non-empty text.
            if ("paste".equals(m_clientsystemcommand)) {
                if (!cIsClicked)
                    return; // we have no idea what's focused and clicked
                if (pe == null) {
                    return;
                }
                JTextComponent tc = pe.getTextComponent();
                if (tc == null) {
                    return;
                }
                if (!pe.getEnabledBoolean())
                    return; // paste only allowed if element is enabled
                if (pe instanceof TEXTPANEElement) {
                    return;
                }
                // The clipboard is read here so that an empty clipboard or one without text leaves
                // paste disabled.
                Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();

                Object o = clipBoard.getData(DataFlavor.stringFlavor);
                if (o != null) {
                    String clipboardText = (String) o;
                    if (clipboardText.length() > 0) {
                        m_menuItem.setEnabled(true);
                    }
                }
                return;
            }
        } catch (Throwable t) {
            // Since the item was disabled before the checks, any failure, such as reading a
            // component's screen location, leaves it disabled.
            CLog.L.log(CLog.LL_INF, "Error during updateEnabled of SYSTEMMENUITEM: " + t.toString());

        }

    }

}
