/*
 * Stand-in for the application server (the real server is another program that cannot be had
 * here). JDK only. Start: java -cp <classes> standin.StandInServer <port> <ctx> <pagesDir> <webDir>
 * then: PageBrowser http://localhost:<port> /<ctx>/faces/<name>.jsp
 *
 * Routes under /<ctx>/ (a ";jsessionid=ID" in the path names the session):
 *   faces/<name>.jsp              page of stubs/pages/<name>.xml (StandInPages)
 *   *.ccextcalendar, *.ccautocomplete, *.ccupload, *.ccecho,
 *   *.ccdirectupdate, *.ccdirectupdatequeue   (StandInServices)
 *   anything else                 static file from the web dir
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler
{
    /** One request, read completely: path parts, session id and all parameters. */
    static class Request
    {
        HttpExchange i_exchange;

        /** Path below the context, without ";jsessionid=...", e.g. "/faces/hello.jsp". */
        String i_path;

        /** Session id from the path, or null. */
        String i_sessionId;

        byte[] i_body;

        /** Query parameters followed by the form parameters of the body, in order of arrival. */
        Map<String, String> i_params = new LinkedHashMap<String, String>();
    }

    String m_ctx;

    File m_webDir;

    StandInPages m_pages;

    StandInServices m_services;

    public StandInServer(String ctx, File pagesDir, File webDir)
    {
        m_ctx = ctx.startsWith("/") ? ctx : "/" + ctx;
        m_webDir = webDir;
        m_pages = new StandInPages(m_ctx, pagesDir);
        m_services = new StandInServices(m_pages, pagesDir, new File(System.getProperty("java.io.tmpdir"), "standin-uploads"));
    }

    public static void main(String[] i_args) throws Exception
    {
        if (i_args.length < 4)
        {
            System.out.println("usage: StandInServer <port> <ctx> <pagesDir> <webDir>");
            return;
        }
        int port = Integer.parseInt(i_args[0]);
        StandInServer handler = new StandInServer(i_args[1], new File(i_args[2]), new File(i_args[3]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        // direct update requests stay open for a while, so every request gets its own thread
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in server on http://localhost:" + port + handler.m_ctx + "/faces/<page>.jsp, pages "
                + new File(i_args[2]).getAbsolutePath() + ", web " + new File(i_args[3]).getAbsolutePath() + ", uploads "
                + handler.m_services.m_uploadDir.getAbsolutePath());
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getRawPath();
            if (!path.startsWith(m_ctx + "/"))
            {
                send(exchange, 404, "text/plain; charset=UTF-8", ("Not below " + m_ctx + ": " + path).getBytes("UTF-8"));
                return;
            }
            Request request = readRequest(exchange, path.substring(m_ctx.length()));
            String p = request.i_path;
            if (p.startsWith("/faces/") && p.endsWith(".jsp"))
                m_pages.handlePage(request);
            else if (p.endsWith(".ccextcalendar"))
                m_services.handleExtCalendar(request);
            else if (p.endsWith(".ccautocomplete"))
                m_services.handleAutoComplete(request);
            else if (p.endsWith(".ccupload"))
                m_services.handleUpload(request);
            else if (p.endsWith(".ccecho"))
                m_services.handleEcho(request);
            else if (p.endsWith(".ccdirectupdate"))
                m_services.handleDirectUpdate(request);
            else if (p.endsWith(".ccdirectupdatequeue"))
                m_services.handleDirectUpdateQueue(request);
            else
                handleStatic(request);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            try
            {
                send(exchange, 500, "text/plain; charset=UTF-8", ("Stand-in server error: " + t).getBytes("UTF-8"));
            }
            catch (Throwable t2)
            {
                // response already started
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /**
     * Splits off ";jsessionid=ID" and reads the body (chunked or not) and all parameters. The body
     * is parsed as form data unless it is binary.
     */
    static Request readRequest(HttpExchange exchange, String path) throws IOException
    {
        Request result = new Request();
        result.i_exchange = exchange;
        int sidIndex = path.indexOf(";jsessionid=");
        if (sidIndex >= 0)
        {
            String sid = path.substring(sidIndex + ";jsessionid=".length());
            int end = sid.indexOf(';');
            if (end >= 0)
                sid = sid.substring(0, end);
            result.i_sessionId = sid.length() == 0 ? null : sid;
            path = path.substring(0, sidIndex);
        }
        result.i_path = URLDecoder.decode(path, "UTF-8");
        result.i_body = readAll(exchange.getRequestBody());
        parseForm(exchange.getRequestURI().getRawQuery(), result.i_params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("multipart/"))
            parseForm(new String(result.i_body, "UTF-8"), result.i_params);
        return result;
    }

    /** Adds the name=value pairs of a URL-encoded UTF-8 string; a later name wins. */
    static void parseForm(String s, Map<String, String> params) throws IOException
    {
        if (s == null || s.length() == 0)
            return;
        for (String pair : s.split("&"))
        {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) > 0)
            bos.write(buffer, 0, n);
        is.close();
        return bos.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
        {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    /** A file below the web dir; paths leaving it are not found. */
    void handleStatic(Request request) throws IOException
    {
        File file = new File(m_webDir, request.i_path).getCanonicalFile();
        if (!file.getPath().startsWith(m_webDir.getCanonicalPath() + File.separator) || !file.isFile())
        {
            System.out.println("[static] not found: " + request.i_path);
            send(request.i_exchange, 404, "text/plain; charset=UTF-8", ("Not found: " + request.i_path).getBytes("UTF-8"));
            return;
        }
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        if (contentType == null)
            contentType = Files.probeContentType(file.toPath());
        if (contentType == null)
            contentType = "application/octet-stream";
        System.out.println("[static] " + request.i_path + " (" + contentType + ")");
        send(request.i_exchange, 200, contentType, Files.readAllBytes(file.toPath()));
    }
}
