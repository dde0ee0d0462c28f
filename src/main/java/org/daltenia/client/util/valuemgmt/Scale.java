package org.daltenia.client.util.valuemgmt;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.daltenia.client.util.log.CLog;

/**
 * Scaling of the client: sizes from the server are multiplied by the size factor (client
 * parameter "sizefactor"), fonts by the font factor ("fontfactor"), images by the image factor
 * ("imagefactor", defaults to the size factor). Negative sizes mean percentages and are never
 * scaled, except by calculateScaledSizeAllowingNegativeValues.
 */
public class Scale
{
    static float s_sizeFactor = 1.0f;

    static float s_fontFactor = 1.0f;

    /** -1: not set, the size factor is used. */
    static float s_imageFactor = -1f;

    /** Scroll bar width before scaling; 0: the look and feel's own width. */
    static int s_scrollbarBaseSize = 0;

    /** UIManager fonts put in place by others (not the look and feel's own) before scaling, and the scaled fonts put in their place. */
    static Map<Object, Font> s_originalFonts = new HashMap<Object, Font>();
    static Map<Object, Font> s_scaledFonts = new HashMap<Object, Font>();

    static Integer s_originalScrollbarWidth = null;

    public static void setSizeFactor(float i_factor)
    {
        if (i_factor > 0)
            s_sizeFactor = i_factor;
    }

    public static float getSizeFactor()
    {
        return s_sizeFactor;
    }

    public static void setFontFactor(float i_factor)
    {
        if (i_factor > 0)
            s_fontFactor = i_factor;
    }

    public static float getFontFactor()
    {
        return s_fontFactor;
    }

    public static void setImageFactor(float i_factor)
    {
        if (i_factor > 0)
            s_imageFactor = i_factor;
    }

    static float getImageFactor()
    {
        return s_imageFactor > 0 ? s_imageFactor : s_sizeFactor;
    }

    /**
     * Server size to screen size. Negative values (percentages, "not set") are kept.
     */
    public static int calculateScaledSize(int i_size)
    {
        if (i_size < 0)
            return i_size;
        return Math.round(i_size * s_sizeFactor);
    }

    /**
     * Server size to screen size, negative values (e.g. positions left of the screen) scaled too.
     */
    public static int calculateScaledSizeAllowingNegativeValues(int i_size)
    {
        return Math.round(i_size * s_sizeFactor);
    }

    /**
     * Screen size back to server size (inverse of calculateScaledSize).
     */
    public static int calculateSize(int i_scaledSize)
    {
        if (i_scaledSize < 0)
            return i_scaledSize;
        return Math.round(i_scaledSize / s_sizeFactor);
    }

    /**
     * Images follow the image factor, except the client's own icons from
     * org/daltenia/client/resources, which belong to the controls and follow the size factor.
     */
    public static boolean checkIfFileNameIsScaledViaImageScaling(String i_fileName)
    {
        if (i_fileName == null)
            return true;
        return !i_fileName.contains("org/daltenia/client/resources/");
    }

    public static void initScrollbarBaseSize(int i_baseSize)
    {
        s_scrollbarBaseSize = i_baseSize < 0 ? 0 : i_baseSize;
        if (s_scrollbarBaseSize > 0)
        {
            UIManager.put("ScrollBar.width", getScrollbarScaledSize());
        }
    }

    /**
     * Scaled scroll bar width (Integer) for UIManager "ScrollBar.width".
     */
    public static Object getScrollbarScaledSize()
    {
        int base = s_scrollbarBaseSize;
        if (base <= 0)
        {
            if (s_originalScrollbarWidth == null)
            {
                Object o = UIManager.get("ScrollBar.width");
                s_originalScrollbarWidth = (o instanceof Integer) ? (Integer) o : Integer.valueOf(16);
            }
            base = s_originalScrollbarWidth.intValue();
        }
        return Integer.valueOf(calculateScaledSize(base));
    }

    /**
     * Applies the font factor to all fonts of the current look and feel defaults. Called after the
     * look and feel, the default font and the factors are set; a second call scales from the
     * unscaled fonts again, so the factor is never applied twice.
     */
    public static void initializeLoolAndFeel()
    {
        try
        {
            Set<Object> keySet = new HashSet<Object>(UIManager.getLookAndFeelDefaults().keySet());
            keySet.addAll(UIManager.getDefaults().keySet());
            List<Object> keys = new ArrayList<Object>(keySet);
            for (Object key : keys)
            {
                Object value = UIManager.get(key);
                if (!(value instanceof Font))
                    continue;
                Font current = (Font) value;
                Font lafFont = UIManager.getLookAndFeelDefaults().getFont(key);
                boolean isOwn = current == s_scaledFonts.get(key);
                // The base is the font before scaling: the look and feel font (it is fresh after
                // a new look and feel), or the font someone else put in place (default font).
                Font base = current;
                if (isOwn)
                    base = s_originalFonts.get(key) != null ? s_originalFonts.get(key) : lafFont;
                if (base == null)
                    continue;
                if (s_fontFactor == 1.0f)
                {
                    if (isOwn)
                        UIManager.put(key, base == lafFont ? null : base);
                    s_scaledFonts.remove(key);
                    s_originalFonts.remove(key);
                    continue;
                }
                if (base == lafFont)
                    s_originalFonts.remove(key);
                else
                    s_originalFonts.put(key, base);
                Font scaled = new FontUIResource(base.deriveFont(base.getSize2D() * s_fontFactor));
                s_scaledFonts.put(key, scaled);
                UIManager.put(key, scaled);
            }
            if (s_scrollbarBaseSize > 0)
            {
                UIManager.put("ScrollBar.width", getScrollbarScaledSize());
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when scaling look and feel fonts", t);
        }
    }
}
