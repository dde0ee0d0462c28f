package org.daltenia.client.asynch;

/**
 * Called by the central timer of ClientMessageGenerator on each tick (about every 20 ms).
 */
public interface IHeartbeatListener
{
    /** One tick of the central timer. */
    public void reactOnHeartbeat();

    /**
     * The system clock jumped: reference times kept by the listener must be shifted by the given
     * number of milliseconds.
     */
    public void reactOnReset(long i_difference);
}
