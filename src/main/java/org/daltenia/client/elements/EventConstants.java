package org.daltenia.client.elements;

/**
 * Marker for classes that deal with page element events (the event ids are passed as ints, see
 * PageElement.throwEvent).
 */
public interface EventConstants
{
}
