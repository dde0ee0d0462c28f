package org.daltenia.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.page.PageBrowser;

/**
 * Test helper: runs the stand-in server (stubs/java/standin) on a loopback port with the test pages
 * of src/test/pages, and opens pages in the client as a user does, through PageBrowser.main.
 */
public class ClientTestSupport
{
    static String s_server;

    /** "http://localhost:PORT" of the stand-in server, started once per test JVM. */
    public static synchronized String server() throws Exception
    {
        if (s_server == null)
        {
            int port;
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
            standin.StandInServer.main(new String[] { "" + port, "demo", "src/test/pages", "stubs/web" });
            s_server = "http://localhost:" + port;
        }
        return s_server;
    }

    /** Starts PageBrowser with /demo/faces/NAME.jsp and returns the new page once its content is built. */
    public static Page openPage(String name, String... params) throws Exception
    {
        return openPageAt(server(), "/demo/faces/" + name + ".jsp", params);
    }

    /**
     * Starts PageBrowser.main with any server (e.g. "replay://...") and address (query parameters
     * included) and returns the new page once its content is built.
     */
    public static Page openPageAt(String urlServer, String urlAddress, String... params) throws Exception
    {
        Set<Page> before = new HashSet<Page>(Page.getPageInstances());
        String[] args = new String[params.length + 2];
        args[0] = urlServer;
        args[1] = urlAddress;
        System.arraycopy(params, 0, args, 2, params.length);
        PageBrowser.main(args);
        return newPage(before);
    }

    /** Waits for a page that is not among the given ones and returns it once its content is built. */
    public static Page newPage(Set<Page> before) throws Exception
    {
        return waitFor(() ->
        {
            for (Page page : Page.getPageInstances())
                if (!before.contains(page) && page.getPageRoot() != null)
                    return page;
            return null;
        });
    }

    /** Polls the condition on the event thread until it gives a non-null, non-false value (15 s at most). */
    public static <T> T waitFor(Callable<T> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (true)
        {
            T result = onEdt(condition);
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(50);
        }
    }

    /** Runs the callable on the event thread and returns its result. */
    public static <T> T onEdt(Callable<T> callable) throws Exception
    {
        if (SwingUtilities.isEventDispatchThread())
            return callable.call();
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                result.set(callable.call());
            }
            catch (Exception e)
            {
                error.set(e);
            }
        });
        if (error.get() != null)
            throw error.get();
        return result.get();
    }

    /** Text of the page's serverlog label (the stand-in's log of the last request); "" while empty. */
    public static String serverlog(Page page) throws Exception
    {
        return onEdt(() ->
        {
            String text = find(element(page, "serverlog").getComponent(), JLabel.class).getText();
            return text == null ? "" : text;
        });
    }

    /** Waits until the page's serverlog shows the text, and returns the log. */
    public static String serverlog(Page page, String expected) throws Exception
    {
        try
        {
            return waitFor(() ->
            {
                String text = serverlog(page);
                return text.contains(expected) ? text : null;
            });
        }
        catch (AssertionError e)
        {
            throw new AssertionError("serverlog without " + expected + ": " + serverlog(page));
        }
    }

    /** The element with the id below the page root. */
    public static PageElement element(Page page, String id) throws Exception
    {
        return onEdt(() -> page.getPageRoot().findPageElementById(id));
    }

    /** Gives the component the keyboard focus, as a user's click or TAB does, and waits until it has it. */
    public static void focus(Component c) throws Exception
    {
        waitFor(() ->
        {
            if (c.isFocusOwner())
                return true;
            c.requestFocus();
            return false;
        });
    }

    /** A left mouse click in the middle of the component, as press, release and click events (on the event thread). */
    public static void click(Component c)
    {
        int x = c.getWidth() / 2, y = c.getHeight() / 2;
        long now = System.currentTimeMillis();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** The first component of the type inside the container, depth first. */
    public static <T extends Component> T find(Component c, Class<T> type)
    {
        return find(c, type, found -> true);
    }

    /** The first component of the type that meets the condition inside the container, depth first. */
    public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> condition)
    {
        if (type.isInstance(c) && condition.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                T found = find(child, type, condition);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first button with the text inside the container. */
    public static AbstractButton button(Component c, String text)
    {
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }
}
