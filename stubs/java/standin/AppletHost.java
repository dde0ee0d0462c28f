/*
 * Stand-in for the host of PageApplet (a browser's Java plug-in, which can't be had): it does the
 * host's part and no more, an AppletStub with the code base and the applet tag's parameters, then
 * init() and start() inside a frame.
 * Start: java -cp <classes> standin.AppletHost <codebase, e.g. http://localhost:8080/demo/> <page, e.g. faces/hello.jsp> [name=value ...]
 */
package standin;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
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
        start(codeBase, params, null);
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
