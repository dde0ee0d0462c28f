package org.daltenia.client.lookandfeel;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;

import org.daltenia.client.controls.impl.IOpaqueAwareComponent;

/**
 * Formatted text field UI of the client's look and feel: an opaque field is filled with its background
 * color, then the field paints its paint strings below the text.
 */
public class CaptainCasaFormattedTextFieldUI extends BasicFormattedTextFieldUI implements IOpaqueAwareUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new CaptainCasaFormattedTextFieldUI();
    }

    @Override
    protected void paintBackground(Graphics g)
    {
        super.paintBackground(g);
        if (getComponent() instanceof IOpaqueAwareComponent)
        {
            ((IOpaqueAwareComponent) getComponent()).paintBackground(g);
        }
    }
}
