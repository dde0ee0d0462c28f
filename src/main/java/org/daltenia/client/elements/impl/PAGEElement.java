package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.layout.FlexLayout;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;

/**
 * Root element of a page. Its pane fills the outside container of the page; the post URL (the
 * "action" of the surrounding form) is the target of all further requests.
 */
public class PAGEElement extends PANEElement
{
    String m_postURL;

    public void setPostURL(String value)
    {
        m_postURL = value;
    }

    public String getPostURL()
    {
        return m_postURL;
    }

    /**
     * The page pane is placed into the outside container instead of a parent row.
     */
    @Override
    public void registerComponent()
    {
        super.registerComponent();
        Container outside = getPage().getOutsideContainer();
        if (outside != null && getComponent().getParent() != outside)
        {
            outside.add(getComponent());
        }
    }

    @Override
    public void destroyElement()
    {
        Component component = getComponent();
        Container outside = getPage() != null ? getPage().getOutsideContainer() : null;
        super.destroyElement();
        if (outside != null && component != null && component.getParent() == outside)
        {
            outside.remove(component);
            outside.repaint();
        }
    }

    /**
     * Size changes of children are collected while XML is processed (the page resizes the
     * collected elements afterwards); otherwise, and for an explicit request (originator null),
     * the page is laid out at once. Propagation always ends here.
     */
    @Override
    public boolean handleChangeOfControlSize(PageElement originator)
    {
        if (originator != null && getPage() != null && getPage().isJustProcessingXML())
        {
            getPage().registerControlForResizeAfterXMLProcessing(this);
            return true;
        }
        relayout();
        return true;
    }

    /**
     * Sizes the page pane to the outside container and lays out the whole component tree.
     */
    @Override
    public boolean relayout()
    {
        try
        {
            FlexContainer container = getContainer();
            Container outside = getPage().getOutsideContainer();
            if (container == null || outside == null)
                return true;
            container.setBounds(0, 0, outside.getWidth(), outside.getHeight());
            LayoutManager layout = container.getLayout();
            if (layout instanceof FlexLayout)
                ((FlexLayout) layout).invalidateSizeBuffer();
            invalidateComponentTree(container);
            container.validate();
            container.repaint();
            return true;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Error when relayouting the page", t);
            return false;
        }
    }

    /**
     * Marks every container below the page pane invalid, so that validate() lays out nested
     * containers even when their size stays the same.
     */
    private void invalidateComponentTree(Component component)
    {
        component.invalidate();
        if (component instanceof Container)
        {
            for (Component child : ((Container) component).getComponents())
            {
                if (child instanceof Container)
                    invalidateComponentTree(child);
            }
        }
    }
}
