package org.daltenia.client.comm.http;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.daltenia.client.comm.http.util.ApacheCommunicator;
import org.daltenia.client.comm.http.util.DefaultCommunicator;
import org.daltenia.client.comm.http.util.IHttpCommunicator;
import org.daltenia.client.comm.http.util.IOutputStreamCallback;
import org.daltenia.client.context.ICCStaticContext;
import org.daltenia.client.context.ICommHttpRequestContext;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.context.impl.CommHttpRequestContext;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.CCDimension;
import org.daltenia.client.util.valuemgmt.ValueManager;

/*****************************************************************************************
 * One http transfer between client and server: either a page roundtrip (request parameters
 * posted, page XML received) or the plain reading/posting of a URL.
 * 
 * Wire format of a page roundtrip: POST of "name=value&..." (URL-encoded UTF-8) with the
 * request parameters plus cc_subpageId, cc_clientId, cc_clientWidth, cc_clientHeight and
 * cc_perf. The session id travels in the URL path (";jsessionid=ID"), the session check id in
 * the header "ccsessioncheckid" (both directions). The response header "ccsessiontimeout: true"
 * means that the server does not know the session any more.
 * 
 * Servers "replay://..." are answered from the replay file (page.PageReplay), servers
 * "embedded://..." by the embedded Tomcat.
 * 
 * Errors are never thrown by the transfer methods (except openOutputStreamWriterToURL), they
 * are kept for getDataTransferException().
 */
public class DataTransfer
{
    // ------------------------------------------------------------------------
    // nested types
    // ------------------------------------------------------------------------

    /**
     * Receives the response bytes chunk by chunk while they are read.
     */
    public interface IResponseListener
    {
        public void reactOnDataReceived(byte[] bytes, int length);
    }

    /**
     * Writes the body of an upload; the writer encodes UTF-8 into the request stream.
     */
    public abstract static class ExtOutputStreamCallback
    {
        public abstract void triggerWritingContent(OutputStreamWriter writer) throws Exception;
    }

    /**
     * Problem of a transfer. A reload-required exception asks the page to reload the client,
     * keeping the server session or not.
     */
    public static class DataTransferException extends RuntimeException
    {
        boolean m_reloadRequired = false;

        boolean m_reloadRequiredWithKeepingSession = false;

        public DataTransferException(String message, Throwable cause)
        {
            super(message, cause);
        }

        public DataTransferException(String message, Throwable cause, boolean reloadRequired, boolean reloadRequiredWithKeepingSession)
        {
            super(message, cause);
            m_reloadRequired = reloadRequired;
            m_reloadRequiredWithKeepingSession = reloadRequiredWithKeepingSession;
        }

        public boolean isReloadRequired()
        {
            return m_reloadRequired;
        }

        public boolean getReloadRequiredWithKeepingSession()
        {
            return m_reloadRequiredWithKeepingSession;
        }
    }

    // ------------------------------------------------------------------------
    // static settings
    // ------------------------------------------------------------------------

    /**
     * True: the Apache http client is used, which switches off Nagle's algorithm (TCP_NODELAY).
     * False: the JDK's URLConnection is used.
     */
    public static boolean s_applyNoDelayToSocket = false;

    static final String HEADER_SESSIONCHECKID = "ccsessioncheckid";

    static final String HEADER_SESSIONTIMEOUT = "ccsessiontimeout";

    static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    static final int CHUNK_SIZE = 10000;

    static final long RECONNECT_PAUSE = 1000;

    static boolean s_transferxmlinputupdate = true;

    static boolean s_sendCookies = false;

    static CookieManager s_cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    static int s_numberOfReconnects = 0;

    static boolean s_reconnectPopup = false;

    static String s_reconnectMessage = null;

    static int s_connectTimeout = 0;

    static int s_readTimeout = 0;

    static String[] s_errorTextsKeepingServerSession = null;

    static boolean s_nextDataTransferShowsErrorScreen = false;

    /**
     * Responses of readXMLFromURL by URL, until clearXMLBuffer().
     */
    static Map<String, String> s_xmlBuffer = new HashMap<String, String>();

    // ------------------------------------------------------------------------
    // members
    // ------------------------------------------------------------------------

    RequestParams m_requestParams;

