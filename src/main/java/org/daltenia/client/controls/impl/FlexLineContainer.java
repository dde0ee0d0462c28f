package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.daltenia.client.controls.layout.FlexTableLayout;
import org.daltenia.client.controls.layout.FlexTableLayoutRow;
import org.daltenia.client.controls.layout.FlexUtil;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.valuemgmt.Padding;

/**
 * Flex container that places its line components one after the other and starts a new line when
 * the next component does not fit into the width any more. It fills the width of its row; its
 * height follows the number of lines. When that number changes, the listener is told, so the
 * surrounding layout is computed again.
 */
public class FlexLineContainer extends FlexContainer
{
    public interface IListener
    {
        public void reactOnRelayoutRequired();
    }

    IListener m_listener;

    List<Component> m_lineComponents = new ArrayList<Component>();

    /**
     * Components per line of the current distribution; null: to be computed again.
     */
    List<List<Component>> m_lines = null;

    int m_distributionWidth = -1;

    int m_numberOfLines = -1;

    int m_coldistance = 0;

    public FlexLineContainer(IListener listener, Page page, String comment)
    {
        super(new LineLayout(comment), page, comment);
        ((LineLayout) getLayout()).m_container = this;
        m_listener = listener;
        setPreferredSize(new Dimension(-100, Integer.MIN_VALUE));
    }

    @Override
    public FlexTableLayout getLayout()
    {
        return (FlexTableLayout) super.getLayout();
    }

    public void addLineComponent(Component component)
    {
        m_lineComponents.add(component);
        add(component);
        invalidateDistribution();
    }

    public void removeLineComponent(Component component)
    {
        m_lineComponents.remove(component);
        remove(component);
        invalidateDistribution();
    }

    /**
     * Moves the component to the index (within the line components, after removing it there).
     */
    public void moveLineComponent(Component component, int index)
    {
        m_lineComponents.remove(component);
        if (index > m_lineComponents.size())
        {
            index = m_lineComponents.size();
        }
        if (index < 0)
        {
            index = 0;
        }
        m_lineComponents.add(index, component);
        invalidateDistribution();
    }

    /**
     * Removes all lines and line components.
     */
    public void removeAllRows()
    {
        getLayout().removeAllRows();
        m_lineComponents.clear();
        m_lines = null;
        m_numberOfLines = -1;
        removeAll();
        getLayout().invalidateSizeBuffer();
    }

    public void setPadding(Padding padding)
    {
        getLayout().setPaddingTop(padding == null ? 0 : padding.getTop());
        getLayout().setPaddingBottom(padding == null ? 0 : padding.getBottom());
        getLayout().setPaddingLeft(padding == null ? 0 : padding.getLeft());
        getLayout().setPaddingRight(padding == null ? 0 : padding.getRight());
        invalidateDistribution();
    }

    public void setRowdistance(int value)
    {
        getLayout().setRowdistance(value);
    }

    public void setColdistance(int value)
    {
        m_coldistance = value;
        invalidateDistribution();
    }

    /**
     * Drops the buffered sizes of the layout and its lines; the lines are distributed again, as the
     * sizes of the line components may have changed.
     */
    public void invalidateSizeBuffer()
    {
        m_distributionWidth = -1;
        getLayout().relayoutRequired();
    }

    private void invalidateDistribution()
    {
        m_lines = null;
        getLayout().relayoutRequired();
    }

    /**
     * Distributes the line components to lines for the given width; rebuilds the rows of the layout
     * if the distribution changed. Returns true if the number of lines changed.
     */
    boolean distribute(int width)
    {
        if (m_lines != null && width == m_distributionWidth)
        {
            return false;
        }
        FlexTableLayout layout = getLayout();
        int available = width - layout.getPaddingLeft() - layout.getPaddingRight();
        List<List<Component>> lines = new ArrayList<List<Component>>();
        List<Component> line = new ArrayList<Component>();
        int used = 0;
        for (Component c : m_lineComponents)
        {
            Dimension min = c.getMinimumSize();
            int w = FlexUtil.calcPreferredSize(c, c.getPreferredSize(), min).width;
            if (w < 0)
            {
                w = min.width;
            }
            if (line.size() > 0 && width > 0 && used + m_coldistance + w > available)
            {
                lines.add(line);
                line = new ArrayList<Component>();
                used = 0;
            }
            used += (line.size() > 0 ? m_coldistance : 0) + w;
            line.add(c);
        }
        if (line.size() > 0)
        {
            lines.add(line);
        }
        m_distributionWidth = width;
        if (lines.equals(m_lines))
        {
            return false;
        }
        m_lines = lines;
        layout.removeAllRows();
        for (List<Component> l : lines)
        {
            Row row = layout.addRow("line");
            ((FlexTableLayoutRow) row).setColdistance(m_coldistance);
            for (Component c : l)
            {
                layout.addComponentToRow(row, c);
            }
        }
        layout.relayoutRequired();
        boolean changed = m_numberOfLines >= 0 && m_numberOfLines != lines.size();
        m_numberOfLines = lines.size();
        return changed;
    }

    /**
     * Minimum width: the widest line component; height: the lines for the current width.
     */
    int calculateMinimumWidth()
    {
        int result = 0;
        for (Component c : m_lineComponents)
        {
            Dimension min = c.getMinimumSize();
            int w = FlexUtil.calcPreferredSize(c, c.getPreferredSize(), min).width;
            result = Math.max(result, w < 0 ? min.width : w);
        }
        return result + getLayout().getPaddingLeft() + getLayout().getPaddingRight();
    }

    void notifyRelayoutRequired()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (m_listener != null)
                {
                    m_listener.reactOnRelayoutRequired();
                }
            }
        });
    }

    /**
     * Table layout whose rows are the lines of the container.
     */
    static class LineLayout extends FlexTableLayout
    {
        FlexLineContainer m_container;

        LineLayout(String comment)
        {
            super(comment);
        }

        @Override
        public void layoutContainer(Container parent)
        {
            if (m_container != null && parent == m_container)
            {
                if (m_container.distribute(parent.getWidth()))
                {
                    m_container.notifyRelayoutRequired();
                }
            }
            super.layoutContainer(parent);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent)
        {
            if (m_container != null && parent == m_container)
            {
                m_container.distribute(parent.getWidth());
            }
            Dimension result = super.minimumLayoutSize(parent);
            if (m_container != null)
            {
                result.width = m_container.calculateMinimumWidth();
            }
            return result;
        }
    }
}
