package org.daltenia.client.elements.impl;

import javax.swing.UIManager;

import org.daltenia.client.util.log.CLog;

/**
 * Split pane support: only the initialization after a look and feel update is part of this
 * client.
 */
public class SPLITPANEElement
{
    static int s_dividerSize = 5;

    /**
     * Re-reads the divider size of the (new) look and feel; 5 if it does not define one.
     */
    public static void initializeAfterLAFUpdate()
    {
        int dividerSize = UIManager.getInt("SplitPane.dividerSize");
        s_dividerSize = dividerSize > 0 ? dividerSize : 5;
        CLog.L.log(CLog.LL_INF, "Split pane divider size: " + s_dividerSize);
    }
}
