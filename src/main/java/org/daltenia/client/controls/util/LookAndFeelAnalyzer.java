package org.daltenia.client.controls.util;

import java.awt.Toolkit;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Tells things about the look and feel in use.
 */
public class LookAndFeelAnalyzer
{
    /**
     * True if the Windows look and feel runs in its classic style: the classic variant, or the
     * Windows look and feel while the desktop has no visual styles (themes) active.
     */
    public static boolean checkIfRunningWindowsClassicStyle()
    {
        LookAndFeel laf = UIManager.getLookAndFeel();
        if (laf == null || !"Windows".equals(laf.getID()))
        {
            return false;
        }
        if (laf.getClass().getName().endsWith("WindowsClassicLookAndFeel"))
        {
            return true;
        }
        Object themeActive = Toolkit.getDefaultToolkit().getDesktopProperty("win.xpstyle.themeActive");
        return !Boolean.TRUE.equals(themeActive);
    }
}
