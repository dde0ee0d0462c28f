package org.daltenia.client.controls.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.daltenia.client.page.Page;
import org.daltenia.client.page.PageBrowser;
import org.junit.jupiter.api.Test;

/**
 * Flat mode with an undecorated frame: the frame shows its own title bar above the page; dragging the title moves the
 * frame, its close button asks the client to close (which asks the user first). An undecorated popup in flat mode gets
 * the same title bar; its close button closes the popup through the server.
 */
public class FlatFrameTest
{
    @Test
    public void flatFrameShowsTitleBarMovesAndCloses() throws Exception
    {
        Page page;
        try
        {
            page = openPage("lay_flat", "flatmode=true", "undecorated=true", "confirmexit=true", "title=Flat client");
        }
        finally
        {
            PageBrowser.s_flatmode = false;
            PageBrowser.s_undecorated = false;
        }
        Component root = onEdt(() -> page.getPageRoot().getComponent());
        FlatFrame frame = (FlatFrame) onEdt(() -> SwingUtilities.getWindowAncestor(root));
        assertTrue(frame.isUndecorated());
        JLabel title = waitFor(() -> findLabel(frame.getContentPane(), frame.getTitle()));
        assertEquals("Flat client", frame.getTitle());
        waitFor(() -> title.isShowing() && root.isShowing() && root.getHeight() > 0);
        // the title bar lies above the page, inside the frame's border
        int titleBottom = onEdt(() -> SwingUtilities.convertPoint(title, 0, title.getHeight(), frame).y);
        int pageTop = onEdt(() -> SwingUtilities.convertPoint(root, 0, 0, frame).y);
        assertTrue(titleBottom > 10 && pageTop >= titleBottom, titleBottom + "/" + pageTop);
        assertSame(PageBrowser.s_flatmodeborderframe, onEdt(() -> ((JComponent) frame.getContentPane()).getBorder()));

        // dragging the title moves the frame by the mouse distance
        Point start = onEdt(() -> frame.getLocation());
        onEdt(() ->
        {
            Point p = title.getLocationOnScreen();
            long now = System.currentTimeMillis();
            title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 5, 5,
                    p.x + 5, p.y + 5, 1, false, MouseEvent.BUTTON1));
            title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, 45, 30,
                    p.x + 45, p.y + 30, 0, false, MouseEvent.BUTTON1));
            title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_RELEASED, now, 0, 45, 30, p.x + 45, p.y + 30, 1, false,
                    MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(new Point(start.x + 40, start.y + 25), onEdt(() -> frame.getLocation()));

        // the close button of the title bar asks whether to close; "no" keeps the client open
        AbstractButton close = onEdt(() -> find(title.getParent(), AbstractButton.class));
        SwingUtilities.invokeLater(() -> close.doClick());
        JOptionPane question = waitFor(() ->
        {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null)
                    return find(w, JOptionPane.class);
            return null;
        });
        AbstractButton no = onEdt(() -> button(question, UIManager.getString("OptionPane.noButtonText")));
        SwingUtilities.invokeLater(() -> no.doClick());
        waitFor(() -> !question.isShowing());
        assertTrue(onEdt(() -> frame.isDisplayable() && frame.isShowing()));
    }

    @Test
    public void flatPopupShowsTitleBarAndClosesThroughServer() throws Exception
    {
        Page page;
        FlatDialog dialog;
        try
        {
            page = openPage("lay_flatpopup", "flatmode=true");
            dialog = waitFor(() ->
            {
                for (Window w : Window.getWindows())
                    if (w instanceof FlatDialog && w.isShowing() && findLabel(w, "Popup content") != null)
                        return (FlatDialog) w;
                return null;
            });
        }
        finally
        {
            PageBrowser.s_flatmode = false;
        }
        assertTrue(dialog.isUndecorated());
        JLabel title = waitFor(() -> findLabel(dialog.getContentPane(), "Flat popup"));
        assertSame(PageBrowser.s_flatmodeborderdialogmodal, onEdt(() -> ((JComponent) dialog.getContentPane()).getBorder()));
        JLabel content = onEdt(() -> findLabel(dialog, "Popup content"));
        assertTrue(onEdt(() -> SwingUtilities.convertPoint(title, 0, title.getHeight(), dialog).y
                <= SwingUtilities.convertPoint(content, 0, 0, dialog).y));

        // the close button of the title bar closes the popup through the server
        AbstractButton close = onEdt(() -> find(title.getParent(), AbstractButton.class));
        SwingUtilities.invokeLater(() -> close.doClick());
        waitFor(() -> !dialog.isShowing());
        String log = serverlog(page, "mp");
        assertTrue(log.contains("close"), log);
    }

    static JLabel findLabel(Component c, String text)
    {
        return find(c, JLabel.class, label -> text != null && text.equals(label.getText()));
    }
}
