/*
 * Exercises the CC file chooser and the file explorer element against a test folder that holds
 * a.txt and b.txt. folder() writes those files, and shownFiles walks a component tree to collect
 * the names of visible CCFileIcon children. Each test waits until both names appear before it
 * acts. One test checks an icon's tooltip and the selection after a click and a shift-click on the
 * same icon. Another opens the chooser from the upload element's label, adds all files, uploads
 * them and looks for both in the server log.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.daltenia.client.controls.impl.filechooser.CCFileChooser;
import org.daltenia.client.controls.impl.filechooser.CCFileIcon;
import org.daltenia.client.page.Page;
import org.daltenia.client.resources.ClientLiterals;
import org.junit.jupiter.api.Test;

/** The CC file chooser and the CLIENTFILEEXPLORER show the files of a folder; the chooser's choice is uploaded. */
public class IoFileChooserTest
{
    /**
     * Writes the two files again on each call, so every test sees the contents "A" and "B"
     * whatever an earlier test did.
     */
    static File folder() throws Exception
    {
        File dir = new File("target/t7files");
        dir.mkdirs();
        Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "B".getBytes());
        return dir;
    }

    /** Names of the file icons shown inside the component. */
    static Set<String> shownFiles(Component c)
    {
        // The TreeSet drops duplicate names, so one name counts once however many icons show it.
        Set<String> result = new TreeSet<String>();
        // Only icons that are showing count, so a view that is built but not yet visible cannot
        // end the wait early.
        if (c instanceof CCFileIcon && c.isShowing())
            result.add(((CCFileIcon) c).getFile().getName());
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                result.addAll(shownFiles(child));
        return result;
    }

    @Test
    public void explorerShowsTheFilesOfTheStartFolder() throws Exception
    {
        folder();
        Page page = openPage("t7_explorer");
        Component explorer = element(page, "ex").getComponent();
        // The icons are added some time after the page opens, so the check polls until both names
        // are there.
        waitFor(() -> shownFiles(explorer).contains("a.txt") && shownFiles(explorer).contains("b.txt"));
    }

    @Test
    public void fileIconShowsItsNameAndShiftClickOnTheAnchorSelectsOnlyIt() throws Exception
    {
        folder();
        Page page = openPage("t7_explorer");
        Component explorer = element(page, "ex").getComponent();
        waitFor(() -> shownFiles(explorer).contains("a.txt") && shownFiles(explorer).contains("b.txt"));
        CCFileIcon a = onEdt(() -> find(explorer, CCFileIcon.class, icon -> icon.getFile().getName().equals("a.txt")));
        CCFileIcon b = onEdt(() -> find(explorer, CCFileIcon.class, icon -> icon.getFile().getName().equals("b.txt")));
        assertEquals("a.txt", onEdt(() -> find(a, JLabel.class).getToolTipText()));
        onEdt(() ->
        {
            click(a);
            // A shift-click on the icon that was just clicked spans a range from the anchor to
            // itself, so only that icon should stay selected.
            a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertTrue(onEdt(() -> a.getSelected()));
        assertFalse(onEdt(() -> b.getSelected()));
    }

    @Test
    public void ccFileChooserShowsTheFolderAndUploadsTheChosenFiles() throws Exception
    {
        File dir = folder();
        Page page = openPage("t7_explorer");
        JLabel icon = onEdt(() -> find(element(page, "upc").getComponent(), JLabel.class));
        onEdt(() ->
        {
            click(icon);
            return null;
        });
        // The chooser opens in a window of its own, so all showing windows are searched until one
        // contains a CCFileChooser.
        CCFileChooser chooser = waitFor(() ->
        {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, CCFileChooser.class) != null)
                    return find(w, CCFileChooser.class);
            return null;
        });
        waitFor(() -> shownFiles(chooser).contains("a.txt") && shownFiles(chooser).contains("b.txt"));
        onEdt(() ->
        {
            // Buttons are found by their literal text from ClientLiterals, so the lookup follows
            // whatever language the literals give.
            button(chooser, ClientLiterals.getLit("fch_addall")).doClick();
            return null;
        });
        AbstractButton upload = onEdt(() -> button(chooser, ClientLiterals.getLit("fch_upload")));
        // Upload is not assumed to be enabled right after the add-all click, so the test waits for
        // it before clicking.
        waitFor(() -> upload.isEnabled());
        onEdt(() ->
        {
            upload.doClick();
            return null;
        });
        String a = new File(dir, "a.txt").getAbsolutePath(), b = new File(dir, "b.txt").getAbsolutePath();
        String log = serverlog(page, "upc.action=upload(");
        // Each file is sent as its content in hex, then its path: "A" is 41 and "B" is 42. Both
        // orders are accepted because the chooser's order is not checked.
        assertTrue(log.contains("upc.action=upload(41," + a + ",42," + b + ")") || log.contains("upc.action=upload(42," + b + ",41," + a + ")"), log);
    }
}
