package org.daltenia.client.util.valuemgmt;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import org.daltenia.client.controls.util.NoBorder;
import org.daltenia.client.util.log.CLog;

/**
 * Decoding of attribute values that come from the server (sizes, colors, fonts, borders, CSV,
 * method calls, ...) and encoding of values that go back. Formats:
 * <ul>
 * <li>color: "#RRGGBB" or "#RRGGBBAA" (AA = alpha)</li>
 * <li>size: pixels "100" (scaled by the size factor), percent "100%" (negative: -100), an
 * optional minimum after ';' ("100%;200"), a trailing '+' marks the size as hint only</li>
 * <li>complex value (font, border, ...): "name:value;name:value"</li>
 * <li>CSV: values separated by ',' or ';'; inside a value ',' is written as \x2C and ';' as
 * \x3B</li>
 * <li>method: "name(param1,param2)", parameters encoded like CSV</li>
 * </ul>
 */
public class ValueManager
{
    /** Border meaning "no border at all". */
    public static final Border BORDER_NOBORDER = new NoBorder();

    static final String COMMA_ESCAPE = "\\x2C";

    static final String SEMICOLON_ESCAPE = "\\x3B";

    static Map<String, Color> s_colorCache = new HashMap<String, Color>();

    static Map<String, Pattern> s_patternCache = new HashMap<String, Pattern>();

    /**
     * Information on a hot key: key code plus the modifiers that must be pressed.
     */
    public static class HotKeyInfo
    {
        public int m_keyCode;
        public boolean m_isAltDown = false;
        public boolean m_isControlDown = false;
        public boolean m_isShiftDown = false;

        public HotKeyInfo(int i_keyCode)
        {
            m_keyCode = i_keyCode;
        }
    }

    /**
     * An image name with its flags removed (see decodeImageName).
     */
    public static class ImageData
    {
        public String imageName;
        public boolean buffer = false;
        public boolean followScaling = true;
    }

    /**
     * Drops the buffered decodings, so that changed client parameters (e.g. scale factors)
     * apply to all values decoded from now on.
     */
    public static synchronized void initialize()
    {
        s_colorCache.clear();
        s_patternCache.clear();
    }

    // ------------------------------------------------------------------------
    // strings
    // ------------------------------------------------------------------------

    public static boolean checkIfStringsAreEqual(String i_s1, String i_s2)
    {
        if (i_s1 == null)
            return i_s2 == null;
        return i_s1.equals(i_s2);
    }

    /**
     * Joins all strings. With i_clearList the list entries are released while joining (the list
     * is empty afterwards), so large parts can be collected early.
     */
    public static String concatenateStrings(List<String> i_strings, boolean i_clearList)
    {
        int length = 0;
        for (String s : i_strings)
        {
            if (s != null)
                length += s.length();
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < i_strings.size(); i++)
        {
            String s = i_strings.get(i);
            if (s != null)
                sb.append(s);
            if (i_clearList)
                i_strings.set(i, null);
        }
        if (i_clearList)
            i_strings.clear();
        return sb.toString();
    }

    /** Lower case for ids and technical names (locale independent). */
    public static String toLowerCaseId(String i_value)
    {
        return i_value == null ? null : i_value.toLowerCase(Locale.ENGLISH);
    }

    /** Upper case for ids and technical names (locale independent). */
    public static String toUpperCaseId(String i_value)
    {
        return i_value == null ? null : i_value.toUpperCase(Locale.ENGLISH);
    }

    /** Lower case for user texts (default locale). */
    public static String toLowerCaseText(String i_value)
    {
        return i_value == null ? null : i_value.toLowerCase(Locale.getDefault());
    }

    /** Upper case for user texts (default locale). */
    public static String toUpperCaseText(String i_value)
    {
        return i_value == null ? null : i_value.toUpperCase(Locale.getDefault());
    }

