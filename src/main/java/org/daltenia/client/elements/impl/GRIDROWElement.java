package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.elements.PageElement;

/**
 * One row of a GRIDElement. It has no component of its own: its children are the cells, whose
 * components the grid's table renders and edits (column index = child index).
 */
public class GRIDROWElement extends PageElement
{
    @Override
    public void createComponent()
    {
        // no own component - the cells are shown by the table of the GRID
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
