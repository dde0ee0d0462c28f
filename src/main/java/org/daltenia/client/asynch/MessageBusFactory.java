package org.daltenia.client.asynch;

/**
 * Access to the one message bus of the client.
 */
public class MessageBusFactory
{
    static IMessageBus s_instance = null;

    public static synchronized IMessageBus getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new MessageBusImpl();
        }
        return s_instance;
    }
}
