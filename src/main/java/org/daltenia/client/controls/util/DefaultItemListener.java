/*
 * No-op ItemListener; subclasses override itemStateChanged to react to selection changes.
 */
package org.daltenia.client.controls.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class DefaultItemListener
    implements ItemListener
{
    public void itemStateChanged(ItemEvent i_e)
    {
    }
}
