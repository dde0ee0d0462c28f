package org.daltenia.client.elements.impl;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleControlSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * The ActiveX component is an embedded ActiveX control from Windows. It is all
 * wrapped inside SWT (so, a huge amount of code).
 */
public class ACTIVEXElement extends PageElementColumn {
    /**
     * default duration (in ms) for start/stop delays and for sleeping before disposal
     */
    public static int ACTIVEX_SLEEP_DURATION = 250;

    /**
     * Marks the next server call as autotriggered.
     */
    public class SetAutoTriggerRunnable implements Runnable {
        /**
         * Registered as dirty information, so it travels with the next server call as
         * "<id>.autotriggered".
         */
        public void run() {
            CLog.L.log(CLog.LL_INF, "Setting autotriggered to true");
            getPage().registerDirtyInformation(getId() + ".autotriggered", "true", true, null);
        }
    }

    class MyComponentListener extends DefaultComponentListener {
        public void componentResized(ComponentEvent e) {
            // Resizing the panel moves the canvas at once and queues the matching SWT resize for
            // the SWT thread.
            sizeContent();
        }

        public void componentShown(ComponentEvent e) {
            sizeContent();
        }

        public void componentHidden(ComponentEvent e) {
            super.componentHidden(e);
        }
    }

    class MyCanvasListener extends DefaultComponentListener {
        boolean i_threadStarted = false;

