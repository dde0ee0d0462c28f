/*
 * Builds a one-page web app in a temporary directory, opens that page through the client's
 * embedded scheme, and reads the label text back on the event thread.
 */
package org.daltenia.client.comm.http;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client started on "embedded://" shows the page that the in-process Tomcat serves from embeddedwebappdir. */
public class CommEmbeddedTest
{
    @TempDir
    Path m_dir;

    @Test
    public void pageOfTheEmbeddedWebAppShows() throws Exception
    {
        Path webApp = m_dir.resolve("demo");
        Files.createDirectories(webApp.resolve("faces"));
        // The file sits under demo/faces so that the path /demo/faces/comm_embedded.jsp given to
        // openPageAt resolves to it once embeddedwebappdir names the demo directory.
        Files.write(webApp.resolve("faces/comm_embedded.jsp"), ("<form id=\"ccform\" action=\"/demo/faces/comm_embedded.jsp\"><page id=\"p\">"
                + "<row id=\"r1\"><label id=\"l1\" text=\"Served in process\" width=\"200\"/></row></page></form>").getBytes(StandardCharsets.UTF_8));
        Page page = openPageAt("embedded://local", "/demo/faces/comm_embedded.jsp", "embeddedwebappdir=" + webApp);
        assertEquals("Served in process", onEdt(() -> find(element(page, "l1").getComponent(), JLabel.class).getText()));
    }
}
