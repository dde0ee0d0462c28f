package org.daltenia.client.comm.http;

/*****************************************************************************************
 * The server does not know the session any more. The page browser reacts on exactly this class
 * by loading the session timeout screen.
 */
public class SessionTimeoutError extends Error
{
    public SessionTimeoutError()
    {
        super("Session timeout: the server session is no longer available.");
    }
}
