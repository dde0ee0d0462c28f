package org.daltenia.client.controls.layout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexGridContainer;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.util.log.SysOutMgr;

/**
 * Layout of a grid (FIXGRID): header rows, content rows and footer rows on top of each other, all
 * cells placed into common columns. Column widths come from the grid, else from the cells of the
 * first row (fixed pixels, or negative values as percentage of the width left by the fixed
 * columns); the column sequence decides the order in which the columns are shown. Borders are gaps
 * of border width between the columns and of border height between the rows, painted in the
 * border color.
 */
public class FlexGridLayout extends FlexLayout
{
    /**
     * Width of a column for which neither the grid nor the cell of the first row gave a width.
     */
    static final int DEFAULT_COLUMN_WIDTH = 100;

    int[] m_originalColumnWidths;

    int[] m_originalMinColumnWidths;

    int[] m_columnSequence;

    /**
     * Rendered widths of the last layout, by original column index.
     */
    int[] m_columnWidths;

    int m_numberOfHeaderRows = 0;

    int m_numberOfFooterRows = 0;

    int m_rowHeight = 20;

    int m_borderWidth = 0;

    int m_borderHeight = 0;

    Color m_borderColor;

    String m_rowbgpaint;

    boolean m_showemptyrows = true;

    int m_fixNumberOfContentRows = -1;

    int m_numberOfAvailableContentRows = Integer.MAX_VALUE;

    boolean m_withDynamicWidthSizing = false;

    Dimension m_bufPreferredSize;

    Dimension m_bufLastLayoutedSize;

    /**
     * Areas of the rows shown by the last layout and the width of the grid, for painting.
     */
    List<Rectangle> m_shownRowBounds = new ArrayList<Rectangle>();

    int m_gridWidth = 0;

    int[] m_columnLefts;

    int m_totalWidth = 0;

    boolean m_leftToRight = true;

    JPanel m_rowPainter = new JPanel();

    public FlexGridLayout(String comment)
    {
        super(comment);
    }

    Row createRow(String comment)
    {
        invalidateSizeBuffer();
        return new FlexGridLayoutRow(this, comment);
    }

    public void invalidateSizeBuffer()
    {
        m_bufPreferredSize = null;
        m_bufLastLayoutedSize = null;
    }

    /**
     * The next layoutContainer computes the layout even if the container size did not change.
     */
    public void nextLayoutForced()
    {
        invalidateSizeBuffer();
    }

    public void addComponentToRow(Row row, Component component)
    {
        invalidateSizeBuffer();
        super.addComponentToRow(row, component);
    }

    public void addComponentToRowBefore(Row row, Component component, Component reference)
    {
        invalidateSizeBuffer();
        super.addComponentToRowBefore(row, component, reference);
    }

    public void removeComponentFromRow(Row row, Component component)
    {
        invalidateSizeBuffer();
        super.removeComponentFromRow(row, component);
    }

    public void moveRow(Row row, int toIndex)
    {
        invalidateSizeBuffer();
        super.moveRow(row, toIndex);
    }

    //------------------------------------------------------------------------
    // properties
    //------------------------------------------------------------------------

    public void setOriginalColumnWidths(int[] widths)
    {
        m_originalColumnWidths = widths;
        invalidateSizeBuffer();
    }

    /**
     * The widths as the grid gave them, extended up to the number of columns (see
     * extendColumnWidths).
     */
    public int[] getOriginalColumnWidths()
    {
        return extendColumnWidths(getNumberOfColumns());
    }

    public void setOriginalMinColumnWidths(int[] widths)
    {
        m_originalMinColumnWidths = widths;
        invalidateSizeBuffer();
    }

    /**
     * The minimum widths, extended with 0 up to the number of columns. The array is the one the
     * layout uses, so changes to its entries take effect with the next forced layout.
     */
    public int[] getOriginalMinColumnWidths()
    {
        m_originalMinColumnWidths = extend(m_originalMinColumnWidths, getNumberOfColumns(), 0);
        return m_originalMinColumnWidths;
    }

    /**
     * Display position to original column index; null means the original order.
     */
    public void setColumnSequence(int[] sequence)
    {
        m_columnSequence = sequence;
        invalidateSizeBuffer();
    }

    public int[] getColumnSequence()
    {
        return m_columnSequence;
    }

