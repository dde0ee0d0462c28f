package org.daltenia.client.page;

import org.daltenia.client.util.valuemgmt.CCDimension;

/**
 * The browser that shows a page: messages, errors, reload and closing of the client.
 */
public interface IPageBrowser
{
    /**
     * Notified before the client closes.
     */
    public interface IClientCloseListener
    {
        public void reactOnClosing();
    }

    /**
     * Notified after the client was closed (class configured by name, see PageBrowser).
     */
    public interface IClientExitListener
    {
        public void reactOnClientClosed(PageBrowser pageBrowser);
    }

    public void closeClient();

    public void registerClientCloseListener(IClientCloseListener listener);

    public void deregisterClientCloseListener(IClientCloseListener listener);

    public CCDimension getPageBrowserSize();

    /**
     * @param messageType type of the message (e.g. 1 error, 2 information)
     */
    public void outputMessage(String message, int messageType);

    /**
     * @param progress progress in percent
     */
    public void outputMessage(String message, int messageType, int progress);

    public void outputThrowable(Throwable t);

    public void reapplyClientParametersAndReloadHeaderURL(boolean keepSession);

    public void reloadCurrentURL();

    public void reloadCurrentURL(boolean keepSession);
}
