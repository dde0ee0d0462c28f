/*
 * Base for page elements placed in a layout row or column: setters store attribute strings as
 * received and raise change flags, and applyComponentData later decodes the changed values and
 * pushes them onto the Swing component. updateComponentAfterCreation wires that component with
 * mouse, focus and key listeners, a hand-driven drag gesture recognizer and drop targets, while
 * registerComponent and destroyElement add the component to, and remove it from, the parent's row.
 * A drag runs through the inner listeners in order. MyMouseMotionListener fires the recognizer,
 * DGListener finds the ancestor column holding the drag value and starts the drag, DTListener
 * matches, highlights and delivers the drop on the target side, and DSListener restores cursor,
 * drag image and highlight at the end. Focus requests are repeated on later event-queue turns and
 * are withheld while a modal dialog owned by the window is visible.
 */
package org.daltenia.client.elements;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.JDialog;

import org.daltenia.client.controls.impl.BlockingGlassPane;
import org.daltenia.client.controls.impl.ColSynchedRow;
import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.IField;
import org.daltenia.client.controls.impl.ISetFocusableForced;
import org.daltenia.client.controls.layout.IAdditionalSizeInfo;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentFocusTraversalPolicyByContainerOrder;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.elements.impl.IColSynchedRowProvider;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.valuemgmt.Padding;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Subclasses supply the component through getComponent and can override getContainer,
 * checkIfShadedWhenDisabled, setDisabledTextColorInComponent and getComponentForHightlighting to
 * change how padding, disabled shading, disabled text color and highlighting reach the component.
 */
