/*
 * Keeps the client-side state of one server-driven page shown inside a Swing window and runs every
 * roundtrip for it. The constructor sends an initial synchronous request, and
 * `processInitResponse` builds the element tree from the reply. Element events go through the
 * `callServer` variants, which record id/value pairs in the dirty list and queue a
 * `CallServerRunner`. `callServerRun` then notifies registered elements, copies the dirty list
 * into the request and sends a `DataTransfer`; `processUpdateResponse` applies the reply, re-lays
 * out the controls that registered for it and lifts the blocking. The processing flags, the
 * call-server counters and the block counters are shared by all these paths and decide whether a
 * request may start, is skipped as stale, or is retried later. Focus, caret and select-all helpers
 * and the closing of click-outside popups rely on the same state.
 */
package org.daltenia.client.page;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.daltenia.client.asynch.IMessageBusListener;
import org.daltenia.client.asynch.Message;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.comm.http.ClientPerformanceData;
import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.comm.http.IDataTransferListener;
import org.daltenia.client.comm.http.RequestParams;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.impl.CommHttpRequestContext;
import org.daltenia.client.controls.impl.BlockingGlassPane;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultWindowListener;
import org.daltenia.client.controls.util.IComponentEnablingBlacklist;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.elements.IPageElementEventListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementPopup;
import org.daltenia.client.elements.PageParserInit;
import org.daltenia.client.elements.PageParserUpdate;
import org.daltenia.client.elements.impl.MODELESSPOPUPElement;
import org.daltenia.client.elements.impl.PAGEElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.log.SysOutMgr;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Implements the enabling-blacklist and image-loader interfaces itself, so page elements can pass
 * this object wherever either role is expected.
 */
