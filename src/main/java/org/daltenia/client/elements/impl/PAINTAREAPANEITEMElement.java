/*
 * Keeps the bounds and background paint of one pane item that the parent PAINTAREAElement creates
 * and paints. The coordinate setters only store decoded sizes and set a flag. applyComponentData
 * later pushes the bounds as one Rectangle, and pushes the bgpaint only when it differs from the
 * value last applied. createComponent must run before applyComponentData and destroyElement,
 * because both use the pane item it gets from the parent, and the casts need that parent to be a
 * PAINTAREAElement.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Rectangle;

import org.daltenia.client.controls.impl.PaintArea;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Background rectangle of a PAINTAREAElement (its parent): x/y/width/height painted with the
 * element's bgpaint, below lines and items.
 */
public class PAINTAREAPANEITEMElement extends PageElement
{
    /**
     * Obtained from the parent in createComponent; every later push of bounds and paint goes to
     * this object.
     */
    PaintArea.PaintAreaPaneItem m_paneItem;

    int m_x;
    int m_y;
    int m_width;
    int m_height;

    /**
     * Set by any of the four coordinate setters, so changing x and y in one update still gives a
     * single setBounds call.
     */
    boolean m_changeBounds = false;
    /**
     * Bgpaint last handed to the pane item; starts as null, so the first pass applies any bgpaint
     * that differs from null.
     */
    String m_appliedBgpaint = null;

    public void setX(String value)
    {
        // Decoded with 0 as fallback; the flag is raised even when the value is unchanged.
        m_x = ValueManager.decodeSize(value, 0);
        m_changeBounds = true;
    }

    public String getX()
    {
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

    @Override
    public void createComponent()
    {
        m_paneItem = ((PAINTAREAElement) getParent()).createPaintAreaPaneItem();
    }

    /**
     * null: the pane is painted by the paint area, it is no component of the page's layout.
     */
    @Override
    public Component getComponent()
    {
        return null;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeBounds)
        {
            m_changeBounds = false;
            m_paneItem.setBounds(new Rectangle(m_x, m_y, m_width, m_height));
        }
        if (!ValueManager.checkIfStringsAreEqual(m_appliedBgpaint, getBgpaint()))
        {
            // Remembered before pushing, so the next pass skips an unchanged paint.
            m_appliedBgpaint = getBgpaint();
            m_paneItem.setBgpaint(m_appliedBgpaint);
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
        ((PAINTAREAElement) getParent()).removePaintAreaPaneItem(m_paneItem);
        super.destroyElement();
    }
}
