package org.daltenia.client.controls.util;

import java.awt.Component;

import javax.swing.LayoutFocusTraversalPolicy;

import org.daltenia.client.util.log.CLog;

/**
 * Focus policy that orders components with ComponentFocusComparator. It also rejects any component
 * that lies fully left of its parent's origin, or whose ancestor does.
 */
public class ComponentFocusTraversalPolicy extends LayoutFocusTraversalPolicy
{

    public ComponentFocusTraversalPolicy()
    {
        setComparator(new ComponentFocusComparator());
    }

    protected boolean accept(Component component)
    {
        CLog.L.log(CLog.LL_INF, "Checking if to accept focus: " + component.getClass() + "/" + "focusable: "
                + component.isFocusable() + "...enabled: " + component.isEnabled() + "...displayable: " + component.isDisplayable()
                + "...visible: " + component.isVisible());
        // The position check only runs on components the layout policy already accepts. It can
        // narrow the result but never widen it.
        boolean result = super.accept(component);
        if (result)
        {
            if (checkIfComponentIsVisible(component))
            {
                result = true;
            }
            else
            { //component or one of its parents is moved out to the left
                result = false;
            }
        }
        return result;
    }

    private boolean checkIfComponentIsVisible(Component component)
    {
        // a component whose right edge lies at or left of its parent's origin
        // is treated as invisible; the check is repeated up the parent chain
        if (component.getX() + component.getWidth() <= 0)
        {
            return false;
        }
        Component parent = component.getParent();
        if (parent == null)
        { //no parent? so we should have a visible component at present
            return true;
        }
        return checkIfComponentIsVisible(parent);
    }

}
