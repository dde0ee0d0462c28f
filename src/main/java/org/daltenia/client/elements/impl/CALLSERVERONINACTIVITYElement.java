/*
 * Calls the server action "<id>.action" with "invoke" once the client has been inactive for
 * m_duration milliseconds. A heartbeat listener registered in createComponent compares
 * ClientMessageGenerator's last activity time with m_lastActivation and the duration. When the
 * duration is exceeded, the listener marks a call as running and queues a ProcessTimerRun, which
 * asks the page to call the server when possible. notifyPageUpdate clears the running state and
 * restarts the period, unless the callback given with the call has set m_ignoreNextUpdate.
 * destroyElement removes the listener again.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * The CALLSERVERONINACTIVITYElement handles the issuing of a serverCall in case that
 * there was no client activity for a certain period.
 */
public class CALLSERVERONINACTIVITYElement
    extends PageElement
{
    /**
     * Lets the inner classes pass the element itself to callServerWhenPossible.
     */
    CALLSERVERONINACTIVITYElement m_this = this;

    /**
     * Zero or less turns the heartbeat check off.
     */
    int                 m_duration = 0;

    /**
     * Millisecond time from which inactivity counts; setDuration, createComponent, a triggered
     * call and page updates reset it.
     */
    long                m_lastActivation = 0;
    
    MyHeartbearListener         m_hearBeatListener;
    
    /**
     * True from the moment a call is queued until the next page update or setDuration; while true,
     * heartbeats do nothing.
     */
    boolean             m_justExecutingCallServer=false;
    
    boolean             m_ignoreNextUpdate = false;
    
    class
    MyHeartbearListener
      implements      IHeartbeatListener
    {
        public void
        reactOnReset(
            long          delta )
        {
            // the inactivation start is moved by delta milliseconds
            m_lastActivation += delta;
        }        
        
        public void
        reactOnHeartbeat()
        {
            if( m_duration <= 0 )
                return;
            if( m_justExecutingCallServer )
                return;
            long                now = System.currentTimeMillis();
            boolean             startTimer = false;
            
            long                timestamp = ClientMessageGenerator.getInstance().getLastActivity().getTime();
            
            // If the last activity lies before the start of the current period, nothing happens,
            // so after a call another call only follows new activity.
            if( m_lastActivation > timestamp )
                return;
            // The test is strict: with a duration of 60000 and last activity at 1000000 ms, a
            // heartbeat at 1060001 fires but one at 1060000 does not.
            if( ( timestamp + m_duration ) < now )
                startTimer = true;
            
            if( startTimer )
            {
                // The flag is set before queuing, so heartbeats arriving before the runnable runs
                // return early.
                m_justExecutingCallServer = true;
                m_lastActivation = System.currentTimeMillis();
                CCSwingUtil.invokeLater( createRunnableToBeExecuted() );
            }
        }
    }
    
    class
    ProcessTimerRun
      implements      Runnable
    {
        public void
        run()
        {
            m_justExecutingCallServer=true;
            m_lastActivation = System.currentTimeMillis();
            
            // The server call is skipped when getPage() returns null.
            if( getPage() != null )
            {
                // trigger the server call
                // - only if still possible
                getPage().callServerWhenPossible( 
                    m_this,
                    getId() + ".action",
                    "invoke", 
                    new Runnable() { public void run() { m_ignoreNextUpdate=true; } } );
            }
        }
    }

    public void
    setDuration(
        String          value )
    {
        // setting the duration restarts the inactivity period
        m_justExecutingCallServer=false;
        m_lastActivation = System.currentTimeMillis();

        // Text that decodeInt cannot read gives 0, which turns the check off.
        m_duration = ValueManager.decodeInt( value, 0 );
    }

    public String
    getDuration()
    {
        return "" + m_duration;
    }

    public void
    createComponent()
    {
        m_lastActivation = new Date().getTime();
        
        m_hearBeatListener = new MyHeartbearListener();
        ClientMessageGenerator.getInstance().addHeartbeatListener( m_hearBeatListener );
        
        // Registers the element so it gets notifyPageUpdate calls.
        getPage().addNotifiedByPageUpdateElements( this );
    }

    public Component
    getComponent()
    {
        return null;
    }

    public void
    invalidateLayoutSizeBuffer()
    {
    }
    
    public void
    notifyPageUpdate()
    {
        super.notifyPageUpdate();
        
        // a page update resets the inactive time, we assume that this
        // can be interpreted as a page activity
        if( ! m_ignoreNextUpdate )
            m_lastActivation = System.currentTimeMillis();
        m_ignoreNextUpdate = false;
        m_justExecutingCallServer=false;
    }
    
    public void
    destroyElement()
    {
        // The listener is null if createComponent never ran.
        if( m_hearBeatListener != null )
            ClientMessageGenerator.getInstance().removeHeartbeatListener( m_hearBeatListener );
        super.destroyElement();
    }
    
    protected Runnable
    createRunnableToBeExecuted()
    {
        return new ProcessTimerRun();
    }
}
