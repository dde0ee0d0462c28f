/*
 * Turns smart text XML into an HTML string for Swing. SmartText parses the XML into plain text and
 * a list of format ranges. convert walks those ranges in list order, escapes the gaps and the
 * ranges, and wraps each range through formatted. The two public entry points differ only in what
 * a newline becomes. Unparsable input is returned unchanged, and null gives null.
 */
package org.daltenia.client.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.SmartText;

/**
 * Conversion of smart text XML (text with format ranges) into Swing HTML. Format codes as in the
 * simple editor: tens digit 1 bold, 2 underline, 3 subscript, 4 superscript; units digit 1 red, 2
 * green, 3 blue.
 */
public class SMARTLABELElement
{
    /**
     * Indexed by the units digit of a format code; index 0 means no colour.
     */
    static final String[] COLORS = new String[] { null, "#800000", "#008000", "#000080" };

    /**
     * HTML keeping the line breaks of the text.
     */
    public static String convertSmartTextXMLToHTML(String xml)
    {
        return convert(xml, "<br>");
    }

    /**
     * HTML for one label line: line breaks become blanks.
     */
    public static String convertSmartTextXMLToLabelHTML(String xml)
    {
        return convert(xml, " ");
    }

    private static String convert(String i_xml, String i_lineBreak)
    {
        if (i_xml == null)
        {
            return null;
        }
        SmartText st;
        try
        {
            st = SmartText.createSmartTextByXML(i_xml);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Smart text could not be parsed, shown as it is: " + i_xml);
            return i_xml;
        }
        String text = st.getText();
        StringBuilder sb = new StringBuilder("<html>");
        int last = 0;
        for (SmartText.SmartTextFormatInfo sfi : st.getFormatInfos())
        {
            // Offsets are clamped into the text and never fall before the previous range's end, so
            // overlapping or out-of-range ranges cannot make substring fail. With a text of length
            // 10, a range 12 to 15 becomes 10 to 10.
            int begin = Math.max(last, Math.min(sfi.getBeginOffset(), text.length()));
            int end = Math.max(begin, Math.min(sfi.getEndOffset(), text.length()));
            sb.append(escape(text.substring(last, begin), i_lineBreak));
            sb.append(formatted(escape(text.substring(begin, end), i_lineBreak), sfi.getFormat()));
            last = end;
        }
        sb.append(escape(text.substring(last), i_lineBreak));
        sb.append("</html>");
        return sb.toString();
    }

    private static String formatted(String i_html, int i_format)
    {
        String result = i_html;
        // Example: format 21 gives colour 1, #800000, and style 2, underline, so the text is
        // wrapped first in font and then in u.
        int color = i_format % 10;
        int style = (i_format / 10) % 10;
        if (color > 0 && color < COLORS.length)
        {
            result = "<font color=\"" + COLORS[color] + "\">" + result + "</font>";
        }
        if (style == 1)
        {
            result = "<b>" + result + "</b>";
        }
        else if (style == 2)
        {
            result = "<u>" + result + "</u>";
        }
        else if (style == 3)
        {
            result = "<sub>" + result + "</sub>";
        }
        else if (style == 4)
        {
            result = "<sup>" + result + "</sup>";
        }
        return result;
    }

    private static String escape(String i_text, String i_lineBreak)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < i_text.length(); i++)
        {
            char c = i_text.charAt(i);
            // Escapes the HTML special characters so text cannot open tags; carriage returns are
            // dropped, so a CRLF gives a single break.
            if (c == '<')
            {
                sb.append("&lt;");
            }
            else if (c == '>')
            {
                sb.append("&gt;");
            }
            else if (c == '&')
            {
                sb.append("&amp;");
            }
            else if (c == '\n')
            {
                sb.append(i_lineBreak);
            }
            else if (c != '\r')
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
