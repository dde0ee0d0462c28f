/*
 * Filters mouse and key input around periods in which the client is blocked. block() and release()
 * bracket a period and record its start and end in milliseconds. checkIfEventCanBeProcessed()
 * decides for each event. Modifier keys, switched-off blocking and harmless mouse events pass
 * first. While blocked, all other mouse and key events are rejected; once released, only those
 * whose timestamps fall into the last period are. consumeQueuedEvents() applies that decision to
 * everything already waiting in the system event queue, dropping rejected events and re-posting
 * the rest. One shared instance and a static switch-off counter hold the state.
 */
package org.daltenia.client.page;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

import org.daltenia.client.util.log.CLog;

/**
 * Blocks mouse and key events between "block" and "release", and afterwards still rejects events whose timestamps fall
 * into the blocked period.
 * 
 * consumeQueuedEvents() walks through the Java event queue, removes the events that must not be processed and re-posts
 * the others.
 */
public class EventBlocker {

    static EventBlocker s_instance;

    /**
     * Posts a stored event back onto its queue when run, letting consumeQueuedEvents() defer the
     * re-post until after its walk.
     */
    class AWTEventPoster implements Runnable {
        EventQueue i_queue;
        AWTEvent i_event;

        public AWTEventPoster(EventQueue queue, AWTEvent event) {
            i_queue = queue;
            i_event = event;
        }

        public void run() {
            i_queue.postEvent(i_event);
        }
    }

    /**
     * Milliseconds added to the block start in block(); the key-event test subtracts them again,
     * so only mouse events get this grace after blocking begins.
     */
    static long TOLERANCE = 50;
    /**
     * Extra mouse grace in milliseconds, used only when the block began right after a click and
     * the event lies on or over the clicked component.
     */
    static long TOLERANCE_ADDMOUSE = 500;
    /**
     * Nesting counter shared by all callers: while it is above zero every event passes, so each
     * switchOffBlocking() needs its own switchOnBlocking() before blocking works again.
     */
    static int s_switchedOffCounter = 0;

    public static EventBlocker createInstance() {
        return getInstance();
    }

    public static EventBlocker getInstance() {
        if (s_instance == null) {
            s_instance = new EventBlocker();
        }
        return s_instance;
    }

    public static void switchOffBlocking(String p_comment) {
        CLog.L.log(CLog.LL_INF, "Event blocking is switched off: " + p_comment);
        s_switchedOffCounter++;
        CLog.L.log(CLog.LL_INF, "Switched off counter          : " + s_switchedOffCounter);
    }

    public static void switchOnBlocking(String p_comment) {
        CLog.L.log(CLog.LL_INF, "Event blocking is switched on: " + p_comment);
        s_switchedOffCounter--;
        CLog.L.log(CLog.LL_INF, "Switched off counter         : " + s_switchedOffCounter);
    }

    /**
     * While true, an active block is treated as released, and only the timestamp test against the
     * previous period applies.
     */
    boolean m_blockedTemporarilyOverridden = false;
    boolean m_blocked = false;
    long m_releaseTimeStamp = 0;
    long m_blockTimeStamp = 0;
    /**
     * Set by block() when a click preceded it by under 25 ms; the component is that click's
     * target.
     */
    boolean m_blockWasCausedByMouseClick = false;
    Component m_blockMouseClickComponent = null;

    public void block() {
        if (m_blocked)
            return;
        CLog.L.log(CLog.LL_INF, "Event queue: >>> BLOCK");
        m_blocked = true;
        m_blockTimeStamp = System.currentTimeMillis();
        // Example: a click at 990 and a block at 1000 differ by 10, under 25, so the block counts
        // as caused by that click.
        if (m_blockTimeStamp - GlobalEventHandler.getLastClickTimestamp() < 25) {
            m_blockWasCausedByMouseClick = true;
            m_blockMouseClickComponent = GlobalEventHandler.getLastClickComponent();
        } else {
            m_blockWasCausedByMouseClick = false;
            m_blockMouseClickComponent = null;
        }
        // With a block at 1000 the stored start becomes 1050.
        m_blockTimeStamp += TOLERANCE;
    }

