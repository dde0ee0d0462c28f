/*
 * No-op ActionListener meant to be subclassed, overriding only what is needed.
 */
package org.daltenia.client.controls.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class DefaultActionListener
    implements ActionListener
{
    public void actionPerformed(ActionEvent i_e)
    {

    }
}
