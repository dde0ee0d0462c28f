package org.daltenia.client.elements.impl;

/**
 * Single-column element that elapses within interval and triggers a reload
 * of the page.
 * 
 */
public class RELOADTIMERElement extends TIMERElement {
		
	/**
	 * Each time the timer elapses it reloads the current URL, without the keep-session flag.
	 */
	protected Runnable createRunnableToBeExecuted() {
		return (new Runnable() {

			public void run() {
				getPage().getPageBrowser().reloadCurrentURL();								
			}});
	}
	
}
