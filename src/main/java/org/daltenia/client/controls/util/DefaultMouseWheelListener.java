/*
 * No-op MouseWheelListener; a subclass overrides mouseWheelMoved to react to wheel rotation.
 */
package org.daltenia.client.controls.util;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class DefaultMouseWheelListener
implements MouseWheelListener
{
    public void mouseWheelMoved(MouseWheelEvent i_e)
    {
    }
}
