package org.daltenia.client.util.valuemgmt;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * Scaling of images according to the client's scale factors.
 */
public class SwingImageUtil
{
    /**
     * @param i_viaImageScaling true: the image factor is applied, false: the size factor
     * @return the icon in the scaled size; the same icon when no scaling is needed
     */
    public static ImageIcon calculateScaledImageIcon(ImageIcon i_icon, boolean i_viaImageScaling)
    {
        if (i_icon == null || i_icon.getIconWidth() <= 0 || i_icon.getIconHeight() <= 0)
        {
            return i_icon;
        }
        float factor = i_viaImageScaling ? Scale.getImageFactor() : Scale.getSizeFactor();
        if (factor == 1.0f)
        {
            return i_icon;
        }
        int width = Math.max(1, Math.round(i_icon.getIconWidth() * factor));
        int height = Math.max(1, Math.round(i_icon.getIconHeight() * factor));
        Image scaled = i_icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
        return new ImageIcon(scaled);
    }
}