    public void release() {
        if (!m_blocked)
            return;
        CLog.L.log(CLog.LL_INF, "Event queue: >>> RELEASE");
        // Until a later release replaces it, this bounds the period that the timestamp tests still
        // reject.
        m_releaseTimeStamp = new Date().getTime();
        CLog.L.log(CLog.LL_INF, "Event queue: >>> setting new releaseTimeStamp = " + m_releaseTimeStamp);
        m_blocked = false;
    }

    public void overrideBlockedTemporarilyBegin() {
        m_blockedTemporarilyOverridden = true;
    }

    public void overrideBlockedTemporarilyEnd() {
        m_blockedTemporarilyOverridden = false;
    }

    /**
     * Returns true if the event may be dispatched; the first test that decides wins, in the order
     * modifier keys, switch-off counter, mouse event type, block state.
     */
    public boolean checkIfEventCanBeProcessed(AWTEvent p_event) {

        if (p_event instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) p_event;
            CLog.L.log(
                    CLog.LL_INF,
                    "EventBlocker: KeyEvent " + ke.getID() + "/" + ke.getWhen() + " " + m_blocked + "/"
                            + m_blockTimeStamp + "/" + m_releaseTimeStamp);
        }

        // do NOT block alt/control/shift keys
        if (p_event instanceof KeyEvent) {
            KeyEvent ke = (KeyEvent) p_event;
            if (ke.getKeyCode() == KeyEvent.VK_ALT || ke.getKeyCode() == KeyEvent.VK_CONTROL || ke.getKeyCode() == KeyEvent.VK_SHIFT) {
                return true;
            }
        }
        // check if blocking is switched off
        if (s_switchedOffCounter > 0) {
            return true;
        }

        // single releases/clicks and all mouse events other than press/release/click/wheel pass
        if (p_event instanceof MouseEvent) {
            MouseEvent me = (MouseEvent) p_event;
            // A single-click release or click passes even while blocked, but its press does not.
            if (me.getID() == MouseEvent.MOUSE_RELEASED && me.getClickCount() == 1) {
                return true;
            }
            if (me.getID() == MouseEvent.MOUSE_CLICKED && me.getClickCount() == 1) {
                return true;
            }
            if (me.getID() != MouseEvent.MOUSE_PRESSED && me.getID() != MouseEvent.MOUSE_CLICKED && me.getID() != MouseEvent.MOUSE_RELEASED
                    && me.getID() != MouseEvent.MOUSE_WHEEL) {
                return true;
            }

        }
        // check if anything is blocked
        if (!m_blocked || m_blockedTemporarilyOverridden) {
            // reject events whose timestamps fall into the last blocked period
            if (p_event instanceof MouseEvent) {
                MouseEvent mouseEvent = (MouseEvent) p_event;
                // Grace is 500 ms only if the block followed a click and the event is on that
                // component or inside its screen bounds, otherwise 0; if the bounds can't be read,
                // it stays 500.
                long toleranceAdditionalMouseEvent = TOLERANCE_ADDMOUSE;
                if (!m_blockWasCausedByMouseClick) {
                    toleranceAdditionalMouseEvent = 0;
                } else if (mouseEvent.getComponent() != m_blockMouseClickComponent) {
                    try {
                        Point p = m_blockMouseClickComponent.getLocationOnScreen();
                        if (p.getX() > mouseEvent.getXOnScreen() || p.getX() + m_blockMouseClickComponent.getWidth() < mouseEvent.getXOnScreen()
                                || p.getY() > mouseEvent.getYOnScreen()
                                || p.getY() + m_blockMouseClickComponent.getHeight() < mouseEvent.getYOnScreen()) {
                            toleranceAdditionalMouseEvent = 0;
                        }
                    } catch (Throwable t) {
                        // ignored: the component's location may not be available
                    }
                }
                // Example: block at 1000 (stored 1050), release at 3000. An event at 1500 on the
                // clicked component passes, as 1500 is not above 1550, but elsewhere it is
                // rejected, as 1500 is above 1050.
                if ((mouseEvent.getWhen()) < m_releaseTimeStamp && (mouseEvent.getWhen()) > (m_blockTimeStamp + toleranceAdditionalMouseEvent)) {
                    CLog.L.log(CLog.LL_DBG, "Event queue: !!! Blocked event (WHEN): " + p_event.getID() + "//" + m_releaseTimeStamp + "//"
                            + m_blockTimeStamp + "//" + mouseEvent.getWhen() + " // " + p_event.getClass().getName());
                    return false;
                }
            }
            if (p_event instanceof KeyEvent) {
                // Key events use the unshifted start: with the same block at 1000, a key event at
                // 1020 is rejected.
                if ((((KeyEvent) p_event).getWhen()) < m_releaseTimeStamp
                        && (((KeyEvent) p_event).getWhen()) > ((m_blockTimeStamp) - TOLERANCE)) {
                    CLog.L.log(CLog.LL_DBG, "Event queue: !!! Blocked event (WHEN): " + p_event.getID() + "//" + m_releaseTimeStamp + "//"
                            + m_blockTimeStamp + "//" + ((KeyEvent) p_event).getWhen() + " // " + p_event.getClass().getName());
                    return false;
                }
            }
            return true;
        }

