package org.daltenia.client.util.serial;

import jssc.SerialPortException;

/**
 * Receives what a serial scanner reads, and problems while reading.
 */
public interface ISerialScannerListener
{
    /**
     * One scan: a read chunk, or all bytes up to and including the terminator.
     */
    public void reactOnScan( String i_data );

    public void reactOnProblem( SerialPortException i_exception );
}
