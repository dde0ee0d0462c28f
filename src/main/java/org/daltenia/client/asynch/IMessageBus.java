package org.daltenia.client.asynch;

/**
 * Client-internal message bus: messages of the form "command(param1,param2)" are passed to all
 * registered listeners.
 */
public interface IMessageBus
{
    public void addMessageBusListener(IMessageBusListener i_listener);

    public void removeMessageBusListener(IMessageBusListener i_listener);

    public void sendMessage(Message i_message);

    /** Parses the text into a Message and sends it. */
    public void sendMessage(String i_message);
}