public abstract class PageElementColumn
    extends PageElement
    implements
        CLogConstants,
        EventConstants
{
    /**
     * Layout attributes are kept as the raw strings received. Only x, y, row alignment and the
     * drag-stick flag are decoded when they are set; the others are decoded in applyComponentData.
     */
    String m_align;
    protected String m_width;
    String m_height;
    /**
     * Position decoded by setX and setY; in this class only getAbsRectangle reads it.
     */
    int m_x;
    int m_y;
    String m_foregrounddisabled;
    protected String m_padding;

    /**
     * When true, the drag image is drawn with no grab offset instead of keeping the point that was
     * pressed under the cursor.
     */
    boolean m_dragsticktocursor = false;

    int m_rowalignmenty;
    /**
     * Dirty flags raised by the setters and cleared by applyComponentData as it applies each
     * value.
     */
    boolean m_changeAlign = false;
    boolean m_changeWidth = false;
    boolean m_changeHeight = false;
    boolean m_changeForegrounddisabled = false;
    boolean m_changeDragsend = false;
    boolean m_changeRowalignmenty = false;

    /**
     * Each element owns its drag source, recognizer and listener instances. The source listener
     * passed to startDrag belongs to the element that actually drags, so its callbacks act on that
     * element, not on the one that was pressed.
     */
    DragSource m_dragSource = new DragSource();
    DragGestureListener m_dragGestureListener = new DGListener();
    MyDragGestureRecognizer m_dragGestureRecognizer;
    DragSourceListener m_dragSourceListener = new DSListener();
    DropTargetListener m_dropTargetListener = new DTListener();

    public void setDragsticktocursor(String dragsticktocursor)
    {
        // The decoder is given false as the fallback value.
        m_dragsticktocursor = ValueManager.decodeBoolean(dragsticktocursor, false);
    }

    public String getDragsticktocursor()
    {
        // Returns the flag as the text true or false.
        return "" + m_dragsticktocursor;
    }

    public void setAlign(String align)
    {
        // Unlike width and height, align raises its flag even when the value is unchanged, so it
        // is reapplied on the next applyComponentData.
        m_align = align;
        m_changeAlign = true;
    }

    public String getAlign()
    {
        return m_align;
    }

    public void setWidth(String width)
    {
        // An equal value leaves the change flag as it is, so a repeated width causes no resize or
        // size notification.
        if (ValueManager.checkIfStringsAreEqual(m_width, width))
            return;
        m_width = width;
        m_changeWidth = true;
    }

    public String getWidth()
    {
        return m_width;
    }

    public void setHeight(String height)
    {
        // Same rule as setWidth: an unchanged height raises no flag.
        if (ValueManager.checkIfStringsAreEqual(m_height, height))
            return;
        m_height = height;
        m_changeHeight = true;
    }

    public String getHeight()
    {
        return m_height;
    }

    public void setX(String x)
    {
        // Decoded at once, unlike width and height, which stay strings until applyComponentData.
        m_x = ValueManager.decodeSize(x);
    }

    public String getX()
    {
        return "" + m_x;
    }

    public void setY(String y)
    {
        m_y = ValueManager.decodeSize(y);
    }

    public String getY()
    {
        return "" + m_y;
    }

    public void setForegrounddisabled(String foregrounddisabled)
    {
        m_foregrounddisabled = foregrounddisabled;
        m_changeForegrounddisabled = true;
    }

    public String getForegrounddisabled()
    {
        return m_foregrounddisabled;
    }

    public void setPadding(String padding)
    {
        m_padding = padding;
        Padding p = ValueManager.decodePadding(padding);
        // Padding is applied at once rather than through a flag, and only when getContainer
        // returns a container. That container must be a FlexTableContainer for the cast to hold,
        // and a size change is then announced so the layout is redone.
        if (getContainer() != null)
        {
            ((FlexTableContainer) getContainer()).setPadding(p);
            notifyChangeOfControlSize(this);
        }
    }

    public String getPadding()
    {
        return m_padding;
    }

    public FlexContainer getContainer()
    {
        // At this level there is no container, so setPadding only stores the string.
        return null;
    }

    //************************************
    //DRAG DROP SUPPORT
    public PageElementColumn getNextDragsendInHierarchy()
    {
        // Walks from this element up through the parents. lastCurrentPEC holds the nearest column
        // seen so far, the current element included, so when the element carrying the drag value
        // is not a column, the closest column beneath it is returned. Reaching the root without
        // such an element gives null, which makes the gesture listener stop.
        PageElement current = this;
        PageElementColumn lastCurrentPEC = null;
        while (true)
        {
            if (current instanceof PageElementColumn)
                lastCurrentPEC = (PageElementColumn) current;
            // An element counts as the drag source only when both getDragsend and
            // getDragSendWithDrillUp are non-null.
            if (current.getDragsend() != null && current.getDragSendWithDrillUp() != null)
                return lastCurrentPEC;
            PageElement parent = current.getParent();
            if (parent == null)
                return null;
            current = parent;
        }
    }

    public PageElementColumn getNextWindowMoverInHierarchy()
    {
        // Returns the first column, starting with this one, whose m_iswindowmover flag is set, or
        // null at the root. Ancestors that are not columns are climbed through but never returned.
        PageElement current = this;
        while (true)
        {
            if (current instanceof PageElementColumn)
            {
                PageElementColumn currentPEC = (PageElementColumn) current;
                if (currentPEC.m_iswindowmover)
                    return currentPEC;
            }
            PageElement parent = current.getParent();
            if (parent == null)
                return null;
            current = parent;
        }
    }

    /**
     * Serializable holder for the drag value string carried by DDTransferable.
     */
    static class DDValue
        implements
            Serializable
    {
        String i_value;

        public void setValue(String value)
        {
            i_value = value;
        }

        public String getValue()
        {
            return i_value;
        }
    }

    /**
     * Offers the drag string under the single flavor DDDATAFLAVOR. Flavors are compared with ==,
     * so only that very instance is accepted; any other flavor gets null data rather than an
     * UnsupportedFlavorException.
     */
    class DDTransferable
        implements
            Transferable
    {
        DDValue i_transferValue = new DDValue();

        public DDTransferable(String transferString)
        {
            i_transferValue.i_value = transferString;
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            if (flavor == DDDATAFLAVOR)
                return i_transferValue;
            else
                return null;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            return new DataFlavor[]
                { DDDATAFLAVOR };

        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            if (flavor == DDDATAFLAVOR)
                return true;
            else
                return false;
        }

    }

    class DGListener
        implements
            DragGestureListener
    {

        @Override
        public void dragGestureRecognized(DragGestureEvent dge)
        {
            // Inside this listener, getComponent, getPage and m_dragsticktocursor refer to the
            // element whose component was pressed. draggingPEC is the column, possibly an
            // ancestor, that owns the drag value.
            CLog.L.log(CLog.LL_INF, "DRAG GESTURE RECOGNIZED!");
            PageElementColumn draggingPEC = getNextDragsendInHierarchy();
            if (draggingPEC == null)
                return;
            CLog.L.log(CLog.LL_INF, "STARTING DRAG OPERATION!");
            // When the dragging element asks for it, the server is called synchronously before the
            // drag begins, with the component size converted by Scale. Both sizes stay -1 when the
            // component is null or reading its size throws.
            if (draggingPEC.checkIfDragTriggersRoundtrip())
            {
                int compWidth = -1;
                int compHeight = -1;
                try
                {
                    Component c = getComponent();
                    if (c != null)
                    {
                        compWidth = Scale.calculateSize(c.getWidth());
                        compHeight = Scale.calculateSize(c.getHeight());
                    }
                }
                catch (Throwable e)
                {

                }
                getPage().callServerSynchronously(
                        m_this,
                        draggingPEC.getId() + ".action",
                        "flush(false," + compWidth + "," + compHeight + ")");
            }
            // The drag starts with the no-drop link cursor, which the source listener then swaps.
            // A failure is logged and the method returns before any highlight or drag image is set
            // up, so nothing needs undoing.
            String dragSend = draggingPEC.getDragSendWithDrillUp();
            Transferable t = new DDTransferable(dragSend);
            try
            {
                dge.startDrag(
                        DragSource.DefaultLinkNoDrop,
                        t,
                        draggingPEC.m_dragSourceListener);
            }
            catch (Throwable tt)
            {
                CLog.L.log(CLog.LL_ERR, "Error occurred when starting drag drop operation.", tt);
                return;
            }
            // Drag values prefixed CCQUIET_ start the drag with no highlight and no drag image.
            if (!dragSend.startsWith("CCQUIET_"))
            {
                if (!draggingPEC.m_highlighted)
                {
                    draggingPEC.m_highlighted = true;
                    draggingPEC.highlightRecursive();
                }
                BlockingGlassPane bgp = BlockingGlassPane.findComponentsGlassPane(
                        draggingPEC.getComponent(),
                        false);
                if (bgp != null)
                {
                    // The deltas are the negated offset of the press point inside the dragging
                    // component. A press at screen x 530 on a component whose left edge is at 500
                    // gives -30, so the image keeps the grabbed point under the cursor. With
                    // drag-stick-to-cursor set, or without a mouse trigger event, both stay 0.
                    m_dragImageDeltaX = 0;
                    m_dragImageDeltaY = 0;
                    if (!m_dragsticktocursor)
                    {
                        if (dge.getTriggerEvent() != null && dge.getTriggerEvent() instanceof MouseEvent)
                        {
                            MouseEvent me = (MouseEvent) dge.getTriggerEvent();
                            m_dragImageDeltaX = -1 * (me.getXOnScreen() - draggingPEC.getComponent().getLocationOnScreen().x);
                            m_dragImageDeltaY = -1 * (me.getYOnScreen() - draggingPEC.getComponent().getLocationOnScreen().y);
                        }
                    }
                    bgp.startDrawImage(draggingPEC.getComponent().getSize(), m_dragImageDeltaX, m_dragImageDeltaY);
                }
            }
        }
    }

    /**
     * Installed by startDrag from the dragging element, so m_highlighted, dehighlightRecursive and
     * getComponent here act on that element. These are the same highlight and glass pane that the
     * gesture listener set up.
     */
    class DSListener
        implements
            DragSourceListener
    {

        @Override
        public void dragDropEnd(DragSourceDropEvent dsde)
        {
            // Ends every drag, dropped or not: the global Shift/Control/Alt state is reset, the
            // glass-pane image stops and a highlight still on is removed.
            GlobalEventHandler.resetShiftControlAlt("dragDropEnd");
            drawCursorEnd();
            if (m_highlighted)
            {
                m_highlighted = false;
                dehighlightRecursive();
            }
        }

        @Override
        public void dragEnter(DragSourceDragEvent dsde)
        {
            DragSourceContext context = dsde.getDragSourceContext();

            // A move action shows the move cursor; every other action, link included, shows the
            // copy cursor. dropActionChanged applies the same choice.
            if (dsde.getDropAction() == DnDConstants.ACTION_MOVE)
            {
                context.setCursor(DragSource.DefaultMoveDrop);
            }
            else
            {
                context.setCursor(DragSource.DefaultCopyDrop);
            }
        }

        @Override
        public void dragExit(DragSourceEvent dse)
        {
            DragSourceContext context = dse.getDragSourceContext();

            // Leaving a target restores the cursor the drag started with.
            context.setCursor(DragSource.DefaultLinkNoDrop);
        }

        @Override
        public void dragOver(DragSourceDragEvent dsde)
        {
        }

        @Override
        public void dropActionChanged(DragSourceDragEvent dsde)
        {
            DragSourceContext context = dsde.getDragSourceContext();

            if (dsde.getDropAction() == DnDConstants.ACTION_MOVE)
            {
                context.setCursor(DragSource.DefaultMoveDrop);
            }
            else
            {
                context.setCursor(DragSource.DefaultCopyDrop);
            }
        }

        private void drawCursorEnd()
        {
            // Looks up the glass pane of the same component the drag image was started on; when
            // there is no pane, there is no image to end.
            BlockingGlassPane bgp = BlockingGlassPane.findComponentsGlassPane(getComponent(), false);
            if (bgp != null)
            {
                bgp.endDrawImage();
            }
        }

    }

    /**
     * Result of checkMatch: the match string, the element that matched and a cursor behaviour
     * string. The match string decides the CCQUIET_ handling and is handed on to processDragOver
     * and processDrop.
     */
    public static class MatchResult
    {
        String i_match;
        PageElement i_pageElement;
        String i_cursorBehaviour;

        public MatchResult(String match, PageElement pageElement, String cursorBehaviour)
        {
            i_match = match;
            i_pageElement = pageElement;
            i_cursorBehaviour = cursorBehaviour;
        }

        public String getMatch()
        {
            return i_match;
        }

        public PageElement getPageElement()
        {
            return i_pageElement;
        }

        public String getCursorBehaviour()
        {
            return i_cursorBehaviour;
        }

    }

    /**
     * One instance per element, shared by the component's drop target and by every sub-component
     * drop target, so i_droppedPageElement is common to all of them. Each callback catches any
     * Throwable and logs it, so no failure propagates out of these callbacks.
     */
    class DTListener
        implements
            DropTargetListener
    {
        /**
         * Element highlighted by the last non-quiet dragEnter. drop delivers to it, and dragExit
         * dehighlights and forgets it.
         */
        PageElement i_droppedPageElement = null;

        @Override
        public void dragEnter(DropTargetDragEvent dtde)
        {
            try
            {

                CLog.L.log(CLog.LL_INF, "dragEnter was recognized - "
                        + m_this.getClass().getSimpleName());

                // A null match rejects the drag, so the platform treats this component as no drop
                // target for it.
                MatchResult match = checkMatch(dtde.getTransferable(), true);

                if (match == null)
                {
                    CLog.L.log(CLog.LL_INF, "no match found, drag rejected - "
                            + m_this.getClass().getSimpleName());
                    dtde.rejectDrag();
                    return;
                }

                CLog.L.log(CLog.LL_INF, "########## match found, matching - "
                        + match.getPageElement().getClass().getSimpleName()
                        + " / I am: "
                        + m_this.getClass().getSimpleName());

                // Only a non-quiet match becomes the glass pane's current match and gets
                // highlighted; a quiet match leaves both untouched.
                if (!match.getMatch().startsWith("CCQUIET_"))
                {
                    BlockingGlassPane.setCurrentDragOverMatchResult(match);

                    i_droppedPageElement = match.i_pageElement;
                    if (!i_droppedPageElement.m_highlighted)
                    {
                        i_droppedPageElement.m_highlighted = true;
                        i_droppedPageElement.highlightRecursive();
                    }

                }
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem during drop processing", t);
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte)
        {
            try
            {
                // The global match is cleared only when it points at this element, so leaving one
                // target does not wipe a match that another target has set.
                if (BlockingGlassPane.getCurrentDragOverMatchResult() != null)
                {
                    if (BlockingGlassPane.getCurrentDragOverMatchResult().i_pageElement == m_this)
                    {
                        BlockingGlassPane.setCurrentDragOverMatchResult(null);
                    }
                }

                // The remembered element is dehighlighted and forgotten only while it is still
                // highlighted; one already dehighlighted stays referenced.
                if (i_droppedPageElement != null)
                {
                    if (i_droppedPageElement.m_highlighted)
                    {
                        i_droppedPageElement.m_highlighted = false;
                        i_droppedPageElement.dehighlightRecursive();
                        i_droppedPageElement = null;
                    }
                }
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem during drop processing", t);
            }
        }

        @Override
        public void dragOver(DropTargetDragEvent dtde)
        {
            try
            {
                //draw drag&drop icon if this is not a file drag&drop
                if (!checkIfFileDragDrop(dtde))
                {
                    // dtde.getLocation is relative to the component, so adding the component's
                    // screen position gives screen coordinates. A component at (100, 200) and an
                    // event at (15, 7) move the image to (115, 207).
                    Point ep = dtde.getLocation();
                    Component c = getComponent();
                    if (c != null)
                    {
                        Point cp = c.getLocationOnScreen();
                        BlockingGlassPane bgp = BlockingGlassPane.findComponentsGlassPane(c, false);
                        if (bgp != null)
                        {
                            bgp.updateDragPosition(cp.x + ep.x, cp.y + ep.y);
                        }
                    }
                }
                //process the dragOver event
                CLog.L.log(CLog.LL_INF, "dragOver was recognized, checking matchResult...");
                // The match is recomputed on every move. A null result rejects the drag; otherwise
                // the matched element handles the hover with the match string.
                MatchResult matchResult = checkMatch(dtde.getTransferable(), true);
                CLog.L.log(CLog.LL_INF, "dragOver was recognized, checking matchResult... ...finished");
                if (matchResult == null)
                {
                    CLog.L.log(CLog.LL_INF, "dragOver was recognized, drag/drop does not match! - "
                            + m_this.getClass().getSimpleName());
                    dtde.rejectDrag();
                    return;
                }

                CLog.L.log(CLog.LL_INF, "dragOver was recognized, drag/drop matches! - "
                        + m_this.getClass().getSimpleName());
                matchResult.getPageElement().processDragOver(dtde, matchResult.getMatch());
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem during drop processing", t);
            }
        }

        @Override
        public void drop(DropTargetDropEvent dtde)
        {
            try
            {
                // The drop is accepted before matching, so a drop that then finds no match just
                // ends with nothing delivered.
                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                GlobalEventHandler.resetShiftControlAlt("drop");
                MatchResult match = checkMatch(dtde.getTransferable(), false);
                if (match == null)
                    return;
                // Without a remembered target the Error is thrown and, like any failure in this
                // method, caught and logged below.
                if (i_droppedPageElement == null)
                    throw new Error("Should never happen");
                if (i_droppedPageElement.m_highlighted)
                {
                    i_droppedPageElement.dehighlightRecursive();
                    i_droppedPageElement.m_highlighted = false;
                }
                // The remembered element receives the drop together with the matched element's
                // component and the match string.
                i_droppedPageElement.processDrop(dtde, match.i_pageElement.getComponent(), match.i_match);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem during drop processing", t);
            }
        }

        @Override
        public void dropActionChanged(DropTargetDragEvent dtde)
        {

        }

        private boolean checkIfFileDragDrop(DropTargetDragEvent event)
        {
            // Only the first advertised flavor is read. The drag counts as a file drag when that
            // data is a List holding at least one File. Any exception, for example from an empty
            // flavor array, yields false, so the drag image is then moved as usual.
            try
            {
                Transferable t = event.getTransferable();
                DataFlavor df = t.getTransferDataFlavors()[0];
                Object dfo = t.getTransferData(df);
                if (dfo instanceof List)
                {
                    List l = (List) dfo;
                    for (Iterator iterator = l.iterator(); iterator.hasNext();)
                    {
                        Object o = iterator.next();
                        if (o instanceof File)
                        {
                            return true;
                        }
                    }
                }
                return false;
            }
            catch (Throwable e)
            {
                return false;
            }
        }

    }

    /**
     * Recognizer driven by hand through fireDrag from the mouse motion listener rather than by
     * listeners of its own, which is why registerListeners and unregisterListeners do nothing.
     */
    class MyDragGestureRecognizer
        extends
            DragGestureRecognizer
    {
        DragGestureListener i_dgl;

        public MyDragGestureRecognizer(DragSource ds, Component c)
        {
            super(ds, c);
        }

        public void fireDrag(InputEvent event)
        {
            // The event is recorded first so it belongs to the gesture's event list when the
            // listener reads it.
            appendEvent(event);
            // The current call stack is rendered as text and searched for the Swing autoscroller
            // class, which produces drag events of its own.
            String s = ValueManager.getStackstraceString(new Error());
            if (s.contains("javax.swing.Autoscroller"))
            {
                return; //ignore drags triggered by the Swing autoscroller
            }
            fireDragGestureRecognized(DnDConstants.ACTION_LINK, new Point(3, 3));
        }

        @Override
        public synchronized int getSourceActions()
        {
            // Advertises copy and move as source actions, although fireDrag reports a link action.
            return (DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);
        }

        @Override
        protected void registerListeners()
        {

        }

        @Override
        protected void unregisterListeners()
        {

        }

        public void putDragGestureListener(DragGestureListener dgl)
        {
            // The guard only applies when i_dgl is set; otherwise the listener is added directly.
            if (i_dgl != null)
                return;
            try
            {
                // AWT drag gesture recognizers take a single listener and throw when a second one
                // is added; that exception is logged here instead of being propagated.
                addDragGestureListener(dgl);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "", t);
            }
        }

    }
    //END DRAG DROP SUPPORT
    //************************************

    class MyWindowListner
        implements
            WindowListener
    {
        /**
         * One-shot helper for a component that was not yet displayable: on the window's first
         * activation it requests focus for this element's component, unless the page blocks focus
         * management for the current update or the page or component is missing.
         */
        Window i_window;
        MyWindowListner i_this = this;
        /**
         * Makes the focus request run at most once, even if more activations arrive before the
         * listener is removed.
         */
        boolean i_wasExecuted = false;

        public MyWindowListner(Window window)
        {
            i_window = window;
        }

        @Override
        public void windowActivated(WindowEvent e)
        {
            if (!i_wasExecuted)
            {
                if (getPage() != null)
                {
                    if (getComponent() != null)
                    {
                        if (!getPage().getFocusManagementIsBlockedForCurrentUpdate())
                        {
                            CLog.L.log(CLog.LL_INF, "Focus: Window activated - setting focus!");
                            CLog.L.log(CLog.LL_INF, "Requesting focus for page element "
                                    + getId() + "/" + this.getClass().getName());
                            CCFocusSetter.requestFocus(getComponent(), this);
                        }
                    }
                }
                i_wasExecuted = true;
            }
            // The listener removes itself on a later event-queue turn instead of inside the
            // callback, whether or not focus was requested.
            CCSwingUtil.invokeLater(new Runnable ()
            {
                @Override
                public void run()
                {
                    i_window.removeWindowListener(i_this);
                }
            });
        }

        @Override
        public void windowClosed(WindowEvent e)
        {
        }

        @Override
        public void windowClosing(WindowEvent e)
        {
        }

        @Override
        public void windowDeactivated(WindowEvent e)
        {
        }

        @Override
        public void windowDeiconified(WindowEvent e)
        {
        }

        @Override
        public void windowIconified(WindowEvent e)
        {
        }

        @Override
        public void windowOpened(WindowEvent e)
        {
        }

    }

    /**
     * Once a minimum width or height has been set, these stay true, so every later size change
     * recomputes that minimum.
     */
    boolean m_minHeightSet = false;
    boolean m_minWidthSet = false;
    Color m_bufferedBackground;
    boolean m_bufferedOpaque;

    public void setRowalignmenty(String rowalignmenty)
    {
        // Decoded at once; applyComponentData passes it on to components that implement
        // IAlignableInsideRow.
        m_rowalignmenty = ValueManager.decodeValign(rowalignmenty);
        m_changeRowalignmenty = true;
    }

    public String getRowalignmenty()
    {
        return "" + m_rowalignmenty;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        // Drops the size buffer of the parent row; any failure, such as a missing parent row, is
        // ignored.
        try
        {
            getParentRow().getRow().invalidateSizeBuffer();
        }
        catch (Throwable e)
        {

        }
    }

    @Override
    public void applyComponentData()
    {
        // The parent applies its data first. Each raised flag is then cleared before its value is
        // pushed, so a repeated call with no new setter calls changes nothing here.
        super.applyComponentData();

        if (m_changeAlign)
        {
            m_changeAlign = false;
            // Align is decoded in any case but applied only by IPageElementAlignable elements.
            int align = ValueManager.decodeAlign(m_align);
            if (this instanceof IPageElementAlignable)
            {
                ((IPageElementAlignable) this).applyAllign(align);
            }
        }
        if (m_changeRowalignmenty)
        {
            m_changeRowalignmenty = false;
            if (getComponent() instanceof IAlignableInsideRow)
            {
                ((IAlignableInsideRow) getComponent()).setRowAlignmentY(m_rowalignmenty);
            }
            // Row alignment announces a size change even when the component cannot take the
            // alignment.
            notifyChangeOfControlSize(this);
        }

        if (m_changeWidth || m_changeHeight)
        {
            //preferredSize always takes the width and height values that come in
            m_changeWidth = false;
            m_changeHeight = false;
            // Undecodable sizes become Integer.MIN_VALUE, so the preferred size then carries a
            // negative dimension, and that negative value also selects the minimum-size branch
            // below.
            int widthVal = ValueManager.decodeSize(m_width, Integer.MIN_VALUE);
            int heightVal = ValueManager.decodeSize(m_height, Integer.MIN_VALUE);
            getComponent().setPreferredSize(
                    new Dimension(
                            widthVal,
                            heightVal));
            int minHeightVal = -1;
            int minWidthVal = -1;
            // A minimum is derived only when the size is negative or a minimum was set before. If
            // an earlier minimum exists and decodeMinSize now yields a negative value, 0 is used,
            // so the earlier minimum is cleared instead of staying in place.
            if (heightVal < 0 || m_minHeightSet)
            {
                minHeightVal = ValueManager.decodeMinSize(m_height);
                if (minHeightVal < 0 && m_minHeightSet)
                    minHeightVal = 0;
            }
            if (widthVal < 0 || m_minWidthSet)
            {
                minWidthVal = ValueManager.decodeMinSize(m_width);
                if (minWidthVal < 0 && m_minWidthSet)
                    minWidthVal = 0;
            }
            if (minWidthVal >= 0 || minHeightVal >= 0)
            {
                // Only the dimension with a new value is overwritten; the other keeps the
                // component's current minimum.
                Dimension dim = getComponent().getMinimumSize();
                Dimension minDim = new Dimension(dim);
                if (minWidthVal >= 0)
                {
                    minDim.width = minWidthVal;
                    m_minWidthSet = true;
                }
                if (minHeightVal >= 0)
                {
                    minDim.height = minHeightVal;
                    m_minHeightSet = true;
                }
                getComponent().setMinimumSize(minDim);
            }
            // Components that distinguish hint sizes learn, per axis, whether the size string
            // counts only as a hint.
            if (getComponent() instanceof IAdditionalSizeInfo)
            {
                ((IAdditionalSizeInfo) getComponent()).setWidthIsHintOnly(
                        ValueManager.checkIfSizeIsHintOnly(m_width));
                ((IAdditionalSizeInfo) getComponent()).setHeightIsHintOnly(
                        ValueManager.checkIfSizeIsHintOnly(m_height));
            }
            notifyChangeOfControlSize(this);
        }

        if (m_changeForegrounddisabled)
        {
            m_changeForegrounddisabled = false;
            // An undecodable color is passed on as null.
            Color c = ValueManager.decodeColor(m_foregrounddisabled, null);
            setDisabledTextColorInComponent(c);
        }

        if (m_changeEnabled)
        {
            m_changeEnabled = false;
            // A disabled component is added to the page blacklist here; destroyElement removes it
            // again.
            boolean enabled = getEnabledBoolean();
            //1) add the component to the blacklist only when it is disabled
            getComponent().setEnabled(m_enabled);
            if (!enabled)
            {
                getPage().addComponentToBlacklist(getComponent());
            }
            //2) mark the background paint as disabled
            if (getComponent() != null)
            {
                if (getComponent() instanceof IBgpaint)
                {
                    // Shading is off at this level; subclasses turn it on by overriding
                    // checkIfShadedWhenDisabled.
                    if (checkIfShadedWhenDisabled())
                    {
                        String post = ((IBgpaint) getComponent()).getPostBgpaint();
                        // The script is rewritten when it has content or the element is disabled.
                        // When disabled, x(); becomes disabled();x();. When re-enabled,
                        // disabled();x(); becomes x();. An enabled element with an empty script is
                        // left alone.
                        if (post != null && post.length() != 0 || !enabled)
                        {
                            if (post == null)
                                post = "";
                            post = post.replace("disabled();", "");
                            if (enabled == false)
                                post = "disabled();" + post;
                            ((IBgpaint) getComponent()).setPostBgpaint(post);
                        }
                    }
                }
            }
        }
    }

    protected boolean checkIfShadedWhenDisabled()
    {
        return false;
    }

    @Override
    public void updateComponentAfterCreation()
    {
        // After the parent's setup, a component placed directly in a FIXGRIDROW is made focusable
        // when the element asks for focus, and an ISetFocusableForced component is told the change
        // was forced.
        super.updateComponentAfterCreation();

        if (getComponent() != null)
        {
            if (checkIfInFIXGRIDROWDirectly())
            {
                if (!getComponent().isFocusable() && getFocusableAsBoolean())
                {
                    getComponent().setFocusable(true);
                    if (getComponent() instanceof ISetFocusableForced)
                    {
                        ((ISetFocusableForced) getComponent()).setFocusableForced(true);
                    }
                }
            }
            // MyMouseMotionListener is the one that drives drag and drop and window moving; the
            // other listeners forward events to throwEvent.
            getComponent().addMouseListener(new TransferEventMouseListener());
            getComponent().addMouseMotionListener(new MyMouseMotionListener());
            getComponent().addFocusListener(new MyFocusListener());
            getComponent().addKeyListener(new MyKeyListener());
            // Sub-components get only the base motion listener, so a drag starting on them never
            // reaches manageDragDropGesture.
            if (getComponent() instanceof IComponentWithSubComponents)
            {
                Component[] subs = ((IComponentWithSubComponents) getComponent()).getSubComponentForSetDropTarget();
                if (subs != null)
                {
                    for (Component c : subs)
                    {
                        if (c != null)
                            c.addMouseMotionListener(new TransferEventMouseMotionListener());
                    }
                }
            }
        }
        // The recognizer is bound to the component but fires only when MyMouseMotionListener calls
        // fireDrag.
        m_dragGestureRecognizer = new MyDragGestureRecognizer(m_dragSource, getComponent());
        m_dragGestureRecognizer.putDragGestureListener(m_dragGestureListener);

        if (getComponent() != null)
        {
            SystemFlavorMap.getDefaultFlavorMap();

            try
            {
                // An active drop target accepting copy or move, using this element's target
                // listener. A failure is logged as a warning and leaves the component without a
                // drop target.
                getComponent().setDropTarget(
                        new DropTarget(
                                getComponent(),
                                DnDConstants.ACTION_COPY_OR_MOVE,
                                m_dropTargetListener,
                                true));
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_WAR, t.toString());
            }
            if (getComponent() instanceof IComponentWithSubComponents)
            {
                // Each non-null sub-component gets its own DropTarget, all sharing the same
                // listener and its remembered target.
                Component[] subs = ((IComponentWithSubComponents) getComponent()).getSubComponentForSetDropTarget();
                for (int i = 0; subs != null && i < subs.length; i++)
                {
                    if (subs[i] != null)
                    {
                        try
                        {
                            subs[i].setDropTarget(
                                    new DropTarget(
                                            subs[i],
                                            DnDConstants.ACTION_COPY_OR_MOVE,
                                            m_dropTargetListener,
                                            true));
                        }
                        catch (Throwable t)
                        {
                            CLog.L.log(CLog.LL_WAR, t.toString());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifyPageUpdate()
    {
        super.notifyPageUpdate();
    }

    /**
     * Request focus in element
     */
    @Override
    public void requestFocusInPageElement()
    {
        // Focus is requested three times: now, on the next event-queue turn and later through
        // invokeMuchLater. The deferred attempts drop out when the server request counter has
        // moved since this snapshot, so a newer server round trip keeps its own focus decision.
        final int referencedcallServerRequestCounter = getPage().getCallServerRequestCounter();
        final Component focussedComponent = getComponent();
        CLog.L.log(CLog.LL_INF, "Requesting focus for component" + focussedComponent.getClass().getName());
        getComponent().setFocusable(true);
        // executeSetFocus may refuse while a modal dialog is open; checkIfToFocusWindow picks
        // requestFocusInWindow or requestFocus.
        executeSetFocus(getComponent(), checkIfToFocusWindow());
        CCSwingUtil.invokeLater(new Runnable ()
        {
            @Override
            public void run()
            {
                if (referencedcallServerRequestCounter != getPage().getCallServerRequestCounter())
                    return;
                CLog.L.log(CLog.LL_INF, "Requesting focus for component (II) " + focussedComponent.getClass().getName());
                getComponent().setFocusable(true);
                executeSetFocus(getComponent(), checkIfToFocusWindow());
            }
        });
        CCSwingUtil.invokeMuchLater(new Runnable ()
        {
            @Override
            public void run()
            {
                if (referencedcallServerRequestCounter != getPage().getCallServerRequestCounter())
                    return;
                CLog.L.log(CLog.LL_INF, "Requesting focus for component (III) " + focussedComponent.getClass().getName());
                getComponent().setFocusable(true);
                executeSetFocus(getComponent(), checkIfToFocusWindow());
            }
        });
        // Registers this element as the focus owner for the running page update.
        getPage().setFocusOwnerDuringPageUpdate(this);

        //not yet displayable: install listener that sets the focus when the window is activated
        if (!getComponent().isDisplayable() && getComponent() != null)
        {
            // When no window is found through the component, the page's owning dialog is used
            // instead.
            Window owningWindow = CCSwingUtil.findWindowOfComponent(getComponent());
            if (owningWindow == null)
            {
                owningWindow = getPage().getOwningDialog();
            }
            MyWindowListner i_windowListener = new MyWindowListner(owningWindow);
            owningWindow.addWindowListener(i_windowListener);
        }
        // Select-all runs late, after the repeated focus requests, and only on IField components
        // that still exist at that moment.
        if (checkIfTextComponentSelectAllToBeCalledWhenFocussed())
        {
            CCSwingUtil.invokeMuchLater(new Runnable ()
            {
                @Override
                public void run()
                {
                    Component c = getComponent();
                    if (c != null) //chance it was removed...
                    {
                        if (c instanceof IField)
                        {
                            ((IField) c).selectAll();
                        }
                    }
                }
            });
        }
    }

    protected void executeSetFocus(Component comp, boolean focusInWindow)
    {
        try
        {
            // Focus is withheld while the element's window owns a visible modal JDialog. Visible
            // popups already destroyed are passed over, and owned windows that are not JDialogs
            // never block. Any exception during this scan, for instance when no window is found,
            // is ignored and focus is requested anyway.
            Window w = CCSwingUtil.findWindowOfComponent(comp);
            if (w.getOwnedWindows() != null && w.getOwnedWindows().length != 0)
            {
                for (Window ownedWindow : w.getOwnedWindows())
                {
                    if (ownedWindow.isVisible())
                    {
                        if (ownedWindow instanceof PageElementPopup.IDialogOrFrame)
                        {
                            if (((PageElementPopup.IDialogOrFrame) ownedWindow).isDestroyed())
                            {
                                continue;
                            }
                        }
                        if (ownedWindow instanceof JDialog)
                        {
                            JDialog od = (JDialog) ownedWindow;
                            //only modeless dialogs are ignored, any other modality blocks the focus setting
                            if (od.getModalityType() == Dialog.ModalityType.MODELESS)
                            {
                                continue;
                            }
                            return;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            //nop
        }
        // Both requests target getComponent, not the comp argument, which is only used to find the
        // window.
        if (focusInWindow)
        {
            CCFocusSetter.requestFocusInWindow(getComponent(), m_this);
        }
        else
        {
            CCFocusSetter.requestFocus(getComponent(), m_this);
        }
    }

    @Override
    public void registerComponent()
    {
        // A row-providing parent gets the component added to its container row, except for Window
        // components; a column-synched parent receives it together with the element's colspan. The
        // parent's registration runs last in both cases.
        if (getParent() instanceof IRowProvider)
        {
            Row row = ((IRowProvider) getParent()).getRow();
            FlexContainer container = ((IRowProvider) getParent()).getContainer();
            if (getComponent() != null && !(getComponent() instanceof Window))
            {
                container.addComponent(row, getComponent());
            }
        }
        else if (getParent() instanceof IColSynchedRowProvider)
        {
            ColSynchedRow colSynchedRow = ((IColSynchedRowProvider) getParent()).getColSynchedRow();
            colSynchedRow.addControl(getComponent(), getColspanInt());
        }
        super.registerComponent();
    }

    @Override
    public void destroyElement()
    {
        try
        {
            // Mirrors registerComponent. Everything before the parent's destroyElement sits inside
            // a catch-all, so a failure during removal never skips the parent cleanup.
            Row row = null;
            FlexContainer container = null;

            if (getParent() instanceof IRowProvider)
            {
                row = ((IRowProvider) getParent()).getRow();
                container = ((IRowProvider) getParent()).getContainer();
            }
            else if (getParent() instanceof IColSynchedRowProvider)
            {
                ColSynchedRow colSynchedRow = ((IColSynchedRowProvider) getParent()).getColSynchedRow();

                colSynchedRow.removeControl(getComponent());
            }

            getPage().removeComponentFromBlacklist(getComponent());

            if (container != null)
            {
                // Traversal by container order is blocked only around the removal and unblocked
                // right after it.
                ComponentFocusTraversalPolicyByContainerOrder.block();
                container.removeComponent(row, getComponent());
                ComponentFocusTraversalPolicyByContainerOrder.unblock();
            }

            // With the recognizer gone, later drags on this element fire no gesture, because
            // manageDragDropGesture checks for null.
            m_dragGestureRecognizer = null;
            m_dragGestureListener = null;

        }
        catch (Throwable e)
        {
        }
        super.destroyElement();
    }

    //############################################
    //MAIN MOUSE LISTENER
    public class MyMouseMotionListener
        extends
            TransferEventMouseMotionListener
    {
        public MyMouseMotionListener()
        {
            super();
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            super.mouseMoved(e);
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            // Each drag event goes to the parent listener first and then may start drag and drop
            // and move the window; both use the press event m_lastClickMouseEvent as their origin.
            super.mouseDragged(e);
            manageDragDropGesture(e);
            manageWindowMover(e);
        }

        private void manageDragDropGesture(MouseEvent e)
        {
            //small movements are not recognized as drag gesture
            if (m_lastClickMouseEvent != null)
            {
                int xStart = m_lastClickMouseEvent.getXOnScreen();
                int yStart = m_lastClickMouseEvent.getYOnScreen();
                int xNow = e.getXOnScreen();
                int yNow = e.getYOnScreen();
                int xDiff = Math.abs(xStart - xNow);
                int yDiff = Math.abs(yStart - yNow);
                // The threshold is per axis: a press at (100, 100) with the mouse now at (103,
                // 104) is ignored, while (105, 100) continues.
                if (xDiff <= 4 && yDiff <= 4)
                    return;
            }

            //nothing to send: elements with an own drag function handle the drag themselves
            if (getDragSendWithDrillUp() == null && getEnabledBoolean() && checkIfPageElementHasOwnDragFunction())
            {
                // Disabled elements, and elements with a drag value, still go through the
                // recognizer.
                return;
            }
            if (m_dragGestureRecognizer != null)
            {
                if (m_lastClickMouseEvent != null)
                {
                    // Firing with the press event makes the press point the gesture origin;
                    // fireDrag runs again on every later qualifying motion event.
                    m_dragGestureRecognizer.fireDrag(m_lastClickMouseEvent);
                }
                else
                {
                    m_dragGestureRecognizer.fireDrag(e);
                }
            }
        }

        private void manageWindowMover(MouseEvent e)
        {
            //move the window if an element in the hierarchy is a window mover
            if (m_lastClickMouseEvent != null)
            {
                // The mover is searched from this element upward, and its window mover listener
                // moves the window by the distance from the press point to the current point.
                PageElementColumn movingPEC = getNextWindowMoverInHierarchy();
                if (movingPEC != null)
                {
                    int xStart = m_lastClickMouseEvent.getXOnScreen();
                    int yStart = m_lastClickMouseEvent.getYOnScreen();
                    int xNow = e.getLocationOnScreen().x;
                    int yNow = e.getLocationOnScreen().y;
                    int xDiff = Math.abs(xStart - xNow);
                    int yDiff = Math.abs(yStart - yNow);
                    if (xDiff <= 4 && yDiff <= 4)
                        return;

                    movingPEC.m_windowMoverMouseListener.moveWindowToNewScreenPosition(
                            m_lastClickMouseEvent.getLocationOnScreen().x,
                            m_lastClickMouseEvent.getLocationOnScreen().y,
                            xNow,
                            yNow);
                    CLog.L.log(CLog.LL_INF, "Window mover: " + movingPEC.getClass().getSimpleName() + "/" + xNow + "/" + yNow);
                }
            }
        }

    }

    //END MAIN MOUSE LISTENER
    //############################################

    @Override
    public void highlight()
    {
        try
        {
            // A component that is not IBgpaint makes the cast throw, which is logged at info level
            // only.
            IBgpaint comp = (IBgpaint) getComponentForHightlighting();
            String post = comp.getPostBgpaint();
            if (post == null)
                post = "";
            // A script x() becomes x();highlight(); a script already containing highlight() is
            // left as it is, so repeated calls add it once.
            if (post.indexOf("highlight()") < 0)
            {
                post = post + ";highlight()";
                comp.setPostBgpaint(post);
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Component " + getClass().getName() + "does not support IBgpaint");
        }
    }

    @Override
    public void dehighlight()
    {
        try
        {
            IBgpaint comp = (IBgpaint) getComponentForHightlighting();
            String post = comp.getPostBgpaint();
            if (post == null)
                return;
            // The literal ;highlight() is 12 characters long, so a script a();highlight() with
            // index 3 becomes a(). Only the first occurrence is removed.
            int index = post.indexOf(";highlight()");
            if (index >= 0)
            {
                post = post.substring(0, index) + post.substring(index + 12);
                comp.setPostBgpaint(post);
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Component " + getClass().getName() + "does not support IBgpaint");
        }
    }

    protected Component getComponentForHightlighting()
    {
        // Subclasses can point highlighting at a different component than the one that is laid
        // out.
        return getComponent();
    }

    protected void setDisabledTextColorInComponent(Color c)
    {
        // Only logs at this level; subclasses that show text override it.
        CLog.L.log(CLog.LL_ERR, "Not implemented on this component level", c);
    }

    public Rectangle getAbsRectangle()
    {
        // Width and height come from the preferred size, but an attribute never set falls back to
        // the minimum size; the origin is the decoded x and y.
        Dimension dim = getComponent().getPreferredSize();
        int width = dim.width;
        int height = dim.height;
        dim = getComponent().getMinimumSize();
        if (m_width == null)
            width = dim.width;
        if (m_height == null)
            height = dim.height;

        return new Rectangle(m_x, m_y, width, height);
    }

    class MyFocusListener
        extends
            DefaultFocusListener
    {

        @Override
        public void focusGained(FocusEvent e)
        {
            // Focus gain and loss are forwarded to throwEvent with codes 3 and 4.
            throwEvent(e, 3);
        }

        @Override
        public void focusLost(FocusEvent e)
        {
            throwEvent(e, 4);
        }

    }

    private class MyKeyListener
        extends
            DefaultKeyListener
    {

        @Override
        public void keyPressed(KeyEvent e)
        {
            // The press goes out through throwEvent with code 7 before the focus may move, and
            // releases use code 8.
            throwEvent(e, 7);

            //ALT+RIGHT / ALT+LEFT move the focus to the next / previous component
            if (e.getKeyCode() == KeyEvent.VK_RIGHT && e.isAltDown() && !e.isControlDown() && !e.isShiftDown())
            {
                FocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
            }
            if (e.getKeyCode() == KeyEvent.VK_LEFT && e.isAltDown() && !e.isControlDown() && !e.isShiftDown())
            {
                FocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
            }
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            throwEvent(e, 8);
        }

    }
}
