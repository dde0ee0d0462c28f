package org.daltenia.client.comm.http;

/*****************************************************************************************
 * Keeps the duration of the last roundtrip, so that the next request can pass it to the server.
 */
public class ClientPerformanceData
{
    static String s_lastRoundtripInfo = null;

    /**
     * @param roundtrip duration of the server roundtrip in ms
     * @param ui duration of processing the response in the client in ms
     */
    public static synchronized void registerRoundtripInfo(long roundtrip, long ui)
    {
        s_lastRoundtripInfo = roundtrip + ";" + ui;
    }

    /**
     * Returns the last info ("roundtrip;ui", both in ms) without removing it, or null if no
     * roundtrip was registered yet.
     */
    public static synchronized String peekRoundtripInfo()
    {
        return s_lastRoundtripInfo;
    }
}
