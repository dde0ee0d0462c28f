package org.daltenia.client.elements.impl;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JComponent;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.impl.CCStaticContext;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.directupdate.DirectUpdateClient;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CLIENTDIRECTUPDATEElement extends PageElement {

    class PollingThread extends Thread implements DataTransfer.IResponseListener {

        /**
         * Volatile since destroyElement clears it from another thread; the loop sees the change
         * after its current sleep or transfer.
         */
        volatile boolean i_continueToRun = true;

        /**
         * Counts consecutive failed polls; any successful transfer resets it to 0.
         */
        int     i_errorCounter  = 0;

        /**
         * Replaces malformed or unmappable bytes instead of throwing, so a bad byte never aborts
         * decoding of a response.
         */
        CharsetDecoder i_decoder = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);

        /**
         * Trailing bytes of a chunk that form only part of a UTF-8 character; they are prepended
         * to the next chunk.
         */
        byte[]  i_pendingBytes  = new byte[0];

        public PollingThread() {
            // Daemon, so a running poll never keeps the JVM alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            while (i_continueToRun) {

                try {

                    // sleep some time
                    int duration = m_duration;
                    // Backs off after repeated failures: with the default 500 ms, 11 to 20 errors
                    // give 5*500 = 2500, raised to 5000 ms; 21 or more give 5000, raised to 10000
                    // ms.
                    if (i_errorCounter > 20)
                    {
                        duration = m_duration * 10;
                        if (duration < 10000)
                            duration = 10000;
                    }
                    else if (i_errorCounter > 10)
                    {
                        duration = m_duration * 5;
                        if (duration < 5000)
                            duration = 5000;
                    }
                    Thread.currentThread().sleep(duration);

                    if (i_continueToRun == false)
                        break;
                    // A page that has gone away ends polling for good.
                    if (getPage() == null) {
                        i_continueToRun = false;
                        break;
                    }
                    String longpollingurl = "ccdirectupdate.ccdirectupdate;" + CCStaticContext.getInstance().getJsessionidname() + "=" + getPage().getJSessionId();

                    CLog.L.log(CLog.LL_INF, "Starting communication: " + longpollingurl);

                    DataTransfer dt = new DataTransfer(null, getPage().getJSessionId(), getPage().getCcSessionCheckId() );

                    String url = getPage().convertWebappReferenceToURL(longpollingurl);
                    // Passing this as the listener routes the received bytes to
                    // reactOnDataReceived.
                    dt.readBytesFromURL(url, null, this);

                    // A stored transfer exception is rethrown so it counts toward i_errorCounter
                    // like any other failure.
                    if (dt.getDataTransferException() != null)
                        throw dt.getDataTransferException();

                    CLog.L.log(CLog.LL_INF, "Finished communication");

                    String s = new String(dt.getResponseBytes(), "UTF-8");

                    CLog.L.log(CLog.LL_INF, "Response is: " + s);

                    i_errorCounter = 0;

                } catch (Throwable t) {
                    i_errorCounter++;
                    CLog.L.log(CLog.LL_INF, "Problem occurred during communication. Continuing to poll", t);
                }

            }
            i_errorCounter = 0;
            i_continueToRun = false;
        }

        /**
         * Synchronized because the pending bytes and the response string are shared across
         * callbacks.
         */
        public synchronized void reactOnDataReceived(
                byte[] bytes,
                int length) {
            ByteBuffer in = ByteBuffer.allocate(i_pendingBytes.length + length);
            in.put(i_pendingBytes).put(bytes, 0, length);
            in.flip();
            // UTF-8 yields at most one char per input byte, so remaining()+1 always fits the
            // output.
            CharBuffer out = CharBuffer.allocate(in.remaining() + 1);
            // Passing false for endOfInput leaves a trailing incomplete sequence undecoded: if a
            // chunk ends with the first two bytes of a three-byte character, those two bytes stay
            // in 'in' and become i_pendingBytes.
            i_decoder.decode(in, out, false);
            i_pendingBytes = new byte[in.remaining()];
            in.get(i_pendingBytes);
            out.flip();
            String s = out.toString();

            // This is an element field that outlives each request, so text after the last marker
            // is kept and prefixed to later data.
            m_currentResponseString += s;

            while (true) {
                // Example: the buffer "A@@@@@ccUpdateEnd@@@@@B" yields message "A" and keeps "B";
                // the loop repeats until no marker is left, so several messages in one chunk are
                // all handled.
                int index = m_currentResponseString.indexOf("@@@@@ccUpdateEnd@@@@@");
                if (index >= 0) {
                    String message = m_currentResponseString.substring(0, index);
                    CLog.L.log(CLog.LL_INF, "Received direct update: " + message);
                    m_currentResponseString = m_currentResponseString.substring(index + "@@@@@ccUpdateEnd@@@@@".length());
                    processMessage(message);
                } else {
                    return;
                }
            }
        }

        ;
    }

    PollingThread m_pollingThread;

    int           m_duration = 500;

    String        m_pollingUrl;

    String        m_currentResponseString = "";

    @Override
    public void createComponent() {

        // Starting is deferred, so getPage() and its server URL are read in a later event-queue
        // run, not during creation.
        CCSwingUtil.invokeMuchLater(new Runnable() {
            public void run() {
                startPollingThread();
            }
        });

    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

    }

    public JComponent getComponent() {
        return null;
    }

    public void invalidateLayoutSizeBuffer() {

    }

    @Override
    public void destroyElement() {
        // Only signals the loop; the thread ends after its current sleep or transfer finishes.
        if (m_pollingThread != null)
            m_pollingThread.i_continueToRun = false;
        super.destroyElement();
    }

    boolean m_embeddedServerTriggered = false;

    long    m_embeddedServerLastTrigger = 0;
    
    Runnable m_embeddedServerClientTriggerRunnable;

    private void startPollingThread() {

        // no polling for "mini://" servers
        if (getPage().getUrlServer().startsWith("mini://"))
        {
        }
        // for other server applications, we use the polling thread
        else
        {
            // start within a later event queue run
            CCSwingUtil.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    startPollingThreadRun();
                }
            });
        }

    }
    
    private void startPollingThreadRun()
    {
        if (getPage().getUrlServer().startsWith("replay://"))
            return;
        if (getPage().getUrlServer().startsWith("mini://"))
            return;

            m_pollingThread = new PollingThread();
            m_pollingThread.start();        
    }

    private void processMessage(
            String message) {
        try {
            String[] values = ValueManager.decodeCSV(message);
            // Expects the form ccComponentUpdate,id,attribute,value; messages with another first
            // field are ignored, and fewer than four fields throws an index exception that the
            // catch only logs.
            if ("ccComponentUpdate".equals(values[0])) {
                processComponentUpdate(values[1], values[2], values[3]);
            }
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Could not process message: " + message, t);
        }
    }

    private void processComponentUpdate(
            String id,
            String attributeName,
            String encodedValue) {
        DirectUpdateClient.update(id, attributeName, encodedValue);
    }

}
