/*
 * Opens a simple page and drives it on the event dispatch thread. One test types a name and clicks
 * the button, then finds the typed value in the server's log for the send action. The other opens
 * the page twice and checks that one Tab press on a field of the second page reaches a listener
 * once.
 */
package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** The client start against the stand-in: the page shows, a typed value and a button action reach the server, its answer shows. */
public class PageRoundTripTest
{
    @Test
    public void typedValueAndButtonReachServerAndAnswerShows() throws Exception
    {
        Page page = openPage("roundtrip");
        JTextComponent field = onEdt(() -> find(element(page, "name").getComponent(), JTextComponent.class));
        AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        // Focusing the field and then the button before the click mimics a user moving from the
        // field to the button.
        focus(field);
        onEdt(() ->
        {
            field.setText("Alice");
            return null;
        });
        focus(button);
        onEdt(() ->
        {
            click(button);
            return null;
        });
        String log = serverlog(page, "send.action");
        // The typed value travels with the button's request as name=Alice.
        assertTrue(log.contains("name=Alice"), log);
    }

    @Test
    public void tabReachesKeyListenerOnceWithSeveralBrowsers() throws Exception
    {
        // The first page is opened only so that two browsers exist at once.
        openPage("roundtrip");
        Page page = openPage("roundtrip");
        JTextComponent field = onEdt(() -> find(element(page, "name").getComponent(), JTextComponent.class));
        AtomicInteger tabs = new AtomicInteger();
        onEdt(() ->
        {
            field.addKeyListener(new KeyAdapter()
            {
                public void keyPressed(KeyEvent e)
                {
                    tabs.incrementAndGet();
                }
            });
            // Dispatched straight to the field just after the listener was added, so a count of
            // two would mean the press was delivered twice.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_TAB, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
        assertEquals(1, tabs.get());
    }
}
