package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** Sub pages, hotkeys and flush areas of a page, used through the client against the stand-in. */
public class PageTreeJobsTest
{

    /** The open page whose tree holds the element with the id. */
    static Page pageWith(String id) throws Exception
    {
        return waitFor(() ->
        {
            for (Page p : Page.getPageInstances())
                if (p.getPageRoot() != null && p.getPageRoot().findPageElementById(id) != null)
                    return p;
            return null;
        });
    }

    @Test
    public void subpageLoadsItsOwnPageIntoPageContainer() throws Exception
    {
        // the sub page is built while the outer page is, so openPage may give either
        openPage("t3_sub");
        Page outer = pageWith("outer");
        Page inner = pageWith("innerbtn");
        assertNotSame(outer, inner);
        Component sub = onEdt(() -> element(outer, "sub").getComponent());
        AbstractButton button = onEdt(() -> find(element(inner, "innerbtn").getComponent(), AbstractButton.class));
        waitFor(() -> button.isShowing());
        assertTrue(onEdt(() -> SwingUtilities.isDescendingFrom(button, sub)));
        assertNotNull(onEdt(() -> SwingUtilities.getAncestorOfClass(PageContainer.class, button)));
        assertNull(element(outer, "innerbtn"));
        onEdt(() ->
        {
            click(button);
            return null;
        });
        serverlog(inner, "innerbtn.action=invoke");
    }

    /** Types the text into the focused component as key typed events. */
    static void type(Component c, String text) throws Exception
    {
        onEdt(() ->
        {
            for (char ch : text.toCharArray())
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
            return null;
        });
    }

    @Test
    public void hotkeyPressedInFieldTriggersButtonAtServer() throws Exception
    {
        Page page = openPage("t3_hotkey");
        JTextComponent field = onEdt(() -> find(element(page, "f").getComponent(), JTextComponent.class));
        focus(field);
        type(field, "hi");
        onEdt(() ->
        {
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_S,
                    KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        String log = serverlog(page, ".action=");
        assertTrue(log.contains("save.action=invoke"), log);
        assertFalse(log.contains("other.action"), log);
        assertTrue(log.contains("f=hi"), log);
    }

    @Test
    public void leavingFlushAreaSendsItsValues() throws Exception
    {
        Page page = openPage("t3_flush");
        JTextComponent inside = onEdt(() -> find(element(page, "inside").getComponent(), JTextComponent.class));
        JTextComponent outside = onEdt(() -> find(element(page, "outside").getComponent(), JTextComponent.class));
        focus(inside);
        type(inside, "abc");
        // still inside the area: nothing is sent
        Thread.sleep(300);
        assertEquals("", onEdt(() -> serverlog(page)));
        focus(outside);
        String log = serverlog(page, "area.action");
        assertTrue(log.contains("area.action=flush()"), log);
        assertTrue(log.contains("inside=abc"), log);
    }

    static void pressCtrl(Page page, String fieldId, int keyCode) throws Exception
    {
        JTextComponent field = onEdt(() -> find(element(page, fieldId).getComponent(), JTextComponent.class));
        focus(field);
        onEdt(() ->
        {
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, keyCode,
                    KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    /**
     * Of two buttons with the same hotkey the one sharing the deeper part of the element hierarchy
     * wins, even when the other is nearer on screen; a button below an isolating pane is only
     * reachable from inside; elements with the same client value reference share typed values.
     */
    @Test
    public void hotkeyChoiceIsolationAndValueReference() throws Exception
    {
        Page page = openPage("t3_hotkeyrules");
        pressCtrl(page, "fo", KeyEvent.VK_I);
        Thread.sleep(300);
        assertEquals("", onEdt(() -> serverlog(page)));
        pressCtrl(page, "fl", KeyEvent.VK_S);
        String log = serverlog(page, ".action=");
        assertTrue(log.contains("bl.action=invoke") && !log.contains("bo.action"), log);
        pressCtrl(page, "fi", KeyEvent.VK_I);
        serverlog(page, "bi.action=invoke");

        JTextComponent v1 = onEdt(() -> find(element(page, "v1").getComponent(), JTextComponent.class));
        JTextComponent v2 = onEdt(() -> find(element(page, "v2").getComponent(), JTextComponent.class));
        focus(v1);
        type(v1, "shared");
        // the field passes its value on when the user leaves it
        focus(onEdt(() -> find(element(page, "fo").getComponent(), JTextComponent.class)));
        assertEquals("shared", onEdt(() -> v2.getText()));
    }

    /** The server hears of a focus area when the focus enters another area than the last one. */
    @Test
    public void focusAreaTellsServerOnlyWhenAreaChanges() throws Exception
    {
        Page page = openPage("t3_focusarea");
        JTextComponent a1 = onEdt(() -> find(element(page, "a1").getComponent(), JTextComponent.class));
        focus(a1);
        serverlog(page, "A.action=areafocusgained()");
        type(a1, "x");
        focus(onEdt(() -> find(element(page, "a2").getComponent(), JTextComponent.class)));
        focus(onEdt(() -> find(element(page, "b1").getComponent(), JTextComponent.class)));
        // a1's value was not taken along by a request for a2: no request was sent within area A
        String log = serverlog(page, "B.action");
        assertTrue(log.contains("B.action=areafocusgained()") && log.contains("a1=x"), log);
    }
}
