package org.daltenia.client.lookandfeel;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

import org.daltenia.client.controls.impl.IOpaqueAwareComponent;

/**
 * Text field UI of the client's look and feel: an opaque field is filled with its background
 * color, then the field paints its paint strings below the text.
 */
public class CaptainCasaTextFieldUI extends BasicTextFieldUI implements IOpaqueAwareUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new CaptainCasaTextFieldUI();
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
