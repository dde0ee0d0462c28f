package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * This component allows to transfer client side data asynchronously to the server.<p/>
 * As soon as the heartbeat listener detects any data changes that have to be transferred
 * to the server the component is automatically starting the server call.
 */
public class ASYNCHDATATRANSFERElement extends PageElement
{
    @Override
	public Component getComponent() 
	{
		return null;
	}

	@Override
	public void invalidateLayoutSizeBuffer() 
	{
		
	}

	/**
	 * Records when changed data is first seen. Once the data has existed longer than m_duration
	 * milliseconds, a server call is queued on the Swing thread and timing restarts.
	 */
	class MyHeartbeatListener implements IHeartbeatListener
    {
        @Override
        public void reactOnReset(long delta) 
        {
            // Drops any detection in progress, so timing starts again at the next heartbeat.
            m_detectedChangedData = -1;
        }

        @Override
        public void reactOnHeartbeat() 
        {
            boolean checkIfChangedDataExists = getPage().checkIfChangedDataExists();
            if ( checkIfChangedDataExists == true )
            {
                // in case we had not recognized dirty data at the last trial it means that there
                // are obviously new dirty data, so we record this moment ...
                if ( m_detectedChangedData < 0 )
                {
                    m_detectedChangedData = System.currentTimeMillis();
                }
                
                // check if dirty data have existed for longer than the specified timeframe
                long now = System.currentTimeMillis();
                // For example, with a duration of 1000 and data first seen at t, the call is
                // queued at the first heartbeat after t+1000.
                if ( now - m_detectedChangedData  > m_duration )
                {
                    Runnable r = new Asyncher();
                    CCSwingUtil.invokeLater(r);
                    m_detectedChangedData = -1;
                }
            }
       }
    }
    MyHeartbeatListener m_heartbeatListener = new MyHeartbeatListener();
    
    class Asyncher implements Runnable
    {
        @Override
        public void run() 
        {
            // Checked again, since the data may have been sent between the heartbeat and this run.
            boolean checkIfChangedDataExists = getPage().checkIfChangedDataExists();  
            if ( checkIfChangedDataExists == false )
            {
                return;
            }
            CLog.L.log ( CLog.LL_INF, "Initiating asynchronous communication to server" );
            getPage().callServerForced(m_this, getId() + ".action", "invoke()", false, true, null, true );
        }
    }
    ASYNCHDATATRANSFERElement m_this = this;
    
    long m_detectedChangedData = -1;
    
    int m_duration = 1000;
    public void setDuration(String duration) {
        // An unparseable value gives 0, so data is sent at the first heartbeat where any time has
        // passed since detection.
        m_duration = ValueManager.decodeInt ( duration, 0 );
    }
    public String getDuration () {
        return "" + m_duration;
    }
    
    @Override
    public void createComponent() {
        ClientMessageGenerator.getInstance().addHeartbeatListener ( m_heartbeatListener );
    }
    
    @Override
    public void destroyElement() {
        // Undoes the registration from createComponent, so heartbeats stop reaching a destroyed
        // element.
        ClientMessageGenerator.getInstance().removeHeartbeatListener ( m_heartbeatListener );
        
        super.destroyElement();
    }

}
