package org.daltenia.client.controls.layout;

import java.awt.Component;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.impl.FIXGRIDROWElement;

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
        if (m_owningElement == null || m_owningElement.getChildren() == null)
        {
            return 1;
        }
        for (PageElement pe : m_owningElement.getChildren())
        {
            if (pe.getComponent() == component)
            {
                return Math.max(1, pe.getColspanInt());
            }
        }
        return 1;
    }

    @Override
    public void invalidateSizeBuffer()
    {
        // the sizes of the rows are buffered by the layout
        m_layout.invalidateSizeBuffer();
    }
}
