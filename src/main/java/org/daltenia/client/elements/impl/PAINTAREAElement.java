/*
 * Hosts a PaintArea that lays out child components at absolute positions and animates changes
 * between them. Ordinary child column elements that have a component are wrapped in a
 * PaintAreaItem when they register. Each item gets a ControlSizingListener that snaps drags and
 * resizes to the edit grid, writes the new size or position back into the element's attributes and
 * reports the final result on the message bus. The dedicated item element types are not wrapped
 * here; they can use the create and remove methods instead. Animation steps are started either by
 * a changed trigger attribute or by a message bus command matching commandfilter.
 * m_pageElementPaintAreaItems is shared by registerChild, removeChild and the listener's group
 * moves.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltenia.client.asynch.IMessageBus;
import org.daltenia.client.asynch.IMessageBusListener;
import org.daltenia.client.asynch.Message;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.controls.impl.PaintArea;
import org.daltenia.client.controls.impl.SizeablePaintPanel;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * 
 * Class built for CONNECT(client) control management
 *<p>
 * Attributes:
 *<p>
 * - commandfilter: ID for command to filter on. If the command is received on message bus, then the next animation step is started <br>
 * - trigger: Value, which (if changed) will lead to the notification that the first animation step should be done (see method animateNextStep) (default = &quot;inittini&quot;) <br>
 * - magnifyfactor: Magnify factor for edit mode (default = -1) <br>
 * - scale: Scale of paint area (default = 1.0) <br>
 * - withuserscaling: Allow user to change scale (default = false) <br>
 * - editgrid: Edit grid (in pixels, for graphical edit mode) <br>
 */
