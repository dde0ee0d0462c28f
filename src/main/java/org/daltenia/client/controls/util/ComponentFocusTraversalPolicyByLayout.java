/*
 * Layout-order focus traversal that orders components with ComponentFocusComparator and adds the
 * shared ComponentFocusTraversalPolicyUtil rule to Swing's own acceptance checks, logging each
 * candidate at info level. getComponentAfter only delegates to the superclass.
 */
package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

import org.daltenia.client.util.log.CLog;

public class ComponentFocusTraversalPolicyByLayout extends LayoutFocusTraversalPolicy
{

    public ComponentFocusTraversalPolicyByLayout()
    {
        super();
        setComparator(new ComponentFocusComparator());
    }

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent)
    {
        Component result = super.getComponentAfter(aContainer, aComponent);
        return result;
    }

    /**
     * The extra rule runs only for components the layout policy already accepts, so it can reject
     * candidates but never add them.
     */
    @Override
    protected boolean accept(Component aComponent)
    {
        CLog.L.log(
            CLog.LL_INF,
            "Checking if to accept focus: " + aComponent.getClass() + "/focusable: " + aComponent.isFocusable()
                    + "...enabled: " + aComponent.isEnabled() + "...displayable: " + aComponent.isDisplayable()
                    + "...visible: " + aComponent.isVisible());

        boolean result = super.accept(aComponent);
        if (result)
        {
            result = ComponentFocusTraversalPolicyUtil.accept(aComponent);
        }
        return result;
    }

}
