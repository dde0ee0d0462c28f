package org.daltenia.client.util.log;

/**
 * Switchable console output for layout tracing. Callers check ON before building their text.
 * ON is taken from the system property "daltenia.sysout" (e.g. -Ddaltenia.sysout=true).
 */
public class SysOutMgr
{
    public static final boolean ON = Boolean.getBoolean("daltenia.sysout");

    public static void println(String i_text)
    {
        System.out.println(i_text);
    }
}
