package org.daltenia.client.elements.impl;

/**
 * Tree node support: only the images for opened, closed and end nodes are part of this client.
 * null means: use the look and feel's tree icons.
 */
public class TREENODEElement
{
    static String s_imageTreeOpened = null;
    static String s_imageTreeClosed = null;
    static String s_imageTreeEndNode = null;

    /**
     * Back to the default images (called when a new set of parameters is read).
     */
    public static void init()
    {
        s_imageTreeOpened = null;
        s_imageTreeClosed = null;
        s_imageTreeEndNode = null;
    }

    public static void setIMAGE_TREEOPENED(String value)
    {
        s_imageTreeOpened = value;
    }

    public static void setIMAGE_TREECLOSED(String value)
    {
        s_imageTreeClosed = value;
    }

    public static void setIMAGE_TREEENDNODE(String value)
    {
        s_imageTreeEndNode = value;
    }
}
