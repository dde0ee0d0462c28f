package org.daltenia.client.elements;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.page.Page;
import org.daltenia.client.page.PageReplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server answers that change the element tree, applied by PageParserUpdate as Page calls it. */
public class PageTreeUpdateTest
{
    @TempDir
    File m_dir;

    /** Replay state is static, read once per program start; each test here is a new start. */
    @BeforeEach
    @AfterEach
    void resetReplay()
    {
        PageReplay.initialize();
    }

    static final String FORM = "<form id=\"ccform\" action=\"/demo/faces/t3_replay.jsp;jsessionid=R1\"><page id=\"p\">";

    @Test
    public void serverAnswerChangesAttributeAndDropsClosedPopup() throws Exception
    {
        Page page = openPage("t3_update");
        JTextComponent field = onEdt(() -> find(element(page, "name").getComponent(), JTextComponent.class));
        AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        PageElement popup = element(page, "pop");
        Window window = waitFor(() -> SwingUtilities.getWindowAncestor(element(page, "pl").getComponent()));
        waitFor(() -> window.isShowing());
        focus(field);
        onEdt(() ->
        {
            field.setText("Bob");
            return null;
        });
        focus(button);
        onEdt(() ->
        {
            click(button);
            return null;
        });
        // attribute change from the server: the label's text
        JLabel log = onEdt(() -> find(element(page, "serverlog").getComponent(), JLabel.class));
        waitFor(() -> log.getText().contains("send.action=invoke"));
        assertTrue(log.getText().contains("name=Bob"), log.getText());
        // the user closes the popup window: the server drops the popup, the client destroys it
        onEdt(() ->
        {
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        waitFor(() -> popup.isDestroyed());
        assertTrue(onEdt(() -> log.getText().contains("pop.action=close")), log.getText());
        assertNull(element(page, "pop"));
        assertFalse(onEdt(() -> window.isShowing()));
    }

    /**
     * The stand-in never adds or reorders elements, so the server answers come from the client's
     * own replay mode (server "replay://"): the answer to the button adds one element, moves
     * another and a row, changes a text and drops a row.
     */
    @Test
    public void serverAnswerAddsAndMovesElements() throws Exception
    {
        File log = new File(m_dir, "replay.log");
        String go = "<button id=\"go\" text=\"Go\" width=\"60\"/>";
        String first = FORM + "<row id=\"r1\">" + label("a", "A") + label("b", "B") + label("c", "C") + go + "</row>"
                + "<row id=\"r2\">" + label("gone", "Gone") + "</row><row id=\"r3\">" + label("z", "Z") + "</row></page></form>";
        String second = FORM + "<row id=\"r3\">" + label("z", "Z") + "</row>"
                + "<row id=\"r1\">" + label("c", "C") + label("a", "A2") + label("b", "B") + label("n", "New") + go + "</row></page></form>";
        Files.write(log.toPath(), (first + "\n" + second + "\n").getBytes(StandardCharsets.UTF_8));
        Page page = openPageAt("replay://local", "/demo/faces/t3_replay.jsp?replayfile=" + log.getAbsolutePath());
        PageElement a = element(page, "a");
        Component gone = onEdt(() -> element(page, "gone").getComponent());
        AbstractButton button = onEdt(() -> find(element(page, "go").getComponent(), AbstractButton.class));
        waitFor(() -> button.isShowing());
        onEdt(() ->
        {
            click(button);
            return null;
        });
        waitFor(() -> element(page, "n") != null && element(page, "n").getComponent().isShowing());
        assertSame(a, element(page, "a"));
        assertEquals("A2", onEdt(() -> find(a.getComponent(), JLabel.class).getText()));
        assertNull(element(page, "gone"));
        assertNull(element(page, "r2"));
        assertFalse(onEdt(() -> gone.isShowing()));
        // row r3 moved above r1; on screen r1 now reads C A B New Go
        assertTrue(onEdt(() -> location(page, "z").y < location(page, "a").y));
        int[] x = onEdt(() -> new int[] { location(page, "c").x, location(page, "a").x, location(page, "b").x, location(page, "n").x,
                location(page, "go").x });
        for (int i = 1; i < x.length; i++)
            assertTrue(x[i - 1] < x[i], Arrays.toString(x));
    }

    static String label(String id, String text)
    {
        return "<label id=\"" + id + "\" text=\"" + text + "\" width=\"50\"/>";
    }

    static Point location(Page page, String id) throws Exception
    {
        return element(page, id).getComponent().getLocationOnScreen();
    }
}
