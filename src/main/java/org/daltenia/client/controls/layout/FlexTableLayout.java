/*
 * Stacks rows vertically inside a container and gives each row a height from its preferred size. A
 * height of zero or more is fixed, a negative value is a percentage of the space left after the
 * fixed rows, and -999 takes an equal share of whatever percentage is left. The minimum size and
 * the last laid-out container size are cached; every setter and row or component change calls
 * invalidateSizeBuffer so the next layout or size query recomputes. Rows are the Row objects in
 * the inherited m_rows list, kept in top-to-bottom order.
 */
package org.daltenia.client.controls.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.Iterator;

import org.daltenia.client.controls.impl.IRelayoutListener;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.log.SysOutMgr;

/**
 * The flex table layout supports a flexible sizing of components
 */
public class FlexTableLayout extends FlexLayout implements LayoutManager, IRelayoutListener, ILayoutLog
{
    Dimension m_bufPreferredSize;

    Dimension m_bufMinimumSize;

    /**
     * When buffering is on, a layoutContainer call with the same container width and height as
     * this value returns without laying out again.
     */
    Dimension m_bufLastLayoutedSize;

    int m_paddingTop = 0;

    int m_paddingBottom = 0;

    int m_paddingLeft = 0;

    int m_paddingRight = 0;

    /**
     * Gap between consecutive rows; it is added after each row, and n rows reserve n-1 gaps in the
     * height calculations.
     */
    int m_rowdistance = 0;

    public FlexTableLayout(String comment)
    {
        super(comment);
    }

    /**
     * Counts components across rows in row order; with rows holding 3 and 2 components, index 4
     * gives the second row's component at position 1. An index past the last component logs and
     * returns null.
     */
    public Component getComponentInOrder(int index)
    {
        int counter = 0;
        for (Row row : m_rows)
        {
            int numberOfRowComponents = row.getNumberOfComponents();
            if ((counter + numberOfRowComponents) > index)
            {
                return (Component) row.getComponents().get(index - counter);
            }
            counter += numberOfRowComponents;
        }
        new Throwable();
        CLog.L.log(CLog.LL_INF,
                "Problem finding component: " + getClass().getSimpleName() + "/" + index);
        return null;
    }

