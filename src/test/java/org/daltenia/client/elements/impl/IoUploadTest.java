/*
 * Drives the upload elements of the t7 pages the way a user would: a click on the field's icon,
 * the button or the link opens a file dialog, choose fills and approves it, and the test reads the
 * server log for the upload call. Each upload call lists every file as its content in hex followed
 * by its absolute path. Files are written to the temp directory before the page opens, and the
 * size and count tests expect a message dialog instead of an upload.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.page.Page;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.junit.jupiter.api.Test;

/** Synchronous uploads: files chosen in the dialog (or preset) reach the server in the upload call; limits refuse. */
public class IoUploadTest
{
    static File file(String name, String content) throws Exception
    {
        // Files.write creates or truncates the file, so each run starts from the given content
        // even after the remove rule deleted the file in an earlier run.
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String hex(String s)
    {
        // The hex form is how the upload call carries a file's bytes; for example the content "1"
        // becomes 31.
        return ValueManager.encodeHexString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the shown file dialog and approves it with the files, as the user's choice. */
    static void choose(File... files) throws Exception
    {
        // Polls all showing windows until one holds a JFileChooser, since the dialog opens
        // asynchronously after the click.
        JFileChooser fc = waitFor(() ->
        {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, JFileChooser.class) != null)
                    return find(w, JFileChooser.class);
            return null;
        });
        onEdt(() ->
        {
            // A chooser without multi-selection gets only the first file, so passing several files
            // to a single-file element silently uploads just one.
            if (fc.isMultiSelectionEnabled())
                fc.setSelectedFiles(files);
            else
                fc.setSelectedFile(files[0]);
            // approveSelection acts like the user pressing the approve button and closes the
            // dialog.
            fc.approveSelection();
            return null;
        });
    }

