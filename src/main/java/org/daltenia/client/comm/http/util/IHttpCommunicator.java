package org.daltenia.client.comm.http.util;

import java.io.InputStream;
import java.util.List;

/*****************************************************************************************
 * One http request/response. Call order: setURL, open, request properties and timeouts,
 * prepareForSend, setOutputStreamCallback (only if there is a body), getInputStream (writes the
 * body, then reads), getHeaderField or getHeaderFields.
 */
public interface IHttpCommunicator
{
    public void setURL(String url) throws Exception;

    public void open() throws Exception;

    public void setRequestProperty(String key, String value);

    public void setConnectTimeout(int value);

    public void setReadTimeout(int value);

    public void setChunkedStreamingMode(int value);

    public void prepareForSend() throws Exception;

    public void setOutputStreamCallback(IOutputStreamCallback osw);

    public InputStream getInputStream() throws Exception;

    public String getHeaderField(String key);

    /** Every value of a header that the response may carry several times, such as Set-Cookie. */
    public List<String> getHeaderFields(String key);
}
