package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.elements.PageElement;

/**
 * Column definition of a GRIDElement: the number of GRIDCOL children defines the grid's column
 * count. It has no component of its own.
 */
public class GRIDCOLElement extends PageElement
{
    @Override
    public void createComponent()
    {
        // no own component - only counted by the GRID
    }

    @Override
    public Component getComponent()
    {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        // no own layout
    }
}
