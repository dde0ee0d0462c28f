package org.daltenia.client.elements;

/**
 * Marker for page elements that manage their drop area themselves.
 */
public interface IPageElementWithExplicitDropArea
{
}
