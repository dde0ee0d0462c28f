package org.daltenia.client.page;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

import org.daltenia.client.util.log.CLog;

/**
 * Event queue of UI tests: passes every dispatched event to its EventLogger (which records mouse
 * and key events while recording) and dispatches it normally. The logger also replays recorded
 * files.
 */
public class RecordingEventQueue extends EventQueue
{
    static RecordingEventQueue s_currentInstance;

    EventLogger m_eventLogger = new EventLogger();

    /**
     * Creates the queue and pushes it onto the system event queue (once).
     */
    public static synchronized void createAndActivateInstance()
    {
        if (s_currentInstance != null)
            return;
        CLog.L.log(CLog.LL_INF, "Activating recording event queue");
        s_currentInstance = new RecordingEventQueue();
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(s_currentInstance);
    }

    public static RecordingEventQueue getCurrentInstance()
    {
        return s_currentInstance;
    }

    public EventLogger getEventLogger()
    {
        return m_eventLogger;
    }

    @Override
    protected void dispatchEvent(AWTEvent event)
    {
        m_eventLogger.logEvent(event);
        super.dispatchEvent(event);
    }
}
