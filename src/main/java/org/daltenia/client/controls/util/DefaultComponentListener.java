/*
 * A class that needs only one component event can extend this and override that method instead of
 * implementing all four ComponentListener callbacks.
 */
package org.daltenia.client.controls.util;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * No-op component listener; subclasses override the callbacks they need.
 */
public class DefaultComponentListener
    implements ComponentListener
{
    public void componentHidden(ComponentEvent i_e)
    {
    }

    public void componentMoved(ComponentEvent i_e)
    {
    }

    public void componentResized(ComponentEvent i_e)
    {
    }

    public void componentShown(ComponentEvent i_e)
    {
    }
}
