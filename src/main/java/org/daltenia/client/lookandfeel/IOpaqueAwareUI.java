package org.daltenia.client.lookandfeel;

/**
 * Marks the UI delegates that paint the background of an opaque IOpaqueAwareComponent themselves:
 * they fill its background color and then let the component paint its paint strings.
 */
public interface IOpaqueAwareUI
{
}
