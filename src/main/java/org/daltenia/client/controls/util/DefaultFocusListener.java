/*
 * Empty FocusListener, letting subclasses such as DarkenBgpaintFocusListener override just the
 * focus events they need.
 */
package org.daltenia.client.controls.util;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class DefaultFocusListener
    implements FocusListener
{
    @Override
    public void focusGained(FocusEvent i_e)
    {
    }
    
    @Override
    public void focusLost(FocusEvent i_e)
    {
    }
}
