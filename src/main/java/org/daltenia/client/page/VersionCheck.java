package org.daltenia.client.page;

import java.awt.Container;

import javax.swing.JOptionPane;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;

/**
 * Checks that the running Java is at least the version the client is built for, and tells the
 * user when it is not. The client is started anyway.
 */
public class VersionCheck
{
    static final int REQUIRED_JAVA_VERSION = 17;

    public static void checkJavaVersion(Container i_parent)
    {
        String running = System.getProperty("java.specification.version");
        CLog.L.log(CLog.LL_INF, "Java specification version: " + running + ", required: " + REQUIRED_JAVA_VERSION);
        if (getMajorVersion(running) >= REQUIRED_JAVA_VERSION)
        {
            return;
        }
        String text = ClientLiterals.getLit("javaversion_tooold", running, "" + REQUIRED_JAVA_VERSION);
        CLog.L.log(CLog.LL_WAR, text);
        try
        {
            JOptionPane.showMessageDialog(i_parent, text, ClientLiterals.getLit("message"), JOptionPane.WARNING_MESSAGE);
        }
        catch (Throwable t)
        {
            // headless or no display: the log entry above remains
            CLog.L.log(CLog.LL_WAR, "Java version warning could not be shown", t);
        }
    }

    /**
     * "1.8" gives 8, "17" gives 17, "21.0.1" gives 21; unreadable text gives 0.
     */
    static int getMajorVersion(String i_version)
    {
        try
        {
            String v = i_version.trim();
            if (v.startsWith("1."))
            {
                v = v.substring(2);
            }
            int dot = v.indexOf('.');
            if (dot >= 0)
            {
                v = v.substring(0, dot);
            }
            return Integer.parseInt(v);
        }
        catch (Throwable t)
        {
            return 0;
        }
    }
}