    String m_jsessionId;

    String m_ccSessionCheckId;

    List<IDataTransferListener> m_listeners = new ArrayList<IDataTransferListener>();

    String m_contentType = DEFAULT_CONTENT_TYPE;

    byte[] m_responseBytes = null;

    String m_response = null;

    String m_responseCCSessionCheckId = null;

    long m_roundtripTime = 0;

    DataTransferException m_dataTransferException = null;

    /**
     * Set when the server reported a session timeout and the client does not reload on it.
     */
    boolean m_sessionTimeout = false;

    /**
     * @param requestParams only needed for page roundtrips, may be null
     * @param jsessionId added to URLs that do not contain a session id yet, may be null
     * @param ccSessionCheckId sent in the header "ccsessioncheckid", may be null
     */
    public DataTransfer(RequestParams requestParams, String jsessionId, String ccSessionCheckId)
    {
        m_requestParams = requestParams;
        m_jsessionId = jsessionId;
        m_ccSessionCheckId = ccSessionCheckId;
    }

    // ------------------------------------------------------------------------
    // static configuration
    // ------------------------------------------------------------------------

    /**
     * Takes over the communication parameters of the start client parameters:
     * numberofreconnects, reconnectpopup, urlconnectiontimeoutconnect/-read (ms),
     * errortextskeepingserversession (texts separated by ';') and httplibrary ("apache" or
     * "default"). Clears the XML buffer.
     */
    public static void initialize()
    {
        Map<String, String> params = LocalClientConfiguration.getStartClientParameters();
        if (params != null)
        {
            String s;
            if ((s = params.get("numberofreconnects")) != null)
                initializeNumberOfReconnects(ValueManager.decodeInt(s, 0));
            if ((s = params.get("reconnectpopup")) != null)
                initializeReconnectPopup(ValueManager.decodeBoolean(s, false));
            if ((s = params.get("urlconnectiontimeoutconnect")) != null)
                s_connectTimeout = ValueManager.decodeInt(s, 0);
            if ((s = params.get("urlconnectiontimeoutread")) != null)
                s_readTimeout = ValueManager.decodeInt(s, 0);
            if ((s = params.get("errortextskeepingserversession")) != null)
                s_errorTextsKeepingServerSession = splitTexts(s);
            if ((s = params.get("httplibrary")) != null)
                s_applyNoDelayToSocket = "apache".equalsIgnoreCase(s);
        }
        CLog.L.log(CLog.LL_INF, "DataTransfer: reconnects=" + s_numberOfReconnects + ", reconnectpopup=" + s_reconnectPopup + ", connecttimeout="
                + s_connectTimeout + ", readtimeout=" + s_readTimeout + ", apache=" + s_applyNoDelayToSocket);
        clearXMLBuffer();
    }

    /**
     * Stored only: the client always receives the full page XML.
     */
    public static void initializeTransferxmlinputupdate(boolean value)
    {
        s_transferxmlinputupdate = value;
    }

    /**
     * True: cookies set by the server are kept and sent with the following requests.
     */
    public static void initializeSendCookies(boolean value)
    {
        s_sendCookies = value;
    }

    /**
     * Number of automatic retries of a page roundtrip that could not reach the server.
     */
    public static void initializeNumberOfReconnects(int value)
    {
        s_numberOfReconnects = value < 0 ? 0 : value;
    }

    /**
     * True: when all retries failed, the user is asked whether to try again.
     */
    public static void initializeReconnectPopup(boolean value)
    {
        s_reconnectPopup = value;
    }

    /**
     * Text of the reconnect question; null for the default text.
     */
    public static void initializeReconnectMessage(String value)
    {
        s_reconnectMessage = value;
    }

    public static void clearXMLBuffer()
    {
        synchronized (s_xmlBuffer)
        {
            s_xmlBuffer.clear();
        }
    }

    /**
     * The next page roundtrip does not reach the server but ends as failed: it shows the client
     * error screen (or the error, if no client error screen is configured).
     */
    public static void nextDataTransferShowsErrorScreen()
    {
        s_nextDataTransferShowsErrorScreen = true;
    }

