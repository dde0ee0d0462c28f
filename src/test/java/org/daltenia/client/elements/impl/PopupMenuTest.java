/*
 * Opens the t5 pages and checks popups and menus against what the server describes. Popup windows
 * are found through the window ancestor of a content element and measured against the window
 * holding the serverlog element; closing goes through a window-closing event, then the server's
 * close call, then the element's destruction. Context menus open on a right press marked as popup
 * trigger; their items are clicked directly, reached by a Ctrl+digit hotkey, or used for clipboard
 * copy and paste. The last test shows that the to-front trigger restores an iconified page window
 * only when its value changes.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Popups and context menus through the client against the stand-in. */
public class PopupMenuTest
{
    /** The popup's window, once showing, after checking it sits at left/top of the page window with the given size. */
    static Window checkPopupWindow(Page page, String contentId, int left, int top, int width, int height) throws Exception
    {
        // Polls until the content's component has a window ancestor, which happens only once the
        // popup window is built.
        Window window = waitFor(() -> SwingUtilities.getWindowAncestor(element(page, contentId).getComponent()));
        // The serverlog element sits in the page window, which serves as the origin for popup
        // positions.
        Window base = onEdt(() -> SwingUtilities.getWindowAncestor(element(page, "serverlog").getComponent()));
        waitFor(() -> window.isShowing());
        Point origin = onEdt(() -> base.getLocationOnScreen());
        // Left and top are offsets from the page window; with the page at (100, 80) and left 60,
        // top 50, the popup must sit at (160, 130).
        assertEquals(new Rectangle(origin.x + left, origin.y + top, width, height), onEdt(() -> window.getBounds()));
        return window;
    }

