package org.daltenia.client.util.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Central client log. All code logs through the static instance L:
 * CLog.L.log(CLog.LL_INF, "..."). The levels are the int values of java.util.logging.Level; the
 * active level is set from the client parameter "loglevel" (PageBrowser, via setLevel). Output
 * goes to the console and, when the client parameter "clientlogfile" is set, to a file.
 */
public class CLog implements CLogConstants
{
    /** Debug: java.util.logging.Level.FINE */
    public static final int LL_DBG = 500;

    /** The one client logger. Null only between destroy() and the next initialize(). */
    public static CLog L = new CLog();

    static final String LOGGER_NAME = "org.daltenia.client";

    Logger m_logger;

    Handler m_consoleHandler;

    FileHandler m_fileHandler;

    private CLog()
    {
        m_logger = Logger.getLogger(LOGGER_NAME);
        m_logger.setUseParentHandlers(false);
        // Handlers of an earlier instance (applet restart) are removed, so lines are not doubled.
        for (Handler h : m_logger.getHandlers())
        {
            m_logger.removeHandler(h);
            h.close();
        }
        m_consoleHandler = new ConsoleHandler();
        m_consoleHandler.setLevel(Level.ALL);
        m_logger.addHandler(m_consoleHandler);
        m_logger.setLevel(Level.INFO);
    }

    /**
     * Creates the logger if it is not there (before first use or after destroy()).
     */
    public static synchronized void initialize()
    {
        if (L == null)
        {
            L = new CLog();
        }
    }

    /**
     * Closes all handlers (file included) and drops the logger.
     */
    public static synchronized void destroy()
    {
        if (L == null)
        {
            return;
        }
        for (Handler h : L.m_logger.getHandlers())
        {
            L.m_logger.removeHandler(h);
            h.close();
        }
        L = null;
    }

    /**
     * Adds a log file when the parameter "clientlogfile" is given: a file name pattern as used by
     * java.util.logging.FileHandler (e.g. "${temp}/client%g.log" with ${temp} as the temp
     * directory). "clientloglimit" is the maximum bytes per file (default 1000000) and
     * "clientlogcount" the number of files rotated through (default 1).
     */
    public static void addCLientLogFileHandler(Map<String, String> i_paramMap)
    {
        if (L == null || i_paramMap == null)
        {
            return;
        }
        String fileName = i_paramMap.get("clientlogfile");
        if (fileName == null || fileName.trim().length() == 0)
        {
            return;
        }
        try
        {
            fileName = fileName.replace("${temp}", System.getProperty("java.io.tmpdir"));
            int limit = parseInt(i_paramMap.get("clientloglimit"), 1000000);
            int count = parseInt(i_paramMap.get("clientlogcount"), 1);
            File dir = new File(fileName).getAbsoluteFile().getParentFile();
            if (dir != null)
            {
                dir.mkdirs();
            }
            FileHandler fh = new FileHandler(fileName, limit, count < 1 ? 1 : count, true);
            fh.setFormatter(new SimpleFormatter());
            fh.setLevel(Level.ALL);
            if (L.m_fileHandler != null)
            {
                L.m_logger.removeHandler(L.m_fileHandler);
                L.m_fileHandler.close();
            }
            L.m_fileHandler = fh;
            L.m_logger.addHandler(fh);
            L.log(LL_INF, "Client log file: " + fileName);
        }
        catch (Throwable t)
        {
            L.log(LL_ERR, "Client log file could not be opened: " + fileName, t);
        }
    }

    /**
     * Time stamp for tracing the phases of a roundtrip, e.g. "[12:03:59.123]".
     */
    public static String stamp()
    {
        return "[" + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "]";
    }

    public void setLevel(Level i_level)
    {
        m_logger.setLevel(i_level);
    }

    public boolean isLoggable(int i_level)
    {
        return m_logger.isLoggable(toLevel(i_level));
    }

    public void info(String i_text)
    {
        write(Level.INFO, i_text, null);
    }

    public void log(int i_level, String i_text)
    {
        write(toLevel(i_level), i_text, null);
    }

    /**
     * Logs with an attachment: a Throwable is logged with its stack trace, any other object is
     * appended as text.
     */
    public void log(int i_level, String i_text, Object i_object)
    {
        Level level = toLevel(i_level);
        if (!m_logger.isLoggable(level))
        {
            return;
        }
        if (i_object instanceof Throwable)
        {
            write(level, i_text, (Throwable) i_object);
        }
        else
        {
            write(level, i_text + " " + i_object, null);
        }
    }

    /**
     * Logs with the calling class and method as source (not CLog itself).
     */
    private void write(Level i_level, String i_text, Throwable i_t)
    {
        if (!m_logger.isLoggable(i_level))
        {
            return;
        }
        String sourceClass = null;
        String sourceMethod = null;
        for (StackTraceElement ste : new Throwable().getStackTrace())
        {
            if (!ste.getClassName().equals(CLog.class.getName()))
            {
                sourceClass = ste.getClassName();
                sourceMethod = ste.getMethodName();
                break;
            }
        }
        m_logger.logp(i_level, sourceClass, sourceMethod, i_text, i_t);
    }

    private static Level toLevel(int i_level)
    {
        switch (i_level)
        {
            case LL_ERR:
                return Level.SEVERE;
            case LL_WAR:
                return Level.WARNING;
            case LL_INF:
                return Level.INFO;
            case LL_DBG:
                return Level.FINE;
            default:
                return Level.parse("" + i_level);
        }
    }

    private static int parseInt(String i_value, int i_default)
    {
        try
        {
            return Integer.parseInt(i_value.trim());
        }
        catch (Throwable t)
        {
            return i_default;
        }
    }
}
