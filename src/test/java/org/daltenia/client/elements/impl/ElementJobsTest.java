/*
 * Tests invisible page elements against the server. Each test opens a page by name, drives it
 * through synthetic Swing events or page.callServer on the event thread, and waits on the server
 * log or on component state. serverSets is the shared way to change an element attribute through a
 * server call and wait until the log confirms it. Some tests swap in system hooks (System.out, a
 * Logger handler, an AppletContext proxy) and restore them in finally blocks.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.BlockingGlassPane;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

import standin.AppletHost;

/** Invisible elements: values they send with server calls, server calls they start, client settings they apply. */
public class ElementJobsTest
{

    @Test
    public void triggerCallsTheServerAfterItsDuration() throws Exception
    {
        // The start time is taken before the page opens, so the check is only a lower bound that
        // covers page loading plus the trigger's wait.
        long start = System.currentTimeMillis();
        Page page = openPage("ej_calls");
        serverlog(page, "cot.action=invoke");
        // At least 200 ms must pass before the invoke arrives; an early call would show a trigger
        // that fires without waiting.
        assertTrue(System.currentTimeMillis() - start >= 200);
    }

    @Test
    public void triggerRemovedByTheServerBeforeItsDurationCallsNothing() throws Exception
    {
        Page page = openPage("ej_calls");
        serverlog(page, "cot.action=invoke");
        onEdt(() ->
        {
            // The close action goes out through the serverlog element while the late trigger is
            // still waiting; once it is answered, that trigger is no longer on the page.
            page.callServer(element(page, "serverlog"), "late.action", "close");
            return null;
        });
        serverlog(page, "late.action=close");
        // past its duration: no request from the removed trigger follows
        Thread.sleep(2500);
        // The log of every action so far is read, so that any invoke from the removed trigger
        // would show up.
        String log = serverlog(page, ".action=");
        assertFalse(log.contains("late.action=invoke"), log);
    }

