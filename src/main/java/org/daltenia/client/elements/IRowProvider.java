package org.daltenia.client.elements;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.layout.Row;

/**
 * Parent element that offers one row of a flex container to its column children.
 */
public interface IRowProvider
{
    public FlexContainer getContainer();

    public Row getRow();
}
