/*
 * Exposes a tab strip with a content area below it as a page element, holding its settings as
 * strings until applyComponentData pushes them into a TabbedLineContainer. Most setters store a
 * value and raise a change flag, and applyComponentData clears each flag as it applies it, so a
 * change is applied once; the bgpaint and foreground fields are instead reapplied on every call
 * while non-null. A selected value maps to a tab index through the CSV in m_tabselectionids,
 * falling back to reading the value as an integer, and clicks go the reverse way to the server.
 * createComponent must run before setFont, setFontselected, setTabheight or any apply, because
 * these use m_tabbedLineContainer directly.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.JButton;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.TabbedLine;
import org.daltenia.client.controls.impl.TabbedLineContainer;
import org.daltenia.client.controls.util.RenderCommentManager;
import org.daltenia.client.elements.PageElementContainer;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class TABBEDLINECONTAINERElement extends PageElementContainer {

	String m_innerbgpaint;

	String m_bgpaintdefault;

	String m_bgpaintselected;

	String m_bgpaintrollover;

	String m_bgpaintdefaultfirst;

	String m_bgpaintselectedfirst;

	String m_bgpaintrolloverfirst;

	String m_bgpaintdefaultlast;

	String m_bgpaintselectedlast;

	String m_bgpaintrolloverlast;

	String m_bgpaintdefaultonly;

	String m_bgpaintselectedonly;

	String m_bgpaintrolloveronly;

	String m_foregrounddefault;

	String m_foregroundselected;

	String m_foregroundrollover;

	boolean m_cutwidth = false;

	boolean m_reselectable = false;

	int m_tabheight;

	int m_indentwidth;

	int m_taboverlap = 0;

	boolean m_menuiconvisible = true;

	/**
	 * Starts at -50, the same value setDistanceleftwidth passes to decodeSize as its default.
	 */
	int m_distanceleftwidth = -50;

	int m_distancerightwidth = -50;

	/**
	 * Null means no explicit width, and null is passed on to setTabbedLineWidth as is.
	 */
	Integer m_tabbedlinewidth = null;

	/**
	 * Names starting with "fog" skip the screen capture in animateContentArea.
	 */
	String m_animationtype = "hidetotop";

	int m_animatestepcount = 6;

	String m_tabtexts;

	String m_tabwidths;

	String m_tabimages;

	String m_tabbgpaintaddons;

	String m_tabwithcloseicons;

	/**
	 * CSV of values, one per tab position, used to translate between m_value and button indexes in
	 * both directions.
	 */
	String m_tabselectionids;

	/**
	 * Selected tab's value: either the entry from m_tabselectionids or, without one, the index
	 * written as a string.
	 */
	String m_value;

	boolean m_changeInnerbgpaint = false;

	/**
	 * Starts true so the first applyComponentData selects the tab for the initial value.
	 */
	boolean m_changeValue = true;

	boolean m_changeIndentwidth;

	boolean m_changeCutwidth = false;

	boolean m_changeTaboverlap = false;

	boolean m_changeMenuiconvisible = false;

	boolean m_changeTabtexts = false;

	boolean m_changeTabwidths = false;

	boolean m_changeTabimages = false;

	boolean m_changeTabbgpaintaddons = false;

	boolean m_changeTabwithcloseicons = false;

	boolean m_changeDistanceleftwidth = false;

	boolean m_changeDistancerightwidth = false;

	boolean m_changeTabbedlinewidth = false;

	boolean m_changeTabselectionids = false;

	/**
	 * Keeps the value change during the first apply from animating the content area.
	 */
	boolean m_firstApplyComponentData = true;

	protected TabbedLineContainer m_tabbedLineContainer;

	/**
	 * Turns a clicked button back into its position in the tab line before reporting it.
	 */
	class MyTabbedLineListener implements TabbedLine.ITabbedLineListener {

		@Override
		public void reactOnAction(JButton but) {
			int index = m_tabbedLineContainer.getTabbedLine().getIndexOfTabButton((TabbedLine.TabButton) but);
			triggerServer(index);
		}

		@Override
		public void reactOnCloseAction(JButton but) {
			int index = m_tabbedLineContainer.getTabbedLine().getIndexOfTabButton((TabbedLine.TabButton) but);
			triggerServerClose(index);
		}
	};

	public void setAnimationtype(String value) {
		m_animationtype = value;
	}

	public String getAnimationtype() {
		return m_animationtype;
	}

	public void setInnerbgpaint(String value) {
		m_innerbgpaint = value;
		m_changeInnerbgpaint = true;
	}

	public String getInnerbgpaint() {
		return m_innerbgpaint;
	}

	public void setDistanceleftwidth(String value) {
		m_distanceleftwidth = ValueManager.decodeSize(value, -50);
		m_changeDistanceleftwidth = true;
	}

	public String getDistanceleftwidth() {
		return "" + m_distanceleftwidth;
	}

	public void setDistancerightwidth(String value) {
		m_distancerightwidth = ValueManager.decodeSize(value, -50);
		m_changeDistancerightwidth = true;
	}

	public String getDistancerightwidth() {
		return "" + m_distancerightwidth;
	}

	public void setTabbedlinewidth(String value) {
		// A null value clears the width, after which getTabbedlinewidth returns the text "null".
		if (value == null)
			m_tabbedlinewidth = null;
		else
			m_tabbedlinewidth = ValueManager.decodeSize(value);
		m_changeTabbedlinewidth = true;
	}

	public String getTabbedlinewidth() {
		return m_tabbedlinewidth + "";
	}

	public void setTabtexts(String value) {
		m_tabtexts = value;
		m_changeTabtexts = true;
	}

	public String getTabtexts() {
		return m_tabtexts;
	}

	public void setTabwidths(String value) {
		m_tabwidths = value;
		m_changeTabwidths = true;
	}

	public String getTabwidths() {
		return m_tabwidths;
	}

	public void setTabimages(String value) {
		m_tabimages = value;
		m_changeTabimages = true;
	}

	public String getTabimages() {
		return m_tabimages;
	}

	public void setTabbgpaintaddons(String value) {
		m_tabbgpaintaddons = value;
		m_changeTabbgpaintaddons = true;
	}

	public String getTabbgpaintaddons() {
		return m_tabbgpaintaddons;
	}

	public void setTabwithcloseicons(String value) {
		m_tabwithcloseicons = value;
		m_changeTabwithcloseicons = true;

	}

	public String getTabwithcloseicons() {
		return m_tabwithcloseicons;
	}

	public void setTabselectionids(String value) {
		m_tabselectionids = value;
		m_changeTabselectionids = true;

	}

	public String getTabselectionids() {
		return m_tabselectionids;
	}

	/**
	 * Has no change flag because the step count is only read when an animation starts.
	 */
	public void setAnimatestepcount(String value) {
		m_animatestepcount = ValueManager.decodeInt(value, 6);
	}

	public String getAnimatestepcount() {
		return "" + m_animatestepcount;
	}

	@Override
	public void setFont(String value) {
		// Besides the element's own font, the decoded font goes straight to the tab line, so this
		// needs the component created.
		super.setFont(value);
		Font font = ValueManager.decodeFont(value);
		m_tabbedLineContainer.getTabbedLine().setFont(font);
	}

	public void setFontselected(String value) {
		Font font = ValueManager.decodeFont(value);
		m_tabbedLineContainer.getTabbedLine().setFontselected(font);
	}

	public void setMenuiconvisible(String value) {
		m_menuiconvisible = ValueManager.decodeBoolean(value, true);
		m_changeMenuiconvisible = true;
	}

	public String getMenuiconvisible() {
		return "" + m_menuiconvisible;
	}

	public void setTaboverlap(String value) {
		m_taboverlap = ValueManager.decodeSize(value, 0);
		m_changeTaboverlap = true;
	}

	public String getTaboverlap() {
		return "" + m_taboverlap;
	}

	public void setBgpaintdefault(String value) {
		m_bgpaintdefault = value;
	}

	public String getBgpaintdefault() {
		return m_bgpaintdefault;
	}

	public void setBgpaintselected(String value) {
		m_bgpaintselected = value;
	}

	public String getBgpaintselected() {
		return m_bgpaintselected;
	}

	public void setBgpaintrollover(String value) {
		m_bgpaintrollover = value;
	}

	public String getBgpaintrollover() {
		return m_bgpaintrollover;
	}

	public void setBgpaintdefaultfirst(String value) {
		m_bgpaintdefaultfirst = value;
	}

	public String getBgpaintdefaultfirst() {
		return m_bgpaintdefaultfirst;
	}

	public void setBgpaintselectedfirst(String value) {
		m_bgpaintselectedfirst = value;
	}

	public String getBgpaintselectedfirst() {
		return m_bgpaintselectedfirst;
	}

	public void setBgpaintrolloverfirst(String value) {
		m_bgpaintrolloverfirst = value;
	}

	public String getBgpaintrolloverfirst() {
		return m_bgpaintrolloverfirst;
	}

	public void setBgpaintdefaultlast(String value) {
		m_bgpaintdefaultlast = value;
	}

	public String getBgpaintdefaultlast() {
		return m_bgpaintdefaultlast;
	}

	public void setBgpaintselectedlast(String value) {
		m_bgpaintselectedlast = value;
	}

	public String getBgpaintselectedlast() {
		return m_bgpaintselectedlast;
	}

	public void setBgpaintrolloverlast(String value) {
		m_bgpaintrolloverlast = value;
	}

	public String getBgpaintrolloverlast() {
		return m_bgpaintrolloverlast;
	}

	public void setBgpaintdefaultonly(String value) {
		m_bgpaintdefaultonly = value;
	}

	public String getBgpaintdefaultonly() {
		return m_bgpaintdefaultonly;
	}

	public void setBgpaintselectedonly(String value) {
		m_bgpaintselectedonly = value;
	}

	public String getBgpaintselectedonly() {
		return m_bgpaintselectedonly;
	}

	public void setBgpaintrolloveronly(String value) {
		m_bgpaintrolloveronly = value;
	}

	public String getBgpaintrolloveronly() {
		return m_bgpaintrolloveronly;
	}

	public void setForegrounddefault(String value) {
		m_foregrounddefault = value;
	}

	public String getForegrounddefault() {
		return m_foregrounddefault;
	}

	public void setForegroundselected(String value) {
		m_foregroundselected = value;
	}

	public String getForegroundselected() {
		return m_foregroundselected;
	}

	public void setForegroundrollover(String value) {
		m_foregroundrollover = value;
	}

	public String getForegroundrollover() {
		return m_foregroundrollover;
	}

	public void setIndentwidth(String value) {
		// Passes -10 as the default, while the field itself starts at 0 until this setter runs.
		m_indentwidth = ValueManager.decodeSize(value, -10);
		m_changeIndentwidth = true;
	}

	public String getIndentwidth() {
		return "" + m_indentwidth;
	}

	public void setValue(String value) {
		m_value = value;
		m_changeValue = true;
	}

	public String getValue() {
		// Returns "null" as text when no value has been set.
		return m_value + "";
	}

	public void setCutwidth(String value) {
		m_cutwidth = ValueManager.decodeBoolean(value, false);
		m_changeCutwidth = true;
	}

	public String getCutwidth() {
		return "" + m_cutwidth;
	}

	public void setReselectable(String value) {
		// No change flag is needed because applyComponentData pushes this flag to the tab line on
		// every call.
		m_reselectable = ValueManager.decodeBoolean(value, false);
	}

	public String getReselectable() {
		return "" + m_reselectable;
	}

	public boolean getReselectableAsBoolean() {
		return m_reselectable;
	}

	public void setTabheight(String value) {
		// Unlike most settings this reaches the tab line at once rather than waiting for
		// applyComponentData.
		m_tabheight = ValueManager.decodeSize(value, -1);
		m_tabbedLineContainer.getTabbedLine().setButtonHeight(m_tabheight);
	}

	public String getTabheight() {
		return "" + m_tabheight;
	}

	@Override
	public void createComponent() {
		m_tabbedLineContainer = new TabbedLineContainer(getPage(), "tabbed line container");
		// The listener is attached once here, so clicks reach triggerServer and close icons reach
		// triggerServerClose.
		m_tabbedLineContainer.getTabbedLine().setListener(new MyTabbedLineListener());
	}

	@Override
	public Component getComponent() {
		return m_tabbedLineContainer;
	}

	@Override
	public FlexContainer getContainer() {
		// Child elements go into the content area under the tabs, not into the tab line.
		return m_tabbedLineContainer.getContentContainer();
	}

	@Override
	public void applyComponentData() {
		super.applyComponentData();

		m_tabbedLineContainer.getTabbedLine().setReselectable(m_reselectable);

		{
			// Tab texts rebuild the buttons and so come first; the width, image, paint add-on and
			// close-icon blocks below address buttons by position and rely on this list.
			if (m_changeTabtexts) {
				m_changeTabtexts = false;
				String[] tabtextsArray = ValueManager.decodeCSV(m_tabtexts);
				m_tabbedLineContainer.getTabbedLine().clearAllTabButtons();
				for (String tabtext : tabtextsArray) {
					JButton b = m_tabbedLineContainer.getTabbedLine().createButton();
					b.setText(tabtext);
				}
				// The buttons were just recreated, so the tab matching m_value is selected again.
				m_tabbedLineContainer.getTabbedLine().selectButton(findIndexForValue(), false);
			}

			if (m_changeTabwidths) {
				m_changeTabwidths = false;
				String[] tabwidthsArray = ValueManager.decodeCSV(m_tabwidths);
				int counter = 0;
				for (String tabwidth : tabwidthsArray) {
					TabbedLine.TabButton b = (TabbedLine.TabButton) m_tabbedLineContainer.getTabbedLine()
							.getTabButtons()
							.get(counter);
					// An empty entry is treated like a missing one, so the check below puts it on
					// the unset branch.
					if ("".equals(tabwidth))
						tabwidth = null;
					int size = ValueManager.decodeSize(tabwidth, -1);
					// For "120" the button gets width 120 and height Integer.MIN_VALUE; for "",
					// null or a width that decodes below 0, both dimensions get Integer.MIN_VALUE.
					if (tabwidth == null || tabwidth.length() == 0 || size < 0) {
						b.setPreferredSize(new Dimension(Integer.MIN_VALUE, Integer.MIN_VALUE));
					} else {
						b.setPreferredSize(new Dimension(size, Integer.MIN_VALUE));
					}
					// The hint-only flag is taken from the raw entry, including when it is null.
					b.setWidthIsHintOnly(ValueManager.checkIfSizeIsHintOnly(tabwidth));

					counter++;
				}
				m_tabbedLineContainer.getTabbedLine().selectButton(findIndexForValue(), false);
			}

			if (m_changeTabimages) {
				m_changeTabimages = false;
				String[] tabimagesArray = ValueManager.decodeCSV(m_tabimages);
				int counter = 0;
				for (String tabimage : tabimagesArray) {
					JButton b = (JButton) m_tabbedLineContainer.getTabbedLine().getTabButtons().get(counter);
					if (tabimage != null && tabimage.length() > 0) {
						b.setIcon(getPage().loadImageIcon(tabimage));
					} else
						b.setIcon(null);
					counter++;
				}
				m_tabbedLineContainer.getTabbedLine().selectButton(findIndexForValue(), false);
			}

			if (m_changeTabbgpaintaddons) {
				m_changeTabbgpaintaddons = false;
				String[] sArray = ValueManager.decodeCSV(m_tabbgpaintaddons);
				int counter = 0;
				for (String s : sArray) {
					TabbedLine.TabButton b = (TabbedLine.TabButton) m_tabbedLineContainer.getTabbedLine()
							.getTabButtons()
							.get(counter);
					b.setBgpaintaddon(s);
					counter++;
				}
				m_tabbedLineContainer.getTabbedLine().selectButton(findIndexForValue(), false);
			}

			if (m_changeTabwithcloseicons) {
				m_changeTabwithcloseicons = false;
				String[] sArray = ValueManager.decodeCSV(m_tabwithcloseicons);
				int counter = 0;
				for (String s : sArray) {
					TabbedLine.TabButton b = (TabbedLine.TabButton) m_tabbedLineContainer.getTabbedLine()
							.getTabButtons()
							.get(counter);
					b.setWithCloseIcon(ValueManager.decodeBoolean(s, false));
					counter++;
				}
				m_tabbedLineContainer.getTabbedLine().selectButton(findIndexForValue(), false);
				// Close icons alter the button widths, so the enclosing layout is told the
				// control's size changed.
				notifyChangeOfControlSize(this);
			}

			// Only the flag is cleared, because findIndexForValue and findValueForIndex read
			// m_tabselectionids each time they run.
			if (m_changeTabselectionids) {
				m_changeTabselectionids = false;
			}

		}

		if (m_changeDistanceleftwidth) {
			m_changeDistanceleftwidth = false;
			m_tabbedLineContainer.setLeftDistanceWidth(m_distanceleftwidth);
			// Side distances change the control's overall size, so the layout is notified after
			// each one.
			notifyChangeOfControlSize(this);
		}
		if (m_changeDistancerightwidth) {
			m_changeDistancerightwidth = false;
			m_tabbedLineContainer.setRightDistanceWidth(m_distancerightwidth);
			notifyChangeOfControlSize(this);
		}
		if (m_changeTabbedlinewidth) {
			m_changeTabbedlinewidth = false;
			m_tabbedLineContainer.setTabbedLineWidth(m_tabbedlinewidth);
		}

		if (m_changeMenuiconvisible) {
			m_changeMenuiconvisible = false;
			m_tabbedLineContainer.getTabbedLine().setMenuIconVisible(m_menuiconvisible);
		}

		if (m_changeTaboverlap) {
			m_changeTaboverlap = false;
			m_tabbedLineContainer.getTabbedLine().setTabOverlap(m_taboverlap);
		}

		if (m_changeCutwidth) {
			m_changeCutwidth = false;
			m_tabbedLineContainer.getTabbedLine().setCutWidth(m_cutwidth);
		}

		// The paint and foreground fields have no change flags and are pushed on every apply while
		// non-null; setting one back to null leaves the last pushed paint in place.
		if (m_bgpaintdefault != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintdefault(m_bgpaintdefault);

		if (m_bgpaintselected != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintselected(m_bgpaintselected);

		if (m_bgpaintrollover != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintrollover(m_bgpaintrollover);

		if (m_bgpaintdefaultfirst != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintdefaultfirst(m_bgpaintdefaultfirst);

		if (m_bgpaintselectedfirst != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintselectedfirst(m_bgpaintselectedfirst);

		if (m_bgpaintrolloverfirst != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintrolloverfirst(m_bgpaintrolloverfirst);

		if (m_bgpaintdefaultlast != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintdefaultlast(m_bgpaintdefaultlast);

		if (m_bgpaintselectedlast != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintselectedlast(m_bgpaintselectedlast);

		if (m_bgpaintrolloverlast != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintrolloverlast(m_bgpaintrolloverlast);

		if (m_bgpaintdefaultonly != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintdefaultonly(m_bgpaintdefaultonly);

		if (m_bgpaintselectedonly != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintselectedonly(m_bgpaintselectedonly);

		if (m_bgpaintrolloveronly != null)
			m_tabbedLineContainer.getTabbedLine().setBgpaintrolloveronly(m_bgpaintrolloveronly);

		if (m_foregrounddefault != null)
			m_tabbedLineContainer.getTabbedLine().setForegrounddefault(ValueManager.decodeColor(m_foregrounddefault));

		if (m_foregroundselected != null)
			m_tabbedLineContainer.getTabbedLine().setForegroundselected(ValueManager.decodeColor(m_foregroundselected));

		if (m_foregroundrollover != null)
			m_tabbedLineContainer.getTabbedLine().setForegroundrollover(ValueManager.decodeColor(m_foregroundrollover));

		if (m_changeIndentwidth) {
			m_changeIndentwidth = false;
			m_tabbedLineContainer.getTabbedLine().setIndent(m_indentwidth);
		}

		// Runs after all button changes so the index found for m_value refers to the current
		// buttons.
		if (m_changeValue) {
			m_changeValue = false;
			m_tabbedLineContainer.getTabbedLine().selectButton(findIndexForValue(), false);
			// Skipped on the first apply so the initial display does not animate.
			if (!m_firstApplyComponentData) {
				animateContentArea();
			}
		}

		if (m_changeInnerbgpaint) {
			m_changeInnerbgpaint = false;
			m_tabbedLineContainer.getContentContainer().setBgpaint(m_innerbgpaint);
		}

		// When nothing ended up selected but tabs exist, the first tab is selected.
		if (m_tabbedLineContainer.getTabbedLine().getSelectedButton() == null
				&& m_tabbedLineContainer.getTabbedLine().getTabButtons().size() > 0) {
			m_tabbedLineContainer.getTabbedLine().selectButton(0, false);
		}

		// From here on, value changes coming from setValue animate the content area.
		m_firstApplyComponentData = false;

	}
	@Override
	public void invalidateLayoutSizeBuffer() {
		super.invalidateLayoutSizeBuffer();
		// The container keeps its own size buffer, so it is cleared along with the element's.
		m_tabbedLineContainer.invalidateLayoutSizeBuffer();
	}


	@Override
	protected void changeBorder() {
		// The border goes around the content area rather than around the whole control including
		// tabs.
		changeBorder(m_tabbedLineContainer.getContentContainer());
	}

	/**
	 * With m_tabselectionids "home,news", clicking index 1 gives "news"; if m_value is already
	 * "news" nothing is sent, otherwise the value is recorded as dirty, "select" is sent on the
	 * ".action" event, and the content area animates.
	 */
	private void triggerServer(int index) {
		// This runs before the equality check, so the title line is resized even for a click on
		// the already selected tab.
		m_tabbedLineContainer.resizeTitleTabbedLine();

		//
		// we find the value for the index
		//
		String value = findValueForIndex(index);
		if (ValueManager.checkIfStringsAreEqual(m_value, value))
			return;
		m_value = value;
		registerDirtyInformation(getId(), m_value);
		getPage().callServerWhenPossible(this, getId() + ".action", "select", null);

		//
		// animate
		//
		animateContentArea();
	}

	/**
	 * Closing sends "tabclose" with the closed tab's value on the ".action2" event. It leaves
	 * m_value and the selection unchanged.
	 */
	private void triggerServerClose(int index) {
		m_tabbedLineContainer.resizeTitleTabbedLine();
		// Without selection ids, closing the tab at index 2 sends "tabclose(2)".
		getPage().callServerWhenPossible(this, getId() + ".action2", "tabclose(" + findValueForIndex(index) + ")", null);
	}

	/**
	 * With ids "a,b,c" and value "b" this returns 1; with value "2" not among the ids it falls
	 * back to decodeInt and returns 2, and the fallback default is 0.
	 */
	private int findIndexForValue() {
		try {
			String[] sids = ValueManager.decodeCSV(m_tabselectionids);
			int counter = 0;
			for (String sid : sids) {
				if (ValueManager.checkIfStringsAreEqual(sid, m_value))
					return counter;
				counter++;
			}
		} catch (Throwable e) {

		}
		//
		// by default we assume the value is the index
		//
		return ValueManager.decodeInt(m_value, 0);
	}

	/**
	 * With ids "a,b" index 1 gives "b"; an index past the end throws
	 * ArrayIndexOutOfBoundsException, which is caught, and a null or "null" entry is forced into
	 * the same path, so both return the index as a string.
	 */
	private String findValueForIndex(int index) {
		try {
			String[] sids = ValueManager.decodeCSV(m_tabselectionids);
			String result = sids[index];
			if (result == null || result.equals("null"))
				throw new Exception();
			return result;
		} catch (Throwable e) {

		}
		return index + "";
	}

	/**
	 * Called after the new tab is selected; returns at once when animation is disabled in the
	 * local client configuration.
	 */
	private void animateContentArea() {
		try {
			if (!LocalClientConfiguration.getAnimate())
				return;
			// getLocationOnScreen throws when the container is not showing, and like any other
			// failure here it is caught below so the selection path still completes.
			Point p = getContainer().getLocationOnScreen();
			Rectangle screenPos = new Rectangle(p.x, p.y, getContainer().getWidth(), getContainer().getHeight());
			BufferedImage bi = null;
			// A null type or a "fog" type passes a null image, so no screen capture is taken for
			// it.
			if (m_animationtype != null && !m_animationtype.startsWith("fog")) {
				bi = new Robot().createScreenCapture(screenPos);
			}
			RenderCommentManager.animateImage(getContainer(), bi, screenPos, m_animationtype, m_animatestepcount);
		} catch (Throwable e) {

		}
	}

}
