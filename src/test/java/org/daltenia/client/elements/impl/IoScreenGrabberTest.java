package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JButton;

import org.daltenia.client.controls.impl.ImageCutter;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** SCREENGRABBER sends the image of its parent's component (a PNG) to the server when triggered. */
public class IoScreenGrabberTest
{
    @Test
    public void triggeredGrabSendsThePngOfTheRow() throws Exception
    {
        Page page = openPage("t7_grab");
        String log = serverlog(page, "sg.action=sendImage(");
        assertTrue(log.contains("sg.action=sendImage(89504E470D0A1A0A"), log);
    }

    @Test
    public void grabViaDialogOnPageLoadSendsThePngOnOk() throws Exception
    {
        Page page = openPage("t7_grabdialog");
        // the cutter dialog opens although no element caused the call; its first button is OK
        ImageCutter cutter = InpTestSupport.showing(ImageCutter.class, c -> true);
        onEdt(() ->
        {
            find(cutter, JButton.class).doClick();
            return null;
        });
        String log = serverlog(page, "sg.action=sendImage(");
        assertTrue(log.contains("sg.action=sendImage(89504E470D0A1A0A"), log);
    }
}
