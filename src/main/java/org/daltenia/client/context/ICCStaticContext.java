package org.daltenia.client.context;

/******************************************************************************************
 * Client services for components and for the communication layer, implemented by
 * context.impl.CCStaticContext.
 */
public interface ICCStaticContext
{
    public void invokeLater(Runnable runnable);

    public void overrideBlockedTemporarilyBegin();

    public void overrideBlockedTemporarilyEnd();

    /**
     * Name of the session id in URLs, e.g. "jsessionid" in ";jsessionid=ID".
     */
    public String getJsessionidname();

    /**
     * True if a session timeout reloads the client instead of showing the timeout screen.
     */
    public boolean checkIfToReloadOnSessionTimeout();

    /**
     * Performance info of the last roundtrip, or null.
     */
    public String peekClientPerformanceData();

    /**
     * Asks the user (yes/no) in a modal dialog; true for yes.
     */
    public boolean confirmMessageInPopup(String text, Object baseComponent);

    public byte[] getPageReplayByteContent(String url);

    public String getPageReplayNextResponse(String url);

    /**
     * Page (XML) that is shown instead of an error when a roundtrip fails, or null.
     */
    public String getClientErrorScreen();

    public String getPreferredSAXParserFactoryClassName();

    public void setLastResponeWasClientErrorResponse(boolean value);

    public boolean getLastResponeWasClientErrorResponse();
}
