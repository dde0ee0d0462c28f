/*
 * Non-visual element that brings the containing window to the front each time a non-null trigger
 * value is set. applyComponentData queues toFrontExecute on the Swing thread at once and again
 * 100, 200, 300 and 400 ms later through ClientMessageGenerator. toFrontExecute restores a
 * minimized JFrame, sets always-on-top and calls toFront. After 50 ms it moves the mouse to the
 * window and sends a press and release, and if the window was not on top before, it clears
 * always-on-top much later.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Robot;
import java.awt.Window;
import java.util.Date;

import javax.swing.JFrame;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;

/**
 * 
 * Element TOFRONT.
 * 
 */
public class TOFRONTElement extends PageElement {
	
	// private members
	String m_trigger;
	boolean m_changeTrigger = false;
	
	/**
	 * setter
	 */
	public void setTrigger ( String value ) {
		m_trigger = value;
		// The flag is raised even when the value is unchanged, so setting the same trigger again
		// brings the window forward again.
		m_changeTrigger = true;
	}

	/**
	 * getter
	 */
	public String getTrigger () {
		return m_trigger;
	}
	
	/**
	 * constructor
	 */
	public TOFRONTElement() {
	}

	/**
	 * create swing component programatically
	 */
	public void createComponent() {
	}
	
	/**
	 * retrieve swing component
	 */
	public Component getComponent() {
		return null;
	}
	
    public void invalidateLayoutSizeBuffer() {
    }

	/**
	 * apply changed data
	 */
	public void applyComponentData() {
		super.applyComponentData();
		if ( m_changeTrigger ) {
			m_changeTrigger = false;
			if ( m_trigger != null ) {
				// run only queues runExecute through CCSwingUtil.invokeLater, so the direct call
				// and each timed call do the work on the Swing thread.
				Runnable r = new Runnable()
				{
					public void run() {
						CCSwingUtil.invokeLater(new Runnable() {
							public void run()
							{
								runExecute();
							}
						});
					}
					public void runExecute() {
						toFrontExecute();
					}
				};
				r.run();
				ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis()+100));
				ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis()+200));
				ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis()+300));
				ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis()+400));
			}
		}
	}
	
	protected void toFrontExecute()
	{
		CLog.L.log(CLog.LL_INF, "Bringing window to front");
		Window w = findWindow();
		boolean oldAlwaysOnTop = w.isAlwaysOnTop();
		try
		{
			if ( w instanceof JFrame ) {
				int state = ((JFrame)w).getExtendedState();
				// Clearing only the ICONIFIED bit keeps the other state bits. Example:
				// ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH.
				state &= ~ JFrame.ICONIFIED;
				((JFrame)w).setExtendedState(state);
			}
		}
		catch ( Throwable e ) {}
		try
		{
			// Each step has its own try block, so a failure in one step does not stop the later
			// ones.
			w.setAlwaysOnTop(true);
		}
		catch ( Throwable e ) {}
		CLog.L.log(CLog.LL_INF, "Bringing window to front - calling toFront()");
		try
		{
			w.toFront();
		}
		catch ( Throwable e ) {}
		Runnable r = new Runnable() {
			public void run()
			{
				CCSwingUtil.invokeLater(new Runnable(){
					public void run()
					{ 
						runExecute();
					}
				});
			}
			public void runExecute()
			{
				try
				{
					Robot r = new Robot();
					// Points 50 pixels right and 20 down from the window's top-left corner; a
					// Robot failure is only logged.
					r.mouseMove(w.getX()+50, w.getY()+20);
					r.mousePress(0);
					r.mouseRelease(0);
				}
				catch ( Throwable t )
				{
					CLog.L.log(CLog.LL_INF, "", t);
				}
			}
		};
		ClientMessageGenerator.getInstance().invokeRunnableAt(r, new Date(System.currentTimeMillis()+50));
		// Always-on-top is cleared later only if it was off before, so a window that was already
		// always-on-top keeps that setting.
		if ( oldAlwaysOnTop == false)
		{
			CCSwingUtil.invokeMuchMuchLater(new Runnable()
			{
				public void run()
				{
					try
					{
						w.setAlwaysOnTop(false);	
					}
					catch ( Throwable t )
					{
						
					}
				}
			});
		}
		
	}
}
