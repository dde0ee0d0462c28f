/*
 * Builds scroll bars with a flat thumb. Its colors come from two static fields shared by all
 * instances: initializeColors refreshes them from the UIManager, and configureScrollBarColors
 * copies them into each bar when its UI is installed. The PageBrowser flag decides, when the
 * buttons are created, whether the bar gets the base class arrow buttons or zero-sized ones.
 */
package org.daltenia.client.lookandfeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.daltenia.client.page.PageBrowser;

/**
 * Scroll bar UI of the client's look and feel: a flat thumb on a plain track; the arrow buttons
 * are left out when the client parameter renderscrollbararrows is false.
 */
public class CaptainCasaScrollBarUI extends BasicScrollBarUI
{
    static Color s_thumbColor = new Color(0xB8, 0xB8, 0xB8);

    static Color s_trackColor = new Color(0xF0, 0xF0, 0xF0);

    /**
     * Takes the thumb and track colors from the current look and feel defaults.
     */
    public static void initializeColors()
    {
        // Only bars whose UI is installed after this call pick up new colors. Existing bars keep
        // the values copied at their install, and a missing key keeps the current value.
        Color thumb = UIManager.getColor("ScrollBar.thumbShadow");
        if (thumb != null)
        {
            s_thumbColor = thumb;
        }
        Color track = UIManager.getColor("ScrollBar.track");
        if (track != null)
        {
            s_trackColor = track;
        }
    }

    public static ComponentUI createUI(JComponent c)
    {
        return new CaptainCasaScrollBarUI();
    }

    @Override
    protected void configureScrollBarColors()
    {
        super.configureScrollBarColors();
        // Overwrites the colors that the base class just read from the defaults. This must run
        // after super, or the base class values would win.
        thumbColor = s_thumbColor;
        trackColor = s_trackColor;
    }

    @Override
    protected JButton createDecreaseButton(int orientation)
    {
        // The flag is read when the buttons are created, so a change affects only scroll bars
        // whose UI is installed later.
        if (!PageBrowser.s_renderScrollbarArrows)
        {
            return createZeroButton();
        }
        return super.createDecreaseButton(orientation);
    }

    @Override
    protected JButton createIncreaseButton(int orientation)
    {
        if (!PageBrowser.s_renderScrollbarArrows)
        {
            return createZeroButton();
        }
        return super.createIncreaseButton(orientation);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
    {
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
        {
            return;
        }
        g.setColor(isThumbRollover() || isDragging ? thumbColor.darker() : thumbColor);
        // The thumb is inset by one pixel on every side. A 15x80 thumb at (0,40) is filled as
        // 13x78 at (1,41).
        g.fillRect(thumbBounds.x + 1, thumbBounds.y + 1, thumbBounds.width - 2, thumbBounds.height - 2);
    }

    /**
     * A real button is returned because the base class adds and wires both buttons. With every
     * size 0x0 the layout gives it no room, so the track takes the whole length.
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
