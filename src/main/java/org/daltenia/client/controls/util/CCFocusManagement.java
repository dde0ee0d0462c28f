package org.daltenia.client.controls.util;

import java.awt.FocusTraversalPolicy;

/**
 * Holds the focus traversal policy shared by the browser and all popup windows.
 */
public class CCFocusManagement
{
    static FocusTraversalPolicy s_containerPolicy;

    /**
     * Created on first use: registered focus sequences first, container order otherwise.
     */
    public static synchronized FocusTraversalPolicy getContainerPolicy()
    {
        if (s_containerPolicy == null)
        {
            s_containerPolicy = new ComponentFocusTraversalPolicyByContainerOrder();
        }
        return s_containerPolicy;
    }
}