    @Test
    public void userMousePressCallsTheServer() throws Exception
    {
        Page page = openPage("ej_anyevent");
        Component label = element(page, "serverlog").getComponent();
        onEdt(() ->
        {
            // A left-button press with the button mask set, at (5,5) in the label's coordinates.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        serverlog(page, "ael.action=invoke");
        // mouse moves: the first one after a call is the reference, up to 5 pixels away is no activity
        long first = waitFor(() -> page.getLastServerRountripTimeStamp());
        // The first move sets the reference point at (20,20); (25,15) is 5 px off on each axis and
        // must not count, while (26,20) is 6 px off in x and must.
        moveMouse(label, 20, 20);
        moveMouse(label, 25, 15);
        // Gives any call caused by the small move time to happen before the timestamp is compared.
        Thread.sleep(800);
        assertEquals(first, (long) onEdt(() -> page.getLastServerRountripTimeStamp()));
        moveMouse(label, 26, 20);
        waitFor(() -> page.getLastServerRountripTimeStamp() > first);
    }

    /**
     * Dispatches a MOUSE_MOVED with no buttons and a click count of 0 at (x, y) in c's
     * coordinates, on the event thread.
     */
    static void moveMouse(Component c, int x, int y) throws Exception
    {
        onEdt(() ->
        {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
            return null;
        });
    }

    @Test
    public void changedDataIsSentWithoutUserAction() throws Exception
    {
        Page page = openPage("ej_asynch");
        JTextComponent field = onEdt(() -> find(element(page, "name").getComponent(), JTextComponent.class));
        InpTestSupport.type(field, "Alice");
        // the user leaves the field: its value waits for the next server call, which nobody starts
        focus(onEdt(() -> find(element(page, "other").getComponent(), JTextComponent.class)));
        // The page starts the adt call by itself; the field's value must arrive with that call.
        String log = serverlog(page, "adt.action=invoke");
        assertTrue(log.contains("name=Alice"), log);
    }

    @Test
    public void errorScreenTriggerShowsTheConfiguredClientErrorScreen() throws Exception
    {
        Page page = openPage("ej_errorscreen");
        // The element is looked up anew on each poll, and null keeps waiting until the error
        // screen's label exists.
        String text = waitFor(() ->
        {
            PageElement e = page.getPageRoot().findPageElementById("errortext");
            return e == null ? null : find(e.getComponent(), JLabel.class).getText();
        });
        // The text must equal the configured message exactly.
        assertEquals("Connection problem", text);
    }

    @Test
    public void configTitleAndWindowBoundsAndBeepTakeEffect() throws Exception
    {
        // System.out is captured so that beeps can be counted; autoflush makes each write visible
        // to the polling below, and the original stream is restored in finally even when the test
        // fails.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        System.setOut(new PrintStream(out, true));
        try
        {
            Page page = openPage("ej_settings");
            // Polls until the window holding the page is a JFrame that carries the configured
            // title.
            JFrame frame = waitFor(() ->
            {
                Window w = SwingUtilities.getWindowAncestor(element(page, "serverlog").getComponent());
                return w instanceof JFrame && "EJ title".equals(((JFrame) w).getTitle()) ? (JFrame) w : null;
            });
            // Position 10,20 and size 640x480 are checked together in one poll, since they may be
            // applied at different moments.
            waitFor(() -> frame.getX() == 10 && frame.getY() == 20 && frame.getWidth() == 640 && frame.getHeight() == 480);
            // two beeps as BEL characters
            waitFor(() -> out.toString("ISO-8859-1").chars().filter(c -> c == 7).count() == 2);
            // a new title in a later answer takes effect too
            serverSets(page, "cfg.title", "EJ title 2");
            // The frame found earlier must change its own title, rather than a new window
            // appearing.
            waitFor(() -> "EJ title 2".equals(frame.getTitle()));
        }
        finally
        {
            System.setOut(original);
        }
    }

    /**
     * The server changes an attribute in its next answer: the stand-in keeps no logic, so the
     * client posts "id.attribute=value" (the stand-in sets it) with a server call.
     */
    static void serverSets(Page page, String idAndAttribute, String value) throws Exception
    {
        // Runs on the event thread. The attribute travels as dirty information of the serverlog
        // element with that element's call, and the method then waits for "id.attribute=value" in
        // the log, so callers can rely on the server holding the value.
        onEdt(() ->
        {
            PageElement log = element(page, "serverlog");
            log.registerDirtyInformation(idAndAttribute, value);
            page.callServer(log, "serverlog.action", "invoke");
            return null;
        });
        serverlog(page, idAndAttribute + "=" + value);
    }

    @Test
    public void blockerBlocksAndReleasesThePageForTheUser() throws Exception
    {
        Page page = openPage("ej_block");
        JRootPane root = onEdt(() -> SwingUtilities.getRootPane(element(page, "serverlog").getComponent()));
        // The blocking glass pane is installed from the start; the test only checks that it turns
        // visible and hidden.
        assertTrue(root.getGlassPane() instanceof BlockingGlassPane);
        serverSets(page, "blk.blocked", "true");
        // a visible glass pane takes the mouse over the whole window
        waitFor(() -> root.getGlassPane().isVisible() && root.getGlassPane().contains(5, 5));
        // still blocked after the server call has ended
        Thread.sleep(500);
        // Read on the event thread 500 ms later: the block must outlast the call that set it.
        assertTrue(onEdt(() -> root.getGlassPane().isVisible()));
        serverSets(page, "blk.blocked", "false");
        // Setting blocked to false must hide the pane again.
        waitFor(() -> !root.getGlassPane().isVisible());
        // blocked again, then the server removes the blocker: the page is free again
        serverSets(page, "blk.blocked", "true");
        waitFor(() -> root.getGlassPane().isVisible());
        onEdt(() ->
        {
            // Removing the blocker element, rather than unsetting blocked, must also free the
            // page.
            page.callServer(element(page, "serverlog"), "blk.action", "close");
            return null;
        });
        serverlog(page, "blk.action=close");
        // element(page, "blk") returning null shows that the element is gone from the page.
        waitFor(() -> element(page, "blk") == null && !root.getGlassPane().isVisible());
    }

    @Test
    public void captureAnimatorAnimatesTheParentImage() throws Exception
    {
        Page page = openPage("ej_capture");
        Window window = onEdt(() -> SwingUtilities.getWindowAncestor(element(page, "inner").getComponent()));
        // Starts the animator through its trigger attribute; success is a showing component whose
        // class name ends with RenderCommentManager$ImagePanel anywhere in the window.
        serverSets(page, "ca.trigger", "1");
        waitFor(() ->
        {
            for (Component c : allComponents(window))
                if (c.getClass().getName().endsWith("RenderCommentManager$ImagePanel") && c.isShowing())
                    return true;
            return false;
        });
    }

    /**
     * Depth-first list of c and all of its descendants, with c first; it is used to search the
     * whole window tree.
     */
    static java.util.List<Component> allComponents(Component c)
    {
        java.util.List<Component> result = new java.util.ArrayList<Component>();
        result.add(c);
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container) c).getComponents())
                result.addAll(allComponents(child));
        return result;
    }

    @Test
    public void downloadLinkSavesTheFileAndReportsIt() throws Exception
    {
        // Deleted first, so the content check below cannot pass on a file left over from an
        // earlier run.
        File target = new File(System.getProperty("java.io.tmpdir"), "ej_dl/linked.txt");
        target.delete();
        Page page = openPage("ej_link");
        Component link = element(page, "dll").getComponent();
        onEdt(() ->
        {
            click(link);
            return null;
        });
        String log = serverlog(page, "dll.action=downloadfinished(");
        assertEquals(IoDownloadTest.CONTENT, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The report ends with the absolute target path, a comma and the content length in
        // characters, then ")".
        assertTrue(log.contains(target.getAbsolutePath() + "," + IoDownloadTest.CONTENT.length() + ")"), log);
    }

    @Test
    public void showDocumentOpensTheUrlInTheAppletContext() throws Exception
    {
        // the browser's part: the applet context that shows documents
        List<Object[]> shown = new CopyOnWriteArrayList<Object[]>();
        // A dynamic proxy acts as the browser's AppletContext: it records each showDocument call,
        // answers 0 for hashCode and identity for equals, and returns null for every other method.
        AppletContext context = (AppletContext) Proxy.newProxyInstance(AppletContext.class.getClassLoader(), new Class<?>[] { AppletContext.class },
                (proxy, method, args) ->
                {
                    if (method.getName().equals("showDocument"))
                        shown.add(args);
                    return method.getName().equals("hashCode") ? (Object) 0 : method.getName().equals("equals") ? (Object) (proxy == args[0]) : null;
                });
        URL codeBase = new URL(server() + "/demo/");
        // The applet is started on the event thread, with the page parameter given relative to the
        // code base.
        onEdt(() -> AppletHost.start(codeBase, Collections.singletonMap("page", "faces/ej_showdoc.jsp"), context));
        waitFor(() -> !shown.isEmpty());
        // The first recorded call must hold the URL resolved against the server's /demo/ path and
        // the target "_blank".
        assertEquals(new URL(server() + "/demo/t7/page.html"), shown.get(0)[0]);
        assertEquals("_blank", shown.get(0)[1]);
    }

    @Test
    public void mailtoBuildsTheMailUrlFromItsAttributes() throws Exception
    {
        // only the URL is checked: no mail program here (and none may be started by the test)
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL));
        List<String> messages = new CopyOnWriteArrayList<String>();
        // Collects the message of each log record; flush and close have nothing to do.
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                messages.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
        Page page = openPage("ej_mailto");
        // The handler is attached only after the page has opened and is removed in finally, so it
        // catches the messages from the trigger onward.
        Logger logger = Logger.getLogger("org.daltenia.client");
        logger.addHandler(handler);
        try
        {
            serverSets(page, "mt.trigger", "1");
            // The expected URL shows how values are encoded: a space as %20, CR LF as %0D%0A, "+"
            // as %2B and "@" in cc as %40.
            String expected = "Opening: mailto:anna@example.org?subject=Hi%20there&body=line1%0D%0Aline2%20a%2Bb&cc=x%40example.org";
            // Polls until a log message equals the whole URL line exactly.
            waitFor(() -> messages.contains(expected));
        }
        finally
        {
            logger.removeHandler(handler);
        }
    }
}
