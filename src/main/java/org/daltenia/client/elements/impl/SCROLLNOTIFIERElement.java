/*
 * Sends an "invoke" action to the server when scrolling makes a 1x0 invisible panel fully visible.
 * A change listener is registered on the enclosing viewport after createComponent and after each
 * addNotify, in both cases deferred, and removeNotify drops it again. processScrolling fires once
 * per appearance: a flag blocks repeats while the panel stays fully visible and is reset only once
 * the panel is scrolled fully out of view.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;

public class SCROLLNOTIFIERElement extends PageElementColumn {
	
	
	/**
	 * The 1x0 size keeps the panel invisible while still giving it a width; addNotify and
	 * removeNotify tie the scroll listener to the panel's presence in a component hierarchy.
	 */
	class MyPanel extends JPanel implements IAlignableInsideRow
	{
		public MyPanel ()
		{
			setPreferredSize( new Dimension (1,0));
		}
		
		@Override
		public Dimension getMinimumSize() {
			return new Dimension (1,0);
		}
	
		private int i_rowalignmenty;
		
		public int getRowAlignmentY() {
			return i_rowalignmenty;
		}

		public void setRowAlignmentY(int value) {
			i_rowalignmenty = value;
		}
		
		@Override
		public void addNotify() {
			super.addNotify();
			// Queued with invokeLater, so the ancestor search runs after addNotify has returned.
			CCSwingUtil.invokeLater( new Runnable()
			{
				public void run()
				{
					registerForScrollEvents();
				}
			});
		}
		
		@Override
		public void removeNotify() {
			super.removeNotify();
			unregisterForScrollEvents();
		}
		

	}
	
	/**
	 * Lets the anonymous Runnable in processScrolling pass this element, since "this" there would
	 * denote the Runnable.
	 */
	SCROLLNOTIFIERElement m_this = this;
	
	/**
	 * True from the first fully visible check until the panel's visible rectangle becomes empty;
	 * it keeps the invoke to one per appearance.
	 */
	boolean m_currentlyVisible = false;
	
	ChangeListener m_scrollListener;
	
	JViewport m_scrollViewport;
	
	MyPanel m_component;
	
	@Override
	public Component getComponent() {
		return m_component;
	}

	@Override
	public void createComponent() {
		m_component = new MyPanel();
		m_component.setBackground(Color.RED);
		m_component.setOpaque(false);
		m_component.setFocusable(false);
		setRowalignmenty("top");
		// The ancestor search runs after this call returns. If no scroll pane is found then, the
		// listener is registered only when the panel is added again (addNotify).
		CCSwingUtil.invokeLater( new Runnable()
		{
			public void run()
			{
				registerForScrollEvents();
			}
		});
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
	}

	/**
	 * Does nothing when a listener is already registered or no scroll pane encloses the panel, so
	 * the calls from createComponent and addNotify add at most one listener.
	 */
	private void registerForScrollEvents()
	{
		if ( m_scrollListener != null ) return;
		JScrollPane scrollPaneAbove = CCSwingUtil.findScrollPaneOfComponent( m_component );
		if ( scrollPaneAbove == null ) return;
		m_scrollViewport = scrollPaneAbove.getViewport();
		m_scrollListener = new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				processScrolling();
			}	
		};
		m_scrollViewport.addChangeListener( m_scrollListener );
	}
	
	/**
	 * Removes the listener and clears both fields, so a later addNotify can register on whatever
	 * viewport then encloses the panel.
	 */
	private void unregisterForScrollEvents()
	{
		if ( m_scrollListener == null ) return;
		m_scrollViewport.removeChangeListener( m_scrollListener );
		m_scrollListener = null;
		m_scrollViewport = null;
	}
	
	
	/**
	 * Fully visible means the visible rectangle has the panel's full size; a partly visible panel
	 * neither fires nor resets the flag.
	 */
	private void processScrolling ()
	{
		Rectangle r = m_component.getVisibleRect();
		if ( r.getSize().equals( m_component.getSize() ))
		{
			CLog.L.log(CLog.LL_INF, "SCROLLBNOTIFIER: Fully visible" );
			JScrollPane scrollPaneAbove = CCSwingUtil.findScrollPaneOfComponent( m_component );
			JViewport viewportAbove = scrollPaneAbove.getViewport();
			viewportAbove.getComponent(0);
			if ( ! m_currentlyVisible )
			{
				// prevent several events for same scroll operation
				m_currentlyVisible = true;
				// The server call is queued with invokeMuchLater rather than made inside the
				// viewport's change event.
				CCSwingUtil.invokeMuchLater( new Runnable()
					{
						public void run()
						{
							getPage().callServerWhenPossible( m_this, getId() + ".action", "invoke", null );
						}
					});
			}
		}
		else if ( r.isEmpty() )
		{
			// not visible anymore - reset flag
			m_currentlyVisible = false;
		}
	}

}
