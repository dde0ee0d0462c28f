package org.daltenia.client.comm.http;

import java.net.InetAddress;

import org.daltenia.client.util.log.CLog;

/*****************************************************************************************
 * Name of the local host, used as client id fallback.
 */
public class ClientHostName
{
    /**
     * Determined once; null if the host name cannot be found.
     */
    static String s_clientHostName = null;
    static boolean s_determined = false;

    public static synchronized String getClientHostName()
    {
        if (!s_determined)
        {
            s_determined = true;
            try
            {
                s_clientHostName = InetAddress.getLocalHost().getHostName();
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_WAR, "Host name of client could not be determined", t);
            }
        }
        return s_clientHostName;
    }
}
