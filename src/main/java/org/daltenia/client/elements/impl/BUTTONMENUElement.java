package org.daltenia.client.elements.impl;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

/**
 * Helpers for button menus.
 */
public class BUTTONMENUElement
{
    /**
     * Gives the popups of all (nested) sub menus of the popup menu the same border.
     */
    public static void drillDownBorder(JPopupMenu popupMenu, Border border)
    {
        if (popupMenu == null)
        {
            return;
        }
        for (Component c : popupMenu.getComponents())
        {
            if (c instanceof JMenu)
            {
                JPopupMenu subPopup = ((JMenu) c).getPopupMenu();
                subPopup.setBorder(border);
                drillDownBorder(subPopup, border);
            }
        }
    }
}
