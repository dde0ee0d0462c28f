package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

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
    }
}
