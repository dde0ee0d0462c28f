/*
 * Runs TestNagle once with the JDK communicator ("false") and once with Apache HttpClient ("true")
 * against a CommServer that serves the copied comm_session.xml. Standard output is captured so the
 * printed timing lines can be counted. The server records each request, so each loop pass clears
 * that record first and then checks the body size, cchs length and user agent of all 20 requests.
 * Standard output and the static DataTransfer.s_applyNoDelayToSocket flag are restored in finally,
 * because both outlive the test in this VM.
 */
package org.daltenia.client.util.uitest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.comm.http.CommServer;
import org.daltenia.client.comm.http.DataTransfer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TestNagle posts 20 times to a page of the stand-in and prints the timings, with either communicator. */
public class CommTestNagleTest
{
    @TempDir
    Path m_dir;

    @Test
    public void printsTwentyTimingsWithBothCommunicators() throws Exception
    {
        Files.copy(Paths.get("src/test/pages/comm_session.xml"), m_dir.resolve("comm_session.xml"));
        CommServer server = new CommServer(m_dir.toFile(), m_dir.toFile());
        PrintStream out = System.out;
        try
        {
            for (String apache : new String[] { "false", "true" })
            {
                server.m_requests.clear();
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                System.setOut(new PrintStream(printed, true, "UTF-8"));
                TestNagle.main(new String[] { server.url() + "/demo/faces/comm_session.jsp", "1000", "100000", apache });
                System.setOut(out);
                List<String> timings = new ArrayList<String>();
                // Only lines naming this run's sizes and flag are counted, such as "Duration: 12 -
                // 100000/1000/true >> 34"; all other output is ignored.
                for (String line : printed.toString("UTF-8").split("\n"))
                    if (line.matches("Duration: \\d+ - 100000/1000/" + apache + " >> \\d+"))
                        timings.add(line);
                assertEquals(20, timings.size(), printed.toString("UTF-8"));
                assertFalse(timings.get(0).endsWith(">> 0"), timings.get(0));
                assertEquals(20, server.m_requests.size());
                for (CommServer.Req req : server.m_requests)
                {
                    // Each body is 3 characters longer than the 100000 passed as an argument.
                    assertEquals(100003, req.body.length());
                    assertEquals(1000, req.cchs.length());
                    assertTrue(req.userAgent.startsWith(apache.equals("true") ? "Apache-HttpClient" : "Java"), req.userAgent);
                }
            }
        }
        finally
        {
            System.setOut(out);
            DataTransfer.s_applyNoDelayToSocket = false;
            server.stop();
        }
    }
}
