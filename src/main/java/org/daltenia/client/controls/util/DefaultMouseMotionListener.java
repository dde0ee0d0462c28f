/*
 * Empty MouseMotionListener, so a subclass can override dragging or moving alone, not both.
 */
package org.daltenia.client.controls.util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class DefaultMouseMotionListener
    implements MouseMotionListener
{
    public void mouseDragged(MouseEvent i_e)
    {

    }

    public void mouseMoved(MouseEvent i_e)
    {

    }
}
