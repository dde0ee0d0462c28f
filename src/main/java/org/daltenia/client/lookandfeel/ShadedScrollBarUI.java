/*
 * Draws a scroll bar that shows only a rounded, translucent thumb: both arrow buttons are
 * zero-sized and the track is not painted. The constructor flag picks black or white as the thumb
 * color, and the alpha grows while the thumb is hovered or dragged.
 */
package org.daltenia.client.lookandfeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scroll bar without arrows and without track, only a rounded shaded thumb: dark for light
 * backgrounds, light for dark backgrounds.
 */
public class ShadedScrollBarUI extends BasicScrollBarUI
{
    boolean m_dark;

    public ShadedScrollBarUI(boolean dark)
    {
        m_dark = dark;
    }

    @Override
    protected JButton createDecreaseButton(int orientation)
    {
        return createZeroButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation)
    {
        return createZeroButton();
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
    {
        // transparent track
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
    {
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
        {
            return;
        }
        // Alpha is 100 at rest and 160 when hovered or dragged. The white thumb adds 40, giving
        // 140 and 200.
        int alpha = isThumbRollover() || isDragging ? 160 : 100;
        Color color = m_dark ? new Color(0, 0, 0, alpha) : new Color(255, 255, 255, alpha + 40);
        // Drawing on a copy keeps the antialiasing hint and the color from reaching later
        // painting. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(color);
        // An arc equal to the shorter side of the inset rectangle gives round ends. A 10x60 thumb
        // is drawn as 6x56 with arc 6.
        int arc = Math.min(thumbBounds.width, thumbBounds.height) - 4;
        g2.fillRoundRect(thumbBounds.x + 2, thumbBounds.y + 2, thumbBounds.width - 4, thumbBounds.height - 4, arc, arc);
        g2.dispose();
    }

    /**
     * Zero-sized in every dimension, so the base class layout gives the arrows no room while still
     * having buttons to add and wire.
     */
    private JButton createZeroButton()
    {
        JButton button = new JButton();
        Dimension zero = new Dimension(0, 0);
        button.setPreferredSize(zero);
        button.setMinimumSize(zero);
        button.setMaximumSize(zero);
        return button;
    }
}
