/*
 * Lays out a row's controls left to right in columns whose widths are shared with every sibling
 * row in the same parent. The layout manager asks calculateSynchedColumnWidths, which collects
 * each sibling's own per-column widths from its colspan 1 controls, keeps the largest per column,
 * then widens the last spanned column wherever a multi-column control would not fit. The order of
 * m_controls defines the column order, and sibling rows read each other's m_controls and
 * m_colspans directly. addControl and removeControl invalidate all siblings, because a change in
 * one row can change the widths of the others.
 */
package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * Row of controls laid out in columns. The column widths are synchronized with all other
 * ColSynchedRow instances inside the same Swing container: each column gets the widest preferred
 * width that a control of colspan 1 has at this column in any of these rows. A control with a
 * colspan above 1 covers the widths of several columns.
 */
public class ColSynchedRow extends JComponent
{
    /**
     * Order in this list is the left-to-right column order used by every width calculation.
     */
    List<Component> m_controls = new ArrayList<Component>();

    /**
     * Each control in m_controls needs an entry here, because the lookups unbox it without a null
     * check.
     */
    Map<Component, Integer> m_colspans = new HashMap<Component, Integer>();

    class ColSynchedLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            return calculateSize(calculateSynchedColumnWidths());
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container parent)
        {
            int[] widths = calculateSynchedColumnWidths();
            int x = 0;
            int column = 0;
            for (Component control : m_controls)
            {
                int span = m_colspans.get(control).intValue();
                // The width covers all spanned columns, so a colspan 2 control gets the sum of two
                // synchronized widths.
                int width = sumWidths(widths, column, span);
                // Every control takes the full row height, not its own preferred height.
                control.setBounds(x, 0, width, getHeight());
                x += width;
                column += span;
            }
        }
    }

    public ColSynchedRow()
    {
        setLayout(new ColSynchedLayout());
        setOpaque(false);
    }

    public void addControl(Component control, int colspan)
    {
        if (control == null)
            return;
        m_controls.add(control);
        // A colspan below 1 is stored as 1, so each control still advances the column counter by
        // at least one.
        m_colspans.put(control, Integer.valueOf(Math.max(1, colspan)));
        add(control);
        // Sibling rows are invalidated as well, since this control can change their column widths.
        invalidateSynchedRows();
    }

    public void removeControl(Component control)
    {
        // remove returns false for a control not in this row, so such calls change nothing.
        if (control == null || !m_controls.remove(control))
            return;
        m_colspans.remove(control);
        remove(control);
        invalidateSynchedRows();
    }

    /**
     * @return preferred widths of the colspan 1 controls per column of this row
     */
    int[] calculateOwnColumnWidths()
    {
        // The column count is the sum of spans: spans 1, 2, 1 give 4 columns.
        int numberOfColumns = 0;
        for (Component control : m_controls)
            numberOfColumns += m_colspans.get(control).intValue();
        int[] result = new int[numberOfColumns];
        int column = 0;
        for (Component control : m_controls)
        {
            int span = m_colspans.get(control).intValue();
            // Columns covered by a multi-column control stay 0 here; the synchronized pass widens
            // them later.
            if (span == 1)
                result[column] = Math.max(result[column], getControlWidth(control));
            column += span;
        }
        return result;
    }

    /**
     * @return the column widths of all ColSynchedRows within the same container
     */
    int[] calculateSynchedColumnWidths()
    {
        List<ColSynchedRow> rows = findSynchedRows();
        int numberOfColumns = 0;
        List<int[]> allWidths = new ArrayList<int[]>();
        for (ColSynchedRow row : rows)
        {
            int[] widths = row.calculateOwnColumnWidths();
            allWidths.add(widths);
            // Rows may have different column counts; the result is sized for the longest row.
            numberOfColumns = Math.max(numberOfColumns, widths.length);
        }
        int[] result = new int[numberOfColumns];
        for (int[] widths : allWidths)
        {
            for (int i = 0; i < widths.length; i++)
                result[i] = Math.max(result[i], widths[i]);
        }
        // a wide control with colspan widens the last of its columns if the columns are too small
        for (ColSynchedRow row : rows)
        {
            int column = 0;
            for (Component control : row.m_controls)
            {
                int span = row.m_colspans.get(control).intValue();
                // Example: widths [50, 30, 40] and a span 2 control of width 100 at column 1 give
                // 100 - 70 = 30 missing, so column 2 becomes 70; later rows then see the widened
                // column.
                int missing = row.getControlWidth(control) - sumWidths(result, column, span);
                if (span > 1 && missing > 0)
                    result[column + span - 1] += missing;
                column += span;
            }
        }
        return result;
    }

    private Dimension calculateSize(int[] widths)
    {
        int column = 0;
        int width = 0;
        int height = 0;
        for (Component control : m_controls)
        {
            int span = m_colspans.get(control).intValue();
            width += sumWidths(widths, column, span);
            column += span;
            // The larger of preferred and minimum height is used, so a control never gets less
            // than its minimum.
            height = Math.max(height, Math.max(control.getPreferredSize().height, control.getMinimumSize().height));
        }
        return new Dimension(width, height);
    }

    /**
     * Negative (percentage) preferred widths count with the minimum width.
     */
    private int getControlWidth(Component control)
    {
        int width = control.getPreferredSize().width;
        if (width < 0)
            width = control.getMinimumSize().width;
        // A negative minimum width is clamped to 0.
        return Math.max(0, width);
    }

    private static int sumWidths(int[] widths, int from, int span)
    {
        int result = 0;
        // Columns beyond the end of the array add nothing, so a span reaching past the known
        // columns is cut short.
        for (int i = from; i < from + span && i < widths.length; i++)
            result += widths[i];
        return result;
    }

    /**
     * Only direct children of the same parent count as synchronized rows, in the parent's
     * component order; without a parent the row is synchronized only with itself.
     */
    private List<ColSynchedRow> findSynchedRows()
    {
        List<ColSynchedRow> result = new ArrayList<ColSynchedRow>();
        Container parent = getParent();
        if (parent == null)
        {
            result.add(this);
            return result;
        }
        for (Component c : parent.getComponents())
        {
            if (c instanceof ColSynchedRow)
                result.add((ColSynchedRow) c);
        }
        // Covers the case where the parent does not list this row among its components.
        if (!result.contains(this))
            result.add(this);
        return result;
    }

    private void invalidateSynchedRows()
    {
        for (ColSynchedRow row : findSynchedRows())
        {
            row.invalidate();
            row.repaint();
        }
        // Revalidating this row also schedules a new layout of the parent, which picks up the new
        // row sizes.
        revalidate();
    }
}
