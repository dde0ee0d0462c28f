/*
 * Stand-in for the application server: the URLs that client elements request besides pages.
 *   *.ccextcalendar      Page_ExtCalendar: CALENDARID, DATE (ms), TIMEZONE -> <calendar><day date=...
 *                        comment=... selectable=... background=... warningonselection=.../></calendar>
 *                        for the month of DATE, from <pagesDir>/extcalendar.csv
 *                        (calendarId;yyyy-MM-dd;comment;selectable;background;warningonselection)
 *   <name>.ccautocomplete AUTOCOMPLETE valuesurl: SEARCHSTRING (, REFERENCE) -> <proposals><proposal
 *                        id=... text=... comment=.../></proposals>, entries of <pagesDir>/<name>.proposals.csv
 *                        (id;text;comment) whose text contains the search string
 *   *.ccupload           FileUploader target: FILENAMEn=<path>&CONTENTn=<hex> -> files in the upload dir
 *   *.ccecho             CLIENTHTTPSENDER target: answers with what was posted
 *   *.ccdirectupdate     CLIENTDIRECTUPDATE: streams the session's queued updates
 *                        "ccComponentUpdate,<id>,<attribute>,<URL-encoded value>@@@@@ccUpdateEnd@@@@@"
 *   *.ccdirectupdatequeue  queues such an update: id, attribute, value (session = ;jsessionid or
 *                        parameter "session", otherwise every session)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class StandInServices
{
    /** How long one ccdirectupdate request stays open, in ms. */
    static final long DIRECTUPDATE_WINDOW = 10000;

    static final String DIRECTUPDATE_END = "@@@@@ccUpdateEnd@@@@@";

    StandInPages m_pages;

    File m_dataDir;

    File m_uploadDir;

    public StandInServices(StandInPages pages, File dataDir, File uploadDir)
    {
        m_pages = pages;
        m_dataDir = dataDir;
        m_uploadDir = uploadDir;
    }

    /** Lines of a ';'-separated data file, without empty and '#' lines; none if it is missing. */
    List<String[]> readDataFile(String fileName) throws Exception
    {
        List<String[]> result = new ArrayList<String[]>();
        File file = new File(m_dataDir, fileName);
        if (!file.isFile())
        {
            System.out.println("  no data file " + file);
            return result;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
        {
            if (line.trim().length() > 0 && !line.startsWith("#"))
                result.add(line.split(";", -1));
        }
        return result;
    }

    static String column(String[] columns, int index)
    {
        return index < columns.length && columns[index].trim().length() > 0 ? columns[index].trim() : null;
    }

    static String xmlAttribute(String name, String value)
    {
        if (value == null)
            return "";
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") + "\"";
    }

    /** Per-day information for the whole month of DATE, with dates as ms of midnight in TIMEZONE. */
    void handleExtCalendar(StandInServer.Request request) throws Exception
    {
        Map<String, String> params = request.i_params;
        String calendarId = params.get("CALENDARID");
        String timeZone = params.get("TIMEZONE");
        TimeZone tz = timeZone == null || "null".equals(timeZone) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        Calendar requested = Calendar.getInstance(tz);
        requested.setTimeInMillis(Long.parseLong(params.get("DATE")));
        System.out.println("[extcalendar] " + calendarId + " " + (requested.get(Calendar.MONTH) + 1) + "/" + requested.get(Calendar.YEAR) + " " + tz.getID());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(tz);
        StringBuilder xml = new StringBuilder("<calendar>");
        for (String[] columns : readDataFile("extcalendar.csv"))
        {
            if (!columns[0].trim().equals(calendarId) || column(columns, 1) == null)
                continue;
            Calendar day = Calendar.getInstance(tz);
            day.setTime(format.parse(column(columns, 1)));
            if (day.get(Calendar.YEAR) != requested.get(Calendar.YEAR) || day.get(Calendar.MONTH) != requested.get(Calendar.MONTH))
                continue;
            xml.append("<day").append(xmlAttribute("date", "" + day.getTimeInMillis())).append(xmlAttribute("comment", column(columns, 2)))
                    .append(xmlAttribute("selectable", column(columns, 3))).append(xmlAttribute("background", column(columns, 4)))
                    .append(xmlAttribute("warningonselection", column(columns, 5))).append("/>");
        }
        xml.append("</calendar>");
        System.out.println("  " + xml);
        StandInServer.send(request.i_exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
    }

    /** Proposals whose text contains SEARCHSTRING, ignoring case. */
    void handleAutoComplete(StandInServer.Request request) throws Exception
    {
        String name = new File(request.i_path).getName();
        name = name.substring(0, name.length() - ".ccautocomplete".length());
        String search = request.i_params.get("SEARCHSTRING");
        System.out.println("[autocomplete] " + name + " SEARCHSTRING=" + search + " REFERENCE=" + request.i_params.get("REFERENCE"));
        search = search == null ? "" : search.toLowerCase();
        StringBuilder xml = new StringBuilder("<proposals>");
        int count = 0;
        for (String[] columns : readDataFile(name + ".proposals.csv"))
        {
            String text = column(columns, 1);
            if (text == null || !text.toLowerCase().contains(search))
                continue;
            xml.append("<proposal").append(xmlAttribute("id", column(columns, 0))).append(xmlAttribute("text", text))
                    .append(xmlAttribute("comment", column(columns, 2))).append("/>");
            count++;
        }
        xml.append("</proposals>");
        System.out.println("  " + count + " proposal(s)");
        StandInServer.send(request.i_exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
    }

    /** Stores each FILENAMEn/CONTENTn pair (hex content) under the file's own name. */
    void handleUpload(StandInServer.Request request) throws Exception
    {
        m_uploadDir.mkdirs();
        int count = 0;
        for (int n = 0; request.i_params.containsKey("FILENAME" + n); n++)
        {
            String fileName = request.i_params.get("FILENAME" + n);
            byte[] content = decodeHex(request.i_params.get("CONTENT" + n));
            File target = new File(m_uploadDir, new File(fileName.replace('\\', '/')).getName());
            OutputStream os = new FileOutputStream(target);
            os.write(content);
            os.close();
            System.out.println("[upload] session " + request.i_sessionId + ": " + fileName + " (" + content.length + " bytes) -> " + target);
            count++;
        }
        StandInServer.send(request.i_exchange, 200, "text/plain; charset=UTF-8", ("OK " + count + " file(s)").getBytes("UTF-8"));
    }

    static byte[] decodeHex(String hex)
    {
        if (hex == null)
            return new byte[0];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < hex.length(); i += 2)
            bos.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        return bos.toByteArray();
    }

    /** Answers with the posted body, or with the query when nothing was posted. */
    void handleEcho(StandInServer.Request request) throws Exception
    {
        byte[] body = request.i_body;
        String contentType = request.i_exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0)
        {
            String query = request.i_exchange.getRequestURI().getRawQuery();
            body = (query == null ? "" : query).getBytes("UTF-8");
            contentType = "text/plain; charset=UTF-8";
        }
        System.out.println("[echo] " + request.i_exchange.getRequestMethod() + " " + request.i_path + " headers "
                + request.i_exchange.getRequestHeaders().keySet() + ": " + StandInPages.shorten(new String(body, "UTF-8")));
        StandInServer.send(request.i_exchange, 200, contentType == null ? "application/octet-stream" : contentType, body);
    }

    /** Streams the session's queued updates for DIRECTUPDATE_WINDOW ms, then ends the response. */
    void handleDirectUpdate(StandInServer.Request request) throws Exception
    {
        StandInPages.Session session = m_pages.findSession(request.i_sessionId);
        if (session == null)
        {
            System.out.println("[directupdate] session " + request.i_sessionId + " unknown -> ccsessiontimeout");
            request.i_exchange.getResponseHeaders().set("ccsessiontimeout", "true");
            StandInServer.send(request.i_exchange, 200, "text/plain; charset=UTF-8", new byte[0]);
            return;
        }
        request.i_exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        request.i_exchange.getResponseHeaders().set("ccsessioncheckid", session.i_checkId);
        request.i_exchange.sendResponseHeaders(200, 0);
        OutputStream os = request.i_exchange.getResponseBody();
        long end = System.currentTimeMillis() + DIRECTUPDATE_WINDOW;
        long remaining;
        while ((remaining = end - System.currentTimeMillis()) > 0)
        {
            String message = session.i_directUpdates.poll(remaining, TimeUnit.MILLISECONDS);
            if (message == null)
                break;
            System.out.println("[directupdate] session " + session.i_id + ": " + message);
            os.write((message + DIRECTUPDATE_END).getBytes("UTF-8"));
            os.flush();
        }
        os.close();
    }

    /** Queues "ccComponentUpdate,id,attribute,value" for one session or all sessions. */
    void handleDirectUpdateQueue(StandInServer.Request request) throws Exception
    {
        Map<String, String> params = request.i_params;
        String value = params.get("value");
        String message = "ccComponentUpdate," + params.get("id") + "," + params.get("attribute") + "," + (value == null ? "" : URLEncoder.encode(value, "UTF-8"));
        String sessionId = request.i_sessionId != null ? request.i_sessionId : params.get("session");
        List<StandInPages.Session> sessions = new ArrayList<StandInPages.Session>();
        if (sessionId != null)
        {
            if (m_pages.findSession(sessionId) != null)
                sessions.add(m_pages.findSession(sessionId));
        }
        else
        {
            sessions = m_pages.getSessions();
        }
        for (StandInPages.Session session : sessions)
            session.i_directUpdates.add(message);
        System.out.println("[directupdate] queued for " + sessions.size() + " session(s): " + message);
        StandInServer.send(request.i_exchange, 200, "text/plain; charset=UTF-8", ("queued for " + sessions.size() + " session(s)").getBytes("UTF-8"));
    }
}
