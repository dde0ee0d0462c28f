package org.daltenia.client.util.valuemgmt;

/**
 * Inner distances (in screen pixels) on the four sides, as decoded by ValueManager.decodePadding.
 */
public class Padding
{
    int m_top;
    int m_left;
    int m_bottom;
    int m_right;

    public Padding(int i_top, int i_left, int i_bottom, int i_right)
    {
        m_top = i_top;
        m_left = i_left;
        m_bottom = i_bottom;
        m_right = i_right;
    }

    public int getTop()
    {
        return m_top;
    }

    public int getLeft()
    {
        return m_left;
    }

    public int getBottom()
    {
        return m_bottom;
    }

    public int getRight()
    {
        return m_right;
    }
}