    public static String getStackstraceString(Throwable i_t)
    {
        if (i_t == null)
            return "";
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        i_t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Text after the last '.' of the file name ("" if there is none).
     */
    public static String getFileExtension(String i_fileName)
    {
        if (i_fileName == null)
            return "";
        int slash = Math.max(i_fileName.lastIndexOf('/'), i_fileName.lastIndexOf('\\'));
        int dot = i_fileName.lastIndexOf('.');
        if (dot < 0 || dot < slash)
            return "";
        return i_fileName.substring(dot + 1);
    }

    /**
     * Unifies a file name: '\' becomes '/', doubled '/' are reduced and the characters * ? " &lt;
     * &gt; | become '_'. A directory name (i_isDirectory) keeps a trailing '/', a file name loses
     * it.
     */
    public static String encodeIntoValidFileName(String i_fileName, boolean i_isDirectory)
    {
        if (i_fileName == null)
            return null;
        String result = i_fileName.replace('\\', '/');
        // a leading "//" (network path) is kept
        String prefix = result.startsWith("//") ? "/" : "";
        while (result.contains("//"))
        {
            result = result.replace("//", "/");
        }
        result = prefix + result;
        result = result.replace('*', '_').replace('?', '_').replace('"', '_').replace('<', '_').replace('>', '_').replace('|', '_');
        if (!i_isDirectory && result.length() > 1 && result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Strips the tags of a text that starts with "&lt;html&gt;" (line breaks become "\n"); other
     * texts are returned unchanged.
     */
    public static String removeAllHtmlTagsIfHtmlString(String i_text)
    {
        if (i_text == null || !toLowerCaseId(i_text.trim()).startsWith("<html"))
            return i_text;
        String result = i_text.replaceAll("(?i)<br\\s*/?>", "\n");
        result = result.replaceAll("<[^>]*>", "");
        result = result.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        return result.trim();
    }

    /**
     * Plain text as HTML tooltip, so that line breaks show; HTML texts are returned unchanged.
     */
    public static String enhanceTooltipTextByHTML(String i_text)
    {
        if (i_text == null)
            return null;
        if (toLowerCaseId(i_text.trim()).startsWith("<html"))
            return i_text;
        String text = i_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        return "<html>" + text + "</html>";
    }

    /**
     * Spaces become non-breaking spaces, so the text is not wrapped.
     */
    public static String replaceNonBreakables(String i_text)
    {
        if (i_text == null)
            return null;
        return i_text.replace(' ', '\u00A0');
    }

    // ------------------------------------------------------------------------
    // checks
    // ------------------------------------------------------------------------

    /**
     * Characters that do not count against the maximum length: with a format (number, date)
     * everything that is not a letter or digit (separators, signs).
     */
    public static int calculateNumberOfIrrelevantMaxLengthCharacters(String i_text, String i_format)
    {
        if (i_text == null || i_format == null || i_format.length() == 0)
            return 0;
        int result = 0;
        for (int i = 0; i < i_text.length(); i++)
        {
            if (!Character.isLetterOrDigit(i_text.charAt(i)))
                result++;
        }
        return result;
    }

    public static boolean checkIfStringExceedsMaxLength(String i_text, String i_format, int i_maxLength)
    {
        if (i_text == null || i_maxLength < 0)
            return false;
        return i_text.length() - calculateNumberOfIrrelevantMaxLengthCharacters(i_text, i_format) > i_maxLength;
    }

    /**
     * True if the whole text matches the regular expression. A null text counts as "". An invalid
     * expression is logged and lets every text pass.
     */
    public static boolean checkIfStringMatchesRegularExpression(String i_text, String i_regex, Object i_locale)
    {
        if (i_regex == null)
            return true;
        Pattern p;
        synchronized (ValueManager.class)
        {
            p = s_patternCache.get(i_regex);
            if (p == null)
            {
                try
                {
                    p = Pattern.compile(i_regex);
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Invalid regular expression: " + i_regex, t);
                    return true;
                }
                s_patternCache.put(i_regex, p);
            }
        }
        return p.matcher(i_text == null ? "" : i_text).matches();
    }

    /**
     * As above; language and country of the field are not needed for matching.
     */
    public static boolean checkIfStringMatchesRegularExpression(String i_text, String i_regex, String i_language, String i_country)
    {
        return checkIfStringMatchesRegularExpression(i_text, i_regex, (Object) null);
    }

    // ------------------------------------------------------------------------
    // numbers, booleans, hex
    // ------------------------------------------------------------------------

    public static boolean decodeBoolean(String i_value, boolean i_default)
    {
        if (i_value == null)
            return i_default;
        String v = i_value.trim();
        if (v.equalsIgnoreCase("true"))
            return true;
        if (v.equalsIgnoreCase("false"))
            return false;
        return i_default;
    }

    public static int decodeInt(String i_value, int i_default)
    {
        if (i_value == null)
            return i_default;
        try
        {
            return Integer.parseInt(stripPlus(i_value.trim()));
        }
        catch (Throwable t)
        {
            return i_default;
        }
    }

    public static long decodeLong(String i_value, long i_default)
    {
        if (i_value == null)
            return i_default;
        try
        {
            return Long.parseLong(stripPlus(i_value.trim()));
        }
        catch (Throwable t)
        {
            return i_default;
        }
    }

    public static float decodeFloat(String i_value, float i_default)
    {
        if (i_value == null)
            return i_default;
        try
        {
            return Float.parseFloat(i_value.trim());
        }
        catch (Throwable t)
        {
            return i_default;
        }
    }

    public static double decodeDouble(String i_value, double i_default)
    {
        if (i_value == null)
            return i_default;
        try
        {
            return Double.parseDouble(i_value.trim());
        }
        catch (Throwable t)
        {
            return i_default;
        }
    }

    private static String stripPlus(String i_value)
    {
        return i_value.startsWith("+") ? i_value.substring(1) : i_value;
    }

    /**
     * Two hex digits per byte, e.g. "0AFF" gives {10, -1}. Null gives an empty array.
     */
    public static byte[] decodeHexString(String i_hex)
    {
        if (i_hex == null)
            return new byte[0];
        String hex = i_hex.trim();
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) + Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return result;
    }

    static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encodeHexString(byte[] i_bytes)
    {
        if (i_bytes == null)
            return "";
        char[] result = new char[i_bytes.length * 2];
        for (int i = 0; i < i_bytes.length; i++)
        {
            result[2 * i] = HEX[(i_bytes[i] >> 4) & 0x0F];
            result[2 * i + 1] = HEX[i_bytes[i] & 0x0F];
        }
        return new String(result);
    }

    // ------------------------------------------------------------------------
    // colors
    // ------------------------------------------------------------------------

    /**
     * "#RRGGBB" or "#RRGGBBAA" (the '#' may be left out). Null or undecodable values give null.
     */
    public static Color decodeColor(String i_value)
    {
        if (i_value == null)
            return null;
        String v = i_value.trim();
        if (v.length() == 0)
            return null;
        synchronized (ValueManager.class)
        {
            Color c = s_colorCache.get(v);
            if (c != null)
                return c;
        }
        String hex = v.startsWith("#") ? v.substring(1) : v;
        Color result = null;
        try
        {
            if (hex.length() == 6)
            {
                result = new Color(Integer.parseInt(hex, 16));
            }
            else if (hex.length() == 8)
            {
                int rgb = Integer.parseInt(hex.substring(0, 6), 16);
                int alpha = Integer.parseInt(hex.substring(6, 8), 16);
                result = new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha);
            }
        }
        catch (Throwable t)
        {
            result = null;
        }
        if (result == null)
        {
            CLog.L.log(CLog.LL_WAR, "Color cannot be decoded: " + i_value);
            return null;
        }
        synchronized (ValueManager.class)
        {
            s_colorCache.put(v, result);
        }
        return result;
    }

    /**
     * As decodeColor(String); a null or undecodable value gives the decoded default.
     */
    public static Color decodeColor(String i_value, String i_default)
    {
        Color result = decodeColor(i_value);
        if (result == null)
            result = decodeColor(i_default);
        return result;
    }

    /**
     * "#RRGGBB", or "#RRGGBBAA" when the color is not opaque.
     */
    public static String encodeColor(Color i_color)
    {
        if (i_color == null)
            return null;
        String result = "#" + hex2(i_color.getRed()) + hex2(i_color.getGreen()) + hex2(i_color.getBlue());
        if (i_color.getAlpha() != 255)
            result += hex2(i_color.getAlpha());
        return result;
    }

    private static String hex2(int i_value)
    {
        return "" + HEX[(i_value >> 4) & 0x0F] + HEX[i_value & 0x0F];
    }

    // ------------------------------------------------------------------------
    // sizes, alignment, padding
    // ------------------------------------------------------------------------

    public static int calculateScaledSize(int i_size)
    {
        return Scale.calculateScaledSize(i_size);
    }

    /**
     * Size with 0 as default (see decodeSize(String, int)).
     */
    public static int decodeSize(String i_value)
    {
        return decodeSize(i_value, 0);
    }

    /**
     * "100" gives 100 scaled by the size factor, "50%" gives -50. A minimum after ';' and a
     * hint marker '+' are ignored here. Null or undecodable values give the default.
     */
    public static int decodeSize(String i_value, int i_default)
    {
        String v = extractMainSize(i_value);
        if (v == null || v.length() == 0)
            return i_default;
        try
        {
            if (v.endsWith("%"))
            {
                return -Math.abs(Integer.parseInt(v.substring(0, v.length() - 1).trim()));
            }
            return Scale.calculateScaledSize(Math.round(Float.parseFloat(v)));
        }
        catch (Throwable t)
        {
            return i_default;
        }
    }

    /**
     * Minimum part of a size "100%;200": 200 scaled; -1 if there is none.
     */
    public static int decodeMinSize(String i_value)
    {
        if (i_value == null)
            return -1;
        int index = i_value.indexOf(';');
        if (index < 0)
            return -1;
        String v = i_value.substring(index + 1).trim();
        try
        {
            int result = Math.round(Float.parseFloat(v));
            if (result < 0)
                return -1;
            return Scale.calculateScaledSize(result);
        }
        catch (Throwable t)
        {
            return -1;
        }
    }

    /**
     * True for sizes with a trailing '+' ("200+"): the size is only a hint, the component may
     * become larger for its content.
     */
    public static boolean checkIfSizeIsHintOnly(String i_value)
    {
        if (i_value == null)
            return false;
        int index = i_value.indexOf(';');
        String v = (index >= 0 ? i_value.substring(0, index) : i_value).trim();
        return v.endsWith("+");
    }

    private static String extractMainSize(String i_value)
    {
        if (i_value == null)
            return null;
        int index = i_value.indexOf(';');
        String v = (index >= 0 ? i_value.substring(0, index) : i_value).trim();
        if (v.endsWith("+"))
            v = v.substring(0, v.length() - 1).trim();
        return v;
    }

    /**
     * "left", "center", "right", "leading", "trailing" as SwingConstants; other values give
     * LEADING.
     */
    public static int decodeAlign(String i_value)
    {
        String v = i_value == null ? "" : toLowerCaseId(i_value.trim());
        if (v.equals("left"))
            return SwingConstants.LEFT;
        if (v.equals("center"))
            return SwingConstants.CENTER;
        if (v.equals("right"))
            return SwingConstants.RIGHT;
        if (v.equals("trailing"))
            return SwingConstants.TRAILING;
        return SwingConstants.LEADING;
    }

    /**
     * "top", "center" (or "middle"), "bottom" as SwingConstants; other values give CENTER.
     */
    public static int decodeValign(String i_value)
    {
        String v = i_value == null ? "" : toLowerCaseId(i_value.trim());
        if (v.equals("top"))
            return SwingConstants.TOP;
        if (v.equals("bottom"))
            return SwingConstants.BOTTOM;
        return SwingConstants.CENTER;
    }

    /**
     * "5" (all sides), "3,5" (top/bottom, left/right), "1,2,3,4" (top, right, bottom, left; ',' ';'
     * or blanks as separator) or "top:1;left:2;bottom:3;right:4". Values are scaled; null gives 0.
     */
    public static Padding decodePadding(String i_value)
    {
        int top = 0, left = 0, bottom = 0, right = 0;
        if (i_value != null && i_value.trim().length() > 0)
        {
            String v = i_value.trim();
            if (v.indexOf(':') >= 0)
            {
                Map<String, String> m = decodeComplexValue(v);
                top = decodeInt(m.get("top"), 0);
                left = decodeInt(m.get("left"), 0);
                bottom = decodeInt(m.get("bottom"), 0);
                right = decodeInt(m.get("right"), 0);
            }
            else
            {
                String[] parts = v.split("[,;\\s]+");
                if (parts.length >= 4)
                {
                    top = decodeInt(parts[0], 0);
                    right = decodeInt(parts[1], 0);
                    bottom = decodeInt(parts[2], 0);
                    left = decodeInt(parts[3], 0);
                }
                else if (parts.length >= 2)
                {
                    top = bottom = decodeInt(parts[0], 0);
                    left = right = decodeInt(parts[1], 0);
                }
                else
                {
                    top = left = bottom = right = decodeInt(parts[0], 0);
                }
            }
        }
        return new Padding(Scale.calculateScaledSize(top), Scale.calculateScaledSize(left), Scale.calculateScaledSize(bottom),
                Scale.calculateScaledSize(right));
    }

    // ------------------------------------------------------------------------
    // fonts, borders
    // ------------------------------------------------------------------------

    /**
     * Scaled default font of the client (font of text fields from the look and feel).
     */
    public static Font getDefaultScaledFont()
    {
        Font f = UIManager.getFont("TextField.font");
        if (f == null)
            f = decodeFont("");
        return f;
    }

    /**
     * "family:Arial;size:12;weight:bold;style:italic", each part optional; the missing parts come
     * from the default label font. The size is scaled by the font factor.
     */
    public static Font decodeFont(String i_value)
    {
        Font base = UIManager.getFont("Label.font");
        if (base == null)
            base = new Font("Dialog", Font.PLAIN, Math.round(12 * Scale.getFontFactor()));
        if (i_value == null || i_value.trim().length() == 0)
            return base;
        Map<String, String> m = decodeComplexValue(i_value);
        String family = m.get("family");
        int style = base.getStyle();
        String weight = m.get("weight");
        if (weight != null)
        {
            if (toLowerCaseId(weight.trim()).equals("bold"))
                style = style | Font.BOLD;
            else
                style = style & ~Font.BOLD;
        }
        String sStyle = m.get("style");
        if (sStyle != null)
        {
            if (toLowerCaseId(sStyle.trim()).equals("italic"))
                style = style | Font.ITALIC;
            else
                style = style & ~Font.ITALIC;
        }
        float size = base.getSize2D();
        String sSize = m.get("size");
        if (sSize != null)
        {
            float f = decodeFloat(sSize, -1);
            if (f > 0)
                size = f * Scale.getFontFactor();
        }
        Font result = family != null ? new Font(family.trim(), style, Math.round(size)) : base.deriveFont(style);
        return result.deriveFont(size);
    }

    /**
     * "#RRGGBB[AA]": 1 pixel line; "none": no border;
     * "top:1;left:1;bottom:1;right:1;color:#c0c0c0": lines per side (a missing side is 0), without
     * color only a distance; "top2:..;left2:..;bottom2:..;right2:..;color2:.." adds an inner
     * border. Sizes are scaled.
     */
    public static Border decodeBorder(String i_value)
    {
        if (i_value == null)
            return null;
        String v = i_value.trim();
        if (v.length() == 0 || toLowerCaseId(v).equals("none"))
            return BORDER_NOBORDER;
        if (v.indexOf(':') < 0)
        {
            Color c = decodeColor(v);
            if (c == null)
                return BORDER_NOBORDER;
            return new LineBorder(c, Math.max(1, Scale.calculateScaledSize(1)));
        }
        Map<String, String> m = decodeComplexValue(v);
        Border outer = createSideBorder(m, "");
        if (m.containsKey("top2") || m.containsKey("left2") || m.containsKey("bottom2") || m.containsKey("right2") || m.containsKey("color2"))
        {
            return new CompoundBorder(outer, createSideBorder(m, "2"));
        }
        return outer;
    }

    private static Border createSideBorder(Map<String, String> i_values, String i_suffix)
    {
        int top = Scale.calculateScaledSize(decodeInt(i_values.get("top" + i_suffix), 0));
        int left = Scale.calculateScaledSize(decodeInt(i_values.get("left" + i_suffix), 0));
        int bottom = Scale.calculateScaledSize(decodeInt(i_values.get("bottom" + i_suffix), 0));
        int right = Scale.calculateScaledSize(decodeInt(i_values.get("right" + i_suffix), 0));
        Color color = decodeColor(i_values.get("color" + i_suffix));
        if (color == null)
            return new NoBorder(top, left, bottom, right, true);
        return new MatteBorder(top, left, bottom, right, color);
    }

    // ------------------------------------------------------------------------
    // complex values, CSV, methods
    // ------------------------------------------------------------------------

    /**
     * "name:value;name:value" into a map (in order). The value is everything after the first ':';
     * an item without ':' gets the value "".
     */
    public static Map<String, String> decodeComplexValue(String i_value)
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (i_value == null)
            return result;
        for (String item : i_value.split(";"))
        {
            if (item.trim().length() == 0)
                continue;
            int colon = item.indexOf(':');
            if (colon < 0)
                result.put(item.trim(), "");
            else
                result.put(item.substring(0, colon).trim(), item.substring(colon + 1));
        }
        return result;
    }

