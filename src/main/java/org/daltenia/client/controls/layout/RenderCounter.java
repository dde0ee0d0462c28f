package org.daltenia.client.controls.layout;

import org.daltenia.client.util.log.SysOutMgr;

/**
 * Counts the size calculations of the flex layouts, so the layout cost is visible in the layout
 * trace (SysOutMgr).
 */
public class RenderCounter
{
    static long s_counter = 0;

    /**
     * One more size calculation; every 1000th is reported to the layout trace.
     */
    public static void plus()
    {
        s_counter++;
        if (SysOutMgr.ON && s_counter % 1000 == 0)
        {
            SysOutMgr.println("RENDER COUNTER: " + s_counter);
        }
    }
}
