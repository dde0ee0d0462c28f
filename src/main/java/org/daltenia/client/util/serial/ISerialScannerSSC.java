package org.daltenia.client.util.serial;

/**
 * Serial scanner that passes its scans to a listener.
 */
public interface ISerialScannerSSC
{
    public void addListener( ISerialScannerListener i_listener );

    public void removeListener( ISerialScannerListener i_listener );
}