    /** The files as another program offers them in an X11 drag: the text/uri-list flavour first, the file list last. */
    static Transferable x11Files(File... files) throws Exception
    {
        // A new DataFlavor object per call is enough, because flavours compare by MIME type and
        // representation class.
        DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
        return new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { uriList, DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                // Only the two listed flavours count as supported.
                return Arrays.asList(getTransferDataFlavors()).contains(flavor);
            }

            public Object getTransferData(DataFlavor flavor)
            {
                // The uri-list flavour yields just the first file's URI; every other flavour gets
                // the full list of files.
                if (uriList.equals(flavor))
                    return files[0].toURI().toString();
                return Arrays.asList(files);
            }
        };
    }

    static void clickButton(Page page, String id) throws Exception
    {
        AbstractButton button = onEdt(() -> find(element(page, id).getComponent(), AbstractButton.class));
        // Focusing first lets any focus-lost handling of the previous field run before the click.
        focus(button);
        // later: the click may open a modal dialog
        SwingUtilities.invokeLater(() -> click(button));
    }

    /**
     * The icon label inside the field is what opens the chooser; clicking the text part is not
     * used.
     */
    @Test
    public void twoChosenFilesArriveAndTheFieldReportsTheName() throws Exception
    {
        File a = file("t7_a.txt", "hello");
        File b = file("t7_b.txt", "world");
        Page page = openPage("t7_upload");
        Component field = element(page, "up").getComponent();
        JLabel icon = onEdt(() -> find(field, JLabel.class));
        onEdt(() ->
        {
            click(icon);
            return null;
        });
        choose(a, b);
        String log = serverlog(page, "up.action=upload(");
        // Files appear in the order they were chosen, each as hex content then absolute path.
        assertTrue(log.contains("up.action=upload(" + hex("hello") + "," + a.getAbsolutePath() + "," + hex("world") + "," + b.getAbsolutePath() + ")"), log);
        // the field shows the first file, and that name reaches the server as its value
        assertTrue(log.contains("up=" + a.getAbsolutePath()), log);
        // The text component inside the field holds the shown name.
        JTextComponent text = onEdt(() -> find(field, JTextComponent.class));
        assertEquals(a.getAbsolutePath(), onEdt(() -> text.getText()));
    }

    @Test
    public void uploadButtonAndPresetLinkSendTheirFile() throws Exception
    {
        File c = file("t7_c.txt", "button");
        // Created before the page opens so the preset path already exists when the link is
        // clicked.
        File preset = file("t7_preset.txt", "preset");
        Page page = openPage("t7_upload");
        clickButton(page, "upb");
        choose(c);
        String log = serverlog(page, "upb.action=upload(");
        assertTrue(log.contains("upb.action=upload(" + hex("button") + "," + c.getAbsolutePath() + ")"), log);
        // "darkapproved" with an existing preset file uploads it without a dialog
        Component link = element(page, "upl").getComponent();
        // invokeLater, as in clickButton, keeps the test thread free in case the link opens a
        // dialog.
        SwingUtilities.invokeLater(() -> click(link));
        log = serverlog(page, "upl.action=upload(");
        assertTrue(log.contains("upl.action=upload(" + hex("preset") + "," + preset.getAbsolutePath() + ")"), log);
    }

    @Test
    public void filesOverTheSizeLimitAreRefused() throws Exception
    {
        StringBuilder big = new StringBuilder();
        // 700 ASCII characters give 700 bytes each in UTF-8.
        for (int i = 0; i < 700; i++)
            big.append('x');
        File a = file("t7_big1.txt", big.toString());
        File b = file("t7_big2.txt", big.toString());
        Page page = openPage("t7_upload");
        JLabel icon = onEdt(() -> find(element(page, "up").getComponent(), JLabel.class));
        onEdt(() ->
        {
            click(icon);
            return null;
        });
        choose(a, b);
        // 1400 bytes together exceed maxfilesize 1000: a message, no upload
        JDialog message = waitFor(() ->
        {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && find(w, JOptionPane.class) != null)
                    return (JDialog) w;
            return null;
        });
        // The option pane's message is converted with String.valueOf because getMessage may return
        // a non-string object.
        String text = onEdt(() -> String.valueOf(find(message, JOptionPane.class).getMessage()));
        assertTrue(text.contains("1 kB"), text);
        onEdt(() ->
        {
            // Disposing the message removes the modal dialog so later clicks reach the page.
            message.dispose();
            return null;
        });
        // Sending the page afterwards proves the refused files were not kept for a later upload
        // call.
        clickButton(page, "send");
        String log = serverlog(page, "send.action");
        assertFalse(log.contains("upload("), log);
    }

    @Test
    public void tooManyFilesAreRefusedAndUploadedFilesAreRemovedWhenAsked() throws Exception
    {
        // One byte each, so only the file count rule can refuse them.
        File a = file("t7_r1.txt", "1"), b = file("t7_r2.txt", "2"), c = file("t7_r3.txt", "3");
        Page page = openPage("t7_uploadrules");
        clickButton(page, "ub");
        choose(a, b, c);
        // three files, two allowed: a message, nothing sent, nothing removed
        JDialog message = waitFor(() ->
        {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && find(w, JOptionPane.class) != null)
                    return (JDialog) w;
            return null;
        });
        onEdt(() ->
        {
            message.dispose();
            return null;
        });
        // A refused choice must leave the files on disk, since the remove rule applies only to
        // uploaded files.
        assertTrue(a.exists() && b.exists() && c.exists());
        clickButton(page, "ub");
        choose(a, b);
        // With the two allowed files, 31 and 32 are the hex of the contents "1" and "2".
        String log = serverlog(page, "ub.action=upload(");
        assertTrue(log.contains("ub.action=upload(31," + a.getAbsolutePath() + ",32," + b.getAbsolutePath() + ")"), log);
        // archivedirectory "remove": the uploaded files are gone, the other one stays
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
    }

    @Test
    public void aFileDroppedFromAnotherProgramIsUploaded() throws Exception
    {
        File d = file("t7_drop.txt", "dropped");
        Page page = openPage("t7_upload");
        // the button, and the field whose drop call once took the upload's place in the round trip
        for (String id : new String[] { "upb", "up" })
        {
            // Both components carry a drop target, which the test drives directly instead of a
            // native drag.
            DropTarget target = onEdt(() -> element(page, id).getComponent().getDropTarget());
            // (10, 10) lies inside both components.
            Point p = new Point(10, 10);
            // enter and drop reach the drop target, each with a transferable of its own, as in an X11 drag
            Transferable entered = x11Files(d), dropped = x11Files(d);
            onEdt(() ->
            {
                // Overriding getTransferable supplies the data directly, as no native drag is
                // under way to provide it through the drop target context.
                target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
                {
                    public Transferable getTransferable()
                    {
                        return entered;
                    }
                });
                target.drop(new DropTargetDropEvent(target.getDropTargetContext(), p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
                {
                    public Transferable getTransferable()
                    {
                        return dropped;
                    }
                });
                return null;
            });
            // Each id gets its own upload call carrying the dropped file's hex content and path.
            String log = serverlog(page, id + ".action=upload(");
            assertTrue(log.contains(id + ".action=upload(" + hex("dropped") + "," + d.getAbsolutePath() + ")"), log);
        }
    }
}
