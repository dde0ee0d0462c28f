package org.daltenia.client.comm.http.util;

import java.io.IOException;
import java.io.OutputStream;

/*****************************************************************************************
 * Writes the request body into the stream of the connection when the request is sent.
 */
public interface IOutputStreamCallback
{
    public void triggerWriting(OutputStream out) throws IOException;
}
