package org.daltenia.client.elements.impl;

/**
 * Implemented by a class that CLIENTMETHODCALLER instantiates by name (public no-argument
 * constructor) to hand it the message from the server.
 */
public interface ICLIENTMETHODCALLERTarget
{
    public void processMessageFromServer( String message );
}
