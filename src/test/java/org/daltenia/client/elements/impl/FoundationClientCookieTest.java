/*
 * Checks that a client cookie survives between pages. The stored cookie file is deleted, a page
 * that sets the cookie is opened and sent, and the file's content is checked. A second page, which
 * does not receive the value from the server, must then report the same value. The finally block
 * deletes the file again so later runs start without it.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;

import org.daltenia.client.page.Page;
import org.daltenia.client.util.file.FileUtil;
import org.junit.jupiter.api.Test;

/** CLIENTCOOKIE: a value sent by the server is stored on the client and reported back, also to a later client without the value. */
public class FoundationClientCookieTest
{
    @Test
    public void storedCookieIsSentBackByALaterClient() throws Exception
    {
        File file = new File(FileUtil.getClientTempDirectory() + "/daltenia/cookies/fndcookie");
        file.delete();
        try
        {
            String log = clickSend(openPage("fnd_cookieset"));
            assertTrue(log.startsWith("ck=hello, world, send.action="), log);
            // The file holds the raw value with its comma and space, encoded as UTF-8.
            assertEquals("hello, world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            log = clickSend(openPage("fnd_cookieget"));
            assertTrue(log.startsWith("ck=hello, world, send.action="), log);
        }
        finally
        {
            file.delete();
        }
    }

    /**
     * Moves focus to send, clicks it on the event thread, and returns the server log once it holds
     * send.action, so callers can check which values came along.
     */
    static String clickSend(Page page) throws Exception
    {
        AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        focus(button);
        onEdt(() ->
        {
            click(button);
            return null;
        });
        return serverlog(page, "send.action");
    }
}
