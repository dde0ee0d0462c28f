package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** ACTIVEX (against the OLE stand-in): a property set by the server's command is read back by the property interest on the next call. */
public class IoActiveXTest
{
    @Test
    public void propertySetByCommandIsSentBackWithTheNextCall() throws Exception
    {
        Page page = openPage("t7_activex");
        ACTIVEXElement element = (ACTIVEXElement) element(page, "ax");
        waitFor(() -> element.m_ACTIVEXIsBuilt);
        IoUploadTest.clickButton(page, "send");
        String log = serverlog(page, "send.action");
        // the control's value comes back as the variant's text
        assertTrue(log.contains("ax.actionbefore=activex(VT_BSTR{42})"), log);
    }
}
