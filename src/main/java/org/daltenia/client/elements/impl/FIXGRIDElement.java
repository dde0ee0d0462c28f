/*
 * Implements a server-driven grid page element whose child elements are FIXGRIDROWElement rows,
 * shown in a FlexGridContainer inside a ServerSideScrollingArea. The server delivers only a window
 * of rows, described by the scrollbar maximum, visible amount and value. Property setters store
 * the server's string values and set change flags, and applyComponentData later consumes those
 * flags, pushes the values into the layout and scrollbar, and activates or deactivates rows.
 * reactOnEvent turns mouse, key and focus events into server calls such as rowselect, rowexecute,
 * move and scroll. executeScroll records the focused cell and blocks further scrolls until
 * notifyPageUpdate restores that focus, while column drags update widths or sequence and register
 * them as dirty values.
 */
package org.daltenia.client.elements.impl;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.daltenia.client.controls.impl.CCScrollPane;
import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexGridContainer;
import org.daltenia.client.controls.impl.ServerSideScrollingArea;
import org.daltenia.client.controls.layout.FlexGridLayout;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.AvoidScrollPaneScrollingKeyListener;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultAdjustmentListener;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.DefaultMouseWheelListener;
import org.daltenia.client.controls.util.NoBorderGridEmptyBorder;
import org.daltenia.client.elements.IManageVisibilityToUser;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.elements.PageElementContainer;
import org.daltenia.client.elements.impl.util.ServerSideScrollingAreaScrollListener;
import org.daltenia.client.lookandfeel.ShadedScrollBarUI;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Children are ordered as header rows, then content rows, then footer rows, so a content index is
 * always the child index minus m_numberofheaderrows; the row guards in reactOnEvent and selectRow
 * rely on this ordering.
 */
public class FIXGRIDElement extends PageElementContainer implements IManageVisibilityToUser {

    /**
     * Sets the class-wide default used by instances created afterwards and by setHotkeyrowexecute
     * when its value cannot be decoded. A null string resets the default to Enter, while a
     * non-null string that decodeHotKey rejects keeps the previous default. Each instance copies
     * the default into m_rowexecutehotkey when it is constructed, so existing grids keep their
     * key.
     */
    public static void initializeHotkeyrowexecute(String hotkeyrowexecuteString)
    {
        if (hotkeyrowexecuteString != null)
        {
            ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(hotkeyrowexecuteString);
            if (hki != null)
            {
                s_default_hotkeyrowexecute = hki;
            }
        }
        else
        {
            s_default_hotkeyrowexecute = new ValueManager.HotKeyInfo(KeyEvent.VK_ENTER);
        }
    }
    
    /**
     * Numeric codes compared with the values decoded in setMultiselectmode and setAvoidroundtrips;
     * the server may send these numbers directly.
     */
    static int MULTISELECTMODE_CTRLCLICK = 0;
    static int MULTISELECTMODE_MULTICLICKS = 1;
    static int AVOIDROUNDTRIPS_OFF = 0;
    static int AVOIDROUNDTRIPS_ROWCHANGE = 1;
    static int AVOIDROUNDTRIPS_ALWAYS = 2;

    /**
     * Gives the anonymous and inner classes below a direct reference to the grid, where a plain
     * this would refer to the inner object.
     */
    FIXGRIDElement m_this = this;
    FlexGridContainer m_container;
    ServerSideScrollingArea m_scrollingArea;

    /**
     * Starts at the scaled default, but setRowheight replaces it with whatever decodeSize returns,
     * using 20 as the fallback.
     */
    int m_rowheight = Scale.calculateScaledSize(20);
    int m_borderwidth;
    int m_borderheight;
    /**
     * The scrollbar values are counted in rows: m_sbvalue is the absolute index of the first
     * delivered content row, as findCurrentFocusInfo shows when it builds m_sbvalue + i, and
     * m_sbvalue + m_sbvisibleamount is compared with m_sbmaximum to find the end of the data.
     */
    int m_sbmaximum;
    int m_sbvisibleamount;
    int m_sbvalue;
    /**
     * -1 means no row has to be brought into view; setIndextobevisible also raises
     * m_changeIndextobevisible so the check runs once in the next apply.
     */
    int m_indextobevisible = -1;
    int m_numberofheaderrows = 1;
    int m_numberoffooterrows = 0;
    boolean m_multiselect = false;
    int m_multiselectmode = MULTISELECTMODE_CTRLCLICK;
    int m_avoidroundtrips = AVOIDROUNDTRIPS_OFF;
    String m_emptycolor;
    String m_columnsequence;
    String m_columnwidths;
    String m_mincolumnwidths;
    String m_modcolumnwidths;

    String m_bordercolor = null;
    String m_scrollbartype = null;
    String m_rowbgpaint = null;
    String m_selectionbgpaint = null;
    String m_selectioncolor1 = null;
    String m_selectioncolor2 = null;
    boolean m_rowflusharea = false;
    int m_horizontalscrollmode = CCSwingUtil.SCROLLMODE_AUTO;
    int m_verticalscrollmode = CCSwingUtil.SCROLLMODE_AUTO;
    String m_scrollanimationtype = null;

    boolean m_cellselection = false;
    boolean m_reselectable = false;
    boolean m_noscrollmode = false;
    boolean m_showemptyrows = true;
    boolean m_withrollover = true;
    static ValueManager.HotKeyInfo s_default_hotkeyrowexecute = new ValueManager.HotKeyInfo(
            KeyEvent.VK_ENTER);
    ValueManager.HotKeyInfo m_rowexecutehotkey = s_default_hotkeyrowexecute;
    String m_dynamicwidthsizing = null;
    /**
     * Start values for the summaries built in applyComponentData and findOutIfChangeInRowHeights;
     * the first comparison reports a change unless a built summary equals this text.
     */
    String m_lastColspanSummary = "inittini";
    String m_lastRowheightSummary = "inittini";
    boolean m_flushcolumnupdates = false;
    boolean m_selectonrowfocus = true;
    boolean m_multicolumnsort = true;
    String m_cellselectionbgpaint = null;
    String m_gridcellpadding = null;
    boolean m_scrollingenabled = true;
    /**
     * Change flags are raised by the setters and cleared by applyComponentData once it has applied
     * the value, so unchanged properties do not force a relayout on every apply.
     */
    boolean m_changeSbmaximum = false;
    boolean m_changeColumnsequence = false;
    boolean m_changeColumnwidths = false;
    boolean m_changeModcolumnwidths = false;
    boolean m_changeNumberofheaderrows = false;
    boolean m_changeNumberoffooterrows = false;
    boolean m_drawoddevenrows = false;
    String m_drawoddevenbackgroundodd = null;
    String m_drawoddevenbackgroundeven = null;
    boolean m_singleclickexecute = false;
    boolean m_changeRowbgpaint = false;
    boolean m_changeHorizontalscrollmode = false;
    boolean m_changeVerticalscrollmode = false;
    boolean m_changeIndextobevisible = false;
    /**
     * Number of content rows backed by data: in applyComponentData it becomes the visible amount,
     * or m_sbmaximum - m_sbvalue near the end of the data. Content rows at or beyond it are
     * disabled and ignored by the event guards; it stays Integer.MAX_VALUE until the first apply.
     */
    int m_disabledEOGContentRowIndex = Integer.MAX_VALUE;
    /**
     * Number of content rows actually shown and activated, computed in disableNonVisibleControls;
     * -1 until that has run. PAGE_UP and PAGE_DOWN move by it minus 2, and VK_DOWN scrolls once
     * focus would pass it.
     */
    int m_hideFromContentRowIndex = -1;
    /**
     * With an explicit height the shown rows can be fewer than the server's visible amount. The
     * reduced count is kept here together with the server value it was computed against, and
     * applyComponentData uses the override only while that base still equals m_sbvisibleamount.
     */
    int m_overriddenSbvisibleamount = -1;
    int m_overriddenSbvisibleamountBase = -1;
    /**
     * Row count that the layout computed as fitting on screen; -1 until disableNonVisibleControls
     * has run. It is sent back to the server as clientvisibleamount.
     */
    int m_lastClientVisibleAmount = -1;
    /**
     * Set when applyComponentData has already notified a control size change in this run, so
     * disableNonVisibleControls skips its own layoutContainer call.
     */
    boolean m_notifyPageWasCalledForThisRun = false;
    boolean m_applyComponentDataCalledFirstTime = true;
    int m_newhorizontalscrollposition = -1;
    /**
     * Row last handed to selectRow; notifyPageUpdate clears it once the server no longer reports
     * that row as selected.
     */
    FIXGRIDROWElement m_lastSelectedFGR = null;
    /**
     * In multiselect mode a mouse-driven selection without a pending wait only goes ahead when
     * this is non-null, and it is reset to null once consumed.
     */
    FIXGRIDROWElement m_rowWaitingForMouseRelease = null;

    /**
     * Raised by event 5 when an element inside the grid becomes dirty and cleared in
     * notifyCallServer; CallServerRunnerIfContentDirty only calls the server while it is set.
     */
    boolean m_innerContentGotDirty = false;
    /**
     * Incremented in both applyComponentData and notifyPageUpdate; it is part of the key in
     * adjustWidthsAccordingToDynamicWidthSizing, so every apply allows a new width adjustment.
     */
    private int m_applyCounter = 0;

    /**
     * Receives the grid's key presses and key releases in reactOnEvent; it is only invoked while
     * non-null.
     */
    AvoidScrollPaneScrollingKeyListener m_avoidScrollPaneScrollingKeyListener = new AvoidScrollPaneScrollingKeyListener();

    /**
     * Besides storing the text, rebuilds the empty border that getGridCellEmptyBorder hands out
     * for grid cells.
     */
    public void setGridcellpadding(String value) {
        m_gridcellpadding = value;
        m_gridCellEmptyBorder = NoBorderGridEmptyBorder.createInstance(m_gridcellpadding);
    }

    public String getGridcellpadding() {
        return m_gridcellpadding;
    }

    public void setScrollingenabled(String value) {
        m_scrollingenabled = ValueManager.decodeBoolean(value, true);
    }

    /**
     * Boolean getters return "true" or "false", the same text the matching setters accept through
     * decodeBoolean.
     */
    public String getScrollingenabled() {
        return "" + m_scrollingenabled;
    }

    public void setMulticolumnsort(String value) {
        m_multicolumnsort = ValueManager.decodeBoolean(value, true);
    }

    public String getMulticolumnsort() {
        return "" + m_multicolumnsort;
    }

    public void setSelectonrowfocus(String value) {
        m_selectonrowfocus = ValueManager.decodeBoolean(value, true);
    }

    public String getSelectonrowfocus() {
        return "" + m_selectonrowfocus;
    }

    public void setFlushcolumnupdates(String value) {
        m_flushcolumnupdates = ValueManager.decodeBoolean(value, false);
    }

    public String getFlushcolumnupdates() {
        return "" + m_flushcolumnupdates;
    }

    public void setDynamicwidthsizing(String value) {
        m_dynamicwidthsizing = value;
    }

    public String getDynamicwidthsizing() {
        return m_dynamicwidthsizing;
    }

    /**
     * Only "always", "hidden" and "autowithresize" are recognised; null or any other text selects
     * automatic mode. The flag makes applyComponentData push the mode to the scrolling area and
     * notify a size change.
     */
    public void setHorizontalscrollmode(String value) {
        m_changeHorizontalscrollmode = true;
        if ("always".equals(value)) {
            m_horizontalscrollmode = CCSwingUtil.SCROLLMODE_ALWAYS;
        } else if ("hidden".equals(value)) {
            m_horizontalscrollmode = CCSwingUtil.SCROLLMODE_HIDDEN;
        } else if ("autowithresize".equals(value)) {
            m_horizontalscrollmode = CCSwingUtil.SCROLLMODE_AUTOWITHRESIZE;
        } else {
            m_horizontalscrollmode = CCSwingUtil.SCROLLMODE_AUTO;
        }
    }

    /**
     * Unlike the horizontal setter there is no "autowithresize" case here, so that value falls
     * back to automatic mode like any other unknown text.
     */
    public void setVerticalscrollmode(String value) {
        m_changeVerticalscrollmode = true;
        if ("always".equals(value)) {
            m_verticalscrollmode = CCSwingUtil.SCROLLMODE_ALWAYS;
        } else if ("hidden".equals(value)) {
            m_verticalscrollmode = CCSwingUtil.SCROLLMODE_HIDDEN;
        } else {
            m_verticalscrollmode = CCSwingUtil.SCROLLMODE_AUTO;
        }
    }

    public void setSingleclickexecute(String value) {
        m_singleclickexecute = ValueManager.decodeBoolean(value, false);
    }

    public String getSingleclickexecute() {
        return "" + m_singleclickexecute;
    }

    /**
     * -1 means no pending position; applyComponentData converts a value of zero or more to pixels,
     * applies it once and resets the field to -1.
     */
    public void setNewhorizontalscrollposition(String value) {
        m_newhorizontalscrollposition = ValueManager.decodeInt(value, -1);
    }

    public String getNewhorizontalscrollposition() {
        return "" + m_newhorizontalscrollposition;
    }

    /**
     * Maps null and "false" to OFF and "true" to ROWCHANGE; any other text is read as a number
     * with OFF as the fallback, so "2" gives ALWAYS.
     */
    public void setAvoidroundtrips(String value) {
        if (value == null) {
            m_avoidroundtrips = AVOIDROUNDTRIPS_OFF;

        } else if ("false".equals(value)) {
            m_avoidroundtrips = AVOIDROUNDTRIPS_OFF;
        } else if ("true".equals(value)) {
            m_avoidroundtrips = AVOIDROUNDTRIPS_ROWCHANGE;
        } else {
            m_avoidroundtrips = ValueManager.decodeInt(value, AVOIDROUNDTRIPS_OFF);
        }
    }

