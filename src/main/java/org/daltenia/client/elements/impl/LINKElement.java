/*
 * Shows a clickable, underlined link label whose text and image come from the server through
 * setText and setImage, but reach the Swing label only in applyComponentData. createComponent
 * builds the inner MyLink label and wires its mouse and key listeners to the same Runnable the
 * hotkey uses, so click, Enter, Space and hotkey all end in triggerServer while the label is
 * enabled. The setters only store a value and raise a change flag. applyComponentData must run
 * after createComponent; it pushes each flagged value once, clears the flag and reports the size
 * change to the layout.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;

/**
 * Link: underlined text (and/or image) with hand cursor. A left click, Enter or Space on the
 * focused link and its hotkey call triggerServer, which sends "invoke" unless a subclass does
 * something else (open a URL, download, upload). Nothing happens while the link is disabled.
 */
public class LINKElement extends PageElementColumn implements IPageElementAlignable
{
    /**
     * Blue foreground shared by both link kinds; LINKVERTICALElement reads it for its rotated
     * text.
     */
    static final Color COLOR_LINK = new Color(0x00, 0x40, 0xC0);

    /**
     * Label with underlined font that paints the bgpaint values.
     */
    public class MyLink extends JLabel implements IBgpaint, IAlignableInsideRow, IAccessComponentContent
    {
        public MyLink()
        {
            setOpaque(false);
            setForeground(COLOR_LINK);
            setCursor(CursorUtil.CURSOR_HAND);
            setFocusable(true);
            addFocusListener(new DarkenBgpaintFocusListener(false));
        }

        /**
         * Each non-null font is replaced by a derived copy with UNDERLINE_ON added, keeping its
         * other attributes, so the text stays underlined whoever sets the font; null is passed
         * through unchanged.
         */
        @Override
        public void setFont(Font font)
        {
            if (font == null)
            {
                super.setFont(font);
                return;
            }
            Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            super.setFont(font.deriveFont(attributes));
        }

        /**
         * Background paint values read by BackgroundPainter in paintComponent; each setter
         * repaints so a new value shows at once.
         */
        String i_bgpaint;

        String i_preBgpaint;

        String i_postBgpaint;

        /**
         * Read through checkIfToDrawFocusBorder; stays true until setDrawFocusBorder switches it
         * off.
         */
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

        @Override
        protected void paintComponent(Graphics g)
        {
            // The background is painted first and the label text after it, so the text lands on
            // top of the paint.
            BackgroundPainter.paintBackground(this, (Graphics2D) g, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
            super.paintComponent(g);
        }

        /**
         * Vertical alignment value for the row layout; 0 until the row sets it.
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
         * Both content accessors return the label's current text, which equals m_text only after
         * applyComponentData has copied it.
         */
        public Object getContent()
        {
            return getText();
        }

        public String getContentAsPlainText()
        {
            return getText();
        }
    }

    protected MyLink m_link;

    protected String m_text;

    protected String m_image;

    /**
     * Raised by the matching setter and cleared in applyComponentData, so a value reaches the
     * label once however often applyComponentData runs.
     */
    boolean m_changeText;

    boolean m_changeImage;

    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    public void setImage(String value)
    {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    @Override
    public Component getComponent()
    {
        return m_link;
    }

    /**
     * Clicks and keys run the hotkey callback (which calls triggerServer).
     */
    @Override
    public void createComponent()
    {
        m_link = new MyLink();
        addClickAndKeyListeners(m_link, createHotkeyCallBack());
    }

    /**
     * A left click and Enter or Space on the link run the action while the link is enabled.
     */
    static void addClickAndKeyListeners(final Component link, final Runnable action)
    {
        link.addMouseListener(new DefaultMouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only the primary button counts. Enabled is checked on each event, so disabling
                // the link later blocks it without removing the listeners.
                if (e.getButton() == MouseEvent.BUTTON1 && link.isEnabled())
                {
                    action.run();
                }
            }
        });
        link.addKeyListener(new DefaultKeyListener()
        {
            @Override
            public void keyPressed(KeyEvent e)
            {
                if ((e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) && link.isEnabled())
                {
                    action.run();
                }
            }
        });
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        // New text can change the label's preferred size, so the element reports a size change for
        // the layout to recompute.
        if (m_changeText)
        {
            m_changeText = false;
            m_link.setText(m_text);
            notifyChangeOfControlSize(this);
        }
        if (m_changeImage)
        {
            m_changeImage = false;
            // A null image removes the icon; otherwise the page loads the icon from the image
            // name.
            m_link.setIcon(m_image == null ? null : getPage().loadImageIcon(m_image));
            notifyChangeOfControlSize(this);
        }
    }

    /**
     * align is a SwingConstants horizontal value handed to the label as is.
     */
    public void applyAllign(int align)
    {
        m_link.setHorizontalAlignment(align);
    }

    /**
     * The hotkey does what a click does.
     */
    @Override
    protected Runnable createHotkeyCallBack()
    {
        return new Runnable()
        {
            public void run()
            {
                // Enabled is checked here as well because the hotkey reaches this Runnable without
                // going through the listeners' checks.
                if (m_link.isEnabled())
                {
                    triggerServer();
                }
            }
        };
    }
}
