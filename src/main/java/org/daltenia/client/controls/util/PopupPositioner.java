package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Finds the position of a popup window of a given size: directly below its calling component
 * (above it if there is no room below), aligned to the caller's leading edge; without a showing
 * caller the popup is centered on the base window. The result is kept inside the screen rectangle.
 */
public class PopupPositioner
{
    public static class LeftTop
    {
        int m_left;

        int m_top;

        public LeftTop(int i_left, int i_top)
        {
            m_left = i_left;
            m_top = i_top;
        }

        public int getLeft()
        {
            return m_left;
        }

        public int getTop()
        {
            return m_top;
        }
    }

    /**
     * Result relative to the base window's screen location.
     */
    public static LeftTop calculateLeftTop(Window i_baseWindow, Rectangle i_screenRect, Component i_caller, int i_width, int i_height)
    {
        Point p = calculateScreenPosition(i_baseWindow, i_screenRect, i_caller, i_width, i_height);
        Point base = new Point(0, 0);
        try
        {
            if (i_baseWindow != null && i_baseWindow.isShowing())
            {
                base = i_baseWindow.getLocationOnScreen();
            }
        }
        catch (Throwable t)
        {
            // base stays 0/0
        }
        return new LeftTop(p.x - base.x, p.y - base.y);
    }

    /**
     * Result in screen coordinates.
     */
    public static LeftTop calculateLeftTop(Window i_baseWindow, Rectangle i_screenRect, int i_width, int i_height, Component i_caller)
    {
        Point p = calculateScreenPosition(i_baseWindow, i_screenRect, i_caller, i_width, i_height);
        return new LeftTop(p.x, p.y);
    }

    private static Point calculateScreenPosition(Window i_baseWindow, Rectangle i_screenRect, Component i_caller, int i_width, int i_height)
    {
        Rectangle screen = i_screenRect;
        if (screen == null)
        {
            screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        int x;
        int y;
        if (i_caller != null && !(i_caller instanceof Window) && i_caller.isShowing())
        {
            Point cp = i_caller.getLocationOnScreen();
            x = ComponentOrientator.isLeftToRight() ? cp.x : cp.x + i_caller.getWidth() - i_width;
            y = cp.y + i_caller.getHeight();
            if (y + i_height > screen.y + screen.height && cp.y - i_height >= screen.y)
            {
                y = cp.y - i_height;
            }
        }
        else if (i_baseWindow != null && i_baseWindow.isShowing())
        {
            Point bp = i_baseWindow.getLocationOnScreen();
            x = bp.x + (i_baseWindow.getWidth() - i_width) / 2;
            y = bp.y + (i_baseWindow.getHeight() - i_height) / 2;
        }
        else
        {
            x = screen.x + (screen.width - i_width) / 2;
            y = screen.y + (screen.height - i_height) / 2;
        }
        // right/bottom first, then left/top, so the top left corner stays on screen
        if (x + i_width > screen.x + screen.width)
        {
            x = screen.x + screen.width - i_width;
        }
        if (y + i_height > screen.y + screen.height)
        {
            y = screen.y + screen.height - i_height;
        }
        if (x < screen.x)
        {
            x = screen.x;
        }
        if (y < screen.y)
        {
            y = screen.y;
        }
        return new Point(x, y);
    }
}
