package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.daltenia.client.controls.layout.FlexLayout;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.IImageLoader;

/**
 * Swing container that is laid out by a row based FlexLayout. Components are added into rows of
 * the layout; the preferred and minimum sizes are the ones of the layout, so negative (percentage)
 * sizes are passed on to the surrounding layout.
 */
public class FlexContainer extends JComponent implements IBgpaint, IAlignableInsideRow
{
    IImageLoader m_imageLoader;

    String m_comment;

    String m_bgpaint;

    String m_preBgpaint;

    String m_postBgpaint;

    boolean m_defaultShading = false;

    boolean m_drawFocusBorder = true;

    int m_rowAlignmentY = 0;

    protected FlexContainer(FlexLayout layout, IImageLoader imageLoader, String comment)
    {
        m_imageLoader = imageLoader;
        m_comment = comment;
        setLayout(layout);
        setOpaque(false);
        // not focusable by default; the focus goes to the components inside
        setFocusable(false);
    }

    public FlexLayout getLayout()
    {
        return (FlexLayout) super.getLayout();
    }

    /**
     * The layout as an object, for callers that check its type.
     */
    public FlexLayout getFlexTableLayout()
    {
        return getLayout();
    }

    /**
     * Adds a new row at the end of the layout.
     */
    public Row addRow(String comment)
    {
        return getLayout().addRow(comment);
    }

    /**
     * Adds the component to this container and at the end of the given row.
     */
    public void addComponent(Row row, Component component)
    {
        add(component);
        getLayout().addComponentToRow(row, component);
        row.invalidateSizeBuffer();
        getLayout().invalidateSizeBuffer();
    }

    /**
     * Removes the component from the row and from this container.
     */
    public void removeComponent(Row row, Component component)
    {
        getLayout().removeComponentFromRow(row, component);
        remove(component);
        row.invalidateSizeBuffer();
        getLayout().invalidateSizeBuffer();
    }

    public String getComment()
    {
        return m_comment;
    }

    //------------------------------------------------------------------------
    // sizes come from the layout
    //------------------------------------------------------------------------

    @Override
    public void setPreferredSize(Dimension preferredSize)
    {
        getLayout().setPreferredSize(preferredSize);
        getLayout().invalidateSizeBuffer();
    }

    @Override
    public Dimension getPreferredSize()
    {
        return getLayout().preferredLayoutSize(this);
    }

    @Override
    public void setMinimumSize(Dimension minimumSize)
    {
        getLayout().setMinimumSize(minimumSize);
        getLayout().invalidateSizeBuffer();
    }

    @Override
    public Dimension getMinimumSize()
    {
        return getLayout().minimumLayoutSize(this);
    }

    /**
     * The children in the order of the rows (row by row, left to right), followed by children that
     * are in no row. Used while a focus traversal runs in its special component index phase.
     */
    protected Component[] getComponentsInRowOrder(List<Row> rows)
    {
        Component[] children = super.getComponents();
        Set<Component> result = new LinkedHashSet<Component>();
        for (Row row : rows)
        {
            for (int i = 0; i < row.getNumberOfComponents(); i++)
            {
                Component c = row.getComponentAtIndex(i);
                if (c.getParent() == this)
                {
                    result.add(c);
                }
            }
        }
        for (Component c : children)
        {
            result.add(c);
        }
        return result.toArray(new Component[result.size()]);
    }

    //------------------------------------------------------------------------
    // painting
    //------------------------------------------------------------------------

    @Override
    protected void paintComponent(Graphics g)
    {
        if (isOpaque() && getBackground() != null)
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (m_preBgpaint != null || m_bgpaint != null || m_postBgpaint != null)
        {
            BackgroundPainter.paintBackground(this, (Graphics2D) g, m_imageLoader, m_preBgpaint, m_bgpaint, m_postBgpaint);
        }
        super.paintComponent(g);
    }

    //------------------------------------------------------------------------
    // IBgpaint
    //------------------------------------------------------------------------

    public void setBgpaint(String value)
    {
        m_bgpaint = value;
        repaint();
    }

    public String getBgpaint()
    {
        return m_bgpaint;
    }

    public void setPreBgpaint(String value)
    {
        m_preBgpaint = value;
        repaint();
    }

    public String getPreBgpaint()
    {
        return m_preBgpaint;
    }

    public void setPostBgpaint(String value)
    {
        m_postBgpaint = value;
        repaint();
    }

    public String getPostBgpaint()
    {
        return m_postBgpaint;
    }

    public void setDefaultShading(boolean value)
    {
        m_defaultShading = value;
    }

    public boolean checkIfDefaultShading()
    {
        return m_defaultShading;
    }

    public void setDrawFocusBorder(boolean value)
    {
        m_drawFocusBorder = value;
    }

    public boolean checkIfToDrawFocusBorder()
    {
        return m_drawFocusBorder;
    }

    //------------------------------------------------------------------------
    // IAlignableInsideRow
    //------------------------------------------------------------------------

    public int getRowAlignmentY()
    {
        return m_rowAlignmentY;
    }

    public void setRowAlignmentY(int value)
    {
        m_rowAlignmentY = value;
    }
}
