package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.util.uitest.UITest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UITest (util.uitest) with RecordingEventQueue and EventLogger as a tester runs it: "record"
 * starts the client on the page named in the test dir's uitest.xml and writes the user's clicks
 * to eventlog.log when the client closes; "replay", run as its own program (it ends the Java VM
 * after the last line), clicks them again against the server.
 */
public class PageTreeUITestRecordReplayTest
{
    @TempDir
    File m_dir;

    @Test
    public void recordedSessionIsReplayedAgainstServer() throws Exception
    {
        // the stand-in server of this VM prints the actions that reach it
        server();
        PrintStream out = System.out;
        ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeStream(out, serverOut), true));
        Process process = null;
        // the clicks go to screen positions: windows left by earlier tests of this VM step aside
        List<Window> hidden = onEdt(() ->
        {
            List<Window> result = new ArrayList<Window>();
            for (Window w : Window.getWindows())
                if (w.isShowing())
                {
                    w.setVisible(false);
                    result.add(w);
                }
            return result;
        });
        try
        {
            // a program records once; here earlier tests of this VM may have recorded already
            clearRecordedEvents();
            Page page = record();
            AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
            waitFor(() -> button.isShowing() && button.getWidth() > 0);
            Thread.sleep(300);
            // the user clicks the label, looks for a while (the replay waits as long: the new
            // window is surely up then) and clicks the button
            Robot robot = new Robot();
            robotClick(robot, onEdt(() -> element(page, "l1").getComponent()));
            Thread.sleep(3000);
            robotClick(robot, button);
            serverlog(page, "send.action=invoke");
            // the user looks at the answer before closing: the replay ends as long after its click
            Thread.sleep(3000);
            close(page);
            PageBrowser.s_recordFileName = null;
            clearRecordedEvents();
            List<String> lines = Files.readAllLines(new File(m_dir, "eventlog.log").toPath(), StandardCharsets.UTF_8);
            assertTrue(lines.size() >= 5 && lines.get(0).startsWith("501;") && lines.get(lines.size() - 1).startsWith("9999;"), lines.toString());

            // replay in its own Java VM
            ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), "--add-exports", "java.desktop/sun.awt.image=ALL-UNNAMED", UITest.class.getName(), "replay",
                    m_dir.getPath(), server(), "demo");
            builder.redirectErrorStream(true);
            builder.redirectOutput(new File(m_dir, "replay.out"));
            process = builder.start();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "replay did not end");
        }
        finally
        {
            onEdt(() ->
            {
                for (Window w : hidden)
                    w.setVisible(true);
                return null;
            });
            System.setOut(out);
            PageBrowser.s_recordFileName = null;
            clearRecordedEvents();
            if (process != null && process.isAlive())
                process.destroyForcibly();
        }
        String replayOut = new String(Files.readAllBytes(new File(m_dir, "replay.out").toPath()), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), replayOut);
        assertTrue(replayOut.contains("TEST: now exiting"), replayOut);
        // the replayed click sends the same action as the recorded one
        String server = new String(serverOut.toByteArray(), StandardCharsets.UTF_8);
        int recorded = server.indexOf("action send.action = invoke");
        assertTrue(recorded >= 0, server);
        String action = server.substring(recorded, server.indexOf('\n', recorded));
        assertTrue(server.indexOf(action, recorded + action.length()) > 0, server + "\nreplay:\n" + replayOut);
    }

    @Test
    public void messageShownWhileRecordingLandsInTheClientMessagesFile() throws Exception
    {
        try
        {
            Page page = record();
            // the user types a text that is no number and sends: the client shows a message
            JTextComponent num = onEdt(() -> find(element(page, "num").getComponent(), JTextComponent.class));
            focus(num);
            onEdt(() ->
            {
                num.setText("12x");
                return null;
            });
            AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
            SwingUtilities.invokeLater(() -> click(button));
            JTextArea message = waitFor(() ->
            {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        return find(w, JTextArea.class);
                return null;
            });
            File messages = new File(m_dir, "clientmessages_record.log");
            assertEquals(onEdt(() -> message.getText()) + "\n", new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8));
            onEdt(() ->
            {
                SwingUtilities.getWindowAncestor(message).dispose();
                return null;
            });
            close(page);
        }
        finally
        {
            PageBrowser.s_recordFileName = null;
            clearRecordedEvents();
        }
    }

    /** Starts "UITest record" on the page t3_uitest and returns the page once it is built. */
    Page record() throws Exception
    {
        Files.write(new File(m_dir, "uitest.xml").toPath(), "<uitest page='/t3_uitest.jsp' parameters=''/>".getBytes(StandardCharsets.UTF_8));
        Set<Page> before = new HashSet<Page>(Page.getPageInstances());
        UITest.main(new String[] { "record", m_dir.getPath(), server(), "demo" });
        return newPage(before);
    }

    /** Closes the client as its window does (a recording is written then). */
    static void close(Page page) throws Exception
    {
        PageBrowser browser = (PageBrowser) page.getPageBrowser();
        onEdt(() ->
        {
            browser.closeClient(false);
            SwingUtilities.getWindowAncestor(browser).dispose();
            return null;
        });
    }

    static void robotClick(Robot robot, Component c) throws Exception
    {
        Point p = onEdt(() -> c.getLocationOnScreen());
        robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    static void clearRecordedEvents()
    {
        if (RecordingEventQueue.getCurrentInstance() != null)
            RecordingEventQueue.getCurrentInstance().getEventLogger().m_loggedEvents.clear();
    }

    /** Writes to two streams. */
    static class TeeStream extends java.io.OutputStream
    {
        java.io.OutputStream m_a, m_b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b)
        {
            m_a = a;
            m_b = b;
        }

        @Override
        public synchronized void write(int b) throws java.io.IOException
        {
            m_a.write(b);
            m_b.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws java.io.IOException
        {
            m_a.write(b, off, len);
            m_b.write(b, off, len);
        }
    }
}
