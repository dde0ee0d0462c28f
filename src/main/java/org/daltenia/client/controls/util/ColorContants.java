package org.daltenia.client.controls.util;

/**
 * Marker for classes that share the client's color constants; it declares no members.
 */
public interface ColorContants
{
}
