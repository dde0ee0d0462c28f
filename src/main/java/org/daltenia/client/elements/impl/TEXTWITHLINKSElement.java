/*
 * Text pane that always renders HTML and turns link clicks into server calls. createComponent
 * forces the "text/html" content type and an ExtHTMLEditorKit and adds a hyperlink listener.
 * Clicking a link sends "link(<description>)" on "<id>.action", but only while the element is
 * enabled.
 */
package org.daltenia.client.elements.impl;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.daltenia.client.controls.impl.ExtHTMLEditorKit;

/**
 * 
 * Element TEXTWITHLINKS
 * 
 * 
 */
public class TEXTWITHLINKSElement extends TEXTPANEElement {
	
	/**
	 * constructor
	 */
	public TEXTWITHLINKSElement() {
	}

	/**
	 * Only ACTIVATED events (clicks) are forwarded; entered and exited events are ignored. The
	 * description is the link target as written in the HTML.
	 */
	class MyHyperLinkListener implements HyperlinkListener
	{
		public void hyperlinkUpdate(HyperlinkEvent e) 
		{
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
            {
            	triggerServer(e.getDescription());
            }
		}
	}
	
	/**
	 * create swing component programmatically
	 */
	public void createComponent() {
		super.createComponent();
		// Raising the content-type flag makes the first applyComponentData set the document base
		// and image cache for HTML.
		setContenttype("text/html");
		m_textPane.setContentType("text/html");
		m_textPane.addHyperlinkListener(new MyHyperLinkListener());
		new ExtHTMLEditorKit();
		m_textPane.setEditorKit(new ExtHTMLEditorKit());
	}

	/**
	 * call server
	 */
	protected void triggerServer(String linkId)
	{
		// A disabled element ignores clicks. Example: id "t1" and link "abc" give the target
		// "t1.action" with the value "link(abc)".
		if ( getEnabledBoolean() ) {
			getPage().callServerWhenPossible(
					this, 
					getId() + ".action",
					"link(" + linkId + ")",
					null);
		}
	}
}
