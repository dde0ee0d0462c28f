/*
 * Supplies Metal with fixed palettes and fonts. The three primary and three secondary colors are
 * those from which DefaultMetalTheme derives the colors of controls, and every text role gets a
 * plain Dialog font, with a smaller size for sub text. The constructor registers the instance as
 * Metal's current theme, so creating one is enough, and the look and feel's createDefaultTheme
 * relies on that.
 */
package org.daltenia.client.lookandfeel;

import java.awt.Font;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Theme of the client's own look and feel: neutral grey controls with a muted blue for
 * selections, plain fonts. Creating an instance makes it the current theme.
 */
public class CaptainCasaTheme extends DefaultMetalTheme
{
    /**
     * The constants are UIResource values, so Swing treats them as look and feel defaults that a
     * later look and feel change may replace, unlike colors the application sets on a component.
     */
    static final ColorUIResource PRIMARY1 = new ColorUIResource(0x50, 0x60, 0x78);

    static final ColorUIResource PRIMARY2 = new ColorUIResource(0x98, 0xA8, 0xC0);

    static final ColorUIResource PRIMARY3 = new ColorUIResource(0xC8, 0xD4, 0xE4);

    static final ColorUIResource SECONDARY1 = new ColorUIResource(0x80, 0x80, 0x80);

    static final ColorUIResource SECONDARY2 = new ColorUIResource(0xC8, 0xC8, 0xC8);

    static final ColorUIResource SECONDARY3 = new ColorUIResource(0xEE, 0xEE, 0xEE);

    static final FontUIResource FONT_PLAIN = new FontUIResource(Font.DIALOG, Font.PLAIN, 12);

    static final FontUIResource FONT_SMALL = new FontUIResource(Font.DIALOG, Font.PLAIN, 10);

    /**
     * Every new instance replaces the theme in effect; the look and feel checks the current theme
     * first so it does not create a second one.
     */
    public CaptainCasaTheme()
    {
        MetalLookAndFeel.setCurrentTheme(this);
    }

    @Override
    public String getName()
    {
        return "Daltenia";
    }

    @Override
    protected ColorUIResource getPrimary1()
    {
        return PRIMARY1;
    }

    @Override
    protected ColorUIResource getPrimary2()
    {
        return PRIMARY2;
    }

    @Override
    protected ColorUIResource getPrimary3()
    {
        return PRIMARY3;
    }

    @Override
    protected ColorUIResource getSecondary1()
    {
        return SECONDARY1;
    }

    @Override
    protected ColorUIResource getSecondary2()
    {
        return SECONDARY2;
    }

    @Override
    protected ColorUIResource getSecondary3()
    {
        return SECONDARY3;
    }

    /**
     * The same 12-point plain font is returned for control, system, user, menu and window title
     * text, where DefaultMetalTheme uses bold for controls and menus.
     */
    @Override
    public FontUIResource getControlTextFont()
    {
        return FONT_PLAIN;
    }

    @Override
    public FontUIResource getSystemTextFont()
    {
        return FONT_PLAIN;
    }

    @Override
    public FontUIResource getUserTextFont()
    {
        return FONT_PLAIN;
    }

    @Override
    public FontUIResource getMenuTextFont()
    {
        return FONT_PLAIN;
    }

    @Override
    public FontUIResource getWindowTitleFont()
    {
        return FONT_PLAIN;
    }

    @Override
    public FontUIResource getSubTextFont()
    {
        // Sub text is the only role given the 10-point font.
        return FONT_SMALL;
    }
}
