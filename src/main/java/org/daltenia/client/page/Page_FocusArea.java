package org.daltenia.client.page;

/**
 * Focus areas: elements with "focussensitive" tell the server when the focus enters them. The
 * server is only told when the focus moves into another area than the last one.
 */
public class Page_FocusArea
{
    Page m_page;

    String m_currentAreaId = null;

    public Page_FocusArea(Page page)
    {
        m_page = page;
    }

    /**
     * @param id id of the focus sensitive element that the focus moved into
     * @return true if this is another area than before, i.e. the server is to be notified
     */
    public boolean processFocusIn(String id)
    {
        if (id == null || id.equals(m_currentAreaId))
            return false;
        m_currentAreaId = id;
        return true;
    }
}