    public void setNumberOfHeaderRows(int value)
    {
        if (value != m_numberOfHeaderRows)
        {
            m_numberOfHeaderRows = value;
            invalidateSizeBuffer();
        }
    }

    public void setNumberOfFooterRows(int value)
    {
        if (value != m_numberOfFooterRows)
        {
            m_numberOfFooterRows = value;
            invalidateSizeBuffer();
        }
    }

    public void setRowHeight(int value)
    {
        if (value != m_rowHeight)
        {
            m_rowHeight = value;
            invalidateSizeBuffer();
        }
    }

    public void setBorderWidth(int value)
    {
        if (value != m_borderWidth)
        {
            m_borderWidth = value;
            invalidateSizeBuffer();
        }
    }

    public void setBorderHeight(int value)
    {
        if (value != m_borderHeight)
        {
            m_borderHeight = value;
            invalidateSizeBuffer();
        }
    }

    public void setBorderColor(Color value)
    {
        m_borderColor = value;
        if (m_lastLayoutedContainer != null)
        {
            m_lastLayoutedContainer.repaint();
        }
    }

    /**
     * Paint string drawn behind every shown row.
     */
    public void setRowbgpaint(String value)
    {
        m_rowbgpaint = value;
        if (m_lastLayoutedContainer != null)
        {
            m_lastLayoutedContainer.repaint();
        }
    }

    /**
     * false: content rows beyond the number of available content rows are not shown and not
     * counted in the preferred height.
     */
    public void setShowemptyrows(boolean value)
    {
        if (value != m_showemptyrows)
        {
            m_showemptyrows = value;
            invalidateSizeBuffer();
        }
    }

    /**
     * Number of content rows the preferred height is made for (grid without explicit height);
     * negative: all content rows.
     */
    public void setFixNumberOfContentRows(int value)
    {
        if (value != m_fixNumberOfContentRows)
        {
            m_fixNumberOfContentRows = value;
            invalidateSizeBuffer();
        }
    }

    /**
     * Number of content rows (from the top) that hold data.
     */
    public void setNumberOfAvailableContentRows(int value)
    {
        if (value != m_numberOfAvailableContentRows)
        {
            m_numberOfAvailableContentRows = value;
            if (!m_showemptyrows)
            {
                invalidateSizeBuffer();
            }
        }
    }

    /**
     * true: the minimum column widths apply to fixed width columns as well.
     */
    public void setWithDynamicWidthSizing(boolean value)
    {
        if (value != m_withDynamicWidthSizing)
        {
            m_withDynamicWidthSizing = value;
            invalidateSizeBuffer();
        }
    }

    public int getNumberOfColumnsOfFirstRow()
    {
        if (m_rows.size() == 0)
        {
            return 0;
        }
        return m_rows.get(0).getNumberOfComponents();
    }

    /**
     * The number of columns: the number of given widths, or more if the first row has more cells.
     */
    public int getNumberOfColumns()
    {
        int result = getNumberOfColumnsOfFirstRow();
        if (m_originalColumnWidths != null && m_originalColumnWidths.length > result)
        {
            result = m_originalColumnWidths.length;
        }
        return result;
    }

    /**
     * The widths of the last layout by original column index (a copy).
     */
    public int[] getColumnWidths()
    {
        int n = getNumberOfColumns();
        if (m_columnWidths == null || m_columnWidths.length != n)
        {
            int width = m_lastLayoutedContainer != null ? m_lastLayoutedContainer.getWidth() : 0;
            m_columnWidths = calculateColumnWidths(n, width);
        }
        int[] result = new int[m_columnWidths.length];
        System.arraycopy(m_columnWidths, 0, result, 0, result.length);
        return result;
    }

    /**
     * Number of content rows that fit into the container between header and footer rows. Rows that
     * do not exist yet count with the default row height.
     */
    public int calculateNumberOfContentRows(FlexGridContainer container)
    {
        if (container.getHeight() <= 0)
        {
            if (m_fixNumberOfContentRows >= 0)
            {
                return m_fixNumberOfContentRows;
            }
            return getContentRows().size();
        }
        int available = container.getHeight() - m_borderHeight - calculateHeight(getHeaderRows())
                - calculateHeight(getFooterRows());
        List<FlexGridLayoutRow> contentRows = getContentRows();
        int result = 0;
        int used = 0;
        while (true)
        {
            int height = result < contentRows.size() ? contentRows.get(result).getRowHeight(m_rowHeight) : m_rowHeight;
            if (used + height + m_borderHeight > available || height + m_borderHeight <= 0)
            {
                break;
            }
            used += height + m_borderHeight;
            result++;
        }
        return result;
    }

