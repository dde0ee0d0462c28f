package org.daltenia.client.controls.util;

import java.awt.Window;

import org.daltenia.client.util.log.CLog;

/**
 * Sets the opacity of a window. Windows or systems that do not support translucency keep their
 * opacity; the problem is logged only.
 */
public class CCWindowOpacityManager
{
    public static void setWindowOpacity(Window i_window, float i_opacity)
    {
        if (i_window == null)
        {
            return;
        }
        float opacity = Math.max(0f, Math.min(1f, i_opacity));
        try
        {
            if (i_window.getOpacity() != opacity)
            {
                i_window.setOpacity(opacity);
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Window opacity " + opacity + " could not be set: " + t);
        }
    }
}
