package org.daltenia.client.controls.util;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Manages the default font of the client. The "null font" is the font a component gets when the
 * page sets no font for it: the look and feel's label font, or the configured default font.
 */
public class DefaultFontManager
{
    static Font s_nullFont;

    /**
     * Keys of the UIManager defaults overridden by initializeDefaultFont.
     */
    static List<Object> s_overriddenKeys = new ArrayList<Object>();

    public static Font getNullFont()
    {
        if (s_nullFont != null)
        {
            return s_nullFont;
        }
        return UIManager.getFont("Label.font");
    }

    /**
     * Drops the fonts set by an earlier initializeDefaultFont, so the look and feel fonts apply
     * again, and takes the look and feel's label font as null font.
     */
    public static void initializeNullFont()
    {
        for (Object key : s_overriddenKeys)
        {
            UIManager.put(key, null);
        }
        s_overriddenKeys.clear();
        s_nullFont = UIManager.getFont("Label.font");
    }

    /**
     * Applies family and size (both optional) to every font of the look and feel. Style and the
     * missing part are kept from the original font. With neither given nothing changes.
     */
    public static void initializeDefaultFont(String i_family, String i_size)
    {
        if (i_family == null && i_size == null)
        {
            return;
        }
        CLog.L.log(CLog.LL_INF, "Initializing default font: family=" + i_family + ", size=" + i_size);
        UIDefaults lafDefaults = UIManager.getLookAndFeelDefaults();
        List<Object> keys = new ArrayList<Object>();
        for (Enumeration<Object> e = lafDefaults.keys(); e.hasMoreElements();)
        {
            keys.add(e.nextElement());
        }
        for (Object key : keys)
        {
            Object value = lafDefaults.get(key);
            if (!(value instanceof Font))
            {
                continue;
            }
            Font newFont = deriveFont((Font) value, i_family, i_size);
            UIManager.put(key, newFont);
            s_overriddenKeys.add(key);
        }
        Font labelFont = UIManager.getFont("Label.font");
        if (labelFont != null)
        {
            s_nullFont = labelFont;
        }
    }

    private static Font deriveFont(Font i_original, String i_family, String i_size)
    {
        String family = i_family != null ? i_family : i_original.getFamily();
        int size = i_original.getSize();
        if (i_size != null)
        {
            size = ValueManager.decodeInt(i_size, size);
        }
        return new FontUIResource(family, i_original.getStyle(), size);
    }
}
