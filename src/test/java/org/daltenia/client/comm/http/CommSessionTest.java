/*
 * Drives a page through two button round trips against a CommServer and checks the logged /faces/
 * requests. The first request is the initial call without jsessionid, and the later ones share one
 * jsessionid path and echo the check id from the first answer. The server is then restarted with
 * no sessions and the button clicked again. The test waits for a page holding a reload element,
 * checks its label, and checks that the last request asked for sessiontimeout.jsp.
 */
package org.daltenia.client.comm.http;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Page round trips keep the server session (jsessionid, ccsessioncheckid); a restarted server shows the timeout page. */
public class CommSessionTest
{
    @TempDir
    Path m_dir;

    @Test
    public void roundTripsKeepSessionAndRestartedServerShowsTimeoutPage() throws Exception
    {
        Files.copy(Paths.get("src/test/pages/comm_session.xml"), m_dir.resolve("comm_session.xml"));
        Files.copy(Paths.get("stubs/pages/sessiontimeout.xml"), m_dir.resolve("sessiontimeout.xml"));
        CommServer server = new CommServer(m_dir.toFile(), m_dir.toFile());
        try
        {
            Page page = openPageAt(server.url(), "/demo/faces/comm_session.jsp");
            // The opening request counts as the first /faces/ request, so the two clicks must
            // produce the 2nd and 3rd.
            send(page, server, 2);
            send(page, server, 3);
            List<CommServer.Req> requests = server.requests("/faces/");
            assertEquals(3, requests.size(), requests.toString());
            CommServer.Req first = requests.get(0), second = requests.get(1), third = requests.get(2);
            assertEquals("/demo/faces/comm_session.jsp", first.path);
            assertTrue(first.body.contains("cc_initialCall=true"), first.body);
            String sessionPath = second.path;
            assertTrue(sessionPath.startsWith("/demo/faces/comm_session.jsp;jsessionid="), sessionPath);
            assertEquals(sessionPath, third.path);
            assertNotNull(first.responseCheckId);
            // The check id from the first answer must come back in both later requests, and the
            // server must answer the third with the same id.
            assertEquals(first.responseCheckId, second.checkId);
            assertEquals(first.responseCheckId, third.checkId);
            assertEquals(first.responseCheckId, third.responseCheckId);

            // The fresh server handler knows none of the earlier sessions, so the next request's
            // jsessionid and check id match nothing it holds.
            server.restart();
            AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
            onEdt(() ->
            {
                click(button);
                return null;
            });
            // The timeout page is a separate Page instance, found as the one whose root contains
            // an element with id reload.
            Page timeoutPage = waitFor(() ->
            {
                for (Page p : Page.getPageInstances())
                    if (p.getPageRoot() != null && p.getPageRoot().findPageElementById("reload") != null)
                        return p;
                return null;
            });
            String text = onEdt(() -> find(element(timeoutPage, "l1").getComponent(), JLabel.class).getText());
            assertEquals("The session has timed out.", text);
            assertEquals("/demo/faces/sessiontimeout.jsp", server.m_requests.get(server.m_requests.size() - 1).path);
        }
        finally
        {
            server.stop();
        }
    }

    /** Clicks the button and waits until the server has the n-th page request and its answer shows. */
    static void send(Page page, CommServer server, int n) throws Exception
    {
        AbstractButton button = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        // The click is posted only after the button is showing with a non-zero width.
        waitFor(() -> button.isShowing() && button.getWidth() > 0);
        onEdt(() ->
        {
            click(button);
            return null;
        });
        // Completion is detected by counting server requests, not by inspecting the page.
        waitFor(() -> server.requests("/faces/").size() == n);
        serverlog(page, "send.action");
    }
}
