package org.daltenia.client.controls.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.border.Border;

/**
 * Rounded outline of filled buttons. RADIUS is the corner diameter, set by the client parameter
 * "filledbuttonradius".
 */
public class RoundedButtonBorder
    implements Border
{
    public static int RADIUS = 13;

    static final Color COLOR_BORDER = new Color(0x80, 0x80, 0x80);

    static final Color COLOR_BORDER_DISABLED = new Color(0xC0, 0xC0, 0xC0);

    public Insets getBorderInsets(Component i_c)
    {
        // the horizontal distance grows with the rounding so that text stays out of the corners
        int side = 4 + RADIUS / 4;
        return new Insets(3, side, 3, side);
    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public void paintBorder(Component i_c, Graphics i_g, int i_x, int i_y, int i_width, int i_height)
    {
        // unfilled buttons (content area not filled) show no outline
        if (i_c instanceof AbstractButton && !((AbstractButton) i_c).isContentAreaFilled())
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) i_g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(i_c.isEnabled() ? COLOR_BORDER : COLOR_BORDER_DISABLED);
            g2.drawRoundRect(i_x, i_y, i_width - 1, i_height - 1, RADIUS, RADIUS);
        }
        finally
        {
            g2.dispose();
        }
    }
}
