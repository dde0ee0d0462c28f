/*
 * Frames a focused component with four strips around its bounds, whose thickness equals the number
 * of colors from RenderCommentManager.getFocusDrawingColors, read again on each show and paint. An
 * instance owns its strips from construction until destroy: showFocus places and reveals them,
 * hideFocus only hides them, and destroy detaches them, after which showFocus always hides because
 * the layered pane is null.
 */
package org.daltenia.client.controls.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Draws a soft shadow frame around the focused component of a window. Four thin, non-focusable
 * strips (top, bottom, left, right) are placed in the drag layer of the window's layered pane;
 * each strip paints one line per focus drawing color, from the component outwards.
 */
public class FocusDrawers
{
    static final int SIDE_TOP = 0;

    static final int SIDE_BOTTOM = 1;

    static final int SIDE_LEFT = 2;

    static final int SIDE_RIGHT = 3;

    JLayeredPane m_layeredPane;

    /**
     * Indexed by the SIDE_ constants, and all four entries are created in the constructor.
     */
    Drawer[] m_drawers = new Drawer[4];

    public FocusDrawers(Container i_container)
    {
        // Any other container type leaves m_layeredPane null, so the strips are created but never
        // added and showFocus only hides them.
        if (i_container instanceof JLayeredPane)
        {
            m_layeredPane = (JLayeredPane) i_container;
        }
        else if (i_container instanceof RootPaneContainer)
        {
            m_layeredPane = ((RootPaneContainer) i_container).getLayeredPane();
        }
        for (int i = 0; i < 4; i++)
        {
            m_drawers[i] = new Drawer(i);
            m_drawers[i].setVisible(false);
            if (m_layeredPane != null)
            {
                // DRAG_LAYER lies above the default, palette, modal and popup layers, so the
                // strips stay over popups in the same layered pane.
                m_layeredPane.add(m_drawers[i], JLayeredPane.DRAG_LAYER);
            }
        }
    }

    /**
     * Places the strips around the component (in layered pane coordinates) and shows them.
     */
    public void showFocus(Component i_component)
    {
        if (m_layeredPane == null || i_component == null || !i_component.isShowing())
        {
            hideFocus();
            return;
        }
        // A component from another window would give meaningless converted coordinates, so the
        // frame is hidden instead.
        if (!SwingUtilities.isDescendingFrom(i_component, m_layeredPane))
        {
            hideFocus();
            return;
        }
        int t = getThickness();
        if (t <= 0)
        {
            hideFocus();
            return;
        }
        // Bounds are relative to the parent, hence the conversion from the parent; for example,
        // bounds (10,20) 100x30 with 3 colors give a top strip at (7,17) sized 106x3 and a left
        // strip at (7,20) sized 3x30.
        Rectangle r = SwingUtilities.convertRectangle(i_component.getParent(), i_component.getBounds(), m_layeredPane);
        m_drawers[SIDE_TOP].setBounds(r.x - t, r.y - t, r.width + 2 * t, t);
        m_drawers[SIDE_BOTTOM].setBounds(r.x - t, r.y + r.height, r.width + 2 * t, t);
        m_drawers[SIDE_LEFT].setBounds(r.x - t, r.y, t, r.height);
        m_drawers[SIDE_RIGHT].setBounds(r.x + r.width, r.y, t, r.height);
        // Repainting is needed because the colors may have changed while bounds and visibility
        // stayed the same.
        for (Drawer d : m_drawers)
        {
            d.setVisible(true);
            d.repaint();
        }
    }

    public void hideFocus()
    {
        for (Drawer d : m_drawers)
        {
            if (d.isVisible())
            {
                d.setVisible(false);
            }
        }
    }

    /**
     * Removes the strips from the window.
     */
    public void destroy()
    {
        hideFocus();
        if (m_layeredPane != null)
        {
            for (Drawer d : m_drawers)
            {
                m_layeredPane.remove(d);
            }
            m_layeredPane.repaint();
        }
        m_layeredPane = null;
    }

    private static int getThickness()
    {
        Color[] colors = RenderCommentManager.getFocusDrawingColors();
        return colors == null ? 0 : colors.length;
    }

    /**
     * One strip; line i (counted from the component) is painted with focus drawing color i.
     */
    static class Drawer
        extends JComponent
    {
        /**
         * Selects the branch in paintComponent, and any value other than top, bottom or left
         * paints as the right side.
         */
        int i_side;

        Drawer(int i_side)
        {
            this.i_side = i_side;
            setOpaque(false);
            setFocusable(false);
        }

        @Override
        public boolean contains(int i_x, int i_y)
        {
            // mouse events go through to the components below
            return false;
        }

        @Override
        protected void paintComponent(Graphics i_g)
        {
            Color[] colors = RenderCommentManager.getFocusDrawingColors();
            if (colors == null)
            {
                return;
            }
            // Line i lies i pixels from the component edge; with t=3, the top strip paints i=0 at
            // y=2 from x=2 to w-3 and i=2 at y=0 across the full width, so each color forms a
            // closed ring with the side strips.
            int t = colors.length;
            int w = getWidth();
            int h = getHeight();
            for (int i = 0; i < t; i++)
            {
                // A null color leaves its ring transparent but still uses its pixel of thickness.
                if (colors[i] == null)
                {
                    continue;
                }
                i_g.setColor(colors[i]);
                switch (i_side)
                {
                case SIDE_TOP:
                    i_g.fillRect(t - 1 - i, t - 1 - i, w - 2 * (t - 1 - i), 1);
                    break;
                case SIDE_BOTTOM:
                    i_g.fillRect(t - 1 - i, i, w - 2 * (t - 1 - i), 1);
                    break;
                case SIDE_LEFT:
                    i_g.fillRect(t - 1 - i, 0, 1, h);
                    break;
                default:
                    i_g.fillRect(i, 0, 1, h);
                    break;
                }
            }
        }
    }
}
