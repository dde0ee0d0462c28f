/*
 * Tests the autocomplete round trip against a CommServer that serves a temporary directory holding
 * the page XML and a proposals CSV. The test opens the page, types into the combo's editor and
 * then checks both the popup items and the server's request log. Swing access goes through onEdt,
 * and waitFor polls between steps, so the key event is sent only once the editor is laid out and
 * focused.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.daltenia.client.comm.http.CommServer;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Typing into an AUTOCOMPLETE asks its valuesurl (in the session) for proposals and shows the matching ones in the popup. */
public class CommAutoCompleteTest
{
    @TempDir
    Path m_dir;

    @Test
    public void typedTextShowsMatchingProposals() throws Exception
    {
        // Both files go into the directory that is handed to the server below, so they are in
        // place before the server is created.
        Files.copy(Paths.get("src/test/pages/comm_autocomplete.xml"), m_dir.resolve("comm_autocomplete.xml"));
        Files.copy(Paths.get("stubs/pages/countries.proposals.csv"), m_dir.resolve("countries.proposals.csv"));
        CommServer server = new CommServer(m_dir.toFile(), m_dir.toFile());
        try
        {
            Page page = openPageAt(server.url(), "/demo/faces/comm_autocomplete.jsp");
            JComboBox<?> combo = onEdt(() -> find(element(page, "ac").getComponent(), JComboBox.class));
            JTextComponent editor = onEdt(() -> (JTextComponent) combo.getEditor().getEditorComponent());
            // The editor must be on screen with a real width before focus and a key event can
            // reach it.
            waitFor(() -> editor.isShowing() && editor.getWidth() > 0);
            focus(editor);
            onEdt(() ->
            {
                // The whole text is set at once, and only a KEY_RELEASED for the last letter is
                // dispatched, so the lookup sees "an" rather than one character at a time.
                editor.setText("an");
                editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_N, 'n'));
                return null;
            });
            waitFor(() -> combo.isPopupVisible());
            StringBuilder items = new StringBuilder();
            onEdt(() ->
            {
                for (int i = 0; i < combo.getItemCount(); i++)
                    items.append(combo.getItemAt(i)).append(";");
                return null;
            });
            // Each item is followed by a semicolon and kept in popup order, so both the set of
            // proposals and their order must match.
            assertEquals("Canada;Germany;France;Japan;Netherlands;", items.toString());
            // Exactly one request may go to the session-bound autocomplete URL, so the typing must
            // not cause repeated lookups; the full request log serves as the failure message.
            assertEquals(1, server.requests("/demo/countries.ccautocomplete;jsessionid=").size(), server.m_requests.toString());
            assertTrue(server.requests("?SEARCHSTRING=an").size() == 1, server.m_requests.toString());
        }
        finally
        {
            server.stop();
        }
    }
}
