package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import javax.swing.JEditorPane;

import org.daltenia.client.page.Page;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.junit.jupiter.api.Test;

/** SIMPLEHTMLEDITOR and CCFEDIT: text typed into the editor goes back to the server. */
public class IoEditorsTest
{
    /** Types the text right after "Hello" in the editor's document, as keystrokes do. */
    static void type(JEditorPane pane, String text) throws Exception
    {
        onEdt(() ->
        {
            String content = pane.getDocument().getText(0, pane.getDocument().getLength());
            pane.getDocument().insertString(content.indexOf("Hello") + 5, text, null);
            return null;
        });
    }

    @Test
    public void htmlEditorTextReachesTheServerWithTheNextCall() throws Exception
    {
        Page page = openPage("t7_editors");
        JEditorPane pane = onEdt(() -> find(element(page, "ed").getComponent(), JEditorPane.class));
        waitFor(() -> pane.getText().contains("Hello"));
        type(pane, " World");
        IoUploadTest.clickButton(page, "send");
        String log = serverlog(page, "send.action");
        assertTrue(log.contains("ed=<html>"), log);
        assertTrue(log.contains("Hello World"), log);
    }

    @Test
    public void ccfEditorDocumentIsTransferredOnTheServersCommand() throws Exception
    {
        Page page = openPage("t7_editors");
        CCFEDITElement element = (CCFEDITElement) element(page, "cf");
        JEditorPane pane = onEdt(() -> find(element.getComponent(), JEditorPane.class));
        waitFor(() -> pane.getDocument().getLength() > 0 && pane.getDocument().getText(0, pane.getDocument().getLength()).contains("Hello"));
        type(pane, " World");
        // the application's server side sets the command trigger (as with a button's action)
        onEdt(() ->
        {
            page.callServer(element, "cf.ccfcommandtrigger", "1");
            return null;
        });
        String log = serverlog(page, "cf.action=ccfedittransfer()");
        assertTrue(log.contains("cf=7B5C72746631"), log);
        // the server keeps what it received and sends it back: the whole document
        String rtf = new String(ValueManager.decodeHexString(onEdt(() -> element.m_ccfdata)), StandardCharsets.UTF_8);
        assertTrue(rtf.startsWith("{\\rtf1") && rtf.contains("Hello") && rtf.contains("World"), rtf);
        // CCFEDIT also writes the data to "c:\\temp\\burk3.rtf", on Linux a file of that name in the working directory
        new java.io.File("c:\\temp\\burk3.rtf").delete();
    }
}