    //------------------------------------------------------------------------
    // layout
    //------------------------------------------------------------------------

    public void layoutContainer(Container parent)
    {
        if (parent == null)
        {
            return;
        }
        super.layoutContainer(parent);
        if (FlexUtil.USE_BUFFER && m_bufLastLayoutedSize != null
                && m_bufLastLayoutedSize.width == parent.getWidth()
                && m_bufLastLayoutedSize.height == parent.getHeight())
        {
            return;
        }
        m_bufLastLayoutedSize = new Dimension(parent.getWidth(), parent.getHeight());
        if (SysOutMgr.ON)
        {
            SysOutMgr.println("LAYOUTING GRID: " + m_comment + "  /" + parent.getWidth() + "/" + parent.getHeight());
        }
        RenderCounter.plus();

        int n = getNumberOfColumns();
        m_columnWidths = calculateColumnWidths(n, parent.getWidth());
        int[] order = calculateDisplayOrder(n);
        int[] positions = new int[n];
        m_columnLefts = new int[n];
        int x = m_borderWidth;
        for (int p = 0; p < n; p++)
        {
            positions[order[p]] = p;
            m_columnLefts[order[p]] = x;
            x += m_columnWidths[order[p]] + m_borderWidth;
        }
        m_gridWidth = x;
        int totalWidth = Math.max(x, parent.getWidth());
        boolean ltr = parent.getComponentOrientation().isLeftToRight();
        m_totalWidth = totalWidth;
        m_leftToRight = ltr;

        m_shownRowBounds.clear();
        List<FlexGridLayoutRow> headerRows = getHeaderRows();
        List<FlexGridLayoutRow> contentRows = getContentRows();
        List<FlexGridLayoutRow> footerRows = getFooterRows();
        int footerHeight = calculateHeight(footerRows);
        int y = m_borderHeight;
        for (FlexGridLayoutRow row : headerRows)
        {
            int height = row.getRowHeight(m_rowHeight);
            layoutRow(row, y, height, order, positions, totalWidth, ltr);
            y += height + m_borderHeight;
        }
        // content rows: shown while they fit above the footer rows (and hold data, unless empty
        // rows are shown); the others are collapsed to height 0
        int contentLimit = parent.getHeight() - footerHeight;
        boolean fits = true;
        for (int i = 0; i < contentRows.size(); i++)
        {
            FlexGridLayoutRow row = contentRows.get(i);
            int height = row.getRowHeight(m_rowHeight);
            fits = fits && y + height + m_borderHeight <= contentLimit;
            boolean shown = (m_showemptyrows || i < m_numberOfAvailableContentRows)
                    && fits;
            if (shown)
            {
                layoutRow(row, y, height, order, positions, totalWidth, ltr);
                y += height + m_borderHeight;
            }
            else
            {
                layoutRow(row, y, 0, order, positions, totalWidth, ltr);
            }
        }
        // footer rows are placed at the bottom of the container
        y = Math.max(y, parent.getHeight() - footerHeight);
        for (FlexGridLayoutRow row : footerRows)
        {
            int height = row.getRowHeight(m_rowHeight);
            layoutRow(row, y, height, order, positions, totalWidth, ltr);
            y += height + m_borderHeight;
        }
        parent.repaint();
    }