        if (p_event instanceof MouseEvent || p_event instanceof KeyEvent) {
            CLog.L.log(CLog.LL_INF, "Event queue: !!! Blocked event: " + p_event.getID() + " // " + p_event.getClass().getName() + " // "
                    + p_event.getSource());
            return false;
        }

        return true;

    }

    /**
     * Only events queued before this call are examined; rejected ones are removed, accepted ones
     * are removed and re-posted in the order taken.
     */
    public void consumeQueuedEvents() {
        CLog.L.log(CLog.LL_INF, "Consuming events that were queued during server communication - begin");
        EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // A no-op marker at the queue's tail; reaching it ends the walk, so re-posted events,
        // which land behind it, are not examined again.
        final InvocationEvent finisherEvent = new InvocationEvent(Toolkit.getDefaultToolkit(), new Runnable() {

            public void run() {
            }

        });
        q.postEvent(finisherEvent);
        while (true) {
            AWTEvent e = q.peekEvent();
            if (e == null)
                break;
            if (e == finisherEvent) {
                break;
            }
            boolean canBeProcessed = checkIfEventCanBeProcessed(e);
            // delete event from queue
            if (!canBeProcessed) {
                try {
                    CLog.L.log(CLog.LL_INF, "###########");
                    CLog.L.log(CLog.LL_INF, "###########");
                    CLog.L.log(CLog.LL_INF, "###########");
                    CLog.L.log(CLog.LL_INF, "########### Consuming event: " + e.getID() + " / " + e.getClass().getSimpleName());
                    if (e instanceof MouseEvent) {
                        MouseEvent me = (MouseEvent) e;
                        CLog.L.log(CLog.LL_INF, "########### Mouse event details: " + me.getID() + "/" + me.getClass().getSimpleName() + "/"
                                + me.getClickCount());
                    }
                    CLog.L.log(CLog.LL_INF, "###########");
                    CLog.L.log(CLog.LL_INF, "###########");
                    CLog.L.log(CLog.LL_INF, "###########");
                    q.getNextEvent();
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_ERR, "", t);
                    // A failure ends the walk and leaves the remaining events queued.
                    break;
                }
            } else {
                // delete event from queue and re-add it
                try {
                    q.getNextEvent();
                    EventQueue.invokeLater(new AWTEventPoster(q, e));
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_ERR, "", t);
                    break;
                }
            }
        }
        CLog.L.log(CLog.LL_INF, "Consuming events that were queued during server communication -end");
    }

}
