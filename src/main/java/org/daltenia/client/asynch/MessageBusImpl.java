/*
 * Delivers each message synchronously, on the caller's thread, to every registered listener. The
 * listeners are copied to an array first, so a listener may add or remove listeners while
 * reacting. A listener that throws is logged and the others still get the message. The string form
 * parses the text into a Message first.
 */
package org.daltenia.client.asynch;

import java.util.HashSet;
import java.util.Set;

import org.daltenia.client.util.log.CLog;

public class MessageBusImpl implements IMessageBus {

	Set<IMessageBusListener> m_listeners = new HashSet<IMessageBusListener>();
	;

	/**
	 * Referencing ClientMessageGenerator here runs its static initializer, so creating a bus also
	 * starts the timer thread.
	 */
	ClientMessageGenerator m_clientMessageGenerator = ClientMessageGenerator.getInstance();

	public void addMessageBusListener(IMessageBusListener listener) {
		m_listeners.add(listener);
	}

	public void removeMessageBusListener(IMessageBusListener listener) {
		m_listeners.remove(listener);
	}

	public void sendMessage(Message message) {
		CLog.L.log(CLog.LL_DBG, "Sending message: " + message.getCommand());

		IMessageBusListener[] listenerArray = new IMessageBusListener[m_listeners.size()];
		m_listeners.toArray(listenerArray);
		for (IMessageBusListener mbl : listenerArray) {
			try {
				mbl.reactOnMessage(message);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "Error occurred when tranferring message to asynch listener", t);
			}
		}

	}

	// basis text-based call ...
	public void sendMessage(String message) {
		CLog.L.log(CLog.LL_INF, "Asynchronous message published: " + message);
		Message msg = null;
		try {
			msg = new Message(message);
		} catch (Throwable t) {
			CLog.L.log(CLog.LL_ERR, "Error parsing the mssage: " + message);
			// A parse failure is rethrown as an Error, so the caller sees it and nothing is sent.
			throw new Error(t);
		}
		sendMessage(msg);
	}

}
