package org.daltenia.client.asynch;

/**
 * Constants around the client message bus.
 */
public interface IMessageBusConstants
{
}
