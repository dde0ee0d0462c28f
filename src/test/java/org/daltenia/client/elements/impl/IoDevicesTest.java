package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.daltenia.client.page.Page;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.junit.jupiter.api.Test;

/** Local I/O: what a local program sends to the client on loopback, a timer, sub devices and client classes reach the server. */
public class IoDevicesTest
{
    /** Client class called by CLIENTMETHODCALLER: answers through CLIENTMETHODRECEIVER. */
    public static class EchoTarget implements ICLIENTMETHODCALLERTarget
    {
        public void processMessageFromServer(String message)
        {
            CLIENTMETHODRECEIVERElement.sendMessageToServer("echo " + message);
        }
    }

    /** Connects, retrying while the client has not yet opened its port. */
    static Socket connect(int port) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            try
            {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            }
            catch (java.net.ConnectException e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void httpRequestDatagramAndSocketLineReachTheServer() throws Exception
    {
        Page page = openPage("t7_devices");
        // HTTP GET to the receiver's port, as the page gives it
        Socket http = connect(18168);
        http.getOutputStream().write("GET /scan?code=42 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        String answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        http.close();
        assertTrue(answer.contains("Received: /scan?code=42"), answer);
        String log = serverlog(page, "hr.action=clienthttpreceive(");
        assertTrue(log.contains("hr.action=clienthttpreceive(/scan?code=42,"), log);

        // datagram to the receiver's port of the page, repeated while its socket is between two receives
        byte[] data = "dg-data".getBytes(StandardCharsets.US_ASCII);
        String expected = "dg.action=clientdatagramreceive(" + ValueManager.encodeHexString(data) + ")";
        DatagramSocket udp = new DatagramSocket();
        log = waitFor(() ->
        {
            udp.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 18169));
            return serverlog(page).contains(expected) ? serverlog(page) : null;
        });
        udp.close();

        // a local program connects: it gets the value queued for it, and its line reaches the server
        Socket program = connect(50997);
        BufferedReader in = new BufferedReader(new InputStreamReader(program.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("hello program", in.readLine());
        OutputStream out = program.getOutputStream();
        out.write("line from program\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        log = serverlog(page, "sc.action=clientSocketReceive(");
        assertTrue(log.contains("sc.action=clientSocketReceive(line from program)"), log);
        // the program ends; the next one can connect (after the connector's restart pause)
        program.close();
        Socket next = connect(50997);
        next.getOutputStream().write("line from next program\n".getBytes(StandardCharsets.UTF_8));
        next.getOutputStream().flush();
        serverlog(page, "sc.action=clientSocketReceive(line from next program)");
        next.close();
    }

    @Test
    public void timerCallsTheServerAgainAndAgain() throws Exception
    {
        Page page = openPage("t7_timer");
        serverlog(page, "tm.action=invoke");
        // nothing else on the page calls the server: a later roundtrip is the timer's next call
        long first = onEdt(() -> page.getLastServerRountripTimeStamp());
        waitFor(() -> page.getLastServerRountripTimeStamp() > first);
    }

    @Test
    public void clientClassAndSubDeviceMessagesReachTheServer() throws Exception
    {
        Page page = openPage("t7_methods");
        String log = serverlog(page, "mr.action=clientmethodreceive(");
        assertTrue(log.contains("mr.action=clientmethodreceive(echo ping)"), log);
        log = serverlog(page, "sd.action=clientsubdevice(");
        assertTrue(log.contains("## Message from subdevice"), log);
    }

    @Test
    public void polledFileOfTheDirectoryIsSentAndRemoved() throws Exception
    {
        java.io.File dir = new java.io.File("target/t7poll");
        dir.mkdirs();
        for (java.io.File old : dir.listFiles())
            old.delete();
        java.io.File other = new java.io.File(dir, "skip.tmp");
        java.nio.file.Files.write(other.toPath(), "x".getBytes());
        Page page = openPage("t7_poller");
        java.io.File file = new java.io.File(dir, "in.csv");
        java.nio.file.Files.write(file.toPath(), "a;b".getBytes(StandardCharsets.US_ASCII));
        String log = serverlog(page, "fp.action=clientfilepoll(");
        assertTrue(log.contains(file.getAbsolutePath()) && log.contains(ValueManager.encodeHexString("a;b".getBytes())), log);
        // the sent file is removed (also its ".inupload" copy); a file of another extension stays
        waitFor(() -> dir.list().length == 1);
        assertTrue(other.exists());
    }

    @Test
    public void clipboardTextIsSentWhenTheServerAsks() throws Exception
    {
        java.awt.datatransfer.Clipboard clipboard = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        onEdt(() ->
        {
            clipboard.setContents(new java.awt.datatransfer.StringSelection("copied text"), null);
            return null;
        });
        Page page = openPage("t7_clipboard");
        String log = serverlog(page, "cg.action=clipboardget()");
        assertTrue(log.contains("cg=copied text"), log);
    }

    /** A mouse move over the component: user activity. */
    static void moveMouse(java.awt.Component c) throws Exception
    {
        onEdt(() ->
        {
            c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
            return null;
        });
    }

    @Test
    public void inactivityAfterUserActivityCallsTheServerOnce() throws Exception
    {
        Page page = openPage("t7_inactivity");
        java.awt.Component label = element(page, "serverlog").getComponent();
        // the user does something, then nothing: one call
        moveMouse(label);
        serverlog(page, "ci.action=invoke");
        long first = onEdt(() -> page.getLastServerRountripTimeStamp());
        // still inactive: no second call
        Thread.sleep(1500);
        assertEquals(first, (long) onEdt(() -> page.getLastServerRountripTimeStamp()));
        // active again, then inactive: the next call
        moveMouse(label);
        waitFor(() -> page.getLastServerRountripTimeStamp() > first);
    }
}
