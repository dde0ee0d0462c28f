/*
 * A button that starts a file download each time it is triggered, whether from its own action or
 * from its hotkey. Attributes arrive as strings: the text ones are stored as given, and the
 * boolean ones are decoded with false as the default. Their getters return the flags as "true" or
 * "false". On each trigger, triggerServer reads every configured value, builds a new
 * FileDownloader bound to this element and its page, and starts it on the button's own component.
 */
package org.daltenia.client.elements.impl;

import org.daltenia.client.elements.impl.util.FileDownloader;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class FILEDOWNLOADBUTTONElement extends BUTTONElement
{
    String m_url;

    String m_filename;

    String m_fileextensions;

    /**
     * Passed as the second argument of FileDownloader.start. It stays false until an attribute
     * value decodes to true.
     */
    boolean m_asynchronous = false;

    boolean m_opensupported = false;

    boolean m_openimmediately = false;

    boolean m_printsupported = false;

    boolean m_printimmediately = false;

    String m_localfilemode;

    boolean m_withcallback = false;

    boolean m_withcontentsize = false;

    public void setWithcontentsize( String value )
    {
        // ValueManager.decodeBoolean receives false as its default, and the same call shape is
        // used for every flag setter in this class.
        m_withcontentsize = ValueManager.decodeBoolean( value, false );
    }

    public String getWithcontentsize()
    {
        // String concatenation turns the primitive flag into "true" or "false", never null.
        return "" + m_withcontentsize;
    }

    public void setWithcallback( String value )
    {
        m_withcallback = ValueManager.decodeBoolean( value, false );
    }

    public String getWithcallback()
    {
        return "" + m_withcallback;
    }

    public void setLocalfilemode( String value )
    {
        m_localfilemode = value;
    }

    public String getLocalfilemode()
    {
        return m_localfilemode;
    }

    public void setUrl( String value )
    {
        m_url = value;
    }

    public String getUrl()
    {
        return m_url;
    }

    public void setFilename( String value )
    {
        m_filename = value;
    }

    public String getFilename()
    {
        return m_filename;
    }

    public void setAsynchronous( String value )
    {
        m_asynchronous = ValueManager.decodeBoolean( value, false );
    }

    public String getAsynchronous()
    {
        return "" + m_asynchronous;
    }

    public void setFileextensions( String value )
    {
        m_fileextensions = value;
    }

    public String getFileextensions()
    {
        return m_fileextensions;
    }

    public void setOpensupported( String value )
    {
        m_opensupported = ValueManager.decodeBoolean( value, false );
    }

    public String getOpensupported()
    {
        return "" + m_opensupported;
    }

    public void setOpenimmediately( String value )
    {
        m_openimmediately = ValueManager.decodeBoolean( value, false );
    }

    public String getOpenimmediately()
    {
        return "" + m_openimmediately;
    }

    public void setPrintsupported( String value )
    {
        m_printsupported = ValueManager.decodeBoolean( value, false );
    }

    public String getPrintsupported()
    {
        return "" + m_printsupported;
    }

    public void setPrintimmediately( String value )
    {
        m_printimmediately = ValueManager.decodeBoolean( value, false );
    }

    public String getPrintimmediately()
    {
        return "" + m_printimmediately;
    }

    /**
     * Stays null until set, and is handed unchanged to FileDownloader as its last constructor
     * argument.
     */
    String m_enforceextension = null;

    public void setEnforceextension( String value )
    {
        m_enforceextension = value;
    }

    public String getEnforceextension()
    {
        return m_enforceextension;
    }

    @Override
    protected void triggerServer()
    {
        // All fields are read at trigger time, so an attribute applied before a click takes effect
        // for that click. No reference to the downloader is kept, and each trigger creates an
        // independent instance.
        FileDownloader fd = new FileDownloader( this, m_withcallback, m_withcontentsize, m_url, m_filename, getPage(),
                m_fileextensions, m_opensupported, m_printsupported, m_openimmediately, m_printimmediately,
                m_localfilemode, m_enforceextension );
        // The button's own component is given to start together with the asynchronous flag.
        fd.start( getComponent(), m_asynchronous );
    }

    // action -- hotkey support
    //
    @Override
    protected Runnable createHotkeyCallBack()
    {
        // The hotkey calls triggerServer directly, so it builds and starts a downloader in the
        // same way as the overridden trigger path.
        return new Runnable()
        {
            public void run()
            {
                triggerServer();
            }
        };
    }

}
