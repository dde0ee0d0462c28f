/*
 * Holds the attributes a page sets on a client-side element as strings and turns them into Swing
 * component state and server calls. Each setter stores its value and raises a matching change
 * flag. applyComponentData, reached through applyComponentDataIC once the visibility manager
 * reports the element visible, pushes every flagged value into the component and lowers the flag.
 * Swing listeners feed mouse, focus and key events into throwEvent, which runs reactOnEvent on the
 * element and then on each parent, and hands the event to the page only if every element let it
 * continue. Around this sit focus painting and hints, hotkeys, popup menus, server-side tooltips,
 * flushing, drag-and-drop matching, text highlighting and teardown in destroy and destroyElement.
 */
package org.daltenia.client.elements;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.FlexGridContainer;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.IEnabled;
import org.daltenia.client.controls.impl.IFgpaint;
import org.daltenia.client.controls.impl.IOpaqueAwareComponent;
import org.daltenia.client.controls.impl.ISetFocusableForced;
import org.daltenia.client.controls.impl.WindowMoverMouseListener;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCFocusTracker;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentFocusTraversalPolicyByContainerOrder;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultFontManager;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseMotionListener;
import org.daltenia.client.controls.util.DefaultMouseWheelListener;
import org.daltenia.client.controls.util.NoBorder;
import org.daltenia.client.controls.util.NoBorderGridEmptyBorder;
import org.daltenia.client.controls.util.RenderCommentManager;
import org.daltenia.client.elements.impl.FIXGRIDElement;
import org.daltenia.client.elements.impl.FIXGRIDROWElement;
import org.daltenia.client.elements.impl.POPUPMENUElement;
import org.daltenia.client.elements.impl.TIMERElement;
import org.daltenia.client.elements.impl.util.DragDropMatcher;
import org.daltenia.client.lookandfeel.IOpaqueAwareUI;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.page.Page_GlobalHotkeys;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.valuemgmt.Counter;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Implementation of client side page elements
 */
