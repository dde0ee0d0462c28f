/*
 * Checks that a value pushed by the server reaches a page that is already open. The test opens the
 * page from a CommServer, waits until the client's ccdirectupdate request appears in the log, and
 * then calls the queue URL to set the label's text. It finishes by polling until the label no
 * longer shows its initial text.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JLabel;

import org.daltenia.client.comm.http.CommServer;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CLIENTDIRECTUPDATE: an update the server pushes into the session's open ccdirectupdate request changes a label. */
public class CommDirectUpdateTest
{
    @TempDir
    Path m_dir;

    @Test
    public void updatePushedByServerChangesLabel() throws Exception
    {
        Files.copy(Paths.get("src/test/pages/comm_directupdate.xml"), m_dir.resolve("comm_directupdate.xml"));
        CommServer server = new CommServer(m_dir.toFile(), m_dir.toFile());
        try
        {
            Page page = openPageAt(server.url(), "/demo/faces/comm_directupdate.jsp");
            JLabel label = onEdt(() -> find(element(page, "commmsg").getComponent(), JLabel.class));
            assertEquals("Waiting", onEdt(() -> label.getText()));
            // The queue is called only after the client's request has been seen, because its
            // answer below must report exactly one session.
            waitFor(() -> server.requests("ccdirectupdate.ccdirectupdate;jsessionid=").size() > 0);
            // The value is URL-encoded: %26 is "&" and + is a space, so the label must end up as
            // "Pushed & shown".
            try (InputStream in = new URL(server.url() + "/demo/q.ccdirectupdatequeue?id=commmsg&attribute=text&value=Pushed+%26+shown").openStream())
            {
                assertEquals("queued for 1 session(s)", new String(in.readAllBytes(), "UTF-8"));
            }
            // The lambda returns null while the label still reads "Waiting", which keeps waitFor
            // polling; after that it returns the new text for the comparison.
            assertEquals("Pushed & shown", waitFor(() -> "Waiting".equals(label.getText()) ? null : label.getText()));
            assertTrue(server.requests("/demo/ccdirectupdate.ccdirectupdate;jsessionid=").size() > 0, server.m_requests.toString());
        }
        finally
        {
            server.stop();
        }
    }
}
