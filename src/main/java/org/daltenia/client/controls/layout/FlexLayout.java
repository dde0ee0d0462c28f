package org.daltenia.client.controls.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.controls.impl.FlexGridContainer;

/**
 * Base class of row based layouts that support a flexible sizing of components
 */
public abstract class FlexLayout implements LayoutManager, ILayoutLog
{
    /**
     * Rows in top-to-bottom order. Subclasses lay them out in this order.
     */
    protected List<Row> m_rows = new ArrayList<Row>();

    protected Dimension m_preferredSize;

    protected Dimension m_minimumSize;

    protected Container m_lastLayoutedContainer = null;

    String m_comment;

    public FlexLayout(String comment)
    {
        m_comment = comment;
    }

    public void destroy()
    {
        // Afterwards the layout holds no rows and can be refilled with addRow.
        for (Row row : m_rows)
        {
            row.destroy();
        }
        m_rows.clear();
    }

    /**
     * adds a new row to the layout
     * @return the rows object added. it needs to be stored for later configuration
     */
    public Row addRow(String comment)
    {
        Row result = createRow(comment);
        m_rows.add(result);
        return result;
    }

    /**
     * remove a row from the layout
     * @param row the row to be removed
     */
    public void removeRow(Row row)
    {
        m_rows.remove(row);
    }

    /**
     * removes all rows from the layout
     */
    public void removeAllRows()
    {
        m_rows.clear();
    }

    /**
     * moves an existing row to the new location
     * @param row the row to be moved
     * @param toIndex the new index of the row
     */
    public void moveRow(Row row, int toIndex)
    {
        // A row that is not yet in the list is inserted rather than moved. After remove, toIndex
        // may equal the shortened size, which appends the row.
        if (toIndex < 0 || toIndex >= m_rows.size())
        {
            throw new Error("Index is wrong");
        }
        m_rows.remove(row);
        m_rows.add(toIndex, row);
    }

    /**
     * get the list of all rows
     */
    public List<Row> getRows()
    {
        // Returns the live list, not a copy. Changes to it act on the layout directly.
        return m_rows;
    }

    /**
     * Adds a component to a specific row. Components are added in the order of the calls by this method.
     * @param row the row onto which the component shall be added
     * @param component the component that shall be added
     */
    public void addComponentToRow(Row row, Component component)
    {
        row.addComponent(component);
    }

    /**
     * Adds a component to a specific row in front of an existing component.
     * @param row the row onto which the component shall be added
     * @param component the component that shall be added
     * @param reference the component that the new component shall be inserted before
     */
    public void addComponentToRowBefore(Row row, Component component, Component reference)
    {
        row.addComponentBefore(component, reference);
    }

    /**
     * removes a component from a row
     * @param row the row from which the component shall be removed
     * @param component the component that shall be removed
     */
    public void removeComponentFromRow(Row row, Component component)
    {
        row.removeComponent(component);
    }

    public void setPreferredSize(Dimension preferredSize)
    {
        m_preferredSize = preferredSize;
    }

    public void setMinimumSize(Dimension minimumSize)
    {
        m_minimumSize = minimumSize;
    }

    abstract Row createRow(String comment);

    public abstract void invalidateSizeBuffer();

    public int getIndexOfRow(Row row)
    {
        return m_rows.indexOf(row);
    }

    public Dimension getPreferredSizeAsExplicitlySet()
    {
        return m_preferredSize;
    }

    public void addLayoutComponent(String name, Component comp)
    {
        // default does nothing
    }

    public void layoutContainer(Container parent)
    {
        // -> store the container as last layouted container
        m_lastLayoutedContainer = parent;
    }

    /**
     * Lays out a grid container; with forced set, the size buffers are dropped first so the layout
     * is computed even if the container size did not change.
     */
    public void layoutContainer(FlexGridContainer parent, boolean forced)
    {
        if (forced)
        {
            invalidateSizeBuffer();
        }
        layoutContainer((Container) parent);
    }

    public void relayout()
    {
        // Before any layout this passes null. Only the repaint is guarded here, so subclasses must
        // accept null.
        layoutContainer(m_lastLayoutedContainer);
        if (m_lastLayoutedContainer != null)
        {
            m_lastLayoutedContainer.repaint();
        }
    }

    public abstract Dimension minimumLayoutSize(Container parent);

    public abstract Dimension preferredLayoutSize(Container parent);

    public abstract void removeLayoutComponent(Component comp);

    public void setComment(String value)
    {
        m_comment = value;
    }

    public String getComment()
    {
        return m_comment;
    }
}
