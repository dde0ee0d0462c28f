package org.daltenia.client.page;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;

/**
 * Flush areas: an element with "flusharea" becomes dirty when data below it changes. When the
 * focus leaves a dirty area the server is called with "flush()" for it; a roundtrip that starts
 * for another reason takes the flush actions of all dirty areas along.
 */
public class Page_FlushArea
{
    Page m_page;

    Set<PageElement> m_dirtyFlushAreas = new LinkedHashSet<PageElement>();

    public Page_FlushArea(Page page)
    {
        m_page = page;
    }

    public void registerDirtyFlushArea(PageElement area)
    {
        m_dirtyFlushAreas.add(area);
    }

    public void unregisterDirtyFlushArea(PageElement area)
    {
        m_dirtyFlushAreas.remove(area);
    }

    /**
     * Flushes the dirty areas that the focused element is not part of.
     */
    public void processFocusGained(PageElement focusedElement)
    {
        for (PageElement area : new ArrayList<PageElement>(m_dirtyFlushAreas))
        {
            if (checkIfInsideArea(focusedElement, area))
                continue;
            m_dirtyFlushAreas.remove(area);
            if (area.isDestroyed())
                continue;
            CLog.L.log(CLog.LL_INF, "Focus left flush area " + area.getId() + " - flushing");
            m_page.callServerWhenPossible(area, area.getId() + ".action", "flush", null);
        }
    }

    /**
     * Adds the flush actions of all dirty areas to the request that is just being built.
     */
    public void sendFlushActions()
    {
        for (PageElement area : new ArrayList<PageElement>(m_dirtyFlushAreas))
        {
            if (area.isDestroyed())
                continue;
            String key = area.getId() + ".action";
            if (!m_page.getDirtyList().containsKey(key))
                m_page.callServerWithNextRoundTrip(key, "flush");
        }
        m_dirtyFlushAreas.clear();
    }

    private boolean checkIfInsideArea(PageElement pe, PageElement area)
    {
        PageElement current = pe;
        while (current != null)
        {
            if (current == area)
                return true;
            current = current.getParent();
        }
        return false;
    }
}
