package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** SCREENGRABBER sends the image of its parent's component (a PNG) to the server when triggered. */
public class IoScreenGrabberTest
{
    @Test
    public void triggeredGrabSendsThePngOfTheRow() throws Exception
    {
        Page page = openPage("t7_grab");
        String log = IoUploadTest.serverlog(page, "sg.action=sendImage(");
        assertTrue(log.contains("sg.action=sendImage(89504E470D0A1A0A"), log);
    }
}
