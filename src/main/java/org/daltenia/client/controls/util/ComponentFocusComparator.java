package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.Point;
import java.util.Comparator;

import javax.swing.SwingUtilities;

/**
 * Orders components by their position on screen: top to bottom, then in reading direction (left
 * to right, or right to left in RTL mode). Components that are not showing are compared by their
 * position inside the window as far as it can be computed.
 */
public class ComponentFocusComparator
    implements Comparator<Component>
{
    public int compare(Component i_c1, Component i_c2)
    {
        if (i_c1 == i_c2)
        {
            return 0;
        }
        Point p1 = findPosition(i_c1);
        Point p2 = findPosition(i_c2);
        if (p1.y != p2.y)
        {
            return p1.y < p2.y ? -1 : 1;
        }
        if (p1.x != p2.x)
        {
            int result = p1.x < p2.x ? -1 : 1;
            return ComponentOrientator.isLeftToRight() ? result : -result;
        }
        return 0;
    }

    private Point findPosition(Component i_c)
    {
        Component root = SwingUtilities.getRoot(i_c);
        if (root == null || root == i_c)
        {
            return i_c.getLocation();
        }
        return SwingUtilities.convertPoint(i_c.getParent(), i_c.getLocation(), root);
    }
}
