package org.daltenia.client.util.serial;

import jssc.SerialPortException;

/**
 * Thrown when a serial port cannot be opened or set up. The port problem is kept as cause.
 */
public class SerialConnectionException extends Exception
{
    public SerialConnectionException( SerialPortException i_cause )
    {
        super( i_cause.getMessage(), i_cause );
    }
}
