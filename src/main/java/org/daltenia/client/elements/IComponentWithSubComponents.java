package org.daltenia.client.elements;

import java.awt.Component;

/**
 * Component that consists of sub components (e.g. a field with an icon).
 */
public interface IComponentWithSubComponents
{
    /**
     * @return the sub components that also get the drop target of the element
     */
    public Component[] getSubComponentForSetDropTarget();

    public boolean hasFocusableSubComponent();
}
