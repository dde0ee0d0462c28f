/*
 * Scrolls the nearest enclosing scroll pane so that an invisible zero-size panel moves to the
 * top-left of the visible area, each time the server sets a scroll trigger. setScrolltrigger arms
 * a flag, and applyComponentData consumes it and defers executeScroll. executeScroll converts the
 * panel's screen position into view coordinates and clamps it to the scrollable range.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;

public class SCROLLANCHORElement extends PageElementColumn {

	String m_scrolltrigger;

	/**
	 * Zero preferred and minimum size keep the anchor from taking space; the row alignment value
	 * is only stored for the row layout.
	 */
	class MyPanel extends JPanel implements IAlignableInsideRow {

		private int i_rowalignmenty;

		public MyPanel() {
			setPreferredSize(new Dimension(0, 0));
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(0, 0);
		}

		@Override
		public int getRowAlignmentY() {
			return i_rowalignmenty;
		}

		@Override
		public void setRowAlignmentY(int value) {
			i_rowalignmenty = value;
		}
	}

	boolean m_changeScrolltrigger = false;
	MyPanel m_component;

	/**
	 * Each call arms a scroll, even when the value repeats; a null value arms the flag, but no
	 * scroll happens.
	 */
	public void setScrolltrigger(String value) {
		m_scrolltrigger = value;
		m_changeScrolltrigger = true;
	}

	public String getScrolltrigger() {
		return m_scrolltrigger;
	}

	@Override
	public Component getComponent() {
		return m_component;
	}

	@Override
	public void createComponent() {
		m_component = new MyPanel();
		m_component.setBackground(null);
		m_component.setOpaque(false);
		m_component.setFocusable(false);
		setRowalignmenty("top");
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();
		// The flag is cleared before queuing, so one trigger yields one scroll; positions are read
		// when the deferred task runs, not at apply time.
		if (m_changeScrolltrigger) {
			m_changeScrolltrigger = false;
			if (m_scrolltrigger != null) {
				CCSwingUtil.invokeMuchMuchLater(new Runnable() {
					public void run() {
						executeScroll();
					}
				});
			}
		}
	}

	/**
	 * Returns silently when the panel has no scroll pane ancestor or the viewport has no view;
	 * other errors are logged.
	 */
	private void executeScroll() {
		try {
			JScrollPane scrollPaneAbove = CCSwingUtil.findScrollPaneOfComponent(m_component);
			if (scrollPaneAbove == null)
				return;
			Component viewPort = scrollPaneAbove.getViewport();
			Component scrolledComponent = scrollPaneAbove.getViewport().getView();
			if (scrolledComponent == null)
				return;
			int cLeft = m_component.getLocationOnScreen().x;
			int cTop = m_component.getLocationOnScreen().y;
			int cRight = m_component.getWidth() + cLeft;
			int cBottom = m_component.getHeight() + cTop;
			int spLeft = scrollPaneAbove.getLocationOnScreen().x;
			int spTop = scrollPaneAbove.getLocationOnScreen().y;
			int spRight = scrollPaneAbove.getWidth() + spLeft;
			int spBottom = scrollPaneAbove.getHeight() + spTop;
			Point p = scrollPaneAbove.getViewport().getViewPosition();
			// Anchor position in view coordinates is the panel's screen offset from the scroll
			// pane plus the current view position, e.g. panel at screen y 400, pane at 100 and
			// view at 250 give 550.
			int scrollAnchorTop = (cTop + p.y) - spTop;
			int scrollAnchorLeft = (cLeft + p.x) - spLeft;
			// Anchors within 50 pixels of the view's start snap to 0, so the area scrolls fully to
			// that edge.
			if (scrollAnchorTop <= 50)
				scrollAnchorTop = 0;
			if (scrollAnchorLeft <= 50)
				scrollAnchorLeft = 0;
			// The largest valid view position is view size minus viewport size, floored at 0 when
			// the view fits, e.g. 1000 - 300 = 700, so an anchor at 900 is clamped to 700.
			int maxScrollLeft = scrolledComponent.getWidth() - viewPort.getWidth();
			int maxScrollTop = scrolledComponent.getHeight() - viewPort.getHeight();
			if (maxScrollTop < 0)
				maxScrollTop = 0;
			if (maxScrollLeft < 0)
				maxScrollLeft = 0;
			if (scrollAnchorTop > maxScrollTop) {
				scrollAnchorTop = maxScrollTop;
			}
			if (scrollAnchorLeft > maxScrollLeft)
				scrollAnchorLeft = maxScrollLeft;
			CLog.L.log(CLog.LL_INF, "Updating view position: " + scrollAnchorLeft + "/" + scrollAnchorTop);
			scrollPaneAbove.getViewport().setViewPosition(new Point(scrollAnchorLeft, scrollAnchorTop));
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Error when scrolling", t);
		}
	}

}