    /**
     * Places the cells of one row; a cell covers its colspan columns (in display order, starting
     * with the display position of its first original column).
     */
    private void layoutRow(FlexGridLayoutRow row, int top, int height, int[] order, int[] positions,
            int totalWidth, boolean ltr)
    {
        int n = order.length;
        int column = 0;
        for (int i = 0; i < row.getNumberOfComponents(); i++)
        {
            Component component = row.getComponentAtIndex(i);
            int span = row.getColspan(component);
            int x = 0;
            int width = 0;
            if (column < n)
            {
                int p = positions[column];
                x = m_columnLefts[column];
                for (int s = 0; s < span && p + s < n; s++)
                {
                    width += m_columnWidths[order[p + s]];
                    if (s > 0)
                    {
                        width += m_borderWidth;
                    }
                }
            }
            column += span;
            if (!ltr)
            {
                x = totalWidth - x - width;
            }
            component.setBounds(x, top, width, height);
            if (component instanceof FlexContainer)
            {
                ((FlexContainer) component).getLayout().layoutContainer((FlexContainer) component);
            }
            else if (component instanceof IWrapFlexContainer)
            {
                FlexContainer[] fcs = ((IWrapFlexContainer) component).getFlexContainers();
                for (int f = 0; f < fcs.length; f++)
                {
                    fcs[f].getLayout().layoutContainer(fcs[f]);
                }
                component.validate();
            }
        }
        if (height > 0)
        {
            m_shownRowBounds.add(new Rectangle(ltr ? 0 : totalWidth - m_gridWidth, top, m_gridWidth, height));
        }
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return preferredLayoutSize(parent);
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        if (FlexUtil.USE_BUFFER && m_bufPreferredSize != null)
        {
            return new Dimension(m_bufPreferredSize);
        }
        RenderCounter.plus();
        int n = getNumberOfColumns();
        // percentage columns count with their minimum width
        int[] widths = calculateColumnWidths(n, 0);
        int width = m_borderWidth;
        for (int i = 0; i < n; i++)
        {
            width += widths[i] + m_borderWidth;
        }
        Dimension result = new Dimension(width, calculatePreferredHeight());
        if (m_preferredSize != null)
        {
            if (m_preferredSize.width >= 0)
            {
                result.width = m_preferredSize.width;
            }
            if (m_preferredSize.height >= 0)
            {
                result.height = m_preferredSize.height;
            }
        }
        m_bufPreferredSize = new Dimension(result);
        return result;
    }

    public void removeLayoutComponent(Component comp)
    {
        // the components are held by the rows
    }

