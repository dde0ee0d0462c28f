package org.daltenia.client.asynch;

/**
 * Receives every message sent through the client's message bus.
 */
public interface IMessageBusListener
{
    public void reactOnMessage(Message i_message);
}