    public String getAvoidroundtrips() {
        return "" + m_avoidroundtrips;
    }

    public void setIndextobevisible(String value) {
        m_indextobevisible = ValueManager.decodeInt(value, -1);
        m_changeIndextobevisible = true;
    }

    public String getIndextobevisible() {
        return "" + m_indextobevisible;
    }

    public void setScrollanimationtype(String value) {
        m_scrollanimationtype = value;
    }

    public String getScrollanimationtype() {
        return m_scrollanimationtype;
    }

    public void setMultiselect(String value) {
        m_multiselect = ValueManager.decodeBoolean(value, false);
    }

    public String getMultiselect() {
        return "" + m_multiselect;
    }

    public void setMultiselectmode(String value) {
        m_multiselectmode = ValueManager.decodeInt(value, MULTISELECTMODE_CTRLCLICK);
    }

    public String getMultiselectmode() {
        return "" + m_multiselectmode;
    }

    /**
     * Not flagged: applyComponentData passes the row height to the layout on every apply.
     */
    public void setRowheight(String value) {
        m_rowheight = ValueManager.decodeSize(value, 20);
    }

    public String getRowheight() {
        return "" + m_rowheight;
    }

    public void setBorderwidth(String value) {
        m_borderwidth = ValueManager.decodeInt(value, 0);
    }

    public String getBorderwidth() {
        return "" + m_borderwidth;
    }

    public void setBorderheight(String value) {
        m_borderheight = ValueManager.decodeInt(value, 0);
    }

    public String getBorderheight() {
        return "" + m_borderheight;
    }

    /**
     * Raising the flag lets applyComponentData notify a size change when the grid's height follows
     * its row count.
     */
    public void setSbmaximum(String value) {
        m_sbmaximum = ValueManager.decodeInt(value, 0);
        m_changeSbmaximum = true;
    }

    public String getSbmaximum() {
        return "" + m_sbmaximum;
    }

    public int getSbmaximumAsInteger() {
        return m_sbmaximum;
    }

    public void setSbvisibleamount(String value) {
        m_sbvisibleamount = ValueManager.decodeInt(value, 0);
    }

    public String getSbvisibleamount() {
        return "" + m_sbvisibleamount;
    }

    public void setSbvalue(String value) {
        m_sbvalue = ValueManager.decodeInt(value, 0);
    }

    public String getSbvalue() {
        return "" + m_sbvalue;
    }

    public int getSbValueAsInteger() {
        return m_sbvalue;
    }

    /**
     * A value that cannot be decoded gives 0 header rows, unlike the field's start value of 1; the
     * flag makes the next apply force a layout and drop the overridden visible amount.
     */
    public void setNumberofheaderrows(String value) {
        m_numberofheaderrows = ValueManager.decodeInt(value, 0);
        m_changeNumberofheaderrows = true;
    }

    public String getNumberofheaderrows() {
        return "" + m_numberofheaderrows;
    }

    public void setNumberoffooterrows(String value) {
        m_numberoffooterrows = ValueManager.decodeInt(value, 0);
        m_changeNumberoffooterrows = true;
    }

    public String getNumberoffooterrows() {
        return "" + m_numberoffooterrows;
    }

    /**
     * A null sequence is stored as well and tells applyComponentData to return to the layout's
     * default column order.
     */
    public void setColumnsequence(String value) {
        m_columnsequence = value;
        m_changeColumnsequence = true;
    }

    public String getColumnsequence() {
        return m_columnsequence;
    }

    public void setReselectable(String value) {
        m_reselectable = ValueManager.decodeBoolean(value, false);
    }

    public String getReselectable() {
        return "" + m_reselectable;
    }

    public void setDrawoddevenrows(String value) {
        m_drawoddevenrows = ValueManager.decodeBoolean(value, false);
    }

    public String getDrawoddevenrows() {
        return "" + m_drawoddevenrows;
    }

    public boolean getDrawoddevenrowsBoolean() {
        return m_drawoddevenrows;
    }

    public void setDrawoddevenbackgroundodd(String value) {
        m_drawoddevenbackgroundodd = value;
    }

    public String getDrawoddevenbackgroundodd() {
        return m_drawoddevenbackgroundodd;
    }

    public void setDrawoddevenbackgroundeven(String value) {
        m_drawoddevenbackgroundeven = value;
    }

    public String getDrawoddevenbackgroundeven() {
        return m_drawoddevenbackgroundeven;
    }

    public void setRowbgpaint(String value) {
        m_rowbgpaint = value;
        m_changeRowbgpaint = true;
    }

    public String getRowbgpaint() {
        return m_rowbgpaint;
    }

    public void setRowflusharea(String value) {
        m_rowflusharea = ValueManager.decodeBoolean(value, false);
    }

    public String getRowflusharea() {
        return "" + m_rowflusharea;
    }

    /**
     * The single paint value is stored as a one-element CSV string; null stays null.
     */
    public void setSelectionbgpaint(String value) {
        m_selectionbgpaint = value;
        if (m_selectionbgpaint != null) {
            m_selectionbgpaint = ValueManager.encodeCSV(new String[] { m_selectionbgpaint });
        }
    }

    public String getSelectionbgpaint() {
        return m_selectionbgpaint;
    }

    public void setCellselectionbgpaint(String value) {
        m_cellselectionbgpaint = value;
        if (m_cellselectionbgpaint != null) {
            m_cellselectionbgpaint = ValueManager.encodeCSV(new String[] { m_cellselectionbgpaint });
        }
    }

    public String getCellselectionbgpaint() {
        return m_cellselectionbgpaint;
    }

    public void setSelectioncolor1(String value) {
        m_selectioncolor1 = value;
    }

    public String getSelectioncolor1() {
        return m_selectioncolor1;
    }

    public void setSelectioncolor2(String value) {
        m_selectioncolor2 = value;
    }

    public String getSelectioncolor2() {
        return m_selectioncolor2;
    }

    public void setCellselection(String value) {
        m_cellselection = ValueManager.decodeBoolean(value, false);
    }

    public String getCellselection() {
        return "" + m_cellselection;
    }

    public void setNoscrollmode(String value) {
        m_noscrollmode = ValueManager.decodeBoolean(value, false);
    }

    public String getNoscrollmode() {
        return "" + m_noscrollmode;
    }

    public void setShowemptyrows(String value) {
        m_showemptyrows = ValueManager.decodeBoolean(value, true);
    }

    public String getShowemptyrows() {
        return "" + m_showemptyrows;
    }

    /**
     * Text that decodeHotKey rejects falls back to the class-wide default set by
     * initializeHotkeyrowexecute.
     */
    public void setHotkeyrowexecute(String value) {
        ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(value);
        m_rowexecutehotkey = hki != null ? hki : s_default_hotkeyrowexecute;
    }

    public String getHotkeyrowexecute() {
        return "" + m_rowexecutehotkey;
    }

    /**
     * Repeating the current value returns at once, so the scrollbar UI is not rebuilt. Only "dark"
     * and "light" install a shaded UI, and other values change the field without touching the UI.
     * m_scrollingArea must already exist, so createComponent has to run first.
     */
    public void setScrollbartype(String value) {
        if (ValueManager.checkIfStringsAreEqual(value, m_scrollbartype))
            return;
        m_scrollbartype = value;
        if ("dark".equals(m_scrollbartype)) {
            m_scrollingArea.setScrollbarUI(new ShadedScrollBarUI(true));
        } else if ("light".equals(m_scrollbartype)) {
            m_scrollingArea.setScrollbarUI(new ShadedScrollBarUI(false));
        }
    }

    public String getScrollbartype() {
        return m_scrollbartype;
    }

    /**
     * Applied straight to the layout, so m_container must already exist; a colour that cannot be
     * decoded is passed on as null.
     */
    public void setBordercolor(String value) {
        m_bordercolor = value;
        m_container.getLayout().setBorderColor(ValueManager.decodeColor(value, null));
    }

    public String getBordercolor() {
        return m_bordercolor;
    }

    public void setEmptycolor(String value) {
        m_emptycolor = value;
    }

    public String getEmptycolor() {
        return m_emptycolor;
    }

    /**
     * Applied immediately rather than through a change flag; the decoded widths become the
     * layout's original widths and the next layout is forced to recompute.
     */
    public void setColumnwidths(String value) {
        m_columnwidths = value;
        int[] widths = ValueManager.decodeStraightSizeCSV(m_columnwidths);
        m_container.getLayout().setOriginalColumnWidths(widths);
        m_container.getLayout().nextLayoutForced();
    }

    public String getColumnwidths() {
        return m_columnwidths;
    }

    public void setMincolumnwidths(String value) {
        m_mincolumnwidths = value;
        int[] widths = ValueManager.decodeStraightSizeCSV(m_mincolumnwidths);
        m_container.getLayout().setOriginalMinColumnWidths(widths);
        m_container.getLayout().nextLayoutForced();
    }

    public String getMincolumnwidths() {
        return m_mincolumnwidths;
    }

    /**
     * Deferred to applyComponentData, where modified widths take priority over m_columnwidths. A
     * non-null value also switches off adjustWidthsAccordingToDynamicWidthSizing.
     */
    public void setModcolumnwidths(String value) {
        m_modcolumnwidths = value;
        m_changeModcolumnwidths = true;
    }

    public String getModcolumnwidths() {
        return m_modcolumnwidths;
    }

    public void setWithrollover(String value) {
        m_withrollover = ValueManager.decodeBoolean(value, true);
    }

    public String getWithrollover() {
        return "" + m_withrollover;
    }

    public boolean getWithrolloverAsBoolean() {
        return m_withrollover;
    }

    /**
     * Prefers the layout-computed row count once disableNonVisibleControls has stored one (zero or
     * more), otherwise the server's visible amount.
     */
    public int getCurrentClientVisibleAmount() {
        if (m_lastClientVisibleAmount >= 0)
            return m_lastClientVisibleAmount;
        return m_sbvisibleamount;
    }

    public void setLastClientVisibleAmount(int lastClientVisibleAmount) {
        m_lastClientVisibleAmount = lastClientVisibleAmount;
    }

    NoBorderGridEmptyBorder m_gridCellEmptyBorder = NoBorderGridEmptyBorder.DEFAULT_EMPTY_BORDER;

    public NoBorderGridEmptyBorder getGridCellEmptyBorder() {
        return m_gridCellEmptyBorder;
    }

    @Override
    public FlexContainer getContainer() {
        return m_container;
    }

    public ServerSideScrollingArea getComponentServerSideScrollingArea() {
        return m_scrollingArea;
    }

    /**
     * The scrolling area, not the inner container, is the outer Swing component placed on the
     * page.
     */
    @Override
    public Component getComponent() {
        return m_scrollingArea;
    }

    /**
     * Order matters here: the container is built first because the scrolling area wraps it, and
     * the listeners are attached afterwards. A control size change reported by the area is passed
     * to notifyChangeOfControlSize and then forces a full relayout. Viewport resizes recompute
     * which rows are shown, horizontal scrolling reapplies values to the columns that become
     * visible, and the page registration makes notifyPageUpdate and notifyCallServer run.
     */
    @Override
    public void createComponent() {
        //=======================================================================
        // global focus listener that resets last valid focus info
        //=======================================================================
        CCFocusSetter.addListener(m_globalFocusListener);
        //=======================================================================
        // general starting
        //=======================================================================
        m_container = new FlexGridContainer(getPage(), getId());
        m_scrollingArea = new ServerSideScrollingArea(getPage(), m_container,
                new ServerSideScrollingArea.IChangeOfControlSizeListener() {
                    public void notifyChangeOfControlSize() {
                        m_this.notifyChangeOfControlSize(m_this);
                        m_container.getLayout().nextLayoutForced();
                        m_container.getLayout().relayout();
                    }
                });
        m_scrollingArea.addAdjustmentListener(m_scrollListener);
        //=======================================================================
        // scroll with mouse, at the normal scroll wheel
        //=======================================================================
        m_scrollingArea.addMouseWheelListener(new MyMouseWheelListener());
        //=======================================================================
        // check for needed visibility change when scrolling options are switched, or
        // component is resized
        //=======================================================================
        JScrollPane sp = (JScrollPane) m_scrollingArea.getScrollPane();

        sp.getViewport().addComponentListener(new MyComponentListener());
        //=======================================================================
        // reapply values to visible elements when scrolling horizontally
        //=======================================================================
        JScrollBar hsb = (JScrollBar) sp.getHorizontalScrollBar();
        hsb.addAdjustmentListener(new MyAdjustmentListener());
        //=======================================================================
        // register for page update and call server notifications
        //=======================================================================
        getPage().addNotifiedByPageUpdateElements(this);
        getPage().addNotifiedByCallServerElements(this);
    }

    /**
     * Undoes the listener registrations from construction and createComponent: the global focus
     * listener is removed and released, and the scroll listener is destroyed.
     */
    @Override
    public void destroyElement() {
        super.destroyElement();
        CCFocusSetter.removeListener(m_globalFocusListener);
        m_globalFocusListener = null;
        m_scrollListener.destroy();

    }

