/*
 * Connects one server-described rectangle to an item of the parent paint area, in both directions.
 * Setters decode x, y, width, height and the editing flags into fields and raise change flags;
 * applyComponentData, run after createComponent, passes them to the PaintArea item. The MyListener
 * instance handed to the parent when the item is created carries drags back: it updates the same
 * fields and next bounds, refreshes the area without animation and, when a drag ends, registers
 * the final values as dirty for the server.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Rectangle;

import org.daltenia.client.controls.impl.PaintArea;
import org.daltenia.client.controls.impl.SizeablePaintPanel;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.GlobalEventHandler;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Item of a PAINTAREAElement (its parent) at x/y with width/height, showing its background paint.
 * The first bounds are shown at once; changed bounds are the item's next bounds, to which the
 * paint area moves with its next animation step. If enabled the user can move/resize the item:
 * the new values are registered as "&lt;id&gt;.x", ".y", ".width", ".height".
 */
public class PAINTAREAITEMElement extends PageElement
{
    /**
     * Created by the parent PAINTAREAElement in createComponent; its panel is this element's
     * component.
     */
    PaintArea.PaintAreaItem m_item;

    /**
     * Hold the last value from the server or from a drag; missing or unparseable sizes decode to
     * 0.
     */
    int m_x;
    int m_y;
    int m_width;
    int m_height;
    boolean m_resizingenabled = false;
    boolean m_movingenabled = false;

    /**
     * m_changeBounds is shared by all four coordinate setters, so one apply passes all of them
     * together.
     */
    boolean m_changeBounds = false;
    boolean m_changeEditing = false;
    /**
     * True until the first bounds are applied, so the item is placed without animating from its
     * initial position.
     */
    boolean m_firstBounds = true;

    public void setX(String value)
    {
        m_x = ValueManager.decodeSize(value, 0);
        m_changeBounds = true;
    }

    public String getX()
    {
        // Getters return the int as text, e.g. 40 becomes "40".
        return "" + m_x;
    }

    public void setY(String value)
    {
        m_y = ValueManager.decodeSize(value, 0);
        m_changeBounds = true;
    }

    public String getY()
    {
        return "" + m_y;
    }

    public void setWidth(String value)
    {
        m_width = ValueManager.decodeSize(value, 0);
        m_changeBounds = true;
    }

    public String getWidth()
    {
        return "" + m_width;
    }

    public void setHeight(String value)
    {
        m_height = ValueManager.decodeSize(value, 0);
        m_changeBounds = true;
    }

    public String getHeight()
    {
        return "" + m_height;
    }

    public void setResizingenabled(String value)
    {
        // A value that does not decode as a boolean turns the editing option off.
        m_resizingenabled = ValueManager.decodeBoolean(value, false);
        m_changeEditing = true;
    }

    public String getResizingenabled()
    {
        return "" + m_resizingenabled;
    }

    public void setMovingenabled(String value)
    {
        m_movingenabled = ValueManager.decodeBoolean(value, false);
        m_changeEditing = true;
    }

    public String getMovingenabled()
    {
        return "" + m_movingenabled;
    }

    @Override
    public void createComponent()
    {
        // The parent builds the item and binds it to this listener, so the parent must already
        // have created its own component.
        m_item = ((PAINTAREAElement) getParent()).createPaintAreaItem(new MyListener());
    }

    @Override
    public Component getComponent()
    {
        return m_item.getPanel();
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeEditing)
        {
            m_changeEditing = false;
            // Both flags are pushed together, whichever setter raised m_changeEditing.
            m_item.setResizingEnabled(m_resizingenabled);
            m_item.setMovingEnabled(m_movingenabled);
        }
        if (m_changeBounds)
        {
            m_changeBounds = false;
            Rectangle r = new Rectangle(m_x, m_y, m_width, m_height);
            // First apply: setBounds places the item at once and setNextBounds to the same
            // rectangle leaves nothing to animate. Later applies only set the next bounds, so the
            // paint area moves the item in its next animation step.
            if (m_firstBounds)
            {
                m_firstBounds = false;
                m_item.setBounds(r);
            }
            m_item.setNextBounds(r);
        }
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        // placed by the paint area
    }

    @Override
    public void destroyElement()
    {
        ((PAINTAREAElement) getParent()).removePaintAreaItem(m_item);
        // The item is removed from the parent before the base cleanup runs.
        super.destroyElement();
    }

    private PaintArea getPaintArea()
    {
        // Relies on the parent's component being the PaintArea.
        return (PaintArea) getParent().getComponent();
    }

    class MyListener implements SizeablePaintPanel.ISizeablePaintPanelListener
    {
        /**
         * Called during a drag: the fields follow the pointer so the getters report the live size,
         * and the area updates without animation to keep up with the drag.
         */
        public void reactOnSizeUpdate(SizeablePaintPanel source, int newWidth, int newHeight)
        {
            m_width = newWidth;
            m_height = newHeight;
            m_item.setNextBoundsWidthHeight(newWidth, newHeight);
            getPaintArea().updatePaintAreaWithoutAnimation();
        }

        /**
         * Only the finished drag registers values, so the server gets one width and height pair
         * per resize, not one per mouse move.
         */
        public void reactOnSizeUpdateFinished(SizeablePaintPanel source, int newWidth, int newHeight)
        {
            reactOnSizeUpdate(source, newWidth, newHeight);
            registerDirtyInformation(getId() + ".width", "" + newWidth);
            registerDirtyInformation(getId() + ".height", "" + newHeight);
        }

        public void reactOnPositionUpdate(SizeablePaintPanel source, int newX, int newY)
        {
            m_x = newX;
            m_y = newY;
            m_item.setNextBoundsXY(newX, newY);
            getPaintArea().updatePaintAreaWithoutAnimation();
        }

        public void reactOnPositionUpdateFinished(SizeablePaintPanel source, int newX, int newY)
        {
            reactOnPositionUpdate(source, newX, newY);
            registerDirtyInformation(getId() + ".x", "" + newX);
            registerDirtyInformation(getId() + ".y", "" + newY);
        }

        public void reactOnSelection(SizeablePaintPanel source)
        {
            // Shift or Ctrl keeps the other selected items (multi-selection)
            if (GlobalEventHandler.getShiftKeyIsPressed() || GlobalEventHandler.getControlKeyIsPressed())
                return;
            // Without those keys, selecting an item deselects every other item of the area.
            getPaintArea().deselectAllOthersThan(source);
        }
    }
}
