/*
 * All seven WindowListener callbacks have empty bodies, so an unmodified instance receives window
 * events without effect; since windowClosing is empty too, what a close request does is left to
 * the window itself.
 */
package org.daltenia.client.controls.util;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * No-op window listener; subclasses override the callbacks they need.
 */
public class DefaultWindowListener
    implements WindowListener
{
    public void windowActivated(WindowEvent i_e)
    {
    }

    public void windowClosed(WindowEvent i_e)
    {
    }

    public void windowClosing(WindowEvent i_e)
    {
    }

    public void windowDeactivated(WindowEvent i_e)
    {
    }

    public void windowDeiconified(WindowEvent i_e)
    {
    }

    public void windowIconified(WindowEvent i_e)
    {
    }

    public void windowOpened(WindowEvent i_e)
    {
    }
}
