package org.daltenia.client.controls.impl;

/**
 * Something that tells whether it is enabled.
 */
public interface IEnabled
{
    public boolean getEnabledBoolean();
}
