package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Border that paints nothing and only keeps a distance. With automated RTL update, left and right
 * are swapped while the client runs in right-to-left orientation.
 */
public class NoBorder
    implements Border
{
    int m_top;

    int m_left;

    int m_bottom;

    int m_right;

    boolean m_automatedRTLUpdate;

    public NoBorder()
    {
        this(0, 0, 0, 0, false);
    }

    public NoBorder(int i_top, int i_left, int i_bottom, int i_right, boolean i_automatedRTLUpdate)
    {
        m_top = i_top;
        m_left = i_left;
        m_bottom = i_bottom;
        m_right = i_right;
        m_automatedRTLUpdate = i_automatedRTLUpdate;
    }

    public Insets getBorderInsets(Component i_c)
    {
        if (m_automatedRTLUpdate && !ComponentOrientator.isLeftToRight())
        {
            return new Insets(m_top, m_right, m_bottom, m_left);
        }
        return new Insets(m_top, m_left, m_bottom, m_right);
    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public void paintBorder(Component i_c, Graphics i_g, int i_x, int i_y, int i_width, int i_height)
    {
    }
}
