package org.daltenia.client.controls.layout;

import java.awt.Component;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.elements.impl.FIXGRIDROWElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * One row of a FlexGridLayout. Its cells are placed into the grid columns; a cell spans as many
 * columns as the colspan of its element in the owning grid row element.
 */
public class FlexGridLayoutRow extends Row
{
    FlexGridLayout m_layout;

    /**
     * Height of this row; a negative value means the default row height of the layout.
     */
    int m_explicitRowHeight = -1;

    FIXGRIDROWElement m_owningElement;

    public FlexGridLayoutRow(FlexGridLayout layout, String comment)
    {
        super(comment);
        m_layout = layout;
    }

    public void setExplicitRowHeight(int value)
    {
        m_explicitRowHeight = value;
        m_layout.invalidateSizeBuffer();
    }

    /**
     * The grid row element whose cells are in this row; null detaches the row from its element.
     */
    public void setOwningElement(FIXGRIDROWElement value)
    {
        m_owningElement = value;
    }

    int getRowHeight(int defaultHeight)
    {
        if (m_explicitRowHeight >= 0)
        {
            return m_explicitRowHeight;
        }
        return defaultHeight;
    }

    /**
     * Number of grid columns the component covers; 1 if no owning element tells otherwise.
     */
    int getColspan(Component component)
    {
        PageElement pe = findElement(component);
        return pe == null ? 1 : Math.max(1, pe.getColspanInt());
    }

    /**
     * Width the element of the component gives (pixels, or negative as percentage); the default
     * if it gives none.
     */
    int getWidth(Component component, int defaultWidth)
    {
        PageElement pe = findElement(component);
        if (pe instanceof PageElementColumn)
        {
            return ValueManager.decodeSize(((PageElementColumn) pe).getWidth(), defaultWidth);
        }
        return defaultWidth;
    }

    /**
     * The child of the owning element whose component this is; null if there is none.
     */
    private PageElement findElement(Component component)
    {
        if (m_owningElement == null || m_owningElement.getChildren() == null)
        {
            return null;
        }
        for (PageElement pe : m_owningElement.getChildren())
        {
            if (pe.getComponent() == component)
            {
                return pe;
            }
        }
        return null;
    }

    @Override
    public void invalidateSizeBuffer()
    {
        // the sizes of the rows are buffered by the layout
        m_layout.invalidateSizeBuffer();
    }
}
