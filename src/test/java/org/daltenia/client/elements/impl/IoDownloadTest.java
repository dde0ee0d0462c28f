/*
 * Checks two ways a download from the server ends up in a local file. In the first, the page's own
 * download is saved to a preset file under the temp directory, and the server log reports that
 * path and the byte count. In the second, the user clicks a download button and picks the target
 * in a file dialog. Each test deletes its target first and compares the saved bytes with CONTENT.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Downloads from the stand-in's static files are saved locally: preset target without dialog, or the chosen one. */
public class IoDownloadTest
{
    static final String CONTENT = "downloaded content\n";

    @Test
    public void triggeredDownloadIsSavedToThePresetFileAndReported() throws Exception
    {
        File target = new File(System.getProperty("java.io.tmpdir"), "t7_dl/saved.txt");
        // Removing a leftover file means the content check below can only pass on a file this run
        // wrote.
        target.delete();
        Page page = openPage("t7_download");
        String log = serverlog(page, "dl.action=downloadfinished(");
        assertEquals(CONTENT, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The finish message carries the absolute path and the length: CONTENT is 19 characters of
        // ASCII, so 19 bytes are expected.
        assertTrue(log.contains("dl.action=downloadfinished(" + target.getAbsolutePath() + "," + CONTENT.length() + ")"), log);
    }

    @Test
    public void downloadButtonSavesToTheChosenFile() throws Exception
    {
        File target = new File(System.getProperty("java.io.tmpdir"), "t7_chosen.txt");
        target.delete();
        Page page = openPage("t7_download");
        AbstractButton button = onEdt(() -> find(element(page, "dlb").getComponent(), AbstractButton.class));
        focus(button);
        // The click is queued rather than run through onEdt, so this thread stays free to pick the
        // file in the dialog the click opens.
        SwingUtilities.invokeLater(() -> click(button));
        IoUploadTest.choose(target);
        // Waiting for the full 19 bytes keeps the read below from catching a file that is still
        // being written.
        waitFor(() -> target.length() == CONTENT.length());
        assertEquals(CONTENT, new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
