/*
 * Wraps a Swing slider as a page element whose integer value, range, tick spacing, snapping, label
 * painting, orientation and custom labels come from the server. Each setter decodes its string,
 * stores the result and raises a change flag. applyComponentData pushes only the flagged
 * properties to the slider and clears their flags. User changes flow back through
 * processChangeByUser, triggered by a mouse release or by a change event while a key is held. A
 * change is registered as the element's dirty value only when it differs from the last known
 * value.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Slider with integer values from min to max
 */
public class SLIDERElement extends PageElementColumn {
	MySlider m_slider;

	int m_value;

	int m_minvalue;

	int m_maxvalue;

	int m_minortickspacing;

	int m_majortickspacing;

	class MyMouseListener extends DefaultMouseListener {
		public void mouseReleased(MouseEvent e) {
			processChangeByUser();
		}
	}

	class MySlider extends JSlider implements IBgpaint, IAlignableInsideRow {
		/**
		 * Set between key press and release, so change events from the keyboard are reported.
		 * Change events from mouse dragging or from server updates are ignored; a mouse change is
		 * reported on release.
		 */
		boolean i_keyDown = false;

		public MySlider() {
			setOpaque(false);
			// These values match the fallbacks used when the server's tick spacings fail to
			// decode.
			setMinorTickSpacing(10);
			setMajorTickSpacing(50);
			setPaintTicks(true);
			setPaintLabels(true);
			addMouseListener(new MyMouseListener());
			addKeyListener(new DefaultKeyListener() {
				public void keyPressed(KeyEvent e) {
					i_keyDown = true;
				}

				public void keyReleased(KeyEvent e) {
					i_keyDown = false;
				}
			});
			addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (i_keyDown)
						processChangeByUser();
				}
			});

		}

		/**
		 * Background and opacity calls are ignored; the background is drawn in paintComponent from
		 * the bgpaint strings.
		 */
		public void setBackground(Color value) {
		}

		public void setOpaque(boolean value) {
		}

		String i_bgpaint;

		String i_preBgpaint;

		String i_postBgpaint;

		public void setBgpaint(String value) {
			i_bgpaint = value;
			repaint();
		}

		public String getBgpaint() {
			return i_bgpaint;
		}

		public void setPreBgpaint(String value) {
			i_preBgpaint = value;
			repaint();
		}

		public String getPreBgpaint() {
			return i_preBgpaint;
		}

		public void setPostBgpaint(String value) {
			i_postBgpaint = value;
			repaint();
		}

		public String getPostBgpaint() {
			return i_postBgpaint;
		}

		public boolean checkIfDefaultShading() {
			return false;
		}

		boolean i_drawFocusBorder = true;

		public void setDrawFocusBorder(boolean value) {
			i_drawFocusBorder = value;
		}

		public boolean checkIfToDrawFocusBorder() {
			return i_drawFocusBorder;
		}

		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			// The background is painted first so the track, ticks and labels appear on top of it.
			BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
			super.paintComponent(g);
		}

		int m_rowAlignmentY = 0;

		public int getRowAlignmentY() {
			return m_rowAlignmentY;
		}

		public void setRowAlignmentY(int value) {
			m_rowAlignmentY = value;
		}

	}

	boolean m_snaptoticks = false;

	boolean m_paintlabels = true;

	String m_valuestringconversion = null;

	boolean m_changeValuestringconversion = false;

	String m_orientation = "horizontal";

	boolean m_changeOrientation = false;

	boolean m_changeValue = false;

	boolean m_changeMinvalue = false;

	boolean m_changeMaxvalue = false;

	boolean m_changeMinortickspacing = false;

	boolean m_changeMajortickspacing = false;

	boolean m_changeSnaptoticks = false;

	boolean m_changePaintlabels = false;

	public void setValue(String value) {
		m_value = ValueManager.decodeInt(value, 0);
		m_changeValue = true;
	}

	public String getValue() {
		return m_value + "";
	}

	public void setMinvalue(String value) {
		m_minvalue = ValueManager.decodeInt(value, 0);
		m_changeMinvalue = true;
	}

	public String getMinvalue() {
		return m_minvalue + "";
	}

	public void setMaxvalue(String value) {
		m_maxvalue = ValueManager.decodeInt(value, 100);
		m_changeMaxvalue = true;
	}

	public String getMaxvalue() {
		return m_maxvalue + "";
	}

	public void setMinortickspacing(String value) {
		m_minortickspacing = ValueManager.decodeInt(value, 10);
		m_changeMinortickspacing = true;
	}

	public String getMinortickspacing() {
		return m_minortickspacing + "";
	}

	public void setMajortickspacing(String value) {
		m_majortickspacing = ValueManager.decodeInt(value, 50);
		m_changeMajortickspacing = true;
	}

	public String getMajortickspacing() {
		return m_majortickspacing + "";
	}

	public void setSnaptoticks(String value) {
		m_snaptoticks = ValueManager.decodeBoolean(value, false);
		m_changeSnaptoticks = true;
	}

	public String getSnaptoticks() {
		return m_snaptoticks + "";
	}

	public void setPaintlabels(String value) {
		m_paintlabels = ValueManager.decodeBoolean(value, true);
		m_changePaintlabels = true;
	}

	public String getPaintlabels() {
		return m_paintlabels + "";
	}

	public void setValuestringconversion(String value) {
		m_valuestringconversion = value;
		m_changeValuestringconversion = true;
	}

	public String getValuestringconversion() {
		return m_valuestringconversion;
	}

	public void setOrientation(String value) {
		m_orientation = value;
		m_changeOrientation = true;
	}

	public String getOrientation() {
		return m_orientation;
	}

	public void createComponent() {
		m_slider = new MySlider();
		ComponentOrientator.orientate(m_slider);
	}

	public Component getComponent() {
		return m_slider;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void applyComponentData() {
		super.applyComponentData();
		// The range is applied before the value, so a value inside a newly sent range is not
		// clamped by the old one. For example, with an old range of 0 to 100 and a new range of
		// 200 to 300 with value 250, setting the value first would clamp it to 100.
		if (m_changeMinvalue) {
			m_changeMinvalue = false;
			m_slider.setMinimum(m_minvalue);
		}
		if (m_changeMaxvalue) {
			m_changeMaxvalue = false;
			m_slider.setMaximum(m_maxvalue);
		}
		if (m_changeMinortickspacing) {
			m_changeMinortickspacing = false;
			m_slider.setMinorTickSpacing(m_minortickspacing);
		}
		if (m_changeMajortickspacing) {
			m_changeMajortickspacing = false;
			m_slider.setMajorTickSpacing(m_majortickspacing);
			// Standard labels are rebuilt for the new major spacing, replacing any custom table.
			// Custom labels come back only if the conversion flag is also set, since that is
			// handled later in this method.
			Hashtable ht = m_slider.createStandardLabels(m_majortickspacing);
			m_slider.setLabelTable(ht);
		}
		if (m_changeSnaptoticks) {
			m_changeSnaptoticks = false;
			m_slider.setSnapToTicks(m_snaptoticks);
		}
		if (m_changePaintlabels) {
			m_changePaintlabels = false;
			m_slider.setPaintLabels(m_paintlabels);
			// Showing or hiding labels changes the slider's size, hence the size notification.
			notifyChangeOfControlSize(this);
		}
		if (m_changeValue) {
			m_changeValue = false;
			m_slider.setValue(m_value);
		}
		if (m_changeOrientation) {
			m_changeOrientation = false;
			// Only "vertical" gives a vertical slider; anything else, including null, is
			// horizontal.
			if ("vertical".equals(m_orientation))
				m_slider.setOrientation(JSlider.VERTICAL);
			else
				m_slider.setOrientation(JSlider.HORIZONTAL);
		}
		if (m_changeValuestringconversion) {
			m_changeValuestringconversion = false;
			updateLabels();
		}
	}

	protected void processChangeByUser() {
		// Nothing is registered when the slider still shows the last known value, e.g. a mouse
		// click that did not move the knob.
		if (m_value == m_slider.getValue())
			return;
		m_value = m_slider.getValue();
		registerDirtyInformation(getId(), m_value + "");
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void updateLabels() {
		// A null or empty conversion clears the label table.
		if (m_valuestringconversion == null || m_valuestringconversion.length() == 0) {
			m_slider.setLabelTable(null);
		} else {
			try {
				Hashtable m = new Hashtable();
				// Each key of the decoded map is a slider value and its entry is the label text. A
				// key that is not an integer decodes to 0, so such keys overwrite one another at
				// position 0.
				Map<String, String> sm = ValueManager.decodeComplexValue(m_valuestringconversion);
				for (String key : sm.keySet()) {
					int i = ValueManager.decodeInt(key, 0);
					JComponent label = new JLabel(sm.get(key));
					m.put(i, label);
				}
				m_slider.setLabelTable(m);
			} catch (Throwable t) {
				// On any failure the error is logged and the previous label table is kept, since
				// setLabelTable is reached only on success.
				CLog.L.log(CLog.LL_ERR, "Problem when willing slider dictionary", t);
			}
		}
	}

}
