/*
 * Backs the pane with a FlexTableContainer built from the page and id in createComponent. The same
 * object is returned both as the container that children add to and as the component placed in the
 * layout.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.elements.PageElementContainer;

/**
 * Pane: a flex table container in which the row children place their rows.
 */
public class PANEElement extends PageElementContainer
{
    FlexTableContainer m_container;

    @Override
    public void createComponent()
    {
        m_container = new FlexTableContainer(getPage(), getId());
    }

    @Override
    public FlexContainer getContainer()
    {
        return m_container;
    }

    @Override
    public Component getComponent()
    {
        return m_container;
    }
}
