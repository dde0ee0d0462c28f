package org.daltenia.client.util.subdevice;

/**
 * A device that the client drives on behalf of the server. Implementations need a public
 * no-argument constructor, because SubDeviceUtil creates them by class name.
 */
public interface ISubDevice
{
    /**
     * Starts the device with the init data from the server. Data coming from the device goes to
     * the callback.
     */
    public void init( String i_initData, ISubDeviceCallback i_callBack );

    public void sendData( String i_sendData );

    public void close();
}
