package org.daltenia.client.controls.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.daltenia.client.ClientTestSupport;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Input is blocked while a round trip runs. Asynchronous transfer: the window's blocking glass pane takes the mouse, a
 * click on another button does not reach it. Synchronous transfer (default): clicks queued meanwhile are dropped. After
 * the answer clicks get through again. A gate in front of the stand-in server holds the request.
 */
public class BlockingGlassPaneTest
{
    /** While set, requests to the stand-in wait at the gate until it is opened. */
    static volatile CountDownLatch s_gate;

    static volatile CountDownLatch s_arrived;

    @Test
    public void inputIsBlockedDuringRoundTripAndReleasedAfter() throws Exception
    {
        // asynchronous transfer keeps the event thread running during the round trip, so only the
        // glass pane stands between the user and the page
        Page page;
        try
        {
            page = openPageThroughGate("lay_block", "asynchronousdatatransfer=true");
        }
        finally
        {
            Page.initAsynchronousDataTransferType(false);
        }
        Component send = onEdt(() -> element(page, "send").getComponent());
        Component other = onEdt(() -> element(page, "other").getComponent());
        Window frame = onEdt(() -> SwingUtilities.getWindowAncestor(send));
        JRootPane rootPane = onEdt(() -> SwingUtilities.getRootPane(send));
        waitFor(() -> other.isShowing());
        assertTrue(rootPane.getGlassPane() instanceof BlockingGlassPane);
        BlockingGlassPane glassPane = (BlockingGlassPane) rootPane.getGlassPane();

        s_gate = new CountDownLatch(1);
        s_arrived = new CountDownLatch(1);
        userClick(frame, send);
        assertTrue(s_arrived.await(15, TimeUnit.SECONDS));
        // the round trip is running: the glass pane covers the window with the wait cursor
        assertTrue(onEdt(() -> glassPane.isVisible()));
        assertEquals(Cursor.WAIT_CURSOR, onEdt(() -> glassPane.getCursor().getType()));
        assertSame(glassPane, onEdt(() -> deepestAt(rootPane, other)));
        userClick(frame, other);
        Thread.sleep(300);
        s_gate.countDown();
        s_gate = null;
        serverlog(page, "send.action");

        // released: the glass pane is gone, the click made during the round trip was not sent later either
        waitFor(() -> !glassPane.isVisible());
        Thread.sleep(500);
        assertFalse(serverlog(page).contains("other.action"), serverlog(page));
        assertEquals(Cursor.DEFAULT_CURSOR, onEdt(() -> glassPane.getCursor().getType()));
        assertSame(other, onEdt(() -> deepestAt(rootPane, other)));
        userClick(frame, other);
        String log = serverlog(page, "other.action");
        assertFalse(log.contains("send.action"), log);
    }

    @Test
    public void clicksQueuedDuringSynchronousRoundTripAreDropped() throws Exception
    {
        // default (synchronous) transfer: the event thread waits for the answer, the clicks queue up meanwhile
        assertClicksQueuedDuringRoundTripAreDropped(openPageThroughGate("lay_block", "asynchronousdatatransfer=false"));
    }

    @Test
    public void clicksQueuedDuringRoundTripAreDroppedAfterATrayMessageIsClosed() throws Exception
    {
        Page page = openPageThroughGate("lay_blocktray", "asynchronousdatatransfer=false");
        // the tray message (non-modal, input passes while it shows) closes after its show duration
        Window message = waitFor(() ->
        {
            for (Window w : Window.getWindows())
                if (w instanceof CCSwingUtil.MessageFrame && w.isShowing())
                    return w;
            return null;
        });
        waitFor(() -> !message.isDisplayable());
        assertClicksQueuedDuringRoundTripAreDropped(page);
    }

    /** Synchronous transfer: clicks queued during a round trip are dropped, afterwards a click gets through. */
    static void assertClicksQueuedDuringRoundTripAreDropped(Page page) throws Exception
    {
        Component send = onEdt(() -> element(page, "send").getComponent());
        Component other = onEdt(() -> element(page, "other").getComponent());
        Window frame = onEdt(() -> SwingUtilities.getWindowAncestor(send));
        waitFor(() -> other.isShowing());
        Point otherPoint = onEdt(() -> SwingUtilities.convertPoint(other, other.getWidth() / 2, other.getHeight() / 2, frame));
        s_gate = new CountDownLatch(1);
        s_arrived = new CountDownLatch(1);
        userClick(frame, send);
        assertTrue(s_arrived.await(15, TimeUnit.SECONDS));
        Thread.sleep(100);
        userClick(frame, otherPoint);
        Thread.sleep(300);
        s_gate.countDown();
        s_gate = null;
        serverlog(page, "send.action");
        Thread.sleep(500);
        assertFalse(serverlog(page).contains("other.action"), serverlog(page));
        // afterwards a click gets through
        userClick(frame, other);
        serverlog(page, "other.action");
    }

    static Component deepestAt(JRootPane rootPane, Component c)
    {
        Point p = SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, rootPane);
        return SwingUtilities.getDeepestComponentAt(rootPane, p.x, p.y);
    }

    /** A left click in the middle of the component as the window gets it from the mouse (through the event queue). */
    static void userClick(Window frame, Component c) throws Exception
    {
        userClick(frame, onEdt(() -> SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, frame)));
    }

    static void userClick(Window frame, Point p)
    {
        long now = System.currentTimeMillis();
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new MouseEvent(frame, id, now,
                    id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
    }

    /** Opens the page as openPage does, but through a gate in front of the stand-in server. */
    static Page openPageThroughGate(String name, String param) throws Exception
    {
        String target = ClientTestSupport.server();
        HttpServer gate = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gate.createContext("/", exchange -> forward(exchange, target));
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.start();
        return openPageAt("http://localhost:" + gate.getAddress().getPort(), "/demo/faces/" + name + ".jsp", param);
    }

    static void forward(HttpExchange exchange, String target)
    {
        try
        {
            CountDownLatch gate = s_gate;
            if (gate != null)
            {
                s_arrived.countDown();
                gate.await(30, TimeUnit.SECONDS);
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            HttpURLConnection connection = (HttpURLConnection) new URL(target + exchange.getRequestURI().toString()).openConnection();
            connection.setRequestMethod(exchange.getRequestMethod());
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
                if (!header.getKey().equalsIgnoreCase("Host") && !header.getKey().equalsIgnoreCase("Content-length"))
                    for (String value : header.getValue())
                        connection.addRequestProperty(header.getKey(), value);
            if (body.length > 0)
            {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                if (in != null)
                    in.transferTo(response);
            }
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Transfer-encoding")
                        && !header.getKey().equalsIgnoreCase("Content-length"))
                    exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            exchange.sendResponseHeaders(status, response.size() == 0 ? -1 : response.size());
            exchange.getResponseBody().write(response.toByteArray());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            exchange.close();
        }
    }
}
