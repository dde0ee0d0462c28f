package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.AbstractButton;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Values that go with server calls (the first page of the JVM: its start parameters are the
 * client's), and the reload timer (last: it keeps loading new pages).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ElementJobsStartTest
{
    static void clickSend(Page page) throws Exception
    {
        AbstractButton send = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        onEdt(() ->
        {
            click(send);
            return null;
        });
    }

    @Test
    @Order(1)
    public void sizeMonitorAndSystemPropertiesGoWithTheNextCall() throws Exception
    {
        Page page = openPage("ej_values", "ejparam=v1");
        // the property reader registers its list a little later, after creation
        Thread.sleep(500);
        clickSend(page);
        String log = serverlog(page, "send.action=");
        assertTrue(log.contains("st=123;45"), log);
        // with categories: the name of the matching range, "null" where none matches
        assertTrue(log.contains("stc=large;null"), log);
        assertTrue(log.matches("(?s).*cm=roundtrip:\\d+;uiupdate:\\d+;maxmemory:\\d+;freememory:\\d+;totalmemory:\\d+.*"), log);
        assertTrue(log.contains("spr=") && log.contains("java.version,") && log.contains("cc.clientparameter.ejparam,v1"), log);

        // next call: the monitor again, the unchanged size and the property list not again
        String first = log;
        clickSend(page);
        log = waitFor(() -> !serverlog(page).equals(first) && serverlog(page).contains("send.action=") ? serverlog(page) : null);
        assertTrue(log.contains("cm=roundtrip:") && !log.contains("st=") && !log.contains("spr="), log);
    }

    @Test
    @Order(2)
    public void reloadTimerLoadsThePageAgain() throws Exception
    {
        Page page = openPage("ej_reload");
        // the reload builds a new page in the same browser
        waitFor(() ->
        {
            for (Page other : Page.getPageInstances())
                if (other != page && other.getPageBrowser() == page.getPageBrowser() && other.getPageRoot() != null)
                    return true;
            return false;
        });
    }
}
