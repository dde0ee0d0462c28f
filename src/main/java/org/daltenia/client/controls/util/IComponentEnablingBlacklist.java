package org.daltenia.client.controls.util;

import java.awt.Component;

/**
 * Tells whether a component is on the blacklist of components whose enabled state must not be
 * changed (e.g. while a pane is blocked and enabled again).
 */
public interface IComponentEnablingBlacklist
{
    public boolean checkIfComponentIsBlacklisted(Component i_component);
}
