/*
 * Listens for UDP datagrams on a configurable port in a background thread and forwards each one to
 * the server as a hex string. Once the attributes are applied, a SocketListenerThread is started.
 * Each loop of that thread opens a fresh DatagramSocket, waits for one datagram, hex-encodes it
 * and queues a ReceiveReactor on the event queue, which calls the server with a
 * clientdatagramreceive event. The element has no visible component. destroyElement clears
 * m_threadMayRun, interrupts the thread and closes the shared m_socket, which ends a pending
 * receive.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import javax.swing.JOptionPane;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/*
 * component is designed to receive datagrams via UDP/IP and trigger events
 * towards the model side.
 */
public class CLIENTDATAGRAMRECEIVERElement extends PageElement {

    /**
     * Volatile because the listener thread writes it and destroyElement closes it from another
     * thread; it holds the socket of the current loop or one that is already closed.
     */
    volatile DatagramSocket     m_socket;

    SocketListenerThread        m_listenerThread           = null;

    /**
     * Carries one received payload to the event queue, so the server call runs there and not on
     * the listener thread.
     */
    class ReceiveReactor implements Runnable {

        String i_hexstring;

        public ReceiveReactor(
                String hexstring) {
            i_hexstring = hexstring;
        }

        public void run() {

            // only if the page is still set
            if (getPage() != null) {

                // Wraps the hex payload as the single argument of a clientdatagramreceive method
                // string, which is sent to this element's id plus ".action".
                String eventString = ValueManager.encodeMethod("clientdatagramreceive", new String[] { i_hexstring });

                getPage().callServerWhenPossible(m_this,
                        getId() + ".action",
                        eventString,
                        null);

            }
        }

    }

    ;

    class SocketListenerThread extends Thread {
        
        /**
         * Limits the port-in-use dialog to one per run of failures: it is set when the dialog is
         * queued and reset only after a socket opened, so failures repeating every 2 seconds show
         * a single dialog.
         */
        boolean i_messageShown = false;

        @Override
        public void run() {

            while (m_threadMayRun) {

                long start = System.currentTimeMillis();

                try {

                    CLog.L.log(CLog.LL_INF, "Creating new DatagramSocket for port = " + m_port + ", timeout = " + m_timeout);
                    // A new socket is opened for each datagram; opening throws SocketException
                    // while the port is already bound.
                    m_socket = new DatagramSocket(m_port);
                    // Rechecks the flag because destroyElement may have run while the socket was
                    // being opened; without this the new socket would keep the port bound until
                    // the receive timed out.
                    if (!m_threadMayRun) {
                        m_socket.close();
                        break;
                    }
                    // A receive with no datagram ends after m_timeout ms (100000 by default) with
                    // a SocketTimeoutException, which lands in the Throwable branch below and
                    // leads to a new loop.
                    m_socket.setSoTimeout(m_timeout);
                    byte[] buffer = new byte[m_buffersize];

                    // DatagramPacket truncates datagrams longer than m_buffersize bytes to the
                    // buffer, and getLength then reports the stored count.
                    DatagramPacket rp = new DatagramPacket(buffer, m_buffersize);

                    CLog.L.log(CLog.LL_INF, "Calling socket.receive()");
                    i_messageShown = false;
                    m_socket.receive(rp);

                    byte[] b = new byte[rp.getLength()];

                    CLog.L.log(CLog.LL_INF, "Received bytes, length = " + b.length);

                    // Copies only the received bytes so unused buffer space is not encoded; a
                    // 6-byte datagram gives a 6-byte array.
                    System.arraycopy(buffer, 0, b, 0, b.length);

                    String hexString = ValueManager.encodeHexString(b);

                    CLog.L.log(CLog.LL_INF, "String that is sent to the server side is: " + hexString);
                    ReceiveReactor rr = new ReceiveReactor(hexString);

                    CLog.L.log(CLog.LL_INF, "Calling receive reactor via event queue");
                    CCSwingUtil.invokeLater(rr);

                    CLog.L.log(CLog.LL_INF, "Closing socket");
                    m_socket.close();

                } // this typically happens when another listener has started
                  // already
                catch (SocketException se) {
                    CLog.L.log(CLog.LL_INF, "Problems when trying to open socket or when receiving datagram, " + se.toString());
                    try {
                        m_socket.close();
                    } catch (Throwable t) {
                        // likely we will get null pointer or something similar, because we couldn't even open the socket
                    }
                    // A socket closed by destroyElement also raises SocketException;
                    // m_threadMayRun is then false, so shutdown shows no dialog.
                    if (i_messageShown == false && m_threadMayRun)
                    {
                        i_messageShown = true;
                        CCSwingUtil.invokeLater(new Runnable() {
                            public void run()
                            {
                                // The page may be gone by the time the queued dialog runs.
                                if (getPage() != null)
                                    JOptionPane.showMessageDialog(getPage().getOwningDialog(),
                                                                  "Could not connect to udp/ip communication. Socket " + m_port + " is already in use. Will continue to try to open connection.");
                            }
                        });
                    }
                } // that is the unexpected case 
                  catch (Throwable t) {

                      CLog.L.log(CLog.LL_INF, "Problems when trying to open socket or when receiving datagram, " + t.toString());
                    try {
                        m_socket.close();
                    } catch (Throwable t2) {
                        // likely we will get null pointer or something similar, because we couldn't even open the socket
                    }

                }

                long end = System.currentTimeMillis();

                // Each loop lasts at least 2 seconds: a datagram received after 500 ms is followed
                // by a 1500 ms sleep, and an open that fails at once sleeps the full 2000 ms, so
                // failures do not spin.
                long diff = end - start;
                if (diff < 2000)
                    try { sleep(2000 - diff); } catch (Throwable t) { }

            }
        }
    }

