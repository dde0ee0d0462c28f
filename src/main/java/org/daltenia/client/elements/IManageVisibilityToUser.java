package org.daltenia.client.elements;

/**
 * Element that decides whether its descendants are visible to the user. Invisible elements skip
 * applying their component data until they become visible.
 */
public interface IManageVisibilityToUser
{
    public boolean checkIfElementIsVisible(PageElement pageElement);
}
