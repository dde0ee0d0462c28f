package org.daltenia.client.controls.util;

import java.awt.Component;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Common acceptance rules of the client's focus traversal policies, applied on top of the
 * standard Swing rules.
 */
class ComponentFocusTraversalPolicyUtil
{
    /**
     * Rejects scroll infrastructure (scroll bars, scroll panes, viewports), components that are
     * not showing and components that are moved out to the left of one of their parents (the way hidden
     * content is parked).
     */
    static boolean accept(Component i_c)
    {
        if (i_c instanceof JScrollBar || i_c instanceof JScrollPane || i_c instanceof JViewport)
        {
            return false;
        }
        if (!i_c.isShowing())
        {
            return false;
        }
        Component c = i_c;
        while (c != null && c.getParent() != null)
        {
            if (c.getX() + c.getWidth() <= 0)
            {
                return false;
            }
            c = c.getParent();
        }
        return true;
    }
}
