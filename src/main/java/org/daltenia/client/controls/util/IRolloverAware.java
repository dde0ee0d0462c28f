package org.daltenia.client.controls.util;

/**
 * Component that knows whether the mouse is currently over it.
 */
public interface IRolloverAware
{
    public boolean checkIfMouseIsOverComponent();
}
