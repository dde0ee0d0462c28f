/*
 * Lays out a FlexTableContainer and a vertical JScrollBar side by side with absolute bounds.
 * MyComponentListener recomputes these bounds each time the panel is shown or resized. Callers set
 * the bar's range, value and visible amount through setters; no listener on the bar is attached
 * here. The size overrides fall back to the flex container for each dimension the panel itself
 * does not set to a positive value.
 */
package org.daltenia.client.controls.impl;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.IImageLoader;

public class SCROLLAREAControl extends JPanel implements IAlignableInsideRow {

    /**
     * Only SCROLLMODE_HIDDEN is treated differently; auto and always lay out the same way here.
     */
    public static int SCROLLMODE_AUTO = 0;

    public static int SCROLLMODE_ALWAYS = 1;

    public static int SCROLLMODE_HIDDEN = 2;

    public class MyComponentListener extends DefaultComponentListener {
        public void componentShown(ComponentEvent e) {
            super.componentShown(e);
            resizeInnerParts();
        }

        public void componentResized(ComponentEvent e) {
            super.componentResized(e);
            resizeInnerParts();
        }

        public void resizeInnerParts() {
            if (m_scrollMode != SCROLLMODE_HIDDEN) {
                // The bar gets its minimum width on the right and the content gets the rest. A
                // 300-wide panel with a 17-wide bar gives content from 0 to 283 and the bar at x
                // 283.
                int sbWdith = m_scrollBar.getMinimumSize().width;
                m_flexContainer.setBounds(0, 0, getWidth() - sbWdith, getHeight());
                m_scrollBar.setBounds(getWidth() - sbWdith, 0, sbWdith, getHeight());
            } else {
                // In hidden mode the content fills the full width; the scroll bar is given an
                // empty area.
                m_flexContainer.setBounds(0, 0, getWidth(), getHeight());
                m_scrollBar.setBounds(0, 0, 0, 0);
            }
            m_this.revalidate();
        }
    }

    /**
     * 
     * Class members
     * 
     **/
    FlexContainer m_flexContainer;

    JScrollBar m_scrollBar;

    SCROLLAREAControl m_this = this;

    int m_scrollMode = SCROLLMODE_AUTO;

    public SCROLLAREAControl(IImageLoader imageLoader, String comment) {

        setLayout(null);
        setOpaque(false);
        // The 0x0 sizes make the size overrides below use the flex container's sizes until a
        // caller sets a positive size.
        setMinimumSize(new Dimension(0, 0));
        setPreferredSize(new Dimension(0, 0));

        m_flexContainer = new FlexTableContainer(imageLoader, comment);
        add(m_flexContainer);

        m_scrollBar = new JScrollBar();
        m_scrollBar.setMinimum(0);
        m_scrollBar.setMaximum(100);
        m_scrollBar.setValue(0);
        // Initial range 0 to 100 with a visible amount of 25.
        m_scrollBar.setVisibleAmount(25);
        add(m_scrollBar);

        addComponentListener(new MyComponentListener());
    }

    public FlexContainer getFlexContainer() {
        return m_flexContainer;
    }

    /**
     * Only stores the mode. It takes effect at the next show or resize, because the bounds are not
     * recomputed here.
     */
    public void setScrollMode(int value) {
        m_scrollMode = value;
    }

    public void setSbMaximum(int value) {
        m_scrollBar.setMaximum(value);
    }

    public void setSbValue(int value) {
        m_scrollBar.setValue(value);
    }

    public void setSbVisibleAmount(int value) {
        m_scrollBar.setVisibleAmount(value);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension dim1 = m_flexContainer.getMinimumSize();
        Dimension dim2 = super.getMinimumSize();

        // Each dimension is chosen on its own. A panel set to (0, 200) with a flex container
        // minimum of (150, 80) gives (150, 200).
        int resultHeight = dim1.height;
        if (dim2.height > 0)
            resultHeight = dim2.height;
        int resultWidth = dim1.width;
        if (dim2.width > 0)
            resultWidth = dim2.width;

        Dimension result = new Dimension(resultWidth, resultHeight);
        return result;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim1 = m_flexContainer.getPreferredSize();
        Dimension dim2 = super.getPreferredSize();

        int resultHeight = dim1.height;
        if (dim2.height > 0)
            resultHeight = dim2.height;
        int resultWidth = dim1.width;
        if (dim2.width > 0)
            resultWidth = dim2.width;

        Dimension result = new Dimension(resultWidth, resultHeight);
        return result;
    }

    public JScrollBar getScrollBar() {
        return m_scrollBar;
    }

    /**
     * 
     * IAlignableInsideRow interface
     * 
     **/
    int m_rowAlignmentY = 0;

    public int getRowAlignmentY() {
        return m_rowAlignmentY;
    }

    public void setRowAlignmentY(int value) {
        m_rowAlignmentY = value;
    }

}
