package org.daltenia.client.controls.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * Menu item that can show a comment (e.g. the hotkey) at the far end of the item.
 */
public class CCMenuItem extends JMenuItem
{
    static final int COMMENT_GAP = 20;

    String m_comment;

    public CCMenuItem(String text)
    {
        super(text);
    }

    /**
     * null removes the comment.
     */
    public void setComment(String value)
    {
        m_comment = value;
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension result = super.getPreferredSize();
        if (m_comment == null || isPreferredSizeSet())
            return result;
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(result.width + COMMENT_GAP + fm.stringWidth(m_comment), result.height);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (m_comment == null)
            return;
        g.setFont(getFont());
        FontMetrics fm = g.getFontMetrics();
        Insets insets = getInsets();
        int width = fm.stringWidth(m_comment);
        // the comment sits at the end of the item: right in left-to-right, left otherwise
        int x = getComponentOrientation().isLeftToRight() ? getWidth() - insets.right - width - 4 : insets.left + 4;
        int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
        Color color = UIManager.getColor(isEnabled() ? "MenuItem.acceleratorForeground" : "MenuItem.disabledForeground");
        g.setColor(color != null ? color : getForeground());
        g.drawString(m_comment, x, y);
    }
}
