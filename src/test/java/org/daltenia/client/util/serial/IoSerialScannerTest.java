/*
 * Each test links two pseudo-terminals with socat, opens one end through SerialScannerSSC and
 * writes raw bytes to the other end as a device would, then takes what the scanner hands its
 * listener from a blocking queue. ptyPair must run before the scanner is built, because the
 * scanner opens the link path. The finally blocks deactivate the scanner and destroy socat, so
 * both ends are released even when an assertion fails. The third test needs no socat, because its
 * port path does not exist.
 */
package org.daltenia.client.util.serial;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jssc.SerialPortException;

import org.junit.jupiter.api.Test;

/** A line written to one end of a pseudo-terminal pair (socat) reaches SerialScannerSSC's listener on the other end. */
public class IoSerialScannerTest
{
    @Test
    public void lineWrittenToThePeerReachesTheListener() throws Exception
    {
        File a = new File("target/t7ttyA"), b = new File("target/t7ttyB");
        Process socat = ptyPair(a, b);
        SerialScannerSSC scanner = null;
        try
        {
            LinkedBlockingQueue<String> scans = new LinkedBlockingQueue<String>();
            scanner = new SerialScannerSSC(a.getCanonicalPath(), "9600", "8", "1", "None");
            // "13" is the terminator the scans below end with; each scan is expected back with its
            // trailing "\r", so the terminator stays in the delivered text.
            scanner.setTerminator("13");
            scanner.addListener(listener(scans));
            scanner.activate();
            OutputStream peer = new FileOutputStream(b.getCanonicalPath());
            // a scan arriving in two pieces is delivered once, with its terminator
            peer.write("4006".getBytes());
            peer.flush();
            // The pause lets the first piece arrive on its own, so the scanner must hold "4006"
            // until the terminator comes instead of delivering it early.
            Thread.sleep(200);
            peer.write("381333931\r".getBytes());
            peer.flush();
            assertEquals("4006381333931\r", scans.poll(10, TimeUnit.SECONDS));
            peer.write("42\r".getBytes());
            peer.flush();
            assertEquals("42\r", scans.poll(10, TimeUnit.SECONDS));
            peer.close();
        }
        finally
        {
            if (scanner != null)
                scanner.deactivate();
            socat.destroy();
        }
    }

    @Test
    public void dataWithoutListenerDoesNotStopLaterScans() throws Exception
    {
        File a = new File("target/t7ttyC"), b = new File("target/t7ttyD");
        Process socat = ptyPair(a, b);
        SerialScannerSSC scanner = null;
        try
        {
            scanner = new SerialScannerSSC(a.getCanonicalPath(), "9600", "8", "1", "None");
            // No terminator is set here, and the test still expects "\r" to end a scan.
            scanner.activate();
            OutputStream peer = new FileOutputStream(b.getCanonicalPath());
            // a scan before any listener is added is dropped
            peer.write("1\r".getBytes());
            peer.flush();
            // The wait lets "1\r" be read while no listener is attached. The poll then expects
            // only "42\r", so the earlier bytes must neither be delivered nor left in front of the
            // later scan.
            Thread.sleep(500);
            LinkedBlockingQueue<String> scans = new LinkedBlockingQueue<String>();
            scanner.addListener(listener(scans));
            peer.write("42\r".getBytes());
            peer.flush();
            assertEquals("42\r", scans.poll(10, TimeUnit.SECONDS));
            peer.close();
        }
        finally
        {
            if (scanner != null)
                scanner.deactivate();
            socat.destroy();
        }
    }

    @Test
    public void missingPortIsReportedAsConnectionProblem() throws Exception
    {
        // All settings are null, and activate must still fail on the missing device with a
        // SerialConnectionException.
        SerialScannerSSC scanner = new SerialScannerSSC("target/t7-no-such-tty", null, null, null, null);
        assertThrows(SerialConnectionException.class, () -> scanner.activate());
    }

    /** Starts socat with a pseudo-terminal pair linked at a and b, and waits until both links exist. */
    static Process ptyPair(File a, File b) throws Exception
    {
        // Stale links from an earlier run are removed first; otherwise the exists check below
        // could pass before socat has made the new links.
        a.delete();
        b.delete();
        // With raw,echo=0 the pty neither alters bytes nor echoes them back, so the scanner sees
        // exactly what the peer wrote.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a.getAbsolutePath(), "pty,raw,echo=0,link=" + b.getAbsolutePath()).start();
        // The wait lasts at most 10 s. On timeout socat is returned anyway, and the caller then
        // meets the missing link when it opens it.
        long end = System.currentTimeMillis() + 10000;
        while (!(a.exists() && b.exists()) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return socat;
    }

    /** A listener that puts each scan, and each problem as "problem ...", into scans. */
    static ISerialScannerListener listener(LinkedBlockingQueue<String> scans)
    {
        return new ISerialScannerListener()
        {
            public void reactOnScan(String i_data)
            {
                scans.add(i_data);
            }

            // Problems go into the same queue, so a port error shows up as "problem ..." in the
            // failing assertion's message instead of as a bare timeout.
            public void reactOnProblem(SerialPortException i_exception)
            {
                scans.add("problem " + i_exception);
            }
        };
    }
}
