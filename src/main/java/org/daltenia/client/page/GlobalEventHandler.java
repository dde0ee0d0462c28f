/*
 * Keeps process-wide static state fed by one AWT event listener that createInstance registers for
 * mouse, key and focus events. It records the modifier flags of each input event and the
 * component, button, screen position and time of the last mouse press, and it scrolls newly
 * focused components into view. Other code reads the state through static getters, can feed extra
 * events through explicitlyPassEvent and can suspend the scrolling with a nesting counter. destroy
 * removes the listener, after which createInstance may register a new one.
 */
package org.daltenia.client.page;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.daltenia.client.util.log.CLog;

/**
 * Watches all mouse, key and focus events of the application: keeps the state of the modifier
 * keys and the data of the last mouse click, and scrolls a component that gets the focus into the
 * visible area of its scroll pane.
 */
public class GlobalEventHandler
{
    static AWTEventListener s_listener;

    static boolean s_shiftKeyIsPressed = false;

    static boolean s_controlKeyIsPressed = false;

    static boolean s_altKeyIsPressed = false;

    static Component s_lastClickComponent = null;

    static Component s_lastSinglePressedComponent = null;

    static int s_lastClickButton = -1;

    static int s_lastClickScreenLocationX = -1;

    static int s_lastClickScreenLocationY = -1;

    static long s_lastClickTimestamp = 0;

    /**
     * Nesting depth of blockEnsureComponentVisibility calls; scrolling runs only while it is 0.
     */
    static int s_blockEnsureComponentVisibilityCounter = 0;

    /**
     * Registers the handler at the toolkit (once).
     */
    public static synchronized void createInstance()
    {
        // The synchronized check of the static listener means repeated calls register only one
        // listener.
        if (s_listener != null)
            return;
        s_listener = new AWTEventListener()
        {
            public void eventDispatched(AWTEvent event)
            {
                processEvent(event);
            }
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(s_listener,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK);
    }

    public static synchronized void destroy()
    {
        if (s_listener == null)
            return;
        Toolkit.getDefaultToolkit().removeAWTEventListener(s_listener);
        s_listener = null;
    }

    /**
     * Processes an event that the handler may not have seen (e.g. one re-dispatched by an
     * element).
     */
    public static void explicitlyPassEvent(AWTEvent event)
    {
        processEvent(event);
    }

    static void processEvent(AWTEvent event)
    {
        try
        {
            if (event instanceof InputEvent)
            {
                InputEvent ie = (InputEvent) event;
                // Every input event, mouse as well as key, overwrites all three flags from its own
                // modifier state, so they reflect the last input event seen.
                s_shiftKeyIsPressed = ie.isShiftDown();
                s_controlKeyIsPressed = ie.isControlDown();
                s_altKeyIsPressed = ie.isAltDown();
            }
            if (event instanceof MouseEvent && event.getID() == MouseEvent.MOUSE_PRESSED)
            {
                MouseEvent me = (MouseEvent) event;
                s_lastClickComponent = me.getComponent();
                s_lastClickButton = me.getButton();
                s_lastClickScreenLocationX = me.getXOnScreen();
                s_lastClickScreenLocationY = me.getYOnScreen();
                s_lastClickTimestamp = System.currentTimeMillis();
                // A press with click count 2 or more leaves the field unchanged, so during a
                // double click it still names the component of the first press.
                if (me.getClickCount() <= 1)
                    s_lastSinglePressedComponent = me.getComponent();
            }
            // Temporary focus changes, such as those when the window loses activation, are
            // ignored; only a permanent focus gain scrolls.
            if (event.getID() == FocusEvent.FOCUS_GAINED && !((FocusEvent) event).isTemporary())
            {
                ensureComponentVisibility(((FocusEvent) event).getComponent());
            }
        }
        catch (Throwable t)
        {
            // Any Throwable is logged as a warning and not rethrown, so a failure here does not
            // propagate into the dispatch of the event.
            CLog.L.log(CLog.LL_WAR, "Problem in global event processing", t);
        }
    }

    private static void ensureComponentVisibility(Component c)
    {
        if (s_blockEnsureComponentVisibilityCounter > 0)
            return;
        // Only Swing components that are showing are scrolled into view.
        if (!(c instanceof JComponent) || !c.isShowing())
            return;
        final JComponent jc = (JComponent) c;
        // Deferred so the scroll runs after the current event is handled. The counter and
        // visibility are checked again because blocking may start, or the component may hide, in
        // between.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                // The rectangle is the component's own bounds in its own coordinates, so the whole
                // component is brought into view where it fits.
                if (s_blockEnsureComponentVisibilityCounter == 0 && jc.isShowing())
                    jc.scrollRectToVisible(new java.awt.Rectangle(0, 0, jc.getWidth(), jc.getHeight()));
            }
        });
    }

    /**
     * Each block must be paired with an unblock; two blocks need two unblocks before scrolling
     * resumes.
     */
    public static void blockEnsureComponentVisibility()
    {
        s_blockEnsureComponentVisibilityCounter++;
    }

    public static void unblockEnsureComponentVisibility()
    {
        // Unblocking at 0 leaves the counter at 0, so an extra unblock cannot cancel a later
        // block.
        if (s_blockEnsureComponentVisibilityCounter > 0)
            s_blockEnsureComponentVisibilityCounter--;
    }

    public static void resetShiftControlAlt(String comment)
    {
        CLog.L.log(CLog.LL_INF, "Resetting shift/control/alt: " + comment);
        // Clears the flags only until the next input event sets them from its modifiers again; the
        // comment goes only to the log.
        s_shiftKeyIsPressed = false;
        s_controlKeyIsPressed = false;
        s_altKeyIsPressed = false;
    }

    public static boolean getShiftKeyIsPressed()
    {
        return s_shiftKeyIsPressed;
    }

    public static void setShiftKeyIsPressed(boolean value)
    {
        s_shiftKeyIsPressed = value;
    }

    public static boolean getControlKeyIsPressed()
    {
        return s_controlKeyIsPressed;
    }

    public static void setControlKeyIsPressed(boolean value)
    {
        s_controlKeyIsPressed = value;
    }

    public static boolean getAltKeyIsPressed()
    {
        return s_altKeyIsPressed;
    }

    public static Component getLastClickComponent()
    {
        return s_lastClickComponent;
    }

    /**
     * @return component of the last press with click count 1 (double clicks are only passed on
     *         for the component that got the first click)
     */
    public static Component getLastSinglePressedComponent()
    {
        return s_lastSinglePressedComponent;
    }

    public static int getLastClickButton()
    {
        return s_lastClickButton;
    }

    public static int getLastClickScreenLocationX()
    {
        return s_lastClickScreenLocationX;
    }

    public static int getLastClickScreenLocationY()
    {
        return s_lastClickScreenLocationY;
    }

    /**
     * @return time of the last mouse press in milliseconds since the epoch
     */
    public static long getLastClickTimestamp()
    {
        return s_lastClickTimestamp;
    }
}
