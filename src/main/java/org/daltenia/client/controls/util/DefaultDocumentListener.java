package org.daltenia.client.controls.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * No-op document listener; subclasses override the callbacks they need.
 */
public class DefaultDocumentListener
    implements DocumentListener
{
    public void changedUpdate(DocumentEvent i_e)
    {
    }

    public void insertUpdate(DocumentEvent i_e)
    {
    }

    public void removeUpdate(DocumentEvent i_e)
    {
    }
}
