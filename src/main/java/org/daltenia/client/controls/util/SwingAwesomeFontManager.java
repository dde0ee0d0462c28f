/*
 * Turns an image URL naming a glyph into a transparent image of that glyph. createAwesomeFontImage
 * reads the glyph code, size and color from the URL and passes them to renderGlyph. renderGlyph
 * sizes the image from a text layout of the glyph, using a font derived from the base font.
 * getBaseFont loads that base font once and shares it across all calls, guarded by
 * synchronization.
 */
package org.daltenia.client.controls.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Renders Font Awesome glyphs into images. Image URL syntax:
 * "/awesomefont(hexcode[,size[,color]])", e.g. "/awesomefont(f0c7,24,#404040)". Size defaults to
 * 16 pixels, color to black.
 */
public class SwingAwesomeFontManager
{
    static final String FONT_RESOURCE = "/org/daltenia/client/resources/fonts/fontawesome-webfont.ttf";

    static final int DEFAULT_SIZE = 16;

    static Font s_baseFont;

    public static Image createAwesomeFontImage(String i_urlString)
    {
        // The parameters are taken from between the first "(" and the last ")", so
        // "/awesomefont(f0c7,24)" yields "f0c7,24"; a URL that lacks either bracket, or has them
        // in the wrong order, is rejected.
        int open = i_urlString.indexOf('(');
        int close = i_urlString.lastIndexOf(')');
        if (open < 0 || close < open)
        {
            throw new IllegalArgumentException("Invalid awesome font image: " + i_urlString);
        }
        String[] params = i_urlString.substring(open + 1, close).split(",");
        String hex = params[0].trim();
        int size = DEFAULT_SIZE;
        if (params.length > 1)
        {
            size = ValueManager.decodeInt(params[1].trim(), DEFAULT_SIZE);
        }
        // A size of zero or below, such as "0" or "-5", falls back to 16 pixels.
        if (size <= 0)
        {
            size = DEFAULT_SIZE;
        }
        Color color = Color.BLACK;
        if (params.length > 2 && params[2].trim().length() > 0)
        {
            color = ValueManager.decodeColor(params[2].trim());
        }
        // The code is read as hexadecimal, so "f0c7" becomes the char 61639; a code that is not
        // hex throws NumberFormatException.
        char glyph = (char) Integer.parseInt(hex, 16);
        return renderGlyph(glyph, size, color);
    }

    private static Image renderGlyph(char i_glyph, int i_size, Color i_color)
    {
        Font font = getBaseFont().deriveFont(Font.PLAIN, (float) i_size);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        TextLayout layout = new TextLayout(String.valueOf(i_glyph), font, frc);
        Rectangle2D bounds = layout.getBounds();
        // The width is the larger of the advance and the right edge of the glyph bounds, and at
        // least 1, so a glyph that reaches past its advance is not clipped.
        int width = Math.max(1, (int) Math.ceil(layout.getAdvance()));
        int height = Math.max(1, (int) Math.ceil(layout.getAscent() + layout.getDescent()));
        width = Math.max(width, (int) Math.ceil(bounds.getMaxX()));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(i_color);
            // Drawing at y = ascent puts the baseline where the full ascent fits above it and the
            // descent below it.
            layout.draw(g2, 0, layout.getAscent());
        }
        finally
        {
            g2.dispose();
        }
        return image;
    }

    private static synchronized Font getBaseFont()
    {
        // After the first call, s_baseFont is reused, even when it is the fallback font, so a
        // failed load is never retried.
        if (s_baseFont == null)
        {
            InputStream in = null;
            try
            {
                in = SwingAwesomeFontManager.class.getResourceAsStream(FONT_RESOURCE);
                s_baseFont = Font.createFont(Font.TRUETYPE_FONT, in);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Awesome font could not be loaded from " + FONT_RESOURCE, t);
                // the registered family, if the browser could register it
                s_baseFont = new Font("FontAwesome", Font.PLAIN, DEFAULT_SIZE);
            }
            finally
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (Throwable t)
                {
                    // ignore
                }
            }
        }
        return s_baseFont;
    }
}