    /**
     * Posts the name/value pairs to a URL of the embedded server ("embedded://...").
     */
    public static void postEmbeddedURL(String url, List<String> paramNames, List<String> paramValues)
    {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < paramNames.size(); i++)
        {
            appendParam(body, paramNames.get(i), paramValues.get(i));
        }
        DataTransfer dt = new DataTransfer(null, null, null);
        dt.readBytesFromURL(url, body.toString(), (Object) null);
        if (dt.getDataTransferException() != null)
        {
            throw dt.getDataTransferException();
        }
    }

    // ------------------------------------------------------------------------
    // page roundtrip
    // ------------------------------------------------------------------------

    public void addDataTransferListener(IDataTransferListener listener)
    {
        m_listeners.add(listener);
    }

    /**
     * Performs the page roundtrip in the calling thread; the listeners are called before this
     * method returns, also after a failure.
     * 
     * @param referenceComponent base of the reconnect popup, null on the first load
     * @param originalURL server + address of the page, read by the replay
     */
    public void communicateToServerSynchronous(String clientId, CCDimension clientSize, Component referenceComponent, String originalURL,
            CommHttpRequestContext ctx)
    {
        communicateToServer(clientId, clientSize, referenceComponent, originalURL, ctx);
        endTransfer(ctx);
    }

    /**
     * Performs the page roundtrip in a worker thread; the listeners are called in the event
     * dispatch thread afterwards.
     */
    public void communicateToServerAsynchronous(final String clientId, final CCDimension clientSize, final Component referenceComponent,
            final String originalURL, final CommHttpRequestContext ctx)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                communicateToServer(clientId, clientSize, referenceComponent, originalURL, ctx);
                CCStaticContext.getInstance().invokeLater(new Runnable()
                {
                    public void run()
                    {
                        endTransfer(ctx);
                    }
                });
            }
        }, "DataTransfer");
        thread.setDaemon(true);
        thread.start();
    }

    private void communicateToServer(String clientId, CCDimension clientSize, Component referenceComponent, String originalURL,
            ICommHttpRequestContext ctx)
    {
        ICCStaticContext sc = CCStaticContext.getInstance();
        String url = m_requestParams.getUrl();
        try
        {
            if (s_nextDataTransferShowsErrorScreen)
            {
                s_nextDataTransferShowsErrorScreen = false;
                throw new DataTransferException("Client error screen requested", null);
            }
            if (url.startsWith("replay://"))
            {
                long start = System.currentTimeMillis();
                m_response = sc.getPageReplayNextResponse(originalURL);
                m_responseBytes = m_response.getBytes(StandardCharsets.UTF_8);
                m_roundtripTime = System.currentTimeMillis() - start;
                sc.setLastResponeWasClientErrorResponse(false);
                return;
            }
            String targetURL = prepareURL(url);
            byte[] body = buildRequestBody(clientId, clientSize, sc.peekClientPerformanceData()).getBytes(StandardCharsets.UTF_8);
            CLog.L.log(CLog.LL_INF, "DataTransfer: posting to " + targetURL);
            int attempt = 0;
            while (true)
            {
                try
                {
                    execute(targetURL, new BytesBody(body), null, null, true);
                    break;
                }
                catch (IOException ioe)
                {
                    // only a request that did not reach the server may be sent again
                    if (!(ioe instanceof ConnectException || ioe instanceof NoRouteToHostException || ioe instanceof UnknownHostException))
                    {
                        throw ioe;
                    }
                    attempt++;
                    CLog.L.log(CLog.LL_WAR, "DataTransfer: server not reached (attempt " + attempt + "): " + targetURL, ioe);
                    if (attempt <= s_numberOfReconnects)
                    {
                        Thread.sleep(RECONNECT_PAUSE);
                        continue;
                    }
                    if (s_reconnectPopup && askForReconnect(ctx, referenceComponent, ioe))
                    {
                        attempt = 0;
                        continue;
                    }
                    throw ioe;
                }
            }
            m_response = new String(m_responseBytes, StandardCharsets.UTF_8);
            CLog.L.log(CLog.LL_INF, "DataTransfer: response received (" + m_roundtripTime + " ms):\n" + m_response);
            if (matchesErrorTextKeepingServerSession(m_response))
            {
                throw new DataTransferException("Server error, the client is reloaded keeping the server session", null, true, true);
            }
            sc.setLastResponeWasClientErrorResponse(false);
        }
        catch (SessionTimeoutError ste)
        {
            CLog.L.log(CLog.LL_WAR, "DataTransfer: session timeout reported by server");
            m_response = null;
            m_responseBytes = null;
            if (sc.checkIfToReloadOnSessionTimeout())
            {
                m_dataTransferException = new DataTransferException("Session timeout, the client is reloaded", ste, true, false);
            }
            else
            {
                m_sessionTimeout = true;
                m_dataTransferException = new DataTransferException("Session timeout", ste);
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "DataTransfer: problem when communicating with " + url, t);
            m_response = null;
            m_responseBytes = null;
            if (t instanceof DataTransferException && ((DataTransferException) t).isReloadRequired())
            {
                m_dataTransferException = (DataTransferException) t;
            }
            else if (!showClientErrorScreen(sc, t))
            {
                m_dataTransferException = toDataTransferException(t);
            }
        }
    }

    /**
     * Informs the listeners; after a session timeout (without reload) the page browser then
     * shows the session timeout screen.
     */
    private void endTransfer(ICommHttpRequestContext ctx)
    {
        for (IDataTransferListener listener : new ArrayList<IDataTransferListener>(m_listeners))
        {
            try
            {
                listener.dataTransferEnded();
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "DataTransfer: problem in listener", t);
            }
        }
        if (m_sessionTimeout && ctx != null)
        {
            ctx.outputThrowable(new SessionTimeoutError());
        }
    }

    /**
     * Asks the user whether to try again. Runs the dialog in the event dispatch thread.
     */
    private boolean askForReconnect(final ICommHttpRequestContext ctx, final Component referenceComponent, final Throwable problem)
    {
        final boolean[] result = new boolean[1];
        Runnable r = new Runnable()
        {
            public void run()
            {
                String text = s_reconnectMessage;
                if (text == null)
                {
                    text = "The server could not be reached" + (ctx != null ? " (" + ctx.getUrl() + ")" : "") + ".\n\n" + problem.toString()
                            + "\n\nTry again?";
                }
                result[0] = CCStaticContext.getInstance().confirmMessageInPopup(text, referenceComponent);
            }
        };
        try
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                r.run();
            }
            else
            {
                SwingUtilities.invokeAndWait(r);
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "DataTransfer: reconnect popup failed", t);
            return false;
        }
        return result[0];
    }

    /**
     * The configured client error screen becomes the response: a page XML given directly, or the
     * name of a UTF-8 file holding it. Returns false if none is configured or it cannot be read.
     */
    private boolean showClientErrorScreen(ICCStaticContext sc, Throwable problem)
    {
        String screen = sc.getClientErrorScreen();
        if (screen == null)
        {
            return false;
        }
        try
        {
            String xml = screen.trim();
            if (!xml.startsWith("<"))
            {
                xml = new String(Files.readAllBytes(Paths.get(xml)), StandardCharsets.UTF_8);
            }
            m_response = xml;
            m_responseBytes = xml.getBytes(StandardCharsets.UTF_8);
            sc.setLastResponeWasClientErrorResponse(true);
            CLog.L.log(CLog.LL_INF, "DataTransfer: client error screen is shown instead of: " + problem);
            return true;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "DataTransfer: client error screen could not be read: " + screen, t);
            return false;
        }
    }

    private String buildRequestBody(String clientId, CCDimension clientSize, String performanceData)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : m_requestParams.getParams().entrySet())
        {
            appendParam(sb, entry.getKey(), entry.getValue());
        }
        appendParam(sb, "cc_subpageId", "" + m_requestParams.getSubpageId());
        appendParam(sb, "cc_clientId", clientId);
        if (clientSize != null)
        {
            appendParam(sb, "cc_clientWidth", "" + clientSize.width);
            appendParam(sb, "cc_clientHeight", "" + clientSize.height);
        }
        if (performanceData != null)
        {
            appendParam(sb, "cc_perf", performanceData);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------------
    // reading/posting of URLs
    // ------------------------------------------------------------------------

    public void readBytesFromURL(String url)
    {
        readBytes(url, null, null, null);
    }

    /**
     * @param httpHeaderParams request headers "name;value;name;value...", may be null
     */
    public void readBytesFromURL(String url, String httpHeaderParams)
    {
        readBytes(url, null, httpHeaderParams, null);
    }

    /**
     * @param postData body to post (sent with the content type, see setContentType), null for a
     *            plain read
     * @param headerParamsOrListener either the request headers "name;value;..." (String) or an
     *            IResponseListener that receives the response while it is read, or null
     */
    public void readBytesFromURL(String url, String postData, Object headerParamsOrListener)
    {
        String httpHeaderParams = null;
        IResponseListener listener = null;
        if (headerParamsOrListener instanceof IResponseListener)
        {
            listener = (IResponseListener) headerParamsOrListener;
        }
        else if (headerParamsOrListener != null)
        {
            httpHeaderParams = headerParamsOrListener.toString();
        }
        readBytes(url, postData, httpHeaderParams, listener);
    }

    /**
     * Reads the URL as UTF-8 text for getResponse(). The text is buffered by URL until
     * clearXMLBuffer().
     */
    public void readXMLFromURL(String url)
    {
        String buffered;
        synchronized (s_xmlBuffer)
        {
            buffered = s_xmlBuffer.get(url);
        }
        if (buffered != null)
        {
            m_response = buffered;
            m_responseBytes = buffered.getBytes(StandardCharsets.UTF_8);
            return;
        }
        readBytes(url, null, null, null);
        if (m_dataTransferException == null && m_responseBytes != null)
        {
            m_response = new String(m_responseBytes, StandardCharsets.UTF_8);
            synchronized (s_xmlBuffer)
            {
                s_xmlBuffer.put(url, m_response);
            }
        }
    }

    /**
     * Content type of posted data; default "application/x-www-form-urlencoded; charset=UTF-8".
     */
    public void setContentType(String contentType)
    {
        m_contentType = contentType;
    }

    /**
     * Posts a body that the callback writes; e.g. file uploads. The response is available
     * afterwards through getResponseBytes().
     * 
     * @param chunked true: the body is streamed in chunks, false: it is collected first
     */
    public void openOutputStreamWriterToURL(String url, boolean chunked, final ExtOutputStreamCallback callback) throws Exception
    {
        m_dataTransferException = null;
        IOutputStreamCallback body = new IOutputStreamCallback()
        {
            public void triggerWriting(OutputStream out) throws IOException
            {
                final boolean[] closed = new boolean[1];
                OutputStream guarded = new FilterOutputStream(out)
                {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException
                    {
                        out.write(b, off, len);
                    }

                    @Override
                    public void close() throws IOException
                    {
                        closed[0] = true;
                        super.close();
                    }
                };
                OutputStreamWriter writer = new OutputStreamWriter(guarded, StandardCharsets.UTF_8);
                try
                {
                    callback.triggerWritingContent(writer);
                }
                catch (IOException ioe)
                {
                    throw ioe;
                }
                catch (Exception e)
                {
                    throw new IOException(e);
                }
                // the callback may close the writer itself
                if (!closed[0])
                {
                    writer.flush();
                }
            }
        };
        try
        {
            execute(prepareURL(url), body, null, null, chunked);
        }
        catch (SessionTimeoutError ste)
        {
            m_dataTransferException = new DataTransferException("Session timeout when posting to " + url, ste);
            throw m_dataTransferException;
        }
        catch (Exception e)
        {
            m_dataTransferException = toDataTransferException(e);
            throw e;
        }
    }

    /**
     * Reads (or posts to) a URL. Byte contents are logged with the READBYTESFROMURL markers that
     * the replay reads.
     */
    private void readBytes(String url, String postData, String httpHeaderParams, IResponseListener listener)
    {
        m_response = null;
        m_responseBytes = null;
        m_dataTransferException = null;
        try
        {
            if (url.startsWith("replay://"))
            {
                m_responseBytes = CCStaticContext.getInstance().getPageReplayByteContent(url);
                if (m_responseBytes == null)
                {
                    m_responseBytes = new byte[0];
                }
                if (listener != null && m_responseBytes.length > 0)
                {
                    listener.reactOnDataReceived(m_responseBytes, m_responseBytes.length);
                }
                return;
            }
            BytesBody body = postData == null ? null : new BytesBody(postData.getBytes(StandardCharsets.UTF_8));
            execute(prepareURL(url), body, httpHeaderParams, listener, true);
            if (CLog.L.isLoggable(CLog.LL_INF))
            {
                CLog.L.log(CLog.LL_INF, "READBYTESFROMURLBEGINURL" + url + "READBYTESFROMURLENDURL");
                CLog.L.log(CLog.LL_INF, "READBYTESFROMURLBEGINCONTENT" + ValueManager.encodeHexString(m_responseBytes) + "READBYTESFROMURLENDCONTENT");
            }
        }
        catch (SessionTimeoutError ste)
        {
            m_responseBytes = null;
            m_dataTransferException = new DataTransferException("Session timeout when reading " + url, ste);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "DataTransfer: problem when reading " + url, t);
            m_responseBytes = null;
            m_dataTransferException = toDataTransferException(t);
        }
    }

    // ------------------------------------------------------------------------
    // results
    // ------------------------------------------------------------------------

    /**
     * Response as text (page XML, or the text of readXMLFromURL); null after a failure.
     */
    public String getResponse()
    {
        if (m_response == null && m_responseBytes != null)
        {
            m_response = new String(m_responseBytes, StandardCharsets.UTF_8);
        }
        return m_response;
    }

    public byte[] getResponseBytes()
    {
        return m_responseBytes;
    }

    /**
     * Session check id returned by the server, null if the server did not send one.
     */
    public String getResponseCCSessionCheckId()
    {
        return m_responseCCSessionCheckId;
    }

    /**
     * Duration in ms from sending the request until the response was read completely.
     */
    public long getRoundtripTime()
    {
        return m_roundtripTime;
    }

    /**
     * Problem of the last transfer, null if it was successful.
     */
    public DataTransferException getDataTransferException()
    {
        return m_dataTransferException;
    }

    // ------------------------------------------------------------------------
    // http
    // ------------------------------------------------------------------------

    /**
     * Request body of fixed bytes.
     */
    static class BytesBody implements IOutputStreamCallback
    {
        byte[] i_bytes;

        BytesBody(byte[] bytes)
        {
            i_bytes = bytes;
        }

        public void triggerWriting(OutputStream out) throws IOException
        {
            out.write(i_bytes);
            out.flush();
        }
    }

    /**
     * Apache client if s_applyNoDelayToSocket (and its library is available), otherwise the
     * URLConnection based communicator.
     */
    private static IHttpCommunicator createCommunicator()
    {
        if (s_applyNoDelayToSocket)
        {
            try
            {
                return new ApacheCommunicator();
            }
            catch (LinkageError e)
            {
                CLog.L.log(CLog.LL_WAR, "Apache http client not available, using default communication", e);
            }
        }
        return new DefaultCommunicator();
    }

    /**
     * Sends one request and reads the complete response into m_responseBytes. Throws
     * SessionTimeoutError if the server reports a session timeout; IOExceptions mean that the
     * server was not reached or failed.
     */
    private void execute(String url, IOutputStreamCallback body, String httpHeaderParams, IResponseListener listener, boolean chunked)
            throws Exception
    {
        long start = System.currentTimeMillis();
        IHttpCommunicator comm = createCommunicator();
        comm.setURL(url);
        comm.open();
        if (body != null)
        {
            comm.setRequestProperty("Content-Type", m_contentType);
        }
        if (m_ccSessionCheckId != null)
        {
            comm.setRequestProperty(HEADER_SESSIONCHECKID, m_ccSessionCheckId);
        }
        addHeaderParams(comm, httpHeaderParams);
        if (s_sendCookies)
        {
            addCookies(comm, url);
        }
        if (s_connectTimeout > 0)
        {
            comm.setConnectTimeout(s_connectTimeout);
        }
        if (s_readTimeout > 0)
        {
            comm.setReadTimeout(s_readTimeout);
        }
        if (body != null)
        {
            if (chunked)
            {
                comm.setChunkedStreamingMode(CHUNK_SIZE);
            }
            comm.prepareForSend();
            comm.setOutputStreamCallback(body);
        }
        InputStream in = comm.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1)
            {
                bos.write(buffer, 0, length);
                if (listener != null && length > 0)
                {
                    listener.reactOnDataReceived(buffer, length);
                }
            }
        }
        finally
        {
            in.close();
        }
        m_responseBytes = bos.toByteArray();
        m_roundtripTime = System.currentTimeMillis() - start;
        m_responseCCSessionCheckId = comm.getHeaderField(HEADER_SESSIONCHECKID);
        if (s_sendCookies)
        {
            storeCookies(comm, url);
        }
        if ("true".equals(comm.getHeaderField(HEADER_SESSIONTIMEOUT)))
        {
            throw new SessionTimeoutError();
        }
    }

    /**
     * Adds ";jsessionid=ID" before the query when the URL has no session id yet, and maps
     * "embedded://" to the embedded Tomcat.
     */
    private String prepareURL(String url)
    {
        String name = CCStaticContext.getInstance().getJsessionidname();
        if (m_jsessionId != null && url.indexOf(";" + name + "=") < 0)
        {
            int qmIndex = url.indexOf('?');
            if (qmIndex < 0)
            {
                url = url + ";" + name + "=" + m_jsessionId;
            }
            else
            {
                url = url.substring(0, qmIndex) + ";" + name + "=" + m_jsessionId + url.substring(qmIndex);
            }
        }
        if (url.startsWith("embedded://"))
        {
            url = EmbeddedTomcatFactory.getEmbeddedTomcat().convertToHttpURL(url);
        }
        return url;
    }

    /**
     * "cchs;value1;other;value2" sets the headers cchs and other.
     */
    private static void addHeaderParams(IHttpCommunicator comm, String httpHeaderParams)
    {
        if (httpHeaderParams == null)
        {
            return;
        }
        StringTokenizer st = new StringTokenizer(httpHeaderParams, ";");
        while (st.hasMoreTokens())
        {
            String name = st.nextToken().trim();
            String value = st.hasMoreTokens() ? st.nextToken() : "";
            if (name.length() > 0)
            {
                comm.setRequestProperty(name, value);
            }
        }
    }

    private static void addCookies(IHttpCommunicator comm, String url)
    {
        try
        {
            Map<String, List<String>> cookies = s_cookieManager.get(new URI(url), Collections.<String, List<String>> emptyMap());
            List<String> values = cookies.get("Cookie");
            if (values != null && values.size() > 0)
            {
                comm.setRequestProperty("Cookie", String.join("; ", values));
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "DataTransfer: cookies could not be added for " + url, t);
        }
    }

    private static void storeCookies(IHttpCommunicator comm, String url)
    {
        try
        {
            List<String> setCookies = comm.getHeaderFields("Set-Cookie");
            if (!setCookies.isEmpty())
            {
                s_cookieManager.put(new URI(url), Collections.singletonMap("Set-Cookie", setCookies));
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "DataTransfer: cookies could not be stored for " + url, t);
        }
    }

    // ------------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------------

    private static void appendParam(StringBuilder sb, String name, String value)
    {
        if (sb.length() > 0)
        {
            sb.append('&');
        }
        sb.append(URLEncoder.encode(name, StandardCharsets.UTF_8));
        sb.append('=');
        sb.append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
    }

    private static DataTransferException toDataTransferException(Throwable t)
    {
        if (t instanceof DataTransferException)
        {
            return (DataTransferException) t;
        }
        if (matchesErrorTextKeepingServerSession(t.toString()))
        {
            return new DataTransferException("Server error, the client is reloaded keeping the server session", t, true, true);
        }
        return new DataTransferException("Problem when communicating with the server: " + t.toString(), t);
    }

    /**
     * True if the text contains one of the texts of the client parameter
     * errortextskeepingserversession.
     */
    private static boolean matchesErrorTextKeepingServerSession(String text)
    {
        if (s_errorTextsKeepingServerSession == null || text == null)
        {
            return false;
        }
        for (String errorText : s_errorTextsKeepingServerSession)
        {
            if (text.contains(errorText))
            {
                return true;
            }
        }
        return false;
    }

    private static String[] splitTexts(String s)
    {
        List<String> result = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(s, ";");
        while (st.hasMoreTokens())
        {
            String text = st.nextToken().trim();
            if (text.length() > 0)
            {
                result.add(text);
            }
        }
        return result.size() == 0 ? null : result.toArray(new String[result.size()]);
    }
}
