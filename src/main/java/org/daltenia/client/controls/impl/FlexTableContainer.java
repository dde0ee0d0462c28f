package org.daltenia.client.controls.impl;

import java.awt.Component;

import org.daltenia.client.controls.layout.FlexTableLayout;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.util.valuemgmt.Padding;

/**
 * Flex container laid out by a FlexTableLayout: rows top to bottom, cells of a row side by side.
 */
public class FlexTableContainer extends FlexContainer
{
    /**
     * While set, getComponents returns the children in row order (see
     * ComponentFocusTraversalPolicyByContainerOrder).
     */
    static boolean s_specialComponentIndexPhase = false;

    public static void startSpecialComponentIndexPhase()
    {
        s_specialComponentIndexPhase = true;
    }

    public static void stopSpecialComponentIndexPhase()
    {
        s_specialComponentIndexPhase = false;
    }

    protected FlexTableLayout m_layout;

    public FlexTableContainer(IImageLoader imageLoader, String comment)
    {
        this(new FlexTableLayout(comment), imageLoader, comment);
    }

    private FlexTableContainer(FlexTableLayout layout, IImageLoader imageLoader, String comment)
    {
        super(layout, imageLoader, comment);
        m_layout = layout;
    }

    @Override
    public FlexTableLayout getLayout()
    {
        return (FlexTableLayout) super.getLayout();
    }

    public void setPadding(int padding)
    {
        getLayout().setPaddingTop(padding);
        getLayout().setPaddingBottom(padding);
        getLayout().setPaddingLeft(padding);
        getLayout().setPaddingRight(padding);
    }

    /**
     * A null padding sets all paddings to 0.
     */
    public void setPadding(Padding padding)
    {
        if (padding == null)
        {
            setPadding(0);
            return;
        }
        getLayout().setPaddingTop(padding.getTop());
        getLayout().setPaddingBottom(padding.getBottom());
        getLayout().setPaddingLeft(padding.getLeft());
        getLayout().setPaddingRight(padding.getRight());
    }

    public void setRowdistance(int rowdistance)
    {
        getLayout().setRowdistance(rowdistance);
    }

    /**
     * Destroys the rows (and nested tables inside them) and removes all children.
     */
    public void destroy()
    {
        getLayout().destroy();
        removeAll();
    }

    @Override
    public Component[] getComponents()
    {
        if (s_specialComponentIndexPhase && getLayout() != null)
        {
            return getComponentsInRowOrder(getLayout().getRows());
        }
        return super.getComponents();
    }
}
