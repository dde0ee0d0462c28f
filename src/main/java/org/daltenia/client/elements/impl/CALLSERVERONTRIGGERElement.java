/*
 * Calls the server action "<id>.action" with "invoke" whenever a non-null trigger value arrives.
 * setTrigger raises a flag that applyComponentData consumes. If the duration is zero or less, the
 * call is deferred through CCSwingUtil; otherwise ClientMessageGenerator schedules it that many
 * milliseconds later.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * The CALLSERVERONTRIGGERElement element handles the server call in case that the
 * trigger parameter was set.
 */
public class CALLSERVERONTRIGGERElement
    extends PageElement
{
    String        m_trigger;
    
    boolean       m_changeTrigger;
    
    /**
     * Delay in milliseconds before the call; decodeInt falls back to 0 when it cannot read the
     * text.
     */
    int           m_duration = 0;
    
    public void
    setDuration(
        String       value )
    {
        m_duration = ValueManager.decodeInt( value, 0 );
    }
    
    public String
    getDuration()
    {
        return "" + m_duration;
    }
    
    public void
    setTrigger(
        String       value )
    {
        m_trigger = value;
        // Any setTrigger call raises the flag, even one repeating the same value, so each call
        // leads to one server call.
        m_changeTrigger = true;
    }
    
    public String
    getTrigger()
    {
        return m_trigger;
    }
    
    class ProcessRun
        implements  Runnable
    {
        public void
        run()
        {
            // The server call is skipped when getPage() returns null at run time.
            if( getPage() != null )
            {
                // trigger the server call
                // - only if still possible
                getPage().callServerWhenPossible( m_this, getId() + ".action", "invoke", null );
            }
        }
    }

    public void
    createComponent()
    {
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
    applyComponentData()
    {
        super.applyComponentData();
        
        if( m_changeTrigger )
        {
            m_changeTrigger = false;
            
            // A null trigger only clears the flag and makes no call.
            if( m_trigger != null )
            {
                ProcessRun              r = new ProcessRun();
                // A duration of 500 schedules the call at the current time plus 500 ms.
                if( m_duration <= 0 )
                    CCSwingUtil.invokeMuchLater( r );
                else
                    ClientMessageGenerator.getInstance().invokeRunnableAt( r, new Date( System.currentTimeMillis() + m_duration ) );
            }
        }
    }

    public void
    destroyElement()
    {
        super.destroyElement();
    }
}
