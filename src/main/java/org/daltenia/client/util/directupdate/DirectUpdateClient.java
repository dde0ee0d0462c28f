package org.daltenia.client.util.directupdate;

import org.daltenia.client.util.log.CLog;

/**
 * Static access to the client that applies direct updates. The instance is set once at start-up.
 */
public class DirectUpdateClient
{
    static IDirectUpdateClient s_instance;

    public static void initInstance(IDirectUpdateClient instance)
    {
        s_instance = instance;
    }

    public static void update(String id, String attributeName, String encodedValue)
    {
        if (s_instance == null)
        {
            CLog.L.log(CLog.LL_WAR, "No direct update client initialized, update ignored: " + id + "." + attributeName);
            return;
        }
        s_instance.update(id, attributeName, encodedValue);
    }
}