    /**
     * Invalidates before the row exists, because the new row changes the cached sizes.
     */
    Row createRow(String comment)
    {
        invalidateSizeBuffer();
        return new FlexTableLayoutRow(this, comment);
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

    /**
     * The distance row is appended at the end and takes part in the height sums like any other
     * row.
     */
    public RowDistance addRowDistance(int height, String comment)
    {
        RowDistance result = new RowDistance(this, height, comment);
        m_rows.add(result);
        invalidateSizeBuffer();
        return result;
    }

    public void removeRowDistance(RowDistance distance)
    {
        invalidateSizeBuffer();
        m_rows.remove(distance);
    }

    /**
     * Unlike FlexLayout.moveRow, no index check is done here; toIndex is an index into the list
     * after the distance row has been removed.
     */
    public void moveRowDistance(RowDistance distance, int toIndex)
    {
        invalidateSizeBuffer();
        m_rows.remove(distance);
        m_rows.add(toIndex, distance);
    }

    public void setPaddingBottom(int paddingBottom)
    {
        invalidateSizeBuffer();
        m_paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft)
    {
        invalidateSizeBuffer();
        m_paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight)
    {
        invalidateSizeBuffer();
        m_paddingRight = paddingRight;
    }

    public void setPaddingTop(int paddingTop)
    {
        invalidateSizeBuffer();
        m_paddingTop = paddingTop;
    }

    /**
     * Clearing the last laid-out size makes the next layoutContainer run in full even if the
     * container size is unchanged.
     */
    public void invalidateSizeBuffer()
    {
        m_bufMinimumSize = null;
        m_bufPreferredSize = null;
        m_bufLastLayoutedSize = null;
    }

    public void setRowdistance(int rowdistance)
    {
        invalidateSizeBuffer();
        m_rowdistance = rowdistance;
    }

    public int getPaddingTop()
    {
        return m_paddingTop;
    }

    public int getPaddingBottom()
    {
        return m_paddingBottom;
    }

    public int getPaddingLeft()
    {
        return m_paddingLeft;
    }

    public int getPaddingRight()
    {
        return m_paddingRight;
    }

    public void addLayoutComponent(String name, Component comp)
    {
        // no implementation needed as references to the components are stored in the rows
    }

    /**
     * A null parent, for example from relayout() before any layout, is ignored.
     */
    public void layoutContainer(Container parent)
    {
        if (parent == null)
        {
            return;
        }
        if (SysOutMgr.ON)
        {
            SysOutMgr.println("LAYOUTING CONTAINER: " + m_comment + "  /" + parent.getWidth() + "/"
                    + parent.getHeight());
        }
        // Stores the parent before the buffer check, so relayout() still targets this container
        // even when this call returns early.
        super.layoutContainer(parent);

        // nothing to do if the container size did not change since the last layout
        if (FlexUtil.USE_BUFFER && m_bufLastLayoutedSize != null
                && m_bufLastLayoutedSize.width == parent.getWidth()
                && m_bufLastLayoutedSize.height == parent.getHeight())
        {
            return;
        }
        // Records the size before computing, so a second call at the same size returns at the
        // check above.
        m_bufLastLayoutedSize = new Dimension(parent.getWidth(), parent.getHeight());

        int maxWidth = 0;

        // The height left for rows after the top and bottom padding and all row gaps; for example
        // 500 - 10 - 10 - 3 * 5 = 465 for four rows with gap 5.
        int availableHeight =
                parent.getHeight() - m_paddingTop - m_paddingBottom - calculateWholeRowDistance();
        int remainingHeight = availableHeight;
        // remainingPercHeight is the base the percentages refer to. remainingHeight is what can
        // still be handed out above the rows' minimum heights.
        int remainingPercHeight = availableHeight; // final height - heights of rows with fixed height
        int totalPercentage = 0;
        int rows999Replace = 0;
        float heightPercentageFactor = 1.0f;

        {
            // get total percentages and number of rows with "999" (with them we have a proportionate height)
            Iterator iter = m_rows.iterator();
            int rows999Counter = 0;
            while (iter.hasNext())
            {
                FlexTableLayoutRow row = (FlexTableLayoutRow) iter.next();
                Dimension prefDim = row.getPreferredSize();
                if (prefDim.height < 0 && prefDim.height != -999) // percentage, but not "999"
                {
                    totalPercentage += -1 * prefDim.height; // since percentage semantics are negative, using -1 * allows us to just sum up percentage here
                }
                else if (prefDim.height == -999)
                {
                    rows999Counter++;
                }
            }

            // Example: rows of -30, -999 and -999 give (100 - 30) / 2 = 35, so each -999 row acts
            // as -35 and the total becomes 100. If the percentages already reach 100,
            // rows999Replace stays 0 and -999 rows are treated as fixed rows of height 0.
            if (totalPercentage < 100 && rows999Counter > 0)
            {
                rows999Replace = (100 - totalPercentage) / rows999Counter;
                totalPercentage += rows999Replace * rows999Counter;
                rows999Replace = -1 * rows999Replace;
            }
            // Example: rows of -60 and -60 total 120, so the factor is 100 / 120 and each row is
            // scaled to round(-60 * 0.833) = -50.
            if (totalPercentage > 100.0f)
            {
                heightPercentageFactor =
                        100.0f / totalPercentage;
            }

            // determine width and distribute the given heights
            iter = m_rows.iterator();
            while (iter.hasNext())
            {
                FlexTableLayoutRow row = (FlexTableLayoutRow) iter.next();
                Dimension minDim = row.getMinimumSize();
                Dimension prefDim = row.getPreferredSize();
                if (prefDim.height == -999) // proportionate height
                {
                    prefDim = new Dimension(prefDim.width, rows999Replace);
                }
                // The layout width is the widest row minimum, raised to the container width
                // further below.
                int rowWidth = minDim.width;
                if (rowWidth > maxWidth)
                {
                    maxWidth = rowWidth;
                }
                if (prefDim.height >= 0) // row of given height
                {
                    remainingHeight -= prefDim.height;
                    remainingPercHeight -= prefDim.height;
                }
                else
                // subtract minimum height of non-fixed-size rows from height to be distributed
                {
                    // Percentage rows are first given their minimum height, so only the excess
                    // above the minimums is distributed later.
                    remainingHeight -= minDim.height;
                }

            }

        }

        // check remaining height
        if (remainingHeight < 0)
        {
            // Row minimums larger than the available height leave nothing to distribute; rows then
            // get just their minimum and may extend past the container.
            remainingHeight = 0;
        }

        // check if max width is greater than given width
        if (parent.getWidth() > maxWidth)
        {
            maxWidth = parent.getWidth();
        }

        // layout all rows
        {
            int topOffset = m_paddingTop;
            Iterator iter = m_rows.iterator();
            int accumPercentages = 0;
            while (iter.hasNext())
            {
                FlexTableLayoutRow row = (FlexTableLayoutRow) iter.next();
                Dimension minDim = row.getMinimumSize();
                Dimension prefDim = row.getPreferredSize();
                if (prefDim.height == -999) // proportionate height, replaced with dimension
                {
                    prefDim = new Dimension(prefDim.width, rows999Replace);
                }
                int rowHeight = prefDim.height;

                // calculate row height if row is percentage-based
                if (rowHeight < 0) // percentage
                {
                    // the percentages may sum up to more than 100%,
                    // therefore the row's percentage is scaled down in that case
                    accumPercentages += -1 * rowHeight;
                    if (totalPercentage > 100)
                    {
                        rowHeight = Math.round(rowHeight * heightPercentageFactor);
                    }
                    int minHeight = minDim.height;
                    if (accumPercentages < totalPercentage) // we are not yet on last % row
                    {
                        // Integer arithmetic: with remainingPercHeight 400, rowHeight -30 and
                        // minimum 20, the target is 12000 / 100 = 120, so missingHeight is 100 and
                        // the row gets 120. Truncation leftovers end up in the last percentage
                        // row.
                        int missingHeight =
                                (Math.round((-1 * (remainingPercHeight * rowHeight)) / 100))
                                        - minHeight;
                        // The extra height never exceeds what is left, so earlier rows cannot take
                        // space below the later rows' minimums.
                        if (missingHeight > remainingHeight)
                        {
                            missingHeight = remainingHeight;
                        }
                        rowHeight = minHeight;
                        // A target below the minimum leaves the row at its minimum height.
                        if (missingHeight > 0) // we are under minimum -> no minus shall happen
                        {
                            rowHeight += missingHeight;
                            remainingHeight -= missingHeight;
                        }
                    }
                    else
                    // we are on last%-row and have to give all remaining space to the row
                    {
                        // The last percentage row takes all the space still left, so rounding and
                        // the integer split of -999 shares leave no gap at the bottom.
                        int missingHeight = remainingHeight;
                        rowHeight = minHeight;
                        if (missingHeight > 0) // we are under minimum -> no minus shall happen
                        {
                            rowHeight += missingHeight;
                            remainingHeight -= missingHeight;
                        }
                    }
                }
                // layout the row
                row.layoutRow(parent, topOffset, maxWidth, rowHeight);
                // adjust offset
                topOffset += rowHeight;
                // The gap is added after the last row as well, which is harmless because topOffset
                // is not used after the loop.
                topOffset += m_rowdistance;
            }
        }
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        // A copy is returned so callers cannot change the cached value.
        if (FlexUtil.USE_BUFFER && m_bufMinimumSize != null)
        {
            return new Dimension(m_bufMinimumSize.width, m_bufMinimumSize.height);
        }

        RenderCounter.plus();

        int totWidth = 0;
        // Height is the sum of row minimums plus padding and gaps; width is the widest row
        // minimum.
        int totHeight = m_paddingTop + m_paddingBottom + calculateWholeRowDistance();
        Iterator iter = m_rows.iterator();
        while (iter.hasNext())
        {
            FlexTableLayoutRow row = (FlexTableLayoutRow) iter.next();
            Dimension dim = row.getMinimumSize();
            totHeight += dim.height;
            if (totWidth < dim.width)
            {
                totWidth = dim.width;
            }
        }
        Dimension result = new Dimension(totWidth, totHeight);
        // An explicit minimum only raises a dimension, and only where it is zero or more.
        if (m_minimumSize != null)
        {
            if (m_minimumSize.width >= 0)
            {
                if (m_minimumSize.width > result.width)
                {
                    result.width = m_minimumSize.width;
                }
            }
            if (m_minimumSize.height >= 0)
            {
                if (m_minimumSize.height > result.height)
                {
                    result.height = m_minimumSize.height;
                }
            }
        }
        // An explicit preferred size replaces each dimension where it is zero or more, even if it
        // is below the computed or explicit minimum; this value is also what gets cached.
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
        m_bufMinimumSize = new Dimension(result.width, result.height);
        return result;
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        RenderCounter.plus();

        // Without an explicit preferred size, the preferred size equals the minimum size.
        if (m_preferredSize == null)
        {
            return minimumLayoutSize(parent);
        }
        else
        {
            Dimension result = new Dimension(m_preferredSize.width, m_preferredSize.height);
            Dimension min = minimumLayoutSize(parent);
            // An explicit height below the minimum is raised to the minimum, and Integer.MIN_VALUE
            // means the computed minimum is used.
            if ((m_preferredSize.height >= 0 && min.height > m_preferredSize.height)
                    || result.height == Integer.MIN_VALUE)
            {
                result.height = min.height;
            }
            if ((m_preferredSize.width >= 0 && min.width > m_preferredSize.width)
                    || result.width == Integer.MIN_VALUE)
            {
                result.width = min.width;
            }
            return result;
        }
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    /**
     * Clears both this layout's buffers and each row's buffers, so the next size query and layout
     * are recomputed from the components.
     */
    public void relayoutRequired()
    {
        // clear buffer in this and all rows (since components want to get re-laid out)
        invalidateSizeBuffer();
        Iterator iter = m_rows.iterator();
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            row.invalidateSizeBuffer();
        }

    }

    public boolean checkIfOneComponentIsPercentageBased()
    {
        Iterator iterator = m_rows.iterator();
        while (iterator.hasNext())
        {
            Row row = (Row) iterator.next();
            if (row.checkIfOneComponentIsPercentageBased())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gaps only lie between rows: four rows with distance 5 give 15. An empty layout returns 0
     * instead of a negative value.
     */
    private int calculateWholeRowDistance()
    {
        if (m_rows.size() == 0)
        {
            return 0;
        }
        return (m_rows.size() - 1) * m_rowdistance;
    }

}
