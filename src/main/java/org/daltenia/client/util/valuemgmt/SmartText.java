/*
 * Holds a plain text together with formatted ranges given as begin/end character offsets into that
 * text. Instances come from plain text, from the CSV form (the text followed by begin,end,format
 * triples) or from the XML form, and toSmartTextCSV and toSmartTextXML write them back. The ranges
 * stay in the order they were added. Only toSmartTextXML clamps the offsets to the text; the other
 * methods use them as stored.
 */
package org.daltenia.client.util.valuemgmt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A plain text with formatted ranges. A format is a number: the tens digit is the effect (0 none,
 * 1 bold, 2 underline, 3 subscript, 4 superscript, 5/6 background), the units digit the colour.
 * <ul>
 * <li>CSV form: text, then per range begin,end,format (ValueManager CSV encoding).</li>
 * <li>XML form: &lt;smarttext&gt;plain &lt;f format="10"&gt;bold&lt;/f&gt; plain&lt;/smarttext&gt;</li>
 * </ul>
 */
public class SmartText
{
    public static class SmartTextFormatInfo
    {
        int m_beginOffset;
        int m_endOffset;
        int m_format;

        SmartTextFormatInfo(int i_beginOffset, int i_endOffset, int i_format)
        {
            m_beginOffset = i_beginOffset;
            m_endOffset = i_endOffset;
            m_format = i_format;
        }

        public int getBeginOffset()
        {
            return m_beginOffset;
        }

        public int getEndOffset()
        {
            return m_endOffset;
        }

        public int getFormat()
        {
            return m_format;
        }

        public boolean isSubscript()
        {
            // Takes the tens digit of the format. Example: 31 gives 3, which is subscript; 131
            // also gives 3.
            return (m_format / 10) % 10 == 3;
        }

        public boolean isSuperscript()
        {
            return (m_format / 10) % 10 == 4;
        }
    }

    String m_text;

    List<SmartTextFormatInfo> m_formatInfos = new ArrayList<SmartTextFormatInfo>();

    private SmartText(String i_text)
    {
        // A null text is stored as "", so the writers and substring calls never see null.
        m_text = i_text == null ? "" : i_text;
    }

    public static SmartText createSmartTextByPlainText(String i_text)
    {
        return new SmartText(i_text);
    }

    public static SmartText createSmartTextByCSV(String i_csv)
    {
        String[] values = i_csv == null ? new String[0] : ValueManager.decodeCSV(i_csv);
        SmartText result = new SmartText(values.length > 0 ? values[0] : "");
        // Triples start after the text at index 1; an incomplete trailing triple is ignored.
        // Example: "Hello,0,5,10" gives the text "Hello" with range 0..5, format 10, while
        // "Hello,0,5" gives no range.
        for (int i = 1; i + 2 < values.length; i = i + 3)
        {
            // Offsets or formats that cannot be decoded become 0.
            result.addTextFormatInfo(ValueManager.decodeInt(values[i], 0), ValueManager.decodeInt(values[i + 1], 0),
                    ValueManager.decodeInt(values[i + 2], 0));
        }
        return result;
    }

    public static SmartText createSmartTextByXML(String i_xml)
    {
        SmartText result = new SmartText("");
        if (i_xml == null || i_xml.trim().length() == 0)
        {
            return result;
        }
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
            // External entities and external DTD loading are switched off, so parsing uses only
            // the given string.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(i_xml)));
            StringBuilder text = new StringBuilder();
            // Only direct children of the root are walked. Comments and processing instructions
            // there are skipped, and markup nested inside an element is flattened into its text.
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                Node node = nodes.item(i);
                if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                    text.append(node.getNodeValue());
                }
                else if (node.getNodeType() == Node.ELEMENT_NODE)
                {
                    String part = node.getTextContent();
                    // The range begins at the current text length. Example: "plain <f
                    // format="10">bold</f>" gives the text "plain bold" and the range 6..10.
                    int begin = text.length();
                    text.append(part);
                    // A missing format attribute reads as "" and so becomes format 0.
                    int format = ValueManager.decodeInt(((Element) node).getAttribute("format"), 0);
                    result.addTextFormatInfo(begin, text.length(), format);
                }
            }
            // The text is set only after all nodes are read; a parse error instead throws an
            // IllegalArgumentException that carries the cause and the input.
            result.m_text = text.toString();
        }
        catch (Throwable t)
        {
            throw new IllegalArgumentException("Smart text XML could not be parsed: " + i_xml, t);
        }
        return result;
    }

    public void addTextFormatInfo(int i_beginOffset, int i_endOffset, int i_format)
    {
        m_formatInfos.add(new SmartTextFormatInfo(i_beginOffset, i_endOffset, i_format));
    }

    public List<SmartTextFormatInfo> getFormatInfos()
    {
        // This is the stored list itself, so changes made by the caller change this text's ranges.
        return m_formatInfos;
    }

    public String getText()
    {
        return m_text;
    }

    /**
     * Position to scroll to: the begin of the first range with a format other than 0, else 0.
     */
    public int getScrollAnchorPosition()
    {
        // The first range in list order wins, not the one with the smallest offset.
        for (SmartTextFormatInfo sfi : m_formatInfos)
        {
            if (sfi.getFormat() != 0)
            {
                return sfi.getBeginOffset();
            }
        }
        return 0;
    }

    public String toSmartTextCSV()
    {
        List<String> values = new ArrayList<String>();
        values.add(m_text);
        for (SmartTextFormatInfo sfi : m_formatInfos)
        {
            values.add("" + sfi.getBeginOffset());
            values.add("" + sfi.getEndOffset());
            values.add("" + sfi.getFormat());
        }
        // encodeCSV escapes ',' and ';' inside the text, so createSmartTextByCSV reads the result
        // back into the same text and ranges.
        return ValueManager.encodeCSV(values);
    }

    /**
     * Ranges with format 0 are written as plain text. Ranges are expected in ascending,
     * non-overlapping order (as the editor delivers them).
     */
    public String toSmartTextXML()
    {
        StringBuilder sb = new StringBuilder("<smarttext>");
        int last = 0;
        for (SmartTextFormatInfo sfi : m_formatInfos)
        {
            // Offsets are clamped to the text and to the end of the previous range. Example: with
            // "abcdef" and ranges (1,3,10) and (2,5,20), the second range starts at 3 and becomes
            // "de", and an end of 99 becomes 6.
            int begin = Math.max(last, Math.min(sfi.getBeginOffset(), m_text.length()));
            int end = Math.max(begin, Math.min(sfi.getEndOffset(), m_text.length()));
            sb.append(escapeXML(m_text.substring(last, begin)));
            if (sfi.getFormat() != 0)
            {
                sb.append("<f format=\"" + sfi.getFormat() + "\">").append(escapeXML(m_text.substring(begin, end))).append("</f>");
            }
            else
            {
                sb.append(escapeXML(m_text.substring(begin, end)));
            }
            last = end;
        }
        // The text after the last range, or all of it when there are no ranges, is written as
        // plain text.
        sb.append(escapeXML(m_text.substring(last)));
        sb.append("</smarttext>");
        return sb.toString();
    }

    private static String escapeXML(String i_text)
    {
        // '&' is replaced first; otherwise the '&' of the entities added afterwards would be
        // escaped again.
        return i_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
