package org.daltenia.client.lookandfeel;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;

import org.daltenia.client.controls.impl.IOpaqueAwareComponent;

/**
 * Label UI of the client's look and feel: an opaque label is filled with its background color,
 * then the paint strings of the label are painted below the text.
 */
public class CaptainCasaLabelUI extends BasicLabelUI implements IOpaqueAwareUI
{
    static final CaptainCasaLabelUI s_instance = new CaptainCasaLabelUI();

    public static ComponentUI createUI(JComponent c)
    {
        return s_instance;
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        if (c.isOpaque())
        {
            g.setColor(c.getBackground());
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
        if (c instanceof IOpaqueAwareComponent)
        {
            ((IOpaqueAwareComponent) c).paintBackground(g);
        }
        paint(g, c);
    }
}
