/*
 * Shows a line of tab buttons placed in the single row of a ButtonFlexTableContainer, which sits
 * in a ShiftPane on the left; two shift arrows and a menu arrow follow on the right. doLayout
 * either shows the shift arrows when the tabs' natural width exceeds the room, or, with cut width,
 * computes a factor that every TabButton applies to its preferred width. The tab list, the
 * selected tab, the per-state bgpaint map, colours and fonts live in TabbedLine, and the inner
 * TabButtons read them while painting and sizing. A click goes from a TabButton's action listener
 * to processButtonAction, which uses the last press x to tell close clicks apart, then to
 * selectButton and the listener. Every change that alters sizes goes through relayoutButtons,
 * which clears the buffered sizes before revalidating.
 */
package org.daltenia.client.controls.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.layout.FlexTableLayoutRow;
import org.daltenia.client.controls.layout.IAdditionalSizeInfo;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Line of tab buttons. The buttons sit in one row of a ButtonFlexTableContainer inside a
 * ShiftPane: if they are wider than the line, arrow buttons shift them (or, with "cut width", the
 * buttons are made narrower). An optional menu button lists all tabs.
 * <p>
 * Tab backgrounds are bgpaint strings per state (default / selected / rollover), optionally
 * specific for the first, last or only tab; each tab may add its own addon.
 */
public class TabbedLine extends JPanel
{
    public interface ITabbedLineListener
    {
        void reactOnAction(JButton but);

        void reactOnCloseAction(JButton but);
    }

    /**
     * Width in pixels of each arrow button placed to the right of the shift pane.
     */
    static final int ARROW_WIDTH = 16;
    /**
     * Width reserved at a tab's right side for the close icon; the margin, the hit test and the
     * icon painting all use it.
     */
    static final int CLOSE_WIDTH = 14;
    /**
     * Pixels the shift pane moves per click on an arrow.
     */
    static final int SHIFT_STEP = 100;

    /**
     * Container of the tab buttons; reports the width the buttons need without cutting.
     */
    public class ButtonFlexTableContainer extends FlexTableContainer implements ShiftPane.IShiftPaneContentSizing
    {
        public ButtonFlexTableContainer(IImageLoader imageLoader, String comment)
        {
            super(imageLoader, comment);
        }

        /**
         * Indent plus the natural widths of all buttons (less the overlaps).
         */
        public Dimension getMinimumSizeWithoutCutWidth()
        {
            // The indent counts toward the needed width, followed by each tab's uncut width.
            int width = calculateIndent();
            int height = 0;
            for (TabButton b : m_tabButtons)
            {
                Dimension dim = b.getUncutPreferredSize();
                width += dim.width;
                height = Math.max(height, dim.height);
            }
            if (m_tabButtons.size() > 1)
                width -= (m_tabButtons.size() - 1) * m_tabOverlap;
            // With no tabs the height falls back to the configured button height or to a sample
            // JButton's height, so an empty line keeps a usable height.
            if (height == 0)
                height = m_buttonHeight > 0 ? m_buttonHeight : new JButton("X").getPreferredSize().height;
            return new Dimension(width, height);
        }

        public int getContentWidthInShiftPane()
        {
            // The ShiftPane works with the natural width, so the shift range ignores any cutting.
            return getMinimumSizeWithoutCutWidth().width;
        }

        @Override
        public Dimension getMinimumSize()
        {
            Dimension dim = getMinimumSizeWithoutCutWidth();
            // With cut width only the indent is required, since the tabs may shrink to nothing.
            if (m_cutWidth)
                dim.width = calculateIndent();
            return dim;
        }

        @Override
        public Dimension getPreferredSize()
        {
            return getMinimumSizeWithoutCutWidth();
        }
    }

