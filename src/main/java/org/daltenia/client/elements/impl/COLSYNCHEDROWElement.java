package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.controls.impl.ColSynchedRow;
import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.IRelayoutListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.elements.PageElementRow;

/**
 * Row whose column children are placed into a ColSynchedRow (the column children add themselves,
 * see PageElementColumn.registerComponent): the columns of all such rows within the same container
 * get the same widths.
 */
public class COLSYNCHEDROWElement extends PageElementRow implements IColSynchedRowProvider
{
    ColSynchedRow m_colSynchedRow;

    public COLSYNCHEDROWElement()
    {
        m_elementChildManagementOnRowLevel = false;
    }

    @Override
    public void createComponent()
    {
        super.createComponent();
        m_colSynchedRow = new ColSynchedRow();
        super.getContainer().addComponent(m_row, m_colSynchedRow);
    }

    public ColSynchedRow getColSynchedRow()
    {
        return m_colSynchedRow;
    }

    @Override
    public Component getComponent()
    {
        return m_colSynchedRow;
    }

    /**
     * Called before the children list changes: the controls are placed again in the new order.
     */
    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        super.moveChildElement(child, toIndex);
        List<PageElement> newOrder = new ArrayList<PageElement>(getChildren());
        newOrder.remove(child);
        newOrder.add(Math.min(toIndex, newOrder.size()), child);
        for (PageElement pe : newOrder)
        {
            if (pe instanceof PageElementColumn && pe.getComponent() != null)
                m_colSynchedRow.removeControl(pe.getComponent());
        }
        for (PageElement pe : newOrder)
        {
            if (pe instanceof PageElementColumn && pe.getComponent() != null)
                m_colSynchedRow.addControl(pe.getComponent(), pe.getColspanInt());
        }
    }

    /**
     * The sibling rows depend on this row's column widths, so all rows of the container are
     * measured again.
     */
    @Override
    public void invalidateLayoutSizeBuffer()
    {
        super.invalidateLayoutSizeBuffer();
        FlexContainer container = getContainer();
        if (container != null && container.getLayout() instanceof IRelayoutListener)
            ((IRelayoutListener) container.getLayout()).relayoutRequired();
    }
}
