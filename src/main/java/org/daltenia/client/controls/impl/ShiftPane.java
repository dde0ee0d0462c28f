/*
 * Shows one content component through a horizontal window: the pane has no layout manager and
 * places the content at x equal to minus m_contentShift, widened by that shift so its visible part
 * fills the pane. Size getters and setters are forwarded to the content, so the pane is sized as
 * its content. sizeContent runs on every setBounds and setComponentToShow, and moves the shift so
 * that a chosen child lies in view with a 30-pixel margin. shiftBy animates a manual shift in five
 * queued steps, each clamped to the scrollable range.
 */
package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;

public class ShiftPane
    extends JPanel
{

    /**
     * Pixels of content hidden to the left; setContentShift stores it unchecked, and it only
     * affects placement at the next sizeContent.
     */
    int            m_contentShift        = 0;

    Component      m_content;

    /**
     * Child of the content, measured in content coordinates, that sizeContent keeps visible; while
     * null, sizeContent uses the shift unchanged.
     */
    Component      m_componentToShow;

    public ShiftPane(Component content)
    {
        setLayout(null);
        setOpaque(false);
        setFocusable(false);
        m_content = content;
        add(m_content);
    }

    public void setContentShift(int value)
    {
        m_contentShift = value;
    }

    public int getContentShift()
    {
        return m_contentShift;
    }

    public boolean isShiftPossible()
    {
        // Uses the minimum width rather than the current one, because sizeContent widens the
        // content's bounds by the shift.
        int contentWidth = getContentWidth();
        if (contentWidth <= getWidth())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public boolean isShiftableToLeft()
    {
        if (m_contentShift > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isShiftableToRight()
    {
        int contentSize = getContentWidth();
        if (m_contentShift < (contentSize - getWidth()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setComponentToShow(Component componentToShow)
    {
        m_componentToShow = componentToShow;
        sizeContent();
    }

    public Component getComponentToShow()
    {
        return m_componentToShow;
    }

    @Override
    public void setMinimumSize(Dimension minimumSize)
    {
        m_content.setMinimumSize(minimumSize);
    }

    @Override
    public void setPreferredSize(Dimension preferredSize)
    {
        m_content.setPreferredSize(preferredSize);
    }

    @Override
    public Dimension getMinimumSize()
    {
        return m_content.getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize()
    {
        return m_content.getPreferredSize();
    }

    @Override
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        sizeContent();
    }

    public void shiftBy(final int value)
    {
        // Integer division drops the remainder: 12 moves by 2 five times, 10 in total, and any
        // value from -4 to 4 moves nothing.
        final int valueStep = value / 5;
        // The thread only paces the steps 50 ms apart; each step that changes state is handed to
        // CCSwingUtil.invokeLater.
        Thread t = new Thread()
        {
            public void run()
            {
                for (int i = 0; i < 5; i++)
                {
                    CCSwingUtil.invokeLater(new Runnable() {
                        public void run()
                        {
                            shiftByExecute(valueStep);
                        }
                    });
                    try
                    {
                        sleep(50);
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
        };
        t.start();
    }

    private void shiftByExecute(int value)
    {
        m_contentShift = m_contentShift + value;
        int contentWidth = getContentWidth();
        // The upper bound is applied first, so when the content is narrower than the pane and this
        // bound is negative, the check below still ends at 0.
        if (m_contentShift > (contentWidth - getWidth()))
        {
            m_contentShift = contentWidth - getWidth();
        }
        if (m_contentShift < 0)
        {
            m_contentShift = 0;
        }
        // Dropping the target stops sizeContent from pulling the shift back toward it.
        m_componentToShow = null;
        sizeContent();
    }

    private int getContentWidth()
    {
        int contentWidth = m_content.getMinimumSize().width;
        if (m_content instanceof TabbedLine.ButtonFlexTableContainer)
        {
            TabbedLine.ButtonFlexTableContainer mtc = (TabbedLine.ButtonFlexTableContainer) m_content;
            contentWidth = mtc.getMinimumSizeWithoutCutWidth().width;
        }
        return contentWidth;
    }

    private void sizeContent()
    {
        if (m_componentToShow != null)
        {
            int x = m_componentToShow.getX();
            int width = m_componentToShow.getWidth();
            if (x + width > m_contentShift + getWidth())
            {
                // The right edge is past the view, so shift until it ends 30 px inside: pane 300,
                // x 400, width 80 gives 400 - 300 + 80 + 30 = 210.
                m_contentShift = x - getWidth() + width + 30;
            }
            else if (x < m_contentShift + 30)
            {
                // The left edge is within 30 px of the view's left edge, so start the view 30 px
                // before it: x 50 gives 20, clamped to 0 below.
                m_contentShift = x - 30;
                if (ComponentOrientator.isLeftToRight())
                {
                    int contentWidth = m_content.getWidth();
                    if (m_content instanceof IShiftPaneContentSizing)
                    {
                        contentWidth = ((IShiftPaneContentSizing) m_content).getContentWidthInShiftPane();
                    }
                    // In left-to-right, view area beyond the content's right end is taken back:
                    // content 500, pane 300, shift 260 gives 60 and a shift of 200.
                    int remainingWidth = m_contentShift + getWidth() - contentWidth;
                    if (remainingWidth > 0)
                    {
                        m_contentShift = m_contentShift - remainingWidth;
                    }
                }
                if (m_contentShift < 0)
                {
                    m_contentShift = 0;
                }
            }
            // The same right-end limit runs again after either branch, and also when the target
            // was already fully visible.
            if (ComponentOrientator.isLeftToRight())
            {
                int contentWidth = m_content.getWidth();
                if (m_content instanceof IShiftPaneContentSizing)
                {
                    contentWidth = ((IShiftPaneContentSizing) m_content).getContentWidthInShiftPane();
                }
                int remainingWidth = m_contentShift + getWidth() - contentWidth;
                if (remainingWidth > 0)
                {
                    m_contentShift = m_contentShift - remainingWidth;
                }
                if (m_contentShift < 0)
                {
                    m_contentShift = 0;
                }
            }
        }
        m_content.setBounds(-1 * m_contentShift, 0, getWidth() + m_contentShift, getHeight());
    }

    /**
     * Lets the content give the width used for the right-end limit, instead of its bounds width,
     * which sizeContent itself stretches.
     */
    public static interface IShiftPaneContentSizing
    {
        public int getContentWidthInShiftPane();
    }
}
