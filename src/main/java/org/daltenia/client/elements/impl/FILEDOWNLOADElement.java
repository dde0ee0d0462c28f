/*
 * An element without its own Swing component that starts a file download on either of two
 * triggers: applying a trigger attribute after setTrigger has been called with a non-null value,
 * or receiving a message bus command that begins with the configured filter. Its listener is
 * registered in createComponent and removed in destroyElement. Both triggers set
 * m_justCreatingFileDownloader and queue triggerServer through CCSwingUtil.invokeLater, and
 * triggerServer clears the flag when it is done. While that flag is set, further triggers are
 * dropped. triggerServer does nothing if the previous downloader still reports itself active.
 * Otherwise it builds a new one and starts it on the nearest ancestor that has a component.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.asynch.IMessageBusListener;
import org.daltenia.client.asynch.Message;
import org.daltenia.client.asynch.MessageBusFactory;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.impl.util.FileDownloader;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * There are two ways how file download can be triggered:
 * 
 * 1. After applying attributes.
 * 
 * 2. After reacting on a message bus command.
 * 
 * For any trigger, a new FileDownloader instance is created unless the previous one is still active.
 * 
 *
 */
public class FILEDOWNLOADElement extends PageElement
{
    String m_url;
    String m_filename;

    /**
     * Forwards every bus message to processMessage. Filtering by command happens there, not here.
     */
    public class MyMessageBusListener implements IMessageBusListener
    {
        @Override
        public void reactOnMessage( Message message )
        {
            processMessage( message );
        }
    }

    /**
     * A command prefix. While it is null, processMessage ignores all bus messages.
     */
    String m_commandfilter;

    public void setCommandfilter( String commandfilter )
    {
        m_commandfilter = commandfilter;
    }

    public String getCommandfilter()
    {
        return m_commandfilter;
    }

    String m_fileextensions;

    boolean m_changeUrl = false;

    String m_trigger;

    /**
     * Set by setTrigger and consumed once by applyComponentData. Calling setTrigger("1") twice,
     * each followed by an apply, therefore requests two downloads even though the value did not
     * change.
     */
    boolean m_changeTrigger = false;

    boolean m_asynchronous = false;

    boolean m_opensupported = false;

    boolean m_openimmediately = false;

    boolean m_printsupported = false;

    boolean m_printimmediately = false;

    /**
     * A single instance created with the element, so destroyElement can remove the exact object
     * that createComponent added.
     */
    MyMessageBusListener m_listener = new MyMessageBusListener();

    String m_localfilemode;

    boolean m_withcallback = false;

    boolean m_withcontentsize = false;

    /**
     * The most recent downloader. It is kept only so that triggerServer can ask checkIfActive
     * before starting another.
     */
    FileDownloader m_fileDownloader;

    public void setWithcontentsize( String value )
    {
        m_withcontentsize = ValueManager.decodeBoolean( value, false );
    }

    public String getWithcontentsize()
    {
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
        m_changeUrl = true;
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

    public void setTrigger( String value )
    {
        m_trigger = value;
        // The change flag is raised on every call, regardless of whether the value differs from
        // the current one.
        m_changeTrigger = true;
    }

    public String getTrigger()
    {
        return m_trigger;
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
    public void createComponent()
    {
        // Registering here means bus messages can start downloads from this point until
        // destroyElement runs.
        MessageBusFactory.getInstance().addMessageBusListener( m_listener );
    }

    @Override
    public Component getComponent()
    {
        // Returning null signals that this element has no component of its own.
        // findNextComponentOnTop walks up the parent chain because of this.
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
    }

    /**
     * True from the moment a triggerServer call is queued until that call finishes. Triggers that
     * arrive in between, from either an apply or the bus, are ignored.
     */
    boolean m_justCreatingFileDownloader = false;

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        // The flag is cleared before the null check, so setting the trigger to null consumes the
        // change without starting a download.
        if( m_changeTrigger )
        {
            m_changeTrigger = false;
            if( m_trigger != null )
            {
                try
                {
                    // If a triggerServer call is already queued, this apply adds no second one.
                    if( !m_justCreatingFileDownloader )
                    {
                        m_justCreatingFileDownloader = true;
                        // triggerServer runs later on the event queue. Any Throwable it raises is
                        // logged as an error instead of escaping the runnable.
                        CCSwingUtil.invokeLater( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    triggerServer();
                                }
                                catch( Throwable t )
                                {
                                    CLog.L.log( CLog.LL_ERR, "Problem occurred when triggering download", t );
                                }
                            }
                        } );
                    }
                }
                catch( Throwable t )
                {
                }
            }
        }
    }

    /**
     * This calls the server (FileDownloader instance will be opened).
     */
    protected void triggerServer()
    {
        CLog.L.log( CLog.LL_INF, "Triggering download processing (URL = " + m_url + ")" );
        // A running downloader blocks a new one. The guard is cleared before returning, so
        // triggers arriving after this one are accepted again.
        if( m_fileDownloader != null )
        {
            if( m_fileDownloader.checkIfActive() )
            {
                CLog.L.log( CLog.LL_INF, "File downloader already active - not opening a second one" );
                m_justCreatingFileDownloader = false;
                return;
            }
        }
        // The finally block clears the guard even when the constructor or start throws. Without
        // it, every later trigger would be dropped.
        try
        {
            CLog.L.log( CLog.LL_INF, "Creating FileDownloader instance" );
            m_fileDownloader = new FileDownloader( this, m_withcallback, m_withcontentsize, m_url, m_filename, getPage(), m_fileextensions,
                    m_opensupported, m_printsupported, m_openimmediately, m_printimmediately, m_localfilemode, m_enforceextension );
            CLog.L.log( CLog.LL_INF, "Starting FileDownloader instance" );
            // Uses the nearest ancestor's component, since getComponent here always returns null.
            m_fileDownloader.start( findNextComponentOnTop(), m_asynchronous );
        }
        finally
        {
            m_justCreatingFileDownloader = false;
        }
    }

    protected void processMessage( Message message )
    {
        if( m_commandfilter != null )
        {
            // Plain prefix test. For example, filter "download" matches the command
            // "downloadReport" but not "report.download".
            if( !message.getCommand().startsWith( m_commandfilter ) )
                return;
            try
            {
                // Shares the guard with applyComponentData, so a bus command and an attribute
                // trigger that arrive together queue only one triggerServer call.
                if( m_justCreatingFileDownloader )
                    return;
                m_justCreatingFileDownloader = true;
                CCSwingUtil.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        triggerServer();
                    }
                } );
            }
            catch( Throwable t )
            {
            }
        }
    }

    @Override
    public void destroyElement()
    {
        // Removes the same listener instance that was added in createComponent, then runs the
        // superclass teardown.
        MessageBusFactory.getInstance().removeMessageBusListener( m_listener );
        super.destroyElement();
    }

    private Component findNextComponentOnTop()
    {
        PageElement current = this;

        // Precondition: some ancestor must return a non-null component. For example, if this
        // element sits in a container whose component is non-null, the loop stops at the first
        // step and returns that container's component.
        while( current.getComponent() == null )
        {
            current = current.getParent();
        }

        return current.getComponent();
    }
}
