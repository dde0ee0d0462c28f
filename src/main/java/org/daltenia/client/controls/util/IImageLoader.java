package org.daltenia.client.controls.util;

import javax.swing.ImageIcon;

/**
 * Loads images by their (webapp relative or special) URL.
 */
public interface IImageLoader
{
    /**
     * Webapp URL without session information.
     */
    public String getWebAppUrlNS();

    public ImageIcon loadImageIcon(String i_url);
}
