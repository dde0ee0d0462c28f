package org.daltenia.client.elements.impl;

/**
 * Marker for elements with a text value (field, password, formatted field, combobox).
 */
public interface ElementConstans
{
}
