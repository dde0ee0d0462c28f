package org.daltenia.client.controls.impl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultAdjustmentListener;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.DefaultMouseWheelListener;
import org.daltenia.client.elements.impl.util.ServerSideScrollingAreaScrollListener;
import org.daltenia.client.lookandfeel.ShadedScrollBarUI;
import org.daltenia.client.page.Page;

/**
 * Scrolling area of a grid. Vertically only the rows the server sent are shown: the vertical
 * scroll bar just reflects the server's position (maximum, visible amount, value) and passes
 * the user's moves to the registered listeners, which ask the server for other rows.
 * Horizontally the content scrolls inside a scroll pane on the client.
 * <p>
 * Vertical scroll modes (CCSwingUtil.SCROLLMODE_*): AUTO keeps the space of the scroll bar and
 * shows the bar only when there are more rows than visible; AUTOWITHRESIZE gives the space to the
 * content while the bar is not needed; ALWAYS / HIDDEN as named. In pane mode there is no
 * scrolling at all.
 */
public class ServerSideScrollingArea extends JPanel
{
    /**
     * Informed when the space for the content changes because the vertical scroll bar appears or
     * disappears.
     */
    public interface IChangeOfControlSizeListener
    {
        void notifyChangeOfControlSize();
    }

    /**
     * Holds the content inside the scroll pane: the content always gets the viewport's height and
     * at least the viewport's width.
     */
    class ContentHolder extends JPanel implements Scrollable
    {
        ContentHolder()
        {
            setLayout(null);
            setOpaque(false);
        }

        @Override
        public void doLayout()
        {
            m_content.setBounds(0, 0, getWidth(), getHeight());
        }

        @Override
        public Dimension getPreferredSize()
        {
            return m_content.getMinimumSize();
        }

        public Dimension getPreferredScrollableViewportSize()
        {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return 16;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return orientation == SwingConstants.HORIZONTAL ? visibleRect.width : visibleRect.height;
        }

        public boolean getScrollableTracksViewportWidth()
        {
            if (m_paneMode || m_scrollPane.getHorizontalScrollBarPolicy() == JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
                return true;
            return getParent().getWidth() >= m_content.getMinimumSize().width;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            return true;
        }
    }

    FlexGridContainer m_content;
    IChangeOfControlSizeListener m_listener;
    JScrollPane m_scrollPane;
    ContentHolder m_holder;
    JScrollBar m_scrollBar;
    List<ServerSideScrollingAreaScrollListener> m_adjustmentListeners = new ArrayList<ServerSideScrollingAreaScrollListener>();

    /**
     * true while the scroll bar is changed by program, so that the listeners are not informed.
     */
    boolean m_settingValues = false;
    int m_verticalScrollMode = CCSwingUtil.SCROLLMODE_AUTO;
    boolean m_paneMode = false;
    boolean m_scrollBarSpaceReserved = true;

