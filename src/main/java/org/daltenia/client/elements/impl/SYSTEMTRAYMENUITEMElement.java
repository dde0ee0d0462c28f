/*
 * Wraps one AWT MenuItem for the tray popup menu; the parent SYSTEMTRAYElement fetches it with
 * getMenuItem and adds it to its menu. Setters store a value and raise a flag, and
 * applyComponentData pushes label and enabled state into the item once per change. A click reaches
 * the server only while the item is enabled.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;

import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class SYSTEMTRAYMENUITEMElement extends PageElement {
	String m_image;

	String m_text;

	boolean m_enabled = true;

	boolean m_changeText = false;

	boolean m_changeImage = false;

	boolean m_changeEnabled = false;

	MenuItem m_menuItem;

	// ====================================================PROPERTIES
	public void setText(String value) {
		m_text = value;
		m_changeText = true;
	}

	public String getText() {
		return m_text;
	}

	public void setImage(String value) {
		m_image = value;
		m_changeImage = true;
	}

	public String getImage() {
		return m_image;
	}

	public void setEnabled(String value) {
		// A value decodeBoolean cannot read counts as enabled, since true is its default.
		m_enabled = ValueManager.decodeBoolean(value, true);
		m_changeEnabled = true;
	}

	public String getEnabled() {
		return "" + m_enabled;
	}

	public MenuItem getMenuItem() {
		return m_menuItem;
	}

	// ===========================================ELEMENT METHODS======
	public void createComponent() {
		m_menuItem = new MenuItem();
		m_menuItem.addActionListener(new DefaultActionListener() {
			public void actionPerformed(ActionEvent e) {
				processUserAction();
			}
		});
	}

	public void applyComponentData() {
		// Uses m_menuItem without a null check, so createComponent must have run first.
		if (m_changeText) {
			m_changeText = false;
			m_menuItem.setLabel(m_text);
		}
		if (m_changeEnabled) {
			m_changeEnabled = false;
			m_menuItem.setEnabled(m_enabled);
		}
		super.applyComponentData();
	}

	public Component getComponent() {
		return null;
	}

	public void invalidateLayoutSizeBuffer() {
	}

	public void destroyElement() {
		super.destroyElement();
		m_menuItem = null; // the item is removed from the tray popup menu by SYSTEMTRAYElement
	}

	private void processUserAction() {
		// Checked again here so a disabled item never calls the server, whatever the AWT item's
		// own state.
		if (m_enabled) {
			// Sends the value "invoke" under this element's id plus ".action".
			getPage().callServer(this, getId() + ".action", "invoke");
		}
	}
}
