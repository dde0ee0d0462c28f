package org.daltenia.client.controls.util;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * No-op key listener; subclasses override the callbacks they need.
 */
public class DefaultKeyListener
    implements KeyListener
{
    public void keyPressed(KeyEvent i_e)
    {
    }

    public void keyReleased(KeyEvent i_e)
    {
    }

    public void keyTyped(KeyEvent i_e)
    {
    }
}
