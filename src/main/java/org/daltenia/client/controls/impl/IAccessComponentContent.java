package org.daltenia.client.controls.impl;

/**
 * Gives access to what a component shows, e.g. for copying it to the clipboard.
 */
public interface IAccessComponentContent
{
    /**
     * The content as the component holds it (text, value object, ...).
     */
    public Object getContent();

    /**
     * The content as plain text.
     */
    public String getContentAsPlainText();
}