    ;

    /**
     * Defaults for the port, the receive timeout in ms and the buffer in bytes; each setter passes
     * the same value to ValueManager.decodeInt as its fallback.
     */
    int     m_port         = 54001;
    int     m_timeout      = 100000;
    int     m_buffersize   = 1000;

    public void setPort(
            String value) {
        this.m_port = ValueManager.decodeInt(value, 54001);
    }

    public String getPort() {
        return "" + this.m_port;
    }

    public void setTimeout(
            String value) {
        this.m_timeout = ValueManager.decodeInt(value, 100000);
    }

    public String getTimeout() {
        return "" + this.m_timeout;
    }

    public void setBuffersize(
            String value) {
        this.m_buffersize = ValueManager.decodeInt(value, 1000);
    }

    public String getBuffersize() {
        return "" + this.m_buffersize;
    }

    /**
     * Cleared only by destroyElement; volatile so the listener thread sees the change at its next
     * check.
     */
    volatile boolean m_threadMayRun = true;

    @Override
    public void createComponent() {
    }

    /**
     * The listener starts once the page's attributes are applied, so it listens on their port.
     */
    @Override
    public void updateComponentAfterCreation() {
        super.updateComponentAfterCreation();

        CLog.L.log(CLog.LL_INF, "Creating SocketListenerThread");
        
        m_listenerThread = new SocketListenerThread();
        m_listenerThread.start();

    }

    public java.awt.Component getComponent() {
        return null;
    }

    public void invalidateLayoutSizeBuffer() {
    }

    @Override
    public void destroyElement() {
        super.destroyElement();

        // The flag is cleared before the socket is closed, so the SocketException from the aborted
        // receive is treated as shutdown and the loop exits.
        m_threadMayRun = false;
        try {
            // The interrupt wakes the thread from its 2-second sleep; the surrounding try blocks
            // swallow the NullPointerException raised when no thread or socket was ever created.
            m_listenerThread.interrupt();
        } catch (Throwable t) {
        }

        try {
            m_socket.close();
        } catch (Throwable t) {
        }

    }

}
