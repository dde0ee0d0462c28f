package org.daltenia.client.controls.util;

import javax.swing.ImageIcon;

/**
 * Scales images to a target size. A width or height of 0 (or less) means "not given": with one
 * given, the other follows the image ratio; with none given the image stays as it is.
 */
public class ImageSizeAdaptor
{
    public static ImageIcon scaleImage(ImageIcon i_image, int i_width, int i_height, boolean i_keepRatio)
    {
        if (i_image == null)
        {
            return null;
        }
        int iw = i_image.getIconWidth();
        int ih = i_image.getIconHeight();
        if ((i_width <= 0 && i_height <= 0) || iw <= 0 || ih <= 0)
        {
            return i_image;
        }
        int width = i_width;
        int height = i_height;
        if (width <= 0)
        {
            width = Math.max(1, Math.round((float) iw * height / ih));
        }
        if (height <= 0)
        {
            height = Math.max(1, Math.round((float) ih * width / iw));
        }
        if (i_keepRatio)
        {
            return CCSwingUtil.adaptImageSizeKeepingRatio(i_image, width, height);
        }
        return CCSwingUtil.adaptImageSizeWithoutKeepingRatio(i_image, width, height);
    }
}
