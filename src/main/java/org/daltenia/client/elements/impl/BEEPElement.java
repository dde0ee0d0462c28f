/*
 * Plays audible beeps when the server sends a trigger; the element has no visible component and no
 * layout. Each changed, non-null trigger starts a new Beeper thread with the current count and
 * type, so the pauses between beeps do not hold up the thread running applyComponentData. The
 * thread plays nothing when sound is switched off in the local client configuration.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Toolkit;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * BEEPElement
 * 
 */
public class BEEPElement extends PageElement
{
    //
    // BEEP TYPES
    //
    static final int BEEPTYPE_CHAR7  = 0;
    /**
     * Any beep type other than BEEPTYPE_CHAR7 falls through to the Toolkit beep, not just this
     * value.
     */
    static final int BEEPTYPE_TOOLKIT= 1;

    
    //
    // VALUES
    //
    String           m_trigger;

    //
    // VARIABLES
    //
    int              m_beepcount     = 1;
    int              m_beeptype      = BEEPTYPE_CHAR7;
    boolean          m_changeTrigger = false;

    
    public void setTrigger(String trigger)
    {
        m_trigger = trigger;
        m_changeTrigger = true;
    }

    public String getTrigger()
    {
        return m_trigger;
    }
    
    public void setBeepcount(String beepcount)
    {
        m_beepcount = ValueManager.decodeInt(beepcount, 1);
    }

    public String getBeepcount()
    {
        return "" + m_beepcount;
    }

    public void setBeeptype(String beeptype)
    {
        m_beeptype = ValueManager.decodeInt(beeptype, BEEPTYPE_CHAR7);
    }

    public String getBeeptype()
    {
        return "" + m_beeptype;
    }

    
    @Override
    public void createComponent()
    {        
    }
    
    @Override
    public Component getComponent()
    {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        // Every setTrigger call raises the flag, even with the same text, so resending the trigger
        // beeps again; a null trigger only clears the flag.
        if ( m_changeTrigger )
        {
            m_changeTrigger = false;
            if ( m_trigger != null )
            {
                // Count and type are read from the element now, at trigger time.
                new Beeper(m_beepcount, m_beeptype).start();
            }
        }
    }
    
    class Beeper extends Thread
    {
        int i_beepCount;
        int i_beepType;
        
        public Beeper(int beepCount, int beepType)
        {
            // Count and type are stored, so a later change of the element's m_beeptype does not
            // affect a running thread.
            i_beepCount = beepCount;
            i_beepType = beepType;
        }
        
        @Override
        public void run()
        {
            // The sound setting is read when the thread runs, not when the trigger arrives.
            if ( LocalClientConfiguration.getSound() == false )
            {
                return;
            }
            doBeep();
        }
        
        private void doBeep()
        {
            for ( int i = 0; i < i_beepCount; i++ )
            {
                // The 250 ms pause comes only between beeps: a count of 3 gives beep, pause, beep,
                // pause, beep, about 500 ms in all, and a count of 0 or less plays nothing.
                if ( i != 0 )
                {
                    try
                    {
                        Thread.currentThread();
                        Thread.sleep(250);
                    }
                    catch ( Throwable t )
                    {} // sleep only between multiple beeps
                }
                CLog.L.log(CLog.LL_INF, "BEEP! - Beep was activiated");
                if ( i_beepType == BEEPTYPE_CHAR7 )
                {
                    System.out.print((char)7);
                }
                else
                {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
            // The printed characters may sit in the stream's buffer, so one flush after the loop
            // pushes them all to the output.
            if ( i_beepType == BEEPTYPE_CHAR7 )
            {
                System.out.flush();
            }
        }
    }
}
