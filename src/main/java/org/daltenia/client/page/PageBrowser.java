/*
 * Hosts one server-driven page inside a layered pane, with a header holding the page URL and a
 * footer status line, and also serves as the desktop client's launcher. The static `main` turns
 * command-line and URL parameters into one map and passes it to `initClientParameters`, which
 * writes the static `s_*` settings and configures other client classes. It then shows a splash
 * frame and, on the event thread, `fillFrame` builds the `PageBrowser` and swaps it in for the
 * splash. Each instance lays out its header, footer and `PageContainer` by hand in `sizeContent`.
 * `loadHeaderURL` rebuilds the page from the header URL, `outputThrowable` replaces it with an
 * error pane, and every close path goes through `MyWindowListener.closeWindow` to `closeClient`.
 */
package org.daltenia.client.page;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.comm.http.ClientHostName;
import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.comm.http.EmbeddedTomcat;
import org.daltenia.client.comm.http.EmbeddedTomcatFactory;
import org.daltenia.client.comm.http.SessionTimeoutError;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.controls.impl.BlockingGlassPane;
import org.daltenia.client.controls.impl.CCComboBox;
import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.controls.impl.FlatFrame;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.impl.PaintPanel;
import org.daltenia.client.controls.impl.TouchFieldGeneric;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCFocusManagement;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.DefaultFontManager;
import org.daltenia.client.controls.util.DefaultWindowListener;
import org.daltenia.client.controls.util.FocusDrawers;
import org.daltenia.client.controls.util.IRenderComment;
import org.daltenia.client.controls.util.NoBorderGridEmptyBorder;
import org.daltenia.client.controls.util.RenderCommentComponent;
import org.daltenia.client.controls.util.RenderCommentManager;
import org.daltenia.client.controls.util.RoundedButtonBorder;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.impl.FIXGRIDElement;
import org.daltenia.client.elements.impl.GRIDROWSELECTORElement;
import org.daltenia.client.elements.impl.LABELElement;
import org.daltenia.client.elements.impl.MENUBARElement;
import org.daltenia.client.elements.impl.SPLITPANEElement;
import org.daltenia.client.elements.impl.TREENODEElement;
import org.daltenia.client.lookandfeel.CaptainCasaButtonUI;
import org.daltenia.client.lookandfeel.CaptainCasaComboBoxUI;
import org.daltenia.client.lookandfeel.CaptainCasaLookAndFeel;
import org.daltenia.client.lookandfeel.CaptainCasaScrollBarUI;
import org.daltenia.client.lookandfeel.CaptainCasaTheme;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.resources.ClientLiteralsFromServer;
import org.daltenia.client.util.directupdate.DirectUpdateClient;
import org.daltenia.client.util.directupdate.IDirectUpdateClient;
import org.daltenia.client.util.directupdate.SwingDirectUpdateClient;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.daltenia.client.version.Version;

/**
 * Container of page component together with a headline that contains an URL specification and a footer that
 * shows technical status messages.
 */
public class PageBrowser extends JLayeredPane implements IPageBrowser, IRenderComment {

    /**
     * Set once in the constructor to the passed id or, when that is null, to an id built from the
     * current time plus a random number.
     */
    String m_clientId;

    /** 
     * Shows a message in the footer panel / status line
     */

    public class MessageOutputRunner implements Runnable {

        /**
         * Text shown in the footer label and mirrored into the page's status label, if the page
         * has one.
         */
        String i_message;

        /**
         * Type 1 marks an error, which turns the footer red and opens a modal dialog in
         * `prOutputMessage`; any other value is a normal message.
         */
        int i_messageType;

        /**
         * Integer.MIN_VALUE means "no progress given"; the two-argument constructor leaves it
         * there, so `run` then leaves the progress bar alone.
         */
        int i_progress = Integer.MIN_VALUE;

        public MessageOutputRunner(String message, int messageType, int progress) {
            i_message = message;
            i_messageType = messageType;
            i_progress = progress;
        }

        public MessageOutputRunner(String message, int messageType) {
            i_message = message;
            i_messageType = messageType;
        }

        /**
         * Posted through invokeLater by `outputMessage`, so it runs on the event thread even when
         * the message comes from a worker. It updates the footer and the in-page status label
         * first and the progress bar last, then repaints all three directly.
         */
        public void run() {
            prOutputMessage(i_message, i_messageType);
            prOutputMessageIntoContent(i_message, i_messageType);
            if (i_progress != Integer.MIN_VALUE) {
                m_progressBar.setValue(i_progress);
            }
            // repaint explicitly
            m_footer.repaint();
            m_message.repaint();
            m_progressBar.repaint();
        }

    }

    ;

    /**
     * Registered on the main frame by `fillFrame`; `close` and `closeForced` also call
     * `closeWindow`, so the frame's close button and programmatic closing share one decision path.
     */
    static class MyWindowListener extends DefaultWindowListener {

        //----< instance data >-------------------------------------------------------------------------------------------

        PageBrowser i_pageBrowser;

        //----< constructur >---------------------------------------------------------------------------------------------

        public MyWindowListener(final PageBrowser pageBrowser) {

            i_pageBrowser = pageBrowser;

        }

        //----< functionality >-------------------------------------------------------------------------------------------

        public void windowClosing(WindowEvent e) {

            // The frame uses DO_NOTHING_ON_CLOSE, so the window stays open unless this path
            // reaches `closeClient`.
            closeWindow(false);

        }

        /**
         * Code to close the window (called for window itself or via delegate from main JFrame)
         */
        private void closeWindow(boolean forced) {

            //
            // if the pagebrowser has a client-close-listener, we hand over control to that listener
            //

            if (!forced && i_pageBrowser.m_clientCloserListener != null) {

                // An unforced close with a registered close listener hands the decision to that
                // listener instead of the exit confirmation below.
                CLog.L.log(CLog.LL_INF, "ClientCloserListener takes over closing, calling reactOnClosing");

                // While an asynchronous request is still in flight, the listener is bypassed and
                // the user is asked directly, because the page may not be able to react to the
                // listener yet.
                if (Page.getAsynchronuousDataTransfer() && i_pageBrowser.getPage().isJustCommunicatingToServer()) {

                    CLog.L.log(CLog.LL_INF, "Close request - but page is just communicating to server");

                    // Only answer 0 (Yes) closes; showConfirmDialog returns -1 when the dialog is
                    // dismissed and 1 for No, and both keep the client running.
                    int response = JOptionPane.showConfirmDialog(i_pageBrowser, ClientLiterals.getLit("goodbye_stillcommunicating"), "", JOptionPane.YES_NO_OPTION);

                    if (response < 0 || response == 1) {
                        // user pressed no, I can stay in application
                    } else {
                        CLog.L.log(CLog.LL_INF, "Now closing the client!");
                        i_pageBrowser.closeClient();
                    }

                } else {

                    // The listener now owns the close; nothing here closes the window, so the
                    // listener must later call close, closeForced or closeClient itself.
                    i_pageBrowser.m_clientCloserListener.reactOnClosing();

                }

                //
                // ------------------------------------------------------------------------------------------
                // std: we just check that it is ok to close the application (if so configured) and then we exit
                // ------------------------------------------------------------------------------------------
                //

            } else {

                // Confirmation is skipped for forced closes, when exit confirmation is not
                // configured, and when the last server response was a client error response, so a
                // broken session can be left without an extra question.
                if (!forced && LocalClientConfiguration.s_confirmExit && !CCStaticContext.getInstance().getLastResponeWasClientErrorResponse()) {

                    CLog.L.log(CLog.LL_INF, "ConfirmExit is set, now opening the popup to check with user");

                    int response = JOptionPane.showConfirmDialog(i_pageBrowser, ClientLiterals.getLit("goodbye"), "", JOptionPane.YES_NO_OPTION);

                    if (response < 0 || response == 1) {
                        return; // user pressed no, I can stay in application
                    }
                }

                CLog.L.log(CLog.LL_INF, "Now closing the client!");

                // closeClient() with no argument also ends the Java VM.
                i_pageBrowser.closeClient();

            }

        }

    }

    ;

    /**
     * The pane uses a null layout, so every resize or show must position header, footer and
     * content again through `sizeContent`.
     */
    public class MyComponentListener extends DefaultComponentListener {

        //----< functionality >-------------------------------------------------------------------------------------------

        public void componentResized(ComponentEvent e) {
            super.componentResized(e);
            sizeContent();
        }

        public void componentShown(ComponentEvent e) {
            super.componentShown(e);
            sizeContent();
        }

    }

    ;

    /**
     * Used by both the footer refresh button and the header load button; both therefore ask for
     * confirmation and reload without keeping the session.
     */
    public class MyActionListener extends DefaultActionListener {

        //----< functionality >-------------------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {

            reloadCurrentURLWithOKDialog();

        }

    }

    ;

    public class MyHideHeaderActionListener extends DefaultActionListener {

        //----< functionality >-------------------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {

            // Only the flag changes; `sizeContent` then gives the header zero height and takes its
            // controls out of focus traversal.
            m_showHeader = false;
            sizeContent();

        }

    }

    ;

    public class MyConfigurationActionListener extends DefaultActionListener {

        //----< functionality >-------------------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {

            // Outside replay mode the button opens the modal client configuration dialog.
            if (m_url.getText().startsWith("replay://") == false) {
                openClientConfigurationDialog();
            } else {
                getPage().callServer(null, "harry", "harry");
            }

        }

    }

    ;

    public class MyRefreshActionListener extends DefaultActionListener {

        //----< functionality >-------------------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {

            // Passing false makes `loadHeaderURL` start a fresh session instead of appending the
            // current session id.
            reapplyClientParametersAndReloadHeaderURL(false); // do not keep the session!

        }

    }

    ;

    /**
     * Installed once for the whole application by the first constructor call (see
     * `s_keyEventDispatcher`). It always returns false, so the keyboard focus manager still
     * dispatches every event normally after the extra calls made here.
     */
    public static class MyKeyEventDispatcher implements KeyEventDispatcher {

        //----< functionality >-------------------------------------------------------------------------------------------

        public boolean dispatchKeyEvent(KeyEvent e) {

            //
            // ignore events without a component
            //

            Component c = e.getComponent();
            // Returning false for events without a source component leaves them to the normal
            // dispatch.
            if (c == null)
                return false;

            //
            // a disabled target does not get any events - so dispatch it to the listeners directly
            //

            if (!e.getComponent().isEnabled()) {

                // AWT does not deliver key events to disabled components, so their key listeners
                // are called here directly, letting disabled elements still react to keys.
                dispatchEvent(e);

                return false;

            }

            //
            // tab key events are dispatched to the listeners directly
            //

            if (e.getKeyCode() == KeyEvent.VK_TAB) {

                // Tab presses are normally consumed by focus traversal before key listeners see
                // them; calling the listeners here lets page elements react to Tab as well.
                dispatchEvent(e);

                return false;

            }

            // Any other key is left untouched for the regular dispatch chain.
            return false;
        }

        private void dispatchEvent(KeyEvent e) {

            /*
             * Events are dispatched to all KeyListeners of the event's component. Source is not touched
             */
            KeyListener[] listeners = e.getComponent().getKeyListeners();
            // Each listener gets the callback matching the event id; ids other than pressed,
            // released and typed are ignored.
            for (KeyListener kl : listeners) {

                switch (e.getID()) {
                case KeyEvent.KEY_PRESSED: {
                    kl.keyPressed(e);
                    break;
                }

                case KeyEvent.KEY_RELEASED: {
                    kl.keyReleased(e);
                    break;
                }

                case KeyEvent.KEY_TYPED: {
                    kl.keyTyped(e);
                    break;
                }
                }

            }
            // A disabled component that still holds focus would trap the Tab key, so plain Tab
            // moves focus forward and Shift+Tab backward; Ctrl or Alt combinations are left alone.
            if (!e.getComponent().isEnabled() && e.getComponent().hasFocus() && e.getKeyCode() == KeyEvent.VK_TAB && !e.isControlDown() && !e.isAltDown()) {
                if (!e.isShiftDown()) {
                    FocusManager.getCurrentManager().focusNextComponent();
                } else {
                    FocusManager.getCurrentManager().focusPreviousComponent();
                }
            }

        }

    }

    ;

    /**
     * Runnables for delayed runs (e.g. to let splashscreen live for a minimum time)
     */
    static class FillFrameRunnerThread extends Thread {

        /**
         * Used only when a splash delay is configured; sleeping on its own thread keeps the event
         * thread free to paint the splash image in the meantime.
         */
        FillFrameRunner i_fr;

        public FillFrameRunnerThread(FillFrameRunner fr) {
            i_fr = fr;
        }

        public void run() {
            try {
                // The delay is decoded from `s_splashdelay` with 2000 ms passed as the default; an
                // interrupted sleep is swallowed, so the frame is still filled afterwards.
                Thread.sleep(ValueManager.decodeInt(s_splashdelay, 2000));
            } catch (Throwable t) {
            }
            // After the delay the actual filling is still posted to the event thread, because
            // `fillFrame` builds Swing components.
            CCSwingUtil.invokeMuchLater(i_fr);
        }

    }

    ;

    /**
     * Carries the arguments of `main` to the event thread, where `fillFrame` must run.
     */
    static class FillFrameRunner implements Runnable {

        String i_urlServer;

        String i_urlAddress;

        FlatFrame i_frame;

        Rectangle i_startBounds;

        Map<String, String> i_paramMap;

        public FillFrameRunner(String urlServer, String urlAddress, FlatFrame frame, Map<String, String> paramMap, Rectangle startBounds) {
            i_urlServer = urlServer;
            i_urlAddress = urlAddress;
            i_frame = frame;
            i_paramMap = paramMap;
            i_startBounds = startBounds;
        }

        public void run() {
            // Replay is posted as a separate event only after `fillFrame` returns, so the page it
            // drives is already built and shown.
            fillFrame(i_urlServer, i_urlAddress, i_frame, i_paramMap, i_startBounds);
            if (s_replayFileName != null) {
                CCSwingUtil.invokeLater(new ReplayRunner());
            }
        }

    }

    ;

    static class ReplayRunner implements Runnable {

        public void run() {
            // Plays back the recorded dump together with the recorded client messages, both named
            // by client parameters.
            RecordingEventQueue.getCurrentInstance().getEventLogger().replayDump(s_replayFileName, s_clientMessagesFileName);
        }

    }

    ;

    //----< static fields >-------------------------------------------------------------------------------------------
    // bigicons?

    static boolean s_bigicons = false;

    // passed client id?

    static String s_passedClientId = null;

    // touch UX?

    public static boolean s_touch = false;

    // maximized?

    static boolean s_maximized = false;

    // font

    public static String s_fontfamily;

    /**
     * Replaced by every call to `initClientParamFontfamily`, even with null, whereas
     * `s_fontfamily` keeps its old value when no family is given.
     */
    public static String s_fontsize;

    //----< state of focus drawing >----------------------------------------------------------------------------------

    public static String s_focusdarkbgpaint = "rectangle(0,0,100%,100%,#00000030,#00000010,vertical)";

    /**
     * Paint strings in the client's own paint syntax; the client parameters focusdarkbgpaint and
     * focuslightbgpaint override them in `initClientParameters`.
     */
    public static String s_focuslightbgpaint = "rectangle(0,0,100%,100%,#FFFF8028)";

    /**
     * Replaced by the regexerrorbgpaint client parameter when present.
     */
    public static String s_regexerrorbgpaint = "rectangle(0,0,100%,100%,#FF000020,#FFFFFF20,vertical)";

    //----< state of pressed button >---------------------------------------------------------------------------------

    public static String s_unfilledbuttonpressedbgpaint = "rectangle(0,0,100%,100%,#00000030,#00000020,vertical)";

    //----< state of mouse over button >------------------------------------------------------------------------------

    public static String s_unfilledbuttonmouseoverbgpaint = "rectangle(0,0,100%,100%,#00000020,#00000010,vertical))";

    //----< colors and paints when highlighting text >----------------------------------------------------------------

    public static String s_highlighttextbgpaint = "border(1,1,100%-2,100%-2,#FF0000,1);border(2,2,100%-4,100%-4,#FF000080,1);border(3,3,100%-6,100%-6,#FF000040,1)";

    /**
     * Both highlight values are replaced only by non-null parameters, through
     * `initClientParamHighlighttextbgpaint` and `initClientParamHighlighttextcolor`.
     */
    public static String s_highlighttextcolor = "#FF8080";

    //----< flat mode >-----------------------------------------------------------------------------------------------

    public static Border s_flatmodeborderframe = ValueManager.decodeBorder("left:1;top:1;right:1;bottom:1;color:#c0c0c0;left2:1;top2:1;right2:1;bottom2:1;color2:#404040");

    /**
     * Borders are decoded once when the class loads; a matching client parameter is decoded again
     * in `initClientParameters` and replaces the default.
     */
    public static Border s_flatmodeborderdialogmodal = ValueManager.decodeBorder("left:1;top:1;right:1;bottom:1;color:#c0c0c0;left2:1;top2:1;right2:1;bottom2:1;color2:#400000");

    public static Border s_flatmodeborderdialogmodeless = ValueManager.decodeBorder("left:1;top:1;right:1;bottom:1;color:#c0c0c0;left2:1;top2:1;right2:1;bottom2:1;color2:#000040");

    /**
     * The title paints, foreground, font and border stay as strings; any matching client parameter
     * replaces them unchanged.
     */
    public static String s_flatmodetitlebgpaintframe = "background(#404040);rectangle(0,0,100%,100%,#FFFFFF00,#FFFFFF50,vertical)";

    public static String s_flatmodetitlebgpaintdialogmodal = "background(#400000);rectangle(0,0,100%,100%,#FFFFFF00,#FFFFFF50,vertical)";

    public static String s_flatmodetitlebgpaintdialogmodeless = "background(#000040);rectangle(0,0,100%,100%,#FFFFFF00,#FFFFFF50,vertical)";

    public static String s_flatmodetitleforeground = "#FFFFFFF0";

    public static String s_flatmodetitlefont = "size:16;weight:bold";

    public static String s_flatmodetitleborder = "left:10;right:5;top:4;bottom:4";

    // filenames for recording

    public static String s_replayFileName;

    /**
     * A non-null record or replay name makes `initClientParameters` install the recording event
     * queue; the record name is also checked in `closeClient` to dump recorded events.
     */
    public static String s_recordFileName;

    /**
     * Passed along with both the record and the replay file names, for the client messages that
     * belong to a recording.
     */
    public static String s_clientMessagesFileName;

    // reload on session timeout

    public static boolean s_reloadOnSessionTimeout = false;

    // flat mode

    public static boolean s_flatmode = false;

    /**
     * Together with `s_flatmode`, `main` sizes the frame to the splash image and `fillFrame` later
     * restores the configured start bounds.
     */
    public static boolean s_undecorated = false;

    // user hint font

    public static String s_userhintfont = "size:10";

    // dragdrop highlight color

    public static String s_dragdrophightlightcolor = "#FFFF0030";

    // client exit listener

    public static String s_clientexitlistener = null;

    //----< constants >-----------------------------------------------------------------------------------------------

    static Color FOOTER_DEFAULT = ValueManager.decodeColor("#C0C0C0");

    /**
     * Footer background used for error messages (type 1); `FOOTER_DEFAULT` is used for all other
     * messages and as the header background.
     */
    static Color FOOTER_ERROR = ValueManager.decodeColor("#FFD0D0");

    /**
     * Font of the footer status label.
     */
    static Font FOOTER_FONT = ValueManager.decodeFont("size:9");

    //----< statics >-------------------------------------------------------------------------------------------------

    public static boolean s_restrictedConfig = false;

    /**
     * Null means `main` posts the frame filling straight to the event queue; any value starts
     * `FillFrameRunnerThread` to wait first.
     */
    public static String s_splashdelay = null;

    /**
     * Holds the active look-and-feel class name only when lookandfeelcheckduringruntime is "true";
     * an explicit lookandfeel parameter first resets it to null.
     */
    public static String s_lookandfeelToBeChecked = null;

    /**
     * Read again in `initClientParameters` so the icons follow the current scale and the bigicons
     * setting; `sizeContent` then puts the new instances on the buttons.
     */
    static ImageIcon CONFIGICON = new SwingClassloaderReader().readImage("org/daltenia/client/resources/wrench.png", true);

    static ImageIcon REFRESHICON = new SwingClassloaderReader().readImage("org/daltenia/client/resources/arrow_refresh.png", true);

    //----< instance data >-------------------------------------------------------------------------------------------

    // "information" who opened the page

    Window m_owningDialog;

    /**
     * Either a JFrame, a JApplet or a JRootPane receives the blocking glass pane;
     * `reloadCurrentURLWithOKDialog` casts it to Component as the dialog parent.
     */
    Object m_owningFrame;

    // links of the page

    PageContainer m_page;

    /**
     * Footer panel with a null layout; its children are placed in `sizeContent`.
     */
    JPanel m_footer;

    JLabel m_message;

    JProgressBar m_progressBar;

    JButton m_configurationButton;

    /**
     * Non-null only while `m_inErrorMode` is true; `loadHeaderURL` removes it and sets it back to
     * null.
     */
    FlexTableContainer m_errorPane;

    JPanel m_header;

    /**
     * Holds the full URL that `loadHeaderURL` reads, so it drives every reload even when the
     * header is hidden.
     */
    JTextField m_url;

    JButton m_urlLoad;

    JButton m_hideHeader;

    JButton m_refreshButton;

    // blocking glass pane

    BlockingGlassPane m_blockingGlassPane = new BlockingGlassPane();

    // display data

    boolean m_showHeader = true;

    /**
     * Fixed by the constructor; a hidden footer is moved to (-1,-1) with zero size in
     * `sizeContent`.
     */
    boolean m_showFooter = true;

    /**
     * While true, `sizeContent` lays out the error pane instead of the page container.
     */
    boolean m_inErrorMode = false;

    // configuration dialog

    JDialog m_configDialog;

    // sizing configuration dialog

    JDialog m_configSizingDialog;

    // control

    PageBrowser m_this = this;

    /**
     * Static so that only one dispatcher is added to the keyboard focus manager, however many
     * browsers are created.
     */
    static MyKeyEventDispatcher s_keyEventDispatcher;

    /**
     * Invisible until a comment is rendered; `RenderCommentManager` shows and hides it.
     */
    RenderCommentComponent m_comment;

    /**
     * Invisible until an animation runs; it gets its image loader from the page once the page
     * exists.
     */
    PaintPanel m_animationComponent;

    FocusDrawers m_focusDrawers;

    /**
     * Splash button created in `main` and removed from the frame in `fillFrame` once the browser
     * is ready.
     */
    static JButton s_waitLabel;

    static Map s_parkedLAFValues;

    /**
     * Passed to every `PageContainer` this browser creates, including those built on reload.
     */
    int m_subpageId;

    /**
     * True only while `loadHeaderURL` rebuilds the page with asReload set; it is reset at the end
     * of that call, so `checkIfJustReloadingSameSession` reports true only during the rebuild.
     */
    boolean m_justReloadingSameSession = false;

    /**
     * At most one listener is kept; `outputThrowable` clears it so the error state can be closed
     * normally.
     */
    IClientCloseListener m_clientCloserListener;

    /**
     * Assigned only in `fillFrame`; `close` and `closeForced` dereference it, so browsers built by
     * other callers must not call them.
     */
    MyWindowListener m_windowListener;

    //----< screen measures >-----------------------------------------------------------------------------------------

    static int s_startx = 0;

    /**
     * Start bounds, overwritten by `initClientParameters` from startx, starty, startwidth and
     * startheight.
     */
    static int s_starty = 0;

    static int s_startwidth = 1026;

    static int s_startheight = 768;

    //----< set once initClientParameters has run; otherwise the constructor runs it with empty parameters >-----------

    static boolean s_initClientParamsCalled = false;

    //----< render scrollbar arrows? >--------------------------------------------------------------------------------

    public static boolean s_renderScrollbarArrows = true;

    /*
     ****************************************************************************************************************
     ****************************************************************************************************************
     ****************************************************************************************************************
     * static methods
     ****************************************************************************************************************
     ****************************************************************************************************************
     ****************************************************************************************************************
     */

    //----< setup of clientid ----------------------------------------------------------------------------------------

    private static String getPassedClientId() {
        return s_passedClientId;
    }

    /**
     * Takes the first non-null value of local configuration, passed clientid parameter, host name
     * and the literal "undefined"; for example, no configured id and a clientid parameter of
     * "kiosk7" gives "kiosk7".
     */
    public static String getClientId() {
        String result = LocalClientConfiguration.getClientId();
        if (result == null) {
            result = s_passedClientId;
        }
        if (result == null) {
            result = ClientHostName.getClientHostName();
        }
        if (result == null) {
            result = "undefined";
        }
        return result;
    }

    //----< main method >---------------------------------------------------------------------------------------------

    public static void main(String[] args) {

        CLog.L.log(CLog.LL_INF, "PageBrowser was started");

        //
        // create params map that is filled with the command line parameters and the url parameters
        //

        Map<String, String> paramMap = new HashMap<String, String>();

        // Any failure in startup, including fewer than two arguments, lands in the catch below,
        // which prints the usage and ends the VM.
        try {
            String urlServer = args[0];
            String urlAddress = args[1];

            CLog.L.log(CLog.LL_INF, "**************************************************************************");

            CLog.L.log(CLog.LL_INF, "urlServer: " + urlServer);
            CLog.L.log(CLog.LL_INF, "urlAddress: " + urlAddress);

            //
            // if we have some parameters, we set them as "launch options" (they are the same as the url parameters)
            //

            for (int i = 2; i < args.length; i++) {

                CLog.L.log(CLog.LL_INF, "Parameter: " + args[i]);

                // Only the first '=' splits, so "title=a=b" yields name "title" and value "a=b";
                // an argument without '=' is logged and skipped.
                int index = args[i].indexOf("=");

                if (index < 0) {

                    CLog.L.log(CLog.LL_WAR, "Wrong parameter: " + args[i]);

                } else {

                    String name = args[i].substring(0, index);
                    String value = args[i].substring(index + 1);

                    paramMap.put(name, value);

                }

            }

            //
            // initialize the current client status from the params / client-parameters (lo, fo, font, size, orientation) as well as from the url parameters
            //

            CLog.L.log(CLog.LL_INF, "Initializing client parameters");

            // URL parameters of the start address are merged into the same map, so they configure
            // the client just like command-line launch options.
            ValueManager.addURLClientParametersToParameterMap(urlAddress, paramMap);

            // Must run before the frame is built, because the flat mode, undecorated flag and
            // start bounds used next are set here.
            initClientParameters(paramMap);

            CLog.L.log(CLog.LL_INF, "System Look & Feel: " + UIManager.getSystemLookAndFeelClassName());

            //
            // create frame for output
            //

            final FlatFrame frame = new FlatFrame(s_flatmode);

            frame.setUndecorated(s_undecorated);

            //
            // check java version
            //

            VersionCheck.checkJavaVersion(frame);

            //
            // kiosk mode
            //

            String kiosk = paramMap.get("kiosk");
            // Only the exact value "true" removes the window decoration; it is applied after the
            // undecorated client parameter and can only switch decoration off.
            if (kiosk != null && kiosk.equals("true")) {
                frame.setUndecorated(true);
            }

            //
            // set initial title and background - they will be overridden by the output of the page
            //

            ComponentOrientator.orientate(frame);
            frame.setBackground(Color.white);

            // A "title" parameter replaces the default title built from server and address.
            String title = paramMap.get("title");
            if (title == null) {
                frame.setTitle("CaptainCasa Enterprise Client: " + urlServer + urlAddress);
            } else {
                frame.setTitle(title);
            }

            CLog.L.log(CLog.LL_INF, "Now setting the splash image inside the client-frame");

            // The built-in splash image can be replaced by a classpath image named by splashimage
            // and then by an image loaded over HTTP; if splashimage names a missing resource, the
            // button is built without an icon.
            ImageIcon ii = new SwingClassloaderReader().readImage("org/daltenia/client/resources/splash.png", true);
            if (ii != null) {
                CLog.L.log(CLog.LL_INF, "Default splash image is available (org/daltenia/client/resources/splash.png)");
            } else {
                CLog.L.log(CLog.LL_INF, "Default splash image is not available (org/daltenia/client/resources/splash.png)");
            }
            try {
                String splashScreenName = paramMap.get("splashimage");
                if (splashScreenName != null) {
                    CLog.L.log(CLog.LL_INF, "Splash image is overridden by splashimage: " + splashScreenName);
                    ii = new SwingClassloaderReader().readImage(splashScreenName, true);
                    if (ii == null) {
                        CLog.L.log(CLog.LL_WAR, "Splash image is not available: " + splashScreenName);
                    }
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "Problems loading splash image: " + paramMap.get("splashimage"));
            }
            // in case we have to load an application specific splash image via http, we try to do so
            try {
                String splashImageHttp = paramMap.get("splashimagehttp");
                if (splashImageHttp != null) {
                    CLog.L.log(CLog.LL_INF, "Splash image is overridden by splahimagehttp: " + splashImageHttp);
                    // The HTTP image is resolved against the first path segment: address
                    // "/editor/faces/p.jsp" gives index 7, so the URL becomes server + "/editor/"
                    // + the parameter value.
                    int indexSecSlash = urlAddress.indexOf('/', 1);
                    String url = urlServer + urlAddress.substring(0, indexSecSlash + 1) + splashImageHttp;
                    CLog.L.log(CLog.LL_INF, "Reading splash image from URL: " + url);
                    DataTransfer dt = new DataTransfer(null, null, null);
                    dt.readBytesFromURL(url);
                    byte[] imageBytes = dt.getResponseBytes();
                    // An empty or missing response keeps whichever splash image was chosen before.
                    if (imageBytes == null || imageBytes.length == 0) {
                        // noop
                    } else {
                        ii = new ImageIcon(imageBytes);
                    }
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_INF, "Problems loading splash image via http", t);
            }

            // A borderless, transparent-area button is used as the splash holder because it can
            // show an icon with text centred below it.
            s_waitLabel = new JButton(ii);
            if (LocalClientConfiguration.getShowSplashUrl()) {
                s_waitLabel.setText(" Connecting to " + urlServer + urlAddress + " ..."); //$NON-NLS-1$
            }
            s_waitLabel.setBorder(null);
            s_waitLabel.setContentAreaFilled(false);
            s_waitLabel.setHorizontalTextPosition(ValueManager.decodeAlign("center")); //$NON-NLS-1$
            s_waitLabel.setVerticalTextPosition(ValueManager.decodeValign("bottom")); //$NON-NLS-1$
            s_waitLabel.setBackground(Color.WHITE);
            s_waitLabel.setOpaque(true);

            frame.addContentComponent(s_waitLabel);

            //
            // evaluate the size of frame
            //

            int frameWidth = s_startwidth;
            int frameHeight = s_startheight;

            int frameX = s_startx;
            int frameY = s_starty;

            Rectangle frameRect = new Rectangle(frameX, frameY, frameWidth, frameHeight);

            // The configured bounds are passed through `checkFramePosition`, whose result is used
            // from here on.
            frameRect = CCSwingUtil.checkFramePosition(frameRect);

            frameX = frameRect.x;
            frameY = frameRect.y;
            frameWidth = frameRect.width;
            frameHeight = frameRect.height;

            //
            // under certain circumstances (undecorated flat mode) we simply set the frame to the size of the wait label (which is the size of the splash screen image)
            //

            if (s_undecorated && s_flatmode) {
                try {
                    frameWidth = s_waitLabel.getPreferredSize().width;
                    frameHeight = s_waitLabel.getPreferredSize().height;
                    Rectangle r = CCSwingUtil.findScreenRectDefault();
                    frameX = r.x + r.width / 2 - frameWidth / 2;
                    frameY = r.y + r.height / 2 - frameHeight / 2;
                } catch (Throwable t) {
                }
            }

            //
            // set bounds to final
            //

            frame.setBounds(frameX, frameY, frameWidth, frameHeight);

            //
            // create runnable that makes frame visible
            //

            CCSwingUtil.invokeLater(new Runnable() {
                // Showing the frame is posted to the event thread, as Swing components must be
                // shown there.
                public void run() {
                    frame.setVisible(true);
                }
            }); // EDT only!

            CLog.L.log(CLog.LL_INF, "Now starting the actual filling of the screen, the splash image is up and visible now");

            //
            // call fillFrame method
            //

            FillFrameRunner ffr = new FillFrameRunner(urlServer, urlAddress, frame, paramMap, new Rectangle(s_startx, s_starty, s_startwidth, s_startheight));

            // Both branches end up running `FillFrameRunner` on the event thread, the second only
            // after the splash delay.
            if (s_splashdelay == null) {
                CLog.L.log(CLog.LL_INF, "Starting is done directly");
                CCSwingUtil.invokeMuchLater(ffr);
            } else {
                CLog.L.log(CLog.LL_INF, "Starting is done through thread with splash delay");
                new FillFrameRunnerThread(ffr).start();
            }

        } catch (Throwable t) {

            // The usage text goes to standard output and the VM ends with status 0.
            CLog.L.log(CLog.LL_ERR, "Could not create instance of PageBrowser", t);

            System.out.println("Parameters:");

            System.out.println("(1) server, e.g. http://localhost:8080");
            System.out.println("(2) page, e.g. /editor/faces/workplace/workplace.jsp");

            System.out.println("(+) headerline=true/false");
            System.out.println("(+) orientation=rtl/ltr");
            System.out.println("(+) sizefactor=1/1.5/...");
            System.out.println("(+) fontfactor=1/1.5/...");

            System.exit(0);
        }

    }

    /**
     * Fill given frame with SWING-component and do further initializations
     */
    private static void fillFrame(final String urlServer, final String urlAddress, final FlatFrame frame, Map<String, String> paramMap, Rectangle startBounds) {

        CLog.L.log(CLog.LL_INF, "Now creating PageBrowser object instance");

        long stampStart = System.currentTimeMillis();

        // The frame is passed as both owning dialog and owning frame, and the header and footer
        // flags come from the local client configuration.
        final PageBrowser pb = new PageBrowser(urlServer, urlAddress, 0, frame, frame, //
                LocalClientConfiguration.s_headerline, //
                LocalClientConfiguration.s_footerline);

        long stampStop = System.currentTimeMillis();

        // if it is too quick then let the splash image live for a second...
        if ((stampStop - stampStart) < 1000) {
            try {
                // Keeps the splash up for at least one second in total; if building the browser
                // took 300 ms, this sleeps another 700 ms, on the event thread, before the splash
                // is removed.
                Thread.currentThread().sleep(1000 - (stampStop - stampStart)); // give splash image some time to be visible
            } catch (Throwable t) {
            } // can be ignored
        }

        // Removes the splash once the browser is ready; the browser is then added as the frame's
        // content.
        if (s_waitLabel != null) {

            frame.remove(s_waitLabel);

        }

        //
        // put the page itself into the frame
        //

        frame.addContentComponent(pb);

        //Get the main window icon image.
        String icon = paramMap.get("icon");
        // Without an "icon" parameter, the page loads its default icon path through its own image
        // loader.
        if (icon == null) {
            icon = "/daltenia/images/icon.png";
        }

        ImageIcon imageIcon = pb.getPage().loadImageIcon(icon);

        // Assumes `loadImageIcon` returned an icon; its image becomes the window icon.
        frame.setIconImage(imageIcon.getImage());
        // With DO_NOTHING_ON_CLOSE, the window listener added next decides whether the frame
        // really closes.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        pb.m_windowListener = new MyWindowListener(pb);
        frame.addWindowListener(pb.m_windowListener);

        // In undecorated flat mode the frame was sized to the splash image; here it gets the
        // configured start bounds back.
        if (s_undecorated && s_flatmode) {

            frame.setBounds(startBounds.x, startBounds.y, startBounds.width, startBounds.height);

        }

        // Maximizing is applied after the bounds, so the start bounds remain as the restored size.
        if (s_maximized) {

            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        }

        frame.validate();

        //
        // focus the element that requested the focus
        //

        // remember: during creation/rendering, the focus requests are stored
        PageElement toBeFocussedPE = pb.getPage().getFocusOwnerDuringPageUpdate();
        // Focus requested by elements while the page was being built is only applied now that the
        // page sits in a visible frame.
        if (toBeFocussedPE != null) {
            Component toBeFocussedComponent = toBeFocussedPE.getComponent();
            if (toBeFocussedComponent != null) {
                CLog.L.log(CLog.LL_INF, "Requesting focus for page element " + toBeFocussedPE.getId() + "/" + toBeFocussedPE.getClass().getName());
                CCFocusSetter.requestFocus(toBeFocussedComponent, "static PageBrowser");
            }

        }

    }

    /**
     * Initialize the direct UPDATE client factory
     */
    public static void initializeDirectUpdate() {
        // Registers the Swing implementation of the direct update client as the shared instance.
        IDirectUpdateClient duc = new SwingDirectUpdateClient();
        DirectUpdateClient.initInstance(duc);
    }

    /**
     * Initialize the focus manager (by setting the default focus traversal policy)
     */
    public static void initializeFocusManager() {
        // Both the current focus manager and the keyboard focus manager get the client's container
        // policy as their default traversal policy.
        FocusManager.getCurrentManager().setDefaultFocusTraversalPolicy(CCFocusManagement.getContainerPolicy());
        FocusManager.getCurrentKeyboardFocusManager().setDefaultFocusTraversalPolicy(CCFocusManagement.getContainerPolicy());
    }

    /**
     * Initialize awesome font
     */
    public static void initializeAwesomeFont() {
        InputStream in = null;
        try {
            in = PageBrowser.class.getResourceAsStream("/org/daltenia/client/resources/fonts/fontawesome-webfont.ttf");
            // Registering the font makes it available by family name to the whole VM; any failure
            // leaves it unregistered without affecting startup.
            Font font = Font.createFont(Font.TRUETYPE_FONT, in);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(font);
        } catch (Throwable t) {
            // if font could not be registered, nothing can be done...
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Initialize the client parameters for CaptainCasa, from the parameter map
     * 
     */
    public static void initClientParameters(Map<String, String> paramMap) {

        //
        // local client configuration
        //

        LocalClientConfiguration.initClientParameters(paramMap);

        //
        // initialize scrollbar colors
        //

        CaptainCasaScrollBarUI.initializeColors();

        //
        // lightweight / heavyweight popup menus?
        //

        String sLightweightpopupmenus = paramMap.get("lightweightpopupmenus");
        // This and most settings below change only when their parameter is present, so a later
        // call with a smaller map keeps earlier values.
        if (sLightweightpopupmenus != null) {
            CCSwingUtil.s_lightweightpopupmenus = ValueManager.decodeBoolean(sLightweightpopupmenus, false);
        }

        //
        // async transfer?
        //

        String sAsynchronousDataTransfer = paramMap.get("asynchronousdatatransfer");
        if (sAsynchronousDataTransfer != null) {
            // Decides whether requests to the server run asynchronously; `MyWindowListener` checks
            // this before handing closing to a close listener.
            Page.initAsynchronousDataTransferType(ValueManager.decodeBoolean(sAsynchronousDataTransfer, false));
        }

        //
        // cell padding
        //

        String sGridCellPadding = paramMap.get("gridcellpadding");
        if (sGridCellPadding != null) {
            NoBorderGridEmptyBorder.initEmptyBorder(sGridCellPadding);
        }

        //
        // splash delay
        //

        s_splashdelay = paramMap.get("splashdelay");

        //
        // clientexitlistener
        //

        String sClientexitlistener = paramMap.get("clientexitlistener");
        if (sClientexitlistener != null) {
            s_clientexitlistener = sClientexitlistener;
        }

        //
        // log level
        //

        String sLoglevel = paramMap.get("loglevel");
        if (sLoglevel != null) {
            try {
                // Accepts any java.util.logging level name or number such as "FINE" or "500"; an
                // unknown value prints a stack trace and leaves the level unchanged.
                CLog.L.setLevel(Level.parse(sLoglevel));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // The log file handler is set up from the same parameter map.
        CLog.addCLientLogFileHandler(paramMap);

        //
        // log all client parameters (at least at the time when initparams was called!)
        //

        CLog.L.log(CLog.LL_INF, "**************************************************************************");
        CLog.L.log(CLog.LL_INF, "Client parameters:");
        // Every entry is logged, so the log shows the exact parameters of this call, including
        // those repeated by a later reload.
        for (String paramKey : paramMap.keySet()) {
            String paramValue = paramMap.get(paramKey);
            CLog.L.log(CLog.LL_INF, "Client parameter: " + paramKey + ": " + paramValue);
        }
        CLog.L.log(CLog.LL_INF, "**************************************************************************");

        //
        // Log version
        //

        Version.logVersion();
        CLog.L.log(CLog.LL_INF, "**************************************************************************");

        //
        // Tooltip manager parameters
        //

        ToolTipManager.sharedInstance().setDismissDelay(250000);

        //
        // install focus and direct update functionality
        //

        initializeFocusManager();

        // Focus management and direct update are installed again on each call.
        initializeDirectUpdate();

        //
        // initialize local (env) client configuration
        //

        LocalClientConfiguration.initialize();

        //
        // create event blocker and global event handler
        //

        CLog.L.log(CLog.LL_INF, "Creating instance of EventBlocker");
        // Event blocker and global event handler are created here, before any browser exists,
        // because the constructor and `loadHeaderURL` use the event blocker.
        EventBlocker.createInstance();

        CLog.L.log(CLog.LL_INF, "Creating instance of GlobalEventHandler");
        GlobalEventHandler.createInstance();

        //
        // set static flag about initClientParamsExecuted
        //

        s_initClientParamsCalled = true;

        //
        // replay / record
        //

        s_replayFileName = paramMap.get("replayfilename");
        s_recordFileName = paramMap.get("recordfilename");
        s_clientMessagesFileName = paramMap.get("clientmessagesfilename");

        // Replay and record names are read on every call, so a call without them sets both back to
        // null.
        if (s_recordFileName != null || s_replayFileName != null) {
            CLog.L.log(CLog.LL_INF, "Creating instance of RecordingEventQueue");
            RecordingEventQueue.createAndActivateInstance();
        }

        if (s_recordFileName != null) {
            CLog.L.log(CLog.LL_INF, "Start recording in RecordingEventQueue");
            // Recording starts at once, so events of the whole session, including the first page
            // load, are captured.
            RecordingEventQueue.getCurrentInstance().getEventLogger().startRecording(s_recordFileName, s_clientMessagesFileName);
        }

        //
        // render scroll bar arrows?
        //

        String renderscrollbararrows = paramMap.get("renderscrollbararrows");
        CLog.L.log(CLog.LL_INF, "Client Parameter renderscrollbararrows=" + renderscrollbararrows);
        // Absent means keep the current setting; see `initClientParamRenderScrollbarArrows`.
        initClientParamRenderScrollbarArrows(renderscrollbararrows);

        //
        // scrollbar base size?
        //
        String scrollbarbasesize = paramMap.get("scrollbarbasesize");
        CLog.L.log(CLog.LL_INF, "Client Parameter scrollbarbasesize=" + scrollbarbasesize);
        if (scrollbarbasesize != null) {
            // An unparsable size is passed with 0 as the default.
            Scale.initScrollbarBaseSize(ValueManager.decodeInt(scrollbarbasesize, 0));
        }

        //
        // dragdrop highlight color
        //

        String dragdrophighlightcolor = paramMap.get("dragdrophighlightcolor");
        CLog.L.log(CLog.LL_INF, "Client Parameter dragdrophighlightcolor=" + dragdrophighlightcolor);
        initClientParamDragDropHighlichtColor(dragdrophighlightcolor);

        //
        // highlight text operations
        //

        String highlighttextbgpaint = paramMap.get("highlighttextbgpaint");
        CLog.L.log(CLog.LL_INF, "Client Parameter highlighttextbgpaint=" + highlighttextbgpaint);
        initClientParamHighlighttextbgpaint(highlighttextbgpaint);

        String highlighttextcolor = paramMap.get("highlighttextcolor");
        CLog.L.log(CLog.LL_INF, "Client Parameter highlighttextcolor=" + highlighttextcolor);
        initClientParamHighlighttextcolor(highlighttextcolor);

        //
        // flat mode & UX
        //
        String flatmode = paramMap.get("flatmode");
        // Only "true" changes these flags, so once set by one call they stay on for the rest of
        // the run.
        if ("true".equals(flatmode)) {
            s_flatmode = true;
        }
        String undecorated = paramMap.get("undecorated");
        if ("true".equals(undecorated)) {
            s_undecorated = true;
        }
        CLog.L.log(CLog.LL_INF, "Client Parameter flatmode,undecorated=" + flatmode + "," + undecorated);
        String flatModeParam;
        flatModeParam = paramMap.get("flatmodeborderframe");
        // Each flat-mode value replaces its default only when given; borders are decoded, the
        // other values are kept as raw strings.
        if (flatModeParam != null) {
            s_flatmodeborderframe = ValueManager.decodeBorder(flatModeParam);
        }
        flatModeParam = paramMap.get("flatmodeborderdialogmodal");
        if (flatModeParam != null) {
            s_flatmodeborderdialogmodal = ValueManager.decodeBorder(flatModeParam);
        }
        flatModeParam = paramMap.get("flatmodeborderdialogmodeless");
        if (flatModeParam != null) {
            s_flatmodeborderdialogmodeless = ValueManager.decodeBorder(flatModeParam);
        }
        flatModeParam = paramMap.get("flatmodetitlebgpaintframe");
        if (flatModeParam != null) {
            s_flatmodetitlebgpaintframe = flatModeParam;
        }
        flatModeParam = paramMap.get("flatmodetitlebgpaintdialogmodal");
        if (flatModeParam != null) {
            s_flatmodetitlebgpaintdialogmodal = flatModeParam;
        }
        flatModeParam = paramMap.get("flatmodetitlebgpaintdialogmodeless");
        if (flatModeParam != null) {
            s_flatmodetitlebgpaintdialogmodeless = flatModeParam;
        }
        flatModeParam = paramMap.get("flatmodetitleforeground");
        if (flatModeParam != null) {
            s_flatmodetitleforeground = flatModeParam;
        }
        flatModeParam = paramMap.get("flatmodetitlefont");
        if (flatModeParam != null) {
            s_flatmodetitlefont = flatModeParam;
        }
        flatModeParam = paramMap.get("flatmodetitleborder");
        if (flatModeParam != null) {
            s_flatmodetitleborder = flatModeParam;
        }

        // reload on session timeout?

        String reloadOnSessionTimeout = paramMap.get("reloadonsessiontimeout");
        CLog.L.log(CLog.LL_INF, "Client Parameter reloadOnSessionTimeout=" + reloadOnSessionTimeout);
        if (reloadOnSessionTimeout != null) {
            // Decoded with false as the default; without the parameter the previous value stays.
            s_reloadOnSessionTimeout = ValueManager.decodeBoolean(reloadOnSessionTimeout, false);
        }

        //
        // embedded webapp
        //

        String embeddedWebAppDir = paramMap.get("embeddedwebappdir");
        CLog.L.log(CLog.LL_INF, "Client Parameter embeddedwebappdir=" + embeddedWebAppDir);
        if (embeddedWebAppDir != null) {
            // The embedded web application directory is only handed on when configured.
            EmbeddedTomcat.initializeEmbeddedWebAppDir(embeddedWebAppDir);
        }

        //
        // user hint font
        //

        String userHintFont = paramMap.get("userhintfont");
        CLog.L.log(CLog.LL_INF, "Client Parameter userhintfont=" + userHintFont);
        if (userHintFont != null) {
            s_userhintfont = userHintFont;
        }

        //
        // hotkey row execute
        //
        String hotkeyRowExecute = paramMap.get("hotkeyrowexecute");
        CLog.L.log(CLog.LL_INF, "Client Parameter hotkeyrowexecute=" + hotkeyRowExecute);
        if (hotkeyRowExecute != null) {
            // Passed as a raw string to the grid element.
            FIXGRIDElement.initializeHotkeyrowexecute(hotkeyRowExecute);
        }

        //
        // tabs on enter
        //
        String tabOnEnter = paramMap.get("tabonenter");
        CLog.L.log(CLog.LL_INF, "Client Parameter tabonenter=" + tabOnEnter);
        if (tabOnEnter != null) {
            // Only "true" or "false" change the setting; any other value is logged and ignored.
            if ("true".equals(tabOnEnter)) {
                PageElement.initializeTabonenter(true);
            } else if ("false".equals(tabOnEnter)) {
                PageElement.initializeTabonenter(false);
            }
        }
        //
        // filled button color
        //

        String filledButtonParam = paramMap.get("filledbuttoncolor1");
        if (filledButtonParam != null) {
            // Two colours per button state, replaced one by one; a missing parameter keeps that
            // colour.
            CaptainCasaButtonUI.COLOR_BUTTON = ValueManager.decodeColor(filledButtonParam);
        }
        filledButtonParam = paramMap.get("filledbuttoncolor2");
        if (filledButtonParam != null) {
            CaptainCasaButtonUI.COLOR_BUTTON2 = ValueManager.decodeColor(filledButtonParam);
        }

        //
        // filled and pressed button color
        //

        filledButtonParam = paramMap.get("filledbuttonpressedcolor1");
        if (filledButtonParam != null) {
            CaptainCasaButtonUI.COLOR_BUTTON_PRESSED = ValueManager.decodeColor(filledButtonParam);
        }
        filledButtonParam = paramMap.get("filledbuttonpressedcolor2");
        if (filledButtonParam != null) {
            CaptainCasaButtonUI.COLOR_BUTTON2_PRESSED = ValueManager.decodeColor(filledButtonParam);
        }

        //
        // filled button mouse over color
        //

        filledButtonParam = paramMap.get("filledbuttonmouseovercolor1");
        if (filledButtonParam != null) {
            CaptainCasaButtonUI.COLOR_BUTTON_ROLLOVER = ValueManager.decodeColor(filledButtonParam);
        }
        filledButtonParam = paramMap.get("filledbuttonmouseovercolor2");
        if (filledButtonParam != null) {
            CaptainCasaButtonUI.COLOR_BUTTON2_ROLLOVER = ValueManager.decodeColor(filledButtonParam);
        }

        //
        // roundness of buttons
        //

        filledButtonParam = paramMap.get("filledbuttonradius");
        if (filledButtonParam != null) {
            // Decoded with 13 as the default corner radius.
            RoundedButtonBorder.RADIUS = ValueManager.decodeInt(filledButtonParam, 13);
        }

        //
        // unfilled button mouse moved / pressed
        //

        String unfilledbuttonpressedbgpaint = paramMap.get("unfilledbuttonpressedbgpaint");
        String unfilledbuttonmouseoverbgpaint = paramMap.get("unfilledbuttonmouseoverbgpaint");
        if (unfilledbuttonpressedbgpaint != null) {
            s_unfilledbuttonpressedbgpaint = unfilledbuttonpressedbgpaint;
        }
        if (unfilledbuttonmouseoverbgpaint != null) {
            s_unfilledbuttonmouseoverbgpaint = unfilledbuttonmouseoverbgpaint;
        }

        //
        // focus drawing
        //
        String sFocusdrawing = paramMap.get("focusdrawing");
        CLog.L.log(CLog.LL_INF, "Client Parameter focusdrawing=" + sFocusdrawing);
        if (sFocusdrawing != null) {
            // Decoded with true as the default, so a present but unparsable value leaves focus
            // drawing on.
            boolean focusDrawing = ValueManager.decodeBoolean(sFocusdrawing, true);
            PageElement.initializeFocusDrawing(focusDrawing);
        }
        String sFocusdrawingcontrols = paramMap.get("focusdrawingcontrols");
        CLog.L.log(CLog.LL_INF, "Client Parameter focusdrawingcontrols=" + sFocusdrawingcontrols);
        if (sFocusdrawingcontrols != null) {
            PageElement.initializeShowFocusManagement(sFocusdrawingcontrols);
        }
        String sFocusdrawingcolors = paramMap.get("focusdrawingcolors");
        if (sFocusdrawingcolors != null) {
            RenderCommentManager.initializeFocusDrawingColors(sFocusdrawingcolors);
        }
        String sFocusDevModeShowAll = paramMap.get("focusdevmodeshowall");
        if (sFocusDevModeShowAll != null) {
            PageElement.initializeFocusDevModeShowAll(ValueManager.decodeBoolean(sFocusDevModeShowAll, false));
        }

        //
        // transferxmlinputupdate?
        //
        String sTransferxmlinputupdate = paramMap.get("transferxmlinputupdate");
        if (sTransferxmlinputupdate != null) {
            DataTransfer.initializeTransferxmlinputupdate(ValueManager.decodeBoolean(sTransferxmlinputupdate, true));
        }

        //
        // touch?
        //
        String sTouch = paramMap.get("touch");
        if (sTouch != null) {
            // Besides this flag, touch mode widens scrollbars further down.
            s_touch = ValueManager.decodeBoolean(sTouch, false);
        }

        //
        // evaluate the size parameters of the initial screen
        //

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // The start position and size are always overwritten, so a call without them returns to
        // 0,0 and 1024x768.
        s_startx = ValueManager.decodeInt(paramMap.get("startx"), 0);
        s_starty = ValueManager.decodeInt(paramMap.get("starty"), 0);
        String startWidth = paramMap.get("startwidth");
        // "max" takes the full width or height reported by the default toolkit; any other value is
        // decoded with 1024 and 768 as the defaults.
        if (startWidth != null && startWidth.equals("max")) {
            s_startwidth = screenSize.width;
        } else {
            s_startwidth = ValueManager.decodeInt(startWidth, 1024);
        }
        String startHeight = paramMap.get("startheight");
        if (startHeight != null && startHeight.equals("max")) {
            s_startheight = screenSize.height;
        } else {
            s_startheight = ValueManager.decodeInt(startHeight, 768);
        }

        //
        // big icons?
        //

        String sBigicon = paramMap.get("bigicons");
        if (sBigicon != null) {
            // Switches the footer icons to the larger resource variants further down.
            s_bigicons = ValueManager.decodeBoolean(sBigicon, false);
        }

        //
        // restricted configuration possibilities
        //

        String sRestrictedconfig = paramMap.get("restrictedconfig");
        if (sRestrictedconfig != null) {
            // Passed to the configuration screen to limit what users may change.
            s_restrictedConfig = ValueManager.decodeBoolean(sRestrictedconfig, false);
        }

        //
        // look and feel
        //

        CLog.L.log(CLog.LL_INF, "Current look and feel=" + UIManager.getLookAndFeel());

        String sLookandfeel = paramMap.get("lookandfeel");
        CLog.L.log(CLog.LL_INF, "Client Parameter lookandfeel=" + sLookandfeel);

        String sLookandfeelCheckDuringRuntime = paramMap.get("lookandfeelcheckduringruntime");

        if (sLookandfeel != null) {

            // "system" resolves to the platform look and feel, "keep" leaves the current one
            // installed, and any other value is taken as a look-and-feel class name.
            s_lookandfeelToBeChecked = null;

            //
            // check non-laf values first 
            //

            if (sLookandfeel.equals("system")) {
                sLookandfeel = UIManager.getSystemLookAndFeelClassName();
            }

            if (!sLookandfeel.equals("keep")) {

                //
                // now set look and feel class with given value (internal or external)
                //

                try {
                    // The defaults table is cleared before installing, so values written into it
                    // earlier do not outlive the switch; if installing fails, the client's own
                    // look and feel is installed instead.
                    UIManager.getDefaults().clear();
                    UIManager.setLookAndFeel(sLookandfeel);
                } catch (Throwable t) {
                    CLog.L.log(CLog.LL_ERR, "Exception occurred when seeting look and feel.", t);
                    try {
                        UIManager.getDefaults().clear();
                        UIManager.setLookAndFeel(CaptainCasaLookAndFeel.class.getName());
                    } catch (Throwable t2) {
                        CLog.L.log(CLog.LL_ERR, "Exception occurred when seeting look and feel.", t2);
                    }
                }

                //
                // remember look and feel, in order to use that as a base for a change checker
                //

                if ("true".equals(sLookandfeelCheckDuringRuntime)) {
                    // Recorded only on request, as the base for the runtime look-and-feel change
                    // check.
                    s_lookandfeelToBeChecked = UIManager.getLookAndFeel().getClass().getName();
                }

            }

            //
            // ------------------------------------------------------------------------------------------
            // if the laf was not given, we use the CaptainCasa look and feel
            // ------------------------------------------------------------------------------------------
            //
        } else {

            try {
                CLog.L.log(CLog.LL_INF, "Creating CaptainCasaTheme");
                // Without a lookandfeel parameter, the client's own theme is created and its look
                // and feel installed on every call; failures are ignored and leave the previous
                // look and feel in place.
                new CaptainCasaTheme();
                CLog.L.log(CLog.LL_INF, "Setting standard look and feel: CaptainCasaLookAndFeel");
                UIManager.setLookAndFeel(CaptainCasaLookAndFeel.class.getName());
            } catch (Throwable t) {
            }

            if ("true".equals(sLookandfeelCheckDuringRuntime)) {
                s_lookandfeelToBeChecked = UIManager.getLookAndFeel().getClass().getName();
            }

        }

        //
        // selection text colors
        //

        initClientParamTextSelectionBackground(paramMap.get("textselectionbackground"));
        // Selection colours are written after the look and feel is installed, so clearing the
        // defaults above cannot wipe them.
        initClientParamTextSelectionForeground(paramMap.get("textselectionforeground"));

        //
        // send all cookies?
        //

        String sSendCookies = paramMap.get("sendcookies");
        CLog.L.log(CLog.LL_INF, "Client Parameter sendcookies=" + sSendCookies);
        if (sSendCookies != null) {
            DataTransfer.initializeSendCookies(ValueManager.decodeBoolean(sSendCookies, false));
        }

        //
        // font parameters
        //

        String sFontfamily = paramMap.get("fontfamily");
        String sFontsize = paramMap.get("fontsize");
        CLog.L.log(CLog.LL_INF, "Client Parameter fontfamily,fontsize=" + sFontfamily + "," + sFontsize);
        // Both values are always forwarded; see `initClientParamFontfamily` for how null is
        // treated.
        initClientParamFontfamily(sFontfamily, sFontsize);

        //
        // size factors
        //

        String sSizefactor = paramMap.get("sizefactor");
        if (sSizefactor != null) {
            // Each factor is decoded with 1.0 as the default and changed only when its parameter
            // is present.
            Scale.setSizeFactor(ValueManager.decodeFloat(sSizefactor, 1.0f));
        }
        String sFontfactor = paramMap.get("fontfactor");
        if (sFontfactor != null) {
            Scale.setFontFactor(ValueManager.decodeFloat(sFontfactor, 1.0f));
        }
        String sImagefactor = paramMap.get("imagefactor");
        if (sImagefactor != null) {
            Scale.setImageFactor(ValueManager.decodeFloat(sImagefactor, 1.0f));
        }

        // size factor for dialogs of touch UX

        String touchDialogSizeFactor = paramMap.get("touchdialogsizefactor");
        CLog.L.log(CLog.LL_INF, "Client Parameter touchdialogsizefactor=" + touchDialogSizeFactor);
        // Forwarded even when null; the touch field decides how to treat a missing value.
        TouchFieldGeneric.initializeTouchDialogSizeFactor(touchDialogSizeFactor);

        //
        // orientation
        //

        String sOrientation = paramMap.get("orientation");
        if (sOrientation != null) {
            // Orientation is set globally; components pick it up when they are oriented through
            // `ComponentOrientator`.
            ComponentOrientator.setOrientation(sOrientation);
        }

        //
        // resources
        //

        ImageLoader.clearBuffer();
        // Image buffers are emptied so images are read again under the new factors and tree
        // images.
        SwingClassloaderReader.clearBuffer();
        TREENODEElement.init();

        String imageTreeNodeOpened = paramMap.get("imagetreenodeopened");
        String imageTreeNodeClosed = paramMap.get("imagetreenodeclosed");
        String imageTreeNodeEndNode = paramMap.get("imagetreenodeendnode");

        // Tree and sort images replace their defaults only when given; the tree node defaults are
        // reset by `TREENODEElement.init` first.
        if (imageTreeNodeOpened != null) {
            TREENODEElement.setIMAGE_TREEOPENED(imageTreeNodeOpened);
        }
        if (imageTreeNodeClosed != null) {
            TREENODEElement.setIMAGE_TREECLOSED(imageTreeNodeClosed);
        }
        if (imageTreeNodeEndNode != null) {
            TREENODEElement.setIMAGE_TREEENDNODE(imageTreeNodeEndNode);
        }

        String sImageSortUp = paramMap.get("imagesortup");
        String sImageSortDown = paramMap.get("imagesortdown");

        if (sImageSortUp != null) {
            BackgroundPainter.setIMAGE_SORT_UP(sImageSortUp);
        }
        if (sImageSortDown != null) {
            BackgroundPainter.setIMAGE_SORT_DOWN(sImageSortDown);
        }

        String selectioncolor1 = paramMap.get("selectioncolor1");
        if (selectioncolor1 != null) {
            BackgroundPainter.setCOLOR_SELECT1(selectioncolor1);
        }

        String selectioncolor2 = paramMap.get("selectioncolor2");
        if (selectioncolor2 != null) {
            BackgroundPainter.setCOLOR_SELECT2(selectioncolor2);
        }

        String selectionbgpaint = paramMap.get("selectionbgpaint");
        if (selectionbgpaint != null) {
            BackgroundPainter.setSELECTION_BGPAINT(selectionbgpaint);
        }

        String rollovercolor1 = paramMap.get("rollovercolor1");
        if (rollovercolor1 != null) {
            BackgroundPainter.setCOLOR_ROLLOVER1(rollovercolor1);
        }

        String rollovercolor2 = paramMap.get("rollovercolor2");
        if (rollovercolor2 != null) {
            BackgroundPainter.setCOLOR_ROLLOVER2(rollovercolor2);
        }

        String disabledcolor = paramMap.get("disabledcolor");
        // Unlike the colours above, the disabled colour is always passed, null included.
        BackgroundPainter.setCOLOR_DISABLED(disabledcolor);

        String imageBuffersize = paramMap.get("imagebuffersize");
        CLog.L.log(CLog.LL_INF, "Client Parameter imagebuffersize=" + imageBuffersize);
        if (imageBuffersize != null) {
            int ibs = ValueManager.decodeInt(imageBuffersize, 0);
            // Only a positive buffer size reinitialises the image loader; zero, negative or
            // unparsable values keep the current buffer.
            if (ibs > 0) {
                ImageLoader.init(ibs);
            }
        }

        //
        // passed client id
        //

        String clientid = paramMap.get("clientid");
        if (clientid != null) {
            // Feeds the fallback chain of `getClientId`.
            s_passedClientId = clientid;
        }

        //
        // focus paints
        //

        String focusdarkbgpaint = paramMap.get("focusdarkbgpaint");
        if (focusdarkbgpaint != null) {
            s_focusdarkbgpaint = focusdarkbgpaint;
        }

        String focuslightbgpaint = paramMap.get("focuslightbgpaint");
        if (focuslightbgpaint != null) {
            s_focuslightbgpaint = focuslightbgpaint;
        }

        //
        // paint in case of regex error
        //

        String regexerrorbgpaint = paramMap.get("regexerrorbgpaint");
        if (regexerrorbgpaint != null) {
            s_regexerrorbgpaint = regexerrorbgpaint;
        }

        //
        // now set the client parameters at components, if required
        //

        CLog.L.log(CLog.LL_INF, "Initializing ValueManager");

        // These initializations run after all parameters are stored, so each class sees the final
        // settings, scale factors and look and feel.
        ValueManager.initialize();

        CLog.L.log(CLog.LL_INF, "Initializing Scale");

        Scale.initializeLoolAndFeel();

        CLog.L.log(CLog.LL_INF, "Initializing Client Literals");

        ClientLiterals.initialize();

        GRIDROWSELECTORElement.initialize();

        CLog.L.log(CLog.LL_INF, "Initializing DataTransfer");

        DataTransfer.initialize();

        CLog.L.log(CLog.LL_INF, "Initializing SPLITPANEElement");

        SPLITPANEElement.initializeAfterLAFUpdate();

        CLog.L.log(CLog.LL_INF, "Initializing CCComboBox");

        CCComboBox.initialize();

        CLog.L.log(CLog.LL_INF, "Initializing MENUBARElement");

        MENUBARElement.initialize();

        CLog.L.log(CLog.LL_INF, "Initializing CaptainCasaComboBoxUI");

        CaptainCasaComboBoxUI.initialize();

        CLog.L.log(CLog.LL_INF, "Initializing ClientMessageGenerator");

        ClientMessageGenerator.initialize();

        FieldWithIcon.initialize();

        //
        // ensure that buttons images can be re-read out of sizing factors
        //

        CONFIGICON = new SwingClassloaderReader().readImage("org/daltenia/client/resources/wrench.png", true);
        REFRESHICON = new SwingClassloaderReader().readImage("org/daltenia/client/resources/arrow_refresh.png", true);

        // With bigicons the icons read just above are replaced by their larger variants.
        if (s_bigicons) {
            CONFIGICON = new SwingClassloaderReader().readImage("org/daltenia/client/resources/wrench_big.png", true);
            REFRESHICON = new SwingClassloaderReader().readImage("org/daltenia/client/resources/arrow_refresh_big.png", true);
        }

        //
        // touch specific SCALING
        // - enlarge scrollbars
        //
        if (s_touch) {
            // Touch mode stores a scaled scrollbar width in the look-and-feel defaults, so
            // scrollbars created later are wider.
            UIManager.put("ScrollBar.width", Scale.getScrollbarScaledSize());
        }

        //
        // maximized?
        //

        String maximizedString = paramMap.get("maximized");
        // Only "true" and "false" change the setting; `fillFrame` reads it to maximize the frame.
        if ("true".equals(maximizedString)) {
            s_maximized = true;
        } else if ("false".equals(maximizedString)) {
            s_maximized = false;
        }

        CLog.L.log(CLog.LL_INF, "Finished processing of method initClientParameters");

    }

    /*
     ****************************************************************************************************************
     ****************************************************************************************************************
     ****************************************************************************************************************
     * constructors
     ****************************************************************************************************************
     ****************************************************************************************************************
     ****************************************************************************************************************
     */

    //----< main constructor >----------------------------------------------------------------------------------------

    /**
     * Constructor with interpretation of the server/address strings
     *
     * @param urlServer http://host:port
     * @param urlAddress /tnn/faces/page.jsp?param1=value1&param2=value2
     * @param subpageId id if this is a sub window
     * @param owningDialog dialog that invokes me, if existing
     * @param owningFrame frame that invokes me
     * @param showHeader show header in browser
     * @param showFooter show footer in browser
     */
    public PageBrowser(String urlServer, String urlAddress, int subpageId, Window owningDialog, Component owningFrame, boolean showHeader, boolean showFooter) {

        // Passing a null client id makes the main constructor generate one.
        this(urlServer, urlAddress, null, subpageId, owningDialog, owningFrame, showHeader, showFooter);

    }

    /**
     * Main constructor that forwards all parameters , as well as the client id
     * 
     * @param urlServer url up to two slashes after http
     * @param urlAddress contextpath including starting slash
     * @param clientId clientid
     * @param subpageId id if this is a sub window
     * @param owningDialog the owning dialog, if there is one
     * @param owningFrame
     *            Java swing container (frame or applet) that is fill with this browser
     * @param showHeader
     * @param showFooter
     */
    public PageBrowser(String urlServer, String urlAddress, String clientId, int subpageId, Window owningDialog, Component owningFrame, boolean showHeader, boolean showFooter) {

        //
        // check, if we need to inform user about debug level
        //
        informUserDebugLevel();

        //
        // set cursor
        //

        setCursor(CursorUtil.CURSOR_DEFAULT);

        //
        // set this as focus traversal policy
        //

        setFocusTraversalPolicy(CCFocusManagement.getContainerPolicy());
        // Acting as a traversal policy provider keeps Tab traversal inside this pane governed by
        // the client's policy.
        setFocusTraversalPolicyProvider(true);

        //
        // inform the client literals about the urls
        //

        ClientLiteralsFromServer.init(urlServer + urlAddress);

        //
        // Ensure that initClientParam is really executed once - if not done before
        //

        if (!s_initClientParamsCalled) {
            // Guarantees that statics, look and feel and event blocker exist even when a browser
            // is built without `main`; an empty map leaves every optional setting at its default.
            initClientParameters(new HashMap<String, String>());
        }

        //////////////////////////////////////////////////////////////////////////////
        // page browser
        //////////////////////////////////////////////////////////////////////////////

        //
        // the page browser is not focusable
        //

        this.setFocusable(false);

        //
        // adapt component orientation
        //

        ComponentOrientator.orientate(this);

        //
        // init focus drawers
        //

        m_focusDrawers = new FocusDrawers(this);

        //
        // comment
        //

        m_comment = new RenderCommentComponent(this);
        // Comment and animation components are added first and stay hidden until needed.
        m_comment.setVisible(false);
        ComponentOrientator.orientate(m_comment);
        add(m_comment);

        //
        // animation component
        //

        m_animationComponent = new PaintPanel();
        m_animationComponent.setVisible(false);
        ComponentOrientator.orientate(m_animationComponent);
        add(m_animationComponent);

        //
        // in case that no clientid is provided, we generate one
        //

        m_clientId = clientId;
        if (m_clientId == null) {
            // Example: a current time of 5000 ms and a random value of 42 give the id "5042"; the
            // random part ranges from 0 to 9999.
            m_clientId = "" + (new Date().getTime() + (new Random().nextInt(10000)));
        }

        //
        // install key event dispatcher
        //

        if (s_keyEventDispatcher == null) {
            s_keyEventDispatcher = new MyKeyEventDispatcher();
            // Only the first browser installs the dispatcher; later ones find the static field
            // set.
            FocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(s_keyEventDispatcher);
        }

        //
        // make this non opaque such that the background of an enclosing window becomes visible
        //

        m_subpageId = subpageId;

        // A transparent pane without background lets the window's own background show through.
        this.setOpaque(false);
        this.setBackground(null);
        m_showHeader = showHeader;
        m_showFooter = showFooter;

        //
        // install the blocking glass pane in the owning frame
        //

        if (owningFrame instanceof JFrame) {
            // If the owner already carries a blocking glass pane, for example from an earlier
            // browser in the same frame, it is reused so all browsers block through one pane;
            // otherwise this browser's pane replaces the old one.
            JFrame of = (JFrame) owningFrame;
            Component gp = of.getGlassPane();
            if (gp != null && gp instanceof BlockingGlassPane) {
                m_blockingGlassPane = (BlockingGlassPane) gp;
            } else {
                if (gp != null) {
                    of.remove(gp);
                }
                of.setGlassPane(m_blockingGlassPane);
            }
        } else if (owningFrame instanceof JApplet) {
            JApplet of = (JApplet) owningFrame;
            Component gp = of.getGlassPane();
            if (gp != null && gp instanceof BlockingGlassPane) {
                m_blockingGlassPane = (BlockingGlassPane) gp;
            } else {
                if (gp != null) {
                    of.remove(gp);
                }
                of.setGlassPane(m_blockingGlassPane);
            }
        } else if (owningFrame instanceof JRootPane) {
            JRootPane of = (JRootPane) owningFrame;
            Component gp = of.getGlassPane();
            if (gp != null && gp instanceof BlockingGlassPane) {
                m_blockingGlassPane = (BlockingGlassPane) gp;
            } else {
                if (gp != null) {
                    of.remove(gp);
                }
                of.setGlassPane(m_blockingGlassPane);
            }
        }

        //
        // create application layout
        //

        this.setLayout(null);
        m_owningDialog = owningDialog;
        m_owningFrame = owningFrame;

        //
        // create footer
        //

        m_footer = new JPanel();
        m_footer.setFocusable(false);
        ComponentOrientator.orientate(m_footer);

        m_footer.setLayout(null);

        m_progressBar = new JProgressBar();
        m_progressBar.setFocusable(false);
        // The progress bar, duration label and footer tools are hidden according to the local
        // client configuration; `sizeContent` gives the message label more room when the progress
        // bar is hidden.
        if (LocalClientConfiguration.s_progressbar == false) {
            m_progressBar.setVisible(false);
        }
        ComponentOrientator.orientate(m_progressBar);
        m_progressBar.setOpaque(false);

        m_message = new JLabel();
        ComponentOrientator.orientate(m_message);
        m_message.setText("This is the technical status.");
        m_message.setFont(FOOTER_FONT);
        m_message.setHorizontalAlignment(SwingConstants.RIGHT);

        if (LocalClientConfiguration.s_footerlineduration == false) {
            m_message.setVisible(false);
        }

        //
        // client configuration button
        //

        m_configurationButton = new JButton();
        m_configurationButton.setToolTipText(ClientLiterals.getLit("clientconfig"));
        m_configurationButton.setContentAreaFilled(false);
        m_configurationButton.getBorder();
        m_configurationButton.setBorder(null);
        m_configurationButton.setIcon(CONFIGICON);
        m_configurationButton.setCursor(CursorUtil.CURSOR_HAND);
        // Opens the configuration dialog, or in replay mode calls the server instead.
        m_configurationButton.addActionListener(new MyConfigurationActionListener());
        if (LocalClientConfiguration.s_footerlinetools == false) {
            m_configurationButton.setVisible(false);
        }
        ComponentOrientator.orientate(m_configurationButton);

        //
        // client refresh button
        //

        m_refreshButton = new JButton();
        m_refreshButton.setToolTipText(ClientLiterals.getLit("refreshicon"));
        m_refreshButton.setContentAreaFilled(false);
        m_refreshButton.setBorder(null);
        m_refreshButton.setIcon(REFRESHICON);
        m_refreshButton.setCursor(CursorUtil.CURSOR_HAND);
        // The refresh button uses the confirming reload listener, which starts a new session.
        m_refreshButton.addActionListener(new MyActionListener());
        ComponentOrientator.orientate(m_refreshButton);
        if (LocalClientConfiguration.s_footerlinereload == false) {
            m_refreshButton.setVisible(false);
        }

        //
        // add footer components
        //

        m_footer.add(m_message);
        m_footer.add(m_progressBar);
        m_footer.add(m_configurationButton);
        m_footer.add(m_refreshButton);
        m_footer.setOpaque(false);

        //
        // create header
        //

        m_url = new JTextField();
        ComponentOrientator.orientate(m_url);
        // The header text field starts with the full start URL, which later reloads read back.
        m_url.setText(urlServer + urlAddress);

        m_urlLoad = new JButton();
        ComponentOrientator.orientate(m_urlLoad);
        m_urlLoad.setText(ClientLiterals.getLit("load"));
        m_urlLoad.addActionListener(new MyActionListener());

        m_hideHeader = new JButton();
        m_hideHeader.setText(ClientLiterals.getLit("hide"));
        m_hideHeader.addActionListener(new MyHideHeaderActionListener());
        ComponentOrientator.orientate(m_hideHeader);

        m_header = new JPanel();
        m_header.setFocusable(false);
        ComponentOrientator.orientate(m_header);

        m_header.setLayout(null);

        m_header.setBackground(FOOTER_DEFAULT);

        m_header.add(m_url);
        m_header.add(m_urlLoad);
        m_header.add(m_hideHeader);

        //
        // install footer and header
        //

        this.add(m_header);
        this.add(m_footer);

        //
        // install sub page
        //

        m_page = new PageContainer(urlServer, urlAddress, null, subpageId, owningDialog, owningFrame, this);

        //
        // notify animation panel about image loader of the page
        //
        m_animationComponent.setImageLoader(m_page.getPage());

        //
        // orientate the page
        //

        ComponentOrientator.orientate(m_page);

        //
        // inform page about the blocking glass pane
        //

        m_page.getPage().addBlockingGlassPane(m_blockingGlassPane);

        // The page container is built last, after header and footer, and receives this browser for
        // status output and reloads.
        this.add(m_page);

        //
        // install component listener
        //

        addComponentListener(new PageBrowser.MyComponentListener());

        //
        // set progress bar to full
        //

        m_progressBar.setValue(100);

        //
        // set stack order of components
        //

        moveToFront(m_footer);
        // Footer in front and page at the back of their layer, so the footer is painted over the
        // lower edge of the page area.
        moveToBack(m_page);

        //
        // disable in case we do not have the header
        //

        if (m_showHeader == false) {
            // With the header hidden, its URL field and load button are disabled as well.
            m_url.setEnabled(false);
            m_urlLoad.setEnabled(false);
        }

    }

    /*
     ****************************************************************************************************************
     ****************************************************************************************************************
     ****************************************************************************************************************
     * instance methods
     ****************************************************************************************************************
     ****************************************************************************************************************
     ****************************************************************************************************************
     */

    //----< input blocking >------------------------------------------------------------------------------------------

    /**
     * Called to block window input from outside
     */
    public void blockInput() {

        // Blocks through the shared glass pane, so every browser using the same pane is blocked.
        m_blockingGlassPane.block(true, null);

    }

    /**
     * Called to unblock window input from outside
     */
    public void enableInput() {

        // Lifts the block on the same shared glass pane.
        m_blockingGlassPane.unblock();

    }
    //----< message and error output >--------------------------------------------------------------------------------

    /**
     * @see org.daltenia.client.page.IPageBrowser#outputMessage(java.lang.String,
     *      int, int)
     */
    public void outputMessage(String message, int messageType, int progress) {

        //
        // output is done invoke-later
        //

        CCSwingUtil.invokeLater(new MessageOutputRunner(message, messageType, progress));

    }

    /**
     * @see org.daltenia.client.page.IPageBrowser#outputMessage(java.lang.String,
     *      int)
     */
    public void outputMessage(String message, int messageType) {

        //
        // output is done invoke-later
        //

        CCSwingUtil.invokeLater(new MessageOutputRunner(message, messageType));

    }

    /**
     * @see org.daltenia.client.page.IPageBrowser#outputThrowable(java.lang.Throwable)
     */
    public void outputThrowable(Throwable t) {

        // The class is compared exactly, so subclasses of the timeout error take the normal error
        // path.
        if (t.getClass() == SessionTimeoutError.class) {

            handleSessionTimeoutError();

            return;

        }

        String s = ValueManager.getStackstraceString(t);

        s = "Error occurred within the client processing.\n" + //
                "\n" + //
                "Please view the stack trace below and the client log for more information.\n" + //
                "\n" + //
                "\n" + s;

        //
        // remove the page content, if existing
        //

        m_inErrorMode = true;

        // The page is removed but not destroyed; a later `loadHeaderURL` destroys it before
        // building a new one.
        try {

            remove(m_page);

        } catch (Throwable t1) {
        }

        //
        // build new frame which contains the error (stacktrace) and a reload button
        //

        JTextArea errorTextArea = new JTextArea(s);

        JScrollPane errorTextScrollPane = new JScrollPane(errorTextArea);

        //
        // release event queue
        //

        try {
            // Releasing the event blocker and dropping the close listener lets the user still use
            // the reload button and close the window normally.
            EventBlocker.getInstance().release();
            m_clientCloserListener = null;
        } catch (Throwable t1) {
        }

        //
        // create pane to show error
        //

        errorTextScrollPane.setPreferredSize(new Dimension(-100, -100));

        FlexTableContainer errorPane = new FlexTableContainer(null, "errorPane");

        JButton reloadButton = new JButton(ClientLiterals.getLit("refreshicon"));
        reloadButton.addActionListener(new DefaultActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reloading from the error pane starts a new session with the URL still in the
                // header.
                loadHeaderURL(false);
            }
        });
        ImageIcon icon = (new SwingClassloaderReader()).readImage("org/daltenia/client/resources/arrow_refresh.png", false);
        reloadButton.setIcon(icon);

        errorPane.setPadding(20);
        errorPane.setRowdistance(10);

        Row textRow = errorPane.addRow("error text");
        errorPane.addComponent(textRow, errorTextScrollPane);
        Row buttonRow = errorPane.addRow("reload button");
        errorPane.addComponent(buttonRow, reloadButton);

        m_errorPane = errorPane;

        this.add(m_errorPane);
        // With `m_inErrorMode` set, `sizeContent` places the error pane where the page was.
        sizeContent();

        //
        // repeat sizing later
        //
        CCSwingUtil.invokeMuchMuchLater(new Runnable() {
            // Sizing is repeated well after the current events, once the error pane's layout can
            // report its final sizes.
            public void run() {
                CLog.L.log(CLog.LL_INF, "Repeating sizing in case of error...");
                sizeContent();
            }
        });

    }

    /**
     * Return the page object of the client
     *
     * @return the page object
     */
    public Page getPage() {

        // Delegates to the current container, so after a reload the new page is returned.
        return m_page.getPage();

    }

    //----< message output >--------------------------------------------------------------------------------------------

    /**
     * Prints given message with given type (message/error)
     */
    private void prOutputMessage(final String message, final int messageType) {

        // Type 1 also opens a modal error dialog here, on the event thread, before the footer text
        // is updated.
        if (messageType == 1) {

            m_footer.setBackground(PageBrowser.FOOTER_ERROR);

            JOptionPane.showMessageDialog(this, message, "Error occurred", JOptionPane.ERROR_MESSAGE);

        } else {

            m_footer.setBackground(PageBrowser.FOOTER_DEFAULT);

        }

        m_message.setText(message);

    }

    //----< stuff to forward status to the content itself >-----------------------------------------------------------

    private Boolean m_clientStatusAvailable = null;

    /**
     * Cache for the in-page status label: null availability means "not searched yet";
     * `loadHeaderURL` resets both fields for each new page.
     */
    private PageElement m_clientStatusElement = null;

    //----< static initialization: log system info, disable mixing, XEmbed server, message bus, awesome font >--------

    static {
        CLog.L.log(CLog.LL_INF, "Client OS: " + System.getProperty("os.name"));
        CLog.L.log(CLog.LL_INF, "Client OS architecture: " + System.getProperty("os.arch"));
        CLog.L.log(CLog.LL_INF, "Client java.net.preferIPv4Stack: " + System.getProperty("java.net.preferIPv4Stack"));
        CLog.L.log(CLog.LL_INF, "Client java.net.preferIPv6Stack: " + System.getProperty("java.net.preferIPv6Stack"));
        // Set during class initialization, so it is in place before any instance is built. On X11
        // the SWT shell in a BROWSER's or ACTIVEX's canvas is only shown by an XEmbed server canvas.
        System.setProperty("sun.awt.disableMixing", "true");
        System.setProperty("sun.awt.xembedserver", "true");
        // Also done during class initialization: the message bus is created and the icon font
        // registered once per VM.
        MessageBusFactory.getInstance();
        initializeAwesomeFont();
    }

    /**
     * Prints given message into content, if this is needed
     */
    private void prOutputMessageIntoContent(final String message, final int messageType) {

        /*
         * Exceptions are ignored
         */

        try {
            // The status element is looked up again only when never searched or when the cached
            // element was destroyed; a page without one is not searched again until the next load.
            if (m_clientStatusAvailable == null
                    || (m_clientStatusElement != null && m_clientStatusElement.isDestroyed() == true)) {
                m_clientStatusAvailable = false;
                m_clientStatusElement = null;
                // A status element with id "CCCLIENTSTATUS" is assumed to be a LABELElement; any
                // failure, such as a cast error, is swallowed.
                m_clientStatusElement = getPage().getPageRoot().findPageElementById("CCCLIENTSTATUS");
                if (m_clientStatusElement != null) {
                    m_clientStatusAvailable = true;
                }
            }

            if (m_clientStatusAvailable) {
                ((LABELElement) m_clientStatusElement).setText(message);
                ((LABELElement) m_clientStatusElement).applyComponentData();
            }

        } catch (Throwable t) {
        }

    }

    //----< interface towards content >-------------------------------------------------------------------------------

    public Object getOwningFrame() {
        return m_owningFrame;
    }

    public boolean checkIfJustReloadingSameSession() {
        // True only during the page rebuild in `loadHeaderURL` with asReload set.
        return m_justReloadingSameSession;
    }

    //----< content >-------------------------------------------------------------------------------------------------

    PageContainer getPageContainer() {
        return m_page;
    }

    //----< dialogs >-------------------------------------------------------------------------------------------------

    /**
     * Access to config dialog
     *
     * @return
     */
    JDialog getConfigDialog() {
        return m_configDialog;
    }

    JDialog getConfigSizingDialog() {
        return m_configSizingDialog;
    }

    //----< utility methods >-----------------------------------------------------------------------------------------

    /**
     * Sizing of the internal parts of the browser according to actual configuration of headers and footers
     */
    void sizeContent() {

        //
        // set styles
        //

        int sizerSize = Scale.calculateScaledSize(4);
        // The inset below is used only in flat mode; otherwise it is zero.
        if (!s_flatmode) {
            sizerSize = 0;
        }

        //
        // adapt images
        //

        if (m_configurationButton.getIcon() != CONFIGICON) {
            // Identity checks pick up icons re-read by `initClientParameters` after a parameter
            // change.
            m_configurationButton.setIcon(CONFIGICON);
        }
        if (m_refreshButton.getIcon() != REFRESHICON) {
            m_refreshButton.setIcon(REFRESHICON);
        }

        //
        // set alignment of message label
        //

        if (ComponentOrientator.isLeftToRight() == false) {
            // In right-to-left mode the message aligns left, the side away from the buttons.
            m_message.setHorizontalAlignment(SwingConstants.LEFT);
        } else {
            m_message.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        //
        // calculate geometry
        //

        ComponentOrientator.orientate(m_progressBar);

        // Footer height is the progress bar's height plus 4, unless the refresh button is taller;
        // for example 14 gives 18, but a 20-pixel button raises it to 20.
        int footerHeight = m_progressBar.getPreferredSize().height + 4;
        if (m_refreshButton.getPreferredSize().height > footerHeight) {
            footerHeight = m_refreshButton.getPreferredSize().height;
        }

        int footerX = 0;
        int footerY = 0;
        int footerWidth = this.getWidth();
        int headerHeight = m_url.getPreferredSize().height + 4;
        int headerWidth = this.getWidth();

        // A hidden header keeps zero height and its controls leave focus traversal.
        if (m_showHeader == false) {
            headerHeight = 0;
            m_url.setFocusable(false);
            m_urlLoad.setFocusable(false);
            m_hideHeader.setFocusable(false);
        }

        // Example with a scaled inset of 4: footerX 4, footerY round(1.5 * 4) = 6, and footerWidth
        // shrinks by 16.
        if (m_showFooter == true && s_flatmode) {
            footerX = sizerSize;
            footerY = (int) Math.round(1.5 * sizerSize);
            footerWidth = footerWidth - 4 * sizerSize;
        }

        int urlButtonWidth = m_urlLoad.getPreferredSize().width;
        int hideHeaderWidth = m_hideHeader.getPreferredSize().width;

        //
        // sizing of components
        //

        ComponentOrientator.setLTRRTLBounds(this, m_header, 0, 0, headerWidth, headerHeight);

        if (m_showFooter) {
            // The footer is placed at the bottom edge, lifted by footerY.
            ComponentOrientator.setLTRRTLBounds(this, m_footer, footerX, getHeight() - footerHeight - footerY, this.getWidth(), footerHeight);
        } else {
            // A hidden footer gets zero size at (-1,-1) instead of being removed, so its children
            // still exist.
            m_footer.setBounds(-1, -1, 0, 0);
        }

        int configruationButtonWidth = m_configurationButton.getPreferredSize().width + 10;
        int refreshButtonWidth = m_refreshButton.getPreferredSize().width + 10;

        if (m_progressBar.isVisible()) {
            // With a width of 1000 and two buttons each 16+10 wide, the message gets x 2 and width
            // 828, the progress bar x 833 and width 110, refresh x 948 and the configuration
            // button x 974.
            ComponentOrientator.setLTRRTLBounds(this, m_message, 2, 2, footerWidth - 120 - configruationButtonWidth - refreshButtonWidth, footerHeight - 4);
            ComponentOrientator.setLTRRTLBounds(this, m_progressBar, footerWidth - 115 - configruationButtonWidth - refreshButtonWidth, 2, 110, footerHeight - 4);
        } else {
            ComponentOrientator.setLTRRTLBounds(this, m_message, 2, 2, footerWidth - 30 - configruationButtonWidth - refreshButtonWidth, footerHeight - 4);
        }

        ComponentOrientator.setLTRRTLBounds(this, m_refreshButton, footerWidth - configruationButtonWidth - refreshButtonWidth, 2, //
                refreshButtonWidth, footerHeight - 4);

        ComponentOrientator.setLTRRTLBounds(this, m_configurationButton, footerWidth - configruationButtonWidth, 2, configruationButtonWidth, footerHeight - 4);

        if (m_showHeader) {
            // The URL field takes what the load and hide buttons leave of the header width.
            ComponentOrientator.setLTRRTLBounds(this, m_url, 2, 2, headerWidth - 5 - urlButtonWidth - hideHeaderWidth, headerHeight - 4);
            ComponentOrientator.setLTRRTLBounds(this, m_urlLoad, headerWidth - 2 - urlButtonWidth - hideHeaderWidth, 2, urlButtonWidth, headerHeight - 4);
            ComponentOrientator.setLTRRTLBounds(this, m_hideHeader, headerWidth - 2 - hideHeaderWidth, 2, hideHeaderWidth, headerHeight - 4);
        }

        m_footer.repaint();

        //
        // sizing of content
        //

        if (!m_inErrorMode) {

            //
            // page
            //

            ComponentOrientator.setLTRRTLBounds(this, m_page, 0, headerHeight, this.getWidth(), this.getHeight() - headerHeight);

            m_page.repaint();

        } else {

            //
            // error pane
            //
            m_errorPane.invalidate();
            // The error pane's cached sizes are invalidated before its bounds are set, so the
            // relayout uses the new size.
            m_errorPane.getLayout().invalidateSizeBuffer();

            CLog.L.log(CLog.LL_INF, "Pagebrowser's height: " + this.getHeight());
            CLog.L.log(CLog.LL_INF, "Pagebrowser's width: " + this.getWidth());

            ComponentOrientator.setLTRRTLBounds(this, m_errorPane, 0, headerHeight, this.getWidth(), this.getHeight() - headerHeight);

            m_errorPane.getLayout().relayout();

        }

    }

    /**
     * Forces reload of last given URL (or the one set in the header)
     */
    public void loadHeaderURL(boolean asReload) {

        // Always reloads whatever URL the header field currently holds.
        loadHeaderURL(m_url.getText(), asReload);

    }

    /**
     * Forces reload of the given URL
     */
    private void loadHeaderURL(String url, boolean asReload) {

        //
        // used by footer helper work
        //

        m_clientStatusAvailable = null;
        // Forces `prOutputMessageIntoContent` to search the new page for its status label.
        m_clientStatusElement = null;

        //
        // release blocking and re-initialize literals
        //

        m_blockingGlassPane.unblock();
        // Blocks left over from the old page are lifted before it is replaced.
        EventBlocker.getInstance().release();

        ClientLiterals.initialize();

        //
        // inform the client literals about the urls
        //

        ClientLiteralsFromServer.init(url);

        //
        // remember that the same session is reloaded
        //

        if (asReload) {
            // The flag is reset after the new page is built, so only this single load is marked as
            // the same-session reload.
            m_justReloadingSameSession = true;
        }

        //
        // now the stuff to create everything new
        //

        try {

            //
            // orientate current client
            //

            ComponentOrientator.orientate(this); // install component orientation

            //
            // re-initialize page replay, if required
            //

            PageReplay.initialize();

            CLog.L.log(CLog.LL_INF, "Loading url into page browser: asReload=" + asReload + ", headerURL=" + m_url.getText());

            //
            // destroy and remove the current page
            //
            if (m_page != null) {
                // The old page is destroyed and removed before the new one is created.
                m_page.getPage().destroy();
                remove(m_page);
                repaint();
            }

            //
            // split url into server and address
            //

            int index = url.indexOf('/', 0);
            index = url.indexOf('/', index + 1);
            index = url.indexOf('/', index + 1);

            String server = url.substring(0, index);
            String address = url.substring(index);
            String ccSessionCheckId = null;

            CLog.L.log(CLog.LL_INF, "Server = " + server);
            CLog.L.log(CLog.LL_INF, "Address = " + address);

            //
            // some special processing for a reload
            //

            if (asReload) {

                //
                // if this is a reload, we append the session id and request clearing the old session data on server side
                //

                String jsessionId = this.getPage().getJSessionId();
                // Session ids are taken from the page about to be replaced; the old page has been
                // destroyed but its object is still reachable through `m_page`.
                ccSessionCheckId = this.getPage().getCcSessionCheckId();

                CLog.L.log(CLog.LL_INF, "Jsessionid = " + jsessionId);

                if (jsessionId != null) {
                    int qmIndex = address.indexOf('?');
                    if (qmIndex < 0) {
                        // With session id S and session id name N, "/app/p.jsp" becomes
                        // "/app/p.jsp;N=S?cc_clearDump=true", and "/app/p.jsp?x=1" becomes
                        // "/app/p.jsp;N=S?x=1&cc_clearDump=true".
                        address = address + ";" + LocalClientConfiguration.getJsessionidname() + "=" + jsessionId + "?cc_clearDump=true";
                    } else {
                        address = address.substring(0, qmIndex) + ";" + LocalClientConfiguration.getJsessionidname() + "=" + jsessionId + address.substring(qmIndex);
                        address = address + "&cc_clearDump=true";
                    }
                }

                CLog.L.log(CLog.LL_INF, "Address = " + address);

            }

            //
            // Create page
            //

            m_page = new PageContainer(server, address, ccSessionCheckId, m_subpageId, m_owningDialog, m_owningFrame, this);
            // The new container goes into the same layered pane; `sizeContent` below gives it its
            // bounds.
            this.add(m_page);

            //
            // Inform page about the blocking glass pane
            //

            m_page.getPage().addBlockingGlassPane(m_blockingGlassPane);

            //
            // if we are in error mode, we need to remove the error frame because it was replaced by the regular results
            //

            if (m_inErrorMode) {
                // A successful page load leaves error mode and drops the error pane.
                m_inErrorMode = false;
                this.remove(m_errorPane);
                m_errorPane = null;
            }

            //
            // size and repaint
            //

            sizeContent();
            repaint();

        } catch (Throwable t) {

            CLog.L.log(CLog.LL_ERR, "", t);
            // Load failures are reported as type 1 messages, which colour the footer and open an
            // error dialog.
            this.outputMessage("Error when loading page: " + t.toString(), 1);

        }

        //
        // reset the reload indicator, in order to guarantee that just ONE loading processus is protected by this transition help
        //

        m_justReloadingSameSession = false;

    }

    /**
     * Switch to given URL (call from outside, e.g. for application start page)
     *
     * @param url
     */
    public void switchToUrl(String url) {

        // Loads immediately on the calling thread, without keeping the session.
        switchToUrl(url, false);

    }

    /**
     * Switch to given URL (call from outside, e.g. for application start page)
     *
     * @param url
     * @param laterViaEventqueue
     *            Should URL be switched via event-queue?
     */
    public void switchToUrl(final String url, boolean laterViaEventqueue) {

        // The new URL is stored in the header first, because `loadHeaderURL` reads it from there.
        m_url.setText(url);

        if (!laterViaEventqueue) {

            loadHeaderURL(false);

        } else {

            // The deferred variant lets the current event finish before the page is replaced.
            CCSwingUtil.invokeMuchLater(new Runnable() {
                public void run() {
                    loadHeaderURL(false);
                }
            });

        }

    }

    /**
     * Close the client via the window listener
     */
    public void close() {

        //
        // delegate that closing to the window listener
        //

        CLog.L.log(CLog.LL_INF, "Delegating closing to window listener instance: " + m_windowListener);

        // Requires `m_windowListener`, which only `fillFrame` sets.
        m_windowListener.closeWindow(false);

    }

    /**
     * Close the client via the window listener, without close listener or exit confirmation
     */
    public void closeForced() {

        //
        // delegate that closing to the window listener
        //

        CLog.L.log(CLog.LL_INF, "Delegating closing to window listener instance: " + m_windowListener);

        // A forced close skips both the close listener and the exit confirmation.
        m_windowListener.closeWindow(true);

    }

    /**
     * Register a close listener
     */
    public void registerClientCloseListener(IPageBrowser.IClientCloseListener listener) {
        // A second, different listener is logged with a stack trace but still replaces the first.
        if (m_clientCloserListener != null && m_clientCloserListener != listener) {
            CLog.L.log(CLog.LL_ERR, "Only one listener can register for client close events.");
            CLog.L.log(CLog.LL_ERR, "Stacktrace is:", new Exception());
        }
        m_clientCloserListener = listener;
    }

    /**
     * Deregister a close listener
     */
    public void deregisterClientCloseListener(IPageBrowser.IClientCloseListener listener) {
        // Only the currently registered listener can remove itself.
        if (m_clientCloserListener == listener) {
            m_clientCloserListener = null;
        }
    }

    /**
     * Closes the client and terminates the Java VM
     *
     */
    public void closeClient() {

        closeClient(true);

    }

    /**
     * Implementation of the closing call
     *
     * @param withVirtualMachineExit
     */
    public void closeClient(boolean withVirtualMachineExit) {

        //
        // if we are recording, dump the existing record
        //

        if (PageBrowser.s_recordFileName != null) {
            // Recorded events are written out before the page is torn down.
            RecordingEventQueue.getCurrentInstance().getEventLogger().dumpEvents();
        }

        //
        // send destroy signal to the page root
        //

        try {

            CLog.L.log(CLog.LL_INF, "Sending destroy signal to page root");

            PageElement pe = this.getPage().getPageRoot();

            // The page root is destroyed, then 100 ms are given for its shutdown; any failure is
            // ignored so closing continues.
            pe.destroy();
            try {
                Thread.sleep(100);
            } catch (Throwable t) {
            }

        } catch (Throwable t) {
        }

        //
        // if we were working on an embedded application, we shut that down
        //

        try {
            if (m_page.getPage().getUrlServer().startsWith("embedded://")) {
                CLog.L.log(CLog.LL_INF, "Embedded Tomcat is shut down");
                EmbeddedTomcatFactory.getEmbeddedTomcat().shutdown();
            }
        } catch (Throwable t) {
        }

        //
        // inform client exit listener
        //
        notifyClientExitListener();

        //
        // delete temp files
        //
        FileUtil.removeTempFiles();

        //
        // finally terminate also the java vm - if the flag was set...
        //

        if (withVirtualMachineExit) {
            CLog.L.log(CLog.LL_INF, "Calling System.exit(1) in order to terminate Java");
            // Ends the VM with status 1; with false, the caller keeps the VM running after
            // cleanup.
            System.exit(1);
        }

    }

    /**
     * Notify the client exit listener, if one is configured
     */
    public void notifyClientExitListener() {
        if (s_clientexitlistener != null) {
            try {
                // The listener class is loaded by name and created through its no-argument
                // constructor; any failure is logged and closing goes on.
                Class hookClass = Class.forName(s_clientexitlistener);
                IClientExitListener hook = (IClientExitListener) hookClass.newInstance();
                hook.reactOnClientClosed(m_this);
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_ERR, "Error occurred when calling client exit listener");
            }
        }
    }

    //----< render commands >-----------------------------------------------------------------------------------------

    /**
     * Hide the comment that is shown on the screen
     */
    public void hideComment() {

        // Hides the shared comment component.
        RenderCommentManager.iuoHideComment(m_comment);

    }

    /**
     * Render a comment panel into the screen
     *
     * @param comment
     *            Comment to be shown
     * @param reference
     *            Component on which the comment is based
     */
    public void renderComment(String comment, Component reference) {

        // One comment component serves all comments, so a new one replaces the text of the
        // previous.
        m_comment.setText(comment);

        RenderCommentManager.iuoShowComment(reference, m_comment);

    }

    /**
     * Paint an image on the animation panel
     */
    public void animateImage(Image image, Rectangle screenPos, String animationType, int animateStepCount) {

        // Runs on the shared animation panel added in the constructor.
        RenderCommentManager.iuoAnimateImage(m_animationComponent, image, screenPos, animationType, animateStepCount);

    }

    /**
     * Hide focus drawer, if shown...
     */
    public void hideFocusAroundComponent(PageElement pageElement) {

        // The element is ignored; only one focus drawing exists per browser.
        m_focusDrawers.hideFocus();

    }

    /**
     * Show the focus drawing around the existing element
     */
    public void showFocusAroundComponent(PageElement pageElement) {

        // Draws around the element's Swing component.
        m_focusDrawers.showFocus(pageElement.getComponent());

    }

    /**
     * Re-applies the current client parameters and reloads the header URL
     *
     * @param keepSession
     *            Keep the session?
     */
    public void reapplyClientParametersAndReloadHeaderURL(boolean keepSession) {

        //
        // apply some client params
        //

        Map<String, String> paramMap = new HashMap<String, String>();

        // The map is rebuilt from the current state, so initClientParameters reproduces locale,
        // font, factors, look and feel and orientation. Keys missing here fall back as in any other
        // call: start position 0,0, size 1024x768, no splash delay. The look and feel is passed as
        // a class name, so defaults are cleared and it is installed again.
        paramMap.put("country", Locale.getDefault().getCountry());
        paramMap.put("language", Locale.getDefault().getLanguage());
        paramMap.put("fontfamily", s_fontfamily);
        paramMap.put("fontsize", s_fontsize);
        paramMap.put("fontfactor", "" + Scale.getFontFactor());
        paramMap.put("sizefactor", "" + Scale.getSizeFactor());
        paramMap.put("lookandfeel", UIManager.getLookAndFeel().getClass().getName());
        paramMap.put("orientation", ComponentOrientator.getOrientationAsString());

        // Rebuilding the statics from this small map has the side effects listed above, such as
        // ending record and replay.
        initClientParameters(paramMap);

        try {

            // Sizing errors are ignored so the reload below still happens.
            sizeContent();

        } catch (Throwable t) {
        }

        //
        // a reload
        //

        loadHeaderURL(keepSession);

    }

    /**
     * Sets the selection background color for text components
     * This value can be updated anytime as it resides in the look&feel
     */
    public static void initClientParamTextSelectionBackground(String background) {

        // Null leaves the look-and-feel defaults unchanged; otherwise five text component types
        // get the same decoded colour.
        if (background == null) {
            return;
        }

        Color c = ValueManager.decodeColor(background);

        UIManager.getDefaults().put("TextField.selectionBackground", c);
        UIManager.getDefaults().put("FormattedTextField.selectionBackground", c);
        UIManager.getDefaults().put("PasswordTextField.selectionBackground", c);
        UIManager.getDefaults().put("TextArea.selectionBackground", c);
        UIManager.getDefaults().put("EditorPane.selectionBackground", c);

    }

    /**
     * Sets the selection foreground color for text components
     * This value can be updated anytime as it resides in the look&feel
     */
    public static void initClientParamTextSelectionForeground(String foreground) {

        // Same pattern as the background: null changes nothing.
        if (foreground == null) {
            return;
        }

        Color c = ValueManager.decodeColor(foreground);

        UIManager.getDefaults().put("TextField.selectionForeground", c);
        UIManager.getDefaults().put("FormattedTextField.selectionForeground", c);
        UIManager.getDefaults().put("PasswordTextField.selectionForeground", c);
        UIManager.getDefaults().put("TextArea.selectionForeground", c);
        UIManager.getDefaults().put("EditorPane.selectionForeground", c);

    }

    /**
     * Initializes the default font of the application
     */
    public static void initClientParamFontfamily(String fontfamily, String fontSize) {

        // A null family keeps the previous family, while the size is always replaced, null
        // included, before the default font is rebuilt.
        DefaultFontManager.initializeNullFont();

        if (fontfamily != null) {
            s_fontfamily = fontfamily;
        }

        s_fontsize = fontSize;

        //
        // set the default font
        //

        DefaultFontManager.initializeDefaultFont(s_fontfamily, s_fontsize);

    }

    /**
     * Render or don't render the arrows in the scrollbar?
     *
     * @param renderScrollbarArrows
     *            Rendering?
     */
    public static void initClientParamRenderScrollbarArrows(String renderScrollbarArrows) {

        if (renderScrollbarArrows == null) {
            return;
        }

        // Decoded with true as the default.
        s_renderScrollbarArrows = ValueManager.decodeBoolean(renderScrollbarArrows, true);

    }

    /**
     * Bg paint for highlighting text
     *
     * @param bgpaint
     *            Background paint
     */
    public static void initClientParamHighlighttextbgpaint(String bgpaint) {

        if (bgpaint == null) {
            return;
        }

        // Null keeps the current paint.
        s_highlighttextbgpaint = bgpaint;

    }

    /**
     * Color of text when it is highlighted
     *
     * @param color
     *            Text color
     */
    public static void initClientParamHighlighttextcolor(String color) {

        if (color == null) {
            return;
        }

        // Null keeps the current colour.
        s_highlighttextcolor = color;

    }

    /**
     * Color for drag and drop highlight
     */
    public static void initClientParamDragDropHighlichtColor(String color) {

        if (color == null) {
            return;
        }

        // Null keeps the current colour.
        s_dragdrophightlightcolor = color;

    }

    /**
     * Reloads current URL, keeping the session
     */
    public void reloadCurrentURL() {

        // Keeps the session by appending the current session id to the reloaded URL.
        loadHeaderURL(true);

    }

    /**
     * Reloads current URL. Keeps session?
     * @param keepsession
     */
    public void reloadCurrentURL(boolean keepsession) {

        // True keeps the current session, false starts a new one.
        loadHeaderURL(keepsession);

    }

    /**
     * Do reload current URL with an OK dialog before that
     */
    public void reloadCurrentURLWithOKDialog() {

        Object[] options = { ClientLiterals.getLit("reload_btnreload"), ClientLiterals.getLit("reload_btncancel") };

        // The Cancel button is the default option; closing the dialog returns -1 and Cancel
        // returns 1, so only 0 reloads.
        int n = JOptionPane.showOptionDialog((Component) this.getOwningFrame(), //
                ClientLiterals.getLit("reload_question"), // 
                ClientLiterals.getLit("reload_title"), JOptionPane.YES_NO_CANCEL_OPTION, //
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

        if (n == 0) {

            // The image buffer is cleared so the reloaded page reads its images again.
            ImageLoader.clearBuffer();
            loadHeaderURL(false);

        }

    }

    /**
     * Open the client configuration sizing dialog
     */
    public void openClientConfigurationSizingDialog() {

        /*
         * do nothing if already visible
         */
        if (m_configSizingDialog != null && m_configSizingDialog.isVisible()) {
            // Returns at once while the dialog is still visible; otherwise a new dialog is built
            // each time.
            return;
        }

        /*
         * Create dialog
         */

        m_configSizingDialog = new JDialog(m_owningDialog, //
                Dialog.ModalityType.APPLICATION_MODAL);
        // Application modal, so the rest of the client is blocked until it closes.
        m_configSizingDialog.setTitle(ClientLiterals.getLit("clientconfig"));
        m_configSizingDialog.setIconImage((new SwingClassloaderReader()).readImage("org/daltenia/client/resources/nothing.png", true).getImage());

        // The screen gets the dialog and this browser, so it can close itself and act on the
        // browser.
        m_configSizingDialog.add(new ConfigSizingScreen(m_configSizingDialog, m_this));

        m_configSizingDialog.pack();

        /*
         * Position dialog into lower corner
         */

        if (ComponentOrientator.isLeftToRight() == true) {
            // Example: a browser at screen x 100 and width 1000 with a 300-wide dialog gives x =
            // 100 + 1000 - 300 - 30 = 770; right-to-left places it 30 pixels from the left edge.
            m_configSizingDialog.setLocation( //
                    m_this.getLocationOnScreen().x + m_this.getWidth() - m_configSizingDialog.getWidth() - 30, //
                    m_this.getLocationOnScreen().y + m_this.getHeight() - m_configSizingDialog.getHeight() - 30);
        } else {
            m_configSizingDialog.setLocation( //
                    m_this.getLocationOnScreen().x + 30, //
                    m_this.getLocationOnScreen().y + m_this.getHeight() - m_configSizingDialog.getHeight() - 30);
        }

        // The computed position is passed to `ensurePopupIsOnScreen` before the dialog is shown.
        CCSwingUtil.ensurePopupIsOnScreen(m_configSizingDialog);

        /*
         * Let's show it (modal)
         */
        m_configSizingDialog.setVisible(true);

    }

    /**
     * Open the client configuration dialog
     */
    public void openClientConfigurationDialog() {

        /*
         * do nothing if already visible
         */
        if (m_configDialog != null && m_configDialog.isVisible()) {
            // Same reuse rule as the sizing dialog: an open dialog is not opened twice.
            return;
        }

        /*
         * Create dialog
         */

        m_configDialog = new JDialog(m_owningDialog, //
                Dialog.ModalityType.APPLICATION_MODAL);
        m_configDialog.setTitle(ClientLiterals.getLit("clientconfig"));
        m_configDialog.setIconImage((new SwingClassloaderReader()).readImage("org/daltenia/client/resources/nothing.png", true).getImage());

        // The restricted flag from the client parameters limits what the screen offers.
        m_configDialog.add(new ConfigScreen(m_configDialog, m_this, s_restrictedConfig));

        m_configDialog.pack();

        /*
         * Position dialog into lower corner
         */

        if (ComponentOrientator.isLeftToRight() == true) {
            m_configDialog.setLocation(m_this.getLocationOnScreen().x + m_this.getWidth() - m_configDialog.getWidth() - 30,
                    m_this.getLocationOnScreen().y + m_this.getHeight() - m_configDialog.getHeight() - 30);
        } else {
            m_configDialog.setLocation(m_this.getLocationOnScreen().x + 30, //
                    m_this.getLocationOnScreen().y + m_this.getHeight() - m_configDialog.getHeight() - 30);
        }

        CCSwingUtil.ensurePopupIsOnScreen(m_configDialog);

        /*
         * Let's show it (modal)
         */
        m_configDialog.setVisible(true);

    }

    //----< IPageBrowser Support >-----------------------------------------------------------------------------------

    @Override
    public CCDimension getPageBrowserSize() {

        Dimension dim = this.getSize();

        // Reports the current size in the client's own dimension type.
        return new CCDimension(dim.width, dim.height);

    }

    //----< user information about debug level change>----------------------------------------------------------------

    private void informUserDebugLevel() {

        // The warning is only shown when debug logging is enabled.
        if (CLog.L.isLoggable(CLog.LL_DBG)) {
            infomrUserDebugLevelExecute();
        }

    }

    private void infomrUserDebugLevelExecute() {

        // Until the browser is on screen, the check posts itself to the event queue again and
        // again, so the popup appears as soon as the browser is shown.
        if (isShowing()) {
            CCSwingUtil.showMessagePopup(ClientLiterals.getLit("debugleveluserwarning"), this);
        } else {
            CCSwingUtil.invokeLater(new Runnable() {
                public void run() {
                    infomrUserDebugLevelExecute();
                }
            });
        }
    }

    //----< handling of session timeout error >----------------------------------------------------------------------
    private void handleSessionTimeoutError() {

        String timeoutPage = LocalClientConfiguration.getErrorscreentimeout();
        String currentUrl = m_url.getText();

        int index = currentUrl.indexOf("/faces/");
        String timeoutUrl = currentUrl.substring(0, index + "/faces".length()) + timeoutPage;

        // The timeout page is loaded without the old session, and the header URL is not changed.
        loadHeaderURL(timeoutUrl, false);

    }

}