public class Page
        implements
            CLogConstants,
            IComponentEnablingBlacklist,
            IImageLoader
{
    /**
     * Registered on the message bus only while `processUpdateResponse` runs; it picks the
     * server-side processing time out of a "ccserverrequestinfo" message so the status line can
     * show it next to the roundtrip time.
     */
    class CcserverrequestinfoListener
            implements
                IMessageBusListener
    {
        /**
         * -1 means no matching message arrived during this response; `processUpdateResponse` then
         * prints only the UI time and the roundtrip time.
         */
        long m_serverBackProcessingTime = -1;
        public void reactOnMessage(Message message)
        {
            try
            {
                if ("ccserverrequestinfo".equals(message.getCommand()))
                {
                    // The first message parameter is decoded with -1 passed as the fallback value,
                    // so an undecodable value also leaves the "no info" marker.
                    m_serverBackProcessingTime = ValueManager.decodeLong(message.getParameters()[0],-1);
                }
            }
            catch (Throwable t)
            {
                // Any failure, such as an empty parameter array, stores 0; since 0 is not
                // negative, the status line then shows a server time of 0.
                m_serverBackProcessingTime = 0;
            }
        }
        public long getServerBackProcessingTime()
        {
            return m_serverBackProcessingTime;
        }
    }

    /**
     * Queued by `callServerForced` and run on the event queue. It remembers the value of
     * `m_callServerCounter` at the time it was queued, so `callServerRun` can drop it if another
     * run has already sent a request since then.
     */
    class CallServerRunner
            implements
                Runnable
    {
        /**
         * Snapshot of `m_callServerCounter`. Example: two `callServerForced` calls before any run
         * both capture 5. The first run sees 5 == 5 and raises the counter to 6; the second sees 5
         * < 6 and returns. Both dirty entries therefore travel in a single request.
         */
        int m_referredCallServerCounter;
        /**
         * Starts at 0, so a runner calls `callServerRun` on its first run. A value n makes it
         * re-queue itself n times first; with 2 it is re-queued twice and sends on the third run.
         */
        int m_counter = 0;
        boolean m_synchronousOnly = false;
        boolean m_asynchronousOnly = false;
        Runnable m_addOnRunnable;
        boolean m_avoidValidations = false;

        public CallServerRunner(int referredCallServerCounter, boolean synchronousOnly, boolean asynchonousOnly, Runnable addonRunnable, boolean avoidValidations)
        {
            m_referredCallServerCounter = referredCallServerCounter;
            m_synchronousOnly = synchronousOnly;
            m_asynchronousOnly = asynchonousOnly;
            m_addOnRunnable = addonRunnable;
            m_avoidValidations = avoidValidations;
        }

        /**
         * Each deferral goes back through `CCSwingUtil.invokeLater`, so events queued in between
         * are handled before the request is built.
         */
        public void run()
        {
            CLog.L.log(CLog.LL_INF, "Running CallServerRunner, " + m_counter);
            if (m_counter > 0)
            {
                m_counter--;
                CCSwingUtil.invokeLater(this);
            }
            else
            {
                callServerRun(m_referredCallServerCounter, m_synchronousOnly, m_asynchronousOnly, m_addOnRunnable, m_avoidValidations);
            }
        }
    }

    /**
     * Retry vehicle for `callServerWhenPossible`: each run checks again whether the page is free,
     * and may queue a new instance of itself for as long as the page stays busy.
     */
    class CallServerWhenPossibleRunner
            implements
                Runnable
    {
        String m_id;
        String m_value;
        Runnable m_addOnRunnable;
        PageElement m_caller;

        public CallServerWhenPossibleRunner(PageElement caller, String id, String value, Runnable addOnRunnable)
        {
            m_caller = caller;
            m_id = id;
            m_value = value;
            m_addOnRunnable = addOnRunnable;
        }

        /**
         * Every retry passes through `callServerWhenPossible` again, which raises
         * `m_callServerRequestCounter` once per attempt.
         */
        public void run()
        {
            callServerWhenPossible(m_caller, m_id, m_value, m_addOnRunnable);
        }
    }

    /**
     * Wraps `transferDataRun` with its transport flags; `callServerRun` calls its `run` directly
     * on the current thread rather than queueing it.
     */
    class DataTransferRunner
            implements
                Runnable
    {
        DataTransfer m_dataTransfer;
        boolean m_synchronousOnly;
        boolean m_asynchronousOnly;

        public DataTransferRunner(DataTransfer dataTransfer, boolean synchronousOnly, boolean asynchonousOnly)
        {
            m_dataTransfer = dataTransfer;
            m_synchronousOnly = synchronousOnly;
            m_asynchronousOnly = asynchonousOnly;
        }

        public void run()
        {
            transferDataRun(m_dataTransfer, m_synchronousOnly, m_asynchronousOnly);
        }
    }

    /**
     * Queued after each response. It raises `m_isJustProcessingPageUpdateElements` while the
     * registered elements are notified, so they can ask through
     * `isJustProcessingPageUpdateElements` whether they are inside that phase.
     */
    class NotifyPageUpdateRunner
            implements
                Runnable
    {
        public NotifyPageUpdateRunner()
        {
        }
        public void run()
        {
            m_isJustProcessingPageUpdateElements = true;
            notifyPageUpdate();
            m_isJustProcessingPageUpdateElements = false;
        }
    }

    /**
     * Links one initial transfer to `processInitResponse`; the transfer is kept in a field because
     * `dataTransferEnded` takes no argument.
     */
    class MyInitDataTransferListener
            implements
                IDataTransferListener
    {
        DataTransfer m_dataTransfer;

        public MyInitDataTransferListener(DataTransfer dataTransfer)
        {
            m_dataTransfer = dataTransfer;
        }

        public void dataTransferEnded()
        {
            processInitResponse(m_dataTransfer);
        }
    }

    /**
     * Same linkage for every later request: the end of the transfer triggers
     * `processUpdateResponse` with that transfer's response.
     */
    class MyUpdateDataTransferListener
            implements
                IDataTransferListener
    {
        DataTransfer m_dataTransfer;

        public MyUpdateDataTransferListener(DataTransfer dataTransfer)
        {
            m_dataTransfer = dataTransfer;
        }

        public void dataTransferEnded()
        {
            processUpdateResponse(m_dataTransfer);
        }
    }

    /**
     * Attached to the owning window: whenever that window gains focus, modeless popups configured
     * to close on a click outside are closed.
     */
    class MyWindowFocusListener
            implements
                WindowFocusListener
    {
        public void windowGainedFocus(WindowEvent e)
        {
            CLog.L.log(CLog.LL_INF, "windowGainedFocus: " + e.getComponent().getClass().getName());
            CLog.L.log(CLog.LL_INF, "windowGainedFocus: " + e.getSource().getClass().getName());
            // No triggering element is passed, so no popup is spared for being that element's
            // caller; only the focused window, its owner relation and the protected set can keep a
            // popup open.
            closeModalPopupsWithClickOutside(e.getComponent(), null);
        }

        public void windowLostFocus(WindowEvent e)
        {
        }
    }

    /**
     * Shared by all pages and overwritten by each response: the last transfer's roundtrip time and
     * the milliseconds spent on the synchronous part of response handling.
     */
    public static long s_monitoringServerRoundtrip = 0;
    public static long s_monitoringUIRefresh = 0;

    /**
     * Every constructed page adds itself here and `destroy` removes it; the live set is returned,
     * not a copy.
     */
    static Set<Page> s_pages = new HashSet<Page>();
    public static Set<Page> getPageInstances()
    {
        return s_pages;
    }

    /**
     * Default transport mode; each new Page copies it into `m_asyhcnronounsCommunication` when its
     * fields are initialised, so changing it later does not affect pages that already exist.
     */
    static boolean s_ASYNCHRONOUS_COMMINICATION = false;
    public static void initAsynchronousDataTransferType(boolean asynchrounous)
    {
        s_ASYNCHRONOUS_COMMINICATION = asynchrounous;
    }
    public static boolean getAsynchronuousDataTransfer()
    {
        return s_ASYNCHRONOUS_COMMINICATION;
    }

    /**
     * Lets anonymous inner classes hand the page itself to `CommHttpRequestContext`.
     */
    Page m_this = this;
    /**
     * Per-page transport choice read by `updatePageContent` and `transferDataRun`;
     * `setSynchronousCommunication` flips it.
     */
    boolean m_asyhcnronounsCommunication = s_ASYNCHRONOUS_COMMINICATION;

    IPageBrowser m_pageBrowser;
    Container m_outsideContainer;
    Window m_owningDialog; // always filled
    Object m_owningFrame;
    JLabel m_initScreen;
    PAGEElement m_pageRoot;
    /**
     * Sent with every `DataTransfer`, and replaced whenever a response carries a new value.
     */
    String m_ccSessionCheckId;
    Set<IPageElementEventListener> m_pageElementEventListeners = new HashSet();
    /**
     * Asked only by `checkCallServerCanBeExecuted`; their `notifyCallServer` answers form a veto
     * check that sends nothing.
     */
    Set<PageElement> m_vetoCallServerElements = new HashSet();
    /**
     * Notified by `callServerRun` before each request is built; a single false answer cancels that
     * request and triggers `unnotifyCallServer`.
     */
    Set<PageElement> m_notifiedByCallServerElements = new HashSet();
    /**
     * Notified through `NotifyPageUpdateRunner` after the initial response and after each update
     * response.
     */
    Set<PageElement> m_notifiedByPageUpdateElements = new HashSet();
    /**
     * Filled through `registerControlForResizeAfterXMLProcessing` while a response is applied. It
     * is replaced by a fresh set at the start of every update response, and then drained in
     * passes.
     */
    Set<PageElement> m_controlsToBeResized = new HashSet();
    /**
     * All panes are switched together by `blockBlockingGlassPanes`, and only when the block
     * counter crosses zero.
     */
    Set<BlockingGlassPane> m_blockingGlassPanes = new HashSet();
    Set<Window> m_popupWindows = new HashSet();
    /**
     * Updated by activation listeners on the owning window and on every window passed to
     * `addPopupWindow`.
     */
    Window m_lastActivatedWindow = null;
    String m_urlServer;
    /**
     * Path plus query of the page; the constructor adds a leading slash if it is missing.
     */
    String m_urlAddress;
    /**
     * Part of the address before "/faces/", e.g. "/app/faces/p.jsp" gives "/app". It is empty when
     * "/faces/" is absent or sits at index 0.
     */
    String m_fullRootNS;
    /**
     * Directory of the page with "/faces" cut out, used to resolve relative image and web
     * references; it stays null when the address has no slash after index 0.
     */
    String m_imageRootNS;
    /**
     * Id-to-value pairs waiting for the next request. `addDirtyInformationToRequest` copies and
     * clears them, and update responses clear them too.
     */
    Map<String, String> m_dirtyList = new HashMap<String, String>();
    Map<String, String> m_dirtyGroupInfo = new HashMap<String, String>(); // group -> id of the dirty entry, so that only one entry per group exists in the dirty list
    /**
     * Number of requests actually started by `callServerRun`; queued runners compare their
     * snapshot against it.
     */
    int m_callServerCounter = 0;
    /**
     * Diagnostic count of call attempts. One `callServer` call adds 2, because `callServerForced`
     * increments it again; each retry of `callServerWhenPossible` adds 1 more.
     */
    int m_callServerRequestCounter = 0;
    /**
     * Raised by `stopCallServerProcessing` and lowered by `continueCallServerProcessing`. While it
     * is above 0, `callServerRun` returns without sending, and dirty entries wait for a later run.
     */
    int m_callServerStoppedCounter = 0;
    /**
     * True while a response is parsed and until its trailing queued work has run. During that time
     * `callServer`, `callServerWithNextRoundTrip` and non-forced dirty registration are ignored.
     */
    boolean m_isJustProcessingXML = false;
    boolean m_isJustProcessingXMLAndApplyingData = false;
    boolean m_isJustProcessingPageUpdateElements = false;
    boolean m_isJustProcessingCallServerElements = false;
    /**
     * Incremented once per response and once per resize pass, so elements can tell processing
     * passes apart.
     */
    long m_XMLProcessingId = 0;
    /**
     * While true, `setCurrentlyFocusedPageElement` skips its select-all handling; after each
     * update response it is reset only after two `invokeMuchLater` hops.
     */
    boolean m_focusManagementIsBlockedForCurrentUpdate = false;
    Set<PageElement> m_pageElementsJustProcessingXML = new HashSet();
    PageContext m_pageContext = new PageContext();
    /**
     * Highest focus counter accepted so far; it only grows, see `checkIfFocussed`.
     */
    long m_highestFocusCounter = 0;
    PageElement m_focusOwnerDuringPageUpdate = null;
    /**
     * The first element that triggered a request since the last `callServerRun`, together with its
     * nearest enclosing popup; both are locked by
     * `m_causingPageElementCallServerIsAlreadyDefined`.
     */
    PageElement m_causingPageElementCallServer = null;
    PageElement m_causingPageElementCallServerPopup = null;
    /**
     * Focus owner captured when `callServerRun` starts; `getFocussedComponentBeforeCallServer`
     * returns it only while it is still showing.
     */
    Component m_focussedComponentBeforeCallServer = null;
    /**
     * Makes `setCausingComponentCallServer` first-wins; `callServerRun` clears it, so the next
     * cycle can record a new causing element.
     */
    boolean m_causingPageElementCallServerIsAlreadyDefined = false;

    /**
     * Passed into every `RequestParams`, including the initial load.
     */
    int m_subpageId = 0;
    // global hotkeys
    Page_GlobalHotkeys m_page_GlobaleHotkeys = new Page_GlobalHotkeys();
    // value references to be used on client side
    Page_ValueReferenceMgmt m_page_ValueReferenceMgmt = new Page_ValueReferenceMgmt();
    // flush area actions
    Page_FlushArea m_page_FlushArea = new Page_FlushArea(this);
    Page_ExtCalendar m_page_ExtCalendar = new Page_ExtCalendar(this);
    Page_FocusArea m_page_FocusArea = new Page_FocusArea(this);

    boolean m_replayMode = false;
    Set<PageElementPopup> m_pagePopups = new HashSet();
    /**
     * Parameters named "ccstyle" or ending in "_always", taken from the initial address. They are
     * sent with update requests, while the initial load passes null instead.
     */
    Map<String, String> m_alwaysUrlParameter = new HashMap();
    PageElement m_currentlyFocusedPageElement = null;
    PageElement m_lastFocusedPageElement = null;
    long m_lastServerRoundtripTimeStamp = System.currentTimeMillis(); // value is set will start date, but modified after every roundtrip

    /**
     * Cursor handed to a glass pane on the next change of blocking state and cleared right after
     * that hand-over.
     */
    Cursor m_glassPaneCursorForNextRoundtrip = null;

    /**
     * True only from the start of a `callServerRun` whose caller asked to avoid validations until
     * the reset queued there runs.
     */
    boolean m_currentRequestAvoidValidations = false;

    boolean m_processUpdateResponseCalled = false;

    /**
     * Registers the page, hooks focus and activation tracking on the owning window, derives the
     * URL roots from the raw address, shows a loading label and then loads the page.
     * `owningDialog`, `urlAddress` and `outsideContainer` are dereferenced here, so they must not
     * be null.
     */
    public Page(String urlServer, String urlAddress, String ccSessionCheckId, int subpageId, Container outsideContainer, Window owningDialog, Object owningFrame,
            IPageBrowser pageBrowser)
    {
        s_pages.add(this);
        m_ccSessionCheckId = ccSessionCheckId;
        m_pageBrowser = pageBrowser;
        m_outsideContainer = outsideContainer;
        m_owningDialog = owningDialog;
        m_owningFrame = owningFrame;
        m_urlServer = urlServer;
        m_urlAddress = urlAddress;
        m_subpageId = subpageId;
        // Focusing the main window closes click-outside modeless popups, see
        // `closeModalPopupsWithClickOutside`.
        m_owningDialog.addWindowFocusListener(new MyWindowFocusListener());
        // Tracks the owning window as last activated; `addPopupWindow` installs the same tracking
        // on popups.
        m_owningDialog.addWindowListener(new DefaultWindowListener()
        {
            @Override public void windowActivated(WindowEvent e)
            {
                CLog.L.log(CLog.LL_INF, "********** Start Window was activated (wl1)! " + e.getWindow());
                m_lastActivatedWindow = e.getWindow();
            }
        });
        m_lastActivatedWindow = m_owningDialog;
        // Uses the address as given, so only parameters present at construction become
        // always-parameters; `updateUrl` does not refresh them.
        extractAlwaysUrlParameters(m_urlAddress, m_alwaysUrlParameter);
        // Both roots are computed before the leading slash is added, so the indexes refer to the
        // raw address.
        int facesIndex = m_urlAddress.indexOf("/faces/");
        if (facesIndex > 0)
        {
            m_fullRootNS = m_urlAddress.substring(0, facesIndex);
        }
        else
        {
            m_fullRootNS = "";
        }
        CLog.L.log(CLog.LL_INF, "m_fullRootNS = " + m_fullRootNS);
        // The last slash is searched only before '?', so slashes inside parameter values are
        // ignored. Example: "/app/faces/sub/p.jsp?x=a/b" gives index 14.
        int questionMarkIndex = m_urlAddress.indexOf('?');
        int lastSlashindex = 0;
        if (questionMarkIndex < 0)
        {
            lastSlashindex = m_urlAddress.lastIndexOf('/');
        }
        else
        {
            lastSlashindex = m_urlAddress.substring(0, questionMarkIndex).lastIndexOf('/');
        }
        // Example: "/app/faces/sub/p.jsp" gives "/app/faces/sub"; with `facesIndex` 4, cutting the
        // 6 characters of "/faces" yields "/app/sub".
        if (lastSlashindex > 0)
        {
            m_imageRootNS = m_urlAddress.substring(0, lastSlashindex);
            // The cut uses `facesIndex` from the full address, which is valid here because that
            // "/faces/" lies before the last slash.
            if (facesIndex > 0)
            {
                // remove the "/faces" part
                m_imageRootNS = m_imageRootNS.substring(0, facesIndex) + m_imageRootNS.substring(facesIndex + "/faces".length());
            }
        }
        CLog.L.log(CLog.LL_INF, "m_imageRootNS = " + m_imageRootNS);
        // Only the prefix of the server URL is checked; the flag is exposed through
        // `getReplayMode`.
        if (urlServer.startsWith("replay://"))
        {
            m_replayMode = true;
        }
        // Normalised after the roots are derived, so an address without a leading slash gets roots
        // computed from its unprefixed form.
        if (!m_urlAddress.startsWith("/"))
        {
            m_urlAddress = "/" + m_urlAddress;
        }
        // Placeholder shown until `processInitResponse` removes it and builds the real content.
        m_initScreen = new JLabel();
        m_initScreen.setText("CasaBrowse is loading...");
        outsideContainer.add(m_initScreen);
        // Sends the initial request synchronously from inside the constructor; any failure is
        // reported through the page browser instead of being thrown.
        loadPageFromServer();
    }

    /**
     * True as soon as any entry is pending, including automatically added ".autotriggered"
     * entries.
     */
    public boolean checkIfChangedDataExists()
    {
        int size = m_dirtyList.size();
        if (size > 0) return true;
        return false;
    }

    public boolean getCurrentRequestAvoidValidations()
    {
        return m_currentRequestAvoidValidations;
    }
    public Cursor getGlassPaneCursorForNextRoundtrip()
    {
        return m_glassPaneCursorForNextRoundtrip;
    }
    public void setGlassPaneCursorForNextRoundtrip(Cursor glassPaneCursorForNextRoundtrip)
    {
        m_glassPaneCursorForNextRoundtrip = glassPaneCursorForNextRoundtrip;
    }

    public Window getLastActivatedWindow()
    {
        return m_lastActivatedWindow;
    }
    public PageElement getLastFocusedPageElement()
    {
        return m_lastFocusedPageElement;
    }

    /**
     * Records the element that last had focus and, on a change to a new text element, moves its
     * caret to 0 unless one of the skip rules applies. Skips: null, same element, keepcaret set,
     * or no text component.
     */
    public void setLastFocusedPageElement(PageElement lastFocusedPageElement, AWTEvent event)
    {
        if ((lastFocusedPageElement == null) || (lastFocusedPageElement == m_lastFocusedPageElement) || lastFocusedPageElement.getKeepcaretBoolean()
                || (lastFocusedPageElement.getTextComponent() == null))
        {
        }
        else
        {
            // `m_ignoreNextCaretReset` is one-shot: it suppresses one reset and is consumed only
            // when an element passed the checks above.
            boolean flagSetCaret = true;
            if (m_ignoreNextCaretReset)
            {
                flagSetCaret = false;
                m_ignoreNextCaretReset = false;
            }
            if (flagSetCaret)
            {
                // An element marked through `ignoreNextCaretReset(PageElement)` keeps its caret. A
                // `FocusEvent` with no opposite component, meaning focus came from outside the
                // application's components, also leaves the caret alone.
                if ((m_ignoreNextCaretResetPageElement == null) || (m_ignoreNextCaretResetPageElement != lastFocusedPageElement))
                {
                    if ((event == null) || !(event instanceof FocusEvent) || (((FocusEvent) event).getOppositeComponent() != null))
                    {
                        CCSwingUtil.setCaretPosition(lastFocusedPageElement.getTextComponent(), 0);
                    }
                }
                // The element-specific marker is cleared once that element has been seen, so it
                // suppresses a single reset.
                if (m_ignoreNextCaretResetPageElement != null)
                {
                    if (m_ignoreNextCaretResetPageElement == lastFocusedPageElement)
                    {
                        m_ignoreNextCaretResetPageElement = null;
                    }
                }
            }
        }
        // Recorded in every case, including null and skipped resets, so the "same element" check
        // compares against the latest value.
        m_lastFocusedPageElement = lastFocusedPageElement;
    }

    public PageElement getCurrentlyFocusedPageElement()
    {
        return m_currentlyFocusedPageElement;
    }

    /**
     * Two independent ways to skip a caret reset: a boolean for the next eligible element, and a
     * reference for one specific element.
     */
    boolean m_ignoreNextCaretReset = false;
    PageElement m_ignoreNextCaretResetPageElement = null;
    public void ignoreNextCaretReset(PageElement pageElement)
    {
        m_ignoreNextCaretResetPageElement = pageElement;
    }
    public void ignoreNextCaretReset()
    {
        m_ignoreNextCaretReset = true;
    }

    /**
     * One-shot marker consumed by `setCurrentlyFocusedPageElement`.
     */
    PageElement m_ignoreNextSelectAllPageElement = null;

    public void ignoreNextSelectAll(PageElement pageElement)
    {
        m_ignoreNextSelectAllPageElement = pageElement;
    }

    /**
     * Records the focused element and, unless focus management is blocked, selects all its text on
     * entry. A disabled text component gets its caret put at 0 instead.
     */
    public void setCurrentlyFocusedPageElement(PageElement currentlyFocusedPageElement)
    {
        // The marked element is consumed without even being recorded as focused, so
        // `m_currentlyFocusedPageElement` keeps its previous value.
        if (currentlyFocusedPageElement == m_ignoreNextSelectAllPageElement)
        {
            m_ignoreNextSelectAllPageElement = null;
            return;
        }
        m_currentlyFocusedPageElement = currentlyFocusedPageElement;
        // Select-all happens only on a real change from the last focused element and only when the
        // element asks for it.
        if (!m_focusManagementIsBlockedForCurrentUpdate //
                && (m_currentlyFocusedPageElement != null) //
                && (m_currentlyFocusedPageElement.getTextComponent() != null) //
                && (m_currentlyFocusedPageElement != m_lastFocusedPageElement) //
                && m_currentlyFocusedPageElement.checkIfTextComponentSelectAllToBeCalledWhenFocussed() //
                )
        {
            if (m_currentlyFocusedPageElement.getTextComponent().isEnabled())
            {
                m_currentlyFocusedPageElement.getTextComponent().selectAll();
            }
            else
            {
                // The caret is set now and again from the event queue. The queued run re-reads
                // `m_currentlyFocusedPageElement`, which by then may be another element or null.
                m_currentlyFocusedPageElement.getTextComponent().setCaretPosition(0);
                CCSwingUtil.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (m_currentlyFocusedPageElement != null)
                            if (m_currentlyFocusedPageElement.getTextComponent() != null)
                            {
                                m_currentlyFocusedPageElement.getTextComponent().setCaretPosition(0);
                            }
                    }
                });
            }
        }
    }
    /**
     * Same as `callSelectAllInCurrentlyFocussedPageElement`, but run later from the event queue
     * against whatever element is focused at that time.
     */
    public void callSelectAllInCurrentlyFocussedPageElementDelayed()
    {
        CCSwingUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                callSelectAllInCurrentlyFocussedPageElement();
            }
        });
    }
    /**
     * Unlike `setCurrentlyFocusedPageElement`, this ignores the focus-management block; it returns
     * silently for disabled elements or elements without text.
     */
    public void callSelectAllInCurrentlyFocussedPageElement()
    {
        if ((m_currentlyFocusedPageElement != null) && (m_currentlyFocusedPageElement.getTextComponent() != null))
        {
            if (!m_currentlyFocusedPageElement.getEnabledBoolean()) return;
            if (m_currentlyFocusedPageElement.checkIfTextComponentSelectAllToBeCalledWhenFocussed())
            {
                m_currentlyFocusedPageElement.getTextComponent().selectAll();
            }
        }
    }

    public boolean getReplayMode()
    {
        return m_replayMode;
    }
    public Page_GlobalHotkeys getPage_GlobalHotKeys()
    {
        return m_page_GlobaleHotkeys;
    }
    public Page_ValueReferenceMgmt getPage_ValueReferenceMgmt()
    {
        return m_page_ValueReferenceMgmt;
    }
    public Page_FlushArea getPage_FlushArea()
    {
        return m_page_FlushArea;
    }
    public Page_ExtCalendar getPage_ExtCalendar()
    {
        return m_page_ExtCalendar;
    }
    public Page_FocusArea getPage_FocusArea()
    {
        return m_page_FocusArea;
    }

    /**
     * Stores the inverse: true selects synchronous transport for later requests of this page.
     */
    public void setSynchronousCommunication(boolean value)
    {
        m_asyhcnronounsCommunication = !value;
    }

    public String getWebAppUrlNS()
    {
        return getUrlServer() + getFullRootNS();
    }

    public String getFullRootNS()
    {
        return m_fullRootNS;
    }

    public String getImageRootNS()
    {
        return m_imageRootNS;
    }

    public String getTouchLayoutURL()
    {
        return convertWebappReferenceToURL(LocalClientConfiguration.s_touchLayoutURL);
    }

    /**
     * Leaves absolute references unchanged: "about:blank", anything containing ":/", "tel:" and
     * "mailto:". Example with server S and roots "/app" and "/app/sub": "/img/a.png" becomes S +
     * "/app/img/a.png", and "a.png" becomes S + "/app/sub/a.png".
     */
    public String convertWebappReferenceToURL(String url)
    {
        if (url == null) return null;
        if (url.equals("about:blank")) return url;
        if (url.contains(":/")) return url;
        if (url.startsWith("tel:")) return url;
        if (url.startsWith("mailto:")) return url;
        if (url.startsWith("/"))
        {
            return getUrlServer() + getFullRootNS() + url;
        }
        else
        {
            return getUrlServer() + getImageRootNS() + "/" + url;
        }
    }

    public String getUrlServer()
    {
        return m_urlServer;
    }

    public String getUrlAddress()
    {
        return m_urlAddress;
    }

    /**
     * Same value as the private `getOriginalURL` sent with each transfer.
     */
    public String getUrl()
    {
        return m_urlServer + m_urlAddress;
    }

    public boolean isJustProcessingXML()
    {
        return m_isJustProcessingXML;
    }

    public boolean isJustProcessingXMLAndApplyingData()
    {
        return m_isJustProcessingXMLAndApplyingData;
    }

    public boolean isJustProcessingPageUpdateElements()
    {
        return m_isJustProcessingPageUpdateElements;
    }

    public boolean isJustProcessingCallServerElements()
    {
        return m_isJustProcessingCallServerElements;
    }

    public long getXMLProcessingId()
    {
        return m_XMLProcessingId;
    }

    public PageContext getPageContext()
    {
        return m_pageContext;
    }

    public Window getOwningDialog()
    {
        return m_owningDialog;
    }

    public Object getOwningFrame()
    {
        return m_owningFrame;
    }

    public Container getOutsideContainer()
    {
        return m_outsideContainer;
    }

    public IPageBrowser getPageBrowser()
    {
        return m_pageBrowser;
    }

    public PAGEElement getPageRoot()
    {
        return m_pageRoot;
    }

    public void setPageRoot(PAGEElement value)
    {
        m_pageRoot = value;
    }

    public void addPageElementEventListener(IPageElementEventListener value)
    {
        m_pageElementEventListeners.add(value);
    }

    public void removePageElementEventListener(IPageElementEventListener value)
    {
        m_pageElementEventListeners.remove(value);
    }

    /**
     * Iterates the live listener set, so a listener must not add or remove listeners from inside
     * `reactOnEvent`.
     */
    public void throwPageElementEvent(java.awt.AWTEvent event, PageElement pe, int eventId)
    {
        Iterator<IPageElementEventListener> iter = m_pageElementEventListeners.iterator();
        while (iter.hasNext())
        {
            iter.next().reactOnEvent(event, pe, eventId);
        }
    }

    public void updateUrl(String urlAddress)
    {
        updateUrl(m_urlServer, urlAddress);
    }

    /**
     * Replaces server and address and sends an update request right away; the roots and
     * always-parameters from the constructor are not recomputed.
     */
    public void updateUrl(String urlServer, String urlAddress)
    {
        m_urlServer = urlServer;
        m_urlAddress = urlAddress;
        updatePageContent();
    }

    /**
     * Failures to find a session id are swallowed, and the image is then loaded with a null
     * session id.
     */
    public ImageIcon loadImageIcon(String relURL)
    {
        String sessionId = null;
        try
        {
            sessionId = getJSessionId();
        }
        catch (Throwable t)
        {
        }
        return loadImageIcon(relURL, sessionId);
    }

    public ImageIcon loadImageIcon(String relURL, String sessionId)
    {
        // A null or empty reference is replaced by a placeholder image from the classpath.
        if ((relURL == null) || (relURL.length() == 0))
        {
            relURL = "/classpath:org/daltenia/client/resources/nothing.png";
        }
        String imageURL = relURL;
        // These prefixes name generated or local images and are passed on without server or root;
        // every other reference is resolved as in `convertWebappReferenceToURL`, but without its
        // absolute-URL checks.
        if ( //
        relURL.startsWith("/bgpaint(") //
                | relURL.startsWith("/mirror:") //
                | relURL.startsWith("/mirrored:") //
                | relURL.startsWith("/mirrored(") //
                | relURL.startsWith("/resize(") || relURL.startsWith("/stretch(") //
                | relURL.startsWith("/shear(") //
                | relURL.startsWith("/hex(") || relURL.startsWith("/classpath:") //
                | relURL.startsWith("/clientimagestore:") //
                | relURL.startsWith("/awesomefont(") //
        )
        {
            // special image URLs are passed unchanged
            imageURL = relURL;
        }
        else
        {
            if (relURL.startsWith("/"))
            {
                // in case of image start with "/", we reference images from root of webapp context
                imageURL = m_fullRootNS + relURL;
            }
            else
            {
                // in case of image name without leading "/", we reference images relative to the page
                imageURL = m_imageRootNS + "/" + relURL;
            }
            // add server
            imageURL = m_urlServer + imageURL;
        }
        // Loading and buffering are delegated to `ImageLoader`, with this page as the image-loader
        // callback.
        return ImageLoader.loadImageIcon(imageURL, this, sessionId);
    }
    public void clearImageBuffer()
    {
        ImageLoader.clearBuffer();
    }
    public void clearPersistentImageBuffer()
    {
        ImageLoader.clearPersistentImageBuffer();
    }

    /**
     * Reloads the page content without dirty data: the always-parameters and session id are sent,
     * and the reply is handled by `processUpdateResponse`.
     */
    private void updatePageContent()
    {
        m_lastServerRoundtripTimeStamp = System.currentTimeMillis();

        RequestParams params = new RequestParams(m_urlServer + m_urlAddress, m_subpageId, m_alwaysUrlParameter);
        DataTransfer dataTransfer = new DataTransfer(params, getJSessionId(), m_ccSessionCheckId);
        dataTransfer.addDataTransferListener(new MyUpdateDataTransferListener(dataTransfer));
        // The transport follows the per-page flag only; there is no synchronous-only override
        // here, unlike in `transferDataRun`.
        if (m_asyhcnronounsCommunication)
        {
            dataTransfer.communicateToServerAsynchronous(PageBrowser.getClientId(), getClientSize(), findReferenceComponentForDataTransfer(), getOriginalURL()
                    , new CommHttpRequestContext(m_this));
        }
        else
        {
            dataTransfer.communicateToServerSynchronous(PageBrowser.getClientId(), getClientSize(), findReferenceComponentForDataTransfer(), getOriginalURL()
                    , new CommHttpRequestContext(m_this));
        }
    }

    /**
     * Initial request: no session id, no always-parameters, and the two initial-call flags; it is
     * always synchronous, and its reply goes to `processInitResponse`.
     */
    private void loadPageFromServer()
    {
        try
        {
            m_lastServerRoundtripTimeStamp = System.currentTimeMillis();
            // Null is passed for the always-parameters on purpose, unlike every later request.
            RequestParams params = new RequestParams(m_urlServer + m_urlAddress, m_subpageId, null);
            params.addParam("cc_clearDump", "true");
            params.addParam("cc_initialCall", "true");
            DataTransfer dataTransfer = new DataTransfer(params, null, m_ccSessionCheckId);
            dataTransfer.addDataTransferListener(new MyInitDataTransferListener(dataTransfer));
            m_pageBrowser.outputMessage("Loading page...", 2, 10);
            dataTransfer.communicateToServerSynchronous(PageBrowser.getClientId(), getClientSize(), null, getOriginalURL(), new CommHttpRequestContext(m_this));
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "", t);
            m_pageBrowser.outputMessage("Error: " + t.toString(), 1);
        }
    }

    /**
     * The owning window's current size is sent with each request.
     */
    private CCDimension getClientSize()
    {
        Dimension dim = m_owningDialog.getSize();
        return new CCDimension(dim.width, dim.height);
    }

    /**
     * Builds the element tree from the first response. The processing flags stay set until the
     * queued layout runnable finishes, so `callServer` calls made during construction and first
     * layout are ignored.
     */
    private synchronized void processInitResponse(DataTransfer dataTransfer)
    {
        try
        {
            long start = new Date().getTime();

            checkLookAndFeel();

            // Any transfer error is rethrown into the catch below, which logs it and shows it
            // through the page browser.
            if (dataTransfer.getDataTransferException() != null)
            {
                // There is no built page yet to reload into, so a reload demand is turned into an
                // `Error` here instead of being delegated as in `processUpdateResponse`.
                if (dataTransfer.getDataTransferException().isReloadRequired())
                {
                    Error e = new Error("Reloading the client is only allowed when the client is already built up.");
                    CLog.L.log(CLog.LL_ERR, "Reloading the client is only allowed when the client is already built up.", e);
                    throw e;
                }
                throw dataTransfer.getDataTransferException();
            }

            // Raised before parsing so elements built during this pass see a new processing id.
            m_XMLProcessingId++;
            m_isJustProcessingXML = true;
            m_isJustProcessingXMLAndApplyingData = true;

            PageParserInit pp = new PageParserInit();
            // The loading label is removed before the parser adds real content to the same
            // container.
            m_outsideContainer.remove(m_initScreen);
            m_initScreen = null;
            CLog.L.log(LL_INF, CLog.stamp() + ">>>> processing response, build screen");
            if (dataTransfer.getResponseCCSessionCheckId() != null)
            {
                m_ccSessionCheckId = dataTransfer.getResponseCCSessionCheckId();
            }
            // The parser creates the root element inside the outside container; `getJSessionId`
            // and `callServerRun` read the post URL from it later.
            m_pageRoot = pp.createPageFromXML(dataTransfer.getResponse(), this, m_outsideContainer);
            // Page-update notification is queued before the layout runnable.
            CCSwingUtil.invokeLater(new NotifyPageUpdateRunner());
            // Layout happens on the event queue after the synchronous build: buffered sizes are
            // released, the root is laid out, and only then are the processing flags cleared.
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // release size buffer
                        m_pageRoot.releaseLayoutSizeBuffer();
                        // now perform layouting
                        m_pageRoot.handleChangeOfControlSize(null);

                        // From here on `callServer` and dirty registration are accepted again.
                        m_isJustProcessingXML = false;
                        m_isJustProcessingXMLAndApplyingData = false;
                        m_pageBrowser.outputMessage("", 2, 100);
                        ((PageBrowser) m_pageBrowser).repaint();

                        CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");
                    }
                    catch (Throwable tt)
                    {
                        CLog.L.log(LL_ERR, "", tt);
                        m_pageBrowser.outputThrowable(tt);
                    }
                }
            });
            // The measured time covers only the synchronous part; the queued layout is not
            // included in `s_monitoringUIRefresh`.
            long end = new Date().getTime();
            long diffEndStart = end - start;
            s_monitoringServerRoundtrip = dataTransfer.getRoundtripTime();
            s_monitoringUIRefresh = diffEndStart;
        }
        catch (Throwable t)
        {
            CLog.L.log(LL_ERR, "", t);
            m_pageBrowser.outputThrowable(t);
        }
        CLog.L.log(LL_INF, "synch end");
    }

    /**
     * Diagnostic counter, see `m_callServerRequestCounter`.
     */
    public int getCallServerRequestCounter()
    {
        return m_callServerRequestCounter;
    }
    public void callServer(PageElement caller, String id, String value)
    {
        callServer(caller, id, value, true);
    }

    /**
     * Entry point for element events: it is dropped while a response is processed, otherwise it
     * records the causing element and hands on to `callServerForced`.
     */
    public void callServer(PageElement caller, String id, String value, boolean withSettingCausingPageElement)
    {
        // Ignoring calls here keeps elements that fire events while being updated from starting
        // new requests.
        if (isJustProcessingXML())
        {
            CLog.L.log(CLog.LL_INF, "########## callServer was blocked - still processing XML...");
            return;
        }
        // Counted before `callServerForced` counts again, so one call adds 2.
        m_callServerRequestCounter++;
        // During the notification phase of `callServerRun` the causing element is left untouched;
        // outside it, the first caller since the last run is kept.
        if (withSettingCausingPageElement && !isJustProcessingCallServerElements())
        {
            if (caller != null)
            {
                setCausingComponentCallServer(caller);
            }
            else
            {
                CLog.L.log(CLog.LL_WAR, "No caller was passed with callServer");
            }
        }
        // Neither synchronous-only nor asynchronous-only is forced, so the transport follows the
        // page setting.
        callServerForced(caller, id, value, false, false, null, withSettingCausingPageElement);
    }

    /**
     * Same as `callServer`, but the causing element is always recorded and the request is forced
     * onto synchronous transport.
     */
    public void callServerSynchronously(PageElement caller, String id, String value)
    {
        if (isJustProcessingXML()) return;
        m_callServerRequestCounter++;
        if (caller != null)
        {
            setCausingComponentCallServer(caller);
        }
        else
        {
            CLog.L.log(CLog.LL_WAR, "No caller was passed with callServer");
        }
        callServerForced(caller, id, value, true, false, null, true);
    }

    /**
     * Never drops the call. While a response is processed, or while a server-side block is active,
     * it queues a retry; otherwise it calls right away.
     */
    public void callServerWhenPossible(PageElement caller, String id, String value, Runnable addOnRunnable)
    {
        m_callServerRequestCounter++;
        // Unlike `callServer`, the call is kept and retried from the event queue.
        if (isJustProcessingXML())
        {
            CLog.L.log(CLog.LL_INF, "Page just blocked - adding CallServerWhenPossibleRunner to event queue");
            CCSwingUtil.invokeLater(new CallServerWhenPossibleRunner(caller, id, value, addOnRunnable));
        }
        else
        {
            // `m_blockCountUI` counts UI-only blocks, so a higher `m_blockCount` means a server
            // roundtrip is still blocking. Example: counts 2 and 1 give one server block, so the
            // call is retried; counts 1 and 1 let it run.
            if (m_blockCount > m_blockCountUI)
            {
                CLog.L.log(CLog.LL_INF, "Page still blocked due to server processing");
                CCSwingUtil.invokeLater(new CallServerWhenPossibleRunner(caller, id, value, addOnRunnable));
            }
            else
            {
                CLog.L.log(CLog.LL_INF, "Page is not blocked - call server can be executed");
                callServerForced(caller, id, value, false, false, addOnRunnable, true);
            }
        }
    }

    private void callServerForced(PageElement caller, String id, String value)
    {
        callServerForced(caller, id, value, false, false, null, true);
    }

    private void callServerForcedSynchronously(PageElement caller, String id, String value)
    {
        callServerForced(caller, id, value, true, false, null, true);
    }

    /**
     * Records the call in the dirty list, handles popups and queues a `CallServerRunner`. It does
     * not check the XML-processing flag itself, but the
     * `registerDirtyInformationWithKeepingExistingValue` branch does.
     */
    public synchronized void callServerForced(PageElement caller, String id, String value, boolean synchronousOnly, boolean asynchronousOnly, Runnable addonRunnable,
            boolean withSettingCausingPageElement)
    {
        // Values of 200 or more characters are cut to their first 200 in the log only; the dirty
        // list gets the full value.
        m_callServerRequestCounter++;
        if ((value != null) && (value.length() >= 200))
        {
            CLog.L.log(CLog.LL_INF, "Call server forced was called: " + id + " ==> " + value.substring(0, 200));
        }
        else
        {
            CLog.L.log(CLog.LL_INF, "Call server forced was called: " + id + " ==> " + value);
        }

        // Validation avoidance needs both the caller's flag and a non-null id; it reaches
        // `callServerRun` through the runner.
        boolean callerAvoidValidations = false;
        if (caller != null)
        {
            if (caller.getAvoidvalidationsAsBoolean())
            {
                if (id != null)
                {
                    callerAvoidValidations = true;
                }
            }
        }
        // For status-bar-neutral callers an extra entry is forced in. Example: id "form.field"
        // adds "form.autotriggered" = "true", bypassing the processing check. Ids without a dot
        // after index 0 add nothing.
        if (caller != null)
        {
            if (caller.getStatusbarneutralAsBoolean())
            {
                if (id != null)
                {
                    // Only a dot after the first character counts; an id starting with a dot
                    // yields no extra entry.
                    int indexDot = id.indexOf('.');
                    if (indexDot > 0)
                    {
                        registerDirtyInformation(id.substring(0, indexDot) + ".autotriggered", "true", true, null);
                    }
                }
            }
        }

        // A second recording attempt; when the causing element is already locked from
        // `callServer`, `setCausingComponentCallServer` rejects it.
        if (withSettingCausingPageElement)
        {
            if (!isJustProcessingCallServerElements() && (caller != null))
            {
                setCausingComponentCallServer(caller);
            }
            else
            {
                CLog.L.log(CLog.LL_WAR, "No caller was passed callServerForced");
            }
        }

        if ((value != null) && (value.length() >= 200))
        {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: " + id + ", " + value.substring(0, 200) + ", counter = " + m_callServerCounter);
        }
        else
        {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: " + id + ", " + value + ", counter = " + m_callServerCounter);
        }
        if (caller != null)
        {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: caller: " + caller.getClass().getName() + " / " + caller.getId());
        }
        else
        {
            CLog.L.log(CLog.LL_INF, "Calling of server is started: caller is null");
        }

        // Values without a parenthesis become calls. Example: "click" becomes "click()".
        if (value != null)
        {
            if (value.indexOf('(') < 0)
            {
                value = value + "()";
            }
        }
        // Row-shift selections overwrite a pending value for the id; every other value loses to an
        // already pending one, so the first value per id wins until the next request.
        if (id != null)
        {
            if ((value != null) && (value.startsWith("rowshiftselect(")))
            {
                registerDirtyInformation(id, value, null);
            }
            else
            {
                registerDirtyInformationWithKeepingExistingValue(id, value);
            }
        }
        try
        {
            // For non-popup callers with a component, the click-outside ignore flag is reset and
            // unrelated modeless popups are closed. The caller's own window is then protected from
            // closing until this cycle's `callServerRun` ends.
            if ((caller != null) && (caller.getComponent() != null) && !(caller instanceof PageElementPopup))
            {
                setIgnoreCloseModalPopupsWithClickOutside(false);
                Window w = CCSwingUtil.findWindowOfComponent(caller.getComponent());
                if (w != null)
                {
                    CLog.L.log(CLog.LL_INF, "Caller: " + caller.getClass().getName());
                    CLog.L.log(CLog.LL_INF, "Caller.getComponent(): " + caller.getComponent().getClass().getName());
                    CLog.L.log(CLog.LL_INF, "Window of caller.getComponent(): " + w);
                    closeModalPopupsWithClickOutside(w, caller);
                    // Cleared in the finally block of `callServerRun`.
                    m_modelessPopupsNotToBeClosed.add(w);
                }
            }
        }
        catch (Throwable t)
        {
        }
        // During the notification phase the request being built already takes the dirty list, so
        // queueing another runner would only send a second request.
        if (!m_isJustProcessingCallServerElements)
        {
            CLog.L.log(CLog.LL_INF, "Adding CallServerRunnter to event queue");
            CCSwingUtil.invokeLater(new CallServerRunner(m_callServerCounter, synchronousOnly, asynchronousOnly, addonRunnable, callerAvoidValidations));
        }
    }

    /**
     * Stores the call for the next roundtrip without starting one; a value pending for the same id
     * is replaced.
     */
    public void callServerWithNextRoundTrip(String id, String value)
    {
        // no call server after processing of this request!
        // identify callServer request and set it as dirty list information (no server call)
        if (isJustProcessingXML()) return;
        if (value != null)
        {
            if (value.indexOf('(') < 0)
            {
                value = value + "()";
            }
        }
        if (id != null)
        {
            // Goes through the non-forced overload, which checks the processing flag again and
            // honours no group because null is passed.
            registerDirtyInformation(id, value, null);
        }
    }

    public void addVetoCallServerElements(PageElement pe)
    {
        m_vetoCallServerElements.add(pe);
    }

    public void removeVetoCallServerElements(PageElement pe)
    {
        m_vetoCallServerElements.remove(pe);
    }

    public void addNotifiedByCallServerElements(PageElement pe)
    {
        m_notifiedByCallServerElements.add(pe);
    }

    public void removeNotifiedByCallServerElements(PageElement pe)
    {
        m_notifiedByCallServerElements.remove(pe);
    }

    /**
     * Flushes pending flush-area actions and then asks every registered element; all are asked
     * even after a false answer. An element that throws is logged and does not count as a veto.
     */
    private boolean notifyCallServer()
    {
        boolean result = true;
        // The flag, set before the flush, makes `callServerForced` and `callServer` inside the
        // notification skip queueing and causing-element changes.
        m_isJustProcessingCallServerElements = true;

        // flush area action packets processed
        m_page_FlushArea.sendFlushActions();

        // notify elements before call server
        PageElement[] nbcses = new PageElement[m_notifiedByCallServerElements.size()];
        // Works on a copy, so elements may register or unregister while being notified.
        nbcses = m_notifiedByCallServerElements.toArray(nbcses);
        for (PageElement pageElement : nbcses)
        {
            try
            {
                boolean notifyResult = pageElement.notifyCallServer();
                // Any single false answer makes the whole result false.
                if (notifyResult == false) result = false;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem during call server notification", t);
            }
        }
        m_isJustProcessingCallServerElements = false;
        return result;
    }

    /**
     * Runs only after a veto, so elements can undo what they did when notified; errors are logged
     * per element.
     */
    private void unnotifyCallServer()
    {
        PageElement[] nbcses = new PageElement[m_notifiedByCallServerElements.size()];
        nbcses = m_notifiedByCallServerElements.toArray(nbcses);
        for (PageElement pageElement : nbcses)
        {
            try
            {
                pageElement.unnotifyCallServer();
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem during call server unnotification", t);
            }
        }
    }

    /**
     * Dry run of the veto check against the veto set only; unlike `notifyCallServer` it neither
     * flushes actions nor sets the notification flag.
     */
    public boolean checkCallServerCanBeExecuted()
    {
        boolean result = true;

        PageElement[] nbcses = new PageElement[m_vetoCallServerElements.size()];
        nbcses = m_vetoCallServerElements.toArray(nbcses);
        for (PageElement pageElement : nbcses)
        {
            try
            {
                // Uses the same `notifyCallServer` method on the elements as the real notification
                // does.
                boolean notifyResult = pageElement.notifyCallServer();
                if (notifyResult == false) result = false;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem during call server notification", t);
            }
        }

        return result;
    }

    public void addNotifiedByPageUpdateElements(PageElement pe)
    {
        m_notifiedByPageUpdateElements.add(pe);
    }

    public void removeNotifiedByPageUpdateElements(PageElement pe)
    {
        m_notifiedByPageUpdateElements.remove(pe);
    }

    /**
     * Works on a copy; an exception from one element is not caught here and ends the loop.
     */
    private void notifyPageUpdate()
    {
        PageElement[] pes = new PageElement[m_notifiedByPageUpdateElements.size()];
        m_notifiedByPageUpdateElements.toArray(pes);
        for (PageElement pe : pes)
        {
            pe.notifyPageUpdate();
        }
    }

    /**
     * Stop and continue calls must be paired; runs requested while the counter is above 0 are
     * skipped, not deferred, and their dirty entries wait for the next run.
     */
    public void stopCallServerProcessing(String comment)
    {
        CLog.L.log(CLog.LL_INF, "Call server processing stopped: " + comment);
        m_callServerStoppedCounter++;
        CLog.L.log(CLog.LL_INF, "Value of stop counter: " + m_callServerStoppedCounter);
    }

    /**
     * Nothing floors the counter here, so an extra continue leaves it negative, which
     * `callServerRun` treats the same as 0.
     */
    public void continueCallServerProcessing(String comment)
    {
        CLog.L.log(CLog.LL_INF, "Call server processing continued: " + comment);
        m_callServerStoppedCounter--;
        CLog.L.log(CLog.LL_INF, "Value of stop counter: " + m_callServerStoppedCounter);

    }

    /**
     * Builds and sends one request: guards against stop and stale runners, blocks the UI, runs the
     * add-on, notifies elements, copies the dirty list and starts the transfer. The block taken
     * here is normally released by `processUpdateResponse`.
     */
    public synchronized void callServerRun(int referredCallServerCounter, boolean synchronousOnly, boolean asynchrounousOnly, Runnable addOnRunnable,
            boolean avoidValidations)
    {
        // Stopped: the runner is consumed and nothing is sent.
        if (m_callServerStoppedCounter > 0)
        {
            CLog.L.log(CLog.LL_INF, "No execution of callServerRun - stop counter is: " + m_callServerStoppedCounter);
            return;
        }
        // Another run started after this runner was queued and already sent the pending dirty
        // entries.
        if (referredCallServerCounter < m_callServerCounter)
        {
            CLog.L.log(CLog.LL_INF, "No execution of callServerRun - already processed, refCallServerCounter = " + referredCallServerCounter);
            return;
        }
        try
        {
            // Visible through `getCurrentRequestAvoidValidations` until the queued reset runs on
            // the event queue.
            m_currentRequestAvoidValidations = avoidValidations;
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    m_currentRequestAvoidValidations = false;
                }
            });
            CLog.L.log(CLog.LL_INF, "Execution of callServerRun - callServerCounter = " + m_callServerCounter);
            // Raising the counter makes every runner queued with an older snapshot a no-op.
            m_callServerCounter++;
            // setting the focussed component as the one that was focussed at the time of start of the call server call
            m_focussedComponentBeforeCallServer = FocusManager.getCurrentManager().getFocusOwner();
            // Unlocks the causing element, so the next cycle can record its own.
            m_causingPageElementCallServerIsAlreadyDefined = false;

            // Counts one block; it is released below for vetoes, errors and asynchronous-only
            // sends, and otherwise by `processUpdateResponse`.
            blockBlockingGlassPanes(true);

            // Runs under the block and before the dirty list is copied, so entries it registers go
            // with this request.
            if (addOnRunnable != null)
            {
                CLog.L.log(CLog.LL_INF, "Addonrunnable is executed");
                addOnRunnable.run();
            }

            // The server-given prefix is replaced by `m_fullRootNS`. Example: "/ctx/faces/p.jsp"
            // with root "/app" gives "/app/faces/p.jsp". A post URL without "/faces/" makes
            // `substring(-1)` throw, which the catch reports after releasing the block.
            String pagePostURL = m_pageRoot.getPostURL();
            int facesSlash = pagePostURL.indexOf("/faces/");
            pagePostURL = m_fullRootNS + pagePostURL.substring(facesSlash);

            RequestParams params = new RequestParams(m_urlServer + pagePostURL, m_subpageId, m_alwaysUrlParameter);

            // processing of call server notification
            boolean notifyResult = notifyCallServer();
            // Notification runs before the copy, so flush actions and dirty entries added by
            // notified elements are included.
            if (notifyResult)
            {
                // Copies and clears the dirty list; the entries now live only in this request.
                addDirtyInformationToRequest(params);

                DataTransfer dataTransfer = new DataTransfer(params, getJSessionId(), m_ccSessionCheckId);

                dataTransfer.addDataTransferListener(new MyUpdateDataTransferListener(dataTransfer));

                m_pageBrowser.outputMessage("", 2, 10);

                // The transfer is started on the current thread and not queued; its reply goes to
                // `processUpdateResponse`.
                CLog.L.log(LL_INF, CLog.stamp() + " ===== Communication to server triggered - URL = " + params.getUrl());

                (new DataTransferRunner(dataTransfer, synchronousOnly, asynchrounousOnly)).run();

                // In asynchronous-only mode the block is released right away; the later release in
                // `processUpdateResponse` is absorbed by the floor at 0.
                if (asynchrounousOnly)
                {
                    blockBlockingGlassPanes(false);
                }

            }
            else
            {
                // After a veto nothing is sent and the dirty list is left intact for a later
                // attempt.
                CLog.L.log(LL_INF, CLog.stamp() + " Communication to server not executed (blocked in notification phase)");
                blockBlockingGlassPanes(false);
                // unnotification of call server notification, as it was blocked by one of the listeners
                unnotifyCallServer();
                return;
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(LL_ERR, "", t);
            blockBlockingGlassPanes(false);
            m_pageBrowser.outputThrowable(t);
        }
        finally
        {
            // Runs on every path after the guards, so caller windows are protected for one cycle
            // only.
            m_modelessPopupsNotToBeClosed.clear();
        }
        CLog.L.log(LL_INF, "synch end");
    }

    /**
     * Picks the transport: asynchronous-only always wins; otherwise asynchronous only when the
     * page is asynchronous and synchronous-only is not set. Example: page async with
     * synchronousOnly true gives synchronous; page sync with asynchronousOnly true gives
     * asynchronous.
     */
    public synchronized void transferDataRun(DataTransfer dataTransfer, boolean synchronousOnly, boolean asynchronousOnly)
    {
        try
        {
            m_lastServerRoundtripTimeStamp = System.currentTimeMillis();
            // Every branch sends the owning window as reference component and the page URL as
            // original URL, and updates the roundtrip timestamp first.
            if (asynchronousOnly)
            {
                dataTransfer.communicateToServerAsynchronous(PageBrowser.getClientId(), getClientSize(), findReferenceComponentForDataTransfer(),
                        getOriginalURL(), new CommHttpRequestContext(m_this));
            }
            else
            {
                if (m_asyhcnronounsCommunication && !synchronousOnly)
                {
                    dataTransfer.communicateToServerAsynchronous(PageBrowser.getClientId(), getClientSize(), findReferenceComponentForDataTransfer(),
                            getOriginalURL(), new CommHttpRequestContext(m_this));
                }
                else
                {
                    dataTransfer.communicateToServerSynchronous(PageBrowser.getClientId(), getClientSize(), findReferenceComponentForDataTransfer(),
                            getOriginalURL(), new CommHttpRequestContext(m_this));
                }
            }

        }
        catch (Throwable t)
        {
            CLog.L.log(LL_ERR, "", t);
            m_pageBrowser.outputThrowable(t);
        }
    }

    /**
     * First value wins: an id already pending is left as is; null and "dummy" ids and calls during
     * XML processing are ignored.
     */
    public void registerDirtyInformationWithKeepingExistingValue(String id, String value)
    {
        if (id == null) return;
        if ("dummy".equals(id)) return;
        if (isJustProcessingXML()) return;
        // Checked after the processing flag, so a pending entry is never replaced through this
        // path.
        if (m_dirtyList.containsKey(id)) return;
        registerDirtyInformation(id, value, true, null);
    }

    public void registerDirtyInformation(String id, String value, String group)
    {
        if (isJustProcessingXML()) return;
        registerDirtyInformation(id, value, true, group);
    }

    /**
     * Bypasses the processing flag, so callers can register while a response is applied; the
     * `forced` argument itself changes nothing here.
     */
    public void registerDirtyInformation(String id, String value, boolean forced, String group)
    {
        if ("dummy".equals(id)) return;
        // A pending value for the same id is overwritten.
        m_dirtyList.put(id, value);
        // Only one id per group stays pending. Example: "a" in group "g" is pending; registering
        // "b" in "g" removes "a" and maps "g" to "b". Registering "a" again in "g" then removes
        // "b".
        if (group != null)
        {
            String previousDirtyId = m_dirtyGroupInfo.get(group);
            if ((previousDirtyId != null) && !previousDirtyId.equals(id))
            {
                m_dirtyList.remove(previousDirtyId);
            }
            m_dirtyGroupInfo.put(group, id);
        }
    }

    public Map<String, String> getDirtyList()
    {
        return m_dirtyList;
    }

    public long getLastServerRountripTimeStamp()
    {
        return m_lastServerRoundtripTimeStamp;
    }

    String m_lastValidSessionId = null;

    /**
     * Reads the session id from the post URL's ";<name>=" part and caches it. The special post URL
     * value "lastvalidsessionid" returns the cached value instead. Any failure, such as a page
     * root not yet built, is logged and rethrown as an `Error`.
     */
    public String getJSessionId()
    {
        try
        {
            String postString = m_pageRoot.getPostURL();
            // Lets the server reuse the last value found, without putting it into the post URL.
            if (postString.equals("lastvalidsessionid")) return m_lastValidSessionId;
            // The configured cookie name is used. Example with "jsessionid": in
            // "/app/faces/p.jsp;jsessionid=X" the search finds ";jsessionid=".
            int index = postString.indexOf(";" + LocalClientConfiguration.getJsessionidname() + "=");
            String result;
            if (index < 0)
            {
                result = null;
            }
            else
            {
                // The offset skips the name plus ';' and '=', so everything after '=' to the end
                // of the URL is returned; here "X".
                result = postString.substring(index + LocalClientConfiguration.getJsessionidname().length() + 2);
            }
            // The cache is overwritten even with null when the URL has no session part.
            m_lastValidSessionId = result;
            return result;
        }
        catch (Throwable t)
        {
            String postURL = null;
            if (m_pageRoot == null)
            {
                postURL = "<pageRoot not available>";
            }
            else
            {
                try
                {
                    postURL = m_pageRoot.getPostURL();
                }
                catch (Throwable tt)
                {
                }
            }
            CLog.L.log(CLog.LL_INF, "JSessionId could not be found, postURL = " + postURL);
            // Wrapping in an `Error` lets callers such as `loadImageIcon` catch it as a
            // `Throwable`.
            throw new Error(t);
        }
    }

    public String getCcSessionCheckId()
    {
        return m_ccSessionCheckId;
    }

    /**
     * Copies every pending pair into the request parameters and clears both maps, so each entry is
     * sent once; nothing is restored if the transfer fails.
     */
    private void addDirtyInformationToRequest(RequestParams params)
    {
        Iterator iter = m_dirtyList.keySet().iterator();
        while (iter.hasNext())
        {
            String id = (String) iter.next();
            String value = m_dirtyList.get(id);
            params.addParam(id, value);
        }
        CLog.L.log(CLog.LL_INF, "Clearing dirty list");
        // The group map is cleared together with the list, so group bookkeeping never points at
        // entries that are gone.
        m_dirtyList.clear();
        m_dirtyGroupInfo.clear();
    }

    private void clearDirtyInformation()
    {
        CLog.L.log(CLog.LL_INF, "Clearing dirty list");
        m_dirtyList.clear();
        m_dirtyGroupInfo.clear();
    }

    /**
     * Sets the processing flags while the element tree is destroyed, so calls triggered by the
     * teardown are ignored. The page is unregistered even when destroying fails.
     */
    public void destroy()
    {
        try
        {
            m_isJustProcessingXML = true;
            m_isJustProcessingXMLAndApplyingData = true;
            getPageRoot().destroy();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error during destroying", t);
        }
        // The flags are cleared afterwards, so the page object accepts calls again even though its
        // tree has been destroyed.
        s_pages.remove(this);
        m_isJustProcessingXML = false;
        m_isJustProcessingXMLAndApplyingData = false;
    }

    public void registerControlForResizeAfterXMLProcessing(PageElement pe)
    {
        m_controlsToBeResized.add(pe);
    }

    /**
     * Applies an update response under the page lock: it checks for errors, parses into the
     * existing root, re-lays out registered controls in passes, queues the notification and flag
     * reset, reports timing and releases the block from `callServerRun`.
     */
    private void processUpdateResponse(DataTransfer dataTransfer)
    {
        // Set before the lock is taken, so it reads true even while another thread holds the lock.
        m_processUpdateResponseCalled = true;

        synchronized (this)
        {

            // Registered only for the duration of this response, and removed in the finally block
            // on every path.
            CcserverrequestinfoListener serverListener = new CcserverrequestinfoListener();
            MessageBusFactory.getInstance().addMessageBusListener(serverListener);
            try
            {

                checkLookAndFeel();

                // A fresh set, so only controls registered while this response is applied are
                // resized.
                m_controlsToBeResized = new HashSet();
                long start = new Date().getTime();
                if (dataTransfer.getDataTransferException() != null)
                {
                    // A reload demand is handed to the page browser with the keep-session choice,
                    // and processing stops there.
                    if (dataTransfer.getDataTransferException().isReloadRequired())
                    {
                        // reload required
                        m_pageBrowser.reapplyClientParametersAndReloadHeaderURL(dataTransfer.getDataTransferException().getReloadRequiredWithKeepingSession());
                        return;
                    }
                    throw dataTransfer.getDataTransferException();
                }
                m_pageBrowser.outputMessage("Processing response", 2, 60);

                // New processing id before parsing; each resize pass below raises it again.
                m_XMLProcessingId++;
                m_isJustProcessingXML = true;
                m_isJustProcessingXMLAndApplyingData = true;

                CLog.L.log(CLog.LL_INF, "Clearing dirty list");
                // Cleared before parsing, so values sent with this request do not linger.
                m_dirtyList.clear();
                m_dirtyGroupInfo.clear();
                PageParserUpdate pp = new PageParserUpdate();
                CLog.L.log(LL_INF, CLog.stamp() + ">>>>> processing response, update screen");
                if (dataTransfer.getResponseCCSessionCheckId() != null)
                {
                    m_ccSessionCheckId = dataTransfer.getResponseCCSessionCheckId();
                }
                // Parses into the existing root instead of building a new tree as the initial
                // response does.
                pp.applyXML(dataTransfer.getResponse(), this, m_pageRoot);
                // Cleared again after parsing, which drops entries that the forced path registered
                // while the response was applied.
                clearDirtyInformation();
                CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");
                // Applying is over but `m_isJustProcessingXML` stays true, so resizing elements
                // can tell layout apart from data application.
                m_isJustProcessingXMLAndApplyingData = false;
                CLog.L.log(LL_INF, CLog.stamp() + ">>>>> resizing controls");
                // Resizing may register further controls; passes repeat until none are left.
                // Example: pass 1 handles {A, B}, A registers C, pass 2 handles {C}, and the loop
                // ends.
                while (m_controlsToBeResized.size() > 0)
                {
                    m_XMLProcessingId++;
                    CLog.L.log(LL_INF, CLog.stamp() + "..... resizing, element count: " + m_controlsToBeResized.size());

                    // Copying and clearing before the pass sends registrations made during the
                    // pass into the next pass, not into the array being iterated.
                    PageElement[] pes = new PageElement[m_controlsToBeResized.size()];
                    m_controlsToBeResized.toArray(pes);
                    m_controlsToBeResized.clear();
                    for (PageElement pe : pes)
                    {
                        CLog.L.log(CLog.LL_INF, "Layouting page element: " + pe.getClass().getName());
                        if (SysOutMgr.ON)
                            SysOutMgr.println("LAYOUTING PAGE ELEMENT =============================================================");
                        if (SysOutMgr.ON)
                            SysOutMgr.println("LAYOUTING PAGE ELEMENT =============================================================");
                        if (SysOutMgr.ON)
                            SysOutMgr.println("LAYOUTING PAGE ELEMENT =============================================================");
                        // Passing null lays out the element for a generic size change, the same
                        // call used on the root after the initial build.
                        pe.handleChangeOfControlSize(null);
                    }
                }
                CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");
                if (SysOutMgr.ON)
                    SysOutMgr.println("LAYOUTING FINISHED =============================================================");
                if (SysOutMgr.ON)
                    SysOutMgr.println("LAYOUTING FINISHED =============================================================");
                if (SysOutMgr.ON)
                    SysOutMgr.println("LAYOUTING FINISHED =============================================================");
                CLog.L.log(LL_INF, CLog.stamp() + ">>>>> Process invokeLaters");
                // Notification and the flag reset are queued; until the reset runs, `callServer`
                // and non-forced dirty registration stay blocked.
                CCSwingUtil.invokeLater(new NotifyPageUpdateRunner());
                CLog.L.log(LL_INF, CLog.stamp() + "<<<<< finished");
                // Only here are both processing flags cleared on the success path.
                CCSwingUtil.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        m_isJustProcessingXML = false;
                        m_isJustProcessingXMLAndApplyingData = false;
                    }
                });
                long end = new Date().getTime();
                long diffEndStart = end - start;

                // Forgets the focus owner remembered during this update.
                setFocusOwnerDuringPageUpdate(null);

                s_monitoringServerRoundtrip = dataTransfer.getRoundtripTime();
                s_monitoringUIRefresh = diffEndStart;

                // Status text example: UI 120 ms, roundtrip 80 ms and server 35 ms give
                // "120(80,35) ms"; without server info it shows "120(80) ms".
                if (serverListener.getServerBackProcessingTime() >= 0)
                {
                    m_pageBrowser.outputMessage(diffEndStart + "(" + dataTransfer.getRoundtripTime() + "," + serverListener.getServerBackProcessingTime() + ") ms",
                            2, 100);
                }
                else
                {
                    m_pageBrowser.outputMessage(diffEndStart + "(" + dataTransfer.getRoundtripTime() + ") ms", 2, 100);
                }

                // Roundtrip and UI times are also handed to `ClientPerformanceData`.
                ClientPerformanceData.registerRoundtripInfo(dataTransfer.getRoundtripTime(), diffEndStart);

            }
            catch (Throwable t)
            {
                // On error the response text is logged for diagnosis, and the flags are cleared
                // right away rather than through the event queue.
                CLog.L.log(LL_ERR, "", t);
                try
                {
                    if (dataTransfer.getResponse() == null)
                    {
                        CLog.L.log(CLog.LL_ERR, "datatransfer-response: null");
                    }
                    else
                    {
                        CLog.L.log(CLog.LL_ERR, "datatransfer-response: begin");
                        CLog.L.log(CLog.LL_ERR, dataTransfer.getResponse());
                        CLog.L.log(CLog.LL_ERR, "datatransfer-response: end");
                    }
                }
                catch (Throwable ttt)
                {
                }
                // Cleared immediately, so later calls are not blocked by a failed response.
                m_isJustProcessingXML = false;
                m_isJustProcessingXMLAndApplyingData = false;
                m_pageBrowser.outputThrowable(t);
            }
            finally
            {
                // Prevents listeners from piling up on the shared message bus across responses.
                MessageBusFactory.getInstance().removeMessageBusListener(serverListener);
            }
            // Releases the block taken in `callServerRun`, also after an error; the reload path
            // returned earlier and does not reach it.
            blockBlockingGlassPanes(false);
            // After unblocking, the `EventBlocker` is told to consume the events it queued.
            EventBlocker.getInstance().consumeQueuedEvents();
            CLog.L.log(LL_INF, "synch end");
            // The focus block is lifted only after two nested `invokeMuchLater` hops, so focus
            // work queued by this update still runs while it is blocked.
            CCSwingUtil.invokeMuchLater(new Runnable()
            {
                public void run()
                {
                    CCSwingUtil.invokeMuchLater(new Runnable()
                    {
                        public void run()
                        {
                            unblockFocusManagementForCurrentUpdate();
                        }
                    });
                }
            });
        }
    }

    /**
     * Components listed here are reported as blacklisted through `IComponentEnablingBlacklist`;
     * entries stay until removed or cleared.
     */
    Set<Component> m_enablingBlacklist = new HashSet();

    public boolean checkIfComponentIsBlacklisted(Component comp)
    {
        return m_enablingBlacklist.contains(comp);
    }
    public void clearBlacklist()
    {
        m_enablingBlacklist.clear();
    }

    public void addComponentToBlacklist(Component comp)
    {
        m_enablingBlacklist.add(comp);
    }
    public void removeComponentFromBlacklist(Component comp)
    {
        if (comp == null) return;
        m_enablingBlacklist.remove(comp);
    }

    /**
     * Sets the page flag and blocks `CCFocusSetter`; each block needs the matching unblock, which
     * `processUpdateResponse` schedules after every update.
     */
    public void blockFocusManagementForCurrentUpdate()
    {
        m_focusManagementIsBlockedForCurrentUpdate = true;
        CCFocusSetter.blockSettingFocus();
    }

    public void unblockFocusManagementForCurrentUpdate()
    {
        m_focusManagementIsBlockedForCurrentUpdate = false;
        CCFocusSetter.unblockSettingFocus();
    }

    public boolean getFocusManagementIsBlockedForCurrentUpdate()
    {
        return m_focusManagementIsBlockedForCurrentUpdate;
    }

    public void setFocusOwnerDuringPageUpdate(PageElement pe)
    {
        m_focusOwnerDuringPageUpdate = pe;
    }

    public PageElement getFocusOwnerDuringPageUpdate()
    {
        return m_focusOwnerDuringPageUpdate;
    }

    public long getHighestFocusCounter()
    {
        return m_highestFocusCounter;
    }

    /**
     * Decides whether a focus request is the newest one. -100 for an element in creation always
     * wins without changing the maximum; other counters win only when strictly greater. Example
     * with highest 5: 7 wins, then 6 loses and 7 loses.
     */
    public boolean checkIfFocussed(long focusCounter, boolean elementIsInCreation)
    {
        // This value is accepted whatever the current maximum is.
        if (elementIsInCreation && (focusCounter == -100)) return true;
        // Equal counters lose too, so two requests with the same counter cannot both win.
        if (focusCounter <= m_highestFocusCounter) return false;
        m_highestFocusCounter = focusCounter;
        return true;
    }

    /**
     * Total active blocks, from server roundtrips and UI-only requests alike.
     */
    int m_blockCount = 0;
    /**
     * The UI-only share of `m_blockCount`; the difference between the two is what
     * `callServerWhenPossible` treats as server blocking.
     */
    int m_blockCountUI = 0;
    /**
     * The state last applied to the panes, so they are only touched when the counter crosses zero.
     */
    boolean m_blockValue = false;
    public boolean isJustCommunicatingToServer()
    {
        return m_blockValue;
    }

    /**
     * Lets a block or release be queued on the event queue, see `blockBlockingGlassPanesLater`.
     */
    class GlassPaneBlocker
            implements
                Runnable
    {
        boolean m_block;
        public GlassPaneBlocker(boolean value)
        {
            m_block = value;
        }
        public void run()
        {
            blockBlockingGlassPanes(m_block);
        }
    }

    /**
     * Tracks the popup as last activated window on activation and forgets it when it closes.
     */
    public void addPopupWindow(Window w)
    {
        m_popupWindows.add(w);
        w.addWindowListener(new DefaultWindowListener()
        {
            @Override public void windowActivated(WindowEvent e)
            {
                CLog.L.log(CLog.LL_INF, "********** Window was activated (wl2)! " + e.getWindow());
                m_lastActivatedWindow = e.getWindow();
            }
            // Removal relies on the window's closed event, so windows that are only hidden stay in
            // the set.
            @Override public void windowClosed(WindowEvent e)
            {
                m_popupWindows.remove(e.getWindow());
            }
        });
    }

    public Set<Window> getPopupWindows()
    {
        return m_popupWindows;
    }
    public int getNumberOfPopupWindows()
    {
        return m_popupWindows.size();
    }

    public void addBlockingGlassPane(BlockingGlassPane bgp)
    {
        m_blockingGlassPanes.add(bgp);
    }

    public void removeBlockingGlassPane(BlockingGlassPane bgp)
    {
        m_blockingGlassPanes.remove(bgp);
    }

    /**
     * Resets the total to 0 and then decrements, which floors at 0, so the panes unblock however
     * many blocks were active; the UI-only counter is left as is.
     */
    public void releaseBlockingGlassPanes()
    {
        m_blockCount = 0;
        blockBlockingGlassPanes(false);
    }

    /**
     * Changes the UI-only counter and the total together, so a UI block counts in `m_blockCount`
     * without looking like a server block.
     */
    public synchronized void blockBlockingGlassPanesOnlyUI(boolean reqValue)
    {
        if (reqValue)
            m_blockCountUI++;
        else
            m_blockCountUI--;
        if (m_blockCountUI < 0) m_blockCountUI = 0;
        blockBlockingGlassPanes(reqValue);
    }

    /**
     * Counted blocking: nested blocks need as many releases. Example: block, block gives 2 and
     * blocks once; the first release gives 1 with no change; the second gives 0 and unblocks.
     */
    public synchronized void blockBlockingGlassPanes(boolean reqValue)
    {
        if (reqValue)
            m_blockCount++;
        else
            m_blockCount--;
        // Surplus releases are absorbed here, so counting never goes below 0.
        if (m_blockCount < 0) m_blockCount = 0;
        CLog.L.log(CLog.LL_INF, "BLOCKING: block counter = " + m_blockCount);
        boolean value;
        if (m_blockCount > 0)
        {
            value = true;
        }
        else
        {
            value = false;
        }
        // Only a change of state reaches the panes and the event blocker.
        if (value == m_blockValue) return;
        m_blockValue = value;
        CLog.L.log(CLog.LL_INF, "BLOCKING: changing blocking to: " + m_blockValue);
        try
        {
            BlockingGlassPane bgps[] = new BlockingGlassPane[m_blockingGlassPanes.size()];
            m_blockingGlassPanes.toArray(bgps);
            for (BlockingGlassPane bgp : bgps)
            {
                try
                {
                    bgp.block(value, m_glassPaneCursorForNextRoundtrip);
                    m_glassPaneCursorForNextRoundtrip = null;
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_WAR, "Blocking glass pane failed - optical level", t);
                }
            }
            // Besides the panes, input events are held or released through the `EventBlocker` on
            // each state change.
            if (value)
            {
                EventBlocker.getInstance().block();
            }
            else
            {
                EventBlocker.getInstance().release();
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Blocking glass pane failed - queue level", t);
        }
    }

    /**
     * The block or release is queued on the event queue through a `GlassPaneBlocker`.
     */
    public void blockBlockingGlassPanesLater(boolean value)
    {
        new GlassPaneBlocker(value);
        CCSwingUtil.invokeLater(new GlassPaneBlocker(value));
    }

    /**
     * Records the first element that triggered a request since the last `callServerRun`, and its
     * nearest enclosing `PageElementPopup`, found by walking up the parents.
     */
    private void setCausingComponentCallServer(PageElement pageElement)
    {
        CLog.L.log(CLog.LL_INF, "Causing page element is: " + pageElement);
        // First-wins lock, released by `callServerRun`.
        if (m_causingPageElementCallServerIsAlreadyDefined)
        {
            CLog.L.log(CLog.LL_INF, "Causing page element was rejected, because it was already set");
            return;
        }
        m_causingPageElementCallServer = pageElement;
        m_causingPageElementCallServerIsAlreadyDefined = true;
        // The popup is recomputed only for a new causing element and is null when no ancestor is a
        // popup.
        if (m_causingPageElementCallServer != null)
        {
            m_causingPageElementCallServerPopup = null;
            PageElement current = pageElement;
            while (current != null)
            {
                if (current instanceof PageElementPopup)
                {
                    m_causingPageElementCallServerPopup = current;
                    break;
                }
                current = current.getParent();
            }
        }
    }

    /**
     * Destroyed elements are reported as null, so callers never get an element removed by the last
     * update.
     */
    public PageElement getCausingPageElementCallServer()
    {
        if (m_causingPageElementCallServer == null) return null;
        if (m_causingPageElementCallServer.isDestroyed()) return null;
        return m_causingPageElementCallServer;
    }
    public PageElement getCausingPageElementCallServerPopup()
    {
        if (m_causingPageElementCallServerPopup == null) return null;
        if (m_causingPageElementCallServerPopup.isDestroyed()) return null;
        return m_causingPageElementCallServerPopup;
    }

    /**
     * A remembered component that is no longer showing, for example in a closed popup, yields
     * null.
     */
    public Component getFocussedComponentBeforeCallServer()
    {
        CLog.L.log(CLog.LL_INF, "m_focussedComponentBeforeCallServer = " + m_focussedComponentBeforeCallServer);
        if (m_focussedComponentBeforeCallServer == null) return null;
        if (m_focussedComponentBeforeCallServer.isShowing()) return m_focussedComponentBeforeCallServer;
        return null;
    }

    public void addPopup(PageElementPopup popup)
    {
        m_pagePopups.add(popup);
    }

    public void removePopup(PageElementPopup popup)
    {
        m_pagePopups.remove(popup);
    }

    public Set<PageElementPopup> getPopups()
    {
        return m_pagePopups;
    }

    /**
     * Linear search over the popup set; with duplicate ids the match returned depends on set
     * iteration order.
     */
    public PageElementPopup getPopupForId(String id)
    {
        if (id == null) return null;
        for (PageElementPopup popup : m_pagePopups)
        {
            if (id.equals(popup.getPopupid()))
            {
                return popup;
            }
        }
        return null;
    }

    boolean m_ignoreCloseModalPopupsWithClickOutside = false;
    /**
     * Windows of callers in the current cycle, filled by `callServerForced` and emptied at the end
     * of `callServerRun`.
     */
    Set<Window> m_modelessPopupsNotToBeClosed = new HashSet();
    public void setIgnoreCloseModalPopupsWithClickOutside(boolean value)
    {
        CLog.L.log(CLog.LL_INF, "setting m_ignoreCloseModalPopupsWithClickOutside to " + value);
        m_ignoreCloseModalPopupsWithClickOutside = value;
    }
    /**
     * Despite the name, only `MODELESSPOPUPElement` popups with close-on-click-outside set are
     * closed. A popup is spared when it is the focused window, owns it per `CCSwingUtil`, is
     * protected this cycle, or has the triggering element's component as probable caller.
     */
    public void closeModalPopupsWithClickOutside(Component focussedDialog, PageElement triggeringElement)
    {
        if (m_ignoreCloseModalPopupsWithClickOutside)
        {
            CLog.L.log(CLog.LL_INF, "No processing of closing popup due to m_ignoreCloseModalPopupsWithClickOutside");
            return;
        }
        // Iterates a copy, because closing a popup can remove it from `m_pagePopups`.
        PageElementPopup[] currentPopups = new PageElementPopup[m_pagePopups.size()];
        m_pagePopups.toArray(currentPopups);
        for (PageElementPopup pep : currentPopups)
        {
            // Dialog-or-frame popups decide for themselves whether a click outside may close them.
            if ((pep.getDialog() instanceof PageElementPopup.IDialogOrFrame) && !pep.checkIfCanBeClosedByClickOutside())
            {
                continue;
            }
            // A failing owner check, for example a non-window focused component, is logged and
            // treated as "not owner".
            boolean windowIsOwnerOfWindow = false;
            try
            {
                windowIsOwnerOfWindow = CCSwingUtil.checkIfWindowIsOwnerOfWindow((Window) pep.getDialog(), (Window) focussedDialog);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_INF, "", t);
            }
            // close modeless popups that are not related to the triggering element or the focussed dialog
            if ((((triggeringElement == null) || (pep.getDialog().getProbableCaller() != triggeringElement.getComponent())) //
                    && (pep instanceof MODELESSPOPUPElement) //
                    && pep.getCloseonclickoutsideBoolean() //
                    && (pep.getDialog() != focussedDialog) //
                    && !windowIsOwnerOfWindow //
                    && !m_modelessPopupsNotToBeClosed.contains(pep.getDialog())))
            {
                // Closing does not move focus, so the window the user clicked keeps it.
                CLog.L.log(CLog.LL_INF, "Closing popup " + pep.getId() + " due to click outside", new Error("Information only - no error!"));
                pep.processWindowClosedWithoutSettingFocus(false);
            }
        }
    }

    /**
     * Only exact top-left matches count; popups without a component are skipped.
     */
    public boolean checkIfAnyPopupIsAtSamePosition(int x, int y, PageElementPopup excludePopup)
    {
        for (PageElementPopup pep : m_pagePopups)
        {
            if (pep == excludePopup) continue;
            Component c = pep.getComponent();
            if (c == null) continue;
            Point p = c.getLocation();
            if ((p.x == x) && (p.y == y)) return true;
        }
        return false;
    }

    public void addPageElementJustProcessingXML(PageElement pe)
    {
        m_pageElementsJustProcessingXML.add(pe);
    }

    public void removePageElementJustProcessingXML(PageElement pe)
    {
        m_pageElementsJustProcessingXML.remove(pe);
    }

    /**
     * Collects parameters from the query that must go with every later request. Example:
     * "?ccstyle=d&x=1&lang_always=de" stores ccstyle=d and lang_always=de; values are stored as
     * they appear.
     */
    private void extractAlwaysUrlParameters(String urlAddress, Map<String, String> urlParameters)
    {
        if (urlAddress == null) return;
        int indexQM = urlAddress.indexOf('?');
        if (indexQM < 0) return;
        String parameterString = urlAddress.substring(indexQM + 1);
        // Splitting on '&' only; tokens without '=' are skipped.
        StringTokenizer tokenizer = new StringTokenizer(parameterString, "&");
        try
        {
            while (true)
            {
                // The loop ends when the tokenizer runs out and throws, which the empty catch
                // absorbs.
                String token = tokenizer.nextToken(); // may throw Exception if no more parts
                if (token == null) break;
                int indexEQ = token.indexOf('=');
                if (indexEQ < 0) continue;
                String name = token.substring(0, indexEQ);
                // Only "ccstyle" and names ending in "_always" are kept; later duplicates
                // overwrite earlier ones.
                if (name.equals("ccstyle") || name.endsWith("_always"))
                {
                    String value = token.substring(indexEQ + 1);
                    urlParameters.put(name, value);
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Every transfer uses the owning window as its reference component.
     */
    private Component findReferenceComponentForDataTransfer()
    {
        return m_owningDialog;
    }

    private String getOriginalURL()
    {
        return m_urlServer + m_urlAddress;
    }

    /**
     * Run at the start of each response: if a look-and-feel class is configured and another one is
     * active, it is switched back; failures are only logged.
     */
    private void checkLookAndFeel()
    {
        if (PageBrowser.s_lookandfeelToBeChecked == null) return;
        if (!UIManager.getLookAndFeel().getClass().getName().equals(PageBrowser.s_lookandfeelToBeChecked))
        {
            CLog.L.log(CLog.LL_INF, "Current Lookandfeel does not match the one that should be used for CaptainCasa");
            try
            {
                UIManager.setLookAndFeel(PageBrowser.s_lookandfeelToBeChecked);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_INF, "Problem occurred when seeting look and feel", t);
            }
        }
    }

}