public abstract class PageElement extends PageElementBase implements
        CLogConstants, EventConstants, KeyConstants, IEnabled {

    /**
     * requests the focus for the component after a mouse click
     */
    protected void requestFocusForComponentAfterClick() {
        // Logs the request at info level, then forces focus onto the element's component.
        CLog.L.log(CLog.LL_INF, "Requesting focus in window for page element "
                + this.getId() + "/" + this.getClass().getName());
        // The Runnable is run directly below on the calling thread rather than being queued. It
        // passes itself as the second argument of requestFocusForced, together with the element's
        // component.
        Runnable focusRunner = new Runnable() {
            @Override
            public void run() {
                CCFocusSetter.requestFocusForced(getComponent(), this);
            }
        };
        focusRunner.run();
    }

    /**
     * Data flavor whose representation class is PageElementColumn.DDValue. checkMatch looks for it
     * among a transferable's flavors to read the drag-send string of a drag that started inside
     * the client.
     */
    static DataFlavor DDDATAFLAVOR = new DataFlavor(PageElementColumn.DDValue.class, "captaincasa");

    /**
     * Cursor restored when an invokeevent attribute is removed again.
     */
    protected static Cursor CURSOR_DEFAULT = Cursor.getDefaultCursor();

    /**
     * Cursor shown over components that react to clicks through invokeevent or that move the
     * window.
     */
    protected static Cursor CURSOR_HAND = CursorUtil.CURSOR_HAND;

    /**
     * Entry accepted in the focus CSV in place of a class name. It turns on focus painting for
     * every element whose direct parent is a grid row, whatever its class.
     */
    private static final String ALLFIXGRIDCELLS = "ALLFIXGRIDCELLS";

    /**
     * When true, checkIfFocusIsDrawnAroundComponent answers true for every element, and hints and
     * focus frames also appear for disabled elements.
     */
    public static void initializeFocusDevModeShowAll(boolean value) {
        s_focusDevModeShowAll = value;
    }

    /**
     * When false, no focus frame is painted or hidden on focus changes, unless focus dev mode is
     * on.
     */
    public static void initializeFocusDrawing(boolean value) {
        s_focusDrawing = value;
    }

    /**
     * Global switch: Enter moves focus to the next component when either this flag or the
     * element's own tabonenter attribute is true.
     */
    public static void initializeTabonenter(boolean value) {
        s_tabonenter = value;
    }

    /**
     * Resets the focus settings before parsing. Null clears all entries. A name without a dot is
     * expanded, e.g. "FIELD" to org.daltenia.client.elements.impl.FIELDElement. Classes that fail to
     * load are logged and skipped.
     */
    public static void initializeShowFocusManagement(String csv) {
        // Both settings are reset first, so each call replaces the earlier configuration instead
        // of adding to it.
        s_focusDrawingInAllGridCells = false;
        s_pageElementClassesForWhichFocusIsShown.clear();
        if (csv == null)
            return;
        String[] items = ValueManager.decodeCSV(csv);
        for (String item : items) {
            try {
                if (item == null || item.length() == 0)
                    continue;
                // The keyword is compared after upper-casing, so a lower-case spelling also works.
                if (ALLFIXGRIDCELLS.equals(ValueManager.toUpperCaseId(item))) {
                    s_focusDrawingInAllGridCells = true;
                }
                else {
                    String className = item;
                    // Only entries without a dot are expanded; an entry containing a dot is loaded
                    // unchanged as a fully qualified class name.
                    if (className.indexOf('.') < 0) {
                        className = "org.daltenia.client.elements.impl."
                                + ValueManager.toUpperCaseId(item) + "Element";
                    }
                    Class c = Class.forName(className);
                    // Membership is later tested with getClass(), an exact match, so a subclass of
                    // a listed element class gets no focus frame unless it is listed itself.
                    s_pageElementClassesForWhichFocusIsShown.add(c);
                }
            } catch (Throwable t) {
                CLog.L.log(CLog.LL_WAR, "Could not add component to focus management",
                        t);
            }
        }
    }

    /**
     * Global tab-on-enter flag shared by all elements; set through initializeTabonenter.
     */
    private static boolean s_tabonenter = false;

    /**
     * Shared instance count; changes go through the two synchronized methods below so that
     * concurrent updates don't lose counts.
     */
    static int s_instanceCounter = 0;

    private static synchronized void increaseInstanceCounter() {
        s_instanceCounter++;
    }

    private static synchronized void decreaseInstanceCounter() {
        s_instanceCounter--;
    }

    static boolean s_focusDevModeShowAll = false;

    static boolean s_focusDrawing = true;

    /**
     * Exact element classes whose focused components get a painted focus frame; filled by
     * initializeShowFocusManagement.
     */
    static Set<Class> s_pageElementClassesForWhichFocusIsShown = new HashSet();

    /**
     * Set by the ALLFIXGRIDCELLS keyword and checked together with checkIfInFIXGRIDROWDirectly.
     */
    static boolean s_focusDrawingInAllGridCells = false;

    /**
     * Default focus configuration. Each entry is an element name that is expanded to an impl
     * class, and the final ALLFIXGRIDCELLS entry switches on painting in grid cells.
     */
    public static String s_pageElementClassesForWhichFocusIsShownCSV = "AUTOCOMPLETE;" + "CALENDARFIELD;"
            + "CHECKBOX;"
            + "COLORFIELD;"
            + "COMBOBOX;"
            + "COMBOFIELD;"
            + "FIELD;"
            + "FILECHOOSER;"
            + "FILEDOWNLOAD;"
            + "FILEUPLOAD;"
            + "FORMATTEDFIELD;"
            + "LABEL;"
            + "LIST;"
            + "PASSWORD;"
            + "RADIOBUTTON;"
            + "SPINNER;"
            + "TEXTAREA;"

            + "ICON;"
            + "SMARTTEXTAREA;"

            + ALLFIXGRIDCELLS
            + ";";

    static {
        // Applies the default list when the class loads, so focus painting works before any
        // explicit initializeShowFocusManagement call.
        initializeShowFocusManagement(s_pageElementClassesForWhichFocusIsShownCSV);
    }

    /**
     * Reference to the element itself, for use inside anonymous Runnables, where this would mean
     * the Runnable.
     */
    protected PageElement m_this = this;

    /**
     * Set at the end of a complete applyComponentData pass. reapplyComponentDataIC skips elements
     * that have it set, and applyComponentDataIC clears it first, so an element that was invisible
     * stays pending for a later reapply.
     */
    boolean m_componentDataApplied = false;

    /**
     * True from construction until updateComponentAfterCreation; passed to the page when it
     * decides whether a requestfocus value applies.
     */
    boolean m_isInCreation = true;

    protected boolean m_enabled = true;

    /**
     * Each m_changeX flag is raised by its setter and lowered by applyComponentData once the value
     * has reached the component. While a flag is up, the component still shows the previous value.
     */
    boolean m_changeEnabled = false;

    private String m_accessiblename;

    private boolean m_changeAccessible = false;

    protected String m_activationhotkey;

    String m_background;

    boolean m_changeBackground = false;

    private String m_bgpaint;

    private boolean m_changeBgpaint = false;

    String m_placeholder;

    private String m_fgpaint;

    boolean m_changeFgpaint = false;

    String m_clientname;

    boolean m_changeClientname = false;

    String m_clientvaluereference;

    boolean m_changeClientvaluereference = false;

    /**
     * Value that was active before the last setClientvaluereference call. applyComponentData
     * unregisters it from the page's value reference management before it registers the new one.
     */
    String m_clientvaluereferencePrevious = null;

    /**
     * Number of layout columns the element spans. It is 1 by default and whenever the attribute
     * does not decode as an integer.
     */
    private int m_colspan = 1;

    boolean m_doubleclickenabled = false;

    private String m_dragsend;

    /**
     * Drop patterns that DragDropMatcher compares with the drag-send string in checkMatch.
     */
    private String mm_dropreceive;

    /**
     * Decoded as a boolean only when data changes; true makes user input trigger a flush call to
     * the server.
     */
    protected String m_flush;

    /**
     * Container-level flush trigger: a dirty event causes one plain flush call each time this
     * value differs from the last one used.
     */
    String m_flushreference;

    protected boolean m_focusable = true;

    private boolean m_changeFocusable = false;

    private String m_focussequence = null;

    private boolean m_changeFocussequence = false;

    /**
     * Whether bgpaint-capable components paint a border while focused; true by default and
     * whenever the value cannot be decoded.
     */
    private boolean m_focusdrawborder = true;

    private boolean m_changeFocusdrawborder = false;

    private String m_font;

    private boolean m_changeFont = false;

    String m_foreground;

    boolean m_changeForeground = false;

    private String m_border;

    private boolean m_changeBorder = false;

    String m_helpid;

    protected String m_hotkey;

    boolean m_changeHotkey = false;

    /**
     * Readable form of m_hotkey appended to the tooltip; rebuilt whenever the hotkey is applied.
     */
    protected String m_hotkeyTooltipAddon = null;

    protected boolean m_changeHotkeyTooltipAddon = false;

    protected String m_invokeevent;

    boolean m_changeInvokeevent = false;

    boolean m_iswindowmover = false;

    protected String m_popupmenu;

    /**
     * When true, opening the popup menu first asks the server to load the menu content, and the
     * menu opens with the next roundtrip.
     */
    protected boolean m_popupmenuloadroundtrip = false;

    String m_reference;

    private String m_requestfocus;

    private boolean m_changeRequestfocus = false;

    String m_regexhint;

    boolean m_changeRegexhint;

    /**
     * Default true; returned by checkIfTextComponentSelectAllToBeCalledWhenFocussed for text
     * components.
     */
    protected boolean m_selectallwhenfocussed = true;

    boolean m_statusbarneutral = false;

    boolean m_avoidvalidations = false;

    private boolean m_tabonenter = false;

    private boolean m_tabonenteralwaysflush = false;

    protected String m_timezone;

    protected String m_country;

    protected String m_language;

    String m_userhint;

    boolean m_changeUserhint;

    boolean m_hotkeyisolation = false;

    boolean m_keepcaret = false;

    String m_tooltip;

    boolean m_changeTooltip = false;

    boolean m_mousewheel = false;

    boolean m_changeMousewheel = false;

    /**
     * When true, typed characters are collected and sent to the server as a keysequence call after
     * a short pause.
     */
    boolean m_keysensitive = false;

    /**
     * When true, focus gained inside this element is reported to the page focus area, which
     * decides whether the server gets an areafocusgained call.
     */
    boolean m_focussensitive = false;

    boolean m_changeFocussensitive = false;

    /**
     * Undecodable values count as false.
     */
    public void setFocussensitive(String value) {
        m_focussensitive = ValueManager.decodeBoolean(value, false);
        m_changeFocussensitive = true;
    }

    public String getFocussensitive() {
        // Boolean attribute getters of this kind return the text "true" or "false".
        return m_focussensitive + "";
    }

    /**
     * Turns collection of typed characters for the keysequence call on or off; undecodable values
     * count as false.
     */
    public void setKeysensitive(String value) {
        m_keysensitive = ValueManager.decodeBoolean(value, false);
    }

    public String getKeysensitive() {
        return m_keysensitive + "";
    }

    /**
     * Characters typed since the last keysequence call. Each keystroke builds a new String here,
     * and processKeySensitivityLater relies on that when it compares references.
     */
    String m_keysensitiveCurrentSequence = "";

    /**
     * Pre-decoded activation hotkey, compared with key events that originate at this element.
     */
    protected ValueManager.HotKeyInfo m_activationHotkeyInfo = null;

    boolean m_avoidselection = false;

    /**
     * The style attributes below are accepted and ignored here, and their getters report null.
     */
    public void setStylevariant(String value) {
        // just in the base class
    }

    public String getStylevariant() {
        return null;
    }

    public void setFxstyleseq(String value) {
        // just in the base class
    }

    public String getFxstyleseq() {
        return null;
    }

    public void setFxstyleseqlabel(String value) {
        // just in the base class
    }

    public String getFxstyleseqlabel() {
        return null;
    }

    public void setFxstyleseqtabs(String value) {
        // just in the base class
    }

    public String getFxstyleseqtabs() {
        return null;
    }

    public void setFxstyleseqitems(String value) {
        // just in the base class
    }

    public String getFxstyleseqitems() {
        return null;
    }

    public void setMousewheel(String value) {
        m_mousewheel = ValueManager.decodeBoolean(value, false);
    }

    public String getMousewheel() {
        return m_mousewheel + "";
    }

    /**
     * A value of "server", or one containing "server:true", makes the tooltip server-side. The
     * Swing tooltip text is then suppressed, and hovering triggers tooltipstarted and tooltipended
     * calls instead.
     */
    public void setTooltip(String value) {
        m_tooltip = value;
        m_changeTooltip = true;
    }

    public String getTooltip() {
        return m_tooltip;
    }

    public void setKeepcaret(String value) {
        m_keepcaret = ValueManager.decodeBoolean(value, false);
    }

    public String getKeepcaret() {
        return m_keepcaret + "";
    }

    public boolean getKeepcaretBoolean() {
        return m_keepcaret;
    }

    public void setBorder(String value) {
        // Setting the same border again leaves the change flag down, so applyComponentData neither
        // rebuilds the border nor reports a size change.
        if (ValueManager.checkIfStringsAreEqual(m_border, value))
            return;
        m_border = value;
        m_changeBorder = true;
    }

    public String getBorder() {
        return m_border;
    }

    public void setHotkeyisolation(String value) {
        m_hotkeyisolation = ValueManager.decodeBoolean(value, false);
    }

    public String getHotkeyisolation() {
        return m_hotkeyisolation + "";
    }

    public boolean getHotkeyisolationBoolean() {
        return m_hotkeyisolation;
    }

    /**
     * Per-element tab-on-enter; the key handling combines it with the global flag using or.
     */
    public void setTabonenter(String value) {
        m_tabonenter = ValueManager.decodeBoolean(value, false);
    }

    public String getTabonenter() {
        return m_tabonenter + "";
    }

    /**
     * When true, Enter under tab-on-enter runs the flush processing before moving focus.
     */
    public void setTabonenteralwaysflush(String value) {
        m_tabonenteralwaysflush = ValueManager.decodeBoolean(value, false);
    }

    public String getTabonenteralwaysflush() {
        return m_tabonenteralwaysflush + "";
    }

    public void setStatusbarneutral(String value) {
        m_statusbarneutral = ValueManager.decodeBoolean(value, false);
    }

    public String getStatusbarneutral() {
        return m_statusbarneutral + "";
    }

    public boolean getStatusbarneutralAsBoolean() {
        return m_statusbarneutral;
    }

    public void setAvoidvalidations(String value) {
        m_avoidvalidations = ValueManager.decodeBoolean(value, false);
    }

    public String getAvoidvalidations() {
        return m_avoidvalidations + "";
    }

    public boolean getAvoidvalidationsAsBoolean() {
        return m_avoidvalidations;
    }

    /**
     * Applied as the accessible name of the component in applyComponentData.
     */
    public void setAccessiblename(String value) {
        m_accessiblename = value;
        m_changeAccessible = true;
    }

    public String getAccessiblename() {
        return m_accessiblename;
    }

    public void setDoubleclickenabled(String value) {
        m_doubleclickenabled = ValueManager.decodeBoolean(value, false);
    }

    public String getDoubleclickenabled() {
        return m_doubleclickenabled + "";
    }

    public boolean getDoubleclickenabledAsBoolean() {
        return m_doubleclickenabled;
    }

    /**
     * Undecodable values fall back to true. The call also marks focusability as explicitly
     * managed, which getFocusableIsManaged reports.
     */
    public void setFocusable(String value) {
        m_focusable = ValueManager.decodeBoolean(value, true);
        m_changeFocusable = true;
        m_focusableIsManaged = true;
    }

    public String getFocusable() {
        return m_focusable + "";
    }

    public boolean getFocusableAsBoolean() {
        return m_focusable;
    }

    public boolean getFocusableIsManaged() {
        return m_focusableIsManaged;
    }

    public void setFocusdrawborder(String value) {
        m_focusdrawborder = ValueManager.decodeBoolean(value, true);
        m_changeFocusdrawborder = true;
    }

    public String getFocusdrawborder() {
        return m_focusdrawborder + "";
    }

    /**
     * The sequence key is registered with the focus traversal policy in applyComponentData and
     * unregistered in destroy.
     */
    public void setFocussequence(String value) {
        m_focussequence = value;
        m_changeFocussequence = true;
    }

    public String getFocussequence() {
        return m_focussequence;
    }

    /**
     * The user hint appears as a rendered comment while the element has focus.
     */
    public void setUserhint(String value) {
        m_userhint = value;
        m_changeUserhint = true;
    }

    public String getUserhint() {
        return m_userhint;
    }

    /**
     * Shown after the user hint only while the component's post bgpaint contains regexerror().
     */
    public void setRegexhint(String value) {
        m_regexhint = value;
        m_changeRegexhint = true;
    }

    public String getRegexhint() {
        return m_regexhint;
    }

    public void setDropreceive(String value) {
        mm_dropreceive = value;
    }

    public String getDropreceive() {
        return mm_dropreceive;
    }

    /**
     * Returns the stored field directly, whereas getDropreceive may be overridden; checkMatch uses
     * getDropreceive.
     */
    protected String getDropreceiveFromMember() {
        return mm_dropreceive;
    }

    /**
     * Combined with the values of all ancestors by getDragSendWithDrillUp.
     */
    public void setDragsend(String value) {
        m_dragsend = value;
    }

    public String getDragsend() {
        return m_dragsend;
    }

    public void setReference(String value) {
        m_reference = value;
    }

    public String getReference() {
        return m_reference;
    }

    public void setHelpid(String value) {
        m_helpid = value;
    }

    public String getHelpid() {
        return m_helpid;
    }

    public void setTimezone(String value) {
        m_timezone = value;
    }

    public String getTimezone() {
        return m_timezone;
    }

    public void setCountry(String value) {
        m_country = value;
    }

    public String getCountry() {
        return m_country;
    }

    public void setLanguage(String value) {
        m_language = value;
    }

    public String getLanguage() {
        return m_language;
    }

    /**
     * Id of the popup menu element; findPopupMenuPageElement resolves and caches it.
     */
    public void setPopupmenu(String value) {
        m_popupmenu = value;
    }

    public String getPopupmenu() {
        return m_popupmenu;
    }

    public void setPopupmenuloadroundtrip(String value) {
        m_popupmenuloadroundtrip = ValueManager.decodeBoolean(value, false);
    }

    public String getPopupmenuloadroundtrip() {
        return m_popupmenuloadroundtrip + "";
    }

    public void setFlush(String value) {
        m_flush = value;
    }

    public String getFlush() {
        return m_flush;
    }

    public void setFlushreference(String value) {
        m_flushreference = value;
    }

    public String getFlushreference() {
        return m_flushreference;
    }

    public void setFlusharea(String value) {
        m_flusharea = ValueManager.decodeBoolean(value, false);
    }

    public String getFlusharea() {
        return m_flusharea + "";
    }

    /**
     * Raises a flag so that applyComponentData switches the cursor between hand and default.
     */
    public void setInvokeevent(String value) {
        m_invokeevent = value;
        m_changeInvokeevent = true;
    }

    public String getInvokeevent() {
        return m_invokeevent;
    }

    /**
     * Registered with the page's global hotkeys in applyComponentData, and only if the element
     * provides a callback.
     */
    public void setHotkey(String value) {
        m_hotkey = value;
        m_changeHotkey = true;
    }

    public String getHotkey() {
        return m_hotkey;
    }

    /**
     * Decoded at once so that key events only compare against the parsed form.
     */
    public void setActivationhotkey(String value) {
        m_activationhotkey = value;
        m_activationHotkeyInfo = ValueManager.decodeHotKey(value);
    }

    public String getActivationhotkey() {
        return m_activationhotkey;
    }

    /**
     * Becomes the name of the Swing component.
     */
    public void setClientname(String value) {
        m_clientname = value;
        m_changeClientname = true;
    }

    public String getClientname() {
        return m_clientname;
    }

    public void setSelectallwhenfocussed(String value) {
        m_selectallwhenfocussed = ValueManager.decodeBoolean(value, true);
    }

    public String getSelectallwhenfocussed() {
        return m_selectallwhenfocussed + "";
    }

    /**
     * Decoded in applyComponentData; null restores the default font.
     */
    public void setFont(String value) {
        m_font = value;
        m_changeFont = true;
    }

    public String getFont() {
        return m_font;
    }

    public void setBackground(String value) {
        m_background = value;
        m_changeBackground = true;
    }

    public String getBackground() {
        return m_background;
    }

    /**
     * A cleared or undecodable value restores the foreground the component had on the first pass.
     */
    public void setForeground(String value) {
        m_foreground = value;
        m_changeForeground = true;
    }

    public String getForeground() {
        return m_foreground;
    }

    public final void setBgpaint(String value) {
        m_bgpaint = value;
        m_changeBgpaint = true;
    }

    public final String getBgpaint() {
        return m_bgpaint;
    }

    /**
     * The placeholder is painted as part of the bgpaint string, so setting it raises the bgpaint
     * flag rather than a flag of its own.
     */
    public void setPlaceholder(String value) {
        m_placeholder = value;
        m_changeBgpaint = true;
    }

    public String getPlaceholder() {
        return m_placeholder;
    }

    /**
     * Passed unchanged to components that implement IFgpaint; other components ignore it.
     */
    public void setFgpaint(String value) {
        m_fgpaint = value;
        m_changeFgpaint = true;
    }

    public String getFgpaint() {
        return m_fgpaint;
    }

    public void setClientvaluereference(String value) {
        // The old value is kept so that applyComponentData can remove its registration.
        m_clientvaluereferencePrevious = m_clientvaluereference;
        m_clientvaluereference = value;
        m_changeClientvaluereference = true;
    }

    public String getClientvaluereference() {
        return m_clientvaluereference;
    }

    public void setAvoidselection(String value) {
        m_avoidselection = ValueManager.decodeBoolean(value, false);
    }

    public String getAvoidselection() {
        return m_avoidselection + "";
    }

    public boolean getAvoidselectionBoolean() {
        return m_avoidselection;
    }

    /**
     * Falls back to 1 when the value is null or not an integer.
     */
    public void setColspan(String value) {
        m_colspan = ValueManager.decodeInt(value, 1);
    }

    public String getColspan() {
        return m_colspan + "";
    }

    public int getColspanInt() {
        return m_colspan;
    }

    public void setEnabled(String value) {
        // Undecodable values count as enabled. An unchanged value raises no change flag.
        boolean enabled = ValueManager.decodeBoolean(value, true);
        if (m_enabled == enabled)
            return;
        m_enabled = enabled;
        m_changeEnabled = true;
    }

    public String getEnabled() {
        return m_enabled + "";
    }

    public boolean getEnabledBoolean() {
        return m_enabled;
    }

    public void setIswindowmover(String value) {
        // Read only in updateComponentAfterCreation, so a later change neither adds nor removes
        // the window mover listener.
        m_iswindowmover = ValueManager.decodeBoolean(value, false);
    }

    public String getIswindowmover() {
        return m_iswindowmover + "";
    }

    public boolean getIswindowmoverAsBoolean() {
        return m_iswindowmover;
    }

    /**
     * Stored raw; applyComponentData decodes it either as a focus counter or as the word
     * "creation".
     */
    public void setRequestfocus(String value) {
        m_requestfocus = value;
        m_changeRequestfocus = true;
    }

    public String getRequestfocus() {
        return m_requestfocus;
    }

    // element management
    public boolean checkIfElementIsInCreation() {
        return m_isInCreation;
    }

    // --> access to popup
    private PageElementPopup m_associatedPopup = null;

    /**
     * Popup currently tied to the element. The keeppopup tooltip option checks whether the mouse
     * left the element into this popup.
     */
    public PageElementPopup getAssociatedPopup() {
        return m_associatedPopup;
    }

    public void setAssociatedPopup(PageElementPopup associatedPopup) {
        m_associatedPopup = associatedPopup;
    }

    public PageElementColumn findPageElementOwningComponent(Component comp) {
        // Searches the whole element tree from the top element, not just this element's subtree.
        PageElement topElement = findTopPageElement();
        return findPageElementOwningComponent(topElement, comp);
    }

    private PageElementColumn findPageElementOwningComponent(PageElement pe,
            Component comp) {
        // Only PageElementColumn instances can match, and their components are compared by
        // identity.
        if (pe instanceof PageElementColumn) {
            if (((PageElementColumn) pe).getComponent() == comp) {
                return (PageElementColumn) pe;
            }
        }

        // Depth-first in child order, and the first match wins, so when two columns share one
        // component the earlier one is returned.
        for (PageElement child : pe.getChildren()) {
            PageElementColumn foundElement = findPageElementOwningComponent(child, comp);
            if (foundElement != null)
                return foundElement;
        }
        return null;
    }

    public List<PageElement> findParentPageElements() {
        // Collects the ancestors, root first, without this element. For Root > A > B, B returns
        // [Root, A]; a root returns an empty list.
        List<PageElement> result = new ArrayList<PageElement>();
        PageElement current = this;
        while (current.getParent() != null) {
            current = current.getParent();
            // Inserting at index 0 while walking upward puts the root at the front.
            result.add(0, current);
        }
        return result;
    }

    /**
     * @param otherPE
     * @return index of the last element in the hierarchy that is shared
     */
    public int findPageElementSharedHierarchyLevel(PageElement otherPE) {
        List<PageElement> ownParents = findParentPageElements();
        List<PageElement> otherParents = otherPE.findParentPageElements();
        // Starts at 0, so elements with different roots, or with no parents at all, also yield 0.
        int result = 0;
        // Compares both ancestor lists position by position and stops at the first mismatch or
        // when the other list ends. For example, [Root, A] against [Root, A, D] gives 1, the index
        // of A.
        for (int i = 0; i < ownParents.size(); i++) {
            if (i < otherParents.size()) {
                if (ownParents.get(i) == otherParents.get(i)) {
                    result = i;
                }
                else {
                    break;
                }
            }
            else {
                break;
            }
        }
        return result;
    }

    public PageElement findPageElementWithComponent() {
        // Walks up until it reaches an element with a component. Some ancestor must have one,
        // because a missing parent is not checked for null.
        if (getComponent() == null) {
            return getParent().findPageElementWithComponent();
        }
        return this;
    }

    // <--

    /**
     * method that is triggered from the page to start component reapplying
     */
    protected final void reapplyComponentDataToVisibleElements() {
        // first invoke all children, then go up
        for (PageElement child : m_children) {
            child.reapplyComponentDataToVisibleElements();
        }
        reapplyComponentDataIC();
    }

    /**
     * create the component
     */
    @Override
    public abstract void createComponent();

    /**
     * get the component of the page element
     * 
     * @return
     */
    public abstract Component getComponent();

    /**
     * get the text component of the page element; just called in special cases that access more
     * internal functionality of the text component; if no text component available, returning null
     * is OK
     * 
     * @return
     */
    public JTextComponent getTextComponent() {
        // Subclasses that wrap a text field return it here; highlightText uses it for Swing
        // highlights.
        return null;
    }

    /**
     * is the text component to be automatically selected when the focus is into the component
     * 
     * @return
     */
    public boolean checkIfTextComponentSelectAllToBeCalledWhenFocussed() {
        return m_selectallwhenfocussed;
    }

    /**
     * apply component orientation
     */
    @Override
    public void applyComponentOrientation() {
        // Orientation is applied to the element's component only; children orient their own
        // components.
        ComponentOrientator.orientate(getComponent());
    }

    /**
     * clear the component data (for component pooling); to be used in createComponent() method as
     * first step
     */
    public void clearComponentData() {
        // Only the id is cleared here; subclasses that pool components clear their own state as
        // well.
        clearId();
    }

    /**
     * apply the component data in intervening content
     */
    final void reapplyComponentDataIC() {
        // Elements that are already applied are skipped, so repeated reapply passes only touch
        // elements that were skipped while invisible.
        if (m_componentDataApplied)
            return;
        // Without a visibility manager, nothing is reapplied through this path.
        if (m_visibilityMgr == null)
            return;
        applyComponentDataIC();
    }

    /**
     * apply the component data in intervening content
     */
    @Override
    final public void applyComponentDataIC() {
        // Cleared first, so an early return for an invisible element leaves it marked as pending.
        m_componentDataApplied = false;
        if (m_visibilityMgr != null) {
            // Visibility is checked only when a manager exists; without one, the data is applied
            // directly.
            if (!m_visibilityMgr.checkIfElementIsVisible(this)) {
                return;
            }
        }
        applyComponentData();
    }

    /**
     * apply all attributes to the component; and than also to the grid row cell container
     */
    @Override
    public void applyComponentData() {
        // The base class part runs first, before the grid border and flag handling below.
        super.applyComponentData();

        // inside grid rows the outer border of the component is replaced by the grid cell empty
        // border
        if (getParent() != null) {
            // Done on every pass, not only when the border attribute changes, because other code
            // may have replaced the component's border since the last pass.
            if (getParent() instanceof FIXGRIDROWElement) {
                Component component = getComponent();
                if (component != null) {
                    if (component instanceof JComponent) {
                        Border b = ((JComponent) component).getBorder();
                        if (!CCSwingUtil.checkIfNoBorder(b)) {
                            // The grid row's own parent is cast to the FIXGRIDElement that
                            // supplies the cell border.
                            FIXGRIDElement fge = (FIXGRIDElement) getParent().getParent();
                            NoBorderGridEmptyBorder emptyBorder = fge
                                    .getGridCellEmptyBorder();
                            // For a compound border whose inner part counts as no border, the
                            // inner part is kept and only the outer part is swapped for the grid
                            // cell border. The swap is skipped when the grid border is already
                            // outside, so no new CompoundBorder is built on every pass.
                            if (CCSwingUtil.checkIfInnerNoBorder(b)) {
                                if (!(((CompoundBorder) b).getOutsideBorder() instanceof NoBorderGridEmptyBorder)) {
                                    CompoundBorder bc = new CompoundBorder(
                                            emptyBorder,
                                            ((CompoundBorder) b).getInsideBorder());
                                    ((JComponent) component).setBorder(bc);
                                }
                            }
                            else {
                                ((JComponent) component).setBorder(emptyBorder);
                            }
                        }
                    }
                }
            }
        }

        // The border attribute goes through changeBorder, which keeps the grid cell border set
        // above unless the new border is a NoBorder.
        if (m_changeBorder) {
            m_changeBorder = false;
            changeBorder();
        }
        // Captured once, on the first pass and before any foreground attribute below is applied,
        // so it holds the component's own color for restoring when the foreground is cleared.
        if (m_originalForegroundSet == false) {
            try {
                m_originalForeground = getComponent().getForeground();
            } catch (Throwable t) {
                // just capsuling for robustness
            }
            m_originalForegroundSet = true;
        }
        if (m_changeAccessible) {
            m_changeAccessible = false;
            // Checked for null because the component may not exist yet when the attributes are
            // first applied.
            if (getComponent() != null)
                getComponent().getAccessibleContext().setAccessibleName(m_accessiblename);
        }
        if (m_changeClientvaluereference) {
            m_changeClientvaluereference = false;
            // The previous reference is unregistered before the new one is registered, so the
            // element stops receiving value changes under the old reference.
            if (m_clientvaluereferencePrevious != null)
                getPage().getPage_ValueReferenceMgmt().removeValueReference(
                        m_clientvaluereferencePrevious, this);
            if (m_clientvaluereference != null)
                getPage().getPage_ValueReferenceMgmt().addValueReference(
                        m_clientvaluereference, this);
        }
        if (m_changeFocusable) {
            m_changeFocusable = false;
            if (getComponent() != null) {
                // Components that implement ISetFocusableForced also get setFocusableForced, in
                // addition to plain setFocusable.
                getComponent().setFocusable(m_focusable);
                if (getComponent() instanceof ISetFocusableForced) {
                    ((ISetFocusableForced) getComponent()).setFocusableForced(m_focusable);
                }
            }
        }
        if (m_changeHotkey) {
            m_changeHotkey = false;
            Page_GlobalHotkeys phk = getPage().getPage_GlobalHotKeys();
            // Any earlier registration is removed first, so changing the hotkey replaces the old
            // one instead of adding a second one.
            phk.removeHotKeyInfo(this);
            if (m_hotkey != null) {
                Runnable callBack = createHotkeyCallBack();
                // Elements whose createHotkeyCallBack returns null, as the default here does, get
                // neither a hotkey registration nor a tooltip addon.
                if (callBack != null) {
                    // enable hotkey if it is not empty
                    phk.addHotKeyInfo(this, m_hotkey, callBack);

                    // get information on hotkey
                    ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(m_hotkey);
                    // The addon text is stored and its flag raised, so the tooltip block further
                    // down in this same pass appends it.
                    m_hotkeyTooltipAddon = ValueManager.createHotKeyString(hki);
                    m_changeHotkeyTooltipAddon = true;
                }
            }
            else {
                // Clearing the hotkey also clears the addon and forces the tooltip to be rebuilt.
                m_hotkeyTooltipAddon = null;
                m_changeHotkeyTooltipAddon = true;
            }

        }
        if (m_changeClientname) {
            m_changeClientname = false;
            Component c = getComponent();
            if (c != null) {
                c.setName(m_clientname);
            }
        }
        // Hint changes are rendered at once only while the element has focus; otherwise they
        // appear with the next focus gain.
        if (m_changeUserhint || m_changeRegexhint) {
            m_changeUserhint = false;
            m_changeRegexhint = false;
            if (m_elementIsFocused) {
                renderCommentInFocussedComponent();
            }
        }
        if (m_changeInvokeevent) {
            m_changeInvokeevent = false;
            if (getComponent() != null) {
                if (m_invokeevent != null) {
                    // The hand cursor marks an element that reacts to clicks while an invokeevent
                    // is set.
                    getComponent().setCursor(CURSOR_HAND);
                }
                else {
                    getComponent().setCursor(CURSOR_DEFAULT);
                }
            }
        }
        if (m_changeRequestfocus) {
            m_changeRequestfocus = false;
            // When the page blocks focus management for this update, the request is dropped, and
            // its flag has already been cleared.
            if (!getPage().getFocusManagementIsBlockedForCurrentUpdate()) {

                // A numeric value is used as a focus counter; "creation" maps to -100, and any
                // other undecodable value stays at -1. The page's checkIfFocussed makes the
                // decision, and it is also told whether the element is still in creation.
                long focusCounter = ValueManager.decodeLong(m_requestfocus, -1L);
                if (focusCounter == -1L && "creation".equals(m_requestfocus)) {
                    focusCounter = -100L; // neutral
                }
                if (getPage().checkIfFocussed(focusCounter, this.checkIfElementIsInCreation())) {
                    {
                        CLog.L.log(CLog.LL_INF, "***** Focus is requested for component: "
                                + this.getClass().getName());
                        CLog.L.log(CLog.LL_INF, "***** ....Id of the component: "
                                + getId());
                        CLog.L.log(CLog.LL_INF,
                                "***** ....Value of requestfocus: " + m_requestfocus);
                    }

                    // focus is requested in notifyPageUpdate()
                    getPage().addNotifiedByPageUpdateElements(this);
                    // notifyPageUpdate reads and resets this flag; the page calls it after the
                    // update because the element was registered just above.
                    m_focusToBeProcessed = true;
                }
            }
        }
        if (m_changeFont) {
            m_changeFont = false;
            if (m_font != null) {
                // Font decoding errors are swallowed and leave the current font in place.
                try {
                    Font font = ValueManager.decodeFont(m_font);
                    getComponent().setFont(font);
                } catch (Throwable t) {
                    // just intercepting possible issues here
                }
            }
            else {
                getComponent().setFont(DefaultFontManager.getNullFont());
            }
            // The control size may change with the font, so the size change is reported in both
            // cases.
            notifyChangeOfControlSize(this);
        }
        // Background and bgpaint share one block because, for bgpaint-capable components, the
        // background color is written into the bgpaint string.
        if (m_changeBackground || m_changeBgpaint) {
            m_changeBackground = false;
            m_changeBgpaint = false;
            Component c = getComponent();
            if (c != null) {
                if (c instanceof IBgpaint) {
                    String bgpaint = m_bgpaint;
                    if (m_placeholder != null) {
                        // The placeholder is drawn as a write_empty bgpaint command, appended
                        // after any configured bgpaint.
                        String placeholderBgpaint = ValueManager.encodeMethod(
                                "write_empty", new String[] { "5", "50%", m_placeholder,
                                        "12", "#808080", "leftmiddle" });
                        if (bgpaint == null) {
                            bgpaint = placeholderBgpaint;
                        }
                        else {
                            bgpaint += ";" + placeholderBgpaint;
                        }
                    }
                    // A missing background becomes an empty string, so bgpaint-capable components
                    // get the background() prefix below in every case.
                    if (m_background == null)
                        m_background = "";
                    if (m_background != null) {
                        if (bgpaint == null)
                            bgpaint = "";
                        // A leading background(...) segment up to the first semicolon is removed
                        // before the current one is prepended, so repeated passes don't stack
                        // prefixes. With background #FF0000, "background(#00FF00);x" becomes
                        // "background(#FF0000);x". Without a semicolon the whole string is kept.
                        if (bgpaint.startsWith("background(")) {
                            int index = bgpaint.indexOf(';');
                            bgpaint = bgpaint.substring(index + 1);
                        }
                        bgpaint = "background(" + m_background + ");" + bgpaint;
                    }
                    ((IBgpaint) c).setBgpaint(bgpaint);
                }
                else {
                    // Components without bgpaint support get a plain background color.
                    Color color = ValueManager.decodeColor(m_background);
                    c.setBackground(color);
                }
                // For opaque-aware components with an opaque-aware UI, opacity is on only for a
                // seven-character background such as #FF0000; an empty or any other value makes
                // the component non-opaque.
                if ((c instanceof IOpaqueAwareComponent)
                        && (((IOpaqueAwareComponent) c).getUI() instanceof IOpaqueAwareUI)) {
                    IOpaqueAwareComponent oac = (IOpaqueAwareComponent) c;
                    if (m_background != null && m_background.length() == 7)
                        oac.setOpaqueOAC(true);
                    else
                        oac.setOpaqueOAC(false);
                }
            }
        }
        // fgpaint only reaches components that implement IFgpaint.
        if (m_changeFgpaint) {
            m_changeFgpaint = false;
            Component c = getComponent();
            if (c != null) {
                if (c instanceof IFgpaint) {
                    ((IFgpaint) c).setFgpaint(m_fgpaint);
                }
            }
        }
        if (m_changeForeground) {
            m_changeForeground = false;
            // A foreground that decodes to null, including a cleared attribute, restores the color
            // captured on the first pass.
            Color c = ValueManager.decodeColor(m_foreground, null);
            if (c != null) {
                if (getComponent() != null) {
                    getComponent().setForeground(c);
                }
            }
            else {
                if (getComponent() != null) {
                    getComponent().setForeground(m_originalForeground);
                }
            }
        }
        if (m_changeFocusdrawborder) {
            m_changeFocusdrawborder = false;
            Component c = getComponent();
            if (c != null) {
                // The focus border switch only reaches bgpaint-capable components.
                if (c instanceof IBgpaint) {
                    ((IBgpaint) c).setDrawFocusBorder(m_focusdrawborder);
                }
            }
        }
        if (m_changeFocussequence) {
            m_changeFocussequence = false;
            // Registers the component under the current sequence key; see registerFocusSequence.
            registerFocusSequence();
        }
        if (m_changeTooltip || m_changeHotkeyTooltipAddon) {
            m_changeTooltip = false;
            m_changeHotkeyTooltipAddon = false;

            String tooltip = m_tooltip;
            // Server-side tooltips suppress the Swing tooltip text, but the hotkey addon alone is
            // still shown.
            if (checkIfServerSideTooltip()) {
                tooltip = null;
            }

            // A tooltip "Save" with an addon text X becomes "Save" followed by five spaces and X.
            if (tooltip != null) {
                if (m_hotkeyTooltipAddon != null) {
                    tooltip += "     " + m_hotkeyTooltipAddon;
                }
            }
            else {
                if (m_hotkeyTooltipAddon != null) {
                    tooltip = m_hotkeyTooltipAddon;
                }
            }
            // The same text also becomes the accessible description.
            if (getComponent() != null) {
                if (getComponent() instanceof JComponent) {
                    ((JComponent) getComponent()).setToolTipText(tooltip);
                    ((JComponent) getComponent()).getAccessibleContext()
                            .setAccessibleDescription(tooltip);
                }
            }
        }
        // Marks the element as fully applied, so reapplyComponentDataIC skips it until
        // applyComponentDataIC runs again.
        m_componentDataApplied = true;
    }

    protected void renderCommentInFocussedComponent() {
        // A missing component or a disabled element shows no hint; the code then falls through to
        // hideComment at the end.
        if (getComponent() != null && getEnabledBoolean()) {
            StringBuffer sb = new StringBuffer();
            if (m_userhint != null) {
                sb.append(m_userhint);
            }
            // The regex hint is added only while the post bgpaint contains regexerror(). A user
            // hint "Date" and a regex hint "dd.mm.yyyy" render as "Date - dd.mm.yyyy".
            if (m_regexhint != null && getComponent() instanceof IBgpaint
                    && ((IBgpaint) getComponent()).getPostBgpaint() != null
                    && ((IBgpaint) getComponent()).getPostBgpaint().contains("regexerror()")) {
                if (sb.length() != 0)
                    sb.append(" - ");
                sb.append(m_regexhint);
            }
            // Empty text falls through to hideComment, so clearing both hints removes a comment
            // that is shown.
            if (sb.length() > 0) {
                RenderCommentManager.renderComment(getComponent(), sb.toString());
                m_hintIsRendered = true;
                return;
            }
        }
        hideComment();
    }

    protected void hideComment() {
        // The flag is cleared first so that destroy does not hide the comment a second time.
        m_hintIsRendered = false;
        RenderCommentManager.hideComment(getComponent());
    }

    /**
     * Subclasses that can be triggered by a hotkey return the action here; null keeps the hotkey
     * unregistered.
     */
    protected Runnable createHotkeyCallBack() {
        // return null if the page element cannot be executed via hotkey
        return null;
    }

    public Component getComponentForHotKeyDistanceCalculation() {
        return null;
    }

    /**
     * after creation: set the "is in creation" flag to false
     */
    @Override
    public void updateComponentAfterCreation() {
        // Marks creation as complete; from now on applyComponentData tells the page's focus check
        // that the element is no longer in creation.
        m_isInCreation = false;
        if (m_iswindowmover) {
            if (getComponent() != null) {
                // The window mover listener is attached once, here.
                m_windowMoverMouseListener = new WindowMoverMouseListener(getComponent(),
                        false);
                getComponent().setCursor(CURSOR_HAND);
            }
        }
    }

    /**
     * can be triggered in case that a group of children is all updated together (like in fixgrids)
     */
    @Override
    public void updateComponentAfterChildUpdate() {
        // to be overridden by elements that manage groups of children, like fixgrids
    }

    /**
     * method called to register the component at the parent (and possibly through a parent at the
     * page)
     */
    @Override
    public void registerComponent() {
        // A root element has nothing to register with.
        if (getParent() == null)
            return;
        // call register on the parent
        getParent().registerChild(this);
    }

    /**
     * called to move a child
     */
    @Override
    public void moveChildElement(PageElement child, int toIndex) {
        // The base implementation only reports a possible size change; subclasses that reorder
        // children do the actual moving.
        notifyChangeOfControlSize(this); // e.g. if tabs move, the size of the tabs component may
                                         // change if formatting changes
    }

    /**
     * Follows the focus gained and focus lost events of the originating element; destroy uses it
     * to hand focus elsewhere first.
     */
    private boolean m_elementIsFocused = false;

    /**
     * Set while a hint comment is rendered, so that destroy knows to hide it.
     */
    private boolean m_hintIsRendered = false;

    /**
     * cleaning up on destroying
     */
    @Override
    final public void destroy() {
        // A focused element passes focus elsewhere before its component is torn down.
        if (m_elementIsFocused) {
            CCFocusSetter.requestFocusForDestroyedPageElement(this);
        }
        // All focus listeners are removed so that focus events arriving after destroy don't reach
        // this element; errors, for example from a missing component, are ignored.
        try {
            for (FocusListener focusListener : getComponent().getFocusListeners()) {
                getComponent().removeFocusListener(focusListener);
            }
        } catch (Throwable t) {
            // just intercepting possible issues
        }

        if (m_hintIsRendered) {
            hideComment();
        }

        // Hides the frame only for elements that would have drawn one.
        if (s_focusDrawing && checkIfFocusIsDrawnAroundComponent()) {
            RenderCommentManager.hideFocusAroundComponent(this);
        }

        // Unregisters by sequence key only.
        if (m_focussequence != null) {
            ComponentFocusTraversalPolicyByContainerOrder
                    .unregisterComponentWithFocusSequence(m_focussequence);
        }

        // Base class cleanup runs last, after all component-related cleanup.
        super.destroy();
    }

    /**
     * removal from page elements and page
     */
    @Override
    public void destroyElement() {
        // while destroying, changes of control sizes are not notified
        FlexGridContainer.startJustDestroying();

        // These registrations are removed while m_page and m_parent are still set; both references
        // are cleared at the end of this method, so this order matters.
        if (getParent() != null)
            getParent().unregisterChild(this);
        if (m_clientvaluereference != null)
            getPage().getPage_ValueReferenceMgmt().removeValueReference(
                    m_clientvaluereference, this);
        if (m_hotkey != null)
            getPage().getPage_GlobalHotKeys().removeHotKeyInfo(this);
        // Removal from the parent's child list is separate from the unregisterChild callback
        // above.
        if (m_parent != null)
            m_parent.removeChild(this);
        m_clientvaluereference = null;
        m_clientvaluereferencePrevious = null;
        // The child lists are dropped, so later tree walks through this element find no children
        // list.
        m_children = null;
        m_childrenById = null;
        // Removing the element from the page's notification lists keeps later roundtrips from
        // calling a destroyed element.
        m_page.removeNotifiedByCallServerElements(this);
        m_page.removeNotifiedByPageUpdateElements(this);
        m_page.removeVetoCallServerElements(this);
        m_page.getPage_FlushArea().unregisterDirtyFlushArea(this);
        m_page = null;

        m_parent = null;

        // Ends the phase, opened at the start, in which size changes are not reported.
        FlexGridContainer.stopJustDestroying();
    }

    /**
     * release self and children
     */
    public void releaseLayoutSizeBuffer() {
        // Exceptions are swallowed, for example from a children list already cleared by
        // destroyElement.
        try {
            invalidateLayoutSizeBuffer();
            Iterator iter = m_children.iterator();
            while (iter.hasNext()) {
                PageElement pe = (PageElement) iter.next();
                pe.releaseLayoutSizeBuffer();
            }
        } catch (Throwable t) {
            // just a protection against errors in detail
        }
    }

    /**
     * propagate a change of the control size up the hierarchy
     */
    @Override
    public void notifyChangeOfControlSize(PageElement originator) {
        // Inside a grid row, a size change is handled by relayout alone and goes no further up.
        if (getParent() instanceof FIXGRIDROWElement) {
            relayout();
            return;
        }
        try {
            invalidateLayoutSizeBuffer();
        } catch (Throwable t) {
            // just protection against potential errors on interplay with timers and destroy
        }
        // handleChangeOfControlSize can stop the propagation; otherwise the parent is told, and so
        // on up to the root.
        boolean handled = handleChangeOfControlSize(originator);
        if (handled)
            return;
        if (m_parent != null)
            m_parent.notifyChangeOfControlSize(originator);
    }

    /**
     * Invalidates the cached size on this element and on every ancestor, without calling
     * handleChangeOfControlSize or relayout.
     */
    protected void invalidateLayoutSizeBufferUpToTop() {
        invalidateLayoutSizeBuffer();
        if (m_parent != null) {
            m_parent.invalidateLayoutSizeBufferUpToTop();
        }
    }

    /**
     * invalidateLayoutSizeBuffer (to be defined in each element)
     */
    public abstract void invalidateLayoutSizeBuffer();

    /**
     * may be overwritten by implementations to define the action taken on a change of control
     * sizes; return value indicates if the propagation upwards has to be stopped
     */
    public boolean handleChangeOfControlSize(PageElement originator) {
        // During one XML processing run, only the first size change that passes through an element
        // goes on; later ones in the same run return true and stop there. If three fields resize
        // in run 42, the first passes through their container and the other two stop at it.
        if (getPage() != null) {
            if (getPage().isJustProcessingXML()) {
                if (getPage().getXMLProcessingId() == m_lastXMLProcessingIdWhereHandledChangeOfControlSize) {
                    return true;
                }
                m_lastXMLProcessingIdWhereHandledChangeOfControlSize = getPage()
                        .getXMLProcessingId();
            }
        }
        return false;
    }

    /**
     * Id of the XML processing run in which this element last let a size change pass; starts at 0.
     */
    long m_lastXMLProcessingIdWhereHandledChangeOfControlSize;

    /**
     * do relayout if possible
     */
    public boolean relayout() {
        // may be overwritten by element layout managers
        return true;
    }

    /**
     * register new content after dirty user interaction
     */
    public void registerDirtyInformation(String id, String value) {
        // Values of ids that contain BLOCKLOGGING are kept out of the log; only the id is written.
        if (id != null && (id.contains("BLOCKLOGGING") == false)) {
            CLog.L.log(CLog.LL_INF, "Received dirty information: " + id + " // " + value);
        }
        else {
            CLog.L.log(CLog.LL_INF, "Received dirty information: " + id);
        }
        // Plain registration counts as a user action that is not timer-triggered, ungrouped and
        // not forced.
        registerDirtyInformation(id, value, false, true, null, false);
    }

    /**
     * detailed method to register the dirty information, also processing flush
     */
    public void registerDirtyInformation(String id, String value, boolean byTimer,
            boolean byUserAction, String group, boolean forced) {
        // The page records the value first; then the other elements that share the client value
        // reference get the same value.
        m_page.registerDirtyInformation(id, value, forced, group);
        if (m_clientvaluereference != null) {
            getPage().getPage_ValueReferenceMgmt().distributeValueChange(value,
                    m_clientvaluereference, this);
        }
        // While the page is processing XML and applying data, no flush or dirty event is produced,
        // so values set by the server don't come back as user input.
        if (!getPage().isJustProcessingXMLAndApplyingData()) {
            // Only user actions flush. The dirty event thrown afterwards carries a null AWT event
            // and lets containers react through their flushreference and flusharea handling.
            if (byUserAction) {
                // core processing of flush
                processFlushing(byTimer);

                // notify everybody that there was user interaction
                throwEvent(null, 5);
            }
        }
    }

    private void processFlushing(boolean byTimer) {
        // A null flush value, or one that is not true, ends here without a server call.
        if (m_flush == null)
            return;
        if (!ValueManager.decodeBoolean(m_flush, false))
            return;

        // Subclasses are notified before the server call is queued.
        notifyFlushing(byTimer);

        CLog.L.log(CLog.LL_INF, "Flushing to server is executed");

        // The sizes stay -1 if the component is missing or its size cannot be read.
        int compWidth = -1;
        int compHeight = -1;

        try {
            Component c = getComponent();
            if (c != null) {
                // Sizes are converted by Scale; a component that Scale maps to 120 by 24 leads to
                // flush(false,120,24) for user input.
                compWidth = Scale.calculateSize(c.getWidth());
                compHeight = Scale.calculateSize(c.getHeight());
            }
        } catch (Throwable t) {
            // protection against potential errors
        }

        // The first flush argument tells whether a timer triggered the flush.
        if (!byTimer) {
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "flush(false," + compWidth + "," + compHeight + ")", null);
        }
        else {
            getPage().callServerWhenPossible(this, getId() + ".action",
                    "flush(true," + compWidth + "," + compHeight + ")", null);
        }
    }

    protected void notifyFlushing(boolean byTimer) {
        // to be implemented as with TIMERElement
    }

    protected void notifyAcitvationHotkeyWasInput() {
        // to be implemented by subclasses
    }

    /**
     * Last flush reference that led to a call; processContainerFlushReference calls again only
     * when the value differs from it.
     */
    String m_lastFlushreference = "inittini";

    private void processContainerFlushReference() {
        // A null reference does nothing and leaves the remembered value unchanged.
        if (m_flushreference == null)
            return;
        if (m_flushreference.equals(m_lastFlushreference))
            return;
        // The container flush uses callServer, not callServerWhenPossible.
        getPage().callServer(this, getId() + ".action", "flush");
        m_lastFlushreference = m_flushreference;
    }

    /**
     * When true, dirty events register this element with the page as a dirty flush area.
     */
    boolean m_flusharea;

    private void processContainerFlushArea() {
        if (m_flusharea) {
            getPage().getPage_FlushArea().registerDirtyFlushArea(this);
        }

    }

    /**
     * ********************************************** master method to throw an event
     * **********************************************
     */
    public final void throwEvent(AWTEvent e, int eventId) {
        // An F1 key event first throws the help event with the same AWT event, then goes on as a
        // normal key event.
        if (eventId == 7 && ((KeyEvent) e).getKeyCode() == KeyEvent.VK_F1) {
            throwEvent(e, 12); // additionally throw the help event
        }
        // react on the event
        Stack<PageElement> elementStack = new Stack<PageElement>();
        // The stack starts with the originating element. reactOnEvent checks for size 1 to tell
        // the originator from its ancestors, and uses firstElement() to find the originator.
        elementStack.push(this);
        boolean result = bubbleEvent(e, elementStack, eventId);
        // The page receives the event only if every element up the chain returned true; a false
        // stops both the bubbling and the page notification.
        if (result && (getPage() != null)){
            getPage().throwPageElementEvent(e, this, eventId);
        }
    }

    private boolean bubbleEvent(AWTEvent e, Stack<PageElement> elementStack, int eventId) {
        boolean resultContinue = reactOnEvent(e, elementStack, eventId);
        // The stack grows by one at each step, so the parent sees size 2, the grandparent size 3,
        // and so on.
        if (resultContinue && (m_parent != null)) {
            elementStack.push(this);
            return m_parent.bubbleEvent(e, elementStack, eventId);
        }
        return resultContinue;
    }

    /**
     * When false, reactOnEvent returns false at once, which also keeps the event from parents and
     * from the page.
     */
    boolean m_eventManagementEnabled = true;

    /**
     * disable event management
     */
    protected void disableEventManagement() {
        m_eventManagementEnabled = false;
    }

    protected void enableEventManagement() {
        m_eventManagementEnabled = true;
    }

    /**
     * standard event reaction
     *
     * @return true if the element wants to continue getting called either by elements or pages
     */
    protected boolean reactOnEvent(AWTEvent e, Stack<PageElement> elementStack, int eventId) {

        // Elements detached by destroyElement stop the chain here.
        if (getPage() == null) // hygiene - may happen in destroy situations
            return false;

        if (!m_eventManagementEnabled)
            return false;

        // Observation runs before the switch for every event id, including ids the switch ignores.
        manageControlObservation(e, elementStack, eventId);

        switch (eventId) {
        case 1: // mouse pressed
            // The base processMouseClick returns true in both of its branches, so presses keep
            // bubbling.
            return processMouseClick(e);
        case 3: // focus gained
            // set the flag for highlighting
            if (elementStack.size() == 1) {
                if (getComponent() != null) {
                    m_elementIsFocused = true;
                    CCFocusTracker.notifyFocusGained(this);
                    getPage().setCurrentlyFocusedPageElement(this);
                    // Disabled elements show hints and focus frames only in focus dev mode, but
                    // they are still recorded as focused.
                    if (getEnabledBoolean() || s_focusDevModeShowAll) {
                        if (m_userhint != null || m_regexhint != null) {
                            renderCommentInFocussedComponent();
                        }

                        if (s_focusDrawing) {
                            if (checkIfFocusIsDrawnAroundComponent()) {
                                RenderCommentManager.showFocusAroundComponent(this);
                            }
                            else {
                                // When this element draws no frame, a frame still left around
                                // another component is removed.
                                RenderCommentManager.removeExisitingFocusAroundComponent();

                            }
                        }
                    }

                }
            }
            if (elementStack.size() == 1) { // process just on the first item
                try {
                    // Errors are swallowed here because focus may arrive while the UI is being
                    // torn down.
                    getPage().getPage_FlushArea().processFocusGained(this);
                } catch (Throwable t) {
                    // just capsuling for the case of issues with UI destroy processes
                }
            }
            // The AWT event is marked after the first focussensitive element has handled it, so
            // ancestors that are also focussensitive skip the same focus event.
            if (m_focussensitive && checkIfAlreadyProcessed_AreaFocusGained(e) == false) {
                markAsAlreadyProcessed_areaFocusGained(e);
                boolean notifyServer = getPage().getPage_FocusArea().processFocusIn(
                        getId());
                if (notifyServer) {
                    getPage().callServerWhenPossible(this, getId() + ".action",
                            "areafocusgained()", null);
                }
            }
            break;
        case 4: // focus lost
            // Only the originator clears its focus state and records itself as the last focused
            // element.
            if (elementStack.size() == 1) {
                if (getComponent() != null) {
                    m_elementIsFocused = false;
                    getPage().setLastFocusedPageElement(this, e);
                    if (m_userhint != null || m_regexhint != null) {
                        hideComment();
                    }

                    if (s_focusDrawing) {
                        if (checkIfFocusIsDrawnAroundComponent()) {
                            RenderCommentManager.hideFocusAroundComponent(this);
                        }
                    }
                }
            }
            break;
        case 6: // right mouse button pressed
            // The click is processed first, as a left press would be, before any popup handling.
            processMouseClick(e);
            // s_lastPopupMenuEvent keeps ancestors from opening a second menu for the same right
            // click while the click bubbles.
            if (e == s_lastPopupMenuEvent) {
                // just do nothing - we have already opened a popup menu on the same mouse event
                return true;
            }
            // For components that show their own menu, the originator stops the bubbling, while an
            // ancestor marks the event and lets it continue.
            if (checkIfComponentSupportsPopupMenu() == false) {
                if (elementStack.size() == 1) {
                    return false; // for naked components - rely on the component to
                                  // show menu
                }
                s_lastPopupMenuEvent = e;
                return true; // we rely on the component menu to be open, but bubble
                             // the right click
            }
            if (m_popupmenu != null) {
                if (m_popupmenuloadroundtrip) {
                    int index = -1;
                    String id = getId();
                    // For a grid row, the request carries the row index and goes to the grid's id;
                    // everywhere else the index is -1.
                    if (this instanceof FIXGRIDROWElement) {
                        index = ((FIXGRIDROWElement) this).getIndexInt();
                        id = getParent().getId();
                    }
                    getPage().callServerWhenPossible(this, id + ".action",
                            "popupmenuload(" + m_popupmenu + "," + index + ")", null);
                    PageElement nowThis = this;
                    try {
                        // The popup is set up to open once the server has answered. A failure is
                        // logged, and the event still counts as handled.
                        POPUPMENUElement pe = findPopupMenuPageElement();
                        pe.showPopupWithNextRoundtrip(nowThis, (MouseEvent) e);
                        s_lastPopupMenuEvent = e;
                    } catch (Throwable t) {
                        CLog.L.log(CLog.LL_INF,
                                "Problem with opeining popup with next roundtrip");
                    }
                    s_lastPopupMenuEvent = e;
                    return true;
                }

                POPUPMENUElement pe = findPopupMenuPageElement();
                // If no popup menu element exists for the id, a clipboard copy menu opens instead.
                if (pe == null) {
                    CCSwingUtil.openCopyClipboardPopupMenu((MouseEvent) e);
                    return true;
                }
                pe.showPopup(this, (MouseEvent) e);
                s_lastPopupMenuEvent = e;
                return true;
            }
            // Reached when no popupmenu is set; the right click keeps bubbling.
            break;
        case 7: // key event
            if (elementStack.size() == 1) {
                if (getComponent() != null) {
                    if (m_userhint != null) {
                        // Plain Escape hides the user hint; Escape with Ctrl or Alt held does not.
                        if (((KeyEvent) e).getKeyCode() == KeyEvent.VK_ESCAPE) {
                            if (!((KeyEvent) e).isControlDown()) {
                                if (!((KeyEvent) e).isAltDown()) {
                                    hideComment();
                                }
                            }
                        }
                    }
                }
            }

            // check if the originating element or this element wants to block the hotkey
            PageElement originator = (PageElement) elementStack.firstElement();
            // The originator and the current element can each block a hotkey. A block stops all
            // further handling and the bubbling.
            if (originator.checkIfToIgnoreHotkey((KeyEvent) e)) {
                return false;
            }
            if (checkIfToIgnoreHotkey((KeyEvent) e)) {
                return false;
            }

            // The activation hotkey only counts on the originating element.
            if (elementStack.size() == 1 && m_activationhotkey != null
                    && Page_GlobalHotkeys.checkIfEventMatchesHotKey((KeyEvent) e,
                            m_activationHotkeyInfo)) {
                notifyAcitvationHotkeyWasInput();
                return false; // block further bubbling
            }

            // process tab on enter
            if ((s_tabonenter || m_tabonenter) && elementStack.size() == 1
                    && ((KeyEvent) e).getKeyCode() == KeyEvent.VK_ENTER) {
                // Focus moves after the current event has finished, through invokeLater; the key
                // event itself keeps bubbling.
                CCSwingUtil.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The flush processing still only sends when the flush attribute is true.
                        if (m_tabonenteralwaysflush) {
                            processFlushing(false);
                            FocusManager.getCurrentManager().focusNextComponent();
                        }
                        else {
                            FocusManager.getCurrentManager().focusNextComponent();
                        }
                    }
                });
            }

            // process popupmenu
            if (m_popupmenu != null) {
                POPUPMENUElement pe = findPopupMenuPageElement();
                // A popupmenu id without a matching element lets the event bubble on at once,
                // without global hotkeys, clipboard copy or key sensitivity.
                if (pe == null)
                    return true;
                boolean processed = pe.processHotkey(this, (KeyEvent) e);
                if (processed)
                    return false; // hotkey processed by the popupmenu
            }

            if (elementStack.size() == 1) {
                // global hotkeys are only processed for the originating element, unless an
                // element in the parent hierarchy blocks the hotkey
                boolean parentAboveBlocksHotkey = false;
                PageElement currentParent = getParent();
                // Walks through all ancestors; any one of them blocking the key prevents global
                // hotkey processing.
                while (currentParent != null) {
                    if (currentParent.checkIfToIgnoreHotkey((KeyEvent) e)) {
                        parentAboveBlocksHotkey = true;
                        break;
                    }
                    else {
                        currentParent = currentParent.getParent();
                    }
                }
                // now check the hotkey
                if (parentAboveBlocksHotkey == false) {
                    boolean globalHotkeyProcessed = getPage().getPage_GlobalHotKeys()
                            .processKey(this, (KeyEvent) e);
                    if (globalHotkeyProcessed) {
                        return false; // do not bubble - since hotkey was processed
                                      // globally
                    }
                }
            }

            // process copy of clipboard element
            if (elementStack.size() == 1) { // protect against double processing
                // The configured copy hotkey copies the component text to the clipboard; the event
                // still goes on afterwards.
                if (LocalClientConfiguration.getPopupmenucopyclipboard()) {
                    if (LocalClientConfiguration.getPopupmenucopyclipboardhotkey() != null) {
                        ValueManager.HotKeyInfo hki = ValueManager
                                .decodeHotKey(LocalClientConfiguration
                                        .getPopupmenucopyclipboardhotkey());
                        if (CCSwingUtil.checkIfMatches(hki, (KeyEvent) e)) {
                            CCSwingUtil.copyComponentTextToClipboard(getComponent());
                        }
                    }
                }
            }

            // check if the key is occupied by the component
            if (checkIfKeyboardEventIsOccupiedByComponent((KeyEvent) e)) {
                return false;
            }

            // keysensitivity
            if (m_keysensitive) {
                processKeySensitivity((KeyEvent) e);
            }

            break;
        case 12: // help key
            if (m_helpid != null) {
                boolean refersToComponent = true;
                // When help comes from a child element, the server is told refersToComponent
                // false, and the originating element is passed as the caller.
                if (elementStack.size() > 1)
                    refersToComponent = false; // help was requested from a child element
                // A help id of ccnof1help suppresses the server call but still stops the bubbling,
                // so no ancestor's help opens.
                if (!m_helpid.equals("ccnof1help")) {
                    getPage().callServerWhenPossible(elementStack.firstElement(),
                            getId() + ".action",
                            "help(" + m_helpid + "," + refersToComponent + ")", null);
                }
                return false;
            }
            else {
                // Without a help id, the help event bubbles on to the parent.
                return true;
            }
            // no break
        case 5: // dirty information
            // While the page processes call-server elements, the flush reference and the flush
            // area are left untouched.
            if (!getPage().isJustProcessingCallServerElements()) {
                processContainerFlushReference();
                processContainerFlushArea();
            }
            break;
        default:
            ;
        }

        return true;
    }

    /**
     * **************** Event processing **********************************
     */
    class ControlObservedChecker implements Runnable {

        /**
         * Time of the activity that scheduled this check.
         */
        long i_ownTimeStamp;

        public ControlObservedChecker(long ownTimeStamp) {
            i_ownTimeStamp = ownTimeStamp;

        }

        @Override
        public void run() {
            // Runs once the open delay has passed. The tooltip starts only if the mouse is still
            // inside, no start has been sent yet, and no later activity has happened. With a move
            // at 1000, another at 1200 and a delay of 500, the check at 1500 sees 1200 > 1000 and
            // quits, and the check at 1700 starts the tooltip.
            if (m_mouseEnterExitCounter == 0) {
                return;
            }
            if (m_controlObservedExecuted) {
                return;
            }
            if (m_lastObservationActivity > i_ownTimeStamp) {
                return;
            }
            executeControlObservedStarted();
            m_controlObservedExecuted = true;
            // Setting the activity time to the maximum makes every other pending checker quit
            // until new activity resets it.
            m_lastObservationActivity = Long.MAX_VALUE;
        }
    }

    /**
     * True between a reported observation start and the exit handling that reports its end.
     */
    boolean m_controlObservedExecuted = false;

    long m_lastObservationActivity = 0;

    /**
     * Entered events minus exited events seen by this element, including those that bubbled up
     * from children; zero means the mouse is outside.
     */
    long m_mouseEnterExitCounter = 0;

    /**
     * manage control observation (= mouse over, mouse click)
     */
    private void manageControlObservation(AWTEvent e, Stack<PageElement> elementStack,
            int eventId) {
        switch (eventId) {
        // Presses, releases, right presses and moves restart the observation timer.
        case 1:
        case 2:
        case 6:
        case 15:
            // call later
            m_lastObservationActivity = System.currentTimeMillis();
            // The check is scheduled at the activity time plus the tooltip open delay.
            Date dat = new Date(m_lastObservationActivity + findServerSideTooltipOpenDelay());
            ClientMessageGenerator.getInstance().invokeRunnableAt(
                    new ControlObservedChecker(m_lastObservationActivity), dat);
            break;
        case 10: // mouse entered
            m_mouseEnterExitCounter++;
            break;
        case 11: // mouse exited
            m_mouseEnterExitCounter--;
            // The end is reported only when the count reaches zero and a start was reported
            // before.
            if (m_mouseEnterExitCounter == 0) {
                if (m_controlObservedExecuted) {
                    executeControlObservedEnded(e);
                    m_controlObservedExecuted = false;
                }
            }
            break;
        }
    }

    private void executeControlObservedStarted() {
        // Only server-side tooltips talk to the server; other tooltips are observed without any
        // call.
        if (checkIfServerSideTooltip()) {
            getPage().callServerWhenPossible(m_this, getId() + ".action",
                    "tooltipstarted()", null);
        }
    }

    private void executeControlObservedEnded(AWTEvent e) {
        if (checkIfServerSideTooltip()) {
            // A close delay of 0 or less runs the closer at once, on the calling thread.
            int closeDelay = findServerSideTooltipCloseDelay();
            Runnable closer = new Runnable() {
                @Override
                public void run() {
                    boolean keepPopup = findServerSideTooltipKeepPopup();
                    // With keeppopup, tooltipended is not sent if the exit position lies inside
                    // the associated popup window. The position of the exit event is used, not the
                    // mouse position at the time the closer runs.
                    if (keepPopup && m_associatedPopup != null && e instanceof MouseEvent) {
                        boolean inPopup = checkIfMouseIsInPopup(m_associatedPopup,
                                (MouseEvent) e);
                        if (!inPopup) {
                            getPage().callServerWhenPossible(m_this,
                                    getId() + ".action", "tooltipended()", null);
                        }
                    }
                    else {
                        getPage().callServerWhenPossible(m_this, getId() + ".action",
                                "tooltipended()", null);
                    }
                }
            };
            if (closeDelay > 0) {
                long now = System.currentTimeMillis();
                long close = now + closeDelay;
                ClientMessageGenerator.getInstance().invokeRunnableAt(closer,
                        new Date(close));
            }
            else {
                closer.run();
            }
        }
    }

    protected boolean checkIfMouseIsInPopup(PageElementPopup pep, MouseEvent me) {
        try {
            // The popup component is cast to Window; if that or any other step throws, the answer
            // is false.
            Window w = (Window) pep.getComponent();
            int mex = me.getXOnScreen();
            int mey = me.getYOnScreen();
            int wx = w.getX();
            int wy = w.getY();
            int ww = w.getWidth();
            int wh = w.getHeight();
            CLog.L.log(CLog.LL_INF, "checkIfMouseIsInPopup: " + mex + "," + mey + " - " + wx
                    + "," + wy + "," + ww + "," + wh);

            // The bounds are inclusive: a window at x 100 with width 50 covers x 100 to 149, so x
            // 150 is outside.
            if (mex < wx)
                return false;
            if (mey < wy)
                return false;
            if (mex > wx + ww - 1)
                return false;
            return (mey > wy + wh - 1) ? false : true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Either "server" alone or any value containing "server:true" counts.
     */
    private boolean checkIfServerSideTooltip() {
        if (m_tooltip == null)
            return false;
        if ("server".equals(m_tooltip))
            return true;
        if (m_tooltip.contains("server:true"))
            return true;
        return false;
    }

    private int findServerSideTooltipOpenDelay() {
        // The open delay is 500 ms for null, for plain "server" and for values that don't start
        // with "server:true".
        if (m_tooltip == null)
            return 500;
        if ("server".equals(m_tooltip))
            return 500;

        // Only values that start with server:true are parsed for options; a value that merely
        // contains it uses the defaults. An opendelay of 20 is raised to 50, and a missing
        // opendelay gives 500.
        if (m_tooltip.startsWith("server:true")) {
            Map<String, String> vs = ValueManager.decodeComplexValue(m_tooltip);
            String openDelayStr = vs.get("opendelay");
            int result = ValueManager.decodeInt(openDelayStr, 500);
            if (result <= 50)
                result = 50; // minimum open delay
            return result;
        }

        return 500;
    }

    private int findServerSideTooltipCloseDelay() {
        // The default close delay is 0, which closes at once.
        if (m_tooltip == null)
            return 0;
        if ("server".equals(m_tooltip))
            return 0;
        if (m_tooltip.startsWith("server:true")) {
            Map<String, String> vs = ValueManager.decodeComplexValue(m_tooltip);
            String closeDelayStr = vs.get("closedelay");
            int result = ValueManager.decodeInt(closeDelayStr, 0);
            return result;
        }

        return 0;
    }

    private boolean findServerSideTooltipKeepPopup() {
        // keeppopup defaults to false and is only read from values that start with server:true.
        if (m_tooltip == null)
            return false;
        if ("server".equals(m_tooltip))
            return false;
        if (m_tooltip.startsWith("server:true")) {
            Map<String, String> vs = ValueManager.decodeComplexValue(m_tooltip);
            String str = vs.get("keeppopup");
            boolean result = ValueManager.decodeBoolean(str, false);
            return result;
        }

        return false;
    }

    /**
     * Cache of the last popup menu lookup, keyed by id.
     */
    private String m_popupmenuBufferedId = null;

    private POPUPMENUElement m_popupmenuBufferedPageElement = null;

    /**
     * find the popup menu page element - use the buffered one if the current id matches the
     * buffered id; otherwise re-load and buffer new
     * 
     * @return PE if available, null if not
     */
    private POPUPMENUElement findPopupMenuPageElement() {
        // A null popupmenu attribute gives null without touching the cache.
        if (m_popupmenu == null) {
            return null;
        }
        POPUPMENUElement pe = null;
        // A cached element that has been destroyed is looked up again, while a cached null is
        // returned as it is for the same id.
        if (m_popupmenu.equals(m_popupmenuBufferedId)) {
            pe = m_popupmenuBufferedPageElement;
            if (pe == null || !pe.isDestroyed()) {
                return pe;
            }
            pe = null; // buffered element was destroyed
        }
        if (pe == null) {
            // Looked up by id through findPageElementById and cast; the result, null included, is
            // cached.
            pe = (POPUPMENUElement) findPageElementById(m_popupmenu);
            m_popupmenuBufferedId = m_popupmenu;
            m_popupmenuBufferedPageElement = pe;
        }
        return pe;
    }

    /**
     * if the keyboard event is occupied by the component, no propagation takes place
     */
    protected boolean checkIfKeyboardEventIsOccupiedByComponent(KeyEvent e) {
        // default is false
        return false;
    }

    /**
     * define hotkeys that shouldn't be processed by this element and the elements above
     * 
     * @param event
     * @return
     */
    protected boolean checkIfToIgnoreHotkey(KeyEvent event) {
        return false;
    }

    /**
     * may be overwritten by components that do have no awareness of popup menu invocation in the
     * underlying component
     * 
     * @return
     */
    protected boolean checkIfComponentSupportsPopupMenu() {
        return true;
    }

    protected boolean processMouseClick(AWTEvent e) {
        MouseEvent mouseEvent = (MouseEvent) e;

        // Without an invokeevent, every click goes on bubbling without a server call.
        if (m_invokeevent == null)
            return true;
        if (CCSwingUtil.checkIfMouseEventMatchesInvokeevent(m_invokeevent, mouseEvent)) {
            Component c = getComponent();
            int xClick = -1;
            int yClick = -1;
            int widthClick = -1;
            int heightClick = -1;
            if (c != null) {
                // Click position relative to the component's top-left corner, from screen
                // coordinates: a component at (200,100) and a click at (215,110) give x 15 and y
                // 10. Without a component, all values stay -1.
                Point clickPoint = mouseEvent.getLocationOnScreen();
                Point componentPoint = c.getLocationOnScreen();
                xClick = clickPoint.x - componentPoint.x;
                yClick = clickPoint.y - componentPoint.y;
                widthClick = c.getWidth();
                heightClick = c.getHeight();
            }
            int mouseButton = mouseEvent.getButton();
            // The invoke call carries the position, the component size, the click count, the Alt,
            // Shift and Ctrl state and the mouse button.
            getPage().callServerWhenPossible(
                    this,
                    getId() + ".action",
                    "invoke("
                            + xClick
                            + ","
                            + yClick
                            + ","
                            + widthClick
                            + ","
                            + heightClick
                            + ","
                            + mouseEvent.getClickCount()
                            + ","
                            + GlobalEventHandler.getAltKeyIsPressed()
                            + ","
                            + GlobalEventHandler.getShiftKeyIsPressed()
                            + ","
                            + GlobalEventHandler.getControlKeyIsPressed()
                            + ","
                            + mouseButton
                            + ")",
                    null);
            return true;
        }
        else {
            return true;
        }
    }

    /**
     * highlighting and removing document highlights
     */
    public void highlightRecursive() {
        // Covers this element and its direct children only; grandchildren are not visited.
        highlight();
        for (int i = 0; i < getChildren().size(); i++) {
            ((PageElement) getChildren().get(i)).highlight();
        }
    }

    public void dehighlightRecursive() {
        dehighlight();
        for (int i = 0; i < getChildren().size(); i++) {
            ((PageElement) getChildren().get(i)).dehighlight();
        }
    }

    protected boolean m_highlighted = false;

    public void highlight() {
        // to be implemented by elements which react on highlighting
    }

    public void dehighlight() {
        // to be implemented by elements which react on highlighting
    }

    /**
     * highlighting text
     */
    public void highlightTextRecursive(String text, Counter counter) {
        // Visits the whole subtree depth-first; the shared counter collects the number of elements
        // that match.
        highlightText(text, counter);
        for (PageElement child : getChildren()) {
            child.highlightTextRecursive(text, counter);
        }
    }

    final protected void highlightText(String text, Counter counter) {
        Component c = getComponent();
        if (c != null) {
            // Only components that paint bgpaint and expose their content as plain text take part.
            if ((c instanceof IBgpaint) && (c instanceof IAccessComponentContent)) {
                String postBgpaint = ((IBgpaint) c).getPostBgpaint();
                String cText = ((IAccessComponentContent) c).getContentAsPlainText();

                // remove existing highlights of the text component
                JTextComponent tc = getTextComponent();
                if (tc != null) {
                    Highlighter hl = tc.getHighlighter();
                    // Existing Swing highlights are removed before the new search, so a null or
                    // empty search text clears them.
                    hl.removeAllHighlights();
                }

                // remove previous text highlighting from the post bgpaint
                if (postBgpaint == null) {
                    postBgpaint = "";
                }
                else {
                    // Removes one ";cchighlighttext()" marker together with its semicolon:
                    // "a;cchighlighttext();b" becomes "a;b".
                    int index1 = postBgpaint.indexOf(";" + "cchighlighttext()");
                    if (index1 >= 0) {
                        int index2 = index1 + ("cchighlighttext()").length() + 1;
                        postBgpaint = postBgpaint.substring(0, index1)
                                + postBgpaint.substring(index2);
                    }
                }

                // now add the text highlighting if still needed
                if ((text != null) && (text.length() > 0) && (cText != null)
                        && ValueManager.toLowerCaseText(cText).contains(text)) {
                    // A match needs a non-empty text that occurs in the lower-cased content; each
                    // matching element increments the counter once.
                    counter.incremnent();
                    String bgpaintPlus = ";cchighlighttext()";
                    postBgpaint += bgpaintPlus;

                    if (tc != null) {
                        String bgpaint = ((IBgpaint) c).getBgpaint();
                        Color color = ValueManager
                                .decodeColor(PageBrowser.s_highlighttextcolor);

                        // Swing highlights are skipped when the bgpaint contains
                        // nohighlighttext(), while the marker is still added to the post bgpaint.
                        if (!((bgpaint != null) && bgpaint.contains("nohighlighttext()"))) {
                            try {
                                Highlighter hl = tc.getHighlighter();
                                hl.removeAllHighlights();
                                Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(
                                        color);
                                Document d = tc.getDocument();
                                String tcText = CCSwingUtil
                                        .getPlainTextOutOfDocument(d);
                                tcText = ValueManager.toLowerCaseText(tcText);
                                int index = 0;
                                while (true) {
                                    // Finds non-overlapping occurrences in the lower-cased
                                    // document text: "aa" in "aaaa" highlights 0 to 2 and 2 to 4.
                                    index = tcText.indexOf(text, index);
                                    if (index < 0) {
                                        break;
                                    }
                                    hl.addHighlight(index, index
                                            + text.length(), painter);
                                    index += text.length();
                                }
                            } catch (Throwable t) {
                                // just capsuling
                            }
                        }
                    }
                }
                // An empty post bgpaint is stored as null.
                if (postBgpaint.length() == 0) {
                    postBgpaint = null;
                }
                ((IBgpaint) c).setPostBgpaint(postBgpaint);
            }
        }
    }

    /**
     * overridden element specific call server reaction
     *
     * @return true if yes and false if no
     */
    public boolean notifyCallServer() {
        // The default answer to the page's call-server check is yes.
        return true;
    }

    public void unnotifyCallServer() {
    }

    private boolean m_focusToBeProcessed = false;

    /**
     * overridden element specific pageupdate activity
     */
    public void notifyPageUpdate() {
        // Runs after a page update; the flag was set in applyComponentData when a requestfocus
        // value applied.
        if (m_focusToBeProcessed) {
            if (!getPage().getFocusManagementIsBlockedForCurrentUpdate()) {
                CLog.L.log(CLog.LL_INF, "Requesting focus for page element " + this.getId()
                        + "/" + this.getClass().getName());
                // The base requestFocusInPageElement is empty, so subclasses do the actual
                // focusing.
                requestFocusInPageElement();
            }
            else {
                CLog.L.log(CLog.LL_INF,
                        "No requesting of focus executed, focus management is blocked "
                                + this.getClass().getName());
            }
            m_focusToBeProcessed = false;
        }
    }

    public void requestFocusInPageElement(String requestfocus) {
        // The value is stored first so that subclasses and checkIfToFocusWindow see it.
        m_requestfocus = requestfocus;
        requestFocusInPageElement();
    }

    public void requestFocusInPageElement() {
    }

    /**
     * check if to focus & raise window to the top
     */
    protected boolean checkIfToFocusWindow() {
        // True only for numeric values that are not negative and end in the digit 1: "21" gives
        // true, while "20" and "creation" give false.
        if ("creation".equals(m_requestfocus))
            return false;
        long focusCounter = ValueManager.decodeLong(m_requestfocus, -1L);
        if (focusCounter < 0)
            return false;
        if ((focusCounter % 10) == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * manage child registration
     */
    public void registerChild(PageElement child) {
    }

    public void unregisterChild(PageElement child) {
    }

    /**
     * Set once setFocusable has been called.
     */
    private boolean m_focusableIsManaged = false;

    /**
     * manage drag
     */
    protected boolean checkIfPageElementHasOwnDragFunction() {
        return false;
    }

    /**
     * default drag & drop processing
     */
    protected void processDragOver(DropTargetDragEvent event, String match) {

    }

    protected void processDrop(DropTargetDropEvent event, Component refComponent, String match) {
        if (refComponent == null) {
            // Without a reference component, the drop target's own component is used, with no
            // index (-1).
            refComponent = ((DropTarget) event.getSource()).getComponent();
        }
        processDrop(event, refComponent, match, -1);
    }

    /**
     * Offsets of the drag image; static and therefore shared by all elements.
     */
    protected static int m_dragImageDeltaX = 0;

    protected static int m_dragImageDeltaY = 0;

    public void processDrop(DropTargetDropEvent event, Component refComponent, String match, int index) {
        // The drop point is made absolute by adding the drop component's screen position, then
        // made relative to the reference component.
        Point dropPoint = event.getLocation();
        Component dropComponent = ((DropTarget) event.getSource()).getComponent();

        Point absDropPoint = dropComponent.getLocationOnScreen();
        absDropPoint.x += dropPoint.x;
        absDropPoint.y += dropPoint.y;

        if (refComponent != null) {
            Point myabsPoint = refComponent.getLocationOnScreen();
            absDropPoint.x -= myabsPoint.x;
            absDropPoint.y -= myabsPoint.y;
            // Percentages of the reference size: x 50 in a component 200 wide gives 25.0. The drag
            // image deltas are converted the same way.
            float percX = absDropPoint.x / (float) refComponent.getWidth() * 100.0f;
            float percY = absDropPoint.y / (float) refComponent.getHeight() * 100.0f;
            float percDeltaX = m_dragImageDeltaX / (float) refComponent.getWidth() * 100.0f;
            float percDeltaY = m_dragImageDeltaY / (float) refComponent.getHeight() * 100.0f;

            // The drop is completed successfully before the server call is queued; the branch
            // without a reference component does not complete it.
            event.dropComplete(true);

            // Pixel values go through Scale before they are sent.
            int pixelX = Scale.calculateSize(absDropPoint.x);
            int pixelY = Scale.calculateSize(absDropPoint.y);
            int deltaX = Scale.calculateSize(m_dragImageDeltaX);
            int deltaY = Scale.calculateSize(m_dragImageDeltaY);

            processDrop(event, match, percX, percY, pixelX, pixelY, deltaX, deltaY, index,
                    percDeltaX, percDeltaY);
        }
        else {
            // Without a reference component, every position and delta value is zero.
            processDrop(event, match, 0.0f, 0.0f, 0, 0, 0, 0, index, 0, 0);
        }
    }

    protected void processDrop(DropTargetDropEvent event, String match, float percX,
            float percY, int pixelX, int pixelY, int deltaX, int deltaY, int index,
            float percDeltaX, float percDeltaY) {
        String messagePrefix = "ccDrop_";

        int dropAction = event.getDropAction();
        // A move drop calls drop, any other action calls dropcopy, with the same ten arguments.
        if (dropAction == DnDConstants.ACTION_MOVE) {
            String command = ValueManager.encodeMethod("drop", new String[] { match,
                    percX + "", percY + "", pixelX + "", pixelY + "", deltaX + "",
                    deltaY + "", index + "", percDeltaX + "", percDeltaY + "" });
            getPage().callServerWhenPossible(this, getId() + ".action", command, null);
        }
        else { // must be a copy
            messagePrefix = "ccDropCopy_";
            String command = ValueManager.encodeMethod("dropcopy", new String[] { match,
                    percX + "", percY + "", pixelX + "", pixelY + "", deltaX + "",
                    deltaY + "", index + "", percDeltaX + "", percDeltaY + "" });
            getPage().callServerWhenPossible(this, getId() + ".action", command, null);
        }

        // also throw an event to the message bus
        try {
            // The part of match before the first colon names the bus message. A match without a
            // colon makes substring throw, so no bus message is sent.
            int indexColon = match.indexOf(':');
            String dropReceive = match.substring(0, indexColon);
            String message = ValueManager.encodeMethod(messagePrefix + dropReceive,
                    new String[] { getId(), match, percX + "", percY + "", pixelX + "",
                            pixelY + "", deltaX + "", deltaY + "", percDeltaX + "",
                            percDeltaY + "" });
            MessageBusFactory.getInstance().sendMessage(message);
        } catch (Throwable t) {
            // do nothing - intercepting possible parser errors from user data
        }
    }

    /**
     * Carries the index of the file flavor that was found, so checkMatch can read that flavor
     * directly.
     */
    static class FileContainedInDragDropException extends Exception {
        int i_dataFlavorIndex = 0;

        public FileContainedInDragDropException(int dataFlavorIndex) {
            i_dataFlavorIndex = dataFlavorIndex;
        }
    }

    /**
     * Result of the last checkMatch, reused while the same Transferable is passed again, so
     * repeated drag-over checks don't read the data again.
     */
    PageElementColumn.MatchResult m_lastResult = null;

    Transferable m_lastTransferable = null;

    public PageElementColumn.MatchResult checkMatch(Transferable t, boolean quickCheckOnly) {
        // Compared by identity. The transferable is remembered before it is evaluated, so even a
        // failed check is cached, as null.
        if (m_lastTransferable == t) {
            return m_lastResult;
        }
        m_lastTransferable = t;
        try {

            CLog.L.log(CLog.LL_INF, "Transferable t: " + System.identityHashCode(t));

            // Disabled elements hand the check on to their parent.
            if (!getEnabledBoolean()) {
                // forward to parent if there is one
                PageElement parent = this.getParent();
                if (parent == null) {
                    m_lastResult = null;
                    return m_lastResult;
                }
                else {
                    m_lastResult = parent.checkMatch(t, quickCheckOnly);
                    return m_lastResult;
                }
            }
            else {
                // check the drag info
                String dragSend = null;
                try {
                    boolean foundCC = false;
                    DataFlavor[] flavors = t.getTransferDataFlavors();
                    int counter = -1;
                    for (DataFlavor flavor : flavors) {
                        // The counter holds the index of the inspected flavor. Every flavor is
                        // inspected: X11 lists the file flavor after the text/uri-list flavors.
                        ++counter;
                        // An internal drag is recognized by DDDATAFLAVOR; flavors listed before it
                        // are still checked for a file flavor.
                        if (flavor.equals(DDDATAFLAVOR)) {
                            foundCC = true;
                            break;
                        }
                        // alternative is that an external file is dragged here
                        if (flavor.toString().contains("-file-")) {
                            throw new FileContainedInDragDropException(counter);
                        }
                    }
                    if (foundCC) {
                        PageElementColumn.DDValue ddv = (PageElementColumn.DDValue) t.getTransferData(DDDATAFLAVOR);
                        dragSend = ddv.getValue();
                    }
                } catch (FileContainedInDragDropException exc) {
                    try {
                        CLog.L.log(CLog.LL_INF, "Checking for file drag drop");
                        if (quickCheckOnly) {
                            // A quick check uses placeholder file values, so patterns that expect
                            // ccfilename or ccfilenames can match without reading the files.
                            dragSend = "ccfilename:dummy;ccfilenames:dummy";
                        }
                        else {
                            int dfIndex = exc.i_dataFlavorIndex;
                            List<String> fileNames = new ArrayList();
                            DataFlavor df = t.getTransferDataFlavors()[dfIndex];
                            CLog.L.log(CLog.LL_INF, "Data flavor of[" + dfIndex + "]: " + df);
                            Object dfo = t.getTransferData(df);
                            CLog.L.log(CLog.LL_INF, "Transfer data: " + dfo);
                            if (dfo instanceof List) {
                                for (Object o : ((List<Object>) dfo)) {
                                    if (o instanceof File) {
                                        File f = (File) o;
                                        CLog.L.log(CLog.LL_INF,
                                                "File: " + f.getAbsolutePath());
                                        fileNames.add(f.getAbsolutePath());
                                    }
                                }
                            }
                            String ccfilename = null;
                            String ccfilenames = null;
                            // ccfilename is set only for exactly one file, ccfilenames for one or
                            // more: two files give only ccfilenames, with both paths as CSV.
                            if (fileNames.size() == 1) {
                                ccfilename = fileNames.get(0);
                            }
                            if (fileNames.size() > 0) {
                                ccfilenames = ValueManager.encodeCSV(fileNames);
                            }
                            Map<String, String> complexValue = new HashMap();
                            if (ccfilename != null) {
                                complexValue.put("ccfilename", ccfilename);
                            }
                            if (ccfilenames != null) {
                                complexValue.put("ccfilenames", ccfilenames);
                            }
                            // With no files, the complex value is empty and is still used as the
                            // drag-send value.
                            dragSend = ValueManager.encodeComplexValue(complexValue);
                        }
                    } catch (Throwable ttt) {
                        CLog.L.log(CLog.LL_ERR, "", ttt);
                    }
                } catch (Throwable e) {
                }
                // Without drag-send data, no match is possible at any level.
                if (dragSend == null) {
                    m_lastResult = null;
                    return m_lastResult;
                }
                // A match at this element wins; otherwise the parent is asked with the same
                // transferable.
                DragDropMatcher.MatchInfo result = DragDropMatcher.findMatch(dragSend,
                        getDropreceive());
                if (result != null) {
                    m_lastResult = new PageElementColumn.MatchResult(result.getMatch(), this,
                            result.getCursorBehaviour());
                    return m_lastResult;
                }
                else {
                    PageElement parent = this.getParent();
                    if (parent == null) {
                        m_lastResult = null;
                        return m_lastResult;
                    }
                    else {
                        m_lastResult = parent.checkMatch(t, quickCheckOnly);
                        return m_lastResult;
                    }
                }
            }
        } catch (Throwable t2) {
            // Any other error counts as no match.
            m_lastResult = null;
            return m_lastResult;
        }
    }

    /**
     * Joins the non-empty dragsend values from this element up to the root with semicolons,
     * nearest first: a child "a" under a parent "b" gives "a;b". Returns null if there are none.
     */
    public String getDragSendWithDrillUp() {
        StringBuffer result = new StringBuffer();
        PageElement current = this;
        while (true) {
            if (current.getDragsend() != null) {
                if (current.getDragsend().length() > 0) {
                    if (result.length() != 0) {
                        result.append(";");
                    }
                    result.append(current.getDragsend());
                }
            }
            current = current.getParent();
            if (current == null)
                break;
        }
        if (result.length() > 0)
            return result.toString();
        return null;
    }

    /**
     * data set setting, used for decoupling
     */
    public void assignElementValue(String value) {
        // Tries a public setText(String) first and then setValue(String). Errors raised by the
        // invoked setter are ignored, and an element with neither method is left unchanged.
        try {
            Method m;
            m = getClass().getMethod("setText", String.class);
            try {
                m.invoke(this, value);
            } catch (Throwable ex2) {
            }
        } catch (NoSuchMethodException ex) {
            try {
                Method m = getClass().getMethod("setValue", String.class);
                try {
                    m.invoke(this, value);
                } catch (Throwable ex2) {
                }
            } catch (NoSuchMethodException nsme) {

            }
        }
    }

    /**
     * check if the direct parent is a grid row
     */
    protected boolean checkIfInFIXGRIDROWDirectly() {
        // Only the direct parent counts here; checkIfInFIXGRIDROW searches further up the tree.
        if (getParent() != null && getParent() instanceof FIXGRIDROWElement) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Cached result of checkIfInFIXGRIDROW; null until the first call.
     */
    private Boolean m_inFixGridRow = null;

    protected boolean checkIfInFIXGRIDROW(PageElement pe) {
        // The cached value is returned whatever the argument, so only the first call's element
        // decides it.
        if (m_inFixGridRow != null)
            return m_inFixGridRow.booleanValue();
        boolean result = false;
        // Walks up to the nearest grid row, which counts only if it is of the content type.
        while (true) {
            if (pe == null) {
                result = false;
                break;
            }
            else if (pe instanceof FIXGRIDROWElement) {
                if (((FIXGRIDROWElement) pe).getTypeInt() == FIXGRIDROWElement.TYPE_CONTENT) {
                    result = true;
                }
                else {
                    result = false;
                }
                break;
            }
            else {
                pe = pe.getParent();
                continue;
            }
        }
        m_inFixGridRow = new Boolean(result);
        return result;
    }

    protected boolean checkIfFocusIsDrawnAroundComponent() {
        // Dev mode overrides everything. Otherwise focus drawing must be on, and the element must
        // either sit directly in a grid row with ALLFIXGRIDCELLS set or be of an exactly listed
        // class.
        if (s_focusDevModeShowAll)
            return true;
        if (s_focusDrawing == false)
            return false;
        if (s_focusDrawingInAllGridCells && checkIfInFIXGRIDROWDirectly()) {
            return true;
        }
        if (s_pageElementClassesForWhichFocusIsShown.contains(getClass())) {
            return true;
        }
        return false;
    }

    protected boolean checkIfElementIsContained(PageElement owner, PageElement contained) {
        // A null argument answers false.
        if (owner == null)
            return false;
        if (contained == null)
            return false;

        // Walks up from the contained element; an element counts as contained in itself.
        PageElement current = contained;
        while (current != owner) {
            if (current == null)
                return false;
            current = current.getParent();
        }
        return true;
    }

    /**
     * check if the current roundtrip was caused by a timer
     */
    protected boolean checkIfRoundtripWasCausedByAutomation() {
        // The page reports which element caused the running server call; only a TIMERElement
        // counts as automation.
        PageElement pe = getPage().getCausingPageElementCallServer();
        if (pe == null) {
            return false;
        }
        if (pe instanceof TIMERElement) {
            return true;
        }
        return false;
    }

    protected boolean checkIfDragTriggersRoundtrip() {
        // A drag triggers a roundtrip exactly when the flush attribute decodes as true.
        if (ValueManager.decodeBoolean(m_flush, false)) {
            return true;
        }
        return false;
    }

    /**
     * register the component with its focus sequence
     */
    private void registerFocusSequence() {
        Component c = getComponent();
        // A focusable inner component, when one exists, is registered instead of the outer one.
        Component cInside = CCSwingUtil.findFocusableComponent(c);
        if (cInside != null) {
            c = cInside;
        }
        if (c == null)
            return;
        ComponentFocusTraversalPolicyByContainerOrder.registerComponentWithFocusSequence(
                m_focussequence, c);
    }

    /**
     * Standard border handling with combination of NoBorderGridEmptyBorder at the outer border
     */
    protected void changeBorder() {
        changeBorder(getComponent());
    }

    protected void changeBorder(Component comp) {
        if (comp == null)
            return;
        if (comp instanceof JComponent) {
            // A null border attribute leaves the component's border unchanged.
            if (m_border != null) {
                Border b = ValueManager.decodeBorder(m_border);
                Border existingBorder = ((JComponent) comp).getBorder();
                // A grid cell border put there by applyComponentData is kept unless the new border
                // is a NoBorder.
                if (!(existingBorder instanceof NoBorderGridEmptyBorder)
                        || (b instanceof NoBorder)) {
                    ((JComponent) comp).setBorder(b);
                }
            }
        }
        // The size change is reported even when no border was set.
        notifyChangeOfControlSize(this);
    }

    /**
     * find current window of the page element with the hierarchy
     */
    public Window findWindow() {
        Component c = getComponent();
        // Elements without a component ask their parent; a root without one answers with the
        // page's owning dialog.
        if (c == null) {
            if (getParent() != null) {
                return getParent().findWindow();
            }
            else {
                return getPage().getOwningDialog();
            }
        }
        return CCSwingUtil.findFrameOrModalDialogOfComponent(c);
    }

    private Color m_originalForeground = null;

    private boolean m_originalForegroundSet = false;

    /**
     * Created in updateComponentAfterCreation for window movers.
     */
    WindowMoverMouseListener m_windowMoverMouseListener = null;

    public void notifyFocusLostToComponentInSameWindow() {

    }

    /**
     * processing keysensitive
     */
    private void processKeySensitivity(KeyEvent keyEvent) {
        if (m_keysensitive) {
            // Collects the typed character, and each keystroke schedules a check 500 ms later with
            // the sequence as it stood at that moment.
            String c = keyEvent.getKeyChar() + "";
            if (c != null && c.length() != 0) {
                m_keysensitiveCurrentSequence += c;
                Date invokeDate = new Date(System.currentTimeMillis() + 500);
                String sequenceAtInvoke = m_keysensitiveCurrentSequence;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        processKeySensitivityLater(sequenceAtInvoke);
                    }
                };
                ClientMessageGenerator.getInstance().invokeRunnableAt(r, invokeDate);
            }
            else {
                m_keysensitiveCurrentSequence = "";
            }
        }
    }

    private void processKeySensitivityLater(String sequenceAtInvoke) {
        // only send if no further key was input in the meantime
        if (m_keysensitiveCurrentSequence != sequenceAtInvoke) {
            return;
        }
        // The reference comparison above works because every keystroke builds a new String. Typing
        // a and then b 200 ms apart: the first check finds "ab" in place of "a" and quits, and the
        // second one sends "ab".
        getPage().callServerWhenPossible(
                m_this,
                getId() + ".action",
                ValueManager.encodeMethod("keysequence",
                        new String[] { m_keysensitiveCurrentSequence }), null);
        // Reset after sending, so the next sequence starts empty.
        m_keysensitiveCurrentSequence = "";
    }

    /**
     * Last AWT event that triggered area focus handling; static, so it is shared by all elements.
     */
    static AWTEvent s_consumedEvent_AreaFocusGained = null;

    protected boolean checkIfAlreadyProcessed_AreaFocusGained(AWTEvent e) {
        if (e == s_consumedEvent_AreaFocusGained) {
            return true;
        }
        else {
            return false;
        }
    }

    protected void markAsAlreadyProcessed_areaFocusGained(AWTEvent e) {
        s_consumedEvent_AreaFocusGained = e;
    }

    /**
     * Last press event, cleared again on release; kept for popup menu handling.
     */
    protected MouseEvent m_lastClickMouseEvent;

    /**
     * Last right-click event for which a popup was opened or left to the component; static, so it
     * is shared by all elements.
     */
    public static AWTEvent s_lastPopupMenuEvent = null;

    /**
     * ************************************************************** Inner classes
     * **************************************************************
     */
    public class TransferEventMouseListener extends DefaultMouseListener {
        /**
         * A press first requests focus, then is thrown as event 6 for the right button or as event
         * 1 for any other button.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            // store for subsequent popup-menu processing
            m_lastClickMouseEvent = e;

            if (getComponent() != null) {
                requestFocusForComponentAfterClick();
            }

            // throw the event to do further stuff like sending events to the
            // server
            if ((e.getClickCount() > 1)
                    && (e.getComponent() != GlobalEventHandler.getLastSinglePressedComponent())) {
                // A repeated click on a component other than the last single-pressed one is
                // dropped, so no press event reaches the chain.
                return;
            }
            if (e.getButton() == MouseEvent.BUTTON3) {
                throwEvent(e, 6);
            }
            else {
                throwEvent(e, 1);

            }
        }

        /**
         * A release clears the stored press and is thrown as event 2.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            // store for subsequent popup-menu processing
            m_lastClickMouseEvent = null;

            // throw the event to do further stuff like sending events to the
            // server
            throwEvent(e, 2);
        }

        /**
         * Entered and exited events drive the mouse counter that the tooltip observation uses.
         */
        @Override
        public void mouseEntered(MouseEvent e) {
            throwEvent(e, 10);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            throwEvent(e, 11);
        }
    }

    /**
     * Every mouse move is thrown as event 15 and restarts the tooltip observation timer.
     */
    public class TransferEventMouseMotionListener extends DefaultMouseMotionListener {
        @Override
        public void mouseMoved(MouseEvent e) {
            throwEvent(e, 15);
        }
    }

    public class TransferEventMouseWleelListener extends DefaultMouseWheelListener {
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            super.mouseWheelMoved(e);
            // After the default listener has run, negative rotation is thrown as event 13 and any
            // other rotation as event 14.
            if (e.getWheelRotation() < 0) {
                throwEvent(e, 13);
            }
            else {
                throwEvent(e, 14);
            }
        }
    }
}
