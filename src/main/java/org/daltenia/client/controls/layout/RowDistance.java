package org.daltenia.client.controls.layout;

import java.awt.Component;
import java.awt.Dimension;

/**
 * An empty entry of fixed height between the rows of a FlexTableLayout. It holds no components.
 */
public class RowDistance extends FlexTableLayoutRow
{
    int m_height;

    public RowDistance(FlexTableLayout layout, int height, String comment)
    {
        super(layout, comment);
        m_height = height;
    }

    @Override
    void layoutRow(Component parent, int top, int neededlayoutwidth, int neededrowheight)
    {
        // nothing to place
    }

    @Override
    public Dimension getMinimumSize()
    {
        return new Dimension(0, m_height);
    }

    @Override
    Dimension getPreferredSize()
    {
        return new Dimension(0, m_height);
    }

    @Override
    public void invalidateSizeBuffer()
    {
        // the size is fixed, nothing buffered
    }
}
