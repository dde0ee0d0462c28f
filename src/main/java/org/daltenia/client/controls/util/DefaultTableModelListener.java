/*
 * No-op TableModelListener; a subclass overrides tableChanged to react to table model changes.
 */
package org.daltenia.client.controls.util;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class DefaultTableModelListener
    implements TableModelListener
{
    public void tableChanged(TableModelEvent i_e)
    {
    }
}
