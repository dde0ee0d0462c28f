package org.daltenia.client.controls.impl;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JEditorPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

import org.daltenia.client.controls.util.IImageLoader;

/**
 * Text pane that wraps its text into its width and reports the resulting height as preferred
 * height. When the width changes, the relayout listener is told, since the needed height changes
 * with it. A height sizing hint (> 0) replaces the computed preferred height. Font and foreground
 * are passed into HTML content once they are set explicitly.
 */
public class WrappedTextPane
    extends JTextPane
{
    protected IImageLoader m_imageLoader;

    IRelayoutListener m_relayoutListener;

    int m_heightSizingHint = -1;

    boolean m_fontIsExplicitlySet = false;

    boolean m_foregroundIsExplicitlySet = false;

    public WrappedTextPane(IImageLoader i_imageLoader)
    {
        m_imageLoader = i_imageLoader;
    }

    public void setRelayoutListener(IRelayoutListener i_listener)
    {
        m_relayoutListener = i_listener;
    }

    public void setHeightSizingHint(int i_value)
    {
        m_heightSizingHint = i_value;
        revalidate();
    }

    public void setFontIsExplicitlySet(boolean i_value)
    {
        m_fontIsExplicitlySet = i_value;
        updateHonorDisplayProperties();
    }

    public void setForegroundIsExplicitlySet(boolean i_value)
    {
        m_foregroundIsExplicitlySet = i_value;
        updateHonorDisplayProperties();
    }

    private void updateHonorDisplayProperties()
    {
        putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.valueOf(m_fontIsExplicitlySet || m_foregroundIsExplicitlySet));
    }

    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension result = super.getPreferredSize();
        if (isPreferredSizeSet())
        {
            return result;
        }
        if (m_heightSizingHint > 0)
        {
            return new Dimension(result.width, m_heightSizingHint);
        }
        int width = getWidth();
        if (width > 0)
        {
            result = new Dimension(result.width, calculateHeightForWidth(width));
        }
        return result;
    }

    /**
     * A given height is not raised to the height of the whole wrapped content (the minimum height
     * of a text pane): what does not fit is cut off.
     */
    @Override
    public Dimension getMinimumSize()
    {
        Dimension result = super.getMinimumSize();
        if (isPreferredSizeSet() && getPreferredSize().height >= 0)
        {
            return new Dimension(result.width, Math.min(result.height, getPreferredSize().height));
        }
        return result;
    }

    /**
     * Height of the wrapped content at the given outer width.
     */
    private int calculateHeightForWidth(int i_width)
    {
        Insets insets = getInsets();
        View root = getUI().getRootView(this);
        float innerWidth = Math.max(1, i_width - insets.left - insets.right);
        root.setSize(innerWidth, Integer.MAX_VALUE);
        return (int) Math.ceil(root.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
    }

    @Override
    public void setBounds(int i_x, int i_y, int i_width, int i_height)
    {
        boolean widthChanged = i_width != getWidth();
        super.setBounds(i_x, i_y, i_width, i_height);
        if (widthChanged && m_heightSizingHint <= 0 && m_relayoutListener != null)
        {
            // the layout is running right now: the new height is requested afterwards
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (m_relayoutListener != null)
                    {
                        m_relayoutListener.relayoutRequired();
                    }
                }
            });
        }
    }
}
