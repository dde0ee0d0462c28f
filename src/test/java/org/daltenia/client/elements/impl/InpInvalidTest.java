package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.daltenia.client.elements.impl.InpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Invalid entries that the elements check themselves are handled as their code says. */
public class InpInvalidTest
{
    @Test
    public void invalidEntriesAreRejectedOrMarked() throws Exception
    {
        Page page = openPage("inp_invalid");
        AbstractButton send = comp(page, "send", AbstractButton.class);
        // formatted field (int): a text outside the format gives a message, the old value comes back
        JTextComponent num = comp(page, "num", JTextComponent.class);
        type(num, "abc");
        SwingUtilities.invokeLater(() -> click(send));
        assertFalse(closeMessage("abc").contains("$regex$"));
        waitFor(() -> "5".equals(num.getText()));
        // field with regex checked on change (regexmode 1): message, the last server text comes back
        JTextComponent zip = comp(page, "zip", JTextComponent.class);
        type(zip, "12");
        SwingUtilities.invokeLater(() -> click(send));
        closeMessage("12");
        waitFor(() -> "12345".equals(zip.getText()));
        // field with regex (default mode): the value is marked as error but still sent
        JTextComponent code = comp(page, "code", JTextComponent.class);
        type(code, "abc");
        assertTrue(onEdt(() -> ((IBgpaint) code).getPostBgpaint()).contains("regexerror()"));
        String log = send(page);
        assertTrue(log.contains("code=abc"), log);
        assertFalse(log.contains("num="), log);
        assertFalse(log.contains("zip="), log);
        run(() -> code.setText("ABC"));
        assertFalse(onEdt(() -> ((IBgpaint) code).getPostBgpaint()).contains("regexerror()"));
    }

    /** Waits for the message dialog naming the value, closes it with its button and returns its text. */
    static String closeMessage(String value) throws Exception
    {
        JDialog dialog = showing(JDialog.class, d -> findShowing(d, JTextArea.class, a -> a.getText().contains("\"" + value + "\"")) != null);
        String text = onEdt(() -> findShowing(dialog, JTextArea.class, a -> true).getText());
        JButton ok = onEdt(() -> findShowing(dialog, JButton.class, b -> b.getText() != null && b.getText().length() > 0));
        run(() -> ok.doClick());
        waitFor(() -> !dialog.isShowing());
        return text;
    }
}
