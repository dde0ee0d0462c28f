/*
 * All five MouseListener callbacks are empty, so an instance registered unchanged ignores clicks,
 * presses, releases and enter or exit events.
 */
package org.daltenia.client.controls.util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * No-op mouse listener; subclasses override the callbacks they need.
 */
public class DefaultMouseListener
    implements MouseListener
{
    public void mouseClicked(MouseEvent i_e)
    {
    }

    public void mouseEntered(MouseEvent i_e)
    {
    }

    public void mouseExited(MouseEvent i_e)
    {
    }

    public void mousePressed(MouseEvent i_e)
    {
    }

    public void mouseReleased(MouseEvent i_e)
    {
    }
}
