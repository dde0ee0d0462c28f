package org.daltenia.client.context;

/******************************************************************************************
 * What a data transfer may ask of the page that started it.
 */
public interface ICommHttpRequestContext
{
    /**
     * URL (server + address) of the page.
     */
    public String getUrl();

    /**
     * Reloads the page, keeping the server session.
     */
    public void reloadCurrentURL();

    /**
     * Shows the throwable to the user.
     */
    public void outputThrowable(Throwable t);
}
