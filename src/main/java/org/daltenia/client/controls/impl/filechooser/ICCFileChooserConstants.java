/*
 * Shared sizes, colors, display modes and image extensions for the file chooser; CCImageLoader
 * uses FILEIMAGE_WIDTH and FILEIMAGE_HEIGHT as its thumbnail size.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.Color;

import org.daltenia.client.util.valuemgmt.ValueManager;

public interface ICCFileChooserConstants
{
    /**
     * Lowercase extensions without the leading dot.
     */
    public static final String[] IMAGE_EXTENSIONS = new String[]
    { "jpg", "jpeg", "png", "gif", "giff", "bmp" };

    public static final int FILEICON_WIDTH = 150;

    public static final int FILEICON_HEIGHT = 150;

    public static final int FILEICON_CONDENSED_WIDTH = 450;

    public static final int FILEICON_CONDENSED_HEIGHT = 18;

    /**
     * Target size of the image previews, smaller than the 150 by 150 icon cell.
     */
    public static final int FILEIMAGE_WIDTH = 140;

    public static final int FILEIMAGE_HEIGHT = 105;

    public static final Color FILECOLOR_SELECTED = ValueManager.decodeColor("#FFFFC0");

    public static final Color FILECOLOR_UNSELECTED = ValueManager.decodeColor("#F0F0F0");

    /**
     * Default and condensed display modes, with condensed cells 450 wide and 18 high.
     */
    public static final int FILEDISPLAYMODE_DEFAULT = 0;

    public static final int FILEDISPLAYMODE_CONDENSED = 1;

}