    public static String encodeComplexValue(Map<String, String> i_values)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : i_values.entrySet())
        {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(e.getKey()).append(':').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    /**
     * Values separated by ',' or ';'; "\x2C" and "\x3B" inside a value stand for ',' and ';'.
     * Null or "" give an empty array.
     */
    public static String[] decodeCSV(String i_csv)
    {
        return splitEscaped(i_csv, "[,;]");
    }

    private static String[] splitEscaped(String i_text, String i_separatorRegex)
    {
        if (i_text == null || i_text.length() == 0)
            return new String[0];
        String[] parts = i_text.split(i_separatorRegex, -1);
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = parts[i].replace(COMMA_ESCAPE, ",").replace(SEMICOLON_ESCAPE, ";");
        }
        return parts;
    }

    /**
     * As decodeCSV(String); values equal to i_nullValue (e.g. "@null@") become null.
     */
    public static String[] decodeCSV(String i_csv, String i_nullValue)
    {
        String[] result = decodeCSV(i_csv);
        for (int i = 0; i < result.length; i++)
        {
            if (result[i].equals(i_nullValue))
                result[i] = null;
        }
        return result;
    }

    /**
     * CSV (separator ',') of a String[]/Object[] or a Collection; null values are written as "".
     */
    public static String encodeCSV(Object i_values)
    {
        List<Object> values = new ArrayList<Object>();
        if (i_values instanceof Object[])
        {
            for (Object o : (Object[]) i_values)
                values.add(o);
        }
        else if (i_values instanceof Collection)
        {
            values.addAll((Collection<?>) i_values);
        }
        else if (i_values != null)
        {
            values.add(i_values);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++)
        {
            if (i > 0)
                sb.append(',');
            Object o = values.get(i);
            if (o != null)
                sb.append(o.toString().replace(",", COMMA_ESCAPE).replace(";", SEMICOLON_ESCAPE));
        }
        return sb.toString();
    }

    /**
     * Plain list separated by ',' without escaping; commas inside brackets do not separate, so
     * "get(a),set(b,c)" gives "get(a)" and "set(b,c)". Entries are trimmed.
     */
    public static String[] decodeStraightCSV(String i_csv)
    {
        List<String> result = new ArrayList<String>();
        if (i_csv == null || i_csv.trim().length() == 0)
            return new String[0];
        int depth = 0;
        int start = 0;
        for (int i = 0; i < i_csv.length(); i++)
        {
            char c = i_csv.charAt(i);
            if (c == '(')
                depth++;
            else if (c == ')' && depth > 0)
                depth--;
            else if (c == ',' && depth == 0)
            {
                result.add(i_csv.substring(start, i).trim());
                start = i + 1;
            }
        }
        result.add(i_csv.substring(start).trim());
        return result.toArray(new String[result.size()]);
    }

    /** "1,2,3" as ints; undecodable entries give 0. */
    public static int[] decodeStraighIntCSV(String i_csv)
    {
        String[] values = decodeStraightCSV(i_csv);
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = decodeInt(values[i], 0);
        return result;
    }

    public static String encodeStraightIntCSV(int[] i_values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < i_values.length; i++)
        {
            if (i > 0)
                sb.append(',');
            sb.append(i_values[i]);
        }
        return sb.toString();
    }

    /** Sizes as in decodeSize ("100,50%,80"); undecodable entries give 0. */
    public static int[] decodeStraightSizeCSV(String i_csv)
    {
        String[] values = decodeStraightCSV(i_csv);
        int[] result = new int[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = decodeSize(values[i], 0);
        return result;
    }

    /**
     * Screen sizes back to server sizes (unscaled); negative values are written as percent.
     */
    public static String encodeStraightSizeCSV(int[] i_values)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < i_values.length; i++)
        {
            if (i > 0)
                sb.append(',');
            if (i_values[i] < 0)
                sb.append(-i_values[i]).append('%');
            else
                sb.append(Scale.calculateSize(i_values[i]));
        }
        return sb.toString();
    }

    /**
     * "name(p1,p2)": parameters encoded as CSV (null as ""), e.g. "invoke()" or "drop(a,b\x2Cc)".
     */
    public static String encodeMethod(String i_name, String[] i_params)
    {
        return i_name + "(" + (i_params == null ? "" : encodeCSV(i_params)) + ")";
    }

    /** Text before '(' (the whole text if there is none), trimmed. */
    public static String decodeMethodName(String i_method)
    {
        if (i_method == null)
            return null;
        int index = i_method.indexOf('(');
        return (index < 0 ? i_method : i_method.substring(0, index)).trim();
    }

    /**
     * Parameters between the first '(' and the last ')', separated by ',' (escapes as in CSV);
     * "name()" and texts without '(' give an empty array.
     */
    public static String[] decodeMethodParams(String i_method)
    {
        if (i_method == null)
            return new String[0];
        int open = i_method.indexOf('(');
        if (open < 0)
            return new String[0];
        int close = i_method.lastIndexOf(')');
        if (close < open)
            close = i_method.length();
        return splitEscaped(i_method.substring(open + 1, close), ",");
    }

    // ------------------------------------------------------------------------
    // hot keys
    // ------------------------------------------------------------------------

    /**
     * "ctrl-shift-F5", "alt+ENTER", "ctrl-83": modifiers ctrl/control, alt, shift, then the key as
     * KeyEvent name without "VK_" (a single digit is the digit key) or as key code of two or more
     * digits. Null or undecodable values give null.
     */
    public static HotKeyInfo decodeHotKey(String i_value)
    {
        if (i_value == null || i_value.trim().length() == 0)
            return null;
        String[] tokens = i_value.trim().split("[-+ ]+");
        boolean ctrl = false, alt = false, shift = false;
        for (int i = 0; i < tokens.length - 1; i++)
        {
            String t = toLowerCaseId(tokens[i]);
            if (t.equals("ctrl") || t.equals("control"))
                ctrl = true;
            else if (t.equals("alt"))
                alt = true;
            else if (t.equals("shift"))
                shift = true;
            else
                return null;
        }
        int keyCode = decodeKeyCode(tokens[tokens.length - 1]);
        if (keyCode == KeyEvent.VK_UNDEFINED)
        {
            CLog.L.log(CLog.LL_WAR, "Hot key cannot be decoded: " + i_value);
            return null;
        }
        HotKeyInfo result = new HotKeyInfo(keyCode);
        result.m_isControlDown = ctrl;
        result.m_isAltDown = alt;
        result.m_isShiftDown = shift;
        return result;
    }

    private static int decodeKeyCode(String i_key)
    {
        // a single digit is the digit key ("ctrl+1"), longer numbers are key codes ("ctrl-83")
        int code = i_key.trim().length() > 1 ? decodeInt(i_key, -1) : -1;
        if (code >= 0)
            return code;
        try
        {
            Field f = KeyEvent.class.getField("VK_" + toUpperCaseId(i_key.trim()));
            return f.getInt(null);
        }
        catch (Throwable t)
        {
            return KeyEvent.VK_UNDEFINED;
        }
    }

    /**
     * Readable form of a hot key, e.g. "Ctrl+Shift+F5"; "" for null.
     */
    public static String createHotKeyString(HotKeyInfo i_hotKey)
    {
        if (i_hotKey == null)
            return "";
        StringBuilder sb = new StringBuilder();
        if (i_hotKey.m_isControlDown)
            sb.append(KeyEvent.getKeyText(KeyEvent.VK_CONTROL)).append('+');
        if (i_hotKey.m_isAltDown)
            sb.append(KeyEvent.getKeyText(KeyEvent.VK_ALT)).append('+');
        if (i_hotKey.m_isShiftDown)
            sb.append(KeyEvent.getKeyText(KeyEvent.VK_SHIFT)).append('+');
        sb.append(KeyEvent.getKeyText(i_hotKey.m_keyCode));
        return sb.toString();
    }

    // ------------------------------------------------------------------------
    // images
    // ------------------------------------------------------------------------

    /**
     * Splits the flags off an image name: "&amp;buffer" keeps a copy in the local image buffer,
     * "&amp;noscaling" keeps the original size. "&amp;mirrorrtl" (mirror the image in
     * right-to-left orientation) stays in the name only in right-to-left orientation, where the
     * reader mirrors it.
     */
    public static ImageData decodeImageName(String i_name, boolean i_isLeftToRight)
    {
        ImageData result = new ImageData();
        String name = i_name == null ? "" : i_name;
        if (name.contains("&buffer"))
        {
            result.buffer = true;
            name = name.replace("&buffer", "");
        }
        if (name.contains("&noscaling"))
        {
            result.followScaling = false;
            name = name.replace("&noscaling", "");
        }
        if (i_isLeftToRight && name.contains("&mirrorrtl"))
        {
            name = name.replace("&mirrorrtl", "");
        }
        result.imageName = name;
        return result;
    }

    // ------------------------------------------------------------------------
    // dates
    // ------------------------------------------------------------------------

    /**
     * Calendar in the given time zone id (e.g. "Europe/Berlin"); null or "" give the default
     * time zone.
     */
    public static Calendar getCalendar(String i_timezone)
    {
        if (i_timezone == null || i_timezone.trim().length() == 0)
            return Calendar.getInstance();
        return Calendar.getInstance(TimeZone.getTimeZone(i_timezone.trim()));
    }

    public static int getExactHourFromHHMMSSMMM(String i_value)
    {
        return getExactPart(i_value, 0, 2);
    }

    public static int getExactMinuteFromHHMMSSMMM(String i_value)
    {
        return getExactPart(i_value, 2, 4);
    }

    public static int getExactSecondFromHHMMSSMMM(String i_value)
    {
        return getExactPart(i_value, 4, 6);
    }

    public static int getExactMilliSecondFromHHMMSSMMM(String i_value)
    {
        return getExactPart(i_value, 6, 9);
    }

    /**
     * Part of "HHMMSSMMM"; a shorter value is filled with '0' on the right ("1230" is 12:30).
     */
    private static int getExactPart(String i_value, int i_begin, int i_end)
    {
        if (i_value == null)
            return 0;
        String v = (i_value.trim() + "000000000").substring(0, 9);
        return decodeInt(v.substring(i_begin, i_end), 0);
    }

    // ------------------------------------------------------------------------
    // URL parameters
    // ------------------------------------------------------------------------

    /**
     * Adds the parameters of the URL query ("...?a=1&amp;b=2") to the map (URL-decoded).
     */
    public static void addURLClientParametersToParameterMap(String i_url, Map<String, String> i_paramMap)
    {
        if (i_url == null || i_paramMap == null)
            return;
        int index = i_url.indexOf('?');
        if (index < 0)
            return;
        for (String pair : i_url.substring(index + 1).split("&"))
        {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try
            {
                name = URLDecoder.decode(name, "UTF-8");
                value = URLDecoder.decode(value, "UTF-8");
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_WAR, "URL parameter cannot be decoded: " + pair);
            }
            i_paramMap.put(name, value);
        }
    }
}
