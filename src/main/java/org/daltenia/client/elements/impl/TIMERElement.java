/*
 * Non-visual element that asks the server to run its action once a set time has passed.
 * createComponent records a start time and registers a heartbeat listener. On each heartbeat the
 * listener compares the current time with a base time chosen by the duration type, and once the
 * duration has elapsed it queues ProcessTimerRun on the Swing thread, which sends "invoke".
 * m_justExecutingTimer blocks further firing until a page update, the end of a server call, or
 * setDuration clears it, and destroyElement unregisters the listener.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * 
 * Element TIMER
 * 
 * 
 */
public class TIMERElement extends PageElement {
	
	// cursor names
	static String WAITCURSOR_NOCURSOR = "nocursor";// default cursor instead of a wait cursor
	static String WAITCURSOR_CROSSHAIR = "crosshair";
	
	TIMERElement m_this = this;
	
	// timer properties
	int m_duration = 0;
	/**
	 * A null type behaves like "regular". Any non-null value other than "regular", "lastroundtrip"
	 * or "lastactivity" never fires.
	 */
	String m_durationtype = "regular";
	String m_waitcursor = null;
	

	long m_lastActivation = 0;

	/**
	 * Restarts timing from now and clears the in-progress flag. A duration of 0 or less (0 is also
	 * the decode default) disables firing.
	 */
	public void setDuration ( String value ) {
		m_justExecutingTimer = false;
		m_lastActivation = System.currentTimeMillis();
		m_duration = ValueManager.decodeInt(value, 0);
	}
	
	public String getDuration () {
		return "" + m_duration;
	}

	public void setDurationtype ( String value ) {
		m_durationtype = value;
	}
	
	public String getDurationtype () {
		return m_durationtype;
	}

	public void setWaitcursor ( String value ) {
		m_waitcursor = value;
	}
	
	public String getWaitcursor () {
		return m_waitcursor;
	}
	
	class MyHeartbearListener implements IHeartbeatListener
	{
		public void reactOnReset(long delta)
		{
			// Moves the base time by the delta that the generator passes on a reset.
			m_lastActivation = m_lastActivation + delta;
		}
		
		public void reactOnHeartbeat() {
	    	if ( m_duration <= 0 ) {
	    		return;
	    	}
	    	long m_now = System.currentTimeMillis();
	    	if ( m_justExecutingTimer )
	    	{
	    		return;
	    	}
	    	boolean startTimer = false;
	    	if ( m_durationtype != null
	    			&&
	    		 "regular".equals(m_durationtype) == false ) {
		    	if ( "lastroundtrip".equals(m_durationtype) ) {
		    		// for lastroundtrip as timer base we need to compare the last server roundtrip timestamp with our own last activation: the newer one counts!
		    		long timestamp = getPage().getLastServerRountripTimeStamp();
		    		// Example: with the last roundtrip at 10000, the activation at 12000 and a
		    		// duration of 5000, the newer value 12000 is used and the timer fires once the
		    		// current time passes 17000.
		    		if ( m_lastActivation > timestamp ) {
		    			timestamp = m_lastActivation;
		    		}
		    		if ( timestamp + m_duration < m_now ) {
		    			startTimer = true;
		    			CLog.L.log(CLog.LL_INF, "TIMER: " + getPage().getLastServerRountripTimeStamp());
		    		}
		    	}
		    	else if ( "lastactivity".equals(m_durationtype) )
		    	{
		    		// for lastactivity as timer base we need to compare the global lastactivity timestamp and our own last activation: the newer one counts!
		    		long timestamp = ClientMessageGenerator.getInstance().getLastActivity().getTime();
		    		if ( m_lastActivation > timestamp ) {
		    			timestamp = m_lastActivation;
		    		}
		    		if ( timestamp + m_duration < m_now ) {
		    			startTimer = true;
		    			CLog.L.log(CLog.LL_INF, "TIMER: " + timestamp);
		    		}
		    	}
	    	}
	    	else
	    	{
		    	// Example: with the activation at 1000 and a duration of 3000, the timer fires at
		    	// the first heartbeat after 4000.
		    	if ( m_lastActivation + m_duration < m_now ) {
		    		startTimer = true;
		    	}
	    	}
	    	if ( startTimer ) 
	    	{
	    		m_justExecutingTimer = true;
	    		// This very large base keeps every elapsed-time check false until ProcessTimerRun
	    		// stores the actual run time.
	    		m_lastActivation = 9223372036853775807L;
	            CLog.L.log(CLog.LL_INF, "Starting TIMER");
	    		CCSwingUtil.invokeLater(createRunnableToBeExecuted());
	    	}
	    }
	}
	
	MyHeartbearListener m_hearBeatListener;
	
	/**
	 * Factory for the work done when the timer fires; a subclass can return a different Runnable.
	 */
	protected Runnable createRunnableToBeExecuted()
	{
		return new ProcessTimerRun();
	}
	
	class ProcessTimerRun implements Runnable
	{
		public void run() {
    		m_justExecutingTimer = true;
    		// The next "regular" interval is measured from this execution.
    		m_lastActivation = System.currentTimeMillis();
    		if ( getPage() != null ) {
    			// "nocursor" uses the default cursor and "crosshair" a crosshair for the next
    			// roundtrip; any other value leaves the glass-pane cursor unchanged.
    			if ( m_waitcursor != null ) {
        			if ( WAITCURSOR_NOCURSOR.equals(m_waitcursor) ) {
        				Cursor c = CursorUtil.CURSOR_DEFAULT;
        				getPage().setGlassPaneCursorForNextRoundtrip(c);
        			}
        			else if ( WAITCURSOR_CROSSHAIR.equals(m_waitcursor) ) {
        				Cursor c = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        				getPage().setGlassPaneCursorForNextRoundtrip(c);
        			}
    			}
    			getPage().callServerWhenPossible(
    					m_this, 
    					getId() + ".action",
    					"invoke",
    					null);
    		}
		}
	}
	
	/**
	 * constructor
	 */
	public TIMERElement() {
	}

	/**
	 * create element
	 */
	public void createComponent() {
		// create the last timestamp
		m_lastActivation = new Date().getTime();
		// create the heartbeat listener
		m_hearBeatListener = new MyHeartbearListener();
		// Registered here and removed in destroyElement.
		ClientMessageGenerator.getInstance().addHeartbeatListener(m_hearBeatListener);
		// register for update notification to prevent new timer execution while prev one is still executing
		getPage().addNotifiedByCallServerElements(this);
		// Both registrations deliver the callbacks below, which release m_justExecutingTimer so
		// the timer can fire again.
		getPage().addNotifiedByPageUpdateElements(this);
	}

	/**
	 * retrieve swing component
	 */
	public Component getComponent() {
		return null;
	}
	
	/**
	 * invalidate component
	 */
    public void invalidateLayoutSizeBuffer() {
    }

	/**
	 * apply changed data
	 */
	public void applyComponentData() {
		// super
		super.applyComponentData();
	}
	
	/**
	 * True from the moment a run is queued until notifyPageUpdate, unnotifyCallServer or
	 * setDuration resets it.
	 */
	boolean m_justExecutingTimer = false;
	
	public void notifyPageUpdate()
	{
		super.notifyPageUpdate();
		m_justExecutingTimer = false;
	}
	
	public void unnotifyCallServer()
	{
		super.unnotifyCallServer();
		m_justExecutingTimer = false;
	}
	
	@Override
	public void destroyElement() {
		if ( m_hearBeatListener != null ) {
			ClientMessageGenerator.getInstance().removeHeartbeatListener(m_hearBeatListener);
		}
		super.destroyElement();
	}
}
