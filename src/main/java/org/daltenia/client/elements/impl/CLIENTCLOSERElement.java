/*
 * Invisible element that closes the client on request and reports when the client is closing. It
 * registers itself as a close listener at creation and deregisters on destroy. The page browser
 * calls reactOnClosing, which schedules an "invoke" server call. Setting a non-null close trigger
 * makes applyComponentData close the client immediately, or after the configured delay.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.IPageBrowser;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CLIENTCLOSERElement extends PageElement implements IPageBrowser.IClientCloseListener
{
    String m_closeclienttrigger;

    /**
     * Zero or a negative value closes at once; a positive value goes through
     * CCSwingUtil.invokeWithDelay.
     */
    int m_closeclientdelay = 0;

    boolean m_changeCloseclienttrigger = false;
    
    public void setCloseclienttrigger(String value)
    {
        m_closeclienttrigger = value;
        m_changeCloseclienttrigger = true;
    }

    public String getCloseclienttrigger()
    {
        return m_closeclienttrigger;
    }
    
    public void setCloseclientdelay(String value)
    {
        // A value that cannot be decoded falls back to 0, which means close immediately.
        m_closeclientdelay = ValueManager.decodeInt(value, 0);
    }

    public String getCloseclientdelay()
    {
        return m_closeclientdelay + "";
    }

    @Override
    public void createComponent()
    {
        IPageBrowser pageBrowser = getPage().getPageBrowser();
        pageBrowser.registerClientCloseListener(this);
    }

    @Override
    public Component getComponent()
    {
        // No visual component: the element only acts on triggers and closing events.
        return null;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        // Each setter call closes once; a null trigger value only clears the flag.
        if (m_changeCloseclienttrigger)
        {
            m_changeCloseclienttrigger = false;
            if (m_closeclienttrigger != null)
                closeClient();
        }
    }

    @Override
    public void destroyElement()
    {
        getPage().getPageBrowser().deregisterClientCloseListener(this);
        super.destroyElement();
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {

    }

    public void reactOnClosing()
    {
        getPage().callServerWhenPossible(this, getId() + ".action", "invoke", null);
    }
    
    private void closeClient()
    {
    	if (m_closeclientdelay <= 0)
    	{
    		closeClientExecute();
    	}

    	else
    	{
    		CCSwingUtil.invokeWithDelay(new Runnable() {
				public void run() {
					closeClientExecute();
				}}, m_closeclientdelay);
    	}
    }
    
    private void closeClientExecute()
    {
    	getPage().getPageBrowser().closeClient();
    }
}
