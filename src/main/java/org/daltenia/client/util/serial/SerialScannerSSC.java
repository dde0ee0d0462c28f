/*
 * Reads data from a serial port through jSSC and hands it to a single registered scan listener as
 * strings. Port settings live in fields that the constructors and setters fill from strings.
 * openConnection, reached through activate, applies those settings to a newly created SerialPort
 * and registers the event listener. That listener reads the waiting bytes on each receive event
 * and either passes each chunk on at once or, when a terminator byte is set, buffers bytes until a
 * chunk containing it arrives. closeConnection, reached through deactivate, closes the port only
 * after an open has succeeded.
 */
package org.daltenia.client.util.serial;

import java.io.ByteArrayOutputStream;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * SSC Adapter for Serial communication
 */
public class SerialScannerSSC implements ISerialScannerSSC
{

    /**
     * Defaults are COM1 at 9600 baud, 8 data bits, 1 stop bit and no parity; the setters override
     * them.
     */
    public SerialScannerSSC()
    {
        m_portName = "COM1";
        m_baudRate = SerialPort.BAUDRATE_9600;
        m_databits = SerialPort.DATABITS_8;
        m_stopbits = SerialPort.STOPBITS_1;
        m_parity = SerialPort.PARITY_NONE;
    }

    /**
     * The no-argument constructor must run first so that each null argument keeps its default.
     * Non-null text the setters don't recognise also keeps the default, except the baud rate,
     * where text parseInt rejects throws a NumberFormatException out of the constructor.
     */
    public SerialScannerSSC( String i_portName, String i_baudRate, String i_databits, String i_stopbits, String i_parity )
    {
        this();
        if (i_portName != null)
        {
            setPortName( i_portName );
        }
        if (i_baudRate != null)
        {
            setBaudRate( i_baudRate );
        }
        if (i_databits != null)
        {
            setDatabits( i_databits );
        }
        if (i_stopbits != null)
        {
            setStopbits( i_stopbits );
        }
        if (i_parity != null)
        {
            setParity( i_parity );
        }
    }

    private String m_portName;

    private int m_baudRate;

    private int m_databits;

    private int m_stopbits;

    private int m_parity;

    /**
     * Null means no terminator, so each received chunk is delivered on its own.
     */
    private Byte m_terminator = null;

    public void setBaudRate( String i_baudRate )
    {
        // The text is taken as the numeric rate itself, e.g. "19200" gives 19200; non-numeric text
        // throws NumberFormatException and the old rate stays.
        m_baudRate = Integer.parseInt( i_baudRate );
    }

    public void setDatabits( String i_databits )
    {
        if (i_databits == null)
            return;
        // Only "5" to "8" are recognised; any other text leaves the current value.
        if (i_databits.equals( "5" ))
            m_databits = SerialPort.DATABITS_5;
        else if (i_databits.equals( "6" ))
            m_databits = SerialPort.DATABITS_6;
        else if (i_databits.equals( "7" ))
            m_databits = SerialPort.DATABITS_7;
        else if (i_databits.equals( "8" ))
            m_databits = SerialPort.DATABITS_8;
    }

    public void setParity( String i_parity )
    {
        if (i_parity == null)
            return;
        // Matching is case-sensitive: only "None", "Even" and "Odd" match, so "none" keeps the
        // current parity.
        if (i_parity.equals( "None" ))
            m_parity = SerialPort.PARITY_NONE;
        else if (i_parity.equals( "Even" ))
            m_parity = SerialPort.PARITY_EVEN;
        else if (i_parity.equals( "Odd" ))
            m_parity = SerialPort.PARITY_ODD;
    }

    public void setPortName( String i_portName )
    {
        m_portName = i_portName;
    }

    public void setStopbits( String i_stopbits )
    {
        if (i_stopbits == null)
            return;
        // Accepts "1", "1.5" and "2"; other text leaves the current stop bits.
        if (i_stopbits.equals( "1" ))
            m_stopbits = SerialPort.STOPBITS_1;
        else if (i_stopbits.equals( "1.5" ))
            m_stopbits = SerialPort.STOPBITS_1_5;
        else if (i_stopbits.equals( "2" ))
            m_stopbits = SerialPort.STOPBITS_2;
    }

    public void setTerminator( String i_terminator )
    {
        // The decoded number is cut to its low 8 bits, e.g. "13" gives byte 13; -1 is passed to
        // decodeInt as its fallback value.
        m_terminator = (byte)ValueManager.decodeInt( i_terminator, -1 );
        // A byte of -1 switches the terminator off; this covers the fallback and also a decoded
        // 255, since (byte)255 is -1.
        if (m_terminator == -1)
            m_terminator = null;
    }

