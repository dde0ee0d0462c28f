/*
 * Stacks child components in a JLayeredPane that uses no layout manager and stretches each one to
 * the pane's full size. Children get increasing layer numbers as they are registered and are
 * renumbered in child order when moved, so later children lie on top. sizeContent is called after
 * a resize or show, when a child is added or removed, and when flex containers are sized. It skips
 * a child whose size already matches the last pane size it recorded. Without an explicit preferred
 * size, the minimum size comes from the children, and mouse listeners added to the pane are also
 * added to the children present at that moment.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLayeredPane;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.layout.IWrapFlexContainer;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class LAYEREDPANEElement extends PageElementColumn
{
    class MyLayeredPane extends JLayeredPane implements IWrapFlexContainer, IBgpaint, IAlignableInsideRow
    {
        public MyLayeredPane()
        {
            super.setBackground(null);
            super.setOpaque(false);
            // Without a layout manager, children are placed only by sizeContent.
            setLayout(null);

            addComponentListener(new ResizeComponentListener());
        }

        class ResizeComponentListener extends DefaultComponentListener
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                sizeContent();
            }

            @Override
            public void componentShown(ComponentEvent e)
            {
                sizeContent();
            }
        }

        // IWrapFlexContainer implementation
        // =================================
        @Override
        public void sizeWrappedFlexContainers()
        {
            sizeContent();
        }

        /**
         * Collects only direct children that are FlexContainers and returns them in component
         * order.
         */
        @Override
        public FlexContainer[] getFlexContainers()
        {
            List<FlexContainer> fcs = new ArrayList<FlexContainer>();
            for (Component comp : getComponents())
            {
                if (comp instanceof FlexContainer)
                {
                    fcs.add((FlexContainer) comp);
                }
            }
            FlexContainer result[] = new FlexContainer[fcs.size()];
            fcs.toArray(result);
            return result;
        }

        // make sure background and opaque can no longer be changed

        @Override
        public void setBackground(Color value)
        {
        }

        @Override
        public void setOpaque(boolean value)
        {
        }

        // Bgpaint implementation
        String i_bgpaint;

        public void setBgpaint(String value)
        {
            i_bgpaint = value;
            repaint();
        }

        public String getBgpaint()
        {
            return i_bgpaint;
        }

        String i_preBgpaint;

        public void setPreBgpaint(String value)
        {
            i_preBgpaint = value;
            repaint();
        }

        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }

        String i_postBgpaint;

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

        boolean i_drawFocusBorder = true;

        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }

        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        /**
         * The background is painted first so that super.paintComponent draws on top of it.
         */
        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g;
            BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);

            super.paintComponent(g);
        }

        // IAlignableInsideRow implementation
        int m_rowAlignmentY = 0;

        public int getRowAlignmentY()
        {
            return m_rowAlignmentY;
        }

        public void setRowAlignmentY(int value)
        {
            m_rowAlignmentY = value;
        }

        // ensure minimum width and height (if preferred size is not set
        // or set to -1)
        boolean i_preferredSizeExplicitlySet = false;

        /**
         * Without an explicit preferred size, or with a preferred dimension of 1 or negative, that
         * dimension's minimum becomes the largest child minimum. Children with minimums 100x20 and
         * 60x40 give 100x40. cutwidth and cutheight then force 0 and override the other rules.
         */
        @Override
        public Dimension getMinimumSize()
        {
            Dimension result = super.getMinimumSize();
            Dimension prefDim = null;
            if (i_preferredSizeExplicitlySet)
            {
                prefDim = super.getPreferredSize();
            }
            else
            {
                prefDim = new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE);
            }

            if (prefDim.width == 1) prefDim.width = Integer.MIN_VALUE;
            if (prefDim.height == 1) prefDim.height = Integer.MIN_VALUE;

            if (prefDim.height < 0 || prefDim.width < 0)
            {
                // calculate maximum min width and min height (if pref
                // width/height set to -1)
                Dimension maxMinDim = new Dimension(0, 0);
                for (Component comp : getComponents())
                {
                    Dimension dim = comp.getMinimumSize();
                    if (dim.width > maxMinDim.width) maxMinDim.width = dim.width;
                    if (dim.height > maxMinDim.height) maxMinDim.height = dim.height;
                }
                if (prefDim.width < 0) result.width = maxMinDim.width;
                if (prefDim.height < 0) result.height = maxMinDim.height;
            }

            if (m_cutwidth)
            {
                result.width = 0;
            }
            if (m_cutheight)
            {
                result.height = 0;
            }

            return result;
        }

        /**
         * Raises a non-negative preferred dimension to the minimum. Example: preferred 50 and
         * minimum 100 give 100, while -1 stays -1.
         */
        @Override
        public Dimension getPreferredSize()
        {
            Dimension pref = super.getPreferredSize();
            Dimension min = getMinimumSize();
            if (pref.width >= 0 && pref.width < min.width)
            {
                pref.width = min.width;
            }
            if (pref.height >= 0 && pref.height < min.height)
            {
                pref.height = min.height;
            }
            return pref;
        }

        @Override
        public void setPreferredSize(Dimension preferredSize)
        {
            i_preferredSizeExplicitlySet = true;
            super.setPreferredSize(preferredSize);
        }

        // mouse listeners are propagated to the contained components
        @Override
        public synchronized void addMouseListener(MouseListener l)
        {
            super.addMouseListener(l);
            for (Component comp : getComponents())
            {
                comp.addMouseListener(l);
            }
        }

        @Override
        public synchronized void removeMouseListener(MouseListener l)
        {
            super.removeMouseListener(l);
            for (Component comp : getComponents())
            {
                comp.removeMouseListener(l);
            }
        }

    }

    MyLayeredPane m_layeredPane;

    /**
     * Next layer number; registerChild advances it by two and moveChildElement restarts it.
     */
    int m_index = 0;

    boolean m_cutwidth = false;

    public void setCutwidth(String value)
    {
        m_cutwidth = ValueManager.decodeBoolean(value, false);
    }

    public String getCutwidth()
    {
        return "" + m_cutwidth;
    }

    boolean m_cutheight = false;

    public void setCutheight(String value)
    {
        m_cutheight = ValueManager.decodeBoolean(value, false);
    }

    public String getCutheight()
    {
        return "" + m_cutheight;
    }

    class MyComponentListener extends DefaultComponentListener
    {
        @Override
        public void componentResized(ComponentEvent e)
        {
            sizeContent();
        }
    }

    @Override
    public void createComponent()
    {
        m_layeredPane = new MyLayeredPane();
        m_layeredPane.addComponentListener(new MyComponentListener());
    }

    @Override
    public Component getComponent()
    {
        return m_layeredPane;
    }

    /**
     * Counting up before and after setLayer puts the first three children on layers 1, 3 and 5.
     */
    @Override
    public void registerChild(PageElement child)
    {
        super.registerChild(child);
        m_index++;
        m_layeredPane.add(child.getComponent());
        // The component is added before setLayer is called on it.
        m_layeredPane.setLayer(child.getComponent(), m_index++);
        sizeContent();
    }

    @Override
    public void removeChild(PageElement child)
    {
        // A child without a component is only passed to super.
        Component c = child.getComponent();
        if (c != null)
        {
            m_layeredPane.remove(c);
            sizeContent();
        }
        super.removeChild(child);
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        super.moveChildElement(child, toIndex);
        // Renumbers the layers in the new child order as 1, 2, 3 and so on, so the stacking
        // follows the move.
        m_index = 1;
        for (PageElement pe : getChildren())
        {
            Component c = pe.getComponent();
            if (c != null)
            {
                m_layeredPane.setLayer(c, m_index++);
            }
        }
    }

    /**
     * Pane size at the last sizeContent run, starting at Integer.MIN_VALUE so that the first pass
     * resizes every child.
     */
    int m_lastSizedWidth = Integer.MIN_VALUE;

    int m_lastSizedHeight = Integer.MIN_VALUE;

    // every child fills the whole layered pane
    private void sizeContent()
    {
        for (PageElement child : getChildren())
        {
            Component c = child.getComponent();
            if (c != null)
            {
                // A child whose width and height both equal the last recorded pane size is
                // skipped, even when the pane has since changed size.
                if (c.getWidth() == m_lastSizedWidth && c.getHeight() == m_lastSizedHeight) continue;
                CLog.L.log(
                        CLog.LL_INF,
                        "LAYEREDPANE: resizing to " + getWidth() + "/" + getHeight());
                c.setBounds(0, 0, m_layeredPane.getWidth(), m_layeredPane.getHeight());
                // Validating makes the child lay out its own content at the new bounds.
                c.validate();
            }
        }
        // Recorded after the loop, so every child in one pass is compared with the same earlier
        // size.
        m_lastSizedHeight = m_layeredPane.getHeight();
        m_lastSizedWidth = m_layeredPane.getWidth();
    }
}
