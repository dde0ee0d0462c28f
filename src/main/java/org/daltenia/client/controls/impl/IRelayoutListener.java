package org.daltenia.client.controls.impl;

/**
 * Told when a component's content changed in a way that needs a new layout of its surroundings.
 */
public interface IRelayoutListener
{
    public void relayoutRequired();
}
