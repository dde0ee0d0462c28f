package org.daltenia.client.controls.impl;

/**
 * Component that takes the focusable setting of its element also where it would otherwise decide
 * itself.
 */
public interface ISetFocusableForced
{
    public void setFocusableForced(boolean value);
}
