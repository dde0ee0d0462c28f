/*
 * Shows a link whose underlined text is drawn rotated so it reads upwards, for narrow vertical
 * strips. MyVerticalLink is a plain JComponent that computes its own size from font metrics and
 * paints background, text and underline itself. Text arrives through setText, is flagged, and
 * reaches the component in applyComponentData, which then reports the size change. Alignment from
 * applyAllign chooses where along the height the text sits. Click and key handling reuse
 * LINKElement.addClickAndKeyListeners with the callback from createHotkeyCallBack.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;

/**
 * Link whose underlined text runs vertically (rotated by 90 degrees, read from bottom to top),
 * e.g. for side bars. Click, Enter, Space and hotkey call triggerServer while enabled.
 */
public class LINKVERTICALElement extends PageElementColumn implements IPageElementAlignable
{
    /**
     * Gap in pixels kept around the text: it pads both preferred-size dimensions and separates
     * aligned text from the ends.
     */
    static final int DISTANCE = 3;

    /**
     * Paints the text rotated; width and height of its preferred size are the height and width of
     * the text.
     */
    public class MyVerticalLink extends JComponent implements IBgpaint, IAlignableInsideRow, IAccessComponentContent
    {
        /**
         * Text that is painted and measured; null and empty both paint nothing and measure as
         * width 0.
         */
        String i_text;

        /**
         * CENTER until applyAllign sets another value; values other than the four handled in
         * paintComponent also center.
         */
        int i_align = SwingConstants.CENTER;

        public MyVerticalLink()
        {
            setOpaque(false);
            setForeground(LINKElement.COLOR_LINK);
            // The label font is set explicitly so that getFontMetrics in getPreferredSize and the
            // painting use a known font.
            setFont(UIManager.getFont("Label.font"));
            setCursor(CursorUtil.CURSOR_HAND);
            setFocusable(true);
            addFocusListener(new DarkenBgpaintFocusListener(false));
        }

        public void setText(String value)
        {
            i_text = value;
            // revalidate because a different text changes the preferred height, repaint because
            // the drawn text changes.
            revalidate();
            repaint();
        }

        public String getText()
        {
            return i_text;
        }

        /**
         * Position along the text direction: LEFT/LEADING = bottom, RIGHT/TRAILING = top.
         */
        public void setAlign(int value)
        {
            i_align = value;
            repaint();
        }

        @Override
        public Dimension getPreferredSize()
        {
            // An explicitly set preferred size takes precedence over the measured one.
            if (isPreferredSizeSet())
            {
                return super.getPreferredSize();
            }
            FontMetrics fm = getFontMetrics(getFont());
            Insets insets = getInsets();
            String text = i_text == null ? "" : i_text;
            // Width is the font height and height is the text width, each plus 2*DISTANCE and the
            // insets; e.g. font height 16, text width 50 and no insets give 22 x 56.
            return new Dimension(fm.getHeight() + 2 * DISTANCE + insets.left + insets.right,
                    fm.stringWidth(text) + 2 * DISTANCE + insets.top + insets.bottom);
        }

