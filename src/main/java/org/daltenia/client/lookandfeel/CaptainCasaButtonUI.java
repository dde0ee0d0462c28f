package org.daltenia.client.lookandfeel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import org.daltenia.client.controls.util.RoundedButtonBorder;

/**
 * Button UI of the client's look and feel. Buttons whose content area is filled are painted as a
 * rounded vertical gradient from COLOR_BUTTON to COLOR_BUTTON2; pressed and rollover buttons use
 * their own pair of colors. The colors can be set by client parameters.
 */
public class CaptainCasaButtonUI extends BasicButtonUI
{
    public static Color COLOR_BUTTON = new Color(0xF6, 0xF6, 0xF6);

    public static Color COLOR_BUTTON2 = new Color(0xDC, 0xDC, 0xDC);

    public static Color COLOR_BUTTON_PRESSED = new Color(0xCC, 0xCC, 0xCC);

    public static Color COLOR_BUTTON2_PRESSED = new Color(0xE8, 0xE8, 0xE8);

    public static Color COLOR_BUTTON_ROLLOVER = new Color(0xFF, 0xFF, 0xFF);

    public static Color COLOR_BUTTON2_ROLLOVER = new Color(0xE4, 0xE6, 0xEE);

    public static ComponentUI createUI(JComponent c)
    {
        // one instance per button, as the disabled text color is per button
        return new CaptainCasaButtonUI();
    }

    Color m_disabledTextColor;

    /**
     * Color of the text while the button is disabled; null: the default.
     */
    public void setDisabledTextColor(Color value)
    {
        m_disabledTextColor = value;
    }

    @Override
    protected void installDefaults(AbstractButton b)
    {
        super.installDefaults(b);
        b.setRolloverEnabled(true);
    }

    @Override
    public void paint(Graphics g, JComponent c)
    {
        AbstractButton b = (AbstractButton) c;
        if (b.isContentAreaFilled())
        {
            ButtonModel model = b.getModel();
            Color color1 = COLOR_BUTTON;
            Color color2 = COLOR_BUTTON2;
            if (model.isArmed() && model.isPressed())
            {
                color1 = COLOR_BUTTON_PRESSED;
                color2 = COLOR_BUTTON2_PRESSED;
            }
            else if (model.isRollover() && model.isEnabled())
            {
                color1 = COLOR_BUTTON_ROLLOVER;
                color2 = COLOR_BUTTON2_ROLLOVER;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setPaint(new GradientPaint(0, 0, color1, 0, c.getHeight(), color2));
            int radius = RoundedButtonBorder.RADIUS;
            g2.fillRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, radius, radius);
            g2.dispose();
        }
        super.paint(g, c);
    }

    @Override
    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect, String text)
    {
        if (!b.getModel().isEnabled() && m_disabledTextColor != null)
        {
            FontMetrics fm = b.getFontMetrics(b.getFont());
            g.setColor(m_disabledTextColor);
            BasicGraphicsUtils.drawStringUnderlineCharAt(g, text, b.getDisplayedMnemonicIndex(),
                    textRect.x + getTextShiftOffset(), textRect.y + fm.getAscent() + getTextShiftOffset());
            return;
        }
        super.paintText(g, b, textRect, text);
    }
}
