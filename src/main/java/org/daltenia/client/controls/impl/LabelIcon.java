/*
 * Keeps the icon given by callers as the untouched source and shows either it or a copy scaled to
 * the inner size; the scaling paths call super.setIcon so the source is never replaced by a scaled
 * copy. setIcon, setBounds and the two switches trigger scaling only while adapting is on.
 */
package org.daltenia.client.controls.impl;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.IImageLoader;

/**
 * Label showing an image. With "adapt image size" the image is scaled to the label's size
 * (keeping its ratio unless switched off) whenever icon or size change; the preferred size stays
 * the size of the original image.
 */
public class LabelIcon
    extends JLabel
{
    public static final int TYPE_IMAGE = 0;

    IImageLoader m_imageLoader;

    int m_type = TYPE_IMAGE;

    ImageIcon m_originalIcon;

    boolean m_adaptImageSize = false;

    boolean m_keepRatio = true;

    public LabelIcon(IImageLoader i_imageLoader)
    {
        this(i_imageLoader, TYPE_IMAGE);
    }

    public LabelIcon(IImageLoader i_imageLoader, int i_type)
    {
        m_imageLoader = i_imageLoader;
        m_type = i_type;
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
    }

    public void setAdaptImageSize(boolean i_value)
    {
        // Returns early so repeated calls do not rescale.
        if (m_adaptImageSize == i_value)
        {
            return;
        }
        m_adaptImageSize = i_value;
        if (m_adaptImageSize)
        {
            adaptImageSize();
        }
        else if (m_originalIcon != null)
        {
            // Switching off shows the source image again.
            super.setIcon(m_originalIcon);
        }
    }

    public void setKeepRatio(boolean i_value)
    {
        m_keepRatio = i_value;
        if (m_adaptImageSize)
        {
            adaptImageSize();
        }
    }

    @Override
    public void setIcon(Icon i_icon)
    {
        // Only ImageIcons can be scaled; any other icon, and null, clears the source and is shown
        // as given.
        m_originalIcon = i_icon instanceof ImageIcon ? (ImageIcon) i_icon : null;
        if (m_originalIcon != null && m_adaptImageSize)
        {
            adaptImageSize();
            return;
        }
        super.setIcon(i_icon);
    }

    /**
     * Scales the original image into the current inner size of the label.
     */
    public void adaptImageSize()
    {
        if (m_originalIcon == null)
        {
            return;
        }
        Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        int height = getHeight() - insets.top - insets.bottom;
        if (width <= 0 || height <= 0)
        {
            // Before the label has an inner size, e.g. 0x0 before layout, the source is shown
            // unscaled.
            super.setIcon(m_originalIcon);
            return;
        }
        ImageIcon scaled;
        if (m_keepRatio)
        {
            scaled = CCSwingUtil.adaptImageSizeKeepingRatio(m_originalIcon, width, height);
        }
        else
        {
            scaled = CCSwingUtil.adaptImageSizeWithoutKeepingRatio(m_originalIcon, width, height);
        }
        super.setIcon(scaled);
    }

    @Override
    public void setBounds(int i_x, int i_y, int i_width, int i_height)
    {
        // Compared before super.setBounds changes getWidth and getHeight; a pure move does not
        // rescale.
        boolean resized = i_width != getWidth() || i_height != getHeight();
        super.setBounds(i_x, i_y, i_width, i_height);
        if (resized && m_adaptImageSize)
        {
            adaptImageSize();
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Uses the source size so layout is not driven by the scaled copy, whose size follows the
        // label; e.g. a 200x100 image with insets of 2 on each side gives 204x104.
        if (!isPreferredSizeSet() && m_adaptImageSize && m_originalIcon != null)
        {
            Insets insets = getInsets();
            return new Dimension(m_originalIcon.getIconWidth() + insets.left + insets.right,
                    m_originalIcon.getIconHeight() + insets.top + insets.bottom);
        }
        return super.getPreferredSize();
    }
}
