/*
 * Edits styled text and converts it to and from SmartText, which pairs plain text with ranges
 * carrying numeric format codes. initializeStyles registers one document style named "ST" plus the
 * code for each supported code. setSimpleText rebuilds the document by inserting each range with
 * the style of its code and the gaps with no attributes. getSimpleText goes the other way: it
 * takes the plain text and adds one range per attributed leaf element, reading the code from the
 * style name. The CSV and XML methods wrap these two with SmartText's encodings, and the sub- and
 * superscript flags reflect only the last setSimpleText call.
 */
package org.daltenia.client.controls.impl;

import java.awt.Color;

import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.SmartText;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Simple editor text pane
 */
@SuppressWarnings("serial")
public class SimpleEditorTextPane
    extends WrappedTextPane
    implements IAccessComponentContent
{

    /**
     * Foreground colours for the codes ending in 1, 2 and 3.
     */
    static final Color            RED = ValueManager.decodeColor("#800000");
    
    static final Color            GREEN = ValueManager.decodeColor("#008000");
    
    static final Color            BLUE = ValueManager.decodeColor("#000080");
    
    /**
     * Set by setSimpleText when any loaded range is subscript; typing in the pane does not update
     * it.
     */
    boolean                       m_containsSub = false;
    
    boolean                       m_containsSup = false;

    public SimpleEditorTextPane(IImageLoader imageLoader)
    {
        super(imageLoader);
        setEnabled(true);
        setEditable(true);
        setFocusable(true);
        // Styles must exist before any text is loaded, since setSimpleText looks them up by name.
        initializeStyles();
        // use a plain newline as end-of-line marker of the document
        getDocument().putProperty("__EndOfLine__", "\n");
    }

    public SmartText setSimpleTextCSV(String csv)
    {
        if (csv==null)
        {
            return null;
        }
        try
        {
            // The first value is the text, followed by triples of begin, end and code: "Hello
            // world",0,5,10 gives "Hello" code 10, bold. Numbers that don't decode become 0, and a
            // trailing group of fewer than three values overruns the array and ends in the catch
            // below.
            String[] values = ValueManager.decodeCSV(csv);
            SmartText st;
            if (values.length > 0)
            {
                st = SmartText.createSmartTextByPlainText(values[0]);
            }
            else
            {
                st = SmartText.createSmartTextByPlainText("");
            }
            for (int i=1; i<values.length; i=i+3)
            {
                int beginOffset = ValueManager.decodeInt(values[i], 0);
                int endOffset = ValueManager.decodeInt(values[i+1], 0);
                int format = ValueManager.decodeInt(values[i+2], 0);
                // Only the end is checked; an end beyond the text fails the whole call before the
                // pane is touched.
                if (endOffset > st.getText().length())
                {
                    throw new IllegalArgumentException("Format range end " + endOffset + " exceeds text length " + st.getText().length());
                }
                st.addTextFormatInfo(beginOffset, endOffset, format);
            }
            setSimpleText(st);
            return st;
        } catch (Throwable t)
        {
            // Any failure is logged and yields null; because setSimpleText is the last step, the
            // pane keeps its previous text.
            CLog.L.log(CLog.LL_ERR, "", t);
            return null; 
        }
    }

    public SmartText setSimpleTextXML(String xml)
    {
        // Unlike the CSV variant, there is no null check or catch here.
        SmartText st = SmartText.createSmartTextByXML(xml);
        setSimpleText(st);
        return st;
    }

    public void setSimpleText(SmartText value)
    {
        try
        {
            m_containsSub = false;
            m_containsSup = false;
            // Clears the document; the remove only runs if setText left content behind.
            setText("");
            StyledDocument doc = getStyledDocument();
            if (doc.getLength()>0)
            {
                doc.remove(0, doc.getLength());
            }
            // lastI is the text offset copied so far; since the document starts empty, it equals
            // the document length. Ranges are taken in ascending order: for "abcdef" with one
            // range 2..4 of code 1, "ab" goes in plain, "cd" with ST1, and "ef" plain after the
            // loop.
            int lastI = 0;
            for (SmartText.SmartTextFormatInfo sfi : value.getFormatInfos())
            {
                if (sfi.isSubscript())
                {
                    m_containsSub = true;
                }
                if (sfi.isSuperscript())
                {
                    m_containsSup = true;
                }
                if (sfi.getBeginOffset()>lastI)
                {
                    doc.insertString(doc.getLength(),
                                     value.getText().substring(lastI,  sfi.getBeginOffset()),
                                     null);
                    lastI = doc.getLength();
                }
                doc.insertString(doc.getLength(), 
                                 value.getText().substring(sfi.getBeginOffset(), sfi.getEndOffset()), 
                                 doc.getStyle("ST" + sfi.getFormat()));
                lastI = doc.getLength();
            }
            // Text after the last range, or the whole text when there are no ranges, is added
            // unstyled.
            if (lastI<value.getText().length())
            {
                doc.insertString(doc.getLength(),
                                 value.getText().substring(lastI),
                                 null);
            }
        }
        catch (Throwable t)
        {
            // A failure midway leaves the document partly filled.
            CLog.L.log(CLog.LL_ERR, "", t);
        }
    }

    public SmartText getSimpleText()
    {
        String text = getText();
        if (text != null)
        {
            // encode the whole text as one single CSV value
            text = ValueManager.encodeCSV(new String[]{text}); 
        }
        // The wrapped text decodes to a SmartText without ranges; marshalElement then adds them
        // from the document.
        SmartText result = SmartText.createSmartTextByCSV(text);
        StyledDocument doc = getStyledDocument();
        Element[] rootElements;
        // With no root element, the plain text alone is returned.
        if ( (rootElements = doc.getRootElements()).length == 0)
        {
          return result;
        }
        // Only the first root's tree is walked.
        Element element = rootElements[0];
        marshalElement(element, result);
        return result;
    }

    /**
     * Returns "" rather than null when no SmartText is produced.
     */
    public String getSimpleTextCSV()
    {
        SmartText result = getSimpleText();
        if (result==null)
        {
            return "";
        }
        return result.toSmartTextCSV();
    }

    public String getSimpleTextXML()
    {
        SmartText result = getSimpleText();
        if (result==null)
        {
            return null;
        }
        return result.toSmartTextXML();
    }
    
    public boolean getContainsSub()
    {
        return m_containsSub;
    }
    
    public boolean getContainsSup()
    {
        return m_containsSup;
    }

    //
    // IAccessComponentContent implementation
    //
    @Override
    public Object getContent()
    {
        // The content is the plain text, without format ranges.
        return getContentAsPlainText();
    }
    
    @Override
    public String getContentAsPlainText()
    {
        SmartText st = getSimpleText();
        if (st==null)
        {
            return null;
        }
        return st.getText();
    }
    
    /**
     * Rebuilds the SmartText from the current document on every call.
     */
    public int getScrollAnchorPosition()
    {
        SmartText st = getSimpleText();
        if (st==null)
        {
            return 0;
        }
        return st.getScrollAnchorPosition();
    }

    /**
     * Depth-first walk: branches recurse into their children, leaves without attributes are
     * skipped, and every other leaf becomes one range from its start to its end offset, even when
     * its code is 0.
     */
    private void marshalElement(Element element, SmartText st)
    {
        if (!element.isLeaf())
        {
            for (int i=0; i<element.getElementCount(); i++)
            {
                Element subElement = element.getElement(i);
                marshalElement(subElement, st);
            }
            return;
        }
        if (element.getAttributes().getAttributeCount()==0)
        {
            return;
        }
        // The style name carries the code: "ST12" yields 12, and a non-numeric suffix decodes to
        // 0.
        String format = (String) element.getAttributes().getAttribute(StyleConstants.NameAttribute);
        // Attributed leaves with another style name or none are logged and recorded as code 0.
        if (format==null || !format.startsWith("ST"))
        {
            CLog.L.log(CLog.LL_WAR, "Found element without format: " + element.getStartOffset() + "/" + element.getEndOffset());
            format = "ST0";
        }
        st.addTextFormatInfo(element.getStartOffset(), element.getEndOffset(), ValueManager.decodeInt(format.substring(2), 0));
    }

    /**
     * Every style derives from the default style. The tens digit picks the effect (0 none, 1 bold,
     * 2 underline, 3 subscript, 4 superscript, 5 and 6 yellow background) and the units digit
     * picks the colour (0 default, 1 red, 2 green, 3 blue), so 12 is bold green. Codes 50 to 53
     * and 60 to 63 are set up identically, and other codes get no style.
     */
    private void initializeStyles()
    {
        StyledDocument doc = getStyledDocument();
        // format 0 - default
        Style regular = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style st;
        st = doc.addStyle("ST0", regular);
        // format 1 - red
        st = doc.addStyle("ST1", regular);
        StyleConstants.setForeground(st, RED);
        // format 2 - green
        st = doc.addStyle("ST2", regular);
        StyleConstants.setForeground(st, GREEN);
        // format 3 - blue
        st = doc.addStyle("ST3", regular);
        StyleConstants.setForeground(st, BLUE);
        // format 10 - bold
        st = doc.addStyle("ST10", regular);
        StyleConstants.setBold(st, true);
        // format 11 - bold red
        st = doc.addStyle("ST11", regular);
        StyleConstants.setBold(st, true);
        StyleConstants.setForeground(st, RED);
        // format 12 - bold green
        st = doc.addStyle("ST12", regular);
        StyleConstants.setBold(st, true);
        StyleConstants.setForeground(st, GREEN);
        // format 13 - bold blue
        st = doc.addStyle("ST13", regular);
        StyleConstants.setBold(st, true);
        StyleConstants.setForeground(st, BLUE);
        // format 20 - underline
        st = doc.addStyle("ST20", regular);
        StyleConstants.setUnderline(st, true);
        // format 21 - underline red
        st = doc.addStyle("ST21", regular);
        StyleConstants.setUnderline(st, true);
        StyleConstants.setForeground(st, RED);
        // format 22 - underline green
        st = doc.addStyle("ST22", regular);
        StyleConstants.setUnderline(st, true);
        StyleConstants.setForeground(st, GREEN);
        // format 23 - underline blue
        st = doc.addStyle("ST23", regular);
        StyleConstants.setUnderline(st, true);
        StyleConstants.setForeground(st, BLUE);
        // format 30 - subscript
        st = doc.addStyle("ST30", regular);
        StyleConstants.setSubscript(st, true);
        // format 31 - subscript red
        st = doc.addStyle("ST31", regular);
        StyleConstants.setSubscript(st, true);
        StyleConstants.setForeground(st, RED);
        // format 32 - subscript green
        st = doc.addStyle("ST32", regular);
        StyleConstants.setSubscript(st, true);
        StyleConstants.setForeground(st, GREEN);
        // format 33 - subscript blue
        st = doc.addStyle("ST33", regular);
        StyleConstants.setSubscript(st, true);
        StyleConstants.setForeground(st, BLUE);
        // format 40 - superscript
        st = doc.addStyle("ST40", regular);
        StyleConstants.setSuperscript(st, true);
        // format 41 - superscript red
        st = doc.addStyle("ST41", regular);
        StyleConstants.setSuperscript(st, true);
        StyleConstants.setForeground(st, RED);
        // format 42 - superscript green
        st = doc.addStyle("ST42", regular);
        StyleConstants.setSuperscript(st, true);
        StyleConstants.setForeground(st, GREEN);
        // format 43 - superscript blue
        st = doc.addStyle("ST43", regular);
        StyleConstants.setSuperscript(st, true);
        StyleConstants.setForeground(st, BLUE);
        // ========================================================= yellow backgrounds
        // format 50 - background yellow
        st = doc.addStyle("ST50", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        // format 51 - background yellow red
        st = doc.addStyle("ST51", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        StyleConstants.setForeground(st, RED);
        // format 52 - background yellow green
        st = doc.addStyle("ST52", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        StyleConstants.setForeground(st, GREEN);
        // format 53 - background yellow blue
        st = doc.addStyle("ST53", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        StyleConstants.setForeground(st, BLUE);
        // format 60 - background yellow
        st = doc.addStyle("ST60", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        // format 61 - background yellow red
        st = doc.addStyle("ST61", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        StyleConstants.setForeground(st, RED);
        // format 62 - background yellow green
        st = doc.addStyle("ST62", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        StyleConstants.setForeground(st, GREEN);
        // format 63 - background yellow blue
        st = doc.addStyle("ST63", regular);
        StyleConstants.setBackground(st, ValueManager.decodeColor("#FFFFC0"));
        StyleConstants.setForeground(st, BLUE);
    }

}
