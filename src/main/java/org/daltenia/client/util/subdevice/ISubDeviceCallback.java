package org.daltenia.client.util.subdevice;

/**
 * Called by a sub device when it has data for the server. May be called from any thread.
 */
public interface ISubDeviceCallback
{
    public void reactOnSendDataToServer( String i_data );
}
