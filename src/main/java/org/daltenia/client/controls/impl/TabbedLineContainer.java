/*
 * Places a tab row at the top of the panel and a content container below it, by hand instead of
 * with a layout manager. The setters for the side distances and the row width store their value
 * and then call resizeTitleTabbedLine, which clears the cached sizes of both children before
 * running doLayout again. doLayout gives the content the full width and all the height below the
 * row, and puts the row between the two distances. getPreferredSize and getMinimumSize build their
 * answers from the same distances.
 */
package org.daltenia.client.controls.impl;

import java.awt.Dimension;

import javax.swing.JPanel;

import org.daltenia.client.controls.layout.IWrapFlexContainer;
import org.daltenia.client.page.Page;

/**
 * Tabbed line on top of a content container. Left and right of the tabbed line there is a
 * distance each (pixels, or negative = percentage share of the remaining width; by default both
 * -50, which centers the line). The tabbed line has its natural width unless a width is set
 * (pixels or negative = percentage of the whole width).
 */
public class TabbedLineContainer extends JPanel implements IWrapFlexContainer
{
    TabbedLine m_tabbedLine;
    FlexTableContainer m_contentContainer;
    int m_leftDistanceWidth = -50;
    int m_rightDistanceWidth = -50;
    Integer m_tabbedLineWidth = null;

    public TabbedLineContainer(Page page, String comment)
    {
        // Without a layout manager, the children get their bounds only from doLayout.
        setLayout(null);
        setOpaque(false);
        m_tabbedLine = new TabbedLine(page);
        add(m_tabbedLine);
        m_contentContainer = new FlexTableContainer(page, comment);
        add(m_contentContainer);
    }

    public TabbedLine getTabbedLine()
    {
        return m_tabbedLine;
    }

    public FlexContainer getContentContainer()
    {
        return m_contentContainer;
    }

    public void setLeftDistanceWidth(int value)
    {
        m_leftDistanceWidth = value;
        resizeTitleTabbedLine();
    }

    public void setRightDistanceWidth(int value)
    {
        m_rightDistanceWidth = value;
        resizeTitleTabbedLine();
    }

    /**
     * null: natural width of the tabbed line.
     */
    public void setTabbedLineWidth(Integer value)
    {
        m_tabbedLineWidth = value;
        resizeTitleTabbedLine();
    }

    public void invalidateLayoutSizeBuffer()
    {
        // Both the content's layout and the tab row's parts keep size buffers; they are cleared
        // here so that sizes cached before a change are not reused.
        m_contentContainer.getLayout().invalidateSizeBuffer();
        m_tabbedLine.m_buttonRow.invalidateSizeBuffer();
        m_tabbedLine.m_buttonContainer.getLayout().invalidateSizeBuffer();
    }

    /**
     * Places the tabbed line again (e.g. after its tabs changed their sizes).
     */
    public void resizeTitleTabbedLine()
    {
        // The buffers are cleared before doLayout, which asks the tab row for its preferred size.
        invalidateLayoutSizeBuffer();
        doLayout();
        m_tabbedLine.revalidate();
        repaint();
    }

    public FlexContainer[] getFlexContainers()
    {
        return new FlexContainer[] { m_contentContainer };
    }

    public void sizeWrappedFlexContainers()
    {
        doLayout();
    }

    @Override
    public void doLayout()
    {
        int width = getWidth();
        int lineHeight = m_tabbedLine.getPreferredSize().height;
        int natural = m_tabbedLine.getPreferredSize().width;
        // Example with width 400, natural width 200 and both distances -50: lineWidth is 200,
        // there are no fixed parts, rest is 200, the percentages are 50 and 50, so x = 200 * 50 /
        // 100 = 100 and the row is centered.
        int lineWidth = Math.min(width, natural);
        if (m_tabbedLineWidth != null)
            lineWidth = m_tabbedLineWidth >= 0 ? m_tabbedLineWidth : width * -m_tabbedLineWidth / 100;
        int fixedLeft = Math.max(0, m_leftDistanceWidth);
        int fixedRight = Math.max(0, m_rightDistanceWidth);
        // The row is shrunk so that it and the fixed distances together never exceed the width,
        // and it is clipped at 0 when the fixed distances alone are wider.
        lineWidth = Math.max(0, Math.min(lineWidth, width - fixedLeft - fixedRight));
        int rest = Math.max(0, width - lineWidth - fixedLeft - fixedRight);
        int percLeft = m_leftDistanceWidth < 0 ? -m_leftDistanceWidth : 0;
        int percRight = m_rightDistanceWidth < 0 ? -m_rightDistanceWidth : 0;
        int x = fixedLeft;
        // With no percentage distance, the row sits right after the fixed left distance and all
        // leftover space goes to the right; for example, left 20 and right -50 give x = 20.
        if (percLeft + percRight > 0)
            x += rest * percLeft / (percLeft + percRight);
        if (!getComponentOrientation().isLeftToRight())
            x = width - x - lineWidth;
        m_tabbedLine.setBounds(x, 0, lineWidth, lineHeight);
        m_contentContainer.setBounds(0, lineHeight, width, Math.max(0, getHeight() - lineHeight));
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension natural = calculateSize(m_contentContainer.getPreferredSize(), m_tabbedLine.getPreferredSize().width);
        if (!isPreferredSizeSet())
            return natural;
        // explicitly set axes win (also negative = percentage values); unset ones are natural
        Dimension set = super.getPreferredSize();
        // An axis whose set value is Integer.MIN_VALUE counts as unset and takes the natural
        // value.
        return new Dimension(set.width != Integer.MIN_VALUE ? set.width : natural.width,
                set.height != Integer.MIN_VALUE ? set.height : natural.height);
    }

    @Override
    public Dimension getMinimumSize()
    {
        if (isMinimumSizeSet())
            return super.getMinimumSize();
        return calculateSize(m_contentContainer.getMinimumSize(), m_tabbedLine.getMinimumSize().width);
    }

    private Dimension calculateSize(Dimension content, int lineWidth)
    {
        int lineHeight = m_tabbedLine.getPreferredSize().height;
        lineWidth += Math.max(0, m_leftDistanceWidth) + Math.max(0, m_rightDistanceWidth);
        // A negative content width (a percentage) passes through unchanged; otherwise the width is
        // at least the row width plus the fixed distances, e.g. content 150 wide, row 200 and
        // right distance 10 give 210.
        int width = content.width >= 0 ? Math.max(content.width, lineWidth) : content.width;
        // The row height is added on top of a non-negative content height only.
        int height = content.height >= 0 ? content.height + lineHeight : content.height;
        return new Dimension(width, height);
    }
}
