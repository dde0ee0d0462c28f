/*
 * Sends an HTTP POST with the Apache HttpClient and exposes the response body and headers through
 * the communicator interface. setURL only stores the address. open builds a fresh client with
 * keep-alive, no-delay sockets and a POST for that address, so open must run before
 * setRequestProperty, which puts headers on that POST. getInputStream attaches the registered body
 * writer, executes the request and wraps the response body. The timeout, chunking and prepare
 * calls have empty bodies here.
 */
package org.daltenia.client.comm.http.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/*****************************************************************************************
 * http communicator implementation based on apache http implementation
 * 
 */
public class ApacheCommunicator implements IHttpCommunicator
{
	String m_urlString;

	CloseableHttpClient m_client;

	HttpPost m_post;

	HttpResponse m_response;

	IOutputStreamCallback m_outputStreamCallback;

	/**
	 * Request body that exists only as a write action: the socket stream is handed to the
	 * callback, and a length of -1 tells HttpClient the size is unknown in advance.
	 */
	class OutputStreamEntity extends AbstractHttpEntity
	{

		@Override
		public boolean isRepeatable()
		{
			// The callback can be run once only, so HttpClient must not try to resend this body.
			return false;
		}

		@Override
		public long getContentLength()
		{
			return -1;
		}

		@Override
		public InputStream getContent() throws IOException, IllegalStateException
		{
			// There is no stored content to return, since the body is produced only by writeTo.
			throw new UnsupportedOperationException();
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException
		{
			// Reads the callback field at write time, so it uses whatever callback was registered
			// when the request executes.
			m_outputStreamCallback.triggerWriting(outstream);
		}

		@Override
		public boolean isStreaming()
		{
			return false;
		}

	}

	@Override
	public void setURL(String url) throws Exception
	{
		m_urlString = url;
	}

	@Override
	public void open() throws Exception
	{
		SocketConfig socketConfig = SocketConfig.custom().setSoKeepAlive(true).setTcpNoDelay(true).build();
		m_client = HttpClients.custom().setDefaultSocketConfig(socketConfig).build();
		m_post = new HttpPost(m_urlString);
	}

	@Override
	public void setRequestProperty(String key, String value)
	{
		m_post.setHeader(key, value);
	}

	@Override
	public void setConnectTimeout(int value)
	{
	}

	@Override
	public void setReadTimeout(int value)
	{

	}

	@Override
	public void setChunkedStreamingMode(int value)
	{

	}

	@Override
	public void prepareForSend() throws Exception
	{

	}

	@Override
	public void setOutputStreamCallback(IOutputStreamCallback osw)
	{
		m_outputStreamCallback = osw;
	}

	@Override
	public InputStream getInputStream() throws Exception
	{
		if (m_outputStreamCallback != null)
		{
			m_post.setEntity(new OutputStreamEntity());
		}
		m_response = m_client.execute(m_post);
		// getHeaderField sees headers only after this call; before it, it returns null. Closing
		// the returned stream closes the client (one per request) with its connection; the
		// headers stay readable.
		return new FilterInputStream(m_response.getEntity().getContent())
		{
			@Override
			public void close() throws IOException
			{
				try
				{
					// The response content is closed first, and the finally block closes the
					// client even if that close throws.
					super.close();
				}
				finally
				{
					m_client.close();
				}
			}
		};
	}

	@Override
	public String getHeaderField(String key)
	{
		// Stays null until getInputStream has executed the request.
		if (m_response == null)
		{
			return null;
		}
		Header h = m_response.getFirstHeader(key);
		if (h == null)
		{
			return null;
		}
		return h.getValue();
	}

	@Override
	public List<String> getHeaderFields(String key)
	{
		// Returns an empty list, never null, when no request has run or no header matches.
		List<String> values = new ArrayList<String>();
		if (m_response != null)
		{
			for (Header h : m_response.getHeaders(key))
			{
				values.add(h.getValue());
			}
		}
		return values;
	}

}