public class PAINTAREAElement
    extends PageElementColumn
{

    /**
     * Runnable wrapper so that a bus message can advance the animation by one step later, through
     * CCSwingUtil.invokeLater.
     */
    public class AnimateNextStepRunner
        implements Runnable
    {
        public void run()
        {
            m_paintArea.animateNextStep();
        }
    }

    public class MyMessageBusListener
        implements IMessageBusListener
    {
        public void reactOnMessage(
                Message message )
        {
            // With no filter set, every bus message is ignored.
            if ( m_commandfilter == null )
                return;
            if ( message.getCommand().equals( m_commandfilter ) )
            {
                // The animation step is queued instead of running directly inside the bus
                // callback.
                CCSwingUtil.invokeLater( new AnimateNextStepRunner() );
            }
        }
    }

    /**
     * Only a change matters: each setTrigger call advances the animation once, and the value
     * itself is checked only for null.
     */
    String                                      m_trigger                    = "inittini";
    String                                      m_commandfilter;

    /**
     * Passed to the paint area on every apply, not only when it changes.
     */
    int                                         m_magnifyfactor              = -1;
    double                                      m_scale                      = 1.0;
    boolean                                     m_withuserscaling;
    
    /**
     * Zero or negative disables both snapping in adaptSizeToEditGrid and the grid painting.
     */
    int                                         m_editgrid                   = 0;
    
    boolean                                     m_changeEditgrid             = false;

    boolean                                     m_changeTrigger              = false;
    
    boolean                                     m_changeWithuserscaling      = false;
    
    boolean                                     m_changePaintareascale       = false;

    /**
     * True until the first apply, which does a full non-animated layout before the other
     * attributes are applied.
     */
    boolean                                     m_firstApply                 = true;

    /**
     * Registered on the message bus in createComponent and removed again in destroyElement.
     */
    MyMessageBusListener                        m_listener                   = new MyMessageBusListener();

    /**
     * Maps each wrapped child column to its item. It is filled by registerChild, read by the
     * listener to move selected items together, and entries are removed by removeChild.
     */
    Map<PageElementColumn, PaintArea.PaintAreaItem> m_pageElementPaintAreaItems = new HashMap<PageElementColumn, PaintArea.PaintAreaItem>();

    PaintArea                                   m_paintArea;

    public void setWithuserscaling(
            String value )
    {
        m_withuserscaling = ValueManager.decodeBoolean( value, false );
        m_changeWithuserscaling = true;
    }

    public String getWithuserscaling()
    {
        return m_withuserscaling + "";
    }

    public void setCommandfilter(
            String value )
    {
        m_commandfilter = value;
    }

    public String getCommandfilter()
    {
        return m_commandfilter;
    }

    public void setTrigger(
            String value )
    {
        m_trigger = value;
        m_changeTrigger = true;
    }

    public String getTrigger()
    {
        return m_trigger;
    }

    public void setMagnifyfactor(
            String value )
    {
        // Unparsable input falls back to -1, the same as the default.
        m_magnifyfactor = ValueManager.decodeInt( value, -1 );
    }

    public String getMagnifyfactor()
    {
        return m_magnifyfactor + "";
    }

    public void setScale(
            String value )
    {
        // Unparsable input falls back to 1.0; the flag makes the next apply push the scale and
        // report a size change.
        m_scale = ValueManager.decodeDouble( value, 1.0 );
        m_changePaintareascale = true;
    }

    public String getScale()
    {
        return m_scale + "";
    }
    
    public void setEditgrid(
            String value )
    {
        // Unparsable input falls back to 0, which turns the edit grid off.
        m_editgrid = ValueManager.decodeInt( value, 0 );
        m_changeEditgrid = true;
    }

    public String getEditgrid()
    {
        return m_editgrid + "";
    }

    @Override
    public void createComponent()
    {
        // When the paint area's inner size changes, the size change of m_this is reported so that
        // surrounding layout can follow.
        m_paintArea = new PaintArea( getPage(), new PaintArea.IInnerResizeListener() {
            public void reactOnInnerResize()
            {
                notifyChangeOfControlSize( m_this );
            }
        } );
        // From here on, every bus message reaches MyMessageBusListener and is checked against
        // commandfilter.
        MessageBusFactory.getInstance().addMessageBusListener( m_listener );
    }

    @Override
    public Component getComponent()
    {
        return m_paintArea;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        
        if ( m_firstApply )
        {
            m_firstApply = false;
            updatePaintAreaWithoutAnimation();
        }
        
        if (m_changeEditgrid)
        {
            m_changeEditgrid = false;
            // A grid is painted only for a positive edit grid, at twice its spacing. For example,
            // an edit grid of 5 gives "grid(10,#80808020)", which is added after any existing post
            // background painting.
            if (m_editgrid > 0)
            {
                String postBgpaint = m_paintArea.getPostBgpaint();
                if (postBgpaint == null)
                {
                    postBgpaint = "grid(" + (2 * m_editgrid) + ",#80808020)";
                }
                else
                {
                    // append the grid to the existing post background painting
                    postBgpaint += ";grid(" + (2 * m_editgrid) + ",#80808020)";
                }
                m_paintArea.setPostBgpaint( postBgpaint );
            }
        }
        if (m_changeWithuserscaling)
        {
            m_changeWithuserscaling = false;
            m_paintArea.setWithUserScaling( m_withuserscaling );
        }
        if (m_changePaintareascale)
        {
            m_changePaintareascale = false;
            m_paintArea.setScale( m_scale );
            // Changing the scale changes the painted size, so a size change is reported as well.
            notifyChangeOfControlSize( this );
        }
        
        // This is the attribute route to the same animation step that matching bus commands
        // trigger.
        if ( m_changeTrigger )
        {
            m_changeTrigger = false;
            if ( m_trigger != null )
                m_paintArea.animateNextStep();
        }
        m_paintArea.setMagnifyFactor( m_magnifyfactor  );
    }

    @Override
    public void destroyElement()
    {
        // Stops receiving bus messages before the superclass teardown.
        MessageBusFactory.getInstance().removeMessageBusListener( m_listener );
        m_listener = null;
        super.destroyElement();
    }

    /**
     * Update component with a non-animated switch of bounds
     */
    public void updatePaintAreaWithoutAnimation()
    {
        m_paintArea.updatePaintAreaWithoutAnimation();
    }

    @Override
    public void registerChild(
            PageElement child )
    {
        super.registerChild( child );
        // The dedicated item element types are only added to the child list; no wrapping item is
        // created for them here.
        if ( child instanceof PAINTAREAITEMElement )
            return;
        if ( child instanceof PAINTAREALINEITEMElement )
            return;
        if ( child instanceof PAINTAREAPANEITEMElement )
            return;

        //
        // we only process column elements that have a component
        //
        if ( !(child instanceof PageElementColumn) || child.getComponent() == null )
            return;
        
        // Only column children that already have a component reach this point, since others return
        // early above.
        PageElementColumn childColumn = (PageElementColumn) child;
        Component childComponent = child.getComponent();
        // first create the inner pai here
        PaintArea.PaintAreaItem pai = m_paintArea.createPaintAreaItem( childComponent, null);
        // next create the listener here passing the reference to pai in it
        ControlSizingListener l = new ControlSizingListener( childColumn, pai );
        // remember to set the listener for the PAI also !
        pai.setListener( l );

        //
        // for the preview we initially initialize with resizable and moveable
        if ( child.getId().contains( "g_ccpreview_" ) )
        {
            // Children whose id contains "g_ccpreview_" can be resized and moved from the start.
            pai.setResizingEnabled( true );
            pai.setMovingEnabled( true );
        }
        // Current and next bounds both start at the child's absolute rectangle.
        pai.setBounds( childColumn.getAbsRectangle() );
        pai.setNextBounds( childColumn.getAbsRectangle() );

        // The map entry lets removeChild and the listener find this child's item later.
        m_pageElementPaintAreaItems.put( childColumn, pai );
    }

    @Override
    protected Component getComponentForHightlighting()
    {
        return m_paintArea;
    }

    @Override
    public void removeChild(
            PageElement child )
    {
        // removeChild mirrors registerChild: children that were never wrapped only go through the
        // superclass removal.
        if ( child instanceof PAINTAREAITEMElement )
        {
            super.removeChild( child );
            return;
        }
        if ( child instanceof PAINTAREALINEITEMElement )
        {
            super.removeChild( child );
            return;
        }
        if ( child instanceof PAINTAREAPANEITEMElement )
        {
            super.removeChild( child );
            return;
        }
        if ( !(child instanceof PageElementColumn) || child.getComponent() == null )
        {
            super.removeChild( child );
            return;
        }
        
        // The map entry is taken out before the item is removed from the paint area, and the
        // superclass removal runs last.
        PaintArea.PaintAreaItem pai = m_pageElementPaintAreaItems.remove( child );
        removePaintAreaItem( pai );
        super.removeChild( child );
    }

    /**
     * Listener for one wrapped child. It turns drag and resize gestures on its item into attribute
     * changes of the child column and into new target bounds.
     */
    class ControlSizingListener
        implements SizeablePaintPanel.ISizeablePaintPanelListener
    {
        PageElementColumn i_pec;
        PaintArea.PaintAreaItem i_pai;
        
        public ControlSizingListener(PageElementColumn pec, PaintArea.PaintAreaItem pai)
        {
            i_pec = pec;
            i_pai = pai;
        }
        
        public void reactOnSizeUpdate(
                SizeablePaintPanel source,
                int newWidth,
                int newHeight )
        {
            // Snapping example: with an edit grid of 10, a width of 137 becomes 130.
            newWidth = adaptSizeToEditGrid( newWidth);
            newHeight = adaptSizeToEditGrid( newHeight );
            
            i_pec.setWidth( newWidth + "");
            i_pec.setHeight( newHeight + "" );
            // The new size becomes the item's next bounds, and the non-animated update applies it
            // at once.
            i_pai.setNextBoundsWidthHeight( newWidth, newHeight );
            updatePaintAreaWithoutAnimation();
        }

        public void reactOnSizeUpdateFinished(
                SizeablePaintPanel source,
                int newWidth,
                int newHeight )
        {
            // The values are snapped here and again inside reactOnSizeUpdate; snapping a multiple
            // of the grid leaves it unchanged.
            newWidth = adaptSizeToEditGrid( newWidth);
            newHeight = adaptSizeToEditGrid( newHeight );
            reactOnSizeUpdate( source, newWidth, newHeight );
            
            /**
             * send message for size change
             */
            IMessageBus bus = MessageBusFactory.getInstance();
            // Only the finished resize is reported, as jspElementResized with the id, width and
            // height.
            String messageString = ValueManager.encodeMethod( "jspElementResized", new String[] { i_pec.getId(), newWidth + "", newHeight + ""} );
            Message message = new Message( messageString );
            bus.sendMessage( message );
        }

        public void reactOnPositionUpdate(
                SizeablePaintPanel source,
                int newX,
                int newY )
        {
            newX = adaptSizeToEditGrid( newX);
            newY = adaptSizeToEditGrid( newY );

            // The old position is read before it is overwritten, so the move delta can be
            // computed.
            int previousX = ValueManager.decodeSize( i_pec.getX() );
            int previousY = ValueManager.decodeSize( i_pec.getY() );

            i_pec.setX( newX + "");
            i_pec.setY( newY + "" );
            i_pai.setNextBoundsXY( newX, newY );
            
            /**
             * if positions change of element, that is selected, all other selected elements also need to
             * be updated
             */
            int deltaX = newX - previousX;
            // The dragged item's delta is applied to every other selected item. For example, if it
            // moves from (20,30) to (50,30), a selected item at (100,100) moves to (130,100).
            int deltaY = newY - previousY;
            
            for (PageElement pe : m_this.getChildren())
            {
                // The loop skips the dragged child itself, non-column children, children without
                // an item and unselected items.
                if ( pe == i_pec)
                    continue;
                if ( pe instanceof PageElementColumn == false)
                    continue;
                PageElementColumn pec = (PageElementColumn) pe;
                PaintArea.PaintAreaItem pai = m_pageElementPaintAreaItems.get( pec );
                if ( pai == null)
                    continue;
                if ( pai.getSelected() == false)
                    continue;
                
                int compX = ValueManager.decodeSize( pec.getX() );
                int compY = ValueManager.decodeSize( pec.getY() );
                
                compX += deltaX;
                compY += deltaY;
                
                pec.setX( compX + "");
                pec.setY( compY + "" );
                
                // Attributes and next bounds are updated together, and the single update after the
                // loop applies all the moves.
                pai.setNextBoundsXY( compX, compY );
            }
            updatePaintAreaWithoutAnimation();
        }

        public void reactOnPositionUpdateFinished(
                SizeablePaintPanel source,
                int newX,
                int newY )
        {
            // The final position is applied once more, then all selected items are reported in one
            // message.
            reactOnPositionUpdate( source, newX, newY ); 
            
            /**
             * send message for position change of all selected elements 
             */
            IMessageBus bus = MessageBusFactory.getInstance();
            // Parameters are collected as id, x and y triples, one per selected item. For example,
            // two selected items give 6 entries; the dragged item is included only if it is
            // selected.
            List<String> allParams = new ArrayList<String>();
            for (PageElement pe : m_this.getChildren())
            {
                if ( pe instanceof PageElementColumn == false)
                    continue;
                PageElementColumn pec = (PageElementColumn) pe;
                PaintArea.PaintAreaItem pai = m_pageElementPaintAreaItems.get( pec );
                if ( pai == null)
                    continue;
                if ( pai.getSelected() == false)
                    continue;
                allParams.add( pec.getId() );
                allParams.add( pec.getX() );
                allParams.add( pec.getY() );
            }
            String[] appParamsArray = new String[allParams.size()];
            allParams.toArray( appParamsArray );
            String messageString = ValueManager.encodeMethod( "jspElementMoved", appParamsArray );
            Message message = new Message( messageString );
            bus.sendMessage( message );
        }
        
        public void reactOnSelection(SizeablePaintPanel source)
        {
            // Holding Shift or Control keeps the existing selection, which allows multi-selection;
            // otherwise every other item is deselected.
            if ( GlobalEventHandler.getShiftKeyIsPressed() || GlobalEventHandler.getControlKeyIsPressed() )
                return;
            m_paintArea.deselectAllOthersThan( source );
        }
    }

    public PaintArea.PaintAreaItem createPaintAreaItem(
            SizeablePaintPanel.ISizeablePaintPanelListener listener )
    {
        // Items created through these methods are not added to m_pageElementPaintAreaItems, so the
        // group move ignores them.
        return m_paintArea.createPaintAreaItem( listener );
    }

    public PaintArea.PaintAreaPaneItem createPaintAreaPaneItem()
    {
        return m_paintArea.createPaintAreaPaneItem();
    }

    public PaintArea.PaintAreaLineItem createPaintAreaLineItem()
    {
        return m_paintArea.createPaintAreaLineItem();
    }

    public void removePaintAreaItem(
            PaintArea.PaintAreaItem pai )
    {
        m_paintArea.remove( pai );
    }

    public void removePaintAreaPaneItem(
            PaintArea.PaintAreaPaneItem pai )
    {
        m_paintArea.remove( pai );
    }

    public void removePaintAreaLineItem(
            PaintArea.PaintAreaLineItem pali )
    {
        m_paintArea.removePaintAreaLineItem( pali );
    }
    
    /**
     * adapt the given size to the current edit grid
     */
    protected int adaptSizeToEditGrid(int size)
    {
        // A zero or negative edit grid returns the size unchanged.
        if ( m_editgrid <= 0 )
            return size;
        // Integer division truncates toward zero. With a grid of 8, a size of 21 becomes 16, and
        // -5 becomes 0.
        return size / m_editgrid * m_editgrid;
    }
}
