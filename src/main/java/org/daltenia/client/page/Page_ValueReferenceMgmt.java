package org.daltenia.client.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;

/**
 * Client side value references: elements with the same "clientvaluereference" share their value.
 * A value that one element registers as changed is assigned to all other elements of the
 * reference.
 */
public class Page_ValueReferenceMgmt
{
    Map<String, List<PageElement>> m_references = new HashMap<String, List<PageElement>>();

    /**
     * true while a value is distributed, so that the receiving elements do not distribute again
     */
    boolean m_distributing = false;

    public void addValueReference(String reference, PageElement pe)
    {
        List<PageElement> elements = m_references.get(reference);
        if (elements == null)
        {
            elements = new ArrayList<PageElement>();
            m_references.put(reference, elements);
        }
        if (!elements.contains(pe))
            elements.add(pe);
    }

    public void removeValueReference(String reference, PageElement pe)
    {
        List<PageElement> elements = m_references.get(reference);
        if (elements == null)
            return;
        elements.remove(pe);
        if (elements.isEmpty())
            m_references.remove(reference);
    }

    /**
     * Assigns the value to all elements of the reference except the source and applies it.
     */
    public void distributeValueChange(String value, String reference, PageElement source)
    {
        if (m_distributing)
            return;
        List<PageElement> elements = m_references.get(reference);
        if (elements == null)
            return;
        m_distributing = true;
        try
        {
            for (PageElement pe : new ArrayList<PageElement>(elements))
            {
                if (pe == source || pe.isDestroyed())
                    continue;
                try
                {
                    pe.assignElementValue(value);
                    pe.applyComponentDataIC();
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Problem distributing value of reference " + reference + " to " + pe.getId(), t);
                }
            }
        }
        finally
        {
            m_distributing = false;
        }
    }
}
