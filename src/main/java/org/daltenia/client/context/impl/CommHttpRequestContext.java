/*
 * Links a request to its page: the URL comes from the page, while reload and error output go to
 * the page's browser. The page is fixed at construction and is used on every call.
 */
package org.daltenia.client.context.impl;

import org.daltenia.client.context.ICommHttpRequestContext;
import org.daltenia.client.page.Page;

/******************************************************************************************
 * Request context of a page
 * 
 */
public class CommHttpRequestContext implements ICommHttpRequestContext
{
    Page m_page;
    public CommHttpRequestContext (Page page)
    {
        m_page = page;
    }
    public String getUrl ()
    {
        return m_page.getUrl();
    }
    public void reloadCurrentURL()
    {
        m_page.getPageBrowser().reloadCurrentURL();
    }
    public void outputThrowable( Throwable t )
    {
        m_page.getPageBrowser().outputThrowable(t);
    }
}
