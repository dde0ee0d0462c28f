package org.daltenia.client.elements;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.layout.FlexLayout;
import org.daltenia.client.controls.layout.Row;

/**
 * Element that occupies one row of the flex container of its parent. With row level child
 * management (the default) the components of the column children are placed into this row.
 */
public abstract class PageElementRow extends PageElement
{
    protected Row m_row;

    /**
     * true: the components of column children are added to / removed from m_row by
     * registerChild / unregisterChild
     */
    protected boolean m_elementChildManagementOnRowLevel = true;

    public Row getRow()
    {
        return m_row;
    }

    /**
     * @return the parent if it is a container element, otherwise null
     */
    public PageElementContainer getParentContainer()
    {
        if (getParent() instanceof PageElementContainer)
            return (PageElementContainer) getParent();
        return null;
    }

    /**
     * @return the flex container holding this row, i.e. the container of the parent
     */
    public FlexContainer getContainer()
    {
        return getParentFlexContainer();
    }

    /**
     * Not overridable counterpart of getContainer(): subclasses may return their own container
     * there, while the row always lives in the parent's container.
     */
    private FlexContainer getParentFlexContainer()
    {
        if (getParent() instanceof PageElementColumn)
            return ((PageElementColumn) getParent()).getContainer();
        return null;
    }

    @Override
    public void createComponent()
    {
        m_row = getParentFlexContainer().addRow("from " + getClass().getSimpleName() + " " + getId());
    }

    /**
     * A row has no component of its own.
     */
    @Override
    public Component getComponent()
    {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        if (m_row != null)
            m_row.invalidateSizeBuffer();
    }

    @Override
    public void registerChild(PageElement child)
    {
        super.registerChild(child);
        if (!m_elementChildManagementOnRowLevel)
            return;
        Component component = child.getComponent();
        if (!(child instanceof PageElementColumn) || component == null || component instanceof Window)
            return;
        getParentFlexContainer().addComponent(m_row, component);
        notifyChangeOfControlSize(this);
    }

    @Override
    public void unregisterChild(PageElement child)
    {
        if (m_elementChildManagementOnRowLevel && m_row != null)
        {
            Component component = child.getComponent();
            FlexContainer container = getParentFlexContainer();
            if (component != null && container != null && checkIfComponentIsInRow(component))
            {
                container.removeComponent(m_row, component);
                notifyChangeOfControlSize(this);
            }
        }
        super.unregisterChild(child);
    }

    /**
     * Called before the children list is changed: the child's component gets the position within
     * the row that the child gets within the children.
     */
    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        super.moveChildElement(child, toIndex);
        if (!m_elementChildManagementOnRowLevel || m_row == null)
            return;
        Component component = child.getComponent();
        if (component == null || !checkIfComponentIsInRow(component))
            return;
        List<PageElement> newOrder = new ArrayList<PageElement>(getChildren());
        newOrder.remove(child);
        newOrder.add(Math.min(toIndex, newOrder.size()), child);
        int componentIndex = 0;
        for (PageElement pe : newOrder)
        {
            if (pe == child)
                break;
            Component c = pe.getComponent();
            if (c != null && checkIfComponentIsInRow(c))
                componentIndex++;
        }
        m_row.moveComponent(component, componentIndex);
        invalidateLayoutSizeBuffer();
    }

    /**
     * Removes the row (and the components still in it) from the parent's container and tells the
     * parent about the size change.
     */
    @Override
    public void destroyElement()
    {
        FlexContainer container = getParentFlexContainer();
        PageElement parent = getParent();
        super.destroyElement();
        if (container == null || m_row == null)
            return;
        for (int i = m_row.getNumberOfComponents() - 1; i >= 0; i--)
        {
            container.removeComponent(m_row, m_row.getComponentAtIndex(i));
        }
        LayoutManager layout = container.getLayout();
        if (layout instanceof FlexLayout)
        {
            ((FlexLayout) layout).removeRow(m_row);
            ((FlexLayout) layout).invalidateSizeBuffer();
        }
        m_row = null;
        container.repaint();
        if (parent != null && !parent.isDestroyed())
            parent.notifyChangeOfControlSize(parent);
    }

    private boolean checkIfComponentIsInRow(Component component)
    {
        for (int i = 0; i < m_row.getNumberOfComponents(); i++)
        {
            if (m_row.getComponentAtIndex(i) == component)
                return true;
        }
        return false;
    }
}
