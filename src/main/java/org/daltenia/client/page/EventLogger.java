/*
 * Records user input to a file, replays such a file through a java.awt.Robot, and keeps an
 * optional log of client messages. startRecording() sets the target files, and logEvent() collects
 * mouse and key events while a target is set. dumpEvents() writes them as semicolon-separated
 * lines, ends with a 9999 line and stops recording. replayDump() reads those lines and starts a
 * chain of DumpLineRunner tasks. Each task idles for a number of passes, replays one line, pauses
 * until the next line's timestamp and schedules its successor. logClientMessage() appends to the
 * file named by either path.
 */
package org.daltenia.client.page;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.FocusManager;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class EventLogger {

    /**
     * Set while dumpEvents() or replayDump() runs; logEvent() drops events meanwhile.
     */
    boolean m_justBlocked = false;
    List<AWTEvent> m_loggedEvents = new ArrayList<AWTEvent>();
    String m_recordFileName = null;
    /**
     * Number of idle re-scheduling passes before each replayed line.
     */
    static int QUEUE_LOOPINDEXSTART = 200;

    /**
     * ------------------------------------------- RECORDING -------------------------------------------
     */

    public void logEvent(AWTEvent p_event) {
        if (m_recordFileName == null)
            return;
        if (m_justBlocked)
            return;
        if (p_event instanceof MouseEvent || p_event instanceof KeyEvent) {
            m_loggedEvents.add(p_event);
        }
    }

    public void startRecording(String p_recordFileName, String p_clientMessagesFileName) {
        // Backslashes become forward slashes; an earlier client-messages file is deleted, and a
        // failed deletion is ignored.
        m_recordFileName = p_recordFileName.replace('\\', '/');
        if (p_clientMessagesFileName != null) {
            m_clientMessagesFileName = p_clientMessagesFileName.replace('\\', '/');
            try {
                FileManager.deleteFile(m_clientMessagesFileName);
            } catch (Throwable t) {
            }
        }
    }

    public void dumpEvents() {
        m_justBlocked = true;
        StringBuffer sb = new StringBuffer();
        for (AWTEvent event : m_loggedEvents) {
            // Only mouse presses and releases are written, but every key event kind is. Formats:
            // mouse "id;when;button;clickCount;x;y", key "id;when;keyCode;charCode", e.g. a left
            // press at 120,45 gives "501;1000;1;1;120;45".
            if (event instanceof MouseEvent && (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_RELEASED)) {
                MouseEvent me = (MouseEvent) event;
                sb.append(me.getID() + ";" + me.getWhen() + ";" + me.getButton() + ";" + me.getClickCount() + ";" + me.getXOnScreen() + ";"
                        + me.getYOnScreen() + "\n");
            } else if (event instanceof KeyEvent) {
                KeyEvent ke = (KeyEvent) event;
                sb.append(ke.getID() + ";" + ke.getWhen() + ";" + ke.getKeyCode() + ";" + ((int) ke.getKeyChar()) + "\n");
            }
        }
        // The 9999 line carries the dump time and makes replay exit the program.
        sb.append("9999;" + System.currentTimeMillis() + "\n");
        FileManager.writeUTF8File(m_recordFileName, sb.toString(), true);
        m_loggedEvents.clear();
        m_justBlocked = false;
        // Clearing the file name ends recording; another startRecording() is needed before events
        // are collected again.
        m_recordFileName = null;
    }

    /**
     * ------------------------------------------- REPLAY -------------------------------------------
     */

    int m_replayIndex;
    List<String> m_replayDump;

    public void replayDump(String p_dumpFileName, String p_clientMessagesFileName) {
        m_justBlocked = true;

        if (p_clientMessagesFileName != null) {
            m_clientMessagesFileName = p_clientMessagesFileName.replace('\\', '/');
            try {
                FileManager.deleteFile(m_clientMessagesFileName);
            } catch (Throwable t) {
            }
        }

        p_dumpFileName = p_dumpFileName.replace('\\', '/');
        try {
            CLog.L.log(CLog.LL_INF, "TEST: processing dump file " + p_dumpFileName);
            String fileContent = FileManager.readUTF8File(p_dumpFileName, true);
            // Tokenizing on newlines skips empty lines, so indexes count only non-empty lines.
            StringTokenizer st = new StringTokenizer(fileContent, "\n");
            m_replayDump = new ArrayList<String>();
            while (st.hasMoreTokens()) {
                m_replayDump.add(st.nextToken());
            }
            m_replayIndex = 0;
            CLog.L.log(CLog.LL_INF, "TEST: Creating robot");
            m_robot = new java.awt.Robot();
            // Only the first runner is scheduled here, so this method returns before replay
            // happens; a failure reading the file or creating the Robot is logged and no replay
            // starts.
            CCSwingUtil.invokeLater(new DumpLineRunner());
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problem during event replace", t);
        }
        m_justBlocked = false;
    }

    /**
     * Shared countdown for the idle passes, reset to the start value after it reaches zero.
     */
    int m_queueLoopIndex = QUEUE_LOOPINDEXSTART;

    Robot m_robot;

    class DumpLineRunner implements Runnable {

        @Override
        public void run() {
            // add little pause
            if (m_queueLoopIndex > 0) {
                m_queueLoopIndex--;
                CCSwingUtil.invokeLater(new DumpLineRunner());
                return;
            } else {
                m_queueLoopIndex = QUEUE_LOOPINDEXSTART;
            }

            try {
                // if no lines left then end
                if (m_replayIndex >= m_replayDump.size())
                    return;

                String line = m_replayDump.get(m_replayIndex);
                CLog.L.log(CLog.LL_INF, "TEST: processing event line " + line);
                System.out.println("TEST: processing event line " + line);
                String[] fields = ValueManager.decodeCSV(line);
                // A line with no fields ends the replay, as no successor is scheduled.
                if (fields.length == 0) {
                    return;
                }
                int id = new Integer(fields[0]).intValue();

                long when = new Long(fields[1]).longValue();

                // The pause is the gap to the next line's timestamp, e.g. 1000 and 1350 give 350
                // ms; it stays 1000 ms for the last line or an unreadable next line, and becomes 1
                // ms if not positive.
                long waitTime = 1000;
                try {
                    String nextLine = m_replayDump.get(m_replayIndex + 1);
                    String[] nextFields = ValueManager.decodeCSV(nextLine);
                    long nextWhen = new Long(nextFields[1]).longValue();
                    waitTime = nextWhen - when;
                } catch (Throwable t) {
                }
                if (waitTime <= 0)
                    waitTime = 1;

                // Ids match AWT's constants: 501 mouse press, 502 mouse release, 401 key press,
                // 402 key release; other ids, such as 400 for typed keys, only advance the index.
                if (id == 501) {
                    CLog.L.log(CLog.LL_INF, "TEST: processing 501 ==> mouse pressed");
                    new Integer(fields[2]).intValue();
                    new Integer(fields[3]).intValue();
                    int x = new Integer(fields[4]).intValue();
                    int y = new Integer(fields[5]).intValue();
                    m_robot.mouseMove(x, y);
                    // The robot presses button 1 at the recorded screen point, whatever button the
                    // line names.
                    m_robot.mousePress(InputEvent.BUTTON1_MASK);
                    Thread.currentThread();
                    Thread.sleep(waitTime);
                } else if (id == 502) {
                    CLog.L.log(CLog.LL_INF, "TEST: processing 501 ==> mouse released");
                    new Integer(fields[2]).intValue();
                    int clickCount = new Integer(fields[3]).intValue();
                    int x = new Integer(fields[4]).intValue();
                    int y = new Integer(fields[5]).intValue();
                    m_robot.mouseMove(x, y);
                    m_robot.mouseRelease(InputEvent.BUTTON1_MASK);
                    // A release with a click count above one is replayed as the release and an 80 ms
                    // pause. Its press is a line of its own.
                    if (clickCount == 1) {
                        CLog.L.log(CLog.LL_INF, "TEST: processing 501 ... (single click)");
                        Thread.currentThread();
                        Thread.sleep(waitTime);
                    } else {
                        Thread.currentThread();
                        Thread.sleep(80);
                        CLog.L.log(CLog.LL_INF, "TEST: processing 501 ... (double click)");
                        Thread.currentThread();
                        Thread.sleep(waitTime);
                    }
                } else if (id == 401) {
                    CLog.L.log(CLog.LL_INF, "TEST: processing 401 ==> key pressed");
                    int keyCode = new Integer(fields[2]).intValue();
                    int character = new Integer(fields[3]).intValue();
                    CLog.L.log(CLog.LL_INF, "TEST: processing 401 ... character: " + character);
                    // A non-zero key code goes through the robot; a zero code is replayed as
                    // pressed, typed and released events dispatched straight to the focus owner
                    // with the recorded character.
                    if (keyCode != 0) {
                        CLog.L.log(CLog.LL_INF, "TEST: processing 401 ... processing is done through Robot");
                        m_robot.keyPress(keyCode);
                    } else {
                        CLog.L.log(CLog.LL_INF, "TEST: processing 401 ... processing is done through event dispatching (focus owner)");
                        int mask = 0;
                        Component c = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                        try {
                            // A failure creating or dispatching one synthetic event, e.g. with no
                            // focus owner, is ignored and the next is still tried.
                            KeyEvent event = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mask, keyCode, (char) character);
                            c.dispatchEvent(event);
                        } catch (Throwable t) {
                        }
                        try {
                            KeyEvent event = new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), mask, 0, (char) character);
                            c.dispatchEvent(event);
                        } catch (Throwable t) {
                        }
                        Thread.currentThread();
                        Thread.sleep(waitTime);
                        try {
                            KeyEvent event = new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), mask, keyCode, (char) character);
                            c.dispatchEvent(event);
                        } catch (Throwable t) {
                        }
                    }
                    // For a zero key code this follows the sleep between typed and released, so
                    // the line waits twice the gap.
                    Thread.currentThread();
                    Thread.sleep(waitTime);
                } else if (id == 402) {
                    CLog.L.log(CLog.LL_INF, "TEST: processing 402 ==> key released");
                    int keyCode = new Integer(fields[2]).intValue();
                    // A zero key code was already released by its press line's synthetic events,
                    // so nothing is sent.
                    if (keyCode != 0) {
                        CLog.L.log(CLog.LL_INF, "TEST: processing 402 ... processing is fone through Robot");
                        m_robot.keyRelease(keyCode);
                    } else {
                        CLog.L.log(CLog.LL_INF, "TEST: processing 402 ... processing was alread done by event");
                    }
                    Thread.currentThread();
                    Thread.sleep(waitTime);
                } else if (id == 9999) {
                    System.out.println("TEST: now exiting");
                    // The terminator line ends the whole JVM.
                    System.exit(0);
                }
                m_replayIndex++;

                // The successor is scheduled only after this line succeeded, so any exception,
                // logged below, stops the replay here.
                CCSwingUtil.invokeLater(new DumpLineRunner());
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Error during dump line execution", t);
            }

        }

    }

    /**
     * ------------------------------------------- CLIENT MESSAGES -------------------------------------------
     */
    String m_clientMessagesFileName = null;

    public void logClientMessage(String message) {
        CLog.L.log(CLog.LL_INF, "Client message: " + message);
        // Messages always go to the log; they reach the file only after startRecording() or
        // replayDump() named one.
        if (m_clientMessagesFileName != null) {
            FileManager.appendUTF8ToFile(m_clientMessagesFileName, message, false);
        }

    }
}
