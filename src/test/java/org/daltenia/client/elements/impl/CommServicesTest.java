/*
 * Tests two elements that contact server URLs other than the page itself. Each test gets a fresh
 * CommServer on its own temporary directory, started before and stopped after every test. The
 * upload test writes its own page XML that points at a generated file, then checks the finish
 * action, the bytes that arrived and the number of upload requests. The sender test checks the
 * hex-encoded answer reported back and the single echo request with its body.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;


import org.daltenia.client.comm.http.CommServer;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Elements that talk to URLs of the server besides the page: asynchronous upload and CLIENTHTTPSENDER. */
public class CommServicesTest
{
    @TempDir
    Path m_dir;

    /**
     * Assigned anew by startServer for each test; its m_requests list is used as the failure
     * message in the assertions.
     */
    CommServer m_server;

    @BeforeEach
    void startServer() throws Exception
    {
        m_server = new CommServer(m_dir.toFile(), m_dir.toFile());
    }

    @AfterEach
    void stopServer()
    {
        m_server.stop();
    }

    @Test
    public void asynchronousUploadDeliversFileAndReportsFinish() throws Exception
    {
        // 1234 bytes of (byte)(i * 7), wrapping past 255, so the content is not uniform and a
        // shifted or truncated copy fails the array comparison.
        byte[] content = new byte[1234];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i * 7);
        // nanoTime makes the name unique, because the uploaded copy lands in a shared directory
        // under java.io.tmpdir rather than in m_dir.
        String name = "comm_upload_" + System.nanoTime() + ".bin";
        Path file = m_dir.resolve(name);
        Files.write(file, content);
        // The page is built inline so the absolute path of the generated file can go into its
        // filename attribute.
        Files.write(m_dir.resolve("comm_upload.xml"), ("<page id=\"p\"><row id=\"r1\"><label id=\"serverlog\" text=\"\" width=\"400\"/></row>"
                + "<fileuploadasynchronous id=\"up\" asynchronousuploadurl=\"files.ccupload\" localfilemode=\"darkapproved\" filename=\"" + file
                + "\" trigger=\"1\"/></page>").getBytes(StandardCharsets.UTF_8));
        Page page = openPageAt(m_server.url(), "/demo/faces/comm_upload.jsp");
        String log = serverlog(page, "up.action");
        assertEquals("up.action=uploadasynchronousfinished()", log);
        // The arrived file lies outside the per-test directory, so the finally block below deletes
        // it.
        File arrived = new File(new File(System.getProperty("java.io.tmpdir"), "standin-uploads"), name);
        try
        {
            assertArrayEquals(content, Files.readAllBytes(arrived.toPath()));
            // the page update that answers the finish does not start the upload again
            Thread.sleep(500);
            assertEquals(1, m_server.requests("/demo/files.ccupload;jsessionid=").size(), m_server.m_requests.toString());
        }
        finally
        {
            arrived.delete();
        }
    }

    @Test
    public void httpSenderPassesTheAnswerOfItsUrlToTheServer() throws Exception
    {
        Files.copy(Paths.get("src/test/pages/comm_sender.xml"), m_dir.resolve("comm_sender.xml"));
        Page page = openPageAt(m_server.url(), "/demo/faces/comm_sender.jsp");
        String log = serverlog(page, "sender.action");
        // The expected value is the lowercase hex of "hello=echo", which is 68656c6c6f3d6563686f;
        // the log is lowercased too, so the letter case of the client's hex makes no difference.
        StringBuilder hex = new StringBuilder();
        for (byte b : "hello=echo".getBytes(StandardCharsets.UTF_8))
            hex.append(String.format("%02x", b));
        assertEquals("sender.action=clienthttpsend(true," + hex + ")", log.toLowerCase());
        // the page update that answers the callback does not send again
        Thread.sleep(500);
        assertEquals(1, m_server.requests("/demo/x.ccecho").size(), m_server.m_requests.toString());
        // The single echo request must carry exactly the text that came back in the callback as
        // its body.
        assertEquals("hello=echo", m_server.requests("/demo/x.ccecho").get(0).body);
    }

}