    /**
     * Runs before each server call and sends the client's state with it: the row count that fits,
     * the column of the last selection, and the horizontal position converted from pixels back to
     * logical units, the reverse of the conversion in applyComponentData. Clearing
     * m_innerContentGotDirty here means a pending CallServerRunnerIfContentDirty only fires for
     * changes made after this call.
     */
    @Override
    public boolean notifyCallServer() {
        super.notifyCallServer();
        m_innerContentGotDirty = false;
        registerDirtyInformation(getId() + ".clientvisibleamount", "" + m_lastClientVisibleAmount,
                false, false, null, false);
        registerDirtyInformation(getId() + ".columnindexoflastselection", ""
                + m_columnIndexOfLastSelection, false, false, null, false);
        int horizontalScrollPosition = m_scrollingArea.getCurrentHorizontalScrollPositionInPixels();
        horizontalScrollPosition = Scale.calculateSize(horizontalScrollPosition);
        registerDirtyInformation(getId() + ".horizontalscrollposition", "" + horizontalScrollPosition, false, false, null, false);
        return true;
    }

    /**
     * Runs after the server response has been applied. It first restores focus saved by
     * executeScroll and clears the waiting flag, then reapplies values to visible columns. A row
     * still cached as last selected but no longer reported selected is forgotten. A change in
     * individual row heights triggers a forced relayout, and a size notification when the height
     * follows the content.
     */
    public void notifyPageUpdate() {
        super.notifyPageUpdate();
        processFocusDuringApply();
        reapplyValuesToVisibleElements();
        if (m_lastSelectedFGR != null && !"true".equals(m_lastSelectedFGR.getSelected())) {
            m_lastSelectedFGR = null;
        }
        if (findOutIfChangeInRowHeights()) {
            if (getHeight() == null)
                notifyChangeOfControlSize(this);
            m_container.getLayout().nextLayoutForced();
            m_container.getLayout().relayout();
        }
        m_applyCounter++;
        adjustWidthsAccordingToDynamicWidthSizing(true);
    }

    public void applyComponentData() {
        // Counted per apply so the dynamic width key changes even when the container size does
        // not.
        m_applyCounter++;
        //=======================================================================
        // reset "wasCalledForThisRun" for notifyPageUpdate
        //=======================================================================
        m_notifyPageWasCalledForThisRun = false;
        //=======================================================================
        // with explicit height, empty rows are always shown
        //=======================================================================
        if (getHeight() != null)
            m_showemptyrows = true;
        //=======================================================================
        // set empty rows
        //=======================================================================
        m_container.getLayout().setShowemptyrows(m_showemptyrows);
        //=======================================================================
        // vertical scrollbar
        //=======================================================================
        if (m_changeVerticalscrollmode) {
            // Flags are cleared before the value is used, so each change is applied once.
            m_changeVerticalscrollmode = false;
            m_scrollingArea.setVerticalScrollMode(m_verticalscrollmode);
        }
        //=======================================================================
        // no scroll mode
        //=======================================================================
        if (m_noscrollmode)
            m_scrollingArea.switchToPaneMode();
        //=======================================================================
        // need to see if we need to set fix number of rows
        //=======================================================================
        if (getHeight() == null)
            m_container.getLayout().setFixNumberOfContentRows(m_sbvisibleamount);
        //=======================================================================
        // changing max value => forcing change of control size
        //=======================================================================
        if (m_changeSbmaximum) {
            // Without an explicit height and with empty rows hidden, the control's height depends
            // on how many rows have data, so a new maximum must resize the control. The flag set
            // just below stops disableNonVisibleControls from laying out a second time.
            m_changeSbmaximum = false;
            if (!m_showemptyrows && getHeight() == null) {
                //===============================================================
                // remember that the control size change was already triggered in this run
                //===============================================================
                m_notifyPageWasCalledForThisRun = true;
                notifyChangeOfControlSize(this);
            }
        }
        //=======================================================================
        // horizontal scrollbar
        //=======================================================================
        if (m_changeHorizontalscrollmode) {
            m_changeHorizontalscrollmode = false;
            m_scrollingArea.setHorizontalScrollMode(m_horizontalscrollmode);
            notifyChangeOfControlSize(this);
        }
        //=======================================================================
        // row background paint
        //=======================================================================
        if (m_changeRowbgpaint) {
            m_changeRowbgpaint = false;
            m_container.getLayout().setRowbgpaint(m_rowbgpaint);
        }
        //=======================================================================
        // set rowheight
        //=======================================================================
        m_container.getLayout().setRowHeight(m_rowheight);
        //=======================================================================
        // set column sequence
        //=======================================================================
        if (m_changeColumnsequence) {
            // After any sequence change each row redraws its odd/even background, because the
            // column order affects that drawing.
            m_changeColumnsequence = false;
            if (m_columnsequence == null) { // no explicit sequence: use the default column order
                m_container.getLayout().setColumnSequence(null);
                m_container.getLayout().nextLayoutForced();
            } else {
                int[] sequence = ValueManager.decodeStraighIntCSV(m_columnsequence);
                m_container.getLayout().setColumnSequence(sequence);
                m_container.getLayout().nextLayoutForced();
            }
            //===================================================================
            // reapply odd/even drawing of the rows
            //===================================================================
            for (Iterator<PageElement> i = getChildren().iterator(); i.hasNext();) {
                PageElement child = i.next();
                if (child instanceof FIXGRIDROWElement) {
                    ((FIXGRIDROWElement) child).reapplyDrawOddEven();
                }
            }
        }
        //=======================================================================
        // set column widths
        //=======================================================================
        if (m_changeModcolumnwidths) {
            // Modified widths from a user drag win over the server's column widths; when both are
            // null the layout keeps its current widths.
            m_changeModcolumnwidths = false;
            if (m_modcolumnwidths != null) {
                int[] widths = ValueManager.decodeStraightSizeCSV(m_modcolumnwidths);
                m_container.getLayout().setOriginalColumnWidths(widths);
                m_container.getLayout().nextLayoutForced();
            } else if (m_columnwidths != null) {
                int[] widths = ValueManager.decodeStraightSizeCSV(m_columnwidths);
                m_container.getLayout().setOriginalColumnWidths(widths);
                m_container.getLayout().nextLayoutForced();
            }
        }
        //=======================================================================
        // changing number header or footer rows => do full layout AND reset overridden vis amount because this can change
        //=======================================================================
        if (m_changeNumberoffooterrows || m_changeNumberofheaderrows) {
            // A different header or footer count changes how many content rows fit, so the
            // overridden visible amount and its base are dropped and recomputed by
            // disableNonVisibleControls.
            m_changeNumberoffooterrows = false;
            m_changeNumberofheaderrows = false;
            m_container.getLayout().nextLayoutForced();
            m_overriddenSbvisibleamount = -1;
            m_overriddenSbvisibleamountBase = -1;
        }
        //=======================================================================
        // border width / height
        //=======================================================================
        ((FlexGridLayout) this.getContainer().getLayout()).setBorderWidth(m_borderwidth);
        ((FlexGridLayout) this.getContainer().getLayout()).setBorderHeight(m_borderheight);
        //=======================================================================
        // set scrollbar values
        //=======================================================================
        int sbMaximumToSet = m_sbmaximum;
        // The override is used only while its base matches the current server amount. Example: the
        // server sends 20, an explicit height shows 14, so the override is 14 with base 20; the
        // next apply with 20 still passes 14, but if the server sends 25 then 25 is passed and the
        // override is reset.
        int sbVisibleAmountToSet = m_overriddenSbvisibleamount;
        int sbValueToSet = m_sbvalue;
        if (m_overriddenSbvisibleamountBase < 0
                || (m_overriddenSbvisibleamountBase >= 0 && (m_overriddenSbvisibleamountBase != m_sbvisibleamount))) {
            sbVisibleAmountToSet = m_sbvisibleamount;
            m_overriddenSbvisibleamount = -1;

        }
        CLog.L.log(CLog.LL_INF, "Setting scrollbar params: " + sbValueToSet);
        m_scrollingArea.setSbParams(sbMaximumToSet, sbVisibleAmountToSet, sbValueToSet);
        //=======================================================================
        // set header or footer rows
        //=======================================================================
        ((FlexGridLayout) m_scrollingArea.getContent().getLayout())
                .setNumberOfHeaderRows(m_numberofheaderrows);
        ((FlexGridLayout) m_scrollingArea.getContent().getLayout())
                .setNumberOfFooterRows(m_numberoffooterrows);
        //=======================================================================
        // general action which will call applyComponentData to all children
        //=======================================================================
        super.applyComponentData();
        //=======================================================================
        // difference to upper bound of scrollbar
        //=======================================================================
        int maxIndex = m_sbmaximum - m_sbvalue;
        if (maxIndex < 0)
            maxIndex = 0;
        //=======================================================================
        // rows beyond the end of the data are disabled
        //=======================================================================
        Iterator<PageElement> i = getChildren().iterator();
        // Counts the content rows with data. Example: maximum 45, value 40, visible 10 gives 40 +
        // 10 > 45, so the index becomes 5 and content rows 5 to 9 are disabled.
        m_disabledEOGContentRowIndex = m_sbvisibleamount;
        if (m_sbvalue + m_sbvisibleamount > m_sbmaximum)
            m_disabledEOGContentRowIndex = m_sbmaximum - m_sbvalue;
        // Runs after super.applyComponentData so the rows already hold their new values when they
        // are activated or deactivated and the shown row count is measured.
        disableNonVisibleControls();
        //=======================================================================
        // index to be visible
        //=======================================================================
        if (m_changeIndextobevisible) {
            m_changeIndextobevisible = false;
            // Uses the overridden visible amount computed just above by disableNonVisibleControls.
            ensureThatIndextobevisibleIsVisible();
        }
        //=======================================================================
        // check if colspan information has changed => layout refresh needed ...
        //=======================================================================
        boolean relayoutTrigger = false;
        // Concatenates the colspan strings of all children; every child is cast to
        // FIXGRIDROWElement here. A different summary from the previous apply means cells span
        // differently and a relayout is needed.
        StringBuffer sb = new StringBuffer();
        for (Iterator<PageElement> i2 = getChildren().iterator(); i2.hasNext();) {
            PageElement child = i2.next();
            sb.append(((FIXGRIDROWElement) child).getColspanString());
        }
        String nowSpanSummary = sb.toString();
        if (!m_lastColspanSummary.equals(nowSpanSummary)) {
            m_lastColspanSummary = nowSpanSummary;
            relayoutTrigger = true;
        }
        //=======================================================================
        // ... and now for row heights which can be set individually, too!
        //=======================================================================
        if (findOutIfChangeInRowHeights()) {
            // Per-row height changes always need a relayout, and without an explicit height the
            // control size changes as well.
            if (getHeight() == null)
                notifyChangeOfControlSize(this);
            relayoutTrigger = true;
        }

        if (relayoutTrigger && !m_applyComponentDataCalledFirstTime) // if this is first call, then we do not have to trigger
        {
            m_container.getLayout().nextLayoutForced();
            m_container.getLayout().relayout();
        }
        //=======================================================================
        // new scroll value for horizontal scrollbar
        //=======================================================================
        if (m_newhorizontalscrollposition >= 0) {
            // The server's position is in logical units and is scaled to pixels before being
            // applied, then reset so it is used once.
            int pixelPosition = Scale.calculateScaledSize(m_newhorizontalscrollposition);
            m_scrollingArea.setCurrentHorizontalScrollPositionInPixels(pixelPosition);
            m_newhorizontalscrollposition = -1;
        } else if (m_applyComponentDataCalledFirstTime) {
            try {
                // Only the first apply resets the horizontal position, and only for left-to-right
                // orientation; any exception from the orientation check is ignored.
                if (ComponentOrientator.isLeftToRight() == true) {
                    m_scrollingArea.setCurrentHorizontalScrollPositionInPixels(0);
                } else {
                    // under right-to-left orientation, you do NOT explicitly set scrollbar to 0, more its maximum value
                    // => we do nothing here 
                }
            } catch (Throwable ex) {

            }
        }
        // From here on, colspan or row-height changes trigger the forced relayout above.
        m_applyComponentDataCalledFirstTime = false;

    }

    public void updateComponentAfterCreation() {
        super.updateComponentAfterCreation();
    }

    public void updateComponentAfterChildUpdate() {
        super.updateComponentAfterChildUpdate();
        m_scrollingArea.repaint();
    }

    /**
     * Keeps the layout's row order in step with the children list, so a child's index keeps
     * matching its drawn position.
     */
    public void moveChildElement(PageElement child, int toIndex) {
        super.moveChildElement(child, toIndex);
        if (child instanceof FIXGRIDROWElement) {
            Row row = ((FIXGRIDROWElement) child).getRow();
            m_container.getLayout().moveRow(row, toIndex);
        }

    }

    /**
     * Time of the last action, key or focus event that selected a row; a mouse press compares its
     * own time with this to decide whether selection waits for the mouse release.
     */
    long m_lastNonClickEventWhen = new Date().getTime();
    boolean m_justWaitingForMouseReleased = false;
    /**
     * Set on mouse press and read on release to measure the click duration for long-click range
     * selection.
     */
    long m_lastClickEventWhen;

