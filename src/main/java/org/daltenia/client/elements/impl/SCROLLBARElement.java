/*
 * Exposes a JScrollBar as a page column whose orientation, range, value and visible amount come
 * from string properties set by the server. Each setter stores the decoded value and raises a
 * change flag. applyComponentData pushes only flagged values to the bar, and all flags start true,
 * so the first apply sends everything. User moves go through the adjustment listener into
 * processChangeByUser, which registers the new value as dirty under the element id.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;

import javax.swing.JScrollBar;

import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultAdjustmentListener;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.lookandfeel.ShadedScrollBarUI;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class SCROLLBARElement extends PageElementColumn {

	MyScrollBar m_scrollBar;

	/**
	 * Created in createComponent after m_scrollBar exists, because its initializer reads the bar's
	 * value; it forwards only real value changes.
	 */
	class MyAdjustmentListener extends DefaultAdjustmentListener {

		int i_lastValue = m_scrollBar.getValue();

		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			if (m_scrollBar.getValue() != i_lastValue) {
				i_lastValue = m_scrollBar.getValue();
				processChangeByUser();
			}
		}

	}

	/**
	 * Reports the preferred size as the minimum size, so layouts do not shrink the bar below it.
	 */
	public class MyScrollBar extends JScrollBar {

		/**
		 * Set during construction by calling the override below while this field is still 0, so it
		 * holds the preferred width at that moment.
		 */
		int i_minSize = getMinimumSize().width;

		@Override
		public Dimension getMinimumSize() {
			super.getMinimumSize();
			Dimension dimPref = super.getPreferredSize();
			Dimension result = new Dimension(dimPref.width, dimPref.height);
			// A preferred dimension of Integer.MIN_VALUE is replaced by i_minSize.
			if (dimPref.height == Integer.MIN_VALUE)
				result.height = i_minSize;
			if (dimPref.width == Integer.MIN_VALUE)
				result.width = i_minSize;
			return result;
		}

	}

	String m_orientation = "horizontal";

	int m_sbminvalue = 0;
	int m_sbmaxvalue = 100;
	int m_value = 0;
	int m_sbsize = 20;
	String m_scrollbartype;

	boolean m_changeOrientation = true;
	boolean m_changeSbminvalue = true;
	boolean m_changeSbmaxvalue = true;
	boolean m_changeValue = true;
	boolean m_changeSbsize = true;

	public void setOrientation(String value) {
		m_orientation = value;
		m_changeOrientation = true;
	}

	public String getOrientation() {
		return m_orientation;
	}

	public void setSbminvalue(String value) {
		m_sbminvalue = ValueManager.decodeInt(value, 0);
		m_changeSbminvalue = true;
	}

	public String getSbminvalue() {
		return "" + m_sbminvalue;
	}

	public void setSbmaxvalue(String value) {
		m_sbmaxvalue = ValueManager.decodeInt(value, 100);
		m_changeSbmaxvalue = true;
	}

	public String getSbmaxvalue() {
		return "" + m_sbmaxvalue;
	}

	public void setSbsize(String value) {
		m_sbsize = ValueManager.decodeInt(value, 20);
		m_changeSbsize = true;
	}

	public String getSbsize() {
		return "" + m_sbsize;
	}

	public void setValue(String value) {
		m_value = ValueManager.decodeInt(value, 0);
		m_changeValue = true;
	}

	public String getValue() {
		return "" + m_value;
	}

	/**
	 * Needs createComponent to have run, since it changes m_scrollBar at once rather than through
	 * applyComponentData. Repeating the current type does nothing; "dark" and "light" install a
	 * non-opaque ShadedScrollBarUI, and any other value leaves the UI as it is.
	 */
	public void setScrollbartype(String value) {
		if (ValueManager.checkIfStringsAreEqual(value, m_scrollbartype))
			return;
		m_scrollbartype = value;
		if ("dark".equals(m_scrollbartype)) {
			m_scrollBar.setOpaque(false);
			m_scrollBar.setUI(new ShadedScrollBarUI(true));
		} else if ("light".equals(m_scrollbartype)) {
			m_scrollBar.setOpaque(false);
			m_scrollBar.setUI(new ShadedScrollBarUI(false));
		}
	}

	public String getScrollbartype() {
		return m_scrollbartype;
	}

	@Override
	public void createComponent() {
		m_scrollBar = new MyScrollBar();
		m_scrollBar.addAdjustmentListener(new MyAdjustmentListener());
		ComponentOrientator.orientate(m_scrollBar);
	}

	@Override
	public Component getComponent() {
		return m_scrollBar;
	}

	@Override
	public void applyComponentData() {
		// Only "vertical", in any case, gives a vertical bar; any other value, including null,
		// gives a horizontal one.
		if (m_changeOrientation) {
			m_changeOrientation = false;
			if ("vertical".equalsIgnoreCase(m_orientation)) {
				m_scrollBar.setOrientation(JScrollBar.VERTICAL);
			} else {
				m_scrollBar.setOrientation(JScrollBar.HORIZONTAL);
			}
		}
		// Bounds are set before the value, so JScrollBar clamps the value to the new range: with
		// maximum 100 and the default extent of 10, a value of 95 becomes 90.
		if (m_changeSbminvalue) {
			m_changeSbminvalue = false;
			m_scrollBar.setMinimum(m_sbminvalue);
		}
		if (m_changeSbmaxvalue) {
			m_changeSbmaxvalue = false;
			m_scrollBar.setMaximum(m_sbmaxvalue);
		}
		if (m_changeValue) {
			m_changeValue = false;
			m_scrollBar.setValue(m_value);
		}
		if (m_changeSbsize) {
			m_changeSbsize = false;
			m_scrollBar.setVisibleAmount(m_sbsize);
		}
		super.applyComponentData();
	}

	/**
	 * A value the server just set is not echoed back, since m_value already matches it. A value
	 * changed by the bar, such as a clamped one, is registered as dirty under the plain element
	 * id.
	 */
	protected void processChangeByUser() {
		if (m_value == m_scrollBar.getValue())
			return;
		m_value = m_scrollBar.getValue();
		registerDirtyInformation(getId(), "" + m_value);
	}

}
