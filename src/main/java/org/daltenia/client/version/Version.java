/*
 * Works out the client's version once and caches it in a static field. It first reads the
 * package's Implementation-Version from the jar manifest, then the version entry of the Maven
 * pom.properties packed into the jar, and falls back to "development" when neither gives one.
 * logVersion writes that value to the client log, together with the Java and operating-system
 * details.
 */
package org.daltenia.client.version;

import java.io.InputStream;
import java.util.Properties;

import org.daltenia.client.util.log.CLog;

/**
 * Version of the client. Taken from the jar manifest (Implementation-Version) or from the
 * pom.properties that Maven packs into the jar; "development" when running from classes.
 */
public class Version
{
    /**
     * Cached result: null until the first getVersion call, and never null afterwards.
     */
    static String s_version = null;

    /**
     * Synchronized so that concurrent first calls read the sources only once and all return the
     * same cached string.
     */
    public static synchronized String getVersion()
    {
        if (s_version == null)
        {
            // Guarded because getPackage may return null. getImplementationVersion gives null when
            // the manifest has no such entry.
            String version = Version.class.getPackage() == null ? null : Version.class.getPackage().getImplementationVersion();
            if (version == null)
            {
                InputStream is = null;
                try
                {
                    is = Version.class.getResourceAsStream("/META-INF/maven/org.daltenia/daltenia-client/pom.properties");
                    // Outside a Maven-built jar the resource is absent, so version stays null and
                    // the default applies below.
                    if (is != null)
                    {
                        Properties p = new Properties();
                        p.load(is);
                        version = p.getProperty("version");
                    }
                }
                catch (Throwable t)
                {
                    // A failing read only logs a warning; the "development" fallback still fills
                    // the cache.
                    CLog.L.log(CLog.LL_WAR, "Version could not be read", t);
                }
                finally
                {
                    try
                    {
                        if (is != null)
                            is.close();
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
            s_version = version != null ? version : "development";
        }
        return s_version;
    }

    public static void logVersion()
    {
        CLog.L.log(CLog.LL_INF, "Client version: " + getVersion());
        CLog.L.log(CLog.LL_INF, "Java version: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        CLog.L.log(CLog.LL_INF, "Operating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch"));
    }
}
