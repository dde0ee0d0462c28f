/*
 * Blocks and releases page interaction through the page's blocking glass panes, driven by a
 * server-set boolean; the element has no visible component of its own. setBlocked raises the
 * change flag only when the decoded value differs. applyComponentData applies the change once, and
 * destroyElement releases the block if the element still holds it.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Blocker
 * 
 */
public class BLOCKERElement extends PageElement
{
    //
    // VALUES
    //
    boolean m_blocked = false;
    
    //
    // VARIABLES
    //
    boolean m_changeBlocked = false;
    
    public void setBlocked(String blocked)
    {
        boolean bValue = ValueManager.decodeBoolean(blocked, false);
        // An unchanged value, e.g. "true" twice, raises no flag, so the page is not blocked a
        // second time.
        if ( bValue == m_blocked )
        {
            return;
        }
        m_blocked = bValue;
        m_changeBlocked = true;
    }

    
    public String getBlocked()
    {
        return "" + m_blocked;
    }
    
    @Override
    public void createComponent()
    {        
    }
    
    @Override
    public Component getComponent()
    {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
    }
    
    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if ( m_changeBlocked )
        {
            m_changeBlocked = false;
            if ( m_blocked )
            {
                CLog.L.log(CLog.LL_INF, "Blocking screen...");
                getPage().blockBlockingGlassPanesOnlyUI(true);
            }
            else
            {
                CLog.L.log(CLog.LL_INF, "Blocking screen finished...");
                getPage().blockBlockingGlassPanesOnlyUI(false);
            }
        }
    }
    
    @Override
    public void destroyElement()
    {
        // Goes by m_blocked even if that state was never applied, so the page is never left
        // blocked by an element that is going away.
        if ( m_blocked )
        {
            getPage().blockBlockingGlassPanesOnlyUI(false);
        }
        super.destroyElement();
    }
}