    public void activate() throws Exception
    {
        openConnection();
    }

    /**
     * keep track of listeners
     */
    private ISerialScannerListener m_serialScannerListener;

    /**
     * Only one listener is held, so adding another replaces the previous one.
     */
    @Override
    public void addListener( ISerialScannerListener i_listener )
    {
        m_serialScannerListener = i_listener;
    }

    @Override
    public void removeListener( ISerialScannerListener i_listener )
    {
        // Clears the slot only if the given listener is the one currently held, so removing a
        // listener that was already replaced has no effect.
        if (m_serialScannerListener == i_listener)
            m_serialScannerListener = null;
    }

    public void deactivate() throws Exception
    {
        closeConnection();
    }

    private boolean m_open = false;

    private SerialPort m_serialPort;

    public void openConnection() throws SerialConnectionException, SerialPortException
    {
        // A new SerialPort object is made on every call, so settings changed through the setters
        // take effect at the next open.
        m_serialPort = new SerialPort( m_portName );
        try
        {
            m_serialPort.openPort();
            m_serialPort.setParams( m_baudRate, m_databits, m_stopbits, m_parity );
            // RXCHAR events drive the reads in the listener; CTS and DSR events are delivered too,
            // but the listener only fetches their value.
            int mask = SerialPort.MASK_RXCHAR + SerialPort.MASK_CTS + SerialPort.MASK_DSR;
            m_serialPort.setEventsMask( mask );
            m_serialPort.addEventListener( m_serialPortEventListener );
        }
        catch (SerialPortException ex)
        {
            // The port is closed again so that a failed setup does not leave it held open; m_open
            // stays false, so closeConnection will skip it later.
            m_serialPort.closePort();
            throw new SerialConnectionException( ex );
        }
        m_open = true;
    }

    /**
     * Runs on jSSC's event thread. i_buffer holds the bytes of an unfinished terminated message
     * across events and is null between messages.
     */
    private SerialPortEventListener m_serialPortEventListener = new SerialPortEventListener() {
        ByteArrayOutputStream i_buffer;

        public void serialEvent( SerialPortEvent i_serialPortEvent )
        {
            if (i_serialPortEvent.isRXCHAR())
            {
                // For RXCHAR the event value is the number of bytes waiting, so zero means there
                // is nothing to read.
                if (i_serialPortEvent.getEventValue() > 0)
                {
                    // The field is read once, so the null checks and the calls below all use the
                    // same listener even if the field changes meanwhile.
                    ISerialScannerListener listener = m_serialScannerListener;
                    try
                    {
                        byte buffer[] = m_serialPort.readBytes( i_serialPortEvent.getEventValue() );
                        if (m_terminator != null)
                        {
                            // collect bytes until the terminator was received
                            boolean terminatorOccurred = false;
                            for (byte b : buffer)
                            {
                                if (i_buffer == null)
                                    i_buffer = new ByteArrayOutputStream();
                                i_buffer.write( b );
                                // The whole chunk is appended, including bytes after the
                                // terminator, so they end up in the message being delivered; e.g.
                                // with terminator 13, reads "AB" then "C\rD" yield one message
                                // "ABC\rD".
                                if (b == m_terminator)
                                {
                                    terminatorOccurred = true;
                                }
                            }
                            if (terminatorOccurred)
                            {
                                byte[] allBytes = i_buffer.toByteArray();
                                if (listener != null)
                                    listener.reactOnScan( new String( allBytes ) );
                                // Resetting to null makes the next message start in a fresh buffer
                                // on its first byte.
                                i_buffer = null;
                            }
                            return;
                        }
                        // Without a terminator each read is delivered as it arrived; both paths
                        // build the string with the platform's default charset.
                        if (listener != null)
                            listener.reactOnScan( new String( buffer ) );
                    }
                    catch (SerialPortException ex)
                    {
                        // Read failures go to the listener instead of being thrown out of the
                        // event callback.
                        if (listener != null)
                            listener.reactOnProblem( ex );
                    }
                }
            }
            else if (i_serialPortEvent.isCTS())
            {
                i_serialPortEvent.getEventValue();
            }
            else if (i_serialPortEvent.isDSR())
            {
                i_serialPortEvent.getEventValue();
            }
        }
    };

    public void closeConnection() throws SerialPortException
    {
        // Returns at once unless openConnection completed, so a second call, or a call after a
        // failed open, does nothing.
        if (m_open == false)
        {
            return;
        }
        if (m_serialPort != null)
        {
            m_serialPort.closePort();
        }
        m_open = false;
    }
}
