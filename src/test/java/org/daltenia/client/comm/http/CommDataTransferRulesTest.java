/*
 * Tests DataTransfer against a local CommServer that serves a temporary folder. It covers where
 * the session id goes in request paths, how a response containing a configured error text becomes
 * a reload request that keeps the session, and that only an unreachable server is retried. It also
 * checks that every cookie of a response goes out with the next request. DataTransfer keeps static
 * settings, so tests restore them in reset or in a finally block.
 */
package org.daltenia.client.comm.http;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daltenia.client.util.valuemgmt.CCDimension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Rules of DataTransfer that the page round trips and the element services rest on. */
public class CommDataTransferRulesTest
{
    /**
     * A new folder for each test; it is both directory arguments of CommServer and holds
     * comm_session.xml plus any file a test writes.
     */
    @TempDir
    Path m_dir;

    CommServer m_server;

    @BeforeEach
    void startServer() throws Exception
    {
        Files.copy(Paths.get("src/test/pages/comm_session.xml"), m_dir.resolve("comm_session.xml"));
        m_server = new CommServer(m_dir.toFile(), m_dir.toFile());
    }

    @AfterEach
    void reset()
    {
        m_server.stop();
        // The static DataTransfer settings the tests change are put back, so they do not carry
        // over into later tests.
        DataTransfer.s_errorTextsKeepingServerSession = null;
        DataTransfer.initializeNumberOfReconnects(0);
    }

    @Test
    public void sessionIdGoesIntoThePathBeforeTheQuery() throws Exception
    {
        String url = m_server.url() + "/demo/x.ccecho";
        new DataTransfer(null, "S1", null).readBytesFromURL(url + "?a=1&b=2");
        new DataTransfer(null, "S1", null).readBytesFromURL(url);
        new DataTransfer(null, "S1", null).readBytesFromURL(url + ";jsessionid=S0?a=1");
        new DataTransfer(null, null, null).readBytesFromURL(url + "?a=1");
        List<String> paths = new ArrayList<String>();
        for (CommServer.Req req : m_server.m_requests)
            paths.add(req.path);
        // Expected: "S1" is inserted before the query as ";jsessionid=S1", a jsessionid already in
        // the URL is kept, and with a null session id the path is unchanged.
        assertEquals(List.of("/demo/x.ccecho;jsessionid=S1?a=1&b=2", "/demo/x.ccecho;jsessionid=S1", "/demo/x.ccecho;jsessionid=S0?a=1", "/demo/x.ccecho?a=1"),
                paths);
    }

    @Test
    public void responseWithErrorTextKeepingSessionAsksForReloadKeepingSession() throws Exception
    {
        // The page body contains the second configured error text.
        Files.write(m_dir.resolve("broken.html"), "<html>Error: SESSIONSTATE-LOST in server</html>".getBytes(StandardCharsets.UTF_8));
        DataTransfer.s_errorTextsKeepingServerSession = new String[] { "OTHER", "SESSIONSTATE-LOST" };
        // A normal page first, showing that the configured error texts alone do not make a regular
        // response fail.
        DataTransfer ok = roundTrip(m_server.url() + "/demo/faces/comm_session.jsp");
        assertNull(ok.getDataTransferException());
        assertTrue(ok.getResponse().startsWith("<form id=\"ccform\""), ok.getResponse());
        DataTransfer broken = roundTrip(m_server.url() + "/demo/broken.html");
        assertNotNull(broken.getDataTransferException());
        assertTrue(broken.getDataTransferException().isReloadRequired());
        assertTrue(broken.getDataTransferException().getReloadRequiredWithKeepingSession());
        // On that failure the response is null, not the error page's text.
        assertNull(broken.getResponse());
    }