    /** The user closes the window: the close call reaches the stand-in, which drops the popup, and the client removes it. */
    static void closeByUser(Page page, String popupId, Window window) throws Exception
    {
        // Fetched before closing, because afterwards the page no longer finds the element.
        PageElement popup = element(page, popupId);
        onEdt(() ->
        {
            // WINDOW_CLOSING is what the window's close button sends, so the element's close
            // handling runs as for a user.
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        serverlog(page, popupId + ".action=close(");
        // Destruction happens only after the server's answer, so polling is needed.
        waitFor(() -> popup.isDestroyed());
        assertNull(element(page, popupId));
        assertFalse(onEdt(() -> window.isShowing()));
    }

    @Test
    public void modalPopupOpensAsGivenAndClosesThroughServer() throws Exception
    {
        Page page = openPage("t5_modal");
        Window window = checkPopupWindow(page, "mpl", 60, 50, 240, 130);
        // A modal popup blocks the whole application, not only its owner.
        assertEquals(Dialog.ModalityType.APPLICATION_MODAL, ((Dialog) window).getModalityType());
        assertEquals("Modal", ((Dialog) window).getTitle());
        closeByUser(page, "mp", window);
    }

    @Test
    public void modelessPopupOpensAsGiven() throws Exception
    {
        Page page = openPage("t5_modeless");
        Window window = checkPopupWindow(page, "mll", 90, 70, 260, 140);
        assertEquals(Dialog.ModalityType.MODELESS, ((Dialog) window).getModalityType());
        closeByUser(page, "mlp", window);
    }

    @Test
    public void contextMenuOpensOnRightClickAndItemReachesServer() throws Exception
    {
        Page page = openPage("t5_menu");
        Component field = onEdt(() -> element(page, "target").getComponent());
        waitFor(() -> field.isShowing());
        onEdt(() ->
        {
            long now = System.currentTimeMillis();
            // The press is flagged as popup trigger with button 3, which opens the context menu.
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        JMenuItem open = (JMenuItem) ((MENUITEMElement) element(page, "mi1")).getComponent();
        waitFor(() -> open.isShowing());
        // The item's parent is the shown popup menu; two entries are expected.
        JPopupMenu menu = (JPopupMenu) onEdt(() -> open.getParent());
        assertEquals(2, (int) onEdt(() -> menu.getComponentCount()));
        assertEquals("Open", onEdt(() -> open.getText()));
        onEdt(() ->
        {
            click(open);
            return null;
        });
        serverlog(page, "mi1.action=invoke()");
    }

    @Test
    public void menuItemHotkeyWithDigitExecutesItem() throws Exception
    {
        Page page = openPage("t5_menu");
        Component field = onEdt(() -> element(page, "target").getComponent());
        waitFor(() -> field.isShowing());
        focus(field);
        onEdt(() ->
        {
            // Only the key press is sent; Ctrl+1 is enough to run the item bound to that digit.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_1, '1'));
            return null;
        });
        serverlog(page, "mi2.action=invoke()");
    }

    /** Right mouse press in the middle of the component, as the user opens a context menu. */
    static void rightPress(Component c)
    {
        // Flagged as popup trigger, as in the context-menu test.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, c.getWidth() / 2, c.getHeight() / 2, 1, true,
                MouseEvent.BUTTON3));
    }

    @Test
    public void systemMenuItemsCopyAndPasteSelectedText() throws Exception
    {
        Page page = openPage("t5_clip");
        JTextComponent src = (JTextComponent) onEdt(() -> element(page, "src").getComponent());
        JTextComponent dst = (JTextComponent) onEdt(() -> element(page, "dst").getComponent());
        JMenuItem copy = (JMenuItem) ((MENUITEMElement) element(page, "copy")).getComponent();
        JMenuItem paste = (JMenuItem) ((MENUITEMElement) element(page, "paste")).getComponent();
        waitFor(() -> src.isShowing());
        focus(src);
        onEdt(() ->
        {
            // Characters 6 to 10 of the source text are "World"; the copy item needs a selection
            // to be enabled.
            src.select(6, 11);
            rightPress(src);
            return null;
        });
        waitFor(() -> copy.isShowing() && copy.isEnabled());
        onEdt(() ->
        {
            click(copy);
            return null;
        });
        assertEquals("World", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // the closed menu gives the focus back to the field
        waitFor(() -> !copy.isShowing() && src.isFocusOwner());
        focus(dst);
        onEdt(() ->
        {
            // "aWorldb" after pasting "World" at caret 1 means the target field held "ab".
            dst.setCaretPosition(1);
            rightPress(dst);
            return null;
        });
        waitFor(() -> paste.isShowing() && paste.isEnabled());
        onEdt(() ->
        {
            click(paste);
            return null;
        });
        assertEquals("aWorldb", onEdt(() -> dst.getText()));
    }

    @Test
    public void toFrontBringsIconifiedWindowBackOnlyWhenTriggerChanges() throws Exception
    {
        Page page = openPage("t5_tofront");
        AbstractButton send = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        AbstractButton send2 = onEdt(() -> find(element(page, "send2").getComponent(), AbstractButton.class));
        Frame frame = (Frame) waitFor(() -> SwingUtilities.getWindowAncestor(send));
        waitFor(() -> frame.isShowing());
        // the trigger of the first answer has done its work; then another window comes to the front
        // and the user iconifies the page window
        Thread.sleep(700);
        // The other window with the same bounds takes the front; iconifying follows on the same
        // event-thread call.
        JFrame other = onEdt(() ->
        {
            JFrame f = new JFrame("other");
            f.setBounds(frame.getBounds());
            f.setVisible(true);
            frame.setExtendedState(Frame.ICONIFIED);
            return f;
        });
        // The extra window is disposed even when an assertion fails, so it does not cover later
        // tests.
        try
        {
            // an answer with the same trigger leaves the window as it is
            onEdt(() ->
            {
                click(send);
                return null;
            });
            serverlog(page, "send.action=");
            // Gives an unchanged trigger time to act before checking the window stayed iconified.
            Thread.sleep(700);
            assertEquals(Frame.ICONIFIED, (int) onEdt(() -> frame.getExtendedState()));
            // the stand-in is told to change the trigger with the next answer
            onEdt(() ->
            {
                // The changed trigger value is registered before the click so it travels with
                // send2's answer.
                element(page, "tf").registerDirtyInformation("tf.trigger", "2");
                click(send2);
                return null;
            });
            serverlog(page, "send2.action=");
            // A changed trigger must both restore and focus the page window.
            waitFor(() -> frame.getExtendedState() == Frame.NORMAL && frame.isFocused());
        }
        finally
        {
            onEdt(() ->
            {
                other.dispose();
                return null;
            });
        }
    }
}
