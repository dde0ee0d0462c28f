/*
 * Wraps an SCROLLAREAControl as a page container whose children live in the control's
 * FlexContainer, and reports user scrolling to the server. createComponent attaches a listener to
 * the control's scroll bar. Each real value change stores the new top value, marks it and the
 * server-given visible amount as dirty, and sends a "scroll" call. applyComponentData pushes the
 * scroll mode on every call and the maximum only after setMaximum.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.event.AdjustmentEvent;

import javax.swing.JScrollBar;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.SCROLLAREAControl;
import org.daltenia.client.controls.util.DefaultAdjustmentListener;
import org.daltenia.client.elements.PageElementContainer;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class SCROLLAREAElement extends PageElementContainer {

	SCROLLAREAControl m_container;
	JScrollBar m_scrollBar;

	/**
	 * Must be created after m_scrollBar is assigned, because its field initializer reads the bar's
	 * value; createComponent keeps that order.
	 */
	public class MyAdjustmentListener extends DefaultAdjustmentListener {
		/**
		 * Starts at the bar's value, so only a change of the value reports.
		 */
		int m_lastValue = m_scrollBar.getValue();

		public void adjustmentValueChanged(AdjustmentEvent e) {
			if (m_scrollBar.getValue() == m_lastValue)
				return;
			m_lastValue = m_scrollBar.getValue();
			processChangeByUser();
		}
	}

	int m_scrollmode = 0;
	public void setScrollmode(String value) {
		m_scrollmode = ValueManager.decodeInt(value, 0);
	}

	public String getScrollmode() {
		return "" + m_scrollmode;
	}

	/**
	 * setMaximum arms m_changeMaximum, so the value reaches the control on the next apply only.
	 */
	int m_maximum = 0;
	boolean m_changeMaximum = false;
	public void setMaximum(String value) {
		m_maximum = ValueManager.decodeInt(value, 0);
		m_changeMaximum = true;
	}

	/**
	 * Never applied to the control; it is only echoed back to the server with each scroll report.
	 */
	int m_visibleAmount = 0;
	public void setVisibleamount(String value) {
		m_visibleAmount = ValueManager.decodeInt(value, 0);
	}

	int m_topvalue = 0;

	@Override
	public FlexContainer getContainer() {
		return m_container.getFlexContainer();
	}

	@Override
	public Component getComponent() {
		return m_container;
	}

	@Override
	public void createComponent() {
		m_container = new SCROLLAREAControl(getPage(), getId());
		m_scrollBar = m_container.getScrollBar();
		m_scrollBar.addAdjustmentListener(new MyAdjustmentListener());
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		m_container.setScrollMode(m_scrollmode);
		if (m_changeMaximum) {
			m_changeMaximum = false;
			m_container.setSbMaximum(m_maximum);
		}
	}

	/**
	 * Both values are registered as dirty before callServer, so they go along with the "scroll"
	 * call.
	 */
	private void processChangeByUser() {
		m_topvalue = m_scrollBar.getValue();
		registerDirtyInformation(getId() + ".topvalue", "" + m_topvalue);
		registerDirtyInformation(getId() + ".visibleamount", "" + m_visibleAmount);
		getPage().callServer(this, getId(), "scroll");
	}

}
