package org.daltenia.client.controls.util;

/**
 * Marker for tabbed panes whose tabs are shaded by the client look and feel; it declares no
 * members.
 */
public interface ITabbedPaneTabShading
{
}
