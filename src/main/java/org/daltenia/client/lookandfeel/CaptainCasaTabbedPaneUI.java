/*
 * Paints a tabbed pane with colors set per pane through setters that replace the base class border
 * colors or the fill colors and then repaint. Some tabs get CLOSE_WIDTH extra pixels: those whose
 * pane implements ITabbedPaneWithClose and reports close support. calculateTabWidth widens such a
 * tab, layoutLabel keeps title and icon out of that strip, and paintTab draws a cross in it. The
 * mouse listener hit-tests the same bounds from getCloseBounds. Transparent mode skips filling
 * both tab backgrounds and content area, leaving borders and labels.
 */
package org.daltenia.client.lookandfeel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Tabbed pane UI of the client's look and feel. Border and background colors can be set per pane;
 * in transparent mode neither tabs nor content area are filled. Tabs of an ITabbedPaneWithClose
 * that support closing show a close icon; pressing it is reported to the pane.
 */
public class CaptainCasaTabbedPaneUI extends BasicTabbedPaneUI
{
    static final int CLOSE_WIDTH = 16;

    public static ComponentUI createUI(JComponent c)
    {
        return new CaptainCasaTabbedPaneUI();
    }

    boolean m_transparent = false;

    Color m_backgroundColor;

    Color m_backgroundColorUnselected;

