/*
 * Interprets bgpaint expression strings and paints them onto a Graphics2D within a rectangle. Both
 * paintBackground overloads run the pre, main and post expressions in turn through
 * paintExpression. paintExpression splits an expression at top-level semicolons and passes each
 * command, on its own copy of the graphics context, to paintCommand. paintCommand parses the
 * command's name and parameters and hands them to the fill, border, grid, text, selection,
 * sort-marker or format-advice helpers. Marker commands such as focus or highlight paint a
 * configured expression by calling paintExpression again, one nesting level deeper. The selection,
 * rollover and disabled colors, the selection expression and the sort images are static, so every
 * component shares them; the set... methods replace them.
 */
package org.daltenia.client.controls.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.IField;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Paints the "bgpaint" expressions of components. An expression is a ';' separated list of
 * commands "name(param,param,...)"; parameters may contain nested commands. Positions and sizes are
 * pixels, percentages of the painted area or sums of both ("100%-2"). Colors are "#RRGGBB" or
 * "#RRGGBBAA". Drawing commands:
 * <ul>
 * <li>background(color) - fills the area</li>
 * <li>rectangle(x,y,w,h,color[,color2[,vertical|horizontal]]) - filled rectangle, with two colors a
 * gradient (vertical by default)</li>
 * <li>border(x,y,w,h,color[,thickness]) - rectangle outline</li>
 * <li>grid(distance,color) - grid lines</li>
 * <li>write(x,y,text,size,color,anchor), write_empty(...) - text at the anchor point (anchor as
 * PaintPanel's ANCHOR_ values, e.g. "leftmiddle"); write_empty only while the component's text is
 * empty</li>
 * </ul>
 * State markers set by the client: select() / select(color1,color2) / select(bgpaint), rollover(),
 * disabled(), focus(), regexerror(), cchighlighttext(), highlight() / highlight(bgpaint),
 * buttonmouseover(), buttonpressed(), odd([color]), even([color]), sortup(sequence,align),
 * sortdown(sequence,align), formatadvice(format,mask[,country,language]). Markers without painting
 * (e.g. nohighlighttext()) and unknown commands are ignored.
 */
public class BackgroundPainter
{
    /**
     * First color of the default selection gradient. select() without parameters fills from this
     * color at the top edge to DEFAULT_COLOR_SELECT2 at the bottom edge; setCOLOR_SELECT1 falls
     * back to it.
     */
    static final Color DEFAULT_COLOR_SELECT1 = new Color(0x00, 0x60, 0xC0, 0x30);

    static final Color DEFAULT_COLOR_SELECT2 = new Color(0x00, 0x60, 0xC0, 0x50);

    /**
     * Default pair for rollover(), painted as a vertical gradient from this color to
     * DEFAULT_COLOR_ROLLOVER2; the rollover setters fall back to these values.
     */
    static final Color DEFAULT_COLOR_ROLLOVER1 = new Color(0x00, 0x00, 0x00, 0x08);

    static final Color DEFAULT_COLOR_ROLLOVER2 = new Color(0x00, 0x00, 0x00, 0x18);

    /**
     * Default solid fill of disabled(); setCOLOR_DISABLED falls back to it.
     */
    static final Color DEFAULT_COLOR_DISABLED = new Color(0x80, 0x80, 0x80, 0x30);

    /**
     * Fill of odd() when it has no color parameter. even() without a parameter paints nothing, so
     * by default only odd rows are tinted.
     */
    static final Color DEFAULT_COLOR_ODD = new Color(0x00, 0x00, 0x00, 0x08);

    /**
     * Color of the format advice text drawn by paintFormatAdvice.
     */
    static final Color COLOR_ADVICE = new Color(0x80, 0x80, 0x80);

    /**
     * Color of the fallback sort triangle and of the sort sequence number.
     */
    static final Color COLOR_SORT = new Color(0x60, 0x60, 0x60);

    /**
     * paintCommand replaces this sequence with a comma only after a parameter list has been split
     * at commas, so an escaped comma never splits a parameter.
     */
    static final String COMMA_ESCAPE = "\\x2C";

    /**
     * Painted between the main and post expression when the component reports default shading
     * through IBgpaint: a two-color rectangle over the whole area.
     */
    static final String DEFAULT_SHADING = "rectangle(0,0,100%,100%,#FFFFFF40,#00000010,vertical)";

    /**
     * The current colors start at the defaults and are static, so a change applies to every
     * component painted afterwards.
     */
    static Color s_colorSelect1 = DEFAULT_COLOR_SELECT1;

    static Color s_colorSelect2 = DEFAULT_COLOR_SELECT2;

    static Color s_colorRollover1 = DEFAULT_COLOR_ROLLOVER1;

    static Color s_colorRollover2 = DEFAULT_COLOR_ROLLOVER2;

    static Color s_colorDisabled = DEFAULT_COLOR_DISABLED;

    /**
     * A null value makes select() without parameters fill with the s_colorSelect1/s_colorSelect2
     * pair instead.
     */
    static String s_selectionBgpaint;

    /**
     * Image locations handed to the IImageLoader while painting; a null value, or no loader, draws
     * a small triangle instead.
     */
    static String s_imageSortUp;

    static String s_imageSortDown;

    // ------------------------------------------------------------------------
    // configuration
    // ------------------------------------------------------------------------

    public static void setCOLOR_SELECT1(String i_color)
    {
        // decodeColorOrDefault returns the default for null, empty or "null", and logs any failure
        // while decoding, so a bad client value never leaves the color unset.
        s_colorSelect1 = decodeColorOrDefault(i_color, DEFAULT_COLOR_SELECT1);
    }

    public static void setCOLOR_SELECT2(String i_color)
    {
        s_colorSelect2 = decodeColorOrDefault(i_color, DEFAULT_COLOR_SELECT2);
    }

    public static void setCOLOR_ROLLOVER1(String i_color)
    {
        s_colorRollover1 = decodeColorOrDefault(i_color, DEFAULT_COLOR_ROLLOVER1);
    }

    public static void setCOLOR_ROLLOVER2(String i_color)
    {
        s_colorRollover2 = decodeColorOrDefault(i_color, DEFAULT_COLOR_ROLLOVER2);
    }

    /**
     * Null (no client parameter) restores the default.
     */
    public static void setCOLOR_DISABLED(String i_color)
    {
        s_colorDisabled = decodeColorOrDefault(i_color, DEFAULT_COLOR_DISABLED);
    }

    /**
     * A bgpaint expression that replaces the selection color pair for select().
     */
    public static void setSELECTION_BGPAINT(String i_bgpaint)
    {
        // An empty string is stored as null, so paintSelect's single null check covers both "not
        // set" and "set to empty".
        s_selectionBgpaint = (i_bgpaint == null || i_bgpaint.length() == 0) ? null : i_bgpaint;
    }

    public static void setIMAGE_SORT_UP(String i_image)
    {
        // Stored without checking; the loader resolves it only when a sort marker is painted.
        s_imageSortUp = i_image;
    }

    public static void setIMAGE_SORT_DOWN(String i_image)
    {
        s_imageSortDown = i_image;
    }

    // ------------------------------------------------------------------------
    // painting
    // ------------------------------------------------------------------------

    /**
     * Paints pre, main and post expression over the whole component area, in this order. A
     * component with default shading gets a light gradient between main and post expression.
     */
    public static void paintBackground(JComponent i_component, Graphics2D i_g, IImageLoader i_imageLoader, String i_preBgpaint,
            String i_bgpaint, String i_postBgpaint)
    {
        // The area starts at 0,0 because the commands paint in the component's own coordinate
        // space.
        Rectangle area = new Rectangle(0, 0, i_component.getWidth(), i_component.getHeight());
        // A component that is not yet sized has width or height 0; nothing is painted then.
        if (i_g == null || area.width <= 0 || area.height <= 0)
        {
            return;
        }
        // Each expression paints over the previous one, so the post expression ends up on top.
        paintExpression(i_component, area, i_g, i_imageLoader, i_preBgpaint, 0);
        paintExpression(i_component, area, i_g, i_imageLoader, i_bgpaint, 0);
        // Only this overload adds the default shading; the overload with an explicit area never
        // does.
        if (i_component instanceof IBgpaint && ((IBgpaint) i_component).checkIfDefaultShading())
        {
            paintExpression(i_component, area, i_g, i_imageLoader, DEFAULT_SHADING, 0);
        }
        paintExpression(i_component, area, i_g, i_imageLoader, i_postBgpaint, 0);
    }

    /**
     * Paints pre, main and post expression into the given area; the component may be null (e.g.
     * when painting into an image).
     */
    public static void paintBackground(JComponent i_component, Rectangle i_area, Graphics2D i_g, IImageLoader i_imageLoader,
            String i_preBgpaint, String i_bgpaint, String i_postBgpaint)
    {
        // The commands add the area's x and y to every position, so this overload can paint into
        // any part of the graphics context.
        if (i_g == null || i_area == null || i_area.width <= 0 || i_area.height <= 0)
        {
            return;
        }
        paintExpression(i_component, i_area, i_g, i_imageLoader, i_preBgpaint, 0);
        paintExpression(i_component, i_area, i_g, i_imageLoader, i_bgpaint, 0);
        paintExpression(i_component, i_area, i_g, i_imageLoader, i_postBgpaint, 0);
    }

    /**
     * Paints one expression with i_depth counting the nesting levels; marker commands call back
     * into this method with i_depth + 1.
     */
    private static void paintExpression(Component i_c, Rectangle i_area, Graphics2D i_g, IImageLoader i_loader, String i_expression,
            int i_depth)
    {
        if (i_expression == null || i_expression.length() == 0)
        {
            return;
        }
        // expressions refer to each other (select(bgpaint), client parameters), so the nesting
        // is limited to avoid endless recursion
        if (i_depth > 5)
        {
            return;
        }
        // Semicolons inside parentheses or quoted parameters do not split. For example,
        // "background(#AABBCC);border(0,0,100%,100%,#000000)" yields two commands.
        for (String command : split(i_expression, ';'))
        {
            command = command.trim();
            if (command.length() == 0)
            {
                continue;
            }
            // Each command gets its own copy of the graphics context, so the color, paint, font,
            // stroke and rendering hints it sets do not leak into the next command; the copy is
            // disposed in finally.
            Graphics2D g2 = (Graphics2D) i_g.create();
            try
            {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                paintCommand(i_c, i_area, g2, i_loader, command, i_depth);
            }
            catch (Throwable t)
            {
                // Any Throwable from one command is logged at debug level, and the loop goes on
                // with the remaining commands.
                CLog.L.log(CLog.LL_DBG, "Problem painting bgpaint command " + command + ": " + t);
            }
            finally
            {
                g2.dispose();
            }
        }
    }

    /**
     * The name is the text before the first '(' and the parameters lie between it and the last
     * ')'. For example, "border(0,0,100%,100%,#000000,2)" gives the name "border" and the six
     * parameters "0", "0", "100%", "100%", "#000000" and "2"; a command without '(' such as
     * "rollover" has no parameters.
     */
    private static void paintCommand(Component i_c, Rectangle i_area, Graphics2D i_g, IImageLoader i_loader, String i_command,
            int i_depth)
    {
        String name = i_command;
        String[] params = new String[0];
        int open = i_command.indexOf('(');
        if (open >= 0)
        {
            name = i_command.substring(0, open).trim();
            // Taking the last ')' keeps the parentheses of nested commands inside the parameter
            // text; without any ')' the parameters run to the end of the command.
            int close = i_command.lastIndexOf(')');
            if (close < open)
            {
                close = i_command.length();
            }
            String inner = i_command.substring(open + 1, close).trim();
            if (inner.length() > 0)
            {
                // Splitting honours parentheses, so in select(rectangle(0,0,50%,100%,#112233)) the
                // nested rectangle command stays a single parameter.
                List<String> ps = split(inner, ',');
                params = new String[ps.size()];
                for (int i = 0; i < params.length; i++)
                {
                    // commas inside values are escaped by ValueManager.encodeMethod/encodeCSV
                    params[i] = unquote(ps.get(i).trim()).replace(COMMA_ESCAPE, ",");
                }
            }
        }
        // Only the command name is case-insensitive; the parameters keep their case.
        name = name.toLowerCase(Locale.ENGLISH);

        if ("background".equals(name))
        {
            // A missing parameter or "null" yields a null color, and fill then paints nothing.
            Color color = decodeColor(param(params, 0));
            fill(i_g, i_area, color, null, true);
        }
        else if ("rectangle".equals(name))
        {
            Rectangle r = decodeRectangle(i_area, params);
            Color color1 = decodeColor(param(params, 4));
            Color color2 = decodeColor(param(params, 5));
            // The gradient is vertical unless the seventh parameter is "horizontal" in any letter
            // case; with only one color, the direction has no effect.
            fill(i_g, r, color1, color2, !"horizontal".equalsIgnoreCase(param(params, 6)));
        }
        else if ("border".equals(name))
        {
            Rectangle r = decodeRectangle(i_area, params);
            Color color = decodeColor(param(params, 4));
            // The thickness falls back to 1 and the color to null; drawBorder skips a null color
            // or a thickness of 0 or less.
            int thickness = ValueManager.decodeInt(param(params, 5), 1);
            drawBorder(i_g, r, color, thickness);
        }
        else if ("grid".equals(name))
        {
            // The line distance falls back to 10 pixels.
            int distance = ValueManager.decodeInt(param(params, 0), 10);
            Color color = decodeColor(param(params, 1));
            drawGrid(i_g, i_area, distance, color);
        }
        else if ("write".equals(name))
        {
            write(i_c, i_area, i_g, params);
        }
        else if ("write_empty".equals(name))
        {
            // A null component, or one whose type has no readable text, counts as empty here, so
            // the text is written then.
            if (checkIfTextIsEmpty(i_c))
            {
                write(i_c, i_area, i_g, params);
            }
        }
        else if ("select".equals(name))
        {
            paintSelect(i_c, i_area, i_g, i_loader, params, i_depth);
        }
        else if ("rollover".equals(name))
        {
            fill(i_g, i_area, s_colorRollover1, s_colorRollover2, true);
        }
        else if ("disabled".equals(name))
        {
            fill(i_g, i_area, s_colorDisabled, null, true);
        }
        else if ("focus".equals(name))
        {
            // text components get the light focus paint, all others are darkened
            String focusBgpaint = (i_c instanceof JTextComponent || i_c instanceof IField) ? PageBrowser.s_focuslightbgpaint
                    : PageBrowser.s_focusdarkbgpaint;
            // Passing i_depth + 1 counts this configured expression against the nesting limit of
            // paintExpression.
            paintExpression(i_c, i_area, i_g, i_loader, focusBgpaint, i_depth + 1);
        }
        else if ("regexerror".equals(name))
        {
            // These PageBrowser expressions are static values; if one is null or empty,
            // paintExpression paints nothing.
            paintExpression(i_c, i_area, i_g, i_loader, PageBrowser.s_regexerrorbgpaint, i_depth + 1);
        }
        else if ("cchighlighttext".equals(name))
        {
            paintExpression(i_c, i_area, i_g, i_loader, PageBrowser.s_highlighttextbgpaint, i_depth + 1);
        }
        else if ("highlight".equals(name))
        {
            // highlight(bgpaint) joins its parameters with commas back into one expression;
            // without parameters, the drag and drop highlight color is used as a solid fill.
            if (params.length > 0)
            {
                paintExpression(i_c, i_area, i_g, i_loader, joinParams(params), i_depth + 1);
            }
            else
            {
                // The color string is decoded again on every paint, so a change to
                // PageBrowser.s_dragdrophightlightcolor takes effect on the next repaint.
                fill(i_g, i_area, decodeColor(PageBrowser.s_dragdrophightlightcolor), null, true);
            }
        }
        else if ("buttonmouseover".equals(name))
        {
            paintExpression(i_c, i_area, i_g, i_loader, PageBrowser.s_unfilledbuttonmouseoverbgpaint, i_depth + 1);
        }
        else if ("buttonpressed".equals(name))
        {
            paintExpression(i_c, i_area, i_g, i_loader, PageBrowser.s_unfilledbuttonpressedbgpaint, i_depth + 1);
        }
        else if ("odd".equals(name))
        {
            // A color parameter that decodes to null makes fill paint nothing, whereas omitting
            // the parameter uses DEFAULT_COLOR_ODD.
            Color color = params.length > 0 ? decodeColor(params[0]) : DEFAULT_COLOR_ODD;
            fill(i_g, i_area, color, null, true);
        }
        else if ("even".equals(name))
        {
            if (params.length > 0)
            {
                fill(i_g, i_area, decodeColor(params[0]), null, true);
            }
        }
        else if ("sortup".equals(name))
        {
            // Sort markers are drawn over the whole area; the parameter list is sequence, then
            // alignment.
            paintSortMarker(i_area, i_g, i_loader, true, params);
        }
        else if ("sortdown".equals(name))
        {
            paintSortMarker(i_area, i_g, i_loader, false, params);
        }
        else if ("formatadvice".equals(name))
        {
            // The advice shows only while the component's text is empty, so it disappears as soon
            // as the user types.
            if (checkIfTextIsEmpty(i_c))
            {
                paintFormatAdvice(i_c, i_area, i_g, params);
            }
        }
    }

    // ------------------------------------------------------------------------
    // commands
    // ------------------------------------------------------------------------

    private static void paintSelect(Component i_c, Rectangle i_area, Graphics2D i_g, IImageLoader i_loader, String[] i_params, int i_depth)
    {
        // Three forms: no parameters uses the configured selection expression or else the color
        // pair; a parameter containing '(' is a nested expression; anything else is read as one or
        // two colors.
        if (i_params.length == 0)
        {
            if (s_selectionBgpaint != null)
            {
                paintExpression(i_c, i_area, i_g, i_loader, s_selectionBgpaint, i_depth + 1);
            }
            else
            {
                fill(i_g, i_area, s_colorSelect1, s_colorSelect2, true);
            }
            return;
        }
        // a nested expression, e.g. select(rectangle(...)), or a color pair
        if (i_params[0].indexOf('(') >= 0)
        {
            paintExpression(i_c, i_area, i_g, i_loader, joinParams(i_params), i_depth + 1);
            return;
        }
        Color color1 = decodeColor(i_params[0]);
        Color color2 = decodeColor(param(i_params, 1));
        // If the first color does not decode, for example select(null), both colors fall back to
        // the current selection pair. A missing second color alone gives a solid fill with the
        // first.
        if (color1 == null)
        {
            color1 = s_colorSelect1;
            color2 = s_colorSelect2;
        }
        fill(i_g, i_area, color1, color2, true);
    }

    /**
     * Does nothing for a null first color or an empty rectangle. With no second color, or one
     * equal to the first, the fill is solid; otherwise the gradient runs edge to edge, for example
     * from y=0 to y=20 for a vertical fill of a rectangle 20 pixels high.
     */
    private static void fill(Graphics2D i_g, Rectangle i_r, Color i_color1, Color i_color2, boolean i_vertical)
    {
        if (i_color1 == null || i_r.width <= 0 || i_r.height <= 0)
        {
            return;
        }
        if (i_color2 == null || i_color2.equals(i_color1))
        {
            i_g.setColor(i_color1);
        }
        else
        {
            Paint paint;
            if (i_vertical)
            {
                paint = new GradientPaint(i_r.x, i_r.y, i_color1, i_r.x, i_r.y + i_r.height, i_color2);
            }
            else
            {
                paint = new GradientPaint(i_r.x, i_r.y, i_color1, i_r.x + i_r.width, i_r.y, i_color2);
            }
            i_g.setPaint(paint);
        }
        i_g.fillRect(i_r.x, i_r.y, i_r.width, i_r.height);
    }

    /**
     * Draws the outline as filled stripes instead of a stroked rectangle, so the thickness grows
     * inward from the rectangle's edge.
     */
    private static void drawBorder(Graphics2D i_g, Rectangle i_r, Color i_color, int i_thickness)
    {
        if (i_color == null || i_thickness <= 0 || i_r.width <= 0 || i_r.height <= 0)
        {
            return;
        }
        i_g.setColor(i_color);
        // The thickness is capped at about half the width and half the height. For example, in a
        // 20x10 rectangle with thickness 3, the top and bottom stripes are 20x3 and the side
        // stripes 3x4, starting at y+3.
        int t = Math.min(i_thickness, Math.min((i_r.width + 1) / 2, (i_r.height + 1) / 2));
        // four stripes, so that transparent colors are not painted twice in the corners
        i_g.fillRect(i_r.x, i_r.y, i_r.width, t);
        i_g.fillRect(i_r.x, i_r.y + i_r.height - t, i_r.width, t);
        i_g.fillRect(i_r.x, i_r.y + t, t, i_r.height - 2 * t);
        i_g.fillRect(i_r.x + i_r.width - t, i_r.y + t, t, i_r.height - 2 * t);
    }

    /**
     * Lines start one distance in from the left and top edges, not on them. For example, an area
     * 25 wide with distance 10 gets vertical lines at x=10 and x=20.
     */
    private static void drawGrid(Graphics2D i_g, Rectangle i_area, int i_distance, Color i_color)
    {
        if (i_color == null || i_distance <= 0)
        {
            return;
        }
        i_g.setColor(i_color);
        Stroke stroke = new BasicStroke(1f);
        i_g.setStroke(stroke);
        for (int x = i_area.x + i_distance; x < i_area.x + i_area.width; x += i_distance)
        {
            i_g.drawLine(x, i_area.y, x, i_area.y + i_area.height - 1);
        }
        for (int y = i_area.y + i_distance; y < i_area.y + i_area.height; y += i_distance)
        {
            i_g.drawLine(i_area.x, y, i_area.x + i_area.width - 1, y);
        }
    }

    /**
     * write(x,y,text,size,color,anchor)
     */
    private static void write(Component i_c, Rectangle i_area, Graphics2D i_g, String[] i_params)
    {
        // The text is the third parameter; without it nothing is written.
        String text = param(i_params, 2);
        if (text == null || text.length() == 0)
        {
            return;
        }
        // Positions are relative to the area, with percentages of its width for x and of its
        // height for y; "50%" in an area 80 wide gives x = area.x + 40.
        int x = i_area.x + decodeSize(param(i_params, 0), i_area.width);
        int y = i_area.y + decodeSize(param(i_params, 1), i_area.height);
        // A size of 0 or less, including a missing size, keeps the size of the component's font; a
        // missing color falls back to gray.
        float size = (float) ValueManager.decodeInt(param(i_params, 3), 0);
        Color color = decodeColor(param(i_params, 4));
        String anchor = param(i_params, 5);
        Font font = findFont(i_c);
        if (size > 0)
        {
            font = font.deriveFont(size);
        }
        drawText(i_g, text, font, color != null ? color : Color.GRAY, x, y, anchor);
    }

    /**
     * The anchor is read as a horizontal prefix (left, center, right) and a vertical suffix (top,
     * middle, bottom); null means "lefttop", and an unknown anchor is treated as left and top.
     */
    private static void drawText(Graphics2D i_g, String i_text, Font i_font, Color i_color, int i_x, int i_y, String i_anchor)
    {
        i_g.setFont(i_font);
        i_g.setColor(i_color);
        FontMetrics fm = i_g.getFontMetrics();
        int width = fm.stringWidth(i_text);
        String anchor = i_anchor == null ? "lefttop" : i_anchor.toLowerCase(Locale.ENGLISH);
        int x = i_x;
        if (anchor.startsWith("center"))
        {
            x = i_x - width / 2;
        }
        else if (anchor.startsWith("right"))
        {
            x = i_x - width;
        }
        // The baseline is placed so the anchor point lies at the text's top, middle or bottom. For
        // example, with ascent 12, descent 3 and y=50, the baseline is 62 for top, 54 for middle
        // and 47 for bottom.
        int baseline = i_y + fm.getAscent();
        if (anchor.endsWith("middle"))
        {
            baseline = i_y + (fm.getAscent() - fm.getDescent()) / 2;
        }
        else if (anchor.endsWith("bottom"))
        {
            baseline = i_y - fm.getDescent();
        }
        i_g.drawString(i_text, x, baseline);
    }

    /**
     * sortup(sequence,align) / sortdown(sequence,align): the configured sort image (or a small
     * triangle) at the top center, or at the left/right side; a sequence above 0 is written next
     * to it.
     */
    private static void paintSortMarker(Rectangle i_area, Graphics2D i_g, IImageLoader i_loader, boolean i_up, String[] i_params)
    {
        int sequence = ValueManager.decodeInt(param(i_params, 0), 0);
        String align = param(i_params, 1);
        if (align == null)
        {
            align = "center";
        }
        // Every '!' is removed from the alignment before it is compared, and the comparison
        // ignores case; any value other than left or right is treated as center.
        align = align.replace("!", "").toLowerCase(Locale.ENGLISH);
        String imageUrl = i_up ? s_imageSortUp : s_imageSortDown;
        ImageIcon image = null;
        if (imageUrl != null && i_loader != null)
        {
            image = i_loader.loadImageIcon(imageUrl);
        }
        // Without an image, the marker is a 7x4 triangle.
        int iw = image != null ? image.getIconWidth() : 7;
        int ih = image != null ? image.getIconHeight() : 4;
        int x;
        int y;
        if ("left".equals(align))
        {
            // Left and right markers sit 3 pixels inside the edge and are centered vertically. The
            // centered marker sits 1 pixel below the top; for example, in an area 100 wide it
            // starts at x=46 with the triangle.
            x = i_area.x + 3;
            y = i_area.y + (i_area.height - ih) / 2;
        }
        else if ("right".equals(align))
        {
            x = i_area.x + i_area.width - iw - 3;
            y = i_area.y + (i_area.height - ih) / 2;
        }
        else
        {
            x = i_area.x + (i_area.width - iw) / 2;
            y = i_area.y + 1;
        }
        if (image != null)
        {
            i_g.drawImage(image.getImage(), x, y, null);
        }
        else
        {
            // Antialiasing applies only to this command's own graphics copy, which paintExpression
            // disposes afterwards.
            i_g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            i_g.setColor(COLOR_SORT);
            Polygon p = new Polygon();
            if (i_up)
            {
                p.addPoint(x, y + ih);
                p.addPoint(x + iw, y + ih);
                p.addPoint(x + iw / 2, y);
            }
            else
            {
                p.addPoint(x, y);
                p.addPoint(x + iw, y);
                p.addPoint(x + iw / 2, y + ih);
            }
            i_g.fillPolygon(p);
        }
        // A sequence of 0 or below, or a missing one, draws no number; multi-column sorts use it
        // to show the order.
        if (sequence > 0)
        {
            Font font = UIManager.getFont("Label.font");
            if (font == null)
            {
                font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
            }
            // The number is 3 points smaller than the label font, but at least 8 points.
            font = font.deriveFont(Math.max(8f, font.getSize2D() - 3f));
            String text = "" + sequence;
            if ("left".equals(align) || "right".equals(align))
            {
                // the number goes on the inner side of the image
                if ("left".equals(align))
                {
                    drawText(i_g, text, font, COLOR_SORT, x + iw + 1, y + ih / 2, "leftmiddle");
                }
                else
                {
                    drawText(i_g, text, font, COLOR_SORT, x - 1, y + ih / 2, "rightmiddle");
                }
            }
            else
            {
                // For a centered marker, the number sits right of the image and 1 pixel above it.
                drawText(i_g, text, font, COLOR_SORT, x + iw + 2, y - 1, "lefttop");
            }
        }
    }

    /**
     * formatadvice(format,mask[,country,language]): the expected input format (the mask, or the
     * pattern of the locale), grey at the right side of an empty field.
     */
    private static void paintFormatAdvice(Component i_c, Rectangle i_area, Graphics2D i_g, String[] i_params)
    {
        String format = param(i_params, 0);
        String mask = param(i_params, 1);
        Locale locale = Locale.getDefault();
        String country = param(i_params, 2);
        String language = param(i_params, 3);
        // A country or language given as a parameter replaces only that part of the default
        // locale.
        if (country != null || language != null)
        {
            locale = new Locale(language != null ? language : locale.getLanguage(), country != null ? country : locale.getCountry());
        }
        String advice = null;
        // An explicit mask wins over the format; the text "null" counts as no mask.
        if (mask != null && mask.length() > 0 && !"null".equals(mask))
        {
            advice = mask;
        }
        else if ("date".equals(format))
        {
            // The pattern comes from the SHORT style of the locale. toPattern returns null if the
            // format is not a SimpleDateFormat, and nothing is painted then.
            advice = toPattern(DateFormat.getDateInstance(DateFormat.SHORT, locale));
        }
        else if ("time".equals(format))
        {
            advice = toPattern(DateFormat.getTimeInstance(DateFormat.SHORT, locale));
        }
        else if ("datetime".equals(format))
        {
            advice = toPattern(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale));
        }
        else if ("float".equals(format) || "double".equals(format) || "bigdecimal".equals(format))
        {
            // Uses the locale's decimal separator, for example "0,00" for Locale.GERMANY.
            advice = "0" + new DecimalFormatSymbols(locale).getDecimalSeparator() + "00";
        }
        else if ("int".equals(format) || "long".equals(format) || "biginteger".equals(format) || "short".equals(format))
        {
            advice = "0";
        }
        if (advice == null)
        {
            return;
        }
        Font font = findFont(i_c);
        // The advice is drawn 2 points smaller than the component font, at least 8 points,
        // right-aligned 3 pixels inside the right edge and centered vertically.
        font = font.deriveFont(Math.max(8f, font.getSize2D() - 2f));
        drawText(i_g, advice, font, COLOR_ADVICE, i_area.x + i_area.width - 3, i_area.y + i_area.height / 2, "rightmiddle");
    }

    private static String toPattern(DateFormat i_format)
    {
        if (i_format instanceof SimpleDateFormat)
        {
            return ((SimpleDateFormat) i_format).toPattern();
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------

    private static boolean checkIfTextIsEmpty(Component i_c)
    {
        // Only text components, IField, labels and buttons have their text read; a null component
        // or any other type counts as empty.
        String text = null;
        if (i_c instanceof JTextComponent)
        {
            text = ((JTextComponent) i_c).getText();
        }
        else if (i_c instanceof IField)
        {
            text = ((IField) i_c).getText();
        }
        else if (i_c instanceof JLabel)
        {
            text = ((JLabel) i_c).getText();
        }
        else if (i_c instanceof AbstractButton)
        {
            text = ((AbstractButton) i_c).getText();
        }
        return text == null || text.length() == 0;
    }

    /**
     * Falls back from the component's font to the look and feel's label font, and then to a plain
     * 12 point sans serif font.
     */
    private static Font findFont(Component i_c)
    {
        Font font = i_c != null ? i_c.getFont() : null;
        if (font == null)
        {
            font = UIManager.getFont("Label.font");
        }
        if (font == null)
        {
            font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        }
        return font;
    }

    /**
     * x,y,width,height out of the first four parameters; missing ones cover the whole area.
     */
    private static Rectangle decodeRectangle(Rectangle i_area, String[] i_params)
    {
        // Missing x and y default to 0, and missing width and height to the full area. For
        // example, in an area 200x40, the parameters "10", "50%" and "100%-20" give x=10, y=20 and
        // a width of 180.
        int x = decodeSizeOrDefault(param(i_params, 0), i_area.width, 0);
        int y = decodeSizeOrDefault(param(i_params, 1), i_area.height, 0);
        int w = decodeSizeOrDefault(param(i_params, 2), i_area.width, i_area.width);
        int h = decodeSizeOrDefault(param(i_params, 3), i_area.height, i_area.height);
        return new Rectangle(i_area.x + x, i_area.y + y, w, h);
    }

    private static int decodeSizeOrDefault(String i_value, int i_reference, int i_default)
    {
        if (i_value == null || i_value.length() == 0)
        {
            return i_default;
        }
        return decodeSize(i_value, i_reference);
    }

    /**
     * Sums of pixel and percentage terms, e.g. "5", "50%", "100%-2", "50%+3".
     */
    static int decodeSize(String i_value, int i_reference)
    {
        // Splits before each '+' or '-' and keeps the sign with its term. For example, "100%-2"
        // with reference 50 gives 50 - 2 = 48; unparsable terms add nothing, so "abc" gives 0, and
        // the sum is rounded at the end.
        if (i_value == null)
        {
            return 0;
        }
        String value = i_value.replace(" ", "");
        float result = 0;
        int start = 0;
        // Starting at 1 means a leading sign belongs to the first term instead of producing an
        // empty term.
        for (int i = 1; i <= value.length(); i++)
        {
            if (i == value.length() || value.charAt(i) == '+' || value.charAt(i) == '-')
            {
                String term = value.substring(start, i);
                start = i;
                // Skips empty and sign-only terms, so "5+-3" is read as the terms "5", "+" and
                // "-3" and gives 2.
                if (term.length() == 0 || "+".equals(term) || "-".equals(term))
                {
                    continue;
                }
                try
                {
                    if (term.endsWith("%"))
                    {
                        result += Float.parseFloat(term.substring(0, term.length() - 1)) * i_reference / 100f;
                    }
                    else
                    {
                        result += Float.parseFloat(term);
                    }
                }
                catch (NumberFormatException nfe)
                {
                    // term ignored
                }
            }
        }
        return Math.round(result);
    }

    private static Color decodeColor(String i_color)
    {
        // The literal text "null" counts as no color, just like an empty value.
        if (i_color == null || i_color.length() == 0 || "null".equals(i_color))
        {
            return null;
        }
        return ValueManager.decodeColor(i_color);
    }

    private static Color decodeColorOrDefault(String i_color, Color i_default)
    {
        try
        {
            Color result = decodeColor(i_color);
            return result != null ? result : i_default;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Invalid color: " + i_color, t);
            return i_default;
        }
    }

    /**
     * Indexes past the end give null, so optional parameters can be read without checking the
     * length.
     */
    private static String param(String[] i_params, int i_index)
    {
        if (i_index >= i_params.length)
        {
            return null;
        }
        return i_params[i_index];
    }

    /**
     * Rebuilds a nested expression from its parameter list, with a comma between parameters.
     */
    private static String joinParams(String[] i_params)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < i_params.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append(i_params[i]);
        }
        return sb.toString();
    }

    /**
     * Strips one pair of matching single or double quotes; "'a'" becomes a, while "'a" and "'a\""
     * stay unchanged.
     */
    private static String unquote(String i_value)
    {
        if (i_value.length() >= 2)
        {
            char first = i_value.charAt(0);
            char last = i_value.charAt(i_value.length() - 1);
            if ((first == '\'' || first == '"') && last == first)
            {
                return i_value.substring(1, i_value.length() - 1);
            }
        }
        return i_value;
    }

    /**
     * Splits at the separator outside of parentheses and quoted parameters.
     */
    private static List<String> split(String i_value, char i_separator)
    {
        List<String> result = new ArrayList<String>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < i_value.length(); i++)
        {
            char ch = i_value.charAt(i);
            // Inside quotes, separators and parentheses are literal until the same quote character
            // appears again.
            if (quote != 0)
            {
                if (ch == quote)
                {
                    quote = 0;
                }
            }
            else if ((ch == '\'' || ch == '"') && i_value.substring(start, i).trim().length() == 0)
            {
                // quotes count only when they open a parameter
                quote = ch;
            }
            else if (ch == '(')
            {
                depth++;
            }
            else if (ch == ')')
            {
                // The depth never drops below 0, so a stray ')' does not stop later separators
                // from splitting.
                depth = Math.max(0, depth - 1);
            }
            else if (ch == i_separator && depth == 0)
            {
                result.add(i_value.substring(start, i));
                start = i + 1;
            }
        }
        // The last piece is always added, so an empty input or a trailing separator yields an
        // empty entry; paintExpression skips empty commands, and paintCommand splits only
        // non-empty parameter text.
        result.add(i_value.substring(start));
        return result;
    }
}
