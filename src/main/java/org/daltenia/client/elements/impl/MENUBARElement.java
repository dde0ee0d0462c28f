package org.daltenia.client.elements.impl;

import javax.swing.JPopupMenu;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.util.log.CLog;

/**
 * Menu bar support: only the global initialization is part of this client.
 */
public class MENUBARElement
{
    /**
     * Applies the "lightweightpopupmenus" setting to all menus (e.g. the pull down menus of menu
     * bars), so that they are also shown above heavyweight components.
     */
    public static void initialize()
    {
        CLog.L.log(CLog.LL_INF, "Menus use lightweight popups: " + CCSwingUtil.s_lightweightpopupmenus);
        JPopupMenu.setDefaultLightWeightPopupEnabled(CCSwingUtil.s_lightweightpopupmenus);
    }
}
