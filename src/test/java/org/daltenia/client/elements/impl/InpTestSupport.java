package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import org.daltenia.client.page.Page;

/** Small user actions for the tests of the input, text, label, button and link elements. */
class InpTestSupport
{
    /** The first component of the type inside the element's component. */
    static <T extends Component> T comp(Page page, String id, Class<T> type) throws Exception
    {
        return onEdt(() -> find(element(page, id).getComponent(), type));
    }

    /** Focuses the text component and replaces its text, as a user selecting all and typing does. */
    static void type(JTextComponent text, String value) throws Exception
    {
        focus(text);
        run(() -> text.setText(value));
    }

    /** Runs the action on the event thread and waits for it. */
    static void run(Runnable action) throws Exception
    {
        onEdt(() ->
        {
            action.run();
            return null;
        });
    }

    /** Key press and release on the component (the component has the focus). */
    static void key(Component c, int keyCode) throws Exception
    {
        run(() ->
        {
            long now = System.currentTimeMillis();
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, now, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** Waits for a showing component of the type in any window (popups included) that the condition accepts. */
    static <T extends Component> T showing(Class<T> type, Predicate<T> condition) throws Exception
    {
        return waitFor(() ->
        {
            for (Window w : Window.getWindows())
            {
                T found = findShowing(w, type, condition);
                if (found != null)
                    return found;
            }
            return null;
        });
    }

    static <T extends Component> T findShowing(Component c, Class<T> type, Predicate<T> condition)
    {
        if (!c.isShowing())
            return null;
        if (type.isInstance(c) && condition.test(type.cast(c)))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                T found = findShowing(child, type, condition);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** True if the component lies inside a component of the type. */
    static boolean isIn(Component c, Class<?> type)
    {
        for (Component p = c; p != null; p = p.getParent())
            if (type.isInstance(p))
                return true;
        return false;
    }

    /** Focus to the page's send button and a click on it; the serverlog's text once the request is answered. */
    static String send(Page page) throws Exception
    {
        AbstractButton send = comp(page, "send", AbstractButton.class);
        focus(send);
        run(() -> click(send));
        return serverlog(page, "send.action");
    }

}