        @Override
        public Dimension getMinimumSize()
        {
            if (isMinimumSizeSet())
            {
                return super.getMinimumSize();
            }
            // Minimum equals preferred, so the layout does not squeeze the rotated text below its
            // measured size.
            return getPreferredSize();
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // Works on a copy of the Graphics so the rotation and hints do not leak into later
            // painting; the finally block disposes it on every path, including the early return.
            Graphics2D g2 = (Graphics2D) g.create();
            try
            {
                BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
                // The background is still painted when there is no text.
                if (i_text == null || i_text.length() == 0)
                {
                    return;
                }
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(getFont());
                // Disabled links use the look and feel's disabled label colour instead of the link
                // colour.
                g2.setColor(isEnabled() ? getForeground() : UIManager.getColor("Label.disabledForeground"));
                FontMetrics fm = g2.getFontMetrics();
                int textWidth = fm.stringWidth(i_text);
                int length = getHeight();
                // position along the (vertical) text direction, measured from the bottom
                int start = (length - textWidth) / 2;
                // Example with height 100 and text width 40: centered start is 30; LEFT/LEADING
                // gives 3, near the bottom; RIGHT/TRAILING gives 57, ending 3 pixels below the
                // top. A text longer than the height gives a negative centered start and overruns
                // both ends.
                if (i_align == SwingConstants.LEFT || i_align == SwingConstants.LEADING)
                {
                    start = DISTANCE;
                }
                else if (i_align == SwingConstants.RIGHT || i_align == SwingConstants.TRAILING)
                {
                    start = length - textWidth - DISTANCE;
                }
                // Centers the font's line height across the width, then adds the ascent to reach
                // the baseline; e.g. width 22, font height 16 and ascent 12 give 15.
                int baseline = (getWidth() - fm.getHeight()) / 2 + fm.getAscent();
                // Rotating by -90 degrees maps a drawn point (x, y) to device (y, -x), so drawn
                // text runs from bottom to top.
                g2.rotate(-Math.PI / 2);
                // after the rotation x runs upwards (negative y), y runs to the right
                int x = -length + start;
                // With x = start - length the text spans device y from length - start up to length
                // - start - textWidth; in the example above, centered text covers y 70 to 30.
                g2.drawString(i_text, x, baseline);
                // The underline is drawn by hand one pixel past the baseline across exactly the
                // text width, since the font here is not underlined.
                int underline = baseline + 1;
                g2.drawLine(x, underline, x + textWidth, underline);
            }
            finally
            {
                g2.dispose();
            }
        }

        /**
         * Background paint values for BackgroundPainter; the setters repaint at once.
         */
        String i_bgpaint;

        String i_preBgpaint;

        String i_postBgpaint;

        boolean i_drawFocusBorder = true;

        public void setBgpaint(String value)
        {
            i_bgpaint = value;
            repaint();
        }

        public String getBgpaint()
        {
            return i_bgpaint;
        }

        public void setPreBgpaint(String value)
        {
            i_preBgpaint = value;
            repaint();
        }

        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }

        public void setPostBgpaint(String value)
        {
            i_postBgpaint = value;
            repaint();
        }

        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }

        public boolean checkIfDefaultShading()
        {
            return false;
        }

        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }

        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        /**
         * Row alignment value for the row layout, 0 until set.
         */
        int i_rowAlignmentY = 0;

        public int getRowAlignmentY()
        {
            return i_rowAlignmentY;
        }

        public void setRowAlignmentY(int value)
        {
            i_rowAlignmentY = value;
        }

        /**
         * Content is i_text, which arrives only through applyComponentData and may be null.
         */
        public Object getContent()
        {
            return i_text;
        }

        public String getContentAsPlainText()
        {
            return i_text;
        }
    }

    protected MyVerticalLink m_link;

    protected String m_text;

    /**
     * Raised by setText and cleared in applyComponentData, so each change reaches the component
     * once.
     */
    boolean m_changeText;

    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    @Override
    public Component getComponent()
    {
        return m_link;
    }

    /**
     * Clicks and keys do what the hotkey does.
     */
    @Override
    public void createComponent()
    {
        m_link = new MyVerticalLink();
        LINKElement.addClickAndKeyListeners(m_link, createHotkeyCallBack());
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeText)
        {
            m_changeText = false;
            m_link.setText(m_text);
            // The text width is the component's preferred height, so each text change is reported
            // to the layout.
            notifyChangeOfControlSize(this);
        }
    }

    public void applyAllign(int align)
    {
        // Unlike LINKElement, alignment moves the text along the height instead of across the
        // width.
        m_link.setAlign(align);
    }

    @Override
    protected Runnable createHotkeyCallBack()
    {
        return new Runnable()
        {
            public void run()
            {
                // Enabled is checked here because the hotkey reaches this callback without the
                // listeners' checks.
                if (m_link.isEnabled())
                {
                    triggerServer();
                }
            }
        };
    }
}
