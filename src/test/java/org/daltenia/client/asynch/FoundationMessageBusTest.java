/*
 * Checks that a message passed to PageApplet.passMessageToClient reaches a listener registered on
 * the shared message bus, split into its command and parameters. It also checks that the bus
 * carries the heartbeat messages sent by the client's timer.
 */
package org.daltenia.client.asynch;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.daltenia.client.page.PageApplet;
import org.junit.jupiter.api.Test;

/** A message passed into the client as the applet's JavaScript bridge does reaches bus listeners; the client's timer talks on the same bus. */
public class FoundationMessageBusTest
{
    @Test
    public void messageFromPageReachesListenerWithCommandAndParameters() throws Exception
    {
        // A copy-on-write list lets messages be added from other threads while the test streams
        // over it.
        List<Message> received = new CopyOnWriteArrayList<Message>();
        IMessageBusListener listener = received::add;
        MessageBusFactory.getInstance().addMessageBusListener(listener);
        try
        {
            PageApplet applet = onEdt(() -> new PageApplet());
            applet.passMessageToClient("no brackets");
            applet.passMessageToClient("cmd(a,b)");
            // Heartbeat messages are filtered out; the first remaining one must come from
            // "cmd(a,b)", so "no brackets" is expected to deliver nothing.
            Message message = received.stream().filter(m -> !m.getCommand().startsWith("dalteniaHeartbeat")).findFirst().get();
            assertEquals("cmd", message.getCommand());
            assertArrayEquals(new String[] { "a", "b" }, message.getParameters());
            // Waits, up to waitFor's limit, for a heartbeat with that exact command to arrive.
            waitFor(() -> received.stream().anyMatch(m -> m.getCommand().equals("dalteniaHeartbeatSeccond")));
        }
        finally
        {
            // Removed in finally so the listener does not stay on the shared bus when the
            // assertions fail.
            MessageBusFactory.getInstance().removeMessageBusListener(listener);
        }
    }
}
