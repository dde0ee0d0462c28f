/*
 * Stand-in for the host of PageApplet (a browser's Java plug-in, which can't be had): it does the
 * host's part and no more, an AppletStub with the code base and the applet tag's parameters and a
 * small applet context, then init() and start() inside a frame. The browser that would show the
 * context's documents can't be had either: showDocument prints the URL and the target.
 * Start: java -cp <classes> standin.AppletHost <codebase, e.g. http://localhost:8080/demo/> <page, e.g. faces/hello.jsp> [name=value ...]
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

import org.daltenia.client.page.PageApplet;

public class AppletHost
{
    public static void main(String[] i_args) throws Exception
    {
        URL codeBase = new URL(i_args[0]);
        Map<String, String> params = new HashMap<String, String>();
        params.put("page", i_args[1]);
        for (int i = 2; i < i_args.length; i++)
        {
            int eq = i_args[i].indexOf('=');
            if (eq > 0)
                params.put(i_args[i].substring(0, eq), i_args[i].substring(eq + 1));
        }
        HostContext context = new HostContext();
        context.m_name = params.get("name");
        context.m_applet = start(codeBase, params, context);
    }

    /** The browser's applet context for the one hosted applet; documents and status are printed, as no browser shows them. */
    static class HostContext implements AppletContext
    {
        Applet m_applet;

        String m_name;

        Map<String, InputStream> m_streams = new HashMap<String, InputStream>();

        public AudioClip getAudioClip(URL url)
        {
            return Applet.newAudioClip(url);
        }

        public Image getImage(URL url)
        {
            return Toolkit.getDefaultToolkit().getImage(url);
        }

        /** The hosted applet when the name is its tag's "name" parameter. */
        public Applet getApplet(String name)
        {
            return name != null && name.equals(m_name) ? m_applet : null;
        }

        public Enumeration<Applet> getApplets()
        {
            return Collections.enumeration(Collections.singletonList(m_applet));
        }

        public void showDocument(URL url)
        {
            showDocument(url, "_self");
        }

        public void showDocument(URL url, String target)
        {
            System.out.println("[showDocument] " + url + " target " + target);
        }

        public void showStatus(String status)
        {
            System.out.println("[showStatus] " + status);
        }

        /** A null stream removes the key. */
        public void setStream(String key, InputStream stream)
        {
            if (stream == null)
                m_streams.remove(key);
            else
                m_streams.put(key, stream);
        }

        public InputStream getStream(String key)
        {
            return m_streams.get(key);
        }

        public Iterator<String> getStreamKeys()
        {
            return m_streams.keySet().iterator();
        }
    }

    /** Shows a PageApplet in a frame with the code base, the tag's parameters and the context (null: none), then init and start. */
    public static PageApplet start(final URL codeBase, final Map<String, String> params, final AppletContext context)
    {
        PageApplet applet = new PageApplet();
        applet.setStub(new AppletStub()
        {
            public boolean isActive()
            {
                return true;
            }

            public URL getDocumentBase()
            {
                return codeBase;
            }

            public URL getCodeBase()
            {
                return codeBase;
            }

            public String getParameter(String name)
            {
                return params.get(name);
            }

            public AppletContext getAppletContext()
            {
                return context;
            }

            public void appletResize(int width, int height)
            {
            }
        });
        JFrame frame = new JFrame("PageApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(1024, 768);
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }
}