    /**
     * Paints the row background and the borders between the cells of the rows shown by the last
     * layout.
     */
    public void paintGrid(Graphics2D g, IImageLoader imageLoader)
    {
        for (Rectangle r : m_shownRowBounds)
        {
            if (m_rowbgpaint != null)
            {
                Graphics2D g2 = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
                m_rowPainter.setSize(r.width, r.height);
                BackgroundPainter.paintBackground(m_rowPainter, g2, imageLoader, null, m_rowbgpaint, null);
                g2.dispose();
            }
            if (m_borderColor != null)
            {
                g.setColor(m_borderColor);
                g.fillRect(r.x, r.y - m_borderHeight, r.width, m_borderHeight);
                g.fillRect(r.x, r.y + r.height, r.width, m_borderHeight);
                if (m_columnLefts != null && m_borderWidth > 0)
                {
                    // the gap left of each column and the one right of the grid (mirrored for
                    // right-to-left)
                    for (int i = 0; i <= m_columnLefts.length; i++)
                    {
                        int x = i < m_columnLefts.length ? m_columnLefts[i] - m_borderWidth : m_gridWidth - m_borderWidth;
                        if (!m_leftToRight)
                        {
                            x = m_totalWidth - x - m_borderWidth;
                        }
                        g.fillRect(x, r.y, m_borderWidth, r.height);
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------

    private int calculatePreferredHeight()
    {
        List<FlexGridLayoutRow> contentRows = getContentRows();
        int count = m_fixNumberOfContentRows >= 0 ? m_fixNumberOfContentRows : contentRows.size();
        if (!m_showemptyrows && m_numberOfAvailableContentRows < count)
        {
            count = Math.max(0, m_numberOfAvailableContentRows);
        }
        int height = m_borderHeight + calculateHeight(getHeaderRows()) + calculateHeight(getFooterRows());
        for (int i = 0; i < count; i++)
        {
            height += (i < contentRows.size() ? contentRows.get(i).getRowHeight(m_rowHeight) : m_rowHeight)
                    + m_borderHeight;
        }
        return height;
    }

    private int calculateHeight(List<FlexGridLayoutRow> rows)
    {
        int result = 0;
        for (FlexGridLayoutRow row : rows)
        {
            result += row.getRowHeight(m_rowHeight) + m_borderHeight;
        }
        return result;
    }

    private List<FlexGridLayoutRow> getGridRows()
    {
        List<FlexGridLayoutRow> result = new ArrayList<FlexGridLayoutRow>();
        for (Row row : m_rows)
        {
            if (row instanceof FlexGridLayoutRow)
            {
                result.add((FlexGridLayoutRow) row);
            }
        }
        return result;
    }

    private List<FlexGridLayoutRow> getHeaderRows()
    {
        List<FlexGridLayoutRow> rows = getGridRows();
        return rows.subList(0, Math.min(m_numberOfHeaderRows, rows.size()));
    }

    private List<FlexGridLayoutRow> getFooterRows()
    {
        List<FlexGridLayoutRow> rows = getGridRows();
        int from = Math.max(Math.min(m_numberOfHeaderRows, rows.size()), rows.size() - m_numberOfFooterRows);
        return rows.subList(from, rows.size());
    }

    private List<FlexGridLayoutRow> getContentRows()
    {
        List<FlexGridLayoutRow> rows = getGridRows();
        int from = Math.min(m_numberOfHeaderRows, rows.size());
        int to = Math.max(from, rows.size() - m_numberOfFooterRows);
        return rows.subList(from, to);
    }

    /**
     * Widths by original column index. Fixed widths are taken as given (at least the minimum width
     * with dynamic width sizing); percentage widths (negative) share what the fixed columns and
     * borders leave of the available width, but never get less than their minimum width.
     */
    private int[] calculateColumnWidths(int n, int availableWidth)
    {
        int[] given = extendColumnWidths(n);
        int[] mins = extend(m_originalMinColumnWidths, n, 0);
        int[] result = new int[n];
        int remaining = availableWidth - (n + 1) * m_borderWidth;
        int totalPerc = 0;
        int lastPerc = -1;
        for (int i = 0; i < n; i++)
        {
            if (given[i] >= 0)
            {
                result[i] = m_withDynamicWidthSizing ? Math.max(given[i], mins[i]) : given[i];
                remaining -= result[i];
            }
            else
            {
                totalPerc += -1 * given[i];
                lastPerc = i;
            }
        }
        if (remaining < 0)
        {
            remaining = 0;
        }
        float factor = totalPerc > 100 ? 100f / totalPerc : 1f;
        int left = remaining;
        for (int i = 0; i < n; i++)
        {
            if (given[i] < 0)
            {
                int width = Math.round(remaining * (-1 * given[i]) * factor / 100f);
                if (i == lastPerc && totalPerc >= 100)
                {
                    width = left;
                }
                if (width > left)
                {
                    width = left;
                }
                left -= width;
                result[i] = Math.max(width, mins[i]);
            }
        }
        return result;
    }

    /**
     * Original column index for each display position: the valid entries of the column sequence,
     * followed by the columns it does not name.
     */
    private int[] calculateDisplayOrder(int n)
    {
        int[] result = new int[n];
        boolean[] used = new boolean[n];
        int p = 0;
        if (m_columnSequence != null)
        {
            for (int i = 0; i < m_columnSequence.length && p < n; i++)
            {
                int index = m_columnSequence[i];
                if (index >= 0 && index < n && !used[index])
                {
                    used[index] = true;
                    result[p++] = index;
                }
            }
        }
        for (int i = 0; i < n; i++)
        {
            if (!used[i])
            {
                result[p++] = i;
            }
        }
        return result;
    }

    /**
     * The widths the grid gave, extended up to n columns with the widths that the cells of the
     * first row (the header labels) give, or with the default width.
     */
    private int[] extendColumnWidths(int n)
    {
        int[] result = extend(m_originalColumnWidths, n, DEFAULT_COLUMN_WIDTH);
        int given = m_originalColumnWidths != null ? m_originalColumnWidths.length : 0;
        for (int i = given; i < getNumberOfColumnsOfFirstRow(); i++)
        {
            FlexGridLayoutRow row = (FlexGridLayoutRow) m_rows.get(0);
            result[i] = row.getWidth(row.getComponentAtIndex(i), DEFAULT_COLUMN_WIDTH);
        }
        return result;
    }

    private static int[] extend(int[] values, int length, int defaultValue)
    {
        if (values != null && values.length >= length)
        {
            return values;
        }
        int[] result = new int[length];
        for (int i = 0; i < length; i++)
        {
            result[i] = (values != null && i < values.length) ? values[i] : defaultValue;
        }
        return result;
    }
}
