/*
 * Stand-in for the application server: sessions and pages. Each session keeps its own copy (DOM)
 * of each page per page name and cc_subpageId, read from <pagesDir>/<name>.xml (root <page>) and
 * rebuilt on cc_initialCall/cc_clearDump. A request's values are applied first, then its actions;
 * the answer is the whole page wrapped in <form id="ccform" action="...;jsessionid=ID">.
 */
package standin;

import java.io.File;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandInPages
{
    /** One client session. */
    static class Session
    {
        String i_id;

        String i_checkId;

        /** Page copies by "<name>#<subpageId>". */
        Map<String, Document> i_pages = new HashMap<String, Document>();

        /** Direct update messages waiting for the session's next ccdirectupdate request. */
        LinkedBlockingQueue<String> i_directUpdates = new LinkedBlockingQueue<String>();
    }

    /**
     * Attribute that takes the posted value of an element, by tag (upper case), as the element
     * classes name their value setter; tags not listed use "text". An empty string means the
     * element has no value setter (SCROLLAREA posts calls such as "scroll()" under its id).
     */
    static final Map<String, String> s_valueAttributes = new HashMap<String, String>();
    static
    {
        s_valueAttributes.put("CHECKBOX", "selected");
        for (String tag : new String[] { "ANIMATELINKVERTICAL", "AUTOCOMPLETE", "CALENDAR", "CALENDARFIELD", "CLIENTCOOKIE", "CLIPBOARDGET",
                "COMBOBOX", "FORMATTEDFIELD", "OUTLOOKBAR", "RADIOBUTTON", "SCROLLBAR", "SLIDER", "TABBEDLINECONTAINER", "TABBEDPANE" })
            s_valueAttributes.put(tag, "value");
        s_valueAttributes.put("BROWSER", "url");
        s_valueAttributes.put("CCFEDIT", "ccfdata");
        s_valueAttributes.put("IMAGEANONYMIZER", "hexdata");
        s_valueAttributes.put("IMAGEANONYMIZERDIRECT", "hexdata");
        s_valueAttributes.put("SCHEDULEITEM", "schedulewidth");
        s_valueAttributes.put("SIZETRANSFER", "sizevalue");
        s_valueAttributes.put("SCROLLAREA", "");
        s_valueAttributes.put("CLIENTMONITOR", "");
        s_valueAttributes.put("SYSTEMPROPERTYREADER", "");
    }

    static SecureRandom s_random = new SecureRandom();

    String m_ctx;

    File m_pagesDir;

    Map<String, Session> m_sessions = new HashMap<String, Session>();

    public StandInPages(String ctx, File pagesDir)
    {
        m_ctx = ctx;
        m_pagesDir = pagesDir;
    }

    static String newId()
    {
        return Long.toHexString(s_random.nextLong() & Long.MAX_VALUE).toUpperCase();
    }

    synchronized Session findSession(String id)
    {
        return id == null ? null : m_sessions.get(id);
    }

    synchronized List<Session> getSessions()
    {
        return new ArrayList<Session>(m_sessions.values());
    }

    synchronized Session createSession()
    {
        Session session = new Session();
        session.i_id = newId();
        session.i_checkId = newId();
        m_sessions.put(session.i_id, session);
        return session;
    }

    /**
     * /faces/<name>.jsp: a request without a session id, or an initial call with an unknown one,
     * opens a new session; an unknown id on any other call is answered with ccsessiontimeout.
     */
    void handlePage(StandInServer.Request request) throws Exception
    {
        Map<String, String> params = request.i_params;
        String name = request.i_path.substring("/faces/".length(), request.i_path.length() - ".jsp".length());
        boolean initialCall = "true".equals(params.get("cc_initialCall"));
        boolean clearDump = "true".equals(params.get("cc_clearDump"));
        Session session = findSession(request.i_sessionId);
        if (session == null && request.i_sessionId != null && !initialCall)
        {
            System.out.println("[page] " + name + ": session " + request.i_sessionId + " unknown -> ccsessiontimeout");
            request.i_exchange.getResponseHeaders().set("ccsessiontimeout", "true");
            StandInServer.send(request.i_exchange, 200, "text/xml; charset=UTF-8", new byte[0]);
            return;
        }
        if (session == null)
            session = createSession();
        String xml;
        synchronized (session)
        {
            String key = name + "#" + params.get("cc_subpageId");
            Document page = session.i_pages.get(key);
            if (page == null || initialCall || clearDump)
            {
                page = loadPage(name);
                if (page == null)
                {
                    System.out.println("[page] " + name + ": no file " + new File(m_pagesDir, name + ".xml"));
                    StandInServer.send(request.i_exchange, 404, "text/plain; charset=UTF-8", ("No page " + name).getBytes("UTF-8"));
                    return;
                }
                session.i_pages.put(key, page);
            }
            System.out.println("[page] " + name + " session " + session.i_id + " subpage " + params.get("cc_subpageId")
                    + (initialCall ? " initialCall" : "") + (clearDump ? " clearDump" : ""));
            applyRequest(page, params);
            String action = m_ctx + "/faces/" + name + ".jsp;jsessionid=" + session.i_id;
            xml = "<form id=\"ccform\" action=\"" + action + "\">" + serialize(page.getDocumentElement()) + "</form>";
        }
        request.i_exchange.getResponseHeaders().set("ccsessioncheckid", session.i_checkId);
        StandInServer.send(request.i_exchange, 200, "text/xml; charset=UTF-8", xml.getBytes("UTF-8"));
    }

    Document loadPage(String name) throws Exception
    {
        File file = new File(m_pagesDir, name + ".xml");
        if (!file.isFile())
            return null;
        return DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(file);
    }

    /**
     * Values first ("id" -> value attribute, "id.prop" -> attribute prop), then the actions
     * ("id.actionbefore", "id.action", "id.action2", and calls posted under the id of an element
     * without value). Everything is printed.
     */
    void applyRequest(Document page, Map<String, String> params)
    {
        List<String[]> actions = new ArrayList<String[]>();
        StringBuilder log = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.startsWith("cc_") || key.equals("ccstyle") || key.endsWith("_always"))
            {
                System.out.println("  param  " + key + " = " + shorten(value));
                continue;
            }
            if (key.endsWith(".actionbefore") || key.endsWith(".action") || key.endsWith(".action2"))
            {
                actions.add(new String[] { key, value });
                continue;
            }
            Element element = findById(page.getDocumentElement(), key);
            if (element != null)
            {
                String attribute = valueAttribute(element);
                if (attribute.length() == 0)
                {
                    actions.add(new String[] { key, value });
                    continue;
                }
                System.out.println("  value  " + key + " = " + shorten(value) + "  (" + attribute + ")");
                log.append(log.length() == 0 ? "" : ", ").append(key).append("=").append(shorten(value));
                element.setAttribute(attribute, value);
                // a selected radio button gives its group its value
                if ("RADIOBUTTON".equals(element.getTagName().toUpperCase()) && element.hasAttribute("group"))
                {
                    for (Element radio : findAll(page.getDocumentElement(), element.getTagName()))
                        if (element.getAttribute("group").equals(radio.getAttribute("group")))
                            radio.setAttribute(attribute, value);
                }
                continue;
            }
            int dot = key.lastIndexOf('.');
            element = dot > 0 ? findById(page.getDocumentElement(), key.substring(0, dot)) : null;
            if (element != null)
            {
                System.out.println("  value  " + key + " = " + shorten(value));
                log.append(log.length() == 0 ? "" : ", ").append(key).append("=").append(shorten(value));
                element.setAttribute(key.substring(dot + 1), value);
            }
            else
            {
                System.out.println("  value  " + key + " = " + shorten(value) + "  (no such element)");
            }
        }
        // "actionbefore" runs before "action", "action" before "action2"
        List<String[]> sorted = new ArrayList<String[]>();
        for (String suffix : new String[] { ".actionbefore", ".action", ".action2", "" })
        {
            for (String[] action : actions)
            {
                boolean matches = suffix.length() == 0 ? action[0].indexOf(".action") < 0 : action[0].endsWith(suffix);
                if (matches)
                    sorted.add(action);
            }
        }
        for (String[] action : sorted)
        {
            System.out.println("  action " + action[0] + " = " + action[1]);
            log.append(log.length() == 0 ? "" : ", ").append(action[0]).append("=").append(action[1]);
            String id = action[0].indexOf(".action") > 0 ? action[0].substring(0, action[0].lastIndexOf(".action")) : action[0];
            String method = action[1] == null ? "" : action[1].trim();
            if (method.indexOf('(') >= 0)
                method = method.substring(0, method.indexOf('(')).trim();
            if ("close".equals(method))
            {
                Element element = findById(page.getDocumentElement(), id);
                if (element != null && element.getParentNode() instanceof Element)
                {
                    element.getParentNode().removeChild(element);
                    System.out.println("  closed " + id);
                }
            }
        }
        Element serverlog = findById(page.getDocumentElement(), "serverlog");
        if (serverlog != null && log.length() > 0)
            serverlog.setAttribute("text", log.toString());
    }

    /** Long values (hex data) are cut for printing. */
    static String shorten(String value)
    {
        return value != null && value.length() > 200 ? value.substring(0, 200) + "... (" + value.length() + " chars)" : value;
    }

    static String valueAttribute(Element element)
    {
        String tag = element.getTagName().toUpperCase();
        if ("SIZEABLEPANE".equals(tag))
            return "horizontal".equals(element.getAttribute("orientation")) ? "width" : "height";
        String result = s_valueAttributes.get(tag);
        return result == null ? "text" : result;
    }

    static Element findById(Element element, String id)
    {
        if (id.equals(element.getAttribute("id")))
            return element;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child instanceof Element)
            {
                Element result = findById((Element) child, id);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    static List<Element> findAll(Element root, String tag)
    {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
            result.add((Element) nodes.item(i));
        return result;
    }

    static String serialize(Element element) throws Exception
    {
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }
}