    /**
     * The switch falls through from 9 to 8, then to 3, then to 1 and 6, and selectComment records
     * which case first took the event, so later cases skip their own preparation. Every path
     * returns true except key presses, which return the result of reactOnKeyPressedInRow.
     */
    @Override
    protected boolean reactOnEvent(AWTEvent e, java.util.Stack<PageElement> elementStack,
            int eventId) {
        super.reactOnEvent(e, elementStack, eventId);
        //=======================================================================
        // check if originator of event is now hidden, due to horizontal scroll bar scrolling left
        //=======================================================================
        if (e != null && e.getSource() != null && (e.getSource() instanceof Component)) {
            Component eventComp = (Component) e.getSource();
            if (checkIfComponentIsHidden(eventComp))
                return true;
        }
        //=======================================================================
        FIXGRIDROWElement fgr = null;
        // The element stack runs from the originating element at index 0 outwards, so its last
        // element is the row, or the grid when the event came from the grid itself.
        Object o = elementStack.lastElement();
        if (o instanceof FIXGRIDROWElement) {
            fgr = (FIXGRIDROWElement) o;
        }
        String selectComment = null; // needed in order to do select the row only once
        boolean eventComingFromMouse = true;
        boolean waitForMouseReleased = false;
        switch (eventId) {
            case 9: // action performed
                if (selectComment == null) {
                    if (e instanceof ActionEvent) {
                        ActionEvent ae = (ActionEvent) e;
                        // A "toggle" action sets the last non-click time to -1 and places a fresh,
                        // unattached row object as the waiting row. The next mouse press then does
                        // not wait for release, and a mouse-driven multiselect call to selectRow
                        // finds a non-null waiting row.
                        if ("toggle".equals(ae.getActionCommand())) {
                            setLastNonClickMouseEvent(-1, "EVENT_actionPerformed");
                            m_rowWaitingForMouseRelease = new FIXGRIDROWElement();
                            return true;
                        }
                    }
                    selectComment = "actionPerformed";
                    setLastNonClickMouseEvent(((ActionEvent) e).getWhen(), "EVENT_actionPerformed");
                    eventComingFromMouse = false;
                }
            // An action event falling through from case 9 skips the KeyEvent block. For real key
            // releases, only Tab, Up and Down continue to the focus and selection handling below;
            // every other key stops here.
            case 8: // key released
                if (selectComment == null) {
                    selectComment = "keyReleased";
                    setLastNonClickMouseEvent(((KeyEvent) e).getWhen(), "EVENT_keyReleased");
                    eventComingFromMouse = false;
                }
                if (e instanceof KeyEvent) {
                    if (m_avoidScrollPaneScrollingKeyListener != null)
                        m_avoidScrollPaneScrollingKeyListener.keyReleased((KeyEvent) e);
                    KeyEvent ke = (KeyEvent) e;
                    if (ke.getKeyCode() != KeyEvent.VK_TAB && ke.getKeyCode() != KeyEvent.VK_UP
                            && ke.getKeyCode() != KeyEvent.VK_DOWN) {
                        return true;
                    }
                }
            // With select-on-row-focus, focus forwarded by a mouse press is ignored once for that
            // row. When the event is not on a row and no row is marked, both values are null and
            // the event stops as well. Rows already drawn as selected and focus arriving during a
            // pending mouse release are skipped. Without select-on-row-focus, only events that
            // fell through from cases 9 or 8 continue.
            case 3: // focus gained
                if (m_selectonrowfocus) {
                    // focus was forwarded on mouse press (see below)
                    //   => the next focus event on that row is ignored once
                    if (m_ignoreNextFocusEventOnRow == fgr) {
                        return true;
                    }
                    m_ignoreNextFocusEventOnRow = null;
                    if ((e instanceof FocusEvent)) {
                        CLog.L.log(CLog.LL_INF, "+++++ Focus event: "
                                + ((FocusEvent) e).getSource().getClass().getName());
                        CLog.L.log(CLog.LL_INF, "+++++ Focus event: " + ((FocusEvent) e).getSource());
                        if (fgr != null && fgr.isDrawnAsSelected()) {
                            return true;
                        }
                        // while waiting for the mouse release, the selection is processed there
                        if (m_justWaitingForMouseReleased)
                            return true;
                        selectComment = "focusGained";
                        setLastNonClickMouseEvent(System.currentTimeMillis(), "EVENT_focusGained");
                        eventComingFromMouse = false;
                    }
                } else {
                    if (selectComment == null)
                        return true;
                }
            case 1:
            case 6: // mouse pressed
                // Only a real press reaches this block. Focus is moved later to the next focusable
                // component of the clicked element, unless that component already has focus or the
                // window's focus owner is inside the clicked component. The row is marked so the
                // focus event this causes is ignored once in case 3.
                if (selectComment == null) {
                    // forward focus to the next focusable component of the clicked element
                    Component c = elementStack.get(0).getComponent();
                    final Component fc = CCFocusSetter.findNextFocusableComponent(c, m_container);
                    m_ignoreNextFocusEventOnRow = fgr;
                    CCSwingUtil.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                if (fc == null)
                                    return;
                                if (fc.hasFocus())
                                    return;
                                Window w = CCSwingUtil.findWindowOfComponent(c);
                                Component currentFocus = w.getFocusOwner();
                                if (currentFocus != null
                                        && CCSwingUtil
                                                .checkIfComponentIsContainedInContainer(currentFocus,
                                                        c)) {
                                    return;
                                }
                                CCFocusSetter.requestFocusInWindow(fc, this);
                            } catch (Throwable ex) {
                            }
                        }
                    });
                }
                //
                if ((e instanceof MouseEvent) && !m_singleclickexecute
                        && ((MouseEvent) e).getClickCount() == 2) {
                    // A double click executes the row unless single-click execution is on. Header
                    // rows and rows past the data are excluded. Example: 1 header row and 5 data
                    // rows accept child indices 1 to 5 only.
                    if (fgr != null) {
                        int index = getChildren().indexOf(fgr);
                        if (index < m_numberofheaderrows)
                            return true;
                        if (index >= m_numberofheaderrows + m_disabledEOGContentRowIndex)
                            return true;
                        executeRow(fgr, elementStack, true);
                    }
                } else {
                    if (selectComment == null) {
                        m_lastClickEventWhen = System.currentTimeMillis(); // this is to be able later to identify long clicks
                        // After a "toggle" action the last non-click time is -1; it is set to this
                        // press's time, so the test below finds equal times and selection does not
                        // wait for the release.
                        if ((e instanceof MouseEvent) && (m_lastNonClickEventWhen < 0)) {
                            setLastNonClickMouseEvent(((MouseEvent) e).getWhen(),
                                    "EVENT_mousePressed");
                            eventComingFromMouse = true;
                        }
                        // A press whose time differs from the last action, key or focus event
                        // marks the selection as waiting for the mouse release, and focus events
                        // are ignored until then.
                        if ((e instanceof MouseEvent)
                                && (m_lastNonClickEventWhen != ((MouseEvent) e).getWhen())) {
                            waitForMouseReleased = true;
                            m_justWaitingForMouseReleased = true;
                        }
                        selectComment = "mousePressed";
                    }
                    //
                    if (fgr != null) {
                        int index = getChildren().indexOf(fgr);
                        if (index < m_numberofheaderrows)
                            return true;
                        if (index >= m_numberofheaderrows + m_disabledEOGContentRowIndex)
                            return true;
                        //===================================================================
                        // check if a child of found row column avoids handling of the selection
                        //===================================================================
                        for (int i = elementStack.size() - 1; i >= 0; i--) {
                            if (elementStack.get(i).getAvoidselectionBoolean()) {
                                CLog.L.log(CLog.LL_INF,
                                        "No grid selection because sub element is avoiding selection");
                                return true;
                            }
                        }
                        //===================================================================
                        // process the selection
                        //===================================================================
                        if (selectComment == null)
                            selectComment = "focusGained";
                        selectRow(fgr, elementStack, waitForMouseReleased, eventComingFromMouse,
                                selectComment);
                        //===================================================================
                        // depending on single-click-execution switch, we execute the row immediately!
                        //===================================================================
                        if ((e instanceof MouseEvent) && m_singleclickexecute
                                && ((MouseEvent) e).getClickCount() == 1
                                && ((MouseEvent) e).getButton() == MouseEvent.BUTTON1) {
                            // Single-click execution only reacts to a first click with the left
                            // button, and it runs after the selection has been sent.
                            executeRow(fgr, elementStack, eventComingFromMouse);
                        }
                    }
                }
                break;
            // Selection on release only matters for multiselect with the left button. Ending the
            // wait here lets focus events select rows again.
            case 2: // mouse released
                m_justWaitingForMouseReleased = false; // the wait for the mouse release ends here
                if (m_multiselect == false || ((MouseEvent) e).getButton() != MouseEvent.BUTTON1) {
                    break;
                }
                o = elementStack.lastElement();
                if (o instanceof FIXGRIDROWElement) {
                    fgr = (FIXGRIDROWElement) o;
                    int index = getChildren().indexOf(fgr);
                    if (index < m_numberofheaderrows) // exclude header rows from selection
                        return true;
                    if (index >= m_numberofheaderrows + m_disabledEOGContentRowIndex) // exclude inactive rows that are below last row
                        return true;
                    //===================================================================
                    // check if a child of found row column avoids handling of the selection
                    //===================================================================
                    for (int i = elementStack.size() - 1; i >= 0; i--) {
                        if (elementStack.get(i).getAvoidselectionBoolean()) {
                            CLog.L.log(CLog.LL_INF,
                                    "No grid selection because sub element is avoiding selection");
                            return true;
                        }
                    }
                    //===================================================================
                    // process the selection
                    //===================================================================

                    selectRow(fgr, elementStack, false, true, "mouseReleased");

                }
                // In multiclick mode a press held longer than 300 ms is turned into a range
                // selection. Example: release 450 ms after the press gives a duration over 300, so
                // shift is simulated, the row is made the waiting row so selectRow goes ahead, and
                // rowshiftselect is sent; shift is reset in finally even if selection fails.
                long clickDuration = System.currentTimeMillis() - m_lastClickEventWhen;
                if (clickDuration > 300 && m_multiselectmode == MULTISELECTMODE_MULTICLICKS) {
                    System.out.println("PROCESSING LONG SELECTION");
                    System.out.println("PROCESSING LONG SELECTION");
                    System.out.println("PROCESSING LONG SELECTION");
                    System.out.println("PROCESSING LONG SELECTION");
                    System.out.println("PROCESSING LONG SELECTION");
                    GlobalEventHandler.setShiftKeyIsPressed(true);
                    try {
                        m_rowWaitingForMouseRelease = fgr;
                        selectRow(fgr, elementStack, false, true, "mouseReleased");
                    } catch (Throwable ex) {
                    } finally {
                        GlobalEventHandler.setShiftKeyIsPressed(false);
                    }
                }
                break;
            case 5: // dirty
                // Only dirty events from elements inside the grid mark the content dirty; the
                // grid's own dirty state does not count.
                if (elementStack.get(0) != m_this) { // only when inner content is getting dirty this is relevant here
                    m_innerContentGotDirty = true;
                }
                break;
            // Header rows and rows past the data ignore keys; other key presses are handled by
            // reactOnKeyPressedInRow, whose result is returned.
            case 7: // key pressed
                if (m_avoidScrollPaneScrollingKeyListener != null)
                    m_avoidScrollPaneScrollingKeyListener.keyPressed((KeyEvent) e);
                //===================================================================
                // header rows and rows below the end of the data do not react on keys
                //===================================================================
                o = elementStack.lastElement();
                if (o instanceof FIXGRIDROWElement) {
                    fgr = (FIXGRIDROWElement) o;
                    int index = getChildren().indexOf(fgr);
                    if (index < m_numberofheaderrows)
                        return true;
                    if (index >= m_numberofheaderrows + m_disabledEOGContentRowIndex)
                        return true;
                }
                return reactOnKeyPressedInRow(e, elementStack);
            // Rollover is shown only on enabled grids and only on content rows with data; mouse
            // exit below ends it under the same guards.
            case 10: // mouse entered
                if (!getEnabledBoolean())
                    return true;
                if (fgr != null) {
                    int index = getChildren().indexOf(fgr);
                    if (index < m_numberofheaderrows)
                        return true;
                    if (index >= m_numberofheaderrows + m_disabledEOGContentRowIndex)
                        return true;
                    fgr.rolloverStart();
                }
                break;
            case 11: // mouse exited
                if (!getEnabledBoolean())
                    return true;
                if (fgr != null) {
                    int index = getChildren().indexOf(fgr);
                    if (index < m_numberofheaderrows)
                        return true;
                    if (index >= m_numberofheaderrows + m_disabledEOGContentRowIndex)
                        return true;
                    fgr.rolloverEnd();
                }
                break;
        }
        return true;

    }

    /**
     * Walks up from the component until the grid container, reporting hidden when any level's
     * right edge lies left of its parent's origin. Example: x = -120 and width 100 give -20, so
     * the component is hidden. Reaching a null parent means not hidden.
     */
    private boolean checkIfComponentIsHidden(Component comp)
    {
        if (comp.getLocation().x + comp.getSize().width < 0)
            return true;
        if (comp.getParent() == null)
            return false;
        if (comp.getParent() instanceof FlexGridContainer)
            return false;
        return checkIfComponentIsHidden(comp.getParent());

    }

    /**
     * The event is always passed on to the global handler first. Apart from the row-execute
     * hotkey, keys with AltGraph or Control, or with Shift outside multiselect, are dropped; plain
     * Alt is not checked. Only the hotkey, Up, Down, Page Up and Page Down are handled, and every
     * other key returns true without action.
     */
    private boolean reactOnKeyPressedInRow(AWTEvent e, java.util.Stack<PageElement> elementStack) {
        //===================================================================
        // Modifier keys: blocking all modifier keys except alt (except execute hotkey)
        //===================================================================
        KeyEvent ke = (KeyEvent) e;
        GlobalEventHandler.explicitlyPassEvent(e);
        if (ke.getKeyCode() != m_rowexecutehotkey.m_keyCode) {
            if (ke.isAltGraphDown()) {
                return true;
            }
            if (ke.isControlDown()) {
                return true;
            }
            if (ke.isShiftDown() && m_multiselect == false) {
                return true;
            }
        }
        //===================================================================
        // Key handling
        //===================================================================
        int keyCode = ke.getKeyCode();
        if (keyCode == m_rowexecutehotkey.m_keyCode || keyCode == KeyEvent.VK_UP
                || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_PAGE_UP
                || keyCode == KeyEvent.VK_PAGE_DOWN) {

            Object o = elementStack.get(elementStack.size() - 1);
            if (o instanceof FIXGRIDElement) {
                //===================================================================
                // event coming directly from the grid container with a remembered focus
                // position => scroll to the row of that position
                //===================================================================
                if (ke.getSource() == m_container && m_lastValidfocusIndexInfoToBeApplied != null
                        && (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)) {
                    executeScroll(m_lastValidfocusIndexInfoToBeApplied.i_rowIndex);
                    return false;
                } else {
                    //===================================================================
                    // unless the event is coming from a JScrollBar, focus is moved to the first cell of the first row
                    //===================================================================
                    if (!(ke.getSource() instanceof JScrollBar)) {
                        FIXGRIDROWElement nfgr = (FIXGRIDROWElement) getChildren().get(
                                m_numberofheaderrows);
                        PageElementColumn ncol = (PageElementColumn) nfgr.getChildren().get(0);
                        CCFocusSetter.requestFocus(ncol.getComponent(), this
                                + "// o instanceof FIXGRIDElement");
                    }
                }
            } else if (o instanceof FIXGRIDROWElement) // then the code below can be used to determine the next row
            {
                FIXGRIDROWElement fgr = (FIXGRIDROWElement) o;
                // The column is the stack element just below the row, matching
                // calculateColumnIndex.
                PageElementColumn col = (PageElementColumn) elementStack.get(elementStack.size() - 2);
                int indexFGR = getChildren().indexOf(fgr);
                int indexCOL = fgr.getChildren().indexOf(col);
                int newFocusedRowIndex = indexFGR;
                boolean withRowShiftSelect = false;
                if (m_multiselect == true && ke.isShiftDown())
                    withRowShiftSelect = true;
                // After the execute hotkey, newFocusedRowIndex is still the current row, so the
                // code further down refocuses a cell of the same row.
                if (ke.getKeyCode() == m_rowexecutehotkey.m_keyCode) {
                    executeRow(fgr, elementStack, false);
                } else {
                    // Page Up asks the server to move back by the shown row count minus 2.
                    // Example: 12 shown rows send "move(-10,false)". Nothing is sent at the top,
                    // when scrolling is off, or when server calls are vetoed.
                    if (keyCode == KeyEvent.VK_PAGE_UP) {
                        if (!m_scrollingenabled) // if scrolling is disabled then we do nothing here
                            return false;
                        if (!getPage().checkCallServerCanBeExecuted()) // is someone blocking the use of callServer?
                            return false;
                        if (m_sbvalue == 0)
                            return false; // not more room to scroll => do nothing
                        getPage().callServer(
                                elementStack.firstElement(),
                                getId() + ".action",
                                "move(-" + (m_hideFromContentRowIndex - 2) + "," + withRowShiftSelect
                                        + ")");
                        getPage().callSelectAllInCurrentlyFocussedPageElementDelayed();
                        return false;
                    } else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                        if (!m_scrollingenabled) // if scrolling is disabled then we do nothing here
                            return false;
                        if (!getPage().checkCallServerCanBeExecuted()) // is someone blocking the use of callServer?
                            return false;
                        if ((m_sbvalue + m_scrollingArea.getSbVisibleAmount()) >= m_sbmaximum)
                            return false; // not more room to scroll => do nothing
                        getPage().callServer(
                                elementStack.firstElement(),
                                getId() + ".action",
                                "move(" + (m_hideFromContentRowIndex - 2) + "," + withRowShiftSelect
                                        + ")");
                        getPage().callSelectAllInCurrentlyFocussedPageElementDelayed();
                        return false;
                    } else if (keyCode == KeyEvent.VK_UP) {
                        CLog.L.log(CLog.LL_INF, "VK_UP was pressed");
                        if (!getPage().checkCallServerCanBeExecuted()) // is someone blocking the use of callServer?
                            return false;
                        newFocusedRowIndex -= 1; // go to previous row
                        if (newFocusedRowIndex < m_numberofheaderrows) {
                            if (!m_scrollingenabled) // if scrolling is disabled then we do nothing here
                                return false;
                            if (m_sbvalue != 0) // if indeed there is room for scrolling back
                            {
                                getPage().callServer(elementStack.firstElement(),
                                        getId() + ".action",
                                        "move(-1," + withRowShiftSelect + ")");
                                getPage().callSelectAllInCurrentlyFocussedPageElementDelayed();
                            } else if (m_sbvalue == 0) {
                                getPage().callServerWhenPossible(elementStack.firstElement(),
                                        getId() + ".action", "gridfirstlineup()", null);
                                return false;
                            }
                            return false;
                        }
                    } else if (keyCode == KeyEvent.VK_DOWN) {
                        CLog.L.log(CLog.LL_INF, "VK_DOWN was pressed " + ke.isShiftDown() + "/"
                                + GlobalEventHandler.getShiftKeyIsPressed());
                        if (!getPage().checkCallServerCanBeExecuted()) // is someone blocking the use of callServer?
                            return false;
                        newFocusedRowIndex += 1; // go to next row
                        if ((newFocusedRowIndex - m_numberofheaderrows) >= m_hideFromContentRowIndex) {
                            if (!m_scrollingenabled) // if scrolling is disabled then we do nothing here
                                return false;
                            if ((m_sbvalue + m_lastClientVisibleAmount) >= m_sbmaximum) {
                                if ((newFocusedRowIndex - m_numberofheaderrows) == (m_hideFromContentRowIndex)) {
                                    getPage().callServerWhenPossible(elementStack.firstElement(),
                                            getId() + ".action", "gridlastlinedown()", null);
                                }
                                return false;
                            } else {
                                CLog
                                        .L.log(CLog.LL_INF,
                                                "Selection of next item is sent to server");
                                // if indeed there is room for scrolling forward
                                getPage().callServer(
                                        elementStack.firstElement(),
                                        getId() + ".action",
                                        "move(1," + withRowShiftSelect + ")");
                                getPage().callSelectAllInCurrentlyFocussedPageElementDelayed();
                                return false;
                            }
                        }
                    }
                }
                CLog.L.log(CLog.LL_INF, "Moving focus into the selected row");
                FIXGRIDROWElement nfgr = (FIXGRIDROWElement) getChildren().get(newFocusedRowIndex);
                PageElementColumn ncol = (PageElementColumn) nfgr.getChildren().get(indexCOL);
                // The target cell is found by the screen x of the key's source component plus 5
                // pixels, so focus stays in the same visual column even when the rows span cells
                // differently; if nothing is found there, the same column index is used.
                Component nextComponent = nfgr.findComponentAtXPosition(ke.getComponent().getLocationOnScreen().x + 5);
                if (nextComponent == null)
                    nextComponent = ncol.getComponent();
                CCFocusSetter.requestFocusInComponentOrSubcomponent(nextComponent, this
                        + "// instanceof FIXGRIDROWElement");
                try {
                    //
                    // the focus moved to the cell of the next row => a key release is passed
                    // to the cell's element, so that the selection follows the focus
                    //
                    final KeyEvent ake = new KeyEvent(nextComponent, KeyEvent.KEY_RELEASED,
                            System.currentTimeMillis(), ke.getModifiers(), ke.getKeyCode(),
                            ke.getKeyChar());
                    CCSwingUtil.invokeLater(new RowPreselectRunnable(ncol, ake));
                } catch (Throwable ex) {
                }

            }
            return true;
        }
        return true;
    }

    /**
     * Carries the target column and the synthetic key event into a later run on the Swing event
     * queue, where it is delivered as event 8.
     */
    class RowPreselectRunnable implements Runnable {

        PageElementColumn i_ncol;
        KeyEvent i_keyEvent;

        public RowPreselectRunnable(PageElementColumn ncol, KeyEvent keyEvent) {
            i_ncol = ncol;
            i_keyEvent = keyEvent;
        }

        public void run() {
            i_ncol.throwEvent(i_keyEvent, 8);
        }
    }

    /**
     * Sent to the server on every call as columnindexoflastselection; -1 when the column could not
     * be determined.
     */
    int m_columnIndexOfLastSelection = -1; // column index of the last row selection

    /**
     * The column is the stack element just below the row. A row at stack index 0 or absent from
     * the stack makes get fail, and the failure gives -1.
     */
    private int calculateColumnIndex(FIXGRIDROWElement fgr, java.util.Stack<PageElement> elementStack) {
        try {
            int thisIndex = elementStack.indexOf(fgr);
            PageElement columnPE = elementStack.get(thisIndex - 1);
            return fgr.getChildren().indexOf(columnPE);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Builds the parameter suffix "column,alt,shift,control,button", for example
     * "3,false,true,false,1" for a left click with shift on column 3, or -1 as the button for
     * keyboard and focus events. The row index sent is relative to the first content row, not an
     * absolute data index.
     */
    private void selectRow(FIXGRIDROWElement fgr, java.util.Stack<PageElement> elementStack,
            boolean waitForMouseReleased, boolean eventComingFromMouse, String comment) {

        //===================================================================
        // find column index of element stack
        //===================================================================
        m_columnIndexOfLastSelection = calculateColumnIndex(fgr, elementStack);
        CLog.L.log(CLog.LL_INF, "selectRow: called, index of fgr: " + fgr.getIndex());
        CLog.L.log(CLog.LL_INF, "selectRow: waitForMouseReleased: " + waitForMouseReleased);
        CLog.L.log(CLog.LL_INF, "selectRow: comment: " + comment);
        // Disabled grids neither draw nor send any selection.
        if (!getEnabledBoolean()) {
            CLog.L.log(CLog.LL_INF, "selectRow: grid is disabled => no selection passed");
            return; // disabled grid => no selection 
        }
        //===================================================================
        // Check if there is any call server vetoing that hinders us from selecting a row now
        //===================================================================
        CLog.L.log(CLog.LL_INF, "Checking if call someone is vetoing call server");
        // When another element vetoes server calls, the selection is not even drawn, so the
        // display does not get ahead of the server.
        if (!getPage().checkCallServerCanBeExecuted()) {
            CLog.L.log(CLog.LL_INF, "selectRow: call server is vetoed ==> no follow on activity from this selection point of view");
            return;
        } else {
            CLog.L.log(CLog.LL_INF, "selectRow: call server is NOT vetoed");
        }
        //===================================================================
        // single select: row already selected => nothing to do, unless alt is
        //   pressed with the mouse or the row is reselectable by mouse
        //===================================================================
        boolean altkeyPressedAndRelevant = GlobalEventHandler.getAltKeyIsPressed();
        // Alt only allows reselection for mouse events.
        if (!eventComingFromMouse) {
            altkeyPressedAndRelevant = false;
        }
        // A single-select row counts as already selected when the server state says so, or, with
        // round-trip avoidance on, when it is already drawn selected, because then selection is
        // drawn before the server confirms it. A reselectable row is still processed again when
        // the click comes from the mouse.
        if (m_multiselect == false
                && altkeyPressedAndRelevant == false
                && ((m_avoidroundtrips == AVOIDROUNDTRIPS_OFF && fgr.getIsSelected()) || (m_avoidroundtrips != AVOIDROUNDTRIPS_OFF && fgr
                        .getIsDrawnAsSelected()))
                && (!m_reselectable || (m_reselectable && !eventComingFromMouse))) {
            CLog.L.log(CLog.LL_INF, "selectRow: already selected, fgr.getIsSelected() = "
                    + fgr.getIsSelected());
            CLog.L.log(CLog.LL_INF, "selectRow: already selected, fgr.getIsDrawnAsSelected() = "
                    + fgr.getIsDrawnAsSelected());
            CLog.L.log(CLog.LL_INF, "selectRow: already selected ==> no selection processing required");
            return; // already selected            
        }
        //===================================================================
        // alt + selection for cell selection switches do not apply if no cell selection is active!
        //===================================================================
        boolean altKeyPressedAndRelevant = false;
        // A separate flag, spelled with a capital K, sent to the server and deciding the
        // round-trip path: Alt counts here only when cell selection is on.
        if (GlobalEventHandler.getAltKeyIsPressed() && m_cellselection) {
            altKeyPressedAndRelevant = true;
        }
        //===================================================================
        // multiclick mode: mouse clicks without shift are passed as if control
        //   was pressed - control is simulated only while building the parameters
        //===================================================================
        if (m_multiselect && m_multiselectmode == MULTISELECTMODE_MULTICLICKS
                && eventComingFromMouse == true && !GlobalEventHandler.getShiftKeyIsPressed()) {
            // In multiclick mode a plain mouse click is reported as a control selection. Control
            // is set only while the suffix is built and reset at once, because the same condition
            // is checked again below with the shift state unchanged.
            GlobalEventHandler.setControlKeyIsPressed(true);
        }
        String eventParamsSuffix = m_columnIndexOfLastSelection + "," + altKeyPressedAndRelevant
                + "," + GlobalEventHandler.getShiftKeyIsPressed() + ","
                + GlobalEventHandler.getControlKeyIsPressed();
        if (m_multiselect && m_multiselectmode == MULTISELECTMODE_MULTICLICKS
                && eventComingFromMouse == true && !GlobalEventHandler.getShiftKeyIsPressed()) {
            GlobalEventHandler.setControlKeyIsPressed(false);
        }
        if (eventComingFromMouse) {
            int button = GlobalEventHandler.getLastClickButton();
            eventParamsSuffix = eventParamsSuffix + "," + button;
        } else {
            eventParamsSuffix = eventParamsSuffix + "," + -1;
        }
        // Equivalent to "waiting for release or not from the mouse": keyboard, focus and deferred
        // mouse selections are drawn at once.
        if (waitForMouseReleased || (!waitForMouseReleased && !eventComingFromMouse)) {
            fgr.drawSelectColors();
        }
        // Example: with 2 header rows, child index 5 gives content index 3.
        int index = getChildren().indexOf(fgr) - m_numberofheaderrows;
        CLog.L.log(CLog.LL_INF, "selectRow: index is " + index);
        CLog.L
                .log(CLog.LL_INF, "selectRow: index is "
                        + FocusManager.getCurrentManager().getFocusOwner());
        if (m_multiselect) {
            //===================================================================
            // mouse event not waiting for a release: only a row that is waiting
            // for the mouse release is processed now
            //===================================================================
            if (!waitForMouseReleased && eventComingFromMouse) {
                // Mouse selection without a pending wait only goes ahead when a row is waiting for
                // release, and that row is consumed. Because the event comes from the mouse, the
                // plain-select test reduces to the mode not being multiclick; plain selections are
                // registered as dirty and sent as actionbefore, shift sends rowshiftselect, and
                // everything else rowcontrolselect.
                if (m_rowWaitingForMouseRelease == null)
                    return;
                m_rowWaitingForMouseRelease = null;
                if (GlobalEventHandler.getShiftKeyIsPressed()) {
                    getPage().callServer(elementStack.firstElement(), getId() + ".action",
                            "rowshiftselect(" + index + "," + eventParamsSuffix + ")");
                } else if (!GlobalEventHandler.getControlKeyIsPressed()
                        && (m_multiselectmode != MULTISELECTMODE_MULTICLICKS || !eventComingFromMouse)) {
                    if (m_lastSelectedFGR == fgr && !eventComingFromMouse)
                        return;
                    // successive clicks onto the same row do not select again
                    if (m_lastSelectedFGR == fgr && eventComingFromMouse == true
                            && m_multiselectmode == MULTISELECTMODE_CTRLCLICK && !m_reselectable)
                        return;
                    if (m_lastSelectedFGR != null && m_lastSelectedFGR != fgr)
                        m_lastSelectedFGR.drawDeselectColors();
                    String callId = getId() + ".actionbefore";
                    String callValue = "rowselect(" + index + "," + eventParamsSuffix + ")";
                    registerDirtyInformation(callId, callValue);
                    getPage().callServer(elementStack.firstElement(), callId, callValue);
                } else {
                    getPage().callServer(elementStack.firstElement(), getId() + ".action",
                            "rowcontrolselect(" + index + "," + eventParamsSuffix + ")");
                }
            } else {
                // Pressing an already selected row defers the selection: the row waits, and the
                // mouse-release handler calls selectRow for it.
                if (fgr.getIsSelected() && eventComingFromMouse) // click onto an already selected row
                //   => the selection is processed at mouse release
                {
                    m_rowWaitingForMouseRelease = fgr;
                    CLog.L
                            .log(CLog.LL_INF,
                                    "Seleciton is processed later at mouseRelease point of time");
                    return;
                }
                m_rowWaitingForMouseRelease = null;
                if (GlobalEventHandler.getShiftKeyIsPressed()) {
                    getPage().callServerWhenPossible(elementStack.firstElement(),
                            getId() + ".action",
                            "rowshiftselect(" + index + "," + eventParamsSuffix + ")", null);
                } else if (!GlobalEventHandler.getControlKeyIsPressed()
                        && (m_multiselectmode != MULTISELECTMODE_MULTICLICKS || !eventComingFromMouse)) {
                    // Case: normal select
                    //     => all rows other than this row are drawn as deselected
                    if (m_lastSelectedFGR == fgr && !eventComingFromMouse)
                        return;
                    // successive clicks onto the same row do not select again
                    if (m_lastSelectedFGR == fgr && eventComingFromMouse == true
                            && m_multiselectmode == MULTISELECTMODE_CTRLCLICK && !m_reselectable)
                        return;
                    if (m_lastSelectedFGR != null && m_lastSelectedFGR != fgr)
                        m_lastSelectedFGR.drawDeselectColors();
                    // Plain selection repaints every row so only the chosen one looks selected
                    // before the server answers.
                    for (Iterator<PageElement> i = getChildren().iterator(); i.hasNext();) {
                        PageElement child = i.next();
                        if (child instanceof FIXGRIDROWElement) {
                            FIXGRIDROWElement cfgr = (FIXGRIDROWElement) child;
                            if (cfgr == fgr)
                                cfgr.drawSelectColors();
                            else
                                cfgr.drawDeselectColors();
                        }
                    }
                    String callId = getId() + ".actionbefore";
                    String callValue = "rowselect(" + index + "," + eventParamsSuffix + ")";
                    // With round-trip avoidance the selection is registered as dirty and sent with
                    // the next round trip. In ROWCHANGE mode a change of row also queues a check
                    // that calls the server right away if inner content became dirty before that
                    // check runs.
                    if (m_avoidroundtrips != AVOIDROUNDTRIPS_OFF && !altKeyPressedAndRelevant) {
                        registerDirtyInformation(callId, callValue);
                        getPage().callServerWithNextRoundTrip(callId, callValue);
                        if (m_avoidroundtrips == AVOIDROUNDTRIPS_ROWCHANGE
                                && fgr != m_lastSelectedFGR) {
                            CCSwingUtil.invokeLater(new CallServerRunnerIfContentDirty(elementStack
                                    .firstElement(), callId, callValue));
                        }
                    } else {
                        registerDirtyInformation(callId, callValue);
                        getPage().callServer(elementStack.firstElement(), callId, callValue);
                    }
                } else {
                    getPage().callServerWhenPossible(elementStack.firstElement(),
                            getId() + ".action",
                            "rowcontrolselect(" + index + "," + eventParamsSuffix + ")", null);
                }
            }
        } else {
            // Single select clears the previously selected row and every row drawn as selected,
            // then draws the new row. Here ROWCHANGE queues the dirty-content check without
            // comparing with the previous row.
            if (m_lastSelectedFGR != null)
            {
                m_lastSelectedFGR.deselect();
            }
            drawDeselectColorsForAllItems();
            fgr.drawSelectColors();

            String callId = getId() + ".actionbefore";
            String callValue = "rowselect(" + index + "," + eventParamsSuffix + ")";
            if (m_avoidroundtrips != AVOIDROUNDTRIPS_OFF && !altKeyPressedAndRelevant) {
                registerDirtyInformation(callId, callValue);
                getPage().callServerWithNextRoundTrip(callId, callValue);
                if (m_avoidroundtrips == AVOIDROUNDTRIPS_ROWCHANGE) {
                    CCSwingUtil.invokeLater(new CallServerRunnerIfContentDirty(elementStack
                            .firstElement(), callId, callValue));
                }
            } else {
                registerDirtyInformation(callId, callValue);
                getPage().callServer(elementStack.firstElement(), callId, callValue);
            }
        }

        // Recorded even when the server call is only queued, so repeated clicks on the same row
        // can be recognised.
        m_lastSelectedFGR = fgr;

    }

    /**
     * Runs later on the Swing event queue and reads m_innerContentGotDirty then, not when it is
     * created, so dirtiness arising in between triggers the call.
     */
    class CallServerRunnerIfContentDirty implements Runnable {

        PageElement i_pageElement;
        String i_callId;
        String i_callValue;

        public CallServerRunnerIfContentDirty(PageElement pageElement, String callId, String callValue) {
            i_pageElement = pageElement;
            i_callId = callId;
            i_callValue = callValue;
        }

        public void run() {
            if (m_innerContentGotDirty)
            {
                getPage().callServer(i_pageElement, i_callId, i_callValue);
            }
        }
    }

    /**
     * Only rows currently drawn as selected are repainted.
     */
    private void drawDeselectColorsForAllItems() {
        for (Iterator<PageElement> iter = getChildren().iterator(); iter.hasNext();) {
            Object o = iter.next();
            if (o instanceof FIXGRIDROWElement) {
                FIXGRIDROWElement ifgr = (FIXGRIDROWElement) o;
                if (ifgr.isDrawnAsSelected()) {
                    ifgr.drawDeselectColors();
                }
            }
        }
    }

    /**
     * Sends rowexecute with the content-relative row index and the same suffix layout as
     * selectRow, but with the raw Alt state. Example: keyboard execution of the fifth content row
     * in column 2 sends "rowexecute(4,2,false,false,false,-1)". Disabled grids do nothing.
     */
    private void executeRow(FIXGRIDROWElement fgr, java.util.Stack<PageElement> elementStack,
            boolean eventComingFromMouse) {
        if (!getEnabledBoolean()) {
            return; // disabled grid=> no execute
        }
        int index = getChildren().indexOf(fgr) - m_numberofheaderrows;
        int columnIndex = calculateColumnIndex(fgr, elementStack);
        CLog.L.log(CLog.LL_INF, "!!!!! Row execute is triggered");
        String eventParamsSuffix = columnIndex + "," + GlobalEventHandler.getAltKeyIsPressed() + ","
                + GlobalEventHandler.getShiftKeyIsPressed() + ","
                + GlobalEventHandler.getControlKeyIsPressed();
        if (eventComingFromMouse) {
            int button = GlobalEventHandler.getLastClickButton();
            eventParamsSuffix = eventParamsSuffix + "," + button;
        } else {
            eventParamsSuffix = eventParamsSuffix + "," + -1;
        }
        getPage().callServerWhenPossible(
                elementStack.firstElement(),
                getId() + ".action",
                "rowexecute(" + index + "," + eventParamsSuffix
                        + ")", null);
    }

    @Override
    protected boolean checkIfToIgnoreHotkey(KeyEvent event) {
        // The row-execute key is reported as one to ignore, on top of what the superclass reports,
        // so the grid's own key handling receives it.
        if (m_rowexecutehotkey.m_keyCode == event.getKeyCode()) {
            return true;
        }
        return super.checkIfToIgnoreHotkey(event);
    }

    /**
     * Computes the target first row and sends it through executeScroll, returning early when it is
     * unchanged or out of range. Example for scrollPageDown: value 20, visible 10, maximum 35
     * gives 30, and 30 + 10 > 35 lowers it to 25. Example for scrollLineDown: value 25 gives 26 +
     * 10 > 35, so nothing is sent. The horizontal commands set the Swing scrollbar directly, whose
     * model keeps the value inside its range.
     */
    public void executeFixgridCommand(String command) {
        //===================================================================
        // executes a command on the fixgrid (e.g. to scroll up or down one line)
        //===================================================================
        int currentSbvalue = m_sbvalue;
        if ("scrollLineUp".equals(command)) {
            int newValue = m_sbvalue - 1;
            if (newValue < 0)
                return;
            if (!executeScroll(newValue))
                return;
        } else if ("scrollLineDown".equals(command)) {
            int newValue = m_sbvalue + 1;
            if ((newValue + m_scrollingArea.getSbVisibleAmount()) > m_sbmaximum)
                return;
            if (newValue == currentSbvalue)
                return;
            if (!executeScroll(newValue))
                return;
        } else if ("scrollPageUp".equals(command)) {
            int newValue = m_sbvalue - m_scrollingArea.getSbVisibleAmount();
            if (newValue < 0) {
                newValue = 0;
            }
            if (newValue == currentSbvalue)
                return;
            if (!executeScroll(newValue))
                return;
        } else if ("scrollPageDown".equals(command)) {
            int newValue = m_sbvalue + m_scrollingArea.getSbVisibleAmount();
            if ((newValue + m_scrollingArea.getSbVisibleAmount()) > m_sbmaximum) {
                newValue = m_sbmaximum - m_scrollingArea.getSbVisibleAmount();
            }
            if (newValue < 0)
                return;
            if (newValue == currentSbvalue)
                return;
            if (!executeScroll(newValue))
                return;
        } else if ("scrollToBegin".equals(command)) {
            int newValue = 0;
            if (newValue == currentSbvalue)
                return;
            if (!executeScroll(newValue))
                return;
        } else if ("scrollToEnd".equals(command)) {
            int newValue = m_sbmaximum - m_scrollingArea.getSbVisibleAmount();
            if (newValue < 0) {
                newValue = 0;
            }
            if (newValue == currentSbvalue)
                return;
            if (!executeScroll(newValue))
                return;
        } else if ("scrollPageRight".equals(command)) {
            JScrollPane sp = getHorizontalScrollPane();
            if (sp != null) {
                int currentValue = sp.getHorizontalScrollBar().getValue();
                int deltaValue = sp.getHorizontalScrollBar().getVisibleAmount();
                sp.getHorizontalScrollBar().setValue(currentValue + deltaValue);
            }
        } else if ("scrollPageLeft".equals(command)) {
            JScrollPane sp = getHorizontalScrollPane();
            if (sp != null) {
                int currentValue = sp.getHorizontalScrollBar().getValue();
                int deltaValue = sp.getHorizontalScrollBar().getVisibleAmount();
                int newValue = currentValue - deltaValue;
                if (newValue < 0) {
                    newValue = 0;
                }
                sp.getHorizontalScrollBar().setValue(newValue);
            }
        }
    }

    @Override
    public void invalidateLayoutSizeBuffer() {
        m_container.getLayout().invalidateSizeBuffer();
    }

    /**
     * Null when the scrolling area's pane is not a JScrollPane; the horizontal commands then do
     * nothing.
     */
    public JScrollPane getHorizontalScrollPane() {
        JComponent scrollPane = m_scrollingArea.getScrollPane();
        if (scrollPane instanceof JScrollPane) {
            return (JScrollPane) scrollPane;
        }
        return null;
    }

    /**
     * Scrolls the server window by rows. A notch arriving within 300 ms of the previous one counts
     * as 3 rows, otherwise 1; example: rotation 2 on a quick turn gives 6. The target is clamped
     * to the range from 0 to maximum minus visible, with the lower bound checked last so it wins.
     * At either end the wheel event is passed to the next outer scroll pane, as it is when
     * scrolling is disabled.
     */
    public class MyMouseWheelListener extends DefaultMouseWheelListener {
        //
        // with mouse wheel we scroll one line - when operated continuously, we scroll three lines per notch
        //
        long i_lastWheelEvent = 0;

        public void mouseWheelMoved(MouseWheelEvent e) {
            if (m_scrollingenabled) {
                long now = System.currentTimeMillis();
                int notches = e.getWheelRotation() * 3;
                if ((now - i_lastWheelEvent) > 300)
                    notches = e.getWheelRotation() * 1;
                i_lastWheelEvent = now;
                int newSbvalue = m_sbvalue + notches;
                if (newSbvalue >= (m_sbmaximum - m_scrollingArea.getSbVisibleAmount()))
                    newSbvalue = (m_sbmaximum - m_scrollingArea.getSbVisibleAmount());
                if (newSbvalue < 0)
                    newSbvalue = 0;
                if (newSbvalue == m_sbvalue) {
                    // grid is at min or max => pass the wheel event on to the next outer scroll pane
                    CCScrollPane.dispatcheEventCloneToNextScrollPane(getComponent(), e);
                    return;
                }
                executeScroll(newSbvalue);
            } else {
                CCScrollPane.dispatcheEventCloneToNextScrollPane(getComponent(), e);
            }
        }
    }

    /**
     * Acts only when the index lies inside the delivered rows but beyond the rows actually shown
     * because of an explicit height. The new first row puts the item on the last shown line.
     * Example: value 100, index 15, 12 shown rows give 100 + 15 - 12 + 1 = 104, so
     * "scroll(104,15)" is sent and the item lands at shown index 11. The index is reset so this
     * fires once.
     */
    private void ensureThatIndextobevisibleIsVisible() {
        if (m_indextobevisible <= 0)
            return; // not set
        if (m_indextobevisible >= m_sbvisibleamount)
            return;
        if (m_indextobevisible < m_overriddenSbvisibleamount)
            return; // is visible because within reduced visibility
        if (m_overriddenSbvisibleamount <= 0)
            return;
        //===================================================================
        // we have to move!
        //===================================================================
        CLog.L.log(CLog.LL_INF, "##############################################################");
        CLog.L.log(CLog.LL_INF, "########## item that should be visible is not visible!");
        CLog.L.log(CLog.LL_INF, "########## ...m_indextobevisible " + m_indextobevisible);
        CLog.L.log(CLog.LL_INF, "########## ...m_sbvisibleamount " + m_sbvisibleamount);
        CLog.L
                .log(CLog.LL_INF, "########## ...m_hideFromContentRowIndex "
                        + m_hideFromContentRowIndex);
        CLog.L.log(CLog.LL_INF, "########## ...m_overriddenSbvisibleamount "
                + m_overriddenSbvisibleamount);
        CLog.L.log(CLog.LL_INF, "##############################################################");
        int newSbvalue = m_sbvalue + (m_indextobevisible - m_overriddenSbvisibleamount + 1); // this then finally brings item on last line of visible amount!!!
        getPage().callServerWhenPossible(m_this, getId() + ".action",
                "scroll(" + newSbvalue + "," + m_indextobevisible + ")", null);
        m_indextobevisible = -1; // avoid that on later recalls

    }

    /**
     * Asks the layout how many of the available data rows fit and reports that count to the
     * server. With an explicit height the shown rows are the smaller of that count and the data
     * rows; without one every data row is shown. Shown rows are activated, the rest up to the
     * footers deactivated, and with explicit height the scrollbar's visible amount is reduced to
     * the shown count. Example: 14 fit, 20 delivered and 20 with data give rows 14 to 19
     * deactivated, override 14, base 20. Any exception is logged, not thrown.
     */
    private void disableNonVisibleControls() {
        //===================================================================
        // exceptions during recalculating of lines are logged, not passed
        // into upper layers
        //===================================================================
        try {
            m_container.getLayout().setNumberOfAvailableContentRows(m_disabledEOGContentRowIndex);
            int clientVisibleAmount = m_container.getLayout()
                    .calculateNumberOfContentRows(m_container);
            m_lastClientVisibleAmount = clientVisibleAmount;
            registerDirtyInformation(getId() + ".clientvisibleamount", "" + clientVisibleAmount,
                    false, false, null, false);
            if (getChildren().size() == 0)
                return;
            //===================================================================
            // we build now based on the AVAILABLE client visible amount
            //===================================================================
            if (getHeight() != null) {
                m_container.getLayout().layoutContainer(m_container);
                m_hideFromContentRowIndex = clientVisibleAmount;

                if (m_disabledEOGContentRowIndex < m_hideFromContentRowIndex) {
                    m_hideFromContentRowIndex = m_disabledEOGContentRowIndex;
                }
            } else {
                if (m_notifyPageWasCalledForThisRun == false)
                    m_container.getLayout().layoutContainer(m_container);
                // without explicit height, all rows up to the end of the data are shown
                m_hideFromContentRowIndex = m_disabledEOGContentRowIndex;
            }

            for (int i = 0; i < m_hideFromContentRowIndex; i++) {
                Object o = getChildren().get(m_numberofheaderrows + i); // +  is needed because there are header rows before
                if (o instanceof FIXGRIDROWElement) {
                    ((FIXGRIDROWElement) o).activate();
                }
            }
            //===================================================================
            // deactivate the rows below the shown area
            //===================================================================
            int countHiddenAfterDisplay = 0;
            for (int i = m_numberofheaderrows + m_hideFromContentRowIndex; i < getChildren().size()
                    - m_numberoffooterrows; i++) {
                Object o = getChildren().get(i);
                if (o instanceof FIXGRIDROWElement) {
                    ((FIXGRIDROWElement) o).deactivate();
                }
                if ((i < m_disabledEOGContentRowIndex) && m_disabledEOGContentRowIndex != Integer.MAX_VALUE) {
                    countHiddenAfterDisplay++;
                }
            }
            //===================================================================
            // with explicit height, the scrollbar's visible amount is reduced to the
            // rows that are actually shown
            //===================================================================
            if (getHeight() != null) {
                m_scrollingArea.updateSbVisibleAmount(m_hideFromContentRowIndex);
                m_overriddenSbvisibleamount = m_hideFromContentRowIndex;
                m_overriddenSbvisibleamountBase = m_sbvisibleamount;
            }
            //=================================================
            // adjust dynamic column widths
            //=================================================
            adjustWidthsAccordingToDynamicWidthSizing(true);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "", t);
        }
    }

    /**
     * Recording a non-click event ends any pending wait for a mouse release, which lets focus
     * events select rows again.
     */
    private void setLastNonClickMouseEvent(long l, String reason) {
        m_justWaitingForMouseReleased = false; // we reset this because now is the point of time where the wait ends!
        m_lastNonClickEventWhen = l;
    }

    /**
     * Reacts to viewport size changes: a resize can change how many rows fit, so shown rows, the
     * index to be visible and the values of visible columns are all recomputed.
     */
    class MyComponentListener extends DefaultComponentListener {
        public void componentResized(ComponentEvent e) {
            super.componentResized(e);
            //=======================================================================
            // we do an immediate change of visibility
            //=======================================================================
            disableNonVisibleControls();
            ensureThatIndextobevisibleIsVisible();
            //=================================================
            // reapply 
            //=================================================
            reapplyValuesToVisibleElements();
        }

        public void componentShown(ComponentEvent e) {
            super.componentShown(e);
            disableNonVisibleControls();
        }
    }

    /**
     * Horizontal scrolling uncovers other columns, so their values are reapplied.
     */
    class MyAdjustmentListener extends DefaultAdjustmentListener {
        public void adjustmentValueChanged(AdjustmentEvent e) {

            reapplyValuesToVisibleElements();
        }
    }

    /**
     * Visibility is only managed for wide grids. Example: 14 columns in the first row give false
     * and every column counts as visible; 15 or more give true.
     */
    private boolean checkIfVisibilityIsExplicitlyManaged() {
        // visibility is only managed explicitly for grids with many columns
        if (m_container.getLayout().getNumberOfColumnsOfFirstRow() < 15)
            return false;
        return true;
    }

    /**
     * Compares screen positions: a column is hidden when it lies fully left or right of the
     * scrolling area, or, with an explicit height, when its top is below the area's bottom.
     * Elements other than columns, grids not showing, narrow grids and any failure reading screen
     * positions all count as visible.
     */
    public boolean checkIfElementIsVisible(PageElement pageElement) {
        //===================================================================
        // to be visible then
        //   1. on screen
        //   2. in visible part of pane
        //===================================================================
        if (!(pageElement instanceof PageElementColumn)) // should not be called for other elements than columns
            return true;
        PageElementColumn pec = (PageElementColumn) pageElement;
        Component comp = pec.getComponent();
        //=================================================
        // check visibility from screen view
        //=================================================

        if (m_scrollingArea.isShowing()) {
            if (!checkIfVisibilityIsExplicitlyManaged()) // few columns => visibility not explicitly managed
            {
                return true;
            }
            //=================================================
            // go position wise
            //=================================================

            try {
                Point myPoint = m_scrollingArea.getLocationOnScreen();
                int myOutestRight = myPoint.x + m_scrollingArea.getWidth();
                Point compPoint = comp.getLocationOnScreen();
                if (compPoint.x >= myOutestRight)
                    return false; // my left is right of grid other end
                int compOutestRight = compPoint.x + comp.getWidth();
                if (compOutestRight < myPoint.x)
                    return false; // my right is left of grid beginning
                if (getHeight() == null)
                    return true; // then we don't have to cover top down as there is no scrolling
                int myOutestTop = myPoint.y + m_scrollingArea.getHeight();
                if (compPoint.y <= myOutestTop)
                    return true; // my top is not below scrolling area bottom
                return false;
            } catch (Throwable t) { // e.g. component not yet shown on screen
                return true;
            }

        } else
            return true;
    }

    /**
     * reapplies component data to the visible elements
     */
    private void reapplyValuesToVisibleElements() {
        // Narrow grids skip the reapply because every column counts as visible for them.
        if (!checkIfVisibilityIsExplicitlyManaged()) {
            //=====================================================
            // few columns => no explicit visibility management
            //=====================================================
            return;
        }
        reapplyComponentDataToVisibleElements();
    }

    /**
     * Lays the container out at once and resizes the content, but returns false so the computed
     * preferred sizes are not applied by the caller. Requests arriving while the page processes
     * XML are refused the same way.
     */
    @Override
    public boolean handleChangeOfControlSize(PageElement originator) {
        //
        // we do not want to get things resized while processing XML
        //
        if (getPage().isJustProcessingXML())
            return false;
        //
        // immediate layout and redraw
        //
        m_container.getLayout().layoutContainer(m_container, true);
        m_scrollingArea.sizeContent();
        //
        // we do not want to get our computed preferred sizes applied => we therefore return false
        // 
        return false;
    }

    //
    // column resize
    //
    public void updateWidth(int colIndex, int width) {
        // The layout's rendered widths are copied back as original widths with only the dragged
        // column changed, so the next layout does not rescale the user's widths. The result is
        // stored as modified widths and registered dirty, which also turns off dynamic width
        // sizing from then on.
        int widths[] = m_container.getLayout().getColumnWidths(); // this are all RENDERED sizes... in order to do the nextLayout computation based on the sizes user set with
        // drag and drop we have to forward the rendered widths to the layout, so that it then can omit "necessary rescaling"
        widths[colIndex] = width;
        m_container.getLayout().setOriginalColumnWidths(widths);
        //
        notifyChangeOfControlSize(this);
        //
        m_modcolumnwidths = ValueManager.encodeStraightSizeCSV(widths);
        CLog.L.log(CLog.LL_INF, "Control sizes now: " + m_modcolumnwidths);
        registerDirtyInformation(getId() + ".modcolumnwidths", m_modcolumnwidths);
        m_scrollingArea.repaint();
    }

    /**
     * Called when a column drag ends; the server is told only when column updates are flushed.
     */
    public void updateWidthFinished() {
        sendColumnUpdate();
    }

    /**
     * Sends a parameterless columnupdate call, and only when flushing is switched on.
     */
    private void sendColumnUpdate() {
        if (!m_flushcolumnupdates) {
            return;
        }
        String methodCall = ValueManager.encodeMethod("columnupdate", new String[] {});
        getPage().callServerWhenPossible(this, getId() + ".action", methodCall, null);
    }

    //
    // column swap
    //
    public void updateColumnSequence(int movedCol, int refCol, boolean before) {
        //
        // if swap with same column => process that as no change !!!
        //
        if (movedCol == refCol)
            return;
        //
        // layout and redraw?
        //
        FlexGridLayout layout = m_container.getLayout();
        int colSequence[] = layout.getColumnSequence();
        if (colSequence == null) {
            colSequence = new int[layout.getNumberOfColumns()];
            for (int i = 0; i < colSequence.length; i++) {
                colSequence[i] = i; // initial sequence is same as actual sequence
            }
        }
        int movedIndex = -1;
        int refIndex = -1;
        for (int i = 0; i < colSequence.length; i++) {
            if (colSequence[i] == movedCol) {
                movedIndex = i;
            }
            if (colSequence[i] == refCol) {
                refIndex = i;
            }
        }
        // Inserting after the reference column means inserting before the column that follows it.
        // Example: moving column 2 after column 1 gives a reference index of 2, equal to the moved
        // index, so nothing changes.
        if (!before)
            refIndex++;
        //
        // if index of moved column == index of ref column => then we have nothing to do
        //
        if (movedIndex == refIndex) {
            return;
        }
        //
        // not equal: we have to switch - either direction
        //
        if (movedIndex > refIndex) // e.g. 2 is moved before 0 => 2 is new 0, 0 is then 2
        {
            for (int i = movedIndex; i > refIndex; i--) {
                colSequence[i] = colSequence[i - 1];
            }
            colSequence[refIndex] = movedCol;
        } else // movedIndex< refIndex e.g. 0 was set after 2, => 1 is now 0, 2 is then 1
        {
            for (int i = movedIndex; i < refIndex - 1; i++) {
                colSequence[i] = colSequence[i + 1];
            }
            colSequence[refIndex - 1] = movedCol;
        }
        //
        layout.setColumnSequence(colSequence);
        layout.layoutContainer(m_container, true);
        //
        m_columnsequence = ValueManager.encodeStraightIntCSV(colSequence);
        registerDirtyInformation(getId() + ".columnsequence", m_columnsequence);
        //
        m_scrollingArea.repaint();
        //
        sendColumnUpdate();
    }

    //
    // column sorting
    //
    public void processSort(String sortInfo) {
        // The flag sent with the sort comes from the control key, despite the variable name, and
        // is forced to false when multi-column sort is off.
        boolean shiftKeyPressed = GlobalEventHandler.getControlKeyIsPressed();
        if (!m_multicolumnsort) {
            shiftKeyPressed = false;
        }
        String methodCall = ValueManager.encodeMethod("sort", new String[] {
                sortInfo,
                shiftKeyPressed + ""
        });
        getPage().callServer(this, getId() + ".action", methodCall);
    }

    //
    // column search
    //
    public void processSearch(String searchText, String sortInfo) {
        // The sort info is sent only when present, so the server receives either one or two
        // parameters.
        String methodCall = null;
        if (sortInfo != null)
            methodCall = ValueManager.encodeMethod("search", new String[] {
                    searchText,
                    sortInfo
            });
        else
            methodCall = ValueManager.encodeMethod("search", new String[] {
                    searchText
            });
        getPage().callServer(this, getId() + ".action", methodCall);
    }

    /**
     * Called from notifyPageUpdate. Clearing the waiting flag lets executeScroll send again, and
     * focus saved before the scroll is restored, then kept as the last valid position for key
     * events arriving at the container.
     */
    public void processFocusDuringApply() {

        m_waitingForResponse = false;
        if (m_focusIndexInfoToBeApplied != null) {
            reapplyFocus(m_focusIndexInfoToBeApplied);
            if (m_focusIndexInfoToBeApplied != null)
                m_lastValidfocusIndexInfoToBeApplied = m_focusIndexInfoToBeApplied;
            m_focusIndexInfoToBeApplied = null;
        }
    }

    private String m_lastAdjustWidthsAccordingToDynamicWidthSizing = "inittini";

    /**
     * Only works when a CSV of column indices is set and the user has not dragged widths. A call
     * with recall set schedules one more pass much later with recall off. The key of width, height
     * and apply counter, plus "/0" while no content rows are shown, skips repeated work for the
     * same state; example key: "640/300/7". An empty index list turns dynamic sizing off.
     */
    private void adjustWidthsAccordingToDynamicWidthSizing(boolean recall) {
        if (m_dynamicwidthsizing != null && m_dynamicwidthsizing.length() != 0) {
            if (m_modcolumnwidths != null)
                return;
            if (recall)
                CCSwingUtil.invokeMuchLater(new Runnable() {
                    public void run() {
                        adjustWidthsAccordingToDynamicWidthSizing(false);
                    }
                });
            String nowAdjustWidthsAccordingToDynamicWidthSizing = m_container.getWidth() + "/"
                    + m_container.getHeight() + "/" + m_applyCounter;
            if (m_hideFromContentRowIndex <= 0) // no shown content rows yet
                nowAdjustWidthsAccordingToDynamicWidthSizing += "/0";

            if (m_lastAdjustWidthsAccordingToDynamicWidthSizing
                    .equals(nowAdjustWidthsAccordingToDynamicWidthSizing))
                return;
            m_lastAdjustWidthsAccordingToDynamicWidthSizing = nowAdjustWidthsAccordingToDynamicWidthSizing;
            int[] gridColIndices = ValueManager.decodeStraighIntCSV(m_dynamicwidthsizing);
            if (gridColIndices.length == 0) {
                m_container.getLayout().setWithDynamicWidthSizing(false);
                return;
            }
            m_container.getLayout().setWithDynamicWidthSizing(true);
            int colIndices[] = gridColIndices;
            for (int index : colIndices) {
                int originalIndex = index;
                int maxWidth = 0;
                // Only header rows, shown content rows and footer rows are measured; hidden rows
                // do not widen a column.
                for (int rowIndex = 0; rowIndex < getChildren().size(); rowIndex++) {
                    //===================================================================
                    // dynamic width sizing only for header, shown and footer rows
                    //===================================================================
                    if (rowIndex < m_hideFromContentRowIndex + m_numberofheaderrows
                            || rowIndex >= getChildren().size() - m_numberoffooterrows) {
                        Component c = ((PageElement) ((PageElement) getChildren().get(rowIndex))
                                .getChildren().get(index)).getComponent();
                        int minWidth = c.getMinimumSize().width;
                        if (minWidth > maxWidth)
                            maxWidth = minWidth;
                    }
                }
                int currentPrefWidth = m_container.getLayout().getOriginalColumnWidths()[index];
                // the minimum column width is the largest minimum width of the column's cells
                m_container.getLayout().getOriginalMinColumnWidths()[index] = maxWidth;
            }
            boolean changed = true;
            if (changed) {
                m_this.notifyChangeOfControlSize(m_this);
                m_container.getLayout().nextLayoutForced();
                m_container.getLayout().relayout();
            }
        } else
            m_container.getLayout().setWithDynamicWidthSizing(false);
    }

    /**
     * Builds a summary such as "20;20;35;" from every row's height and reports whether it differs
     * from the previous one, storing the new summary as it goes. Each call consumes the change, so
     * calling it twice in a row reports it only once.
     */
    private boolean findOutIfChangeInRowHeights() {
        StringBuffer sb = new StringBuffer();
        for (Iterator<PageElement> i = getChildren().iterator(); i.hasNext();) {
            PageElement child = i.next();
            if (child instanceof FIXGRIDROWElement) {
                sb.append(((FIXGRIDROWElement) child).getRowheight());
                sb.append(";");
            }
        }
        String nowRowHeightSummary = sb.toString();
        if (!m_lastRowheightSummary.equals(nowRowHeightSummary)) {
            m_lastRowheightSummary = nowRowHeightSummary;
            return true;
        }
        return false;
    }

    /**
     * Blocks further scroll requests in executeScroll until processFocusDuringApply clears it
     * after the response.
     */
    boolean m_waitingForResponse = false; // set while we send the "execute scroll" command
    FIXGRIDROWElement m_ignoreNextFocusEventOnRow = null;
    /**
     * Focus position captured by executeScroll and restored after the next page update; the "last
     * valid" copy is used for container key events and cleared by MyGlobalFocusListener.
     */
    FocusIndexInfo m_focusIndexInfoToBeApplied = null;
    FocusIndexInfo m_lastValidfocusIndexInfoToBeApplied = null;

    /**
     * sends a scroll command to the server; returns false if the command
     * can not be sent now
     */
    public boolean executeScroll(int newSbvalue) {
        //
        // no need to "execute scroll" if the value isnt different
        //
        if (newSbvalue == m_sbvalue) {
            // An unchanged value counts as success without a server call, so callers such as
            // executeFixgridCommand go on normally.
            return true;
        }
        //
        // are we still processing XML? If yes, we leave and do not scroll
        //
        if (getPage().isJustProcessingXML()) {
            // While XML is being processed, and while an earlier scroll awaits its response, false
            // is returned and no command is sent, because the focused cell and the current first
            // row are not yet known.
            CLog.L.log(CLog.LL_INF, "EXECUTESCROLL: just processing XML => return");
            return false;
        }
        //
        // we are waiting until an apply was made because otherwise we do not know
        //   - which cell has the focus
        //   - how the scroll should be moved
        //
        if (m_waitingForResponse) {
            CLog.L.log(CLog.LL_INF, "EXECUTESCROLL: just waiting for response => return");
            return false;
        }
        //
        // store the focus; if there is no current one, the last valid one is used
        //
        FocusIndexInfo fii = findCurrentFocusInfo();
        // The fallback is read before the container focus request below, since focus requests
        // reported to MyGlobalFocusListener reset the last valid position.
        if (fii == null) {
            fii = m_lastValidfocusIndexInfoToBeApplied;
        }
        //
        // move focus to container
        //
        m_container.setFocusable(true);
        // While the answer is pending, key events come from the container, which
        // reactOnKeyPressedInRow handles using the remembered position.
        CCFocusSetter.requestFocusInWindow(m_container, this);
        //
        // trigger scrolling update
        //
        CLog.L.log(CLog.LL_INF, "EXECUTESCROLL: sending scroll command to server");
        getPage().callServerWhenPossible(m_this, getId() + ".action",
                "scroll(" + newSbvalue + ")", null);
        // Cleared by processFocusDuringApply in the next notifyPageUpdate, which also restores the
        // focus stored here.
        m_waitingForResponse = true;
        m_focusIndexInfoToBeApplied = fii;
        return true;
    }

    /**
     * Converts the absolute row back to a child index for the new window. Example: 1 header row,
     * focused row 42, new value 40 give child 3. Rows scrolled out above or below the shown part
     * are not focused, and failures are ignored. Ensure-visibility stays blocked during the
     * request and is unblocked much later, so focusing does not trigger further scrolling.
     */
    private void reapplyFocus(FocusIndexInfo fii) {
        try {
            GlobalEventHandler.blockEnsureComponentVisibility();
            int rowIndex = m_numberofheaderrows + fii.i_rowIndex - m_sbvalue;
            if (rowIndex < m_numberofheaderrows)
                return; // focused row is scrolled out above the grid
            if (rowIndex >= m_numberofheaderrows + getActualVisibleAmount())
                return; // focused row is scrolled out below the grid
            FIXGRIDROWElement row = (FIXGRIDROWElement) getChildren().get(rowIndex);
            PageElement cell = (PageElement) row.getChildren().get(fii.i_cellIndex);
            CCFocusSetter.requestFocus(cell.getComponent(), this);
        } catch (Throwable ex) {
        } finally {
            CCSwingUtil.invokeMuchLater(new Runnable() {
                public void run() {
                    GlobalEventHandler.unblockEnsureComponentVisibility();
                }
            });
        }
    }

    /**
     * The reduced row count from an explicit height wins over the server's visible amount whenever
     * it has been set.
     */
    private int getActualVisibleAmount() {
        if (m_overriddenSbvisibleamount >= 0)
            return m_overriddenSbvisibleamount;
        return m_sbvisibleamount;
    }

    /**
     * Collects the focus owner and its ancestors and searches the delivered content rows for a
     * cell whose component is in that chain. It returns the absolute row index (value plus
     * position) and the cell index. When nothing has focus, or a lookup fails, null is returned.
     */
    private FocusIndexInfo findCurrentFocusInfo() {
        try {
            Component c = getPage().getOwningDialog().getFocusOwner();
            CLog.L.log(CLog.LL_INF,
                    "Node that currently holds the focus: " + c.getClass().getSimpleName());
            List<Component> parentNodes = CCSwingUtil.findParentComponents(c);
            parentNodes.add(0, c);
            int parentIndex = parentNodes.indexOf(m_container);
            for (int i = 0; i < m_sbvisibleamount; i++) {
                FIXGRIDROWElement fgr = (FIXGRIDROWElement) getChildren().get(m_numberofheaderrows + i);
                int cellIndex = 0;
                for (PageElement child : fgr.getChildren()) {
                    if (child.getComponent() != null && parentNodes.contains(child.getComponent())) {
                        FocusIndexInfo fii = new FocusIndexInfo(m_sbvalue + i, cellIndex);
                        return fii;
                    }
                    cellIndex++;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Row index is absolute, counted from the start of the data, and the cell index is the
     * position within the row's children.
     */
    class FocusIndexInfo {
        int i_rowIndex;
        int i_cellIndex;

        public FocusIndexInfo(int rowIndex, int cellIndex) {
            i_rowIndex = rowIndex;
            i_cellIndex = cellIndex;
        }
    }

    MyGlobalFocusListener m_globalFocusListener = new MyGlobalFocusListener();

    /**
     * Any focus request reported by CCFocusSetter makes the remembered last valid position stale,
     * so it is dropped.
     */
    class MyGlobalFocusListener implements CCFocusSetter.IListener {

        public void reactOnFocusRequest(Component c) {
            //
            // a new focus request invalidates the last valid focus info
            //
            m_lastValidfocusIndexInfoToBeApplied = null;

        }

    }

    /**
     * Registered as an adjustment listener in createComponent and destroyed in destroyElement.
     */
    ServerSideScrollingAreaScrollListener m_scrollListener = new ServerSideScrollingAreaScrollListener(
            this);
}
