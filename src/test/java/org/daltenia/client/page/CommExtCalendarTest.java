/*
 * Serves a page and a file of day data from a temporary directory through a local HTTP server,
 * then checks that a calendar fetches that data with a single request. The data must show on the
 * day labels as tooltips and enabled state. Both files are copied before the server starts, and
 * the server is stopped in finally even when an assertion fails.
 */
package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JLabel;

import org.daltenia.client.comm.http.CommServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A CALENDAR with extcalendarid shows the server's day information (info.ccextcalendar) for its month. */
public class CommExtCalendarTest
{
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path m_dir;

    @Test
    public void dayInformationOfTheServerShows() throws Exception
    {
        Files.copy(Paths.get("src/test/pages/comm_extcalendar.xml"), m_dir.resolve("comm_extcalendar.xml"));
        Files.copy(Paths.get("stubs/pages/extcalendar.csv"), m_dir.resolve("extcalendar.csv"));
        // The same directory is passed for both constructor arguments.
        CommServer server = new CommServer(m_dir.toFile(), m_dir.toFile());
        try
        {
            Page page = openPageAt(server.url(), "/demo/faces/comm_extcalendar.jsp");
            // Waits until the label for day 24 exists; after that the labels for the other days
            // are read directly.
            JLabel eve = waitFor(() -> day(element(page, "cal").getComponent(), "24"));
            JLabel christmas = onEdt(() -> day(element(page, "cal").getComponent(), "25"));
            JLabel plain = onEdt(() -> day(element(page, "cal").getComponent(), "23"));
            assertEquals("Christmas Eve", eve.getToolTipText());
            assertTrue(eve.isEnabled());
            assertEquals("Christmas Day", christmas.getToolTipText());
            assertFalse(christmas.isEnabled());
            // A day without an entry gets no tooltip at all.
            assertNull(plain.getToolTipText());
            List<CommServer.Req> requests = server.requests(".ccextcalendar");
            // Exactly one request for day data shows the month was fetched once, not once per day.
            assertEquals(1, requests.size(), requests.toString());
            // The session id travels in the path, while the calendar id and the date travel as
            // query parameters.
            assertTrue(requests.get(0).path.startsWith("/demo/info.ccextcalendar;jsessionid="), requests.get(0).path);
            assertTrue(requests.get(0).path.contains("?CALENDARID=holidays&DATE="), requests.get(0).path);
        }
        finally
        {
            server.stop();
        }
    }

    /** The first day label with the text. */
    static JLabel day(Component c, String text)
    {
        // Matches on the exact text, so "24" does not match "4", and returns the first matching
        // label in component order.
        return find(c, JLabel.class, label -> text.equals(label.getText()));
    }
}