    @Test
    public void onlyServerNotReachedIsRetriedAndListenerHearsOfFailure() throws Exception
    {
        DataTransfer.initializeNumberOfReconnects(1);
        // the server answers with an error: no second request, the listener is called and sees the problem
        List<Boolean> heard = new ArrayList<Boolean>();
        DataTransfer[] failing = new DataTransfer[1];
        // The one-element array gives the listener lambda an effectively final reference to the
        // DataTransfer it reports on.
        failing[0] = new DataTransfer(new RequestParams(m_server.url() + "/demo/faces/missing.jsp", 0, null), null, null);
        failing[0].addDataTransferListener(() -> heard.add(failing[0].getDataTransferException() != null));
        failing[0].communicateToServerSynchronous("c", new CCDimension(100, 100), null, null, null);
        assertEquals(List.of(true), heard);
        assertFalse(failing[0].getDataTransferException().isReloadRequired());
        // Exactly one request: an error answer from the server is not retried, even though one
        // reconnect is allowed.
        assertEquals(1, m_server.requests("missing.jsp").size());

        // nobody listens on the port at first: the request is sent again after a pause and reaches the server started meanwhile
        int port;
        // A free port is taken and released at once, so the first attempt finds nobody listening.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        // After 300 ms this thread replaces m_server with a new server on that port, which the
        // retried request is expected to reach.
        Thread later = new Thread(() ->
        {
            try
            {
                Thread.sleep(300);
                m_server.stop();
                m_server = new CommServer(m_dir.toFile(), m_dir.toFile(), port);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        later.start();
        DataTransfer retried = roundTrip("http://localhost:" + port + "/demo/faces/comm_session.jsp");
        later.join();
        assertNull(retried.getDataTransferException());
        // The elapsed time shows the request waited at least one RECONNECT_PAUSE before
        // succeeding.
        assertTrue(System.currentTimeMillis() - start >= DataTransfer.RECONNECT_PAUSE);
        assertTrue(retried.getResponse().startsWith("<form id=\"ccform\""), retried.getResponse());
        // m_server now refers to the server started on the new port, so only requests that reached
        // it are counted.
        assertEquals(1, m_server.requests("comm_session.jsp").size());
    }

    @Test
    public void everyCookieOfAResponseIsSentWithTheNextRequest() throws Exception
    {
        // a server that sets two cookies, each in its own header
        List<String> sent = new CopyOnWriteArrayList<String>();
        // A loopback server on a free port; it records each request's Cookie header, as "null"
        // when absent, and sets two cookies in separate Set-Cookie headers.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            sent.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.getResponseHeaders().add("Set-Cookie", "first=1");
            exchange.getResponseHeaders().add("Set-Cookie", "second=2");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        DataTransfer.initializeSendCookies(true);
        try
        {
            // through the default communication, then through the Apache client, each in a folder of its own
            for (boolean apache : new boolean[] { false, true })
            {
                DataTransfer.s_applyNoDelayToSocket = apache;
                // The boolean also names the URL folder, so each pass has its own path, and the
                // server sees every pass start without cookies.
                String url = "http://localhost:" + server.getAddress().getPort() + "/" + apache + "/x.html";
                new DataTransfer(null, null, null).readBytesFromURL(url);
                new DataTransfer(null, null, null).readBytesFromURL(url);
            }
            // For each pass, the first request carries no cookie and the second carries both,
            // joined as "first=1; second=2".
            assertEquals(List.of("null", "first=1; second=2", "null", "first=1; second=2"), sent);
        }
        finally
        {
            DataTransfer.s_applyNoDelayToSocket = false;
            DataTransfer.initializeSendCookies(false);
            server.stop(0);
        }
    }

    /**
     * Makes a synchronous initial call with cc_initialCall=true; callers check the exception and
     * response on the returned DataTransfer.
     */
    static DataTransfer roundTrip(String url)
    {
        RequestParams params = new RequestParams(url, 0, null);
        params.addParam("cc_initialCall", "true");
        DataTransfer dt = new DataTransfer(params, null, null);
        dt.communicateToServerSynchronous("c", new CCDimension(100, 100), null, null, null);
        return dt;
    }
}
