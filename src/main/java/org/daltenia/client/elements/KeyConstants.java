package org.daltenia.client.elements;

/**
 * Marker for classes that deal with key handling of page elements.
 */
public interface KeyConstants
{
}