        public void componentResized(ComponentEvent e) {
            // Only the first resize starts the SWT thread. By then the canvas sits inside the
            // panel with a real size, which setup copies to the shell and frame.
            if (i_threadStarted) {
                /**
                 * Never take into account componentResized another time => we
                 * start the create-process once, and the whole component is
                 * then handled full by the thread
                 */
                return;
            }
            CLog.L.log(CLog.LL_INF, "Canvas is resized first time ==> start ActiveX");
            /**
             * Now positioning has happened (the canvas is inside the panel,
             * there is size which fits the panel). In this moment the SWT
             * processing will start
             */
            i_threadStarted = true;
            // The SWT thread owns the Display it creates, so every SWT and OLE call must then come
            // from that thread. Other threads only set flags and queue work.
            try {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            createAndRunSWT();
                        } catch (Throwable t) {
                            CLog.L.log(CLog.LL_WAR, "Exception when opening activex component: " + t.toString(), t);
                            // Set before destroyExecute so the waiting loop below stops even
                            // though setup failed.
                            m_ACTIVEXIsBuilt = true;
                            destroyExecute();
                        }
                    }
                }).start();                
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Problems when starting ActiveX", t);
                m_SWTIsJustProcessing(false, "Problem in CanvasListenr");
                m_oleControlSite = null; // avoids problems when ActiveX is artificially destroyed
                m_ACTIVEXIsBuilt = true; // ends the waiting loop below
            }
            // method freezing until ActiveX is finished in starting
            CLog.L.log(CLog.LL_INF, "Wating for ActiveX to be created...");
            // This runs on the AWT event thread, which stays blocked until m_ACTIVEXIsBuilt turns
            // true.
            int counter = 0;
            while (!m_ACTIVEXIsBuilt) {
                CLog.L.log(CLog.LL_INF, "...waiting... (" + counter + ")");
                try {
                    Thread.currentThread();
                    Thread.sleep(100);
                } catch (Throwable t) {
                }
                // The timeout hits once counter passes 200, that is, after about 202 sleeps of 100
                // ms, roughly 20 s. Setting the flag ends the loop.
                if (counter > 200) {
                    // safety precaution in order to avoid that a thread could get stuck forever
                    CLog.L.log(CLog.LL_INF, "Wating timed out - message to user is shown");
                    outputMessageToUser("....timeout occurred, when waiting for ActiveX component ("
                            + m_progid + " to show up.");
                    m_ACTIVEXIsBuilt = true;
                    m_oleControlSite = null; // avoids problems when ActiveX is artificially destroyed
                }
                counter++;
            }
            CLog.L.log(CLog.LL_INF, "FINISHED - Wating for ActiveX to be created...");
            // A null control site here means setup failed, timed out or produced no control. That
            // includes an empty progid, which also leaves it null.
            if (m_oleControlSite == null) {
                /**
                 * Only if the ole control site is still null, the error message
                 * would be shown - the thread called asynchronously during
                 * first re-sizing might in the meantime have finished
                 */
                if (m_messageonerror != null) {
                    outputMessageToUser(m_messageonerror);
                }
            }
        }
    }

    /**
     * Shows a modal dialog over the panel. When called from the canvas listener, it blocks that
     * thread until the user closes it.
     */
    private void outputMessageToUser(String text) {
        JTextArea textArea = new JTextArea(text);
        textArea.setLineWrap(true);
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400, 200));
        CLog.L.log(CLog.LL_INF, "Mesage to user: " + text);
        JOptionPane.showMessageDialog(m_panel, scrollPane);
    }

    /**
     * i_commandcallback stays null until it is filled from m_commandcallback, which happens when
     * the entry is queued.
     */
    class ActiveXCommandInfo {
        String i_command;

        Boolean i_commandcallback;
    }

    class MyPanel extends Panel implements IAlignableInsideRow {

        /**
         * A minimum size of 0,0 lets the surrounding layout shrink the panel freely.
         */
        public Dimension getMinimumSize() {
            // panel minsize is 0,0
            return new Dimension(0, 0);
        }

        int m_rowAlignmentY = 0;

        public int getRowAlignmentY() {
            return m_rowAlignmentY;
        }

        public void setRowAlignmentY(int value) {
            m_rowAlignmentY = value;
        }
    }

    /**
     * The progId for starting a activex component.
     */
    String m_progid;

    /**
     * Optional init command how to initialize an activex component - the command
     * is executed after the component is built up
     */
    String m_initcommand;

    /**
     * Property interest for the component - the listed values are sent back
     * when the server is called. The string is a straight CSV list of the
     * get/method statements which are requested.
     * <p>
     * A property is retrieved through "get(parameter)" and a method is invoked
     * through "method(parameter[,parameter])".
     * <p>
     * The value is sent back as an activex command in "id.actionbefore".
     */
    String m_propertyinterest;

    /**
     * Duration for starting the ActiveX component
     */
    int m_startdelay = ACTIVEX_SLEEP_DURATION;

    /**
     * Duration for stopping the ActiveX component
     */
    int m_stopdelay = ACTIVEX_SLEEP_DURATION;

    /**
     * flag that the canvas shall trigger a back call to the server when the
     * command is executed. Default: false
     */
    boolean m_commandcallback = false;

    /**
     * The callback through propertyinterest is only sent back when there was
     * some change. Default: true
     */
    boolean m_sendonchangeonly = true;

    /**
     * if the AXComponent could not be built up, this error message could be
     * displayed
     */
    String m_messageonerror = null;

    /**
     * '*****************************************************
     * 'Background processing control
     * '*****************************************************
     */

    /**
     * flag telling that the progid has been set - reset when the SWT part is
     * built up
     */
    boolean m_changeProgId = false;

    /**
     * flag telling that the initcommand has been changed
     */
    boolean m_changeInitcommand = false;

    /**
     * flag being on true when the SWT part for canvas/activex control has been
     * built up
     */
    boolean m_SWTIsBuilt = false;

    /**
     * flag telling that the SWT thread is currently processing some Active X
     * commands
     */
    boolean mm_SWTIsJustProcessing = false;

    /**
     * Logs every change of the processing flag, together with the reason passed in.
     */
    private void m_SWTIsJustProcessing(boolean value, String comment) {
        CLog.L.log(CLog.LL_INF, "SWTIsJustprocessing: " + value + ", comment: " + comment);
        mm_SWTIsJustProcessing = value;
    }

    private boolean m_SWTIsJustProcessing() {
        return mm_SWTIsJustProcessing;
    }

    /**
     * flag signaling that the ActiveX has been kind of built up, this means, it
     * has passed through its first waiting thread during startup
     */
    boolean m_ACTIVEXIsBuilt = false;

    /**
     * flag to be checked before queuing any command
     */
    boolean m_ACTIVEXIsDestroyed = false;

    /**
     * signals to the event thread that it has to create a server command and
     * return it
     */
    boolean m_buildNextServerCommand = false;

    /**
     * reflects the wanted server command
     */
    String m_nextServerCommand = null;

    /**
     * panel into which the activexcontainer is displayed - is AWT, so does not
     * interfere with anything in SWT
     */
    MyPanel m_panel;

    /**
     * canvas component is inbetween the AWT panel an the SWT Shell ("portal
     * between both worlds)
     */
    Canvas m_canvas;

    /**
     * shell is the SWT representant of the AWT canvas - form inside the SWT
     * world that holds the body of the activx component
     */
    Shell m_shell;

    /**
     * SWT's managing element
     */
    Display m_display;

    /**
     * The framework is the swt control object which holds the olecontrolsite
     * (first uncovered layer of the onion)
     */
    OleFrame m_oleFrame;

    /**
     * Control site hosting the ActiveX control
     */
    OleControlSite m_oleControlSite;

    /**
     * And the deepest layer of the onion: the automation object (you need that)
     * to trigger remote method calls
     */
    OleAutomation m_oleAutomation;

    /**
     * This is the last command that had been sent back to the server. In case
     * the sendonchangeonly is on true, the newly collected call back commands
     * will be compared with this string. If there is a change, the callback is
     * done.
     */
    String m_lastServerCommand = null;

    /**
     * Currently unused.
     */
    boolean m_triggerCallback = false;

    /**
     * flag that the component shall be disposed. the destroyExecute is executed
     * on the SWT thread - which is locked through this event loop
     */
    boolean m_disposeSWT = false;

    /**
     * Number of pending resizes to be executed by the SWT thread
     */
    int m_resizeRequiredCounter = 0;

    /**
     * While building the AXCInfo object for each document execution of the
     * activex command, we keep it here in that field
     */
    ActiveXCommandInfo m_currentAXCInfo;

    /**
     * Queue of command data that must be executed during the next round of the
     * SWT event loop. The executed commands are extracted from the vector and
     * treated.
     */
    Vector<ActiveXCommandInfo> m_acxInfos = new Vector<ActiveXCommandInfo>();

    /**
     * Synchronizes the swing thread and the SWT event thread. During
     * synchronization both threads are "standing still".
     */
    Object m_synchronizer = new String("synch");

    /**
     * ======================================================================
     * Attribute getters and setters
     * ======================================================================
     */

    public void setProgid(String value) {
        m_progid = value;
        // The flag is consumed when the SWT part is built. A later change is only logged.
        m_changeProgId = true;
    }

    public String getProgid() {
        return m_progid;
    }

    public void setInitcommand(String value) {
        m_initcommand = value;
        // The SWT loop picks this flag up on its next round and runs the new init command.
        m_changeInitcommand = true;
    }

    public String getInitcommand() {
        return m_initcommand;
    }

    public void setStartdelay(String value) {
        // Values that cannot be decoded fall back to ACTIVEX_SLEEP_DURATION.
        m_startdelay = ValueManager.decodeInt(value, ACTIVEX_SLEEP_DURATION);
    }

    public String getStartdelay() {
        return "" + m_startdelay;
    }

    public void setStopdelay(String value) {
        m_stopdelay = ValueManager.decodeInt(value, ACTIVEX_SLEEP_DURATION);
    }

    public String getStopdelay() {
        return "" + m_stopdelay;
    }

    public void setMessageonerror(String value) {
        m_messageonerror = value;
    }

    public String getMessageonerror() {
        return m_messageonerror;
    }

    /**
     * Queues a command to be executed on the ActiveX component
     */
    public void setCommand(String value) {
        // setCommand and setCommandcallback fill one shared pending entry, which
        // applyComponentData consumes.
        if (m_currentAXCInfo == null)
            m_currentAXCInfo = new ActiveXCommandInfo();
        m_currentAXCInfo.i_command = value;
    }

    public String getCommand() {
        // Commands are write-only and are never read back.
        return null;
    }

    public void setPropertyinterest(String value) {
        m_propertyinterest = value;
    }

    public String getPropertyinterest() {
        return m_propertyinterest;
    }

    public void setCommandcallback(String value) {
        m_commandcallback = ValueManager.decodeBoolean(value, false);
        if (m_currentAXCInfo == null)
            m_currentAXCInfo = new ActiveXCommandInfo();
        // The flag is recorded per command and also becomes the default for later commands without
        // their own flag.
        m_currentAXCInfo.i_commandcallback = new Boolean(m_commandcallback);
    }

    public String getCommandcallback() {
        return "" + m_commandcallback;
    }

    public void setSendonchangeonly(String value) {
        // Values that cannot be decoded fall back to true.
        m_sendonchangeonly = ValueManager.decodeBoolean(value, true);
    }

    public String getSendonchangeonly() {
        return "" + m_sendonchangeonly;
    }

    @Override
    public void createComponent() {
        m_panel = new MyPanel();
        m_panel.addComponentListener(new MyComponentListener());
        m_panel.setVisible(true);

        /**
         * Enables that this object being referenced is always notified by calls
         * to server 
         */
        getPage().addNotifiedByCallServerElements(this);
    }

    @Override
    public Component getComponent() {
        return m_panel;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        // The new progid is only logged. The running control keeps the progid it was created with.
        if (m_changeProgId && m_SWTIsBuilt) {
            CLog.L.log(CLog.LL_ERR, "Changing the PROGID is not allowed! The PROGID must be kept fix!");
        }

        if (!m_SWTIsBuilt) {
            CLog.L.log(CLog.LL_INF, "ACTIVEX:: createComponent " + m_progid + "/" + getId());
            // Both flags are set before building, so this block runs only once per element, even
            // when building fails.
            m_changeProgId = false;
            m_SWTIsBuilt = true;

            // Marks processing until the SWT loop first clears it, so notifyCallServer does not
            // collect data mid-setup.
            m_SWTIsJustProcessing(true, "applyComponentData, build up of SWT");

            if (checkSWTAvailability()) {
                try {
                    m_canvas = new Canvas();
                    m_canvas.addComponentListener(new MyCanvasListener());
                    // With no layout manager, the canvas is placed only by the explicit setBounds
                    // calls in sizeContent and setup.
                    m_panel.setLayout(null);
                    m_panel.add(m_canvas);
                    m_panel.setVisible(true);
                    m_canvas.setVisible(true);
                    try {
                        // Native peers must exist before SWT can embed a shell in the canvas. Each
                        // call is wrapped on its own so one failure does not stop the others.
                        getPage().getOwningDialog().addNotify();
                    } catch (Throwable t) {
                    }
                    try {
                        m_panel.addNotify();
                    } catch (Throwable t) {
                    }
                    try {
                        m_canvas.addNotify();
                    } catch (Throwable t) {
                    }
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_ERR, "Problems when starting ActiveX component", t);
                    m_SWTIsJustProcessing(false, "applyComponentData, error during build up");
                }
            } else {
                JLabel label = new JLabel();
                label.setText("Browser integration is not part of your frontend installation.");
                m_panel.add(label);
            }
        }

        // Pending command data is dropped once the component is destroyed.
        if (m_currentAXCInfo != null && !m_ACTIVEXIsDestroyed) {
            // get here only if not destroyed
            if (m_oleControlSite == null) {
                /**
                 * The control site is not built yet - the commands are just
                 * added to the queue
                 */
                if (m_currentAXCInfo.i_commandcallback == null)
                    m_currentAXCInfo.i_commandcallback = new Boolean(m_commandcallback);
                // Data holding only a callback flag and no command is not queued.
                if (m_currentAXCInfo.i_command != null) {
                    m_acxInfos.add(m_currentAXCInfo);
                }
            } else {

                synchronized (m_synchronizer) {

                    CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: begin");

                    try {

                        if (m_currentAXCInfo.i_commandcallback == null)
                            m_currentAXCInfo.i_commandcallback = new Boolean(m_commandcallback);
                        if (m_currentAXCInfo.i_command != null) {
                            m_acxInfos.add(m_currentAXCInfo);
                        }
                        /**
                         * Here we stand still - until the commands have also been
                         * executed!
                         */
                        if (m_acxInfos.size() > 0) {
                            CLog.L.log(CLog.LL_INF, "SWING Thread: size of m_acxInfos = " + m_acxInfos.size());
                            wakeDisplay();
                            CLog.L.log(CLog.LL_INF,
                                    "SWING Thread: Now waiting with swing thread until SWT thread has finished");
                            // wait() releases m_synchronizer, so the SWT loop can take the lock,
                            // execute one queued command and notify this thread.
                            m_synchronizer.wait();
                            CLog.L.log(CLog.LL_INF, "SWING Thread: Swing thread continues");
                        }

                    } catch (Throwable t) {
                        CLog.L.log(CLog.LL_ERR, "Problem during thread synchronization", t);
                    }

                    CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: end");

                }
            }
            // The pending info is reset on every apply, so setCommand and setCommandcallback calls
            // are grouped per update.
            m_currentAXCInfo = null;
        }

    }

    @Override
    public void destroyElement() {
        CLog.L.log(CLog.LL_INF, "ACTIVEX:: destroyComponent " + m_progid + "/" + getId());
        /**
         * Switches off the "always notified by calls to server" 
         */
        getPage().removeNotifiedByCallServerElements(this);

        
        // Set first, so the SWT loop picks up the dispose request on its next round while this
        // thread waits below.
        m_disposeSWT = true;
        wakeDisplay();
        try {
            m_panel.setVisible(false);
        } catch (Throwable t) {
        }
        if (m_oleControlSite != null) {
            CLog.L.log(CLog.LL_INF, "Wating for ActiveX to be destroyed... (" + m_progid + ")");
            int counter = 0;
            if (m_ACTIVEXIsBuilt) {
                // This waits with no upper bound until destroyExecute on the SWT thread sets
                // m_ACTIVEXIsDestroyed. It runs only when a control site exists and startup has
                // passed.
                while (!m_ACTIVEXIsDestroyed) {
                    CLog.L.log(CLog.LL_INF, "...waiting for destroy... (" + m_progid + ") (" + counter + ")");
                    try {
                        Thread.currentThread();
                        Thread.sleep(100);
                    } catch (Throwable t) {
                    }
                    counter++;
                }
            }
        }
        // Runs only after the SWT side has been torn down, or when it never started.
        super.destroyElement();
        try {
            m_panel.remove(m_canvas);
        } catch (Throwable t) {
        }
        // After this, sizeContent does nothing because m_canvas is null.
        m_panel = null;
        m_canvas = null;
        m_lastServerCommand = null;
    }

    @Override
    public boolean notifyCallServer() {

        try {

            // Every exit returns true, whether or not data was appended.
            if (m_oleControlSite == null) {
                /*
                 * No control site is given at all
                 */
                CLog.L.log(CLog.LL_INF, "NotifyCallServer not executed: m_oleControlSite == null");
                return true;
            }

            if (m_propertyinterest == null || m_propertyinterest.length() == 0) {
                /*
                 * No property interest defined
                 */
                CLog.L.log(CLog.LL_INF,
                        "NotifyCallServer not executed: m_propertyinterest == null || m_propertyinterest.length() == 0");
                return true;
            }

            if (m_SWTIsJustProcessing()) {
                if (m_commandcallback) {
                    /**
                     * An action with component data callback is ongoing, so
                     * here we do not need the propertyinterest callback (the
                     * other part does it)
                     */
                    CLog.L.log(CLog.LL_INF,
                            "NotifyCallServer not executed: m_SWTIsJustProcessing == true && m_commandcallback == true");
                    return true;
                } else {
                    /**
                     * ActiveX is currently processing a command, so we must
                     * wait that it is finish its actions: we must wait
                     * somehow
                     */
                    int counter = 0;
                    // The wait ends as soon as the processing flag clears. Otherwise it gives up
                    // once counter passes 100, that is, after 101 sleeps of 200 ms, about 20 s. In
                    // that case no data is appended.
                    while (true) {
                        try {
                            Thread.currentThread();
                            Thread.sleep(200);
                        } catch (Throwable t) {
                        }
                        CLog.L.log(CLog.LL_WAR, "Waiting for ActiveX component to finish its processing.");
                        counter++;
                        if (!m_SWTIsJustProcessing()) {
                            break;
                        }
                        if (counter > 100) {
                            /*
                             * Timeout is over: ActiveX seems to get stuck,
                             * anyway call back is cancelled
                             */
                            CLog.L.log(CLog.LL_ERR, "ActiveX component is not stopping its processing.");
                            return true;
                        }
                    }
                }
            }

            // destroyExecute sets m_display to null, so a torn-down component never enters the
            // wait below.
            if (m_display == null) {
                CLog.L.log(CLog.LL_INF, "NotifyCallServer not executed: m_display == null");
                return true;
            }

            CLog.L.log(CLog.LL_INF, "Collecting data from ActiveX");

            /**
             * Here we are - so all requirements are given - we are not
             * processing on the SWT thread
             */
            String serverCommand = null;

            synchronized (m_synchronizer) {

                CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: begin");

                try {
                    /**
                     * Build back the data and stand still - until the SWT thread has
                     * finished building the data
                     */
                    m_nextServerCommand = null;
                    // The flag is set while the lock is held. wait() then releases the lock, which
                    // lets the SWT loop enter its own synchronized block, build the data and
                    // notify.
                    m_buildNextServerCommand = true;
                    wakeDisplay();
                    CLog.L.log(CLog.LL_INF, "SWING Thread: Now waiting with swing thread until SWT thread has finished");
                    m_synchronizer.wait();
                    CLog.L.log(CLog.LL_INF, "SWING Thread: Swing thread continues");

                    serverCommand = m_nextServerCommand;

                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_ERR, "Problem during thread synchronization", t);

                    m_buildNextServerCommand = false; // just to be sure
                    // If the wait failed, the data is built here on the calling thread instead,
                    // using the same property interest.
                    serverCommand = buildServerCommand();
                }
                CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: end");
            }

            CLog.L.log(CLog.LL_INF, "Commands = " + serverCommand);

            /**
             * If the flag states that only changes shall be kept back, we
             * compare the new collected information with the last string sent
             */
            if (m_sendonchangeonly) {
                // The first call always sends, because m_lastServerCommand starts as null and is
                // reset on destroy. A string equal to the last one is skipped.
                if (m_lastServerCommand != null && m_lastServerCommand.equals(serverCommand)) {
                    CLog.L.log(CLog.LL_INF, "SENDONCHANGEONLY is activated - no change detected, no activex data appended");
                    return true;
                }
            }
            // keep for the next round
            m_lastServerCommand = serverCommand;

            /**
             * Write the data into the document - your server side code can
             * then pick it up
             */
            CLog.L.log(CLog.LL_INF, "Commands = " + serverCommand);
            // The collected CSV travels as the single parameter of an "activex" method value under
            // "<id>.actionbefore".
            String activexCommand = ValueManager.encodeMethod("activex", new String[] { serverCommand });
            getPage().registerDirtyInformation(getId() + ".actionbefore", activexCommand, true, null);

        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problems during ActiveX collecting property interest", t);
        }

        return true;

    }

    /**
     * Execution of the get/method statements of the property interest
     */
    private String buildServerCommand() {

        // Each entry of the property interest maps to the same index in the result. For
        // "get(Value),select(1)" there are two results. Empty or failing entries leave a null in
        // their slot.
        String[] commands = ValueManager.decodeStraightCSV(m_propertyinterest);
        String[] callResults = new String[commands.length];
        for (int i = 0; i < commands.length; i++) {
            try {
                String com = commands[i];
                CLog.L.log(CLog.LL_INF, "Command = " + com);
                if (com == null || com.length() == 0)
                    continue;
                String method = ValueManager.decodeMethodName(com);
                String[] params = ValueManager.decodeMethodParams(com);
                // The first parameter is the property name. An entry "get()" has no params[0], and
                // that is caught below.
                if (method.equals("get")) {
                    /*
                     * This is a property retrieval - we get the string out of
                     * the component property
                     */
                    callResults[i] = treatReturnedVariantValue(getProperty(params[0]));
                } else {
                    /*
                     * This is a method retrieval - netiher property nor
                     * special
                     */
                    Variant ret = executeMehod(method, params);
                    // A null Variant from executeMehod throws here, and the catch leaves the slot
                    // null.
                    callResults[i] = treatReturnedVariantValue(ret.getString());
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "Problem when processing method " + commands[i] + ": " + t.toString());
                if (CLog.L.isLoggable(CLog.LL_DBG)) {
                    CLog.L.log(CLog.LL_DBG, "Problem when processing method " + commands[i], t);
                }
            }
        }
        return ValueManager.encodeCSV(callResults);
    }

    /**
     * A value of the form "VT_BOOL{...}" is stripped down to the content
     * inside the braces
     */
    private String treatReturnedVariantValue(String in) {
        if (in == null)
            return null;
        // Example: "VT_BOOL{true}" becomes "true". Other strings are returned unchanged.
        if (in.startsWith("VT_BOOL{") && in.endsWith("}")) {
            in = in.substring("VT_BOOL{".length(), in.length() - 1);
        }
        return in;
    }

    private String getProperty(String property) {
        try {
            CLog.L.log(CLog.LL_INF, "Getting property: " + property);
            // The automation object must exist. Any failure in the name lookup or the read is
            // logged and returns null.
            int idProperty = m_oleAutomation.getIDsOfNames(new String[] { property })[0];
            Variant result = m_oleAutomation.getProperty(idProperty);
            if (result == null)
                return null;
            return result.toString();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Property = " + property, t);
        }
        return null;
    }

    /**
     * Here we go, building up of an SWT control - the complete, strange
     * thing
     * 
     * Remark: SWT and Java need to be synchronized. The synch object is
     * m_synchronizer.
     */
    private void createAndRunSWT() {
        try {

            if (m_progid == null || m_progid.length() == 0) {
                m_ACTIVEXIsBuilt = true;
                return;
            }

            /**
             * Here we block the blocking glass panes, so there will not be
             * any response
             */
            getPage().blockBlockingGlassPanesLater(true);

            // The whole setup runs under m_synchronizer, and m_oleControlSite is assigned inside
            // it. Swing code that sees a non-null control site therefore blocks on the lock until
            // setup has ended.
            synchronized (m_synchronizer) {
                try {

                    CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: begin");
                    CLog.L.log(CLog.LL_INF, "ActiveX component: " + m_progid + ", start loading");

                    /*
                     * Creation and opening of swt display and shell
                     */
                    for (int i = 0; i < 25; i++) {
                        try {
                            CLog.L.log(CLog.LL_INF, "Trying to open display and shell, this is attempt: " + i);
                            if (m_display == null) {
                                m_display = new Display();
                            }
                            m_shell = SWT_AWT.new_Shell(m_display, m_canvas);
                            break;
                        } catch (Throwable t) {
                            CLog.L.log(CLog.LL_WAR, "Attempt failed", t);
                            try {
                                Thread.currentThread();
                                Thread.sleep(m_startdelay);
                            } catch (Throwable t2) {
                            }
                        }
                    }
                    // m_shell is still null only when all attempts failed. The exception leads to
                    // destroyExecute in the catch below.
                    if (m_shell == null) {
                        throw new RuntimeException("Could not initialize the SWT runtime for starting the ActiveX component");
                    }
                    m_shell.setLayout(new FillLayout());

                    CLog.L.log(CLog.LL_INF, "Created SWT and Shell objects");

                    m_oleFrame = new OleFrame(m_shell, 0);
                    CLog.L.log(CLog.LL_INF, "Created OLE Frame");

                    CLog.L.log(CLog.LL_INF, "Now waiting (startdelay): " + m_startdelay);
                    try {
                        Thread.currentThread();
                        Thread.sleep(m_startdelay);
                    } catch (Throwable t2) {
                    }
                    CLog.L.log(CLog.LL_INF, "...finished waiting (startdelay)");

                    m_oleControlSite = new OleControlSite(m_oleFrame, 0, m_progid);
                    CLog.L.log(CLog.LL_INF, "Created OLE Control Site");

                    m_oleAutomation = new OleAutomation(m_oleControlSite);
                    CLog.L.log(CLog.LL_INF, "Created OLE Automation");

                    /**
                     * Sizes of the canvas, shell and frame are set to the
                     * size of the panel
                     */
                    m_canvas.setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
                    m_shell.setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
                    m_oleFrame.setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
                    CLog.L.log(CLog.LL_INF, "Finished sizing of components: " + m_panel.getWidth() + ", " + m_panel.getHeight());

                    // activates the control (verb -4: UI activate)
                    m_oleControlSite.doVerb(-4);
                    CLog.L.log(CLog.LL_INF, "Activated OLE Control Site, now starting SWT event loop");

                    CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: end");

                } catch (Throwable t) {
                    /*
                     * the ActiveX component has not been built up - just stop here
                     */
                    destroyExecute();
                    // Rethrown so the outer catch marks the ActiveX as built and clears the
                    // processing flag. Without that, the waiting canvas listener would only stop
                    // on its timeout.
                    throw t;
                } finally {
                    /**
                     * Here we release the blocking glass panes on the GUI
                     */
                    getPage().blockBlockingGlassPanesLater(false);
                }
            }

            /**
             * The focus input by setting the focus to the canvas
             * on the swing side
             */
            CCSwingUtil.invokeMuchLater(new Runnable(){
                @Override
                public void run() {
                    try {
                        /**
                         * We must set the focus to the ActiveX component  
                         */
                        m_canvas.requestFocusInWindow();
                    } catch (Throwable e) {
                    }
                    
                    /**
                     * But we get the input into the right page structure
                     * by setting the focus, if there is an element that currently
                     * owns the focus (which will then be an element in that page
                     */
                    PageElement pe = getPage().getFocusOwnerDuringPageUpdate();
                    if (pe != null) {
                        CCSwingUtil.invokeMuchLater(new Runnable(){
                            public void run() {
                                try {
                                    Component c  = getPage().getFocusOwnerDuringPageUpdate().getComponent();
                                    CCFocusSetter.requestFocus(c, null);
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }
                    
                }
            });

            /**
             * This is the SWT event loop - the loop is alive as long as
             * the shell is alive. This means, it runs as long as the UI
             * displays the component. 
             * Whenever a command needs to be executed, you simply can use the initcommand and the
             * change command fields.
             */
            m_ACTIVEXIsBuilt = true;
            // The loop keeps running after the shell is disposed as long as work is pending (an
            // init command, queued commands, a dispose request, a data request or a resize). This
            // way a Swing thread waiting on m_synchronizer is still notified, and destroyExecute
            // still runs.
            while (!m_shell.isDisposed() || m_changeInitcommand || m_acxInfos.size() > 0 || m_disposeSWT
                    || m_buildNextServerCommand || m_resizeRequiredCounter > 0) {

                // Dispose is checked first, so a pending dispose wins over queued commands still
                // in m_acxInfos.
                if (m_disposeSWT) {
                    CLog.L.log(CLog.LL_INF, "Dispose was received in swt thread");
                    CLog.L.log(CLog.LL_INF, "Now sleeping for " + ACTIVEX_SLEEP_DURATION + "ms");
                    try {
                        Thread.sleep(ACTIVEX_SLEEP_DURATION);
                    } catch (Throwable t) {
                    }
                    CLog.L.log(CLog.LL_INF, "Finished sleeping, now destroyExecute!");
                    destroyExecute();
                    CLog.L.log(CLog.LL_INF, "destroyExecute finished, SWT event loop is finished");
                    break;
                }

                /**
                 * See if there is a new initcommand - this requires blocking of
                 * the glass pane 
                 */
                if (m_changeInitcommand) {
                    // Marking processing makes notifyCallServer wait, or skip, while the init
                    // command runs.
                    m_SWTIsJustProcessing(true, "Init command was changed");
                    CLog.L.log(CLog.LL_INF, "Init command was changed");
                    // Cleared before running, so a new init command set meanwhile runs in a later
                    // round.
                    m_changeInitcommand = false;

                    /**
                     * Here we block the blocking glass panes, so there will not be
                     * any response
                     */
                    getPage().blockBlockingGlassPanesLater(true);

                    synchronized (m_synchronizer) {

                        try {

                            CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: begin");

                            CLog.L.log(CLog.LL_INF, "INITCOMMAND execution START: " + m_initcommand);

                            // Runs even when m_initcommand is null or blank; processCommand then
                            // does nothing.
                            processCommand(m_initcommand);

                            CLog.L.log(CLog.LL_INF, "INITCOMMAND execution END: " + m_initcommand);

                        } catch (Throwable t) {
                            CLog.L.log(CLog.LL_ERR, "Error occurred during ActiveX command processing",
                                    t);
                        }
                        CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: end");

                        m_SWTIsJustProcessing(false, "end of initcommand processing");

                    }

                    /**
                     * Here we release the blocking glass panes on the GUI
                     */
                    getPage().blockBlockingGlassPanesLater(false);

                }

                /**
                 * See if there are new commands - vector was filled
                 * by the swing thread
                 */
                if (m_acxInfos.size() > 0) {
                    m_SWTIsJustProcessing(true, "ActiveX Command to be processed");
                    CLog.L.log(CLog.LL_INF, "ActiveX Command to be processed, m_acxInfos.size = " + m_acxInfos.size());

                    // Copied inside the lock so it can be used after the lock is released.
                    boolean acxInfo_i_commandcallback = false;
                    
                    synchronized (m_synchronizer) {
                        
                        CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: begin");
                        
                        // Commands run first-in, first-out, one per loop round. The notify below
                        // wakes the waiting Swing thread after this single command, which is the
                        // oldest queued entry and not necessarily the one that thread added.
                        ActiveXCommandInfo acxInfo = m_acxInfos.get(0);
                        m_acxInfos.remove(0);

                        try {

                            /**
                             * Here we block the blocking glass panes, so there will not be
                             * any response
                             */
                            getPage().blockBlockingGlassPanesLater(true);

                            CLog.L.log(CLog.LL_INF, "CHANGECOMMAND execution START");

                            processCommand(acxInfo.i_command);

                            CLog.L.log(CLog.LL_INF, "CHANGECOMMAND execution ENDED");

                        } catch (Throwable t) {
                            CLog.L.log(CLog.LL_ERR, "Error occurred during ActiveX command processing",
                                    t);
                        }
                        
                        /**
                         * Here we release the blocking glass panes on the GUI
                         */
                        getPage().blockBlockingGlassPanesLater(false);

                        
                        /**
                         * Here we store the things which we need for processing
                         * the aciton after the processing was finished
                         */
                        acxInfo_i_commandcallback = acxInfo.i_commandcallback;
                        
                        CLog.L.log(CLog.LL_INF, "ActiveX SYNCHRONIZED: end");
                        
                        /**
                         * Signal OK that it's done ==> the swing thread will
                         * continue processing
                         */
                        m_synchronizer.notify();
                    }
                    m_SWTIsJustProcessing(false, "end of ActiveX command");                    
                    // No server call back is made in replay mode.
                    if (acxInfo_i_commandcallback && !getPage().getReplayMode()) {
                        CLog.L.log(CLog.LL_INF, "Command back to server needs to be executed");
                        /**
                         * The server call back is executed on the swing thread
                         */
                        CCSwingUtil.invokeMuchLater(new Runnable() {
                            public void run(){
                                
                                CLog.L.log(CLog.LL_INF, "Starting server call back after CHANGECOMMAND execution");
                                
                                // The call is marked as autotriggered through
                                // SetAutoTriggerRunnable.
                                getPage().callServerWhenPossible(m_this, null, null, new SetAutoTriggerRunnable());
                                
                            }
                        });
                    } 
                }
                
                /**
                 * Event thread has been signaled that it has to switch back the command
                 * data info
                 */
                if (m_buildNextServerCommand) {
                    
                    m_SWTIsJustProcessing(true, "Build next server command");
                    
                    synchronized (m_synchronizer) {
                        
                        // The flag is cleared under the lock before building, so a second round of
                        // the loop cannot answer the same request twice.
                        m_buildNextServerCommand = false;
                        
                        try {
                            CLog.L.log(CLog.LL_INF, "SWT thread: now building server command");
                            m_nextServerCommand = buildServerCommand();
                        } catch (Throwable t) {
                            CLog.L.log(CLog.LL_ERR, "Problems when building next server command");                            
                        } 
                        
                        /**
                         * Here we release the swing threads again
                         */
                        CLog.L.log(CLog.LL_INF, "SWT thread: notifying Swing thread to continue");
                        // This releases the Swing thread waiting in notifyCallServer.
                        // m_nextServerCommand has already been written under the same lock, and it
                        // stays null if building failed.
                        m_synchronizer.notify();
                        
                    }
                    
                }

                /**
                 * Here we check if resize has happenend
                 */
                if (m_resizeRequiredCounter > 0) {
                    // Several queued resizes each cost one round, and each reads the panel size
                    // anew.
                    m_resizeRequiredCounter--;
                    CLog.L.log(CLog.LL_INF, "Resize executed by browser component");
                    try {
                        m_shell.setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
                        m_oleFrame.setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
                    } catch (Throwable t2) {
                        CLog.L.log(CLog.LL_INF, "Problem during resizing", t2);
                    }
                }
                
                // Any processing flag still set is cleared once per round, before the loop waits
                // for SWT events.
                if (m_SWTIsJustProcessing()) {
                    /**
                     * The cycle is finished - from now on we can display again
                     * responces
                     */
                    m_SWTIsJustProcessing(false, "end of SWT event loop");
                    
                }
                /**
                 * Dispatches pending SWT events, otherwise sleeps until the
                 * next event arrives
                 */
                if (!m_display.readAndDispatch())
                    m_display.sleep();
            }
            CLog.L.log(CLog.LL_INF, "SWT event loop was finished for " + m_progid + "/" + getId());
            // Reached when the shell was disposed by other means and no dispose was requested. The
            // objects are still released, and m_ACTIVEXIsDestroyed is set.
            if (!m_disposeSWT) {
                CLog.L.log(CLog.LL_INF, "Event loop was finished for whatever reason");
                CLog.L.log(CLog.LL_INF, "Now sleeping for " + ACTIVEX_SLEEP_DURATION + "ms");
                try {
                    Thread.sleep(ACTIVEX_SLEEP_DURATION);
                } catch (Throwable t) {
                }
                CLog.L.log(CLog.LL_INF, "Finished sleeping, now destroyExecute!");
                destroyExecute();
                CLog.L.log(CLog.LL_INF, "destroyExecute finished, SWT event loop is finished");
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problem during ActiveX processing", t);
            // Ends the canvas listener's waiting loop even when setup or the loop threw.
            m_ACTIVEXIsBuilt = true;
            m_SWTIsJustProcessing(false, "error during ActiveX processing");                    
        }
    }

    /**
     * Disposes all the SWT and OLE objects of the component.
     */
    private void destroyExecute() {

        // Order of release: automation, then the control site, then the frame, with m_stopdelay
        // pauses after the first two. Each step is wrapped so one failure does not skip the rest.
        CLog.L.log(CLog.LL_INF, "NOW DISPOSING ActiveX component " + m_progid + "... START");

        try {
            if (m_oleAutomation != null)
                m_oleAutomation.dispose();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "m_oleAutomation.dispose()", t);
        }

        try {
            Thread.currentThread();
            Thread.sleep(m_stopdelay);
        } catch (Throwable t) {
        }
        
        try {
            if (m_oleControlSite != null)
                m_oleControlSite.dispose();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "m_oleControlSite.dispose()", t);
        }
        
        try {
            Thread.currentThread();
            Thread.sleep(m_stopdelay);
        } catch (Throwable t) {
        }

        try {
            if (m_oleFrame != null)
                m_oleFrame.dispose();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "m_oleFrame.dispose()", t);
        }

        try {
            // The display is released before the shell. Any failure in the later shell dispose is
            // caught and logged.
            if (m_display != null)
                m_display.dispose();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "m_display.dispose()", t);
        }

        try {
            if (m_shell != null)
                m_shell.dispose();
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_WAR, "m_shell.dispose()", t);
        }

        CLog.L.log(CLog.LL_INF, "NOW DISPOSING... FINISHED");
        m_shell = null;
        m_display = null;
        m_oleFrame = null;
        m_oleControlSite = null;
        m_oleAutomation = null;

        m_SWTIsJustProcessing(false, "destroyExecute");
        // Set last. This ends destroyElement's wait and stops applyComponentData from queuing
        // further commands.
        m_ACTIVEXIsDestroyed = true;

    }

    /**
     * Whenever the objects calls resizing - we must call the swt resizing in the next loop
     */
    private void sizeContent() {
        // Before the canvas exists, resizes are ignored. The first canvas resize itself triggers
        // setup.
        if (m_canvas != null) {
            m_canvas.setBounds(0, 0, m_panel.getWidth(), m_panel.getHeight());
            // Every resize event adds one pending resize. The SWT loop applies one per round,
            // always with the panel's current size.
            m_resizeRequiredCounter++;
        }
    }

    /**
     * Wakes the SWT thread if it is sleeping in the event loop, so it sees new work.
     */
    private void wakeDisplay() {
        Display display = m_display;
        if (display == null)
            return;
        try {
            display.wake();
        } catch (Throwable t) {
        }
    }

    /**
     * SWT availability is not checked - always returns true
     */
    private boolean checkSWTAvailability() {
        // Always true, so the label branch in applyComponentData is never reached.
        return true;
    }

    private void processCommand(String command) {
        CLog.L.log(CLog.LL_INF, "Executing command: " + command);
        if (command == null)
            return;
        // Null or blank commands are ignored. Each CSV entry is then either a property set or a
        // method call.
        if (command.trim().length() == 0)
            return;
        String[] commands = ValueManager.decodeStraightCSV(command);
        for (int i = 0; i < commands.length; i++) {
            String com = commands[i];
            String method = ValueManager.decodeMethodName(com);
            String[] params = ValueManager.decodeMethodParams(com);
            // Only "set" with exactly two parameters writes a property. "set(x)" or "set(a,b,c)"
            // is invoked as a method named "set".
            if ("set".equals(method) && params.length == 2) {
                setProperty(params[0], params[1]);
            } else {
                executeMehod(method, params);
            }
        }
    }

    /**
     * A failing lookup or write is logged and otherwise ignored.
     */
    private void setProperty(String property, String value) {
        try {
            CLog.L.log(CLog.LL_INF, "Setting property: " + property + ", " + value);
            int idProperty = m_oleAutomation.getIDsOfNames(new String[] { property })[0];
            Variant pValue = createVariant(value);
            m_oleAutomation.setProperty(idProperty, pValue);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Property = " + property + ", " + value, t);
        }
    }

    /**
     * Returns null when the name lookup or the call fails. Callers must expect null.
     */
    private Variant executeMehod(String method, String[] params) {
        try {
            CLog.L.log(CLog.LL_INF, "Executing method: " + method);
            int idMethod = m_oleAutomation.getIDsOfNames(new String[] { method })[0];
            // Every parameter is converted through the type prefixes of createVariant.
            Variant[] vs = new Variant[params.length];
            for (int i = 0; i < params.length; i++) {
                vs[i] = createVariant(params[i]);
            }
            Variant result = m_oleAutomation.invoke(idMethod, vs);
            return result;
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Method = " + method, t);
        }
        // Errors are logged, and the method returns null instead of throwing.
        return null;
    }

    private Variant createVariant(String value) {
        Variant result;
        // Prefixes pick the Variant type. "int:42" gives an int 42, and "boolean:true" gives a
        // boolean. An unparsable number falls back to 0, or false for a boolean, and text without
        // a prefix becomes a string Variant. value must not be null.
        if (value.startsWith("int:")) {
            String param = value.substring("int:".length());
            int iParam = ValueManager.decodeInt(param, 0);
            result = new Variant(iParam);
        } else if (value.startsWith("long:")) {
            String param = value.substring("long:".length());
            long lParam = ValueManager.decodeLong(param, 0);
            result = new Variant(lParam);
        } else if (value.startsWith("boolean:")) {
            String param = value.substring("boolean:".length());
            boolean bParam = ValueManager.decodeBoolean(param, false);
            result = new Variant(bParam);
        } else if (value.startsWith("float:")) {
            String param = value.substring("float:".length());
            float fParam = ValueManager.decodeFloat(param, 0);
            result = new Variant(fParam);
        } else {
            result = new Variant(value);
        }
        return result;
    }
}
