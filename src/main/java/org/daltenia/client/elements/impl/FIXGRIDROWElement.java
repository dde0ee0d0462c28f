/*
 * Represents one row of a grid, turning string attributes (index, selected, cell highlight, type,
 * row height) into row state and painting the row by editing the post-bgpaint string of each
 * column component that implements IBgpaint. The parent is cast to FIXGRIDElement throughout; it
 * supplies the enabled state, selection and odd/even colors, rollover switch, scroll offset and
 * column sequence. Setters only record values and set change flags, and applyComponentData applies
 * them in a fixed order: odd/even striping, then cell highlighting, then select or deselect, then
 * apply-data listeners. Selection painting also notifies ISelectionPaintListeners, and both
 * listener sets are cleared in destroyElement. Drops and focus requests are forwarded to the
 * parent grid or to the row's column elements.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.daltenia.client.controls.impl.FlexGridContainer;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.FlexGridLayoutRow;
import org.daltenia.client.controls.util.ColorContants;
import org.daltenia.client.elements.IPageElementWithExplicitDropArea;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.elements.PageElementRow;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Grid row element whose children are cast to PageElementColumn in most loops, so every child is
 * expected to be a column element with a Swing component.
 */
public class FIXGRIDROWElement
    extends PageElementRow
    implements ColorContants, IPageElementWithExplicitDropArea
{
    // affects the TYPE
    public static int TYPE_CONTENT = 0;

    /**
     * Values chosen by setType; getType returns the number as text, e.g. "1" for a header row.
     */
    public static int TYPE_HEADER = 1;

    public static int TYPE_FOOTER = 2;

    /**
     * Raw index text as set; the decoded number lives in m_indexInt.
     */
    String m_index;

    String m_selected;

    String m_cellhighlight = null;

    /**
     * Set by setSelected and reset in applyComponentData, so a selection change is painted once
     * per set call.
     */
    boolean m_changeSelected = false;

    /**
     * Set by setCellhighlight and never reset in this class, so highlightCells runs on every
     * applyComponentData after the first set.
     */
    boolean m_changeCellhighlight = false;

    /**
     * Explicit row height in pixels, -1 when none was given or the text could not be decoded.
     */
    int m_rowheight = -1;

    int m_type = TYPE_CONTENT;

    /**
     * True while at least one column carries the highlight marker; it lets highlightCells still
     * run to strip markers after m_cellhighlight becomes null or empty.
     */
    boolean m_cellsAreHighlighted = false;

    /**
     * Decoded row index; any negative value switches off odd/even striping for this row.
     */
    int m_indexInt = -1;

    boolean m_isActive = true;

    /**
     * Logical selection state, kept separate from m_isDrawnAsSelected, which tells whether the
     * select marker is painted.
     */
    boolean m_isSelected = false;

    boolean m_isDrawnAsSelected = false;

    /**
     * Tri-state: null means the current odd/even marker is unknown, so the next drawOddEven strips
     * both markers before painting.
     */
    Boolean m_isDrawnOdd = null;

    /**
     * Guards rolloverStart and rolloverEnd so the rollover marker is added and removed only once.
     */
    boolean m_isRolledOver = false;

    Set<ISelectionPaintListener> m_selectionPaintListeners = new HashSet();

    Set<IApplyComponentDataListener> m_applyComponentDataListeners = new HashSet();

    public FIXGRIDROWElement()
    {
    }

    @Override
    public boolean getEnabledBoolean()
    {
        // Enabled state comes only from the parent grid; the row's own enabled attribute is not
        // consulted.
        return ((FIXGRIDElement)this.getParent()).getEnabledBoolean();
    }

    @Override
    public String getEnabled()
    {
        return ((FIXGRIDElement)this.getParent()).getEnabled();
    }

    @Override
    public void createComponent()
    {
        // After the component exists, flusharea is forced on when the grid avoids roundtrips or
        // asks for row flush areas.
        super.createComponent();

        //
        // ensure that flushare is applied if grid is in avoidroundtrip mode
        //
        if (this.getParent() instanceof FIXGRIDElement && ((FIXGRIDElement)this.getParent()).m_avoidroundtrips == 1
            || ((FIXGRIDElement)this.getParent()).m_rowflusharea)
            this.setFlusharea("true");
    }

    public void setIndex(String index)
    {
        m_index = index;
        // Falls back to -1 when the text does not decode, e.g. "3" gives 3 while non-numeric text
        // gives -1.
        m_indexInt = ValueManager.decodeInt(m_index, -1);
    }

    public String getIndex()
    {
        return m_index;
    }

    public void setSelected(String selected)
    {
        m_selected = selected;
        m_changeSelected = true;
    }

    public String getSelected()
    {
        return m_selected;
    }

    public void setCellhighlight(String cellhighlight)
    {
        m_cellhighlight = cellhighlight;
        m_changeCellhighlight = true;
    }

    public String getCellhighlight()
    {
        return m_cellhighlight;
    }

    public void setType(String text)
    {
        // Anything other than "header" or "footer", including null, gives a content row.
        m_type = TYPE_CONTENT;
        if ("header".equals(text))
            m_type = TYPE_HEADER;
        else if ("footer".equals(text))
            m_type = TYPE_FOOTER;
    }

    public String getType()
    {
        return "" + m_type;
    }

    public int getTypeInt()
    {
        return m_type;
    }

    public void setRowheight(String text)
    {
        // The decoded size (-1 if undecodable) is also pushed to the layout row, which is assumed
        // to be a FlexGridLayoutRow.
        m_rowheight = ValueManager.decodeSize(text, -1);
        ((FlexGridLayoutRow)this.getRow()).setExplicitRowHeight(m_rowheight);
    }

    public String getRowheight()
    {
        return "" + m_rowheight;
    }

    public int getRowheightInt()
    {
        return m_rowheight;
    }

    public boolean isDrawnAsSelected()
    {
        return m_isDrawnAsSelected;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();

        // Striping runs first, then highlighting, then selection, so the select marker is
        // prepended after odd/even and highlight markers are appended.
        if (this.getParent() instanceof FIXGRIDElement && ((FIXGRIDElement)this.getParent()).getDrawoddevenrowsBoolean())
            drawOddEven();
        if (m_changeCellhighlight)
            highlightCells();
        if (m_changeSelected)
        {
            // Flag is cleared before painting, so a later applyComponentData without a new
            // setSelected leaves selection alone.
            m_changeSelected = false;
            boolean selected = ValueManager.decodeBoolean(m_selected, false);
            if (selected)
                select();
            else
                deselect();
        }

        //
        // notify listeners on apply component data done
        //
        for (IApplyComponentDataListener acdl : m_applyComponentDataListeners)
            acdl.reactOnApplyComponentData(this);
    }

    @Override
    public void updateComponentAfterCreation()
    {
        super.updateComponentAfterCreation();
        // Any Throwable from linking the layout row back to this element, including a failed cast,
        // is swallowed.
        try
        {
            //
            // associate the layout row with this element
            //
            ((FlexGridLayoutRow)this.getRow()).setOwningElement(this);
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void updateComponentAfterChildUpdate()
    {
        super.updateComponentAfterChildUpdate();
        if (this.getParent() instanceof FIXGRIDElement && ((FIXGRIDElement)this.getParent()).getDrawoddevenrowsBoolean())
        {
            // Clearing the remembered parity makes drawOddEven strip both markers and repaint,
            // since child updates may bring new column components.
            m_isDrawnOdd = null;
            drawOddEven();
        }
    }

    public int getIndexInt()
    {
        return m_indexInt;
    }

    public void deactivate()
    {
        // Deactivation disables all column components and removes the select paint, but keeps
        // m_selected so activate can restore it.
        if (!m_isActive)
            return;
        m_isActive = false;
        setEnabledInColumns(false);
        deselect();
    }

    public void activate()
    {
        if (m_isActive)
            return;
        m_isActive = true;
        setEnabledInColumns(true);
        // Reselects only if the last selected value decodes to true; an undecodable value counts
        // as false.
        boolean b = ValueManager.decodeBoolean(m_selected, false);
        if (b)
            select();
    }

    public boolean getIsActive()
    {
        return m_isActive;
    }

    public boolean getIsDrawnAsSelected()
    {
        return m_isDrawnAsSelected;
    }

    public void highlightCells()
    {
        // Nothing highlighted now and no highlight requested means there is nothing to add or
        // strip.
        if (!m_cellsAreHighlighted && m_cellhighlight == null)
            return;
        if (!m_cellsAreHighlighted && m_cellhighlight.length() == 0)
            return;
        try
        {
            // m_cellhighlight is a CSV list of child indices, e.g. "0,2" highlights the first and
            // third columns.
            String[] cellIndices = ValueManager.decodeCSV(m_cellhighlight);
            Set<PageElement> selectedCellPEs = new HashSet();
            for (String cellIndexStr : cellIndices)
            {
                int cellIndex = ValueManager.decodeInt(cellIndexStr, -1);
                // Entries that do not decode are skipped; an index outside the children list
                // throws and ends up in the catch below.
                if (cellIndex != -1)
                {
                    selectedCellPEs.add((PageElement)this.getChildren().get(cellIndex));
                }
            }
            // Recomputed during the loop from the columns that actually receive the marker.
            m_cellsAreHighlighted = false;
            for (Iterator columns = this.getChildren().iterator(); columns.hasNext();)
            {
                PageElementColumn pec = (PageElementColumn)columns.next();
                Component c = pec.getComponent();
                if (c instanceof IBgpaint)
                {
                    String post = ((IBgpaint)c).getPostBgpaint();
                    if (post == null)
                        post = "";
                    // Default highlight marker; when the grid defines a cell selection bgpaint it
                    // is encoded as the argument of highlight.
                    String highlightString = ";highlight()";
                    if (((FIXGRIDElement)this.getParent()).getCellselectionbgpaint() != null)
                    {
                        highlightString =
                                        ";" + ValueManager.encodeMethod("highlight", new String[] { ((FIXGRIDElement)this.getParent()).getCellselectionbgpaint() });
                    }
                    if (selectedCellPEs.contains(pec))
                    {
                        m_cellsAreHighlighted = true;
                        // The marker is appended once; a column that already carries it is left
                        // unchanged.
                        if (!post.contains(highlightString))
                        {
                            post += highlightString;
                            ((IBgpaint)c).setPostBgpaint(post);
                        }
                    }
                    else
                    {
                        // Columns not in the selection lose only the first occurrence of the
                        // marker.
                        int index = post.indexOf(highlightString);
                        if (index >= 0)
                        {
                            post = post.substring(0, index) + post.substring(index + highlightString.length());
                            ((IBgpaint)c).setPostBgpaint(post);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error when highlighting occurred. m_cellhighlight = " + m_cellhighlight);
            CLog.L.log(CLog.LL_ERR, "Error when highlighting occurred", t);
        }
    }

    public void drawSelectColors()
    {
        CLog.L.log(CLog.LL_INF, "##### drawSelectColors for " + m_index);
        if (m_indexInt == 10)
            CLog.L.log(CLog.LL_INF, "##### 10");

        // Marks the row as painted selected so deselect knows there is a marker to remove.
        m_isDrawnAsSelected = true;
        for (Iterator columns = this.getChildren().iterator(); columns.hasNext();)
        {
            PageElementColumn pec = (PageElementColumn)columns.next();
            ValueManager.decodeColor(pec.getBackground(), null);

            Component c = pec.getComponent();
            if (c instanceof IBgpaint)
            {
                String post = ((IBgpaint)c).getPostBgpaint();
                String selectString;
                FIXGRIDElement fge = (FIXGRIDElement)this.getParent();
                // The select marker uses the grid's selection bgpaint if set, else both selection
                // colors, e.g. colors A and B give "select(A,B)", else plain "select()".
                if (fge.getSelectionbgpaint() != null)
                    selectString =
                                    ValueManager.encodeMethod("select", new String[] { fge.getSelectionbgpaint() });
                else if (fge.getSelectioncolor1() != null)
                    selectString = "select(" + fge.getSelectioncolor1() + "," + fge.getSelectioncolor2() + ")";
                else
                    selectString = "select()";
                
                if (post == null)
                    post = "";
                // Prepended with a trailing ";" so drawDeselectColors can find it as "select...;",
                // e.g. ";even()" becomes "select();;even()".
                if (post.indexOf(selectString) < 0)
                    post = selectString + ";" + post;
                
                ((IBgpaint)c).setPostBgpaint(post);
            }

        }
        // Listeners are told after all columns are painted.
        for (ISelectionPaintListener spl : m_selectionPaintListeners)
            spl.reactOnSelect();
    }

    public void select()
    {
        // Selecting always calls drawSelectColors; the contains check there keeps the marker from
        // being added twice.
        m_isSelected = true;
        drawSelectColors();
    }

    public void deselect()
    {
        // Only rows painted as selected have a marker to strip, so repeated deselects do not
        // notify listeners again.
        if (m_isDrawnAsSelected)
            drawDeselectColors();
        m_isSelected = false;
    }

    private String oddBgpaint()
    {
        // Odd and even markers start with ";" so they can be appended to and cut from the post
        // string as one unit.
        String color = ((FIXGRIDElement)this.getParent()).getDrawoddevenbackgroundodd();
        if (color == null)
            return ";odd()";
        return ";odd(" + color + ")";
    }

    private String evenBgpaint()
    {
        String color = ((FIXGRIDElement)this.getParent()).getDrawoddevenbackgroundeven();
        if (color == null)
            return ";even()";
        return ";even(" + color + ")";
    }

    public void reapplyDrawOddEven()
    {
        // Rows without a valid index are never striped.
        if (m_indexInt < 0)
            return;
        
        //
        // make sure to reinitialize by delete previous settings
        //
        m_isDrawnOdd = null;
        // Removes one occurrence each of the current odd and even markers, then redraws with
        // m_isDrawnOdd null so drawOddEven starts from a clean state.
        String oddBgpaint = oddBgpaint();
        String evenBgpaint = evenBgpaint();
        for (Iterator columns = this.getChildren().iterator(); columns.hasNext();)
        {
            PageElementColumn pec = (PageElementColumn)columns.next();
            Component c = pec.getComponent();
            if (c != null && c instanceof IBgpaint)
            {
                String post = ((IBgpaint)c).getPostBgpaint();
                // Columns without a post string have nothing to strip.
                if (post == null)
                    continue;
                
                int index = post.indexOf(oddBgpaint);
                if (index >= 0)
                {
                    post = post.substring(0, index) + post.substring(index + oddBgpaint.length());
                }

                index = post.indexOf(evenBgpaint);
                if (index >= 0)
                {
                    post = post.substring(0, index) + post.substring(index + evenBgpaint.length());
                }

                ((IBgpaint)c).setPostBgpaint(post);
            }
        }
        
        //
        // reapply
        //
        drawOddEven();
    }
    
    public void drawOddEven()
    {
        // Parity uses the grid's scroll value plus the row index, e.g. scroll value 5 and index 2
        // give 7, an odd row.
        int parentTop = ((FIXGRIDElement)this.getParent()).getSbValueAsInteger();
        
        if (m_indexInt < 0)
            return;
        
        boolean currentRowIsOdd = ((parentTop + m_indexInt) % 2 == 1);
        // Skips repainting when the parity already drawn equals the parity now required.
        if (m_isDrawnOdd != null && m_isDrawnOdd == currentRowIsOdd)
        {
            // avoid unneccessary draw-even/odd operations (only if state of row changes)
            return;
        }

        // prepare odd/even strings
        String oddBgpaint = oddBgpaint();
        String evenBgpaint = evenBgpaint();

        // modify each row component
        for (Iterator columns = this.getChildren().iterator(); columns.hasNext();)
        {
            PageElementColumn pec = (PageElementColumn)columns.next();
            Component c = pec.getComponent();
            if (c != null && c instanceof IBgpaint)
            {
                String post = ((IBgpaint)c).getPostBgpaint();
                // With a known previous parity only that marker's first occurrence is cut; with
                // unknown parity every occurrence of both markers is removed.
                if (post != null && m_isDrawnOdd != null)
                {
                    String prevString = oddBgpaint;
                    if (!m_isDrawnOdd)
                        prevString = evenBgpaint;
                    int index = post.indexOf(prevString);
                    if (index >= 0)
                    {
                        post = post.substring(0, index) + post.substring(index + prevString.length());
                    }
                }
                else if (post != null && m_isDrawnOdd == null)
                {
                    post = post.replace(oddBgpaint, "");
                    post = post.replace(evenBgpaint, "");
                }

                if (post == null)
                    post = "";

                // Exactly one marker is appended, matching the parity just computed.
                if (currentRowIsOdd)
                    post += oddBgpaint;
                else
                    post += evenBgpaint;

                ((IBgpaint)c).setPostBgpaint(post);
            }
        }
        // Remembered so the next call can remove just this marker or skip work.
        m_isDrawnOdd = currentRowIsOdd;
    }

    public void drawDeselectColors()
    {
        m_isDrawnAsSelected = false;
        for (Iterator columns = this.getChildren().iterator(); columns.hasNext();)
        {
            PageElementColumn pec = (PageElementColumn)columns.next();
            Component c = pec.getComponent();
            if (c instanceof IBgpaint)
            {
                String post = ((IBgpaint)c).getPostBgpaint();
                if (post == null)
                    post = "";
                FIXGRIDElement fge = (FIXGRIDElement)this.getParent();
                String selectString;
                // Same marker choice as drawSelectColors; both must match for the marker to be
                // found again.
                if (fge.getSelectionbgpaint() != null)
                    selectString =
                                    ValueManager.encodeMethod("select", new String[] { fge.getSelectionbgpaint() });
                else if (fge.getSelectioncolor1() != null)
                    selectString = "select(" + fge.getSelectioncolor1() + "," + fge.getSelectioncolor2() + ")";
                else
                    selectString = "select()";
                // Looks for the marker followed by ";", the form drawSelectColors prepends, and
                // cuts both the marker and that separator.
                int index = post.indexOf(selectString + ";");
                if (index >= 0)
                {
                    post = post.substring(0, index) + post.substring(index + selectString.length() + 1);
                    ((IBgpaint)c).setPostBgpaint(post);
                }
            }

        }
        for (ISelectionPaintListener spl : m_selectionPaintListeners)
            spl.reactOnDeselect();
    }

    /**
     * Appends the given bgpaint, prefixed with ";", to each column that does not already contain
     * it anywhere in its post string.
     */
    public void addBgpaintInSubcomponents(String bgpaint)
    {
        for (Iterator iterator = this.getChildren().iterator(); iterator.hasNext();)
        {
            PageElementColumn pec = (PageElementColumn)iterator.next();
            Component c = pec.getComponent();
            if (c instanceof IBgpaint)
            {
                String post = ((IBgpaint)c).getPostBgpaint();
                if (post == null)
                    post = "";
                if (post.indexOf(bgpaint) < 0)
                    post += ";" + bgpaint;
                ((IBgpaint)c).setPostBgpaint(post);
            }
        }
    }

    public void removeBgpaintInSubcomponents(String bgpaint)
    {
        // Prefixes ";" to match the form addBgpaintInSubcomponents appended, then cuts the first
        // occurrence per column.
        bgpaint = ";" + bgpaint;
        for (Iterator iterator = this.getChildren().iterator(); iterator.hasNext();)
        {
            PageElementColumn pec = (PageElementColumn)iterator.next();
            Component c = pec.getComponent();
            if (c instanceof IBgpaint)
            {
                String post = ((IBgpaint)c).getPostBgpaint();
                if (post == null)
                    continue;
                int index = post.indexOf(bgpaint);
                if (index >= 0)
                {
                    post = post.substring(0, index) + post.substring(index + bgpaint.length());
                }

                ((IBgpaint)c).setPostBgpaint(post);
            }
        }
    }

    public boolean getIsSelected()
    {
        return m_isSelected;
    }

    public void rolloverStart()
    {
        // Rollover is suppressed only when the parent is a grid with rollover switched off; any
        // other parent lets it through.
        if (this.getParent() instanceof FIXGRIDElement && !((FIXGRIDElement)getParent()).getWithrolloverAsBoolean())
            return;
        if (m_isRolledOver)
            return;
        m_isRolledOver = true;
        addBgpaintInSubcomponents("rollover()");
    }

    public void rolloverEnd()
    {
        if (!m_isRolledOver)
            return;
        m_isRolledOver = false;
        removeBgpaintInSubcomponents("rollover()");
    }

    public Component getFirstRowComponent()
    {
        // Returns the component of the first child that has one, or null if no child has a
        // component.
        for (PageElement pe : this.getChildren())
        {
            if (pe.getComponent() != null)
                return pe.getComponent();
        }
        return null;
    }

    public void addSelectionPaintListener(ISelectionPaintListener spl)
    {
        m_selectionPaintListeners.add(spl);
    }

    public void removeSelectionPaintListener(ISelectionPaintListener spl)
    {
        m_selectionPaintListeners.remove(spl);
    }

    public void addApplyComponentDataListener(IApplyComponentDataListener acdl)
    {
        m_applyComponentDataListeners.add(acdl);
    }

    public void removeApplyComponentDataListener(IApplyComponentDataListener acdl)
    {
        m_applyComponentDataListeners.remove(acdl);
    }

    @Override
    public void destroyElement()
    {
        // The layout row is unlinked before the normal destroy; any Throwable from it is ignored.
        try
        {
            //
            // remove the row -> element association
            //
            ((FlexGridLayoutRow)this.getRow()).setOwningElement(null);
        }
        catch (Throwable t)
        {
        }

        //
        // execute the normal destroy element
        //
        super.destroyElement();

        //
        // reset data from the row element
        //
        m_selectionPaintListeners.clear();
        m_applyComponentDataListeners.clear();
        m_selectionPaintListeners = null;
    }

    //
    // used to provide colspan info
    //
    public String getColspanString()
    {
        // Joins the column widths with "/", including a trailing one, e.g. widths 100 and 50 give
        // "100/50/".
        StringBuffer sb = new StringBuffer();
        for (PageElement pe : this.getChildren())
        {
            if (pe instanceof PageElementColumn)
            {
                PageElementColumn pec = (PageElementColumn)pe;
                sb.append(pec.getWidth() + "/");
            }
        }
        return sb.toString();
    }

    //
    // IPageElementWithExplicitDropArea
    //
    @Override
    protected void processDrop(DropTargetDropEvent event, String match, float percX, float percY, int pixelX,
            int pixelY, int deltaX, int deltaY, int index, float deltaPercX, float deltaPercY)
    {
        //
        // find the component directly below the FlexGridContainer that contains the drop target
        // and pass the drop on to the grid
        //
        Component dropComponent = ((DropTarget)event.getSource()).getComponent();
        // Walks up from the drop target's component until its parent is a FlexGridContainer or
        // there is no parent, then hands that component and this row's index to the grid.
        while (dropComponent.getParent() != null && !(dropComponent.getParent() instanceof FlexGridContainer))
            dropComponent = dropComponent.getParent();
        this.getParent().processDrop(event, dropComponent, match, m_indexInt);
    }

    public Rectangle getDropAreaOnScreen()
    {
        // Horizontal extent comes from the whole grid component, vertical extent from the first
        // child's component on screen.
        Rectangle result = new Rectangle();
        FIXGRIDElement fge = (FIXGRIDElement)this.getParent();
        result.x = fge.getComponent().getLocationOnScreen().x;
        result.width = fge.getComponent().getWidth();
        PageElement pe = this.getChildren().get(0);
        result.y = pe.getComponent().getLocationOnScreen().y;
        result.height = pe.getComponent().getHeight();
        return result;
    }

    @Override
    public void requestFocusInPageElement()
    {
        //
        // execute the normal place focus eventually defined on the grid row components
        //
        super.requestFocusInPageElement();

        //
        // set the focus to the first available sub component which allows the keyboard handler in the grid to work
        // this assumed focus traversal order
        //
        try
        {
            // The optional column sequence maps visiting order to child index, e.g. "2,0,1" tries
            // child 2 first.
            int[] seqs = null;
            String columnSequence = ((FIXGRIDElement)this.getParent()).getColumnsequence();
            if( columnSequence != null )
                seqs = ValueManager.decodeStraighIntCSV(columnSequence);

            for (int i = 0; i < this.getChildren().size(); i++)
            {
                int colIndex = i;
                if( seqs != null )
                    colIndex = seqs[colIndex];

                PageElement pe = this.getChildren().get(colIndex);

                // A row-selector element in the first visited slot is skipped, as are disabled and
                // non-focusable children.
                if (i == 0 && pe instanceof GRIDROWSELECTORElement)
                    continue;
                if (pe.getEnabledBoolean() == false)
                    continue;
                if (pe.getFocusableAsBoolean() == false)
                    continue;

                // The first qualifying child gets focus and the search ends.
                pe.requestFocusInPageElement(this.getRequestfocus());
                return;
            }

            // If no child qualified, focus goes to the first child in sequence order anyway.
            int firstColIndex = 0;
            if( seqs != null )
                firstColIndex = seqs[0];
            
            PageElement pe = this.getChildren().get(firstColIndex);
            pe.requestFocusInPageElement(this.getRequestfocus());
        }
        catch (Throwable t)
        {
            // Errors such as a sequence index out of range are only logged.
            CLog.L.log(CLog.LL_ERR, "Error when setting focus in grid row", t);
        }
    }

    private void setEnabledInColumns(boolean value)
    {
        // Iterates over an array copy of the children list.
        for (PageElement pe : this.getChildren().toArray(new PageElement[0]))
        {
            PageElementColumn pec = (PageElementColumn)pe;
            Component c = pec.getComponent();
            // A column's own enabled attribute, default true, is used when re-enabling, so columns
            // disabled by their attribute stay disabled after activate.
            boolean pecValue = ValueManager.decodeBoolean(pec.getEnabled(), true);
            if (!value)
            {
                c.setEnabled(false);
            }
            else
            {
                // restore original value
                c.setEnabled(pecValue);
            }
        }
    }

    public Component findComponentAtXPosition(int x)
    {
        for (PageElement pe : this.getChildren())
        {
            Component c = pe.getComponent();
            // x is a screen coordinate; both edges of a component count as inside it.
            if (c != null && c.getLocationOnScreen().x <= x && c.getLocationOnScreen().x + c.getWidth() >= x)
            {
                return findFocusableComponentAtXPosition(c, x);
            }
        }
        return null;
    }

    private Component findFocusableComponentAtXPosition(Component c, int x)
    {
        // Descends into the first child whose screen span contains x and returns that recursion's
        // result, even null, without falling back to the container itself.
        if (c instanceof Container)
        {
            Container con = (Container)c;
            for (Component child : con.getComponents())
            {
                int childX = child.getLocationOnScreen().x;
                if (childX <= x && childX + child.getWidth() >= x)
                    return findFocusableComponentAtXPosition(child, x);
            }
        }
        // Reached when c is not a container or no child covers x; c is returned only if it is
        // focusable.
        if (c.isFocusable())
            return c;
        return null;
    }

    //
    // Interfaces
    //
    public interface ISelectionPaintListener
    {
        /**
         * Called after drawSelectColors has painted all columns.
         */
        public void reactOnSelect();

        /**
         * Called after drawDeselectColors has processed all columns.
         */
        public void reactOnDeselect();
    }

    public interface IApplyComponentDataListener
    {
        /**
         * Called at the end of each applyComponentData with the row that applied its data.
         */
        public void reactOnApplyComponentData(
                                              FIXGRIDROWElement rowElement);
    }
}
