package org.daltenia.client.comm.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;

/**
 * Test helper: a stand-in server (context /demo) of its own on a loopback port that keeps every request (path with
 * query, request headers ccsessioncheckid, User-Agent and cchs, body, response header ccsessioncheckid). restart()
 * gives it a new stand-in with no sessions, as a restarted server.
 */
public class CommServer
{
    /** One request as it reached the server. */
    public static class Req
    {
        public String path, checkId, userAgent, cchs, body, responseCheckId;

        public String toString()
        {
            return path + " [" + checkId + " -> " + responseCheckId + "] " + body;
        }
    }

    public final List<Req> m_requests = new CopyOnWriteArrayList<Req>();

    final File m_pagesDir, m_webDir;

    volatile StandInServer m_standIn;

    final HttpServer m_server;

    public CommServer(File pagesDir, File webDir) throws IOException
    {
        this(pagesDir, webDir, 0);
    }

    /** Port 0: a free one. */
    public CommServer(File pagesDir, File webDir, int port) throws IOException
    {
        m_pagesDir = pagesDir;
        m_webDir = webDir;
        restart();
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::handle);
        m_server.setExecutor(Executors.newCachedThreadPool());
        m_server.start();
    }

    /** The requests whose path contains the text. */
    public List<Req> requests(String pathPart)
    {
        List<Req> result = new java.util.ArrayList<Req>();
        for (Req req : m_requests)
            if (req.path.contains(pathPart))
                result.add(req);
        return result;
    }

    public void restart()
    {
        m_standIn = new StandInServer("demo", m_pagesDir, m_webDir);
    }

    public String url()
    {
        return "http://localhost:" + m_server.getAddress().getPort();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException
    {
        Req req = new Req();
        req.path = exchange.getRequestURI().toString();
        req.checkId = exchange.getRequestHeaders().getFirst("ccsessioncheckid");
        req.userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        req.cchs = exchange.getRequestHeaders().getFirst("cchs");
        byte[] body = exchange.getRequestBody().readAllBytes();
        req.body = new String(body, "UTF-8");
        InputStream replayed = new ByteArrayInputStream(body);
        exchange.setStreams(replayed, exchange.getResponseBody());
        m_requests.add(req);
        m_standIn.handle(exchange);
        req.responseCheckId = exchange.getResponseHeaders().getFirst("ccsessioncheckid");
    }
}
