package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Scroll pane utilities.
 */
public class CCScrollPane
{
    /**
     * Passes a mouse wheel event that a component does not use (e.g. a grid at its first or last
     * row) on to the next enclosing scroll pane that scrolls by wheel. Nothing happens if there is
     * none.
     */
    public static void dispatcheEventCloneToNextScrollPane(Component component, MouseWheelEvent e)
    {
        if (component == null)
            return;
        Component target = component.getParent();
        while (target != null)
        {
            if (target instanceof JScrollPane && ((JScrollPane) target).isWheelScrollingEnabled())
                break;
            target = target.getParent();
        }
        if (target == null)
            return;
        Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), target);
        MouseWheelEvent clone = new MouseWheelEvent(target, e.getID(), e.getWhen(), e.getModifiersEx(), p.x, p.y,
                e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getScrollType(),
                e.getScrollAmount(), e.getWheelRotation(), e.getPreciseWheelRotation());
        target.dispatchEvent(clone);
    }
}
