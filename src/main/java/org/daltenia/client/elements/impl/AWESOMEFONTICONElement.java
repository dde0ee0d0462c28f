/*
 * Shows a FontAwesome glyph as button text. createComponent switches the font family.
 * applyComponentData turns the hex code into a single character and, for a positive size, adds the
 * size to the font, before the button's own data is applied.
 */
package org.daltenia.client.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * FONT AWESOME ICON disguised as button
 * 
 */
public class AWESOMEFONTICONElement extends BUTTONElement
{
    //
    // VALUES
    //
    String                   m_iconhexcode;
    boolean                  m_changeIconhexcode;

    int                      m_iconsize;
    boolean                  m_changeIconsize;


    public void setIconhexcode(String v)
    {
        m_iconhexcode = v;
        m_changeIconhexcode = true;
    }
    public String getIconhexcode()
    {
        return m_iconhexcode;
    }
    
    public void setIconsize(String v)
    {
        m_iconsize = ValueManager.decodeInt(v, 0);
        m_changeIconsize = true;
    }

    public String getIconsize()
    {
        return "" + m_iconsize;
    }

    // ================================================================================
    // DYNAMIC FUNCTIONS
    // ================================================================================

    @Override
    public void createComponent()
    {
        super.createComponent();
        // Base font for the glyph; applyComponentData replaces it only when a positive icon size
        // arrives.
        this.setFont("family:FontAwesome");
    }

    @Override
    public void applyComponentData()
    {
        if ( m_changeIconhexcode )
        {
            m_changeIconhexcode = false;
            if ( m_iconhexcode != null )
            {
                try
                {
                    // Left-pads to at least four digits and keeps the last four: "a" becomes
                    // "000a", "f007" stays, and "1f600" is cut to "f600".
                    String hex = "0000" +  m_iconhexcode;
                    hex = hex.toLowerCase();
                    hex = hex.substring(hex.length() - 4);
                    
                    byte[] bs = ValueManager.decodeHexString(hex);
                    int[] is = new int[bs.length];
                    for ( int i = 0; i < is.length; i++ )
                    {
                        // Java bytes are signed, so 0xF0 arrives as -16 and becomes 256 + (-16) =
                        // 240.
                        if ( bs[i] >= 0 )
                        {
                            is[i] = bs[i];
                        }
                        else
                        {
                            is[i] = 256 + bs[i];
                        }
                    }
                    // Joins the two bytes high byte first: {240, 7} gives 240 * 256 + 7 = 61447,
                    // the character U+F007.
                    int isi = is[0] * 256 + is[1];
                    char c = (char) isi;
                    setText( "" + c);
                }
                catch ( Throwable t )
                {
                    CLog.L.log(CLog.LL_INF, "Problem rendering awesomefont icon: " +  m_iconhexcode);
                }
            }
        }
        if ( m_changeIconsize )
        {
            m_changeIconsize = false;
            // A size of 0, the fallback for undecodable input, keeps the font set in
            // createComponent.
            if ( m_iconsize > 0 )
            {
                setFont("family:FontAwesome;size:" +  m_iconsize);
            }
        }
        // Runs after the icon updates, so within this pass the base button applies its data after
        // text and font were set.
        super.applyComponentData();
    }

}
