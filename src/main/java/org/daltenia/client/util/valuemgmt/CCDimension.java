package org.daltenia.client.util.valuemgmt;

import java.awt.Dimension;

/**
 * Width and height in pixels, e.g. the size of the client area that is passed to the server.
 */
public class CCDimension extends Dimension
{
    public CCDimension(int i_width, int i_height)
    {
        super(i_width, i_height);
    }
}
