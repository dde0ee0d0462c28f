package org.daltenia.client.controls.impl;

/**
 * Component that paints a paint string above its content.
 */
public interface IFgpaint
{
    public void setFgpaint(String value);
}
