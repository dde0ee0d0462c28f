/*
 * Describes one line drawn by the parent paint area rather than a laid-out component. Coordinate,
 * colour and width setters store decoded values and raise a single change flag.
 * applyComponentData, run after createComponent, then pushes line, colour and width together to
 * the parent's line item, and destroyElement removes that item from the parent.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.controls.impl.PaintArea;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Line of a PAINTAREAElement (its parent) from x1/y1 to x2/y2 with linecolor and linewidth,
 * painted below the items.
 */
public class PAINTAREALINEITEMElement extends PageElement
{
    PaintArea.PaintAreaLineItem m_lineItem;

    /**
     * Coordinates decode to 0 when missing or not parseable.
     */
    int m_x1;
    int m_y1;
    int m_x2;
    int m_y2;
    String m_linecolor;
    /**
     * Width 1 until set; setLinewidth also falls back to 1 when the value does not decode.
     */
    int m_linewidth = 1;

    /**
     * One flag for all attributes, so changing any one of them re-applies all three setters.
     */
    boolean m_changeLine = false;

    public void setX1(String value)
    {
        m_x1 = ValueManager.decodeSize(value, 0);
        m_changeLine = true;
    }

    public String getX1()
    {
        return "" + m_x1;
    }

    public void setY1(String value)
    {
        m_y1 = ValueManager.decodeSize(value, 0);
        m_changeLine = true;
    }

    public String getY1()
    {
        return "" + m_y1;
    }

    public void setX2(String value)
    {
        m_x2 = ValueManager.decodeSize(value, 0);
        m_changeLine = true;
    }

    public String getX2()
    {
        return "" + m_x2;
    }

    public void setY2(String value)
    {
        m_y2 = ValueManager.decodeSize(value, 0);
        m_changeLine = true;
    }

    public String getY2()
    {
        return "" + m_y2;
    }

    public void setLinecolor(String value)
    {
        m_linecolor = value;
        // Stored as raw text and decoded only in applyComponentData.
        m_changeLine = true;
    }

    public String getLinecolor()
    {
        return m_linecolor;
    }

    public void setLinewidth(String value)
    {
        m_linewidth = ValueManager.decodeInt(value, 1);
        m_changeLine = true;
    }

    public String getLinewidth()
    {
        return "" + m_linewidth;
    }

    @Override
    public void createComponent()
    {
        m_lineItem = ((PAINTAREAElement) getParent()).createPaintAreaLineItem();
    }

    /**
     * null: the line is painted by the paint area, it is no component of the page's layout.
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
        if (m_changeLine)
        {
            m_changeLine = false;
            m_lineItem.setLine(m_x1, m_y1, m_x2, m_y2);
            // A colour that does not decode is passed on as null.
            m_lineItem.setColor(ValueManager.decodeColor(m_linecolor, null));
            m_lineItem.setLineWidth(m_linewidth);
        }
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        // painted by the paint area
    }

    @Override
    public void destroyElement()
    {
        ((PAINTAREAElement) getParent()).removePaintAreaLineItem(m_lineItem);
        // The line item is removed from the parent before the base cleanup runs.
        super.destroyElement();
    }
}
