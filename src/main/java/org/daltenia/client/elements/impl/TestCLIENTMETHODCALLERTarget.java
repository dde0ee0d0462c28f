package org.daltenia.client.elements.impl;

import org.daltenia.client.util.log.CLog;

/**
 * Target for CLIENTMETHODCALLER to try the element out (classname
 * "org.daltenia.client.elements.impl.TestCLIENTMETHODCALLERTarget"): prints and logs each message
 * it receives.
 */
public class TestCLIENTMETHODCALLERTarget implements ICLIENTMETHODCALLERTarget
{
    public void processMessageFromServer(String message)
    {
        System.out.println("###################################################");
        System.out.println("## TestCLIENTMETHODCALLERTarget - MESSAGE");
        System.out.println("## message       - " + message);
        System.out.println("###################################################");
        CLog.L.log(CLog.LL_INF, "Message from server: " + message);
    }
}
