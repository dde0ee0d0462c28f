/*
 * Implements the same communicator calls on a java.net URLConnection. setURL parses the address
 * into a URL, and open creates the connection from it. Every later setter acts on that connection,
 * so setURL and open must come first. When a body writer is registered, getInputStream hands it
 * the connection's output stream before asking for the response, so the body is fully written
 * before reading starts.
 */
package org.daltenia.client.comm.http.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/*****************************************************************************************
 * Default implementation of http communication support. (mainly based on HttpURLConnection, too)
 * 
 */
public class DefaultCommunicator implements IHttpCommunicator
{
    String              m_urlString;
    URL                 m_url;
    URLConnection       m_conn;
    IOutputStreamCallback m_outputStreamCallback;

    @Override
    public void setURL(String url) throws Exception
    {
        m_urlString = url;
        m_url = new URL( url);
    }
    @Override
    public void open() throws Exception
    {
        m_conn = m_url.openConnection();
    }
    @Override
    public void setRequestProperty(String key, String value)
    {
        m_conn.setRequestProperty( key, value);
    }
    @Override
    public void setConnectTimeout(int value)
    {
        m_conn.setConnectTimeout( value );
    }
    @Override
    public void setReadTimeout(int value)
    {
        m_conn.setReadTimeout( value );
    }
    @Override
    public void setChunkedStreamingMode(int value)
    {
        // Only HTTP connections support chunked mode; for other URL schemes the call is silently
        // ignored.
        if( m_conn instanceof HttpURLConnection )
        {
            ((HttpURLConnection)m_conn).setChunkedStreamingMode(value);
        }
    }
    @Override
    public void prepareForSend()
    {
       m_conn.setDoInput(true);
       // getOutputStream in getInputStream needs doOutput set, so prepareForSend must precede it
       // when a body is sent.
       m_conn.setDoOutput(true);
       m_conn.setUseCaches(false);
    }
    @Override
    public void setOutputStreamCallback(IOutputStreamCallback osw)
    {
        m_outputStreamCallback = osw;
    }
    @Override
    public InputStream getInputStream() throws Exception
    {
        if( m_outputStreamCallback != null )
        {
             OutputStream out = m_conn.getOutputStream();
             m_outputStreamCallback.triggerWriting( out );
        }
        // Opening the input stream sends the request if it has not gone out yet and waits for the
        // response.
        InputStream in = m_conn.getInputStream();
         return in;
    }
    @Override
    public String getHeaderField(String key)
    {
        String value = m_conn.getHeaderField( key );
        return value;
    }
    @Override
    public List<String> getHeaderFields(String key)
    {
        List<String> values = new ArrayList<String>();
        // Walks headers by index until getHeaderField(i) returns null. On HTTP, index 0 is the
        // status line with a null key, and equalsIgnoreCase(null) is false, so it is skipped.
        // Example: two "Set-Cookie" headers a and b with key "set-cookie" give [a, b].
        for( int i=0; m_conn.getHeaderField( i ) != null; i++ )
        {
            if( key.equalsIgnoreCase( m_conn.getHeaderFieldKey( i ) ) )
                values.add( m_conn.getHeaderField( i ) );
        }
        return values;
    }
    
    
}
