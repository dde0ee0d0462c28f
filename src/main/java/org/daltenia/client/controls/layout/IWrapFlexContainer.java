package org.daltenia.client.controls.layout;

import org.daltenia.client.controls.impl.FlexContainer;

/**
 * Component that wraps flex containers without being one itself. A row that places such a
 * component lays out the wrapped containers right after giving the component its bounds.
 */
public interface IWrapFlexContainer
{
    public FlexContainer[] getFlexContainers();

    /**
     * Sizes the wrapped containers to the current size of the wrapping component.
     */
    public void sizeWrappedFlexContainers();
}
