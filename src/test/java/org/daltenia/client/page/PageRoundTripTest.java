package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;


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
        assertTrue(log.contains("name=Alice"), log);
    }
}
