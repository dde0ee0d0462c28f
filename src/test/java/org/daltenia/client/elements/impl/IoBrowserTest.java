package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** BROWSER (SWT browser in the Swing page) shows a page served by the stand-in. */
public class IoBrowserTest
{
    @Test
    public void browserShowsThePageOfTheStandIn() throws Exception
    {
        Page page = openPage("t7_browser");
        BROWSERElement element = (BROWSERElement) element(page, "br");
        AtomicReference<String> text = new AtomicReference<String>("");
        long end = System.currentTimeMillis() + 30000;
        while (!text.get().contains("Served by the stand-in") && System.currentTimeMillis() < end)
        {
            if (element.m_display != null && element.m_swtBrowser != null)
                element.m_display.syncExec(() -> text.set(String.valueOf(element.m_swtBrowser.getText())));
            Thread.sleep(200);
        }
        assertTrue(text.get().contains("Served by the stand-in"), text.get());

        // a URL the server sets later shows at once without user action; only the screen is looked
        // at, as asking the SWT browser would wake its thread
        Thread.sleep(1000);
        int[] before = screen(element);
        assertTrue(Arrays.stream(before).distinct().count() > 1, "browser content not on screen");
        ElementJobsTest.serverSets(page, "br.url", "/t7/download.txt");
        end = System.currentTimeMillis() + 5000;
        while (Arrays.equals(before, screen(element)) && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertFalse(Arrays.equals(before, screen(element)), "new URL not shown");
    }

    /** The pixels on screen where the browser's canvas is. */
    static int[] screen(BROWSERElement element) throws Exception
    {
        Rectangle area = new Rectangle(element.m_canvas.getLocationOnScreen(), element.m_canvas.getSize());
        return new Robot().createScreenCapture(area).getRGB(0, 0, area.width, area.height, null, 0, area.width);
    }
}
