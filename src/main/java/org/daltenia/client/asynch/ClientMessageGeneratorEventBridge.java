/*
 * Registers one global AWT listener so that key presses, mouse presses, mouse moves and wheel
 * turns anywhere in the application count as user activity on the owning ClientMessageGenerator.
 * The constructor installs it and destroy removes it.
 */
package org.daltenia.client.asynch;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class ClientMessageGeneratorEventBridge {

	public class MyAEL implements AWTEventListener {

		public void eventDispatched(AWTEvent event) {
			// The masks also pass key releases, clicks, releases and drags, but only these four
			// event IDs refresh the activity time.
			if (event.getID() == KeyEvent.KEY_PRESSED || event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_MOVED
					|| event.getID() == MouseEvent.MOUSE_WHEEL) {
				m_owner.updateLastActivity();
			}
		}
	}

	ClientMessageGenerator m_owner;

	MyAEL m_ael;

	public ClientMessageGeneratorEventBridge(ClientMessageGenerator owner) {
		m_owner = owner;
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		m_ael = new MyAEL();
		toolkit.addAWTEventListener(m_ael, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
				| AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}

	public void destroy() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		toolkit.removeAWTEventListener(m_ael);
		m_ael = null;
		m_owner = null;
	}

}