    /**
     * One tab.
     */
    public class TabButton extends JButton implements IAdditionalSizeInfo
    {
        String i_bgpaintaddon;
        boolean i_withCloseIcon = false;
        boolean i_widthIsHintOnly = false;
        boolean i_heightIsHintOnly = false;
        /**
         * x of the last mouse press inside the button, or -1 when there is none; the action
         * listener reads and resets it.
         */
        int i_lastPressX = -1;

        public TabButton()
        {
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            // Left and right margins of 8; setWithCloseIcon widens the right margin so the text
            // does not run under the icon.
            setMargin(new Insets(2, 8, 2, 8));
            addMouseListener(new DefaultMouseListener()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                    // Recorded on press because the ActionEvent carries no position.
                    i_lastPressX = e.getX();
                }
            });
            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The close region is the rightmost CLOSE_WIDTH + 4 pixels, matching the
                    // 4-pixel offset in paintCloseIcon; example: width 80 means a press at x >= 62
                    // counts as a close click.
                    boolean closeClicked = i_withCloseIcon && i_lastPressX >= getWidth() - CLOSE_WIDTH - 4;
                    // Reset so that a later activation without a mouse press, for example from the
                    // keyboard, is not taken as a close click.
                    i_lastPressX = -1;
                    processButtonAction(TabButton.this, closeClicked);
                }
            });
        }

        public void setBgpaintaddon(String value)
        {
            i_bgpaintaddon = value;
            repaint();
        }

        public void setWithCloseIcon(boolean value)
        {
            i_withCloseIcon = value;
            setMargin(new Insets(2, 8, 2, value ? 8 + CLOSE_WIDTH : 8));
        }

        public void setWidthIsHintOnly(boolean value)
        {
            i_widthIsHintOnly = value;
        }

        public void setHeightIsHintOnly(boolean value)
        {
            i_heightIsHintOnly = value;
        }

        public boolean checkIfWidthIsHintOnly()
        {
            return i_widthIsHintOnly;
        }

        public boolean checkIfHeightIsHintOnly()
        {
            return i_heightIsHintOnly;
        }

        public JTextComponent getTextComponent()
        {
            return null;
        }

        @Override
        public Color getForeground()
        {
            Color result = null;
            if (m_tabButtons != null)
            {
                // The selected tab takes the selected colour and an unselected rollover tab takes
                // the rollover colour; when that colour is null it falls back to the default
                // colour, then to the button's own.
                if (this == m_selectedButton)
                    result = m_foregroundSelected;
                else if (getModel().isRollover())
                    result = m_foregroundRollover;
                if (result == null)
                    result = m_foregroundDefault;
            }
            return result != null ? result : super.getForeground();
        }

        @Override
        public Font getFont()
        {
            // The selected font applies only to the selected tab; otherwise the line's font is
            // used, and if that is null, the button's own font.
            if (m_tabButtons != null && this == m_selectedButton && m_fontSelected != null)
                return m_fontSelected;
            if (m_tabButtons != null && m_font != null)
                return m_font;
            return super.getFont();
        }

        /**
         * Width: the explicitly set width (or the natural one); made narrower by the cut factor.
         */
        @Override
        public Dimension getPreferredSize()
        {
            Dimension result = getUncutPreferredSize();
            if (m_cutWidth)
                result.width = (int) Math.floor(result.width * m_cutFactor);
            return result;
        }

        @Override
        public Dimension getMinimumSize()
        {
            Dimension result = getUncutPreferredSize();
            if (m_cutWidth)
                result.width = 0;
            return result;
        }

        Dimension getUncutPreferredSize()
        {
            // The natural size comes from the UI delegate, so neither the cut factor nor a set
            // preferred size is applied to it.
            Dimension natural = getUI().getPreferredSize(this);
            int width = natural.width;
            // A configured button height overrides the height of every tab, including one whose
            // preferred size was set.
            int height = m_buttonHeight > 0 ? m_buttonHeight : natural.height;
            if (isPreferredSizeSet())
            {
                Dimension set = super.getPreferredSize();
                if (set.width >= 0)
                    width = i_widthIsHintOnly ? Math.max(set.width, natural.width) : set.width;
            }
            return new Dimension(width, height);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            String bgpaint = findBgpaint(this);
            if (bgpaint != null)
            {
                // The addon is appended to the state's bgpaint after a ";" so both are painted in
                // one call.
                if (i_bgpaintaddon != null && i_bgpaintaddon.length() > 0)
                    bgpaint = bgpaint + ";" + i_bgpaintaddon;
                BackgroundPainter.paintBackground(this, g2, m_imageLoader, null, bgpaint, null);
            }
            else
            {
                // Without a configured bgpaint the tab gets a built-in rounded look, and the addon
                // is painted on top of it.
                paintDefaultBackground(g2);
                if (i_bgpaintaddon != null && i_bgpaintaddon.length() > 0)
                    BackgroundPainter.paintBackground(this, g2, m_imageLoader, null, i_bgpaintaddon, null);
            }
            // Text and icon are painted after the background, and the close icon last so it stays
            // on top.
            super.paintComponent(g);
            if (i_withCloseIcon)
                paintCloseIcon(g2);
        }

        private void paintDefaultBackground(Graphics2D g2)
        {
            Color fill = UIManager.getColor("TabbedPane.background");
            if (this == m_selectedButton)
                fill = Color.WHITE;
            else if (getModel().isRollover())
                fill = new Color(0xF0F0F0);
            if (fill == null)
                fill = new Color(0xE0E0E0);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(fill);
            // Extending the height by 6 pushes the lower rounded corners out of view, so only the
            // top corners look rounded.
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() + 6, 6, 6);
            g2.setColor(Color.GRAY);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() + 6, 6, 6);
        }

        private void paintCloseIcon(Graphics2D g2)
        {
            int size = 6;
            // Example: width 80 gives x = 80 - 14 + 4 - 4 = 66, so the 6-pixel cross spans 66 to
            // 72, inside the close hit region from 62.
            int x = getWidth() - CLOSE_WIDTH + (CLOSE_WIDTH - size) / 2 - 4;
            int y = (getHeight() - size) / 2;
            // Drawn on a copy so the stroke and hints do not leak into the caller's Graphics.
            Graphics2D g = (Graphics2D) g2.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(getForeground());
            g.setStroke(new BasicStroke(1.5f));
            g.drawLine(x, y, x + size, y + size);
            g.drawLine(x + size, y, x, y + size);
            g.dispose();
        }
    }

    IImageLoader m_imageLoader;
    ITabbedLineListener m_listener;
    ButtonFlexTableContainer m_buttonContainer;
    Row m_buttonRow;
    ShiftPane m_shiftPane;
    BasicArrowButton m_shiftLeftButton;
    BasicArrowButton m_shiftRightButton;
    BasicArrowButton m_menuButton;

    /**
     * List order is the display order and the index used by selectButton, findBgpaint and the tab
     * menu.
     */
    List<TabButton> m_tabButtons = new ArrayList<TabButton>();
    TabButton m_selectedButton = null;

    /**
     * Keys are a state ("default", "selected", "rollover"), optionally followed by a position
     * ("first", "last", "only").
     */
    Map<String, String> m_bgpaints = new HashMap<String, String>();
    Color m_foregroundDefault;
    Color m_foregroundSelected;
    Color m_foregroundRollover;
    Font m_font;
    Font m_fontSelected;

    /**
     * -1 means each tab uses its natural height.
     */
    int m_buttonHeight = -1;
    boolean m_cutWidth = false;
    /**
     * Share of the natural tab width that fits, computed by doLayout; 1.0 means no cutting.
     */
    double m_cutFactor = 1.0;
    int m_indent = 0;
    int m_tabOverlap = 0;
    boolean m_menuIconVisible = true;
    boolean m_reselectable = false;

    public TabbedLine(IImageLoader imageLoader)
    {
        m_imageLoader = imageLoader;
        setLayout(null);
        setOpaque(false);
        m_buttonContainer = new ButtonFlexTableContainer(imageLoader, "tab buttons");
        m_buttonRow = m_buttonContainer.addRow("tab buttons");
        m_shiftPane = new ShiftPane(m_buttonContainer);
        add(m_shiftPane);
        m_shiftLeftButton = new BasicArrowButton(SwingConstants.WEST);
        m_shiftLeftButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_shiftPane.shiftBy(-SHIFT_STEP);
            }
        });
        add(m_shiftLeftButton);
        m_shiftRightButton = new BasicArrowButton(SwingConstants.EAST);
        m_shiftRightButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_shiftPane.shiftBy(SHIFT_STEP);
            }
        });
        add(m_shiftRightButton);
        m_menuButton = new BasicArrowButton(SwingConstants.SOUTH);
        m_menuButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                openTabMenu();
            }
        });
        add(m_menuButton);
    }

    public void setListener(ITabbedLineListener listener)
    {
        m_listener = listener;
    }

    public JButton createButton()
    {
        TabButton result = new TabButton();
        m_tabButtons.add(result);
        // The new tab is appended, so it becomes the last one and the previous last tab may change
        // its position-specific bgpaint.
        m_buttonContainer.addComponent(m_buttonRow, result);
        relayoutButtons();
        return result;
    }

    public void clearAllTabButtons()
    {
        for (TabButton b : m_tabButtons)
            m_buttonContainer.removeComponent(m_buttonRow, b);
        m_tabButtons.clear();
        m_selectedButton = null;
        relayoutButtons();
    }

    public List<TabButton> getTabButtons()
    {
        // Returns the live list, so changes made through it bypass relayoutButtons.
        return m_tabButtons;
    }

    public int getIndexOfTabButton(TabButton button)
    {
        return m_tabButtons.indexOf(button);
    }

    public JButton getSelectedButton()
    {
        return m_selectedButton;
    }

    /**
     * Selects the tab with the index (an index without tab removes the selection); with notify
     * the listener is called as if the user clicked the tab.
     */
    public void selectButton(int index, boolean notify)
    {
        TabButton button = null;
        // An index outside the list, for example -1, clears the selection.
        if (index >= 0 && index < m_tabButtons.size())
            button = m_tabButtons.get(index);
        m_selectedButton = button;
        relayoutButtons();
        if (button != null)
            m_shiftPane.setComponentToShow(button);
        if (notify && button != null && m_listener != null)
            m_listener.reactOnAction(button);
    }

    public void setReselectable(boolean value)
    {
        m_reselectable = value;
    }

    public void setBgpaintdefault(String value)
    {
        setBgpaint("default", value);
    }

    public void setBgpaintselected(String value)
    {
        setBgpaint("selected", value);
    }

    public void setBgpaintrollover(String value)
    {
        setBgpaint("rollover", value);
    }

    public void setBgpaintdefaultfirst(String value)
    {
        setBgpaint("defaultfirst", value);
    }

    public void setBgpaintselectedfirst(String value)
    {
        setBgpaint("selectedfirst", value);
    }

    public void setBgpaintrolloverfirst(String value)
    {
        setBgpaint("rolloverfirst", value);
    }

    public void setBgpaintdefaultlast(String value)
    {
        setBgpaint("defaultlast", value);
    }

    public void setBgpaintselectedlast(String value)
    {
        setBgpaint("selectedlast", value);
    }

    public void setBgpaintrolloverlast(String value)
    {
        setBgpaint("rolloverlast", value);
    }

    public void setBgpaintdefaultonly(String value)
    {
        setBgpaint("defaultonly", value);
    }

    public void setBgpaintselectedonly(String value)
    {
        setBgpaint("selectedonly", value);
    }

    public void setBgpaintrolloveronly(String value)
    {
        setBgpaint("rolloveronly", value);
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

    public void setForegroundrollover(Color value)
    {
        m_foregroundRollover = value;
        repaint();
    }

    /**
     * Font of the tabs (null: the buttons' default font).
     */
    @Override
    public void setFont(Font font)
    {
        super.setFont(font);
        // also called by the look and feel while the line is constructed
        if (m_tabButtons == null)
            return;
        // Stored separately so TabButton.getFont can use the line's font for unselected tabs.
        m_font = font;
        relayoutButtons();
    }

    /**
     * Font of the selected tab (null: same as the other tabs).
     */
    public void setFontselected(Font font)
    {
        m_fontSelected = font;
        relayoutButtons();
    }

    public void setButtonHeight(int value)
    {
        m_buttonHeight = value;
        relayoutButtons();
    }

    /**
     * With cut width the tabs become narrower instead of being shifted when there is not enough
     * room.
     */
    public void setCutWidth(boolean value)
    {
        m_cutWidth = value;
        relayoutButtons();
    }

    /**
     * Space before the first tab: pixels, negative values are a percentage of the line's width.
     */
    public void setIndent(int value)
    {
        m_indent = value;
        relayoutButtons();
    }

    public void setTabOverlap(int value)
    {
        m_tabOverlap = value;
        ((FlexTableLayoutRow) m_buttonRow).setColdistance(-value);
        relayoutButtons();
    }

    public void setMenuIconVisible(boolean value)
    {
        m_menuIconVisible = value;
        revalidate();
        repaint();
    }

    @Override
    public void doLayout()
    {
        int width = getWidth();
        int height = getHeight();
        // Set on every layout because a percentage indent depends on the current width.
        m_buttonContainer.getLayout().setPaddingLeft(calculateIndent());
        int controlsWidth = m_menuIconVisible ? ARROW_WIDTH : 0;
        // Example: width 400, menu arrow visible, natural width 450 means shifting is needed,
        // controls take 48, and the pane gets 352.
        boolean shiftNeeded = !m_cutWidth
                && m_buttonContainer.getMinimumSizeWithoutCutWidth().width > width - controlsWidth;
        if (shiftNeeded)
            controlsWidth += 2 * ARROW_WIDTH;
        int paneWidth = Math.max(0, width - controlsWidth);
        // cut factor: share of the natural width that fits into the line
        double factor = 1.0;
        if (m_cutWidth)
        {
            // The indent is excluded on both sides so only tab widths are scaled; example: pane
            // 300, indent 20, natural 420 including the indent gives 280 / 400 = 0.7.
            int natural = m_buttonContainer.getMinimumSizeWithoutCutWidth().width - calculateIndent();
            int available = paneWidth - calculateIndent();
            if (natural > 0 && available < natural)
                factor = Math.max(0, ((double) available) / natural);
        }
        // Buffered sizes are cleared only when the factor changes, since TabButton preferred
        // widths depend on it.
        if (factor != m_cutFactor)
        {
            m_cutFactor = factor;
            m_buttonRow.invalidateSizeBuffer();
            m_buttonContainer.getLayout().invalidateSizeBuffer();
        }
        // The shift pane takes the left part; the left arrow, the right arrow and then the menu
        // arrow follow to its right.
        m_shiftPane.setBounds(0, 0, paneWidth, height);
        int x = paneWidth;
        m_shiftLeftButton.setVisible(shiftNeeded);
        m_shiftRightButton.setVisible(shiftNeeded);
        if (shiftNeeded)
        {
            m_shiftLeftButton.setBounds(x, 0, ARROW_WIDTH, height);
            m_shiftRightButton.setBounds(x + ARROW_WIDTH, 0, ARROW_WIDTH, height);
            x += 2 * ARROW_WIDTH;
        }
        m_menuButton.setVisible(m_menuIconVisible);
        if (m_menuIconVisible)
            m_menuButton.setBounds(x, 0, ARROW_WIDTH, height);
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        Dimension dim = m_buttonContainer.getMinimumSizeWithoutCutWidth();
        // Preferred width is the natural tab width plus the menu arrow; the shift arrows are not
        // counted.
        if (m_menuIconVisible)
            dim.width += ARROW_WIDTH;
        return dim;
    }

    @Override
    public Dimension getMinimumSize()
    {
        if (isMinimumSizeSet())
            return super.getMinimumSize();
        Dimension dim = m_buttonContainer.getMinimumSizeWithoutCutWidth();
        // without cutting, the tabs can be shifted: only the control buttons need their room
        dim.width = (m_menuIconVisible ? ARROW_WIDTH : 0) + (m_cutWidth ? calculateIndent() : 2 * ARROW_WIDTH);
        return dim;
    }

    int calculateIndent()
    {
        if (m_indent >= 0)
            return m_indent;
        // A negative value is a percentage of the current width; example: -10 on a 500-pixel line
        // gives 50.
        return getWidth() * -m_indent / 100;
    }

    /**
     * Background of a tab for its state and position; null if none is defined.
     */
    String findBgpaint(TabButton button)
    {
        // Lookup order is state plus position, then state, then default plus position, then
        // default; example: a rollover first tab with only "defaultfirst" and "default" set uses
        // "defaultfirst".
        String state = "default";
        if (button == m_selectedButton)
            state = "selected";
        else if (button.getModel().isRollover())
            state = "rollover";
        int index = m_tabButtons.indexOf(button);
        String position = "";
        // A single tab counts as "only", never as first or last.
        if (m_tabButtons.size() == 1)
            position = "only";
        else if (index == 0)
            position = "first";
        else if (index == m_tabButtons.size() - 1)
            position = "last";
        String result = m_bgpaints.get(state + position);
        if (result == null)
            result = m_bgpaints.get(state);
        if (result == null && !"default".equals(state))
            result = m_bgpaints.get("default" + position);
        if (result == null)
            result = m_bgpaints.get("default");
        return result;
    }

    private void setBgpaint(String key, String value)
    {
        // An unchanged value skips the repaint.
        if (ValueManager.checkIfStringsAreEqual(m_bgpaints.get(key), value))
            return;
        m_bgpaints.put(key, value);
        repaint();
    }

    private void processButtonAction(TabButton button, boolean closeClicked)
    {
        // Close clicks go only to the listener and never change the selection.
        if (closeClicked)
        {
            if (m_listener != null)
                m_listener.reactOnCloseAction(button);
            return;
        }
        // Clicking the selected tab again does nothing unless reselection is enabled.
        if (button == m_selectedButton && !m_reselectable)
            return;
        selectButton(m_tabButtons.indexOf(button), true);
    }

    private void openTabMenu()
    {
        // Rebuilt on each opening from the current tabs, so texts, icons and enabled states are up
        // to date.
        JPopupMenu menu = new JPopupMenu();
        CCSwingUtil.initializeJPopupMenu(menu);
        for (int i = 0; i < m_tabButtons.size(); i++)
        {
            final int index = i;
            JMenuItem item = new JMenuItem(m_tabButtons.get(i).getText(), m_tabButtons.get(i).getIcon());
            item.setEnabled(m_tabButtons.get(i).isEnabled());
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The tab is looked up by index when the item is chosen, not when the menu is
                    // built.
                    TabButton button = m_tabButtons.get(index);
                    if (button != m_selectedButton || m_reselectable)
                        selectButton(index, true);
                }
            });
            menu.add(item);
        }
        // Opens just below the menu arrow.
        menu.show(m_menuButton, 0, m_menuButton.getHeight());
    }

    private void relayoutButtons()
    {
        // Both size buffers are cleared before revalidating, so the flex layout recomputes sizes
        // that depend on fonts, height, cutting or selection.
        m_buttonRow.invalidateSizeBuffer();
        m_buttonContainer.getLayout().invalidateSizeBuffer();
        m_buttonContainer.revalidate();
        revalidate();
        repaint();
        m_buttonContainer.repaint();
    }
}