    public ServerSideScrollingArea(Page page, FlexGridContainer content, IChangeOfControlSizeListener listener)
    {
        m_content = content;
        m_listener = listener;
        setLayout(null);
        setOpaque(false);
        m_holder = new ContentHolder();
        m_holder.add(content);
        m_scrollPane = new JScrollPane(m_holder);
        m_scrollPane.setBorder(BorderFactory.createEmptyBorder());
        m_scrollPane.setViewportBorder(null);
        m_scrollPane.setOpaque(false);
        m_scrollPane.getViewport().setOpaque(false);
        m_scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // the wheel scrolls rows on the server: the events have to reach the area's listeners
        m_scrollPane.setWheelScrollingEnabled(false);
        m_scrollPane.addMouseWheelListener(new DefaultMouseWheelListener()
        {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                for (MouseWheelListener l : ServerSideScrollingArea.this.getMouseWheelListeners())
                    l.mouseWheelMoved(e);
            }
        });
        add(m_scrollPane);
        m_scrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 1, 0, 1);
        m_scrollBar.addAdjustmentListener(new DefaultAdjustmentListener()
        {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e)
            {
                if (m_settingValues)
                    return;
                for (ServerSideScrollingAreaScrollListener l : new ArrayList<ServerSideScrollingAreaScrollListener>(m_adjustmentListeners))
                    l.adjustmentValueChanged(e);
            }
        });
        add(m_scrollBar);
        m_scrollBar.setVisible(false);
        addComponentListener(new DefaultComponentListener()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                sizeContent();
            }
        });
    }

    @Override
    public void doLayout()
    {
        sizeContent();
    }

    public void addAdjustmentListener(ServerSideScrollingAreaScrollListener listener)
    {
        m_adjustmentListeners.add(listener);
    }

    public JComponent getContent()
    {
        return m_content;
    }

    public JComponent getScrollPane()
    {
        return m_scrollPane;
    }

    public void setScrollbarUI(ShadedScrollBarUI ui)
    {
        m_scrollBar.setUI(ui);
        sizeContent();
    }

    /**
     * Takes over the server's scroll position. While the user drags the bar the thumb stays where
     * the user holds it.
     */
    public void setSbParams(int maximum, int visibleAmount, int value)
    {
        if (visibleAmount < 0)
            visibleAmount = 0;
        if (maximum < visibleAmount)
            maximum = visibleAmount;
        if (m_scrollBar.getValueIsAdjusting())
            value = m_scrollBar.getValue();
        setScrollBarValues(value, visibleAmount, maximum);
    }

    /**
     * Visible amount = number of rows that the client really shows.
     */
    public void updateSbVisibleAmount(int visibleAmount)
    {
        if (visibleAmount < 0)
            visibleAmount = 0;
        setScrollBarValues(m_scrollBar.getValue(), visibleAmount, Math.max(m_scrollBar.getMaximum(), visibleAmount));
    }

    public int getSbVisibleAmount()
    {
        return m_scrollBar.getVisibleAmount();
    }

    public void setVerticalScrollMode(int mode)
    {
        m_verticalScrollMode = mode;
        updateScrollBarVisibility();
    }

    public void setHorizontalScrollMode(int mode)
    {
        if (m_paneMode)
            return;
        m_scrollPane.setHorizontalScrollBarPolicy(CCSwingUtil.SWING_HORIZONTALSCROLLMODES[mode]);
        sizeContent();
    }

    /**
     * No scrolling at all: the content is shown in full size.
     */
    public void switchToPaneMode()
    {
        if (m_paneMode)
            return;
        m_paneMode = true;
        m_scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        updateScrollBarVisibility();
        sizeContent();
    }

    public int getCurrentHorizontalScrollPositionInPixels()
    {
        return m_scrollPane.getHorizontalScrollBar().getValue();
    }

    public void setCurrentHorizontalScrollPositionInPixels(int value)
    {
        m_scrollPane.getHorizontalScrollBar().setValue(value);
    }

    /**
     * Places scroll pane and vertical scroll bar into the current bounds and lays out the content
     * at once.
     */
    public void sizeContent()
    {
        boolean needed = checkIfScrollBarIsNeeded();
        m_scrollBar.setVisible(needed);
        int sbWidth = checkIfScrollBarSpaceIsReserved() ? m_scrollBar.getPreferredSize().width : 0;
        int width = Math.max(0, getWidth() - sbWidth);
        int height = getHeight();
        boolean ltr = getComponentOrientation().isLeftToRight();
        m_scrollPane.setBounds(ltr ? 0 : sbWidth, 0, width, height);
        m_scrollPane.validate();
        // the vertical bar ends above the horizontal one
        int sbHeight = height;
        if (m_scrollPane.getHorizontalScrollBar().isVisible())
            sbHeight -= m_scrollPane.getHorizontalScrollBar().getHeight();
        m_scrollBar.setBounds(ltr ? width : 0, 0, sbWidth, Math.max(0, sbHeight));
        repaint();
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension natural = addScrollBarSizes(m_content.getPreferredSize());
        if (!isPreferredSizeSet())
            return natural;
        // explicitly set axes win (also negative = percentage values); unset ones are natural
        Dimension set = super.getPreferredSize();
        return new Dimension(set.width != Integer.MIN_VALUE ? set.width : natural.width,
                set.height != Integer.MIN_VALUE ? set.height : natural.height);
    }

    @Override
    public Dimension getMinimumSize()
    {
        if (isMinimumSizeSet())
            return super.getMinimumSize();
        Dimension contentMin = m_content.getMinimumSize();
        int width = 0;
        // the content's width only counts when it cannot scroll horizontally
        if (m_paneMode || m_scrollPane.getHorizontalScrollBarPolicy() == JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
            width = contentMin.width;
        // the content's height only counts when the area has no height of its own: the rows that
        // do not fit into a given height are reached with the scroll bar
        int height = contentMin.height;
        if (!m_paneMode && isPreferredSizeSet() && super.getPreferredSize().height != Integer.MIN_VALUE)
            height = 0;
        return addScrollBarSizes(new Dimension(width, height));
    }

    private Dimension addScrollBarSizes(Dimension dim)
    {
        int width = dim.width;
        int height = dim.height;
        if (width >= 0 && checkIfScrollBarSpaceIsReserved())
            width += m_scrollBar.getPreferredSize().width;
        if (height >= 0 && !m_paneMode && m_scrollPane.getHorizontalScrollBarPolicy() == JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS)
            height += m_scrollPane.getHorizontalScrollBar().getPreferredSize().height;
        return new Dimension(width, height);
    }

    private void setScrollBarValues(int value, int visibleAmount, int maximum)
    {
        // the window of rows may reach beyond the data's end: the range then covers it, so that
        // neither value nor visible amount is clamped by the scroll bar's model
        if (value < 0)
            value = 0;
        maximum = Math.max(maximum, value + visibleAmount);
        m_settingValues = true;
        try
        {
            m_scrollBar.setValues(value, visibleAmount, 0, maximum);
            m_scrollBar.setBlockIncrement(Math.max(1, visibleAmount));
        }
        finally
        {
            m_settingValues = false;
        }
        updateScrollBarVisibility();
    }

    private boolean checkIfScrollBarIsNeeded()
    {
        if (m_paneMode || m_verticalScrollMode == CCSwingUtil.SCROLLMODE_HIDDEN)
            return false;
        if (m_verticalScrollMode == CCSwingUtil.SCROLLMODE_ALWAYS)
            return true;
        return m_scrollBar.getMaximum() > m_scrollBar.getVisibleAmount();
    }

    private boolean checkIfScrollBarSpaceIsReserved()
    {
        if (m_paneMode || m_verticalScrollMode == CCSwingUtil.SCROLLMODE_HIDDEN)
            return false;
        if (m_verticalScrollMode == CCSwingUtil.SCROLLMODE_AUTOWITHRESIZE)
            return checkIfScrollBarIsNeeded();
        return true;
    }

    /**
     * Shows/hides the bar; when the content's space changes the listener is informed (later, so
     * that a running layout is finished first).
     */
    private void updateScrollBarVisibility()
    {
        boolean reserved = checkIfScrollBarSpaceIsReserved();
        if (checkIfScrollBarIsNeeded() == m_scrollBar.isVisible() && reserved == m_scrollBarSpaceReserved)
            return;
        boolean spaceChanged = reserved != m_scrollBarSpaceReserved;
        m_scrollBarSpaceReserved = reserved;
        sizeContent();
        if (spaceChanged && m_listener != null)
        {
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    m_listener.notifyChangeOfControlSize();
                }
            });
        }
    }
}
