package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.daltenia.client.controls.layout.FlexGridLayout;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.page.Page;

/**
 * Flex container of a grid (FIXGRID), laid out by a FlexGridLayout. It paints the row background
 * and the cell borders of the layout behind its cells.
 */
public class FlexGridContainer extends FlexContainer
{
    /**
     * While set, getComponents returns the cells row by row in the shown column order (see
     * ComponentFocusTraversalPolicyByContainerOrder).
     */
    static boolean s_specialComponentIndexPhase = false;

    /**
     * Number of element destructions running; while above 0 a removed cell does not trigger a new
     * layout of the grid.
     */
    static int s_justDestroying = 0;

    public static void startSpecialComponentIndexPhase()
    {
        s_specialComponentIndexPhase = true;
    }

    public static void stopSpecialComponentIndexPhase()
    {
        s_specialComponentIndexPhase = false;
    }

    public static void startJustDestroying()
    {
        s_justDestroying++;
    }

    public static void stopJustDestroying()
    {
        if (s_justDestroying > 0)
        {
            s_justDestroying--;
        }
    }

    Page m_page;

    boolean m_relayoutPending = false;

    public FlexGridContainer(Page page, String comment)
    {
        super(new FlexGridLayout(comment), page, comment);
        m_page = page;
    }

    @Override
    public FlexGridLayout getLayout()
    {
        return (FlexGridLayout) super.getLayout();
    }

    /**
     * Outside of element destruction the grid is laid out again (once, after the current event),
     * so the other cells take the place of the removed ones.
     */
    @Override
    public void removeComponent(Row row, Component component)
    {
        super.removeComponent(row, component);
        if (s_justDestroying == 0 && !m_relayoutPending)
        {
            m_relayoutPending = true;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    m_relayoutPending = false;
                    getLayout().nextLayoutForced();
                    getLayout().relayout();
                }
            });
        }
    }

    @Override
    public Component[] getComponents()
    {
        if (!s_specialComponentIndexPhase || getLayout() == null)
        {
            return super.getComponents();
        }
        // rows whose cells match the columns one to one follow the column sequence
        int[] sequence = getLayout().getColumnSequence();
        List<Row> rows = new ArrayList<Row>();
        for (Row row : getLayout().getRows())
        {
            rows.add(row);
        }
        Component[] ordered = getComponentsInRowOrder(rows);
        if (sequence == null)
        {
            return ordered;
        }
        Set<Component> result = new LinkedHashSet<Component>();
        for (Row row : rows)
        {
            int n = row.getNumberOfComponents();
            boolean bySequence = n == sequence.length;
            for (int i = 0; i < n; i++)
            {
                int index = bySequence ? sequence[i] : i;
                if (index < 0 || index >= n)
                {
                    index = i;
                }
                Component c = row.getComponentAtIndex(index);
                if (c.getParent() == this)
                {
                    result.add(c);
                }
            }
        }
        for (Component c : ordered)
        {
            result.add(c);
        }
        return result.toArray(new Component[result.size()]);
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        getLayout().paintGrid((Graphics2D) g, m_page);
    }
}
