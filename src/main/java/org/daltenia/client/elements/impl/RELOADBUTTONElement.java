package org.daltenia.client.elements.impl;

import javax.swing.ImageIcon;

import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Single-column element representing a ReloadButton.
 * 
 * Will reload the current page.
 * 
 * Only if property trytokeepsession is set to true,
 * a reload with kept session will be requested.
 *
 */
public class RELOADBUTTONElement extends BUTTONElement{
	
	boolean m_trytokeepsession = false; 

	public void setTrytokeepsession(String value) {
		m_trytokeepsession = ValueManager.decodeBoolean(value, false); 
		
	}
	public String getTrytokeepsession() {
		return "" + m_trytokeepsession; 
	}
	
	/**
	 * Instead of a server roundtrip, a click reloads the current URL, keeping the session only
	 * when trytokeepsession is true.
	 */
	protected void triggerServer() { 
		getPage().getPageBrowser().reloadCurrentURL(m_trytokeepsession); 
	}

	public void createComponent() {
		super.createComponent();
		// The icon is set after super.createComponent because m_button exists only from then on.
		ImageIcon ii = new SwingClassloaderReader().readImage("org/daltenia/client/resources/arrow_refresh.png", false); 
		m_button.setIcon(ii); 
	}
	
}
