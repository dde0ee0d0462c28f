/*
 * Checks three paths of event recording. Clicks posted to the system event queue are written to a
 * record file and clicked again on the next start. A hand-written dump with a double click must
 * give exactly two presses. A client log replayed as the server must answer a click with the same
 * log as the live run. The record and replay file names sit in static fields of PageBrowser, so
 * they are cleared in finally to keep later starts from recording or replaying.
 */
package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recording and replaying: a client started with recordfilename= writes the user's clicks on close, a client started with
 * replayfilename= clicks them again; a client log (clientlogfile=) is replayed as server (replay:// with replayfile=).
 */
public class FoundationRecordReplayTest
{
    @TempDir
    Path m_dir;

    @Test
    public void recordedClickIsReplayedOnTheNextStart() throws Exception
    {
        // Kept as a string because it is passed inside a start argument.
        String record = m_dir.resolve("events.txt").toString();
        try
        {
            Page page = openPage("fnd_replay", "recordfilename=" + record);
            AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
            Component label = onEdt(() -> element(page, "l1").getComponent());
            waitFor(() -> button.isShowing() && button.getWidth() > 0);
            // One timestamp anchors both clicks, so the expected record line can be computed
            // exactly.
            long when = System.currentTimeMillis();
            // the user's clicks as the system event queue delivers them: first on the label, 1.5 s later on the button
            postClick(label, when);
            postClick(button, when + 1500);
            // The button's click must have reached the server before the client is closed and the
            // record is read.
            serverlog(page, "send.action");
            // The record holds screen coordinates, so the button's screen position is taken while
            // it still shows.
            Point onScreen = onEdt(() -> button.getLocationOnScreen());
            PageBrowser browser = (PageBrowser) page.getPageBrowser();
            onEdt(() ->
            {
                browser.closeClient(false);
                SwingUtilities.getWindowAncestor(browser).dispose();
                return null;
            });
            List<String> lines = Files.readAllLines(m_dir.resolve("events.txt"), StandardCharsets.UTF_8);
            // Five lines: press and release on the label, press and release on the button, and a
            // closing line starting with 9999.
            assertEquals(5, lines.size(), lines.toString());
            // Fields are the event id (501 is MouseEvent.MOUSE_PRESSED), the time, 1, the click
            // count, then screen x and y of the centre; for example, a 100×30 button at 400,300
            // gives 450;315.
            assertEquals("501;" + (when + 1500) + ";1;1;" + (onScreen.x + button.getWidth() / 2) + ";" + (onScreen.y + button.getHeight() / 2), lines.get(2));
            assertTrue(lines.get(4).startsWith("9999;"));
            // Cleared so that the replay start below does not record into the same file again.
            PageBrowser.s_recordFileName = null;

            // the closing line ends the program after a replay; a test replays the clicks only
            Files.write(m_dir.resolve("events.txt"), lines.subList(0, 4), StandardCharsets.UTF_8);
            Page replayed = openPage("fnd_replay", "replayfilename=" + record);
            String log = serverlog(replayed, "send.action");
            // The replayed click must reach the server as a send action.
            assertTrue(log.startsWith("send.action="), log);
        }
        finally
        {
            PageBrowser.s_recordFileName = null;
            PageBrowser.s_replayFileName = null;
        }
    }

    @Test
    public void recordedDoubleClickIsReplayedAsTwoClicks() throws Exception
    {
        Page page = openPage("fnd_replay");
        Component label = onEdt(() -> element(page, "l1").getComponent());
        waitFor(() -> label.isShowing() && label.getWidth() > 0);
        Point p = onEdt(() -> label.getLocationOnScreen());
        // The label's centre in screen coordinates, shared by all four recorded lines.
        String at = ";" + (p.x + label.getWidth() / 2) + ";" + (p.y + label.getHeight() / 2);
        long when = System.currentTimeMillis();
        // a double click as it is recorded: the second press and release carry click count two
        Path dump = m_dir.resolve("double.txt");
        // 502 is MouseEvent.MOUSE_RELEASED. The four lines fall 0, 60, 160 and 220 ms after the
        // start time.
        Files.write(dump, List.of("501;" + when + ";1;1" + at, "502;" + (when + 60) + ";1;1" + at, "501;" + (when + 160) + ";1;2" + at,
                "502;" + (when + 220) + ";1;2" + at), StandardCharsets.UTF_8);
        // Written on the event dispatch thread and read by the test thread, so a thread-safe list
        // is used.
        List<Integer> presses = new CopyOnWriteArrayList<Integer>();
        AWTEventListener listener = e ->
        {
            if (e.getID() == MouseEvent.MOUSE_PRESSED)
                presses.add(((MouseEvent) e).getClickCount());
        };
        // Listens to every mouse event in the application, not only the label's.
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK);
        try
        {
            // A recording queue must be installed before its event logger can replay the dump.
            RecordingEventQueue.createAndActivateInstance();
            onEdt(() ->
            {
                RecordingEventQueue.getCurrentInstance().getEventLogger().replayDump(dump.toString(), null);
                return null;
            });
            waitFor(() -> presses.size() >= 2);
            // After two presses arrive, a further 1.5 s gives any extra press time to show up; the
            // count must stay at two.
            Thread.sleep(1500);
            assertEquals(2, presses.size(), presses.toString());
        }
        finally
        {
            // The listener is global, so it is removed even when the test fails.
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
    }

    @Test
    public void clientLogIsReplayedAsServer() throws Exception
    {
        Path clientLog = m_dir.resolve("client.log");
        Page page = openPage("fnd_replay", "clientlogfile=" + clientLog);
        clickSend(page);
        String recorded = serverlog(page, "send.action");
        Path replayFile = m_dir.resolve("replay.log");
        Files.copy(clientLog, replayFile);

        Page replayed = openPageAt("replay://recorded", "/demo/faces/fnd_replay.jsp?replayfile=" + replayFile);
        // Right after opening, the replayed server has logged nothing.
        assertEquals("", serverlog(replayed));
        clickSend(replayed);
        // Polls until the replayed log is non-empty; it must then equal the live run's log
        // exactly.
        assertEquals(recorded, waitFor(() -> serverlog(replayed).length() > 0 ? serverlog(replayed) : null));
    }

    static void clickSend(Page page) throws Exception
    {
        AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        // The button gets focus before the click, as it would for a user.
        focus(button);
        onEdt(() ->
        {
            click(button);
            return null;
        });
    }

    /** Press and release in the middle of the component, posted to the system event queue. */
    static void postClick(Component c, long when)
    {
        // The component-relative centre; the screen position is added to it for the event's
        // absolute coordinates.
        int x = c.getWidth() / 2, y = c.getHeight() / 2;
        Point p = c.getLocationOnScreen();
        // postEvent queues the event rather than dispatching it, so it travels through the event
        // queue like real input.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, when,
                InputEvent.BUTTON1_DOWN_MASK, x, y, p.x + x, p.y + y, 1, false, MouseEvent.BUTTON1));
        // The release follows 50 ms later and carries no modifier because the button is up.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, when + 50, 0, x, y,
                p.x + x, p.y + y, 1, false, MouseEvent.BUTTON1));
    }
}
