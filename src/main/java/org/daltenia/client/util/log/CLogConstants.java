package org.daltenia.client.util.log;

/**
 * Log levels used with CLog.L.log(level, text). The values are those of java.util.logging.Level,
 * so a level set by name (e.g. "INFO", "SEVERE") filters them as expected.
 */
public interface CLogConstants
{
    /** Error: java.util.logging.Level.SEVERE */
    public static final int LL_ERR = 1000;

    /** Warning: java.util.logging.Level.WARNING */
    public static final int LL_WAR = 900;

    /** Information: java.util.logging.Level.INFO */
    public static final int LL_INF = 800;
}