    /**
     * Added to the pane in installListeners and removed in uninstallListeners. It reacts to
     * presses, not to clicks.
     */
    MouseAdapter m_closeListener = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            int index = tabForCoordinate(tabPane, e.getX(), e.getY());
            // tabForCoordinate gives -1 outside any tab, so the index is checked before it reaches
            // the pane's close check or getTabBounds.
            if (index >= 0 && checkIfCloseIsSupported(index) && getCloseBounds(index).contains(e.getPoint()))
            {
                ((ITabbedPaneWithClose) tabPane).reactOnCloseIconPressed(index);
            }
        }
    };

    public void switchToTransparent()
    {
        m_transparent = true;
        repaintPane();
    }

    public void setLightBorderColor(Color value)
    {
        if (value != null)
        {
            // Null keeps the current color. These are base class fields that installDefaults fills
            // from the defaults, so values set before the UI is installed are overwritten.
            lightHighlight = value;
            highlight = value;
        }
        repaintPane();
    }

    public void setShadowBorderColor(Color value)
    {
        if (value != null)
        {
            shadow = value;
        }
        repaintPane();
    }

    public void setDarkShadowColor(Color value)
    {
        if (value != null)
        {
            darkShadow = value;
        }
        repaintPane();
    }

    /**
     * Background of the selected tab and of the content area.
     */
    public void setBackgroundColor(Color value)
    {
        m_backgroundColor = value;
        repaintPane();
    }

    public void setBackgroundColorUnselected(Color value)
    {
        m_backgroundColorUnselected = value;
        repaintPane();
    }

    @Override
    protected void installListeners()
    {
        super.installListeners();
        tabPane.addMouseListener(m_closeListener);
    }

    @Override
    protected void uninstallListeners()
    {
        // Removed before the base class cleanup, mirroring installListeners, so a replaced UI
        // leaves no close listener on the pane.
        tabPane.removeMouseListener(m_closeListener);
        super.uninstallListeners();
    }

    @Override
    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
    {
        int result = super.calculateTabWidth(tabPlacement, tabIndex, metrics);
        if (checkIfCloseIsSupported(tabIndex))
        {
            // Widening here makes room for the close strip at the tab's right edge. layoutLabel
            // and getCloseBounds assume these same 16 pixels.
            result += CLOSE_WIDTH;
        }
        return result;
    }

    @Override
    protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon,
            Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected)
    {
        // Works on a copy so the tab rectangle itself stays unchanged. The label is laid out in
        // the tab minus the close strip.
        Rectangle r = new Rectangle(tabRect);
        if (checkIfCloseIsSupported(tabIndex))
        {
            r.width -= CLOSE_WIDTH;
        }
        super.layoutLabel(tabPlacement, metrics, tabIndex, title, icon, r, iconRect, textRect, isSelected);
    }

    @Override
    protected void paintTab(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect,
            Rectangle textRect)
    {
        super.paintTab(g, tabPlacement, rects, tabIndex, iconRect, textRect);
        if (checkIfCloseIsSupported(tabIndex))
        {
            Rectangle r = getCloseBounds(tabIndex);
            // Uses the tab's foreground color, else darkShadow. The cross runs 3 pixels inside the
            // close bounds: for 12x12 bounds at (164,6) the lines go from (167,9) to (173,15) and
            // from (167,15) to (173,9).
            g.setColor(tabPane.getForegroundAt(tabIndex) != null ? tabPane.getForegroundAt(tabIndex) : darkShadow);
            g.drawLine(r.x + 3, r.y + 3, r.x + r.width - 3, r.y + r.height - 3);
            g.drawLine(r.x + 3, r.y + r.height - 3, r.x + r.width - 3, r.y + 3);
        }
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected)
    {
        if (m_transparent)
        {
            return;
        }
        // A selected tab uses m_backgroundColor and other tabs use m_backgroundColorUnselected.
        // When the matching color is unset, the base class paints the tab as usual.
        Color color = isSelected ? m_backgroundColor : m_backgroundColorUnselected;
        if (color == null)
        {
            super.paintTabBackground(g, tabPlacement, tabIndex, x, y, w, h, isSelected);
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
    {
        Insets insets = tabPane.getInsets();
        int x = insets.left;
        int y = insets.top;
        int w = tabPane.getWidth() - insets.right - insets.left;
        int h = tabPane.getHeight() - insets.top - insets.bottom;
        // Shrinks the inner area by the tab area on the side of the tabs. With tabs on top, no
        // insets, height 300 and a tab area 25 high, y becomes 25 and h 275. For LEFT, w shrinks
        // by the same amount that x grew.
        switch (tabPlacement)
        {
            case LEFT:
                x += calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                w -= (x - insets.left);
                break;
            case RIGHT:
                w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                break;
            case BOTTOM:
                h -= calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                break;
            default:
                y += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                h -= (y - insets.top);
        }
        // Nothing is filled in transparent mode or when there are no tabs. Without a pane color
        // the content area color of the defaults is used, and if that is missing too nothing is
        // filled.
        if (!m_transparent && tabPane.getTabCount() > 0)
        {
            Color color = m_backgroundColor != null ? m_backgroundColor : UIManager.getColor("TabbedPane.contentAreaColor");
            if (color != null)
            {
                g.setColor(color);
                g.fillRect(x, y, w, h);
            }
        }
        // The four edges are drawn by the base class painters in every mode, so borders stay
        // visible when transparent.
        paintContentBorderTopEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        paintContentBorderLeftEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        paintContentBorderBottomEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        paintContentBorderRightEdge(g, tabPlacement, selectedIndex, x, y, w, h);
    }

    private boolean checkIfCloseIsSupported(int index)
    {
        return tabPane instanceof ITabbedPaneWithClose && ((ITabbedPaneWithClose) tabPane).checkIfCloseIsSupported(index);
    }

    private Rectangle getCloseBounds(int index)
    {
        Rectangle r = getTabBounds(tabPane, index);
        int size = CLOSE_WIDTH - 4;
        // Returns a 12-pixel square in the rightmost 16 pixels of the tab, vertically centred. A
        // tab at x 100, y 0, 80 wide and 24 high gives (164,6,12,12).
        return new Rectangle(r.x + r.width - CLOSE_WIDTH, r.y + (r.height - size) / 2, size, size);
    }

    private void repaintPane()
    {
        // tabPane is null until the base class installs the UI, so the setters can be called
        // before that.
        if (tabPane != null)
        {
            tabPane.repaint();
        }
    }
}
