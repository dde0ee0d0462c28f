package org.daltenia.client.page;

import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;

/**
 * Objects shared by name between the elements of one page (e.g. the button group of radio
 * buttons with the same group name).
 */
public class PageContext
{
    Map<String, Object> m_objects = new HashMap<String, Object>();

    public void bind(String name, ButtonGroup value)
    {
        m_objects.put(name, value);
    }

    /**
     * @return the object bound to the name, null if there is none
     */
    public Object lookup(String name)
    {
        return m_objects.get(name);
    }

    public void remove(String name)
    {
        m_objects.remove(name);
    }
}
