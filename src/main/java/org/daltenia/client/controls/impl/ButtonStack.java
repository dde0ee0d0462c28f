/*
 * Lays out a vertical stack of buttons and one content component by hand (null layout), with
 * doLayout placing the buttons top to bottom at full width and the content directly after the
 * selected button, or after the last button when none is selected. The content gets whatever
 * height the buttons leave over. Clicking a button selects it, lays the stack out again and passes
 * the button to the outlook bar element's reactOnAction. Buttons read the stack's paint, color and
 * font fields when painting, so those setters only repaint. Minimum and preferred sizes are cached
 * until relayout clears them.
 */
package org.daltenia.client.controls.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;

import org.daltenia.client.controls.layout.IWrapFlexContainer;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.impl.OUTLOOKBARElement;
import org.daltenia.client.elements.impl.OUTLOOKBARITEMElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Outlook bar: a vertical stack of buttons, each as wide as the stack; the content component takes
 * the remaining height and is shown directly below the selected button.
 */
public class ButtonStack extends JPanel implements IWrapFlexContainer
{
    public interface IButtonStackListener
    {
        void reactOnAction(JButton but);
    }

    /**
     * Button of the stack, painted by bgpaint according to its state.
     */
    class StackButton extends JButton
    {
        StackButton()
        {
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setHorizontalAlignment(SwingConstants.LEFT);
            setMargin(new Insets(4, 8, 4, 8));
            // A click both selects the button and notifies the outlook bar, because notify is true
            // here.
            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    selectButton(StackButton.this, true);
                }
            });
        }

        @Override
        public Color getForeground()
        {
            // The selected button uses m_foregroundSelected and all others use
            // m_foregroundDefault; a null color falls back to the button's own foreground.
            Color result = null;
            if (m_buttons != null)
                result = this == m_selectedButton ? m_foregroundSelected : m_foregroundDefault;
            return result != null ? result : super.getForeground();
        }

        @Override
        public Font getFont()
        {
            if (m_buttons != null && this == m_selectedButton && m_fontSelected != null)
                return m_fontSelected;
            return super.getFont();
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            // Selected paint wins, then rollover, then default; a selected button without a
            // selected bgpaint still gets the rollover paint while the mouse is over it.
            String bgpaint = m_bgpaintDefault;
            if (this == m_selectedButton && m_bgpaintSelected != null)
                bgpaint = m_bgpaintSelected;
            else if (getModel().isRollover() && m_bgpaintRollover != null)
                bgpaint = m_bgpaintRollover;
            if (bgpaint != null)
            {
                BackgroundPainter.paintBackground(this, g2, m_imageLoader, null, bgpaint, null);
            }
            else
            {
                // Fallback look: the look and feel button color or light grey, darker when
                // selected and brighter on rollover, with a gradient from lighter at the top and a
                // grey separator line at the bottom.
                Color base = UIManager.getColor("Button.background");
                if (base == null)
                    base = new Color(0xE0E0E0);
                if (this == m_selectedButton)
                    base = base.darker();
                else if (getModel().isRollover())
                    base = base.brighter();
                g2.setPaint(new GradientPaint(0, 0, base.brighter(), 0, getHeight(), base));
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setColor(Color.GRAY);
                g2.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
            }
            // Content area filling is off, so this only draws text and icon over the background
            // painted above.
            super.paintComponent(g);
        }
    }

    IImageLoader m_imageLoader;
    OUTLOOKBARElement m_outlookbar;
    /**
     * The order of this list, not the container's child order, decides the layout order.
     */
    List<StackButton> m_buttons = new ArrayList<StackButton>();
    StackButton m_selectedButton;
    Component m_content;

    String m_bgpaintDefault;
    String m_bgpaintSelected;
    String m_bgpaintRollover;
    Color m_foregroundDefault;
    Color m_foregroundSelected;
    Font m_fontSelected;

    /**
     * Cached sizes; null means they are computed again on the next request.
     */
    Dimension m_bufMinimumSize;
    Dimension m_bufPreferredSize;

    /**
     * @param outlookbar listener for the button actions; its children define the button order
     */
    public ButtonStack(Page page, OUTLOOKBARElement outlookbar)
    {
        // The page serves as the image loader for the bgpaint expressions.
        m_imageLoader = page;
        m_outlookbar = outlookbar;
        setLayout(null);
        setOpaque(false);
    }

    public JButton createButton()
    {
        StackButton result = new StackButton();
        // only a font set on the stack; the look and feel's panel font is not the button font
        if (!(getFont() instanceof UIResource))
            result.setFont(getFont());
        // A new button is appended at the bottom of the stack.
        m_buttons.add(result);
        add(result);
        relayout();
        return result;
    }

    public void remove(JButton button)
    {
        m_buttons.remove(button);
        super.remove((Component) button);
        // Without a selection, the content moves below the last button.
        if (m_selectedButton == button)
            m_selectedButton = null;
        relayout();
    }

    /**
     * Moves the button to the current position of the reference button.
     */
    public void moveButton(JButton button, JButton reference)
    {
        // The index is read before removal, so the button lands after a reference below it and
        // before a reference above it: in [A,B,C], moving A to C gives [B,C,A], while moving C to
        // A gives [C,A,B].
        int toIndex = m_buttons.indexOf(reference);
        // An unknown reference or button leaves the order unchanged.
        if (toIndex < 0 || !m_buttons.remove(button))
            return;
        m_buttons.add(toIndex, (StackButton) button);
        relayout();
    }

    public int getIndexOfButton(JButton button)
    {
        return m_buttons.indexOf(button);
    }

    public JButton getSelectedButton()
    {
        return m_selectedButton;
    }

    /**
     * Selects the button: the content moves below it; with notify the listener is called.
     */
    public void selectButton(JButton button, boolean notify)
    {
        // Buttons not in this stack are ignored, which also makes the cast below hold.
        if (!m_buttons.contains(button))
            return;
        m_selectedButton = (StackButton) button;
        relayout();
        if (notify)
            m_outlookbar.reactOnAction(button);
    }

    /**
     * Selects the button with the index without informing the listener.
     */
    public void showItemAsSelectedItem(int index)
    {
        // Out-of-range indices, including -1, keep the current selection.
        if (index < 0 || index >= m_buttons.size())
            return;
        selectButton(m_buttons.get(index), false);
    }

    /**
     * After the children of the outlook bar were moved: the buttons get the order of the item
     * children and the selection follows the outlook bar's value (done later, when the children
     * list is updated).
     */
    public void updateSelectionAfterRowMove()
    {
        CCSwingUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                // The element may be destroyed before this deferred run happens.
                if (m_outlookbar.isDestroyed())
                    return;
                List<StackButton> ordered = new ArrayList<StackButton>();
                for (PageElement pe : m_outlookbar.getChildren())
                {
                    if (pe instanceof OUTLOOKBARITEMElement && m_buttons.contains(((OUTLOOKBARITEMElement) pe).getButton()))
                        ordered.add((StackButton) ((OUTLOOKBARITEMElement) pe).getButton());
                }
                // The new order is adopted only if every button was found among the item children;
                // otherwise the old order stays.
                if (ordered.size() == m_buttons.size())
                    m_buttons = ordered;
                // The outlook bar's value is the selected index; a decoded -1 leaves the selection
                // as it is.
                showItemAsSelectedItem(ValueManager.decodeInt(m_outlookbar.getValue(), -1));
                relayout();
            }
        });
    }

    public void setContent(Component content)
    {
        if (m_content != null)
            super.remove(m_content);
        m_content = content;
        add(content);
        relayout();
    }

    public void removeContent(Component content)
    {
        // Only the current content is removed; any other component is ignored.
        if (content == null || content != m_content)
            return;
        super.remove(content);
        m_content = null;
        relayout();
    }

    public void setBgpaintdefault(String value)
    {
        // The bgpaint and color setters only repaint, because these values do not change sizes.
        m_bgpaintDefault = value;
        repaint();
    }

    public void setBgpaintselected(String value)
    {
        m_bgpaintSelected = value;
        repaint();
    }

    public void setBgpaintrollover(String value)
    {
        m_bgpaintRollover = value;
        repaint();
    }

    public void setForegrounddefault(Color value)
    {
        m_foregroundDefault = value;
        repaint();
    }

    public void setForegroundselected(Color value)
    {
        m_foregroundSelected = value;
        repaint();
    }

    public void setFontSelected(Font value)
    {
        m_fontSelected = value;
        // A different font can change the selected button's size, so this needs a full relayout.
        relayout();
    }

    /**
     * Font of the buttons.
     */
    @Override
    public void setFont(Font font)
    {
        super.setFont(font);
        // also called by the look and feel while the stack is constructed
        if (m_buttons == null)
            return;
        for (StackButton b : m_buttons)
            b.setFont(font);
        relayout();
    }

    public void invalidateLayoutSizeBuffer()
    {
        m_bufMinimumSize = null;
        m_bufPreferredSize = null;
        // A flex container content also drops its own size buffer so that it is measured again.
        if (m_content instanceof FlexContainer)
            ((FlexContainer) m_content).getLayout().invalidateSizeBuffer();
    }

    public FlexContainer[] getFlexContainers()
    {
        if (m_content instanceof FlexContainer)
            return new FlexContainer[] { (FlexContainer) m_content };
        return new FlexContainer[0];
    }

    public void sizeWrappedFlexContainers()
    {
        // Sizing the wrapped content is the same as laying out the stack.
        doLayout();
    }

    @Override
    public void doLayout()
    {
        // Example: height 300 with three 25 px buttons gives content height 225; with B selected,
        // A sits at 0, B at 25, the content spans 50 to 275 and C sits at 275.
        int width = getWidth();
        int buttonsHeight = 0;
        for (StackButton b : m_buttons)
            buttonsHeight += getButtonHeight(b);
        // Clamped so the content never gets a negative height when the buttons alone overflow.
        int contentHeight = Math.max(0, getHeight() - buttonsHeight);
        int y = 0;
        // Without buttons, the content fills the stack from the top.
        if (m_content != null && m_buttons.isEmpty())
            m_content.setBounds(0, 0, width, contentHeight);
        for (StackButton b : m_buttons)
        {
            int h = getButtonHeight(b);
            b.setBounds(0, y, width, h);
            y += h;
            boolean contentHere = b == m_selectedButton || (m_selectedButton == null && b == m_buttons.get(m_buttons.size() - 1));
            if (contentHere && m_content != null)
            {
                m_content.setBounds(0, y, width, contentHeight);
                y += contentHeight;
            }
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Computed once from the content's preferred size, then copied so callers cannot change
        // the cache.
        if (m_bufPreferredSize == null)
            m_bufPreferredSize = calculateSize(m_content != null ? m_content.getPreferredSize() : new Dimension(0, 0));
        Dimension natural = new Dimension(m_bufPreferredSize);
        if (!isPreferredSizeSet())
            return natural;
        // explicitly set axes win (also negative = percentage values); unset ones are natural
        Dimension set = super.getPreferredSize();
        // Integer.MIN_VALUE marks an axis that was left unset.
        return new Dimension(set.width != Integer.MIN_VALUE ? set.width : natural.width,
                set.height != Integer.MIN_VALUE ? set.height : natural.height);
    }

    @Override
    public Dimension getMinimumSize()
    {
        // An explicitly set minimum size bypasses the cache.
        if (isMinimumSizeSet())
            return super.getMinimumSize();
        if (m_bufMinimumSize == null)
            m_bufMinimumSize = calculateSize(m_content != null ? m_content.getMinimumSize() : new Dimension(0, 0));
        return new Dimension(m_bufMinimumSize);
    }

    /**
     * The width is the widest of content and buttons, unless the content width is negative, in
     * which case it is kept unchanged; the height is the sum of the button heights plus the
     * content height, unless the content height is negative and replaces it. Example: content
     * 100x200 with buttons 80 and 120 wide, each 25 high, gives 120x250.
     */
    private Dimension calculateSize(Dimension content)
    {
        int width = content.width;
        int height = 0;
        for (StackButton b : m_buttons)
        {
            height += getButtonHeight(b);
            if (width >= 0)
                width = Math.max(width, b.getUI().getPreferredSize(b).width);
        }
        if (content.height < 0)
            height = content.height;
        else
            height += content.height;
        return new Dimension(width, height);
    }

    private int getButtonHeight(StackButton b)
    {
        Dimension pref = b.getPreferredSize();
        // A negative preferred height falls back to the UI's natural button height.
        if (pref.height >= 0)
            return pref.height;
        return b.getUI().getPreferredSize(b).height;
    }

    private void relayout()
    {
        // The buffers are cleared first so that the layout pass triggered by revalidate measures
        // fresh sizes.
        invalidateLayoutSizeBuffer();
        revalidate();
        repaint();
    }
}
