package org.daltenia.client.elements;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.layout.FlexLayout;

/**
 * Column element that holds a flex container (returned by getContainer()) in which its row
 * children place their rows.
 */
public abstract class PageElementContainer extends PageElementColumn
{
    /**
     * Clears the size buffer of the own layout and of the row around the element.
     */
    @Override
    public void invalidateLayoutSizeBuffer()
    {
        FlexLayout layout = getFlexLayout();
        if (layout != null)
            layout.invalidateSizeBuffer();
        super.invalidateLayoutSizeBuffer();
    }

    /**
     * Called before the children list is changed: a row child's row gets the position among the
     * rows that the child gets among the row children.
     */
    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        super.moveChildElement(child, toIndex);
        if (!(child instanceof PageElementRow) || ((PageElementRow) child).getRow() == null)
            return;
        FlexLayout layout = getFlexLayout();
        if (layout == null || layout.getIndexOfRow(((PageElementRow) child).getRow()) < 0)
            return;
        List<PageElement> newOrder = new ArrayList<PageElement>(getChildren());
        newOrder.remove(child);
        newOrder.add(Math.min(toIndex, newOrder.size()), child);
        int rowIndex = 0;
        for (PageElement pe : newOrder)
        {
            if (pe == child)
                break;
            if (pe instanceof PageElementRow && ((PageElementRow) pe).getRow() != null
                    && layout.getIndexOfRow(((PageElementRow) pe).getRow()) >= 0)
                rowIndex++;
        }
        layout.moveRow(((PageElementRow) child).getRow(), rowIndex);
        layout.invalidateSizeBuffer();
    }

    private FlexLayout getFlexLayout()
    {
        FlexContainer container = getContainer();
        if (container == null)
            return null;
        LayoutManager layout = container.getLayout();
        if (layout instanceof FlexLayout)
            return (FlexLayout) layout;
        return null;
    }
}
