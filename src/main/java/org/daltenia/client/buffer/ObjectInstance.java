package org.daltenia.client.buffer;

import java.util.HashMap;
import java.util.Map;

/**
 * One instance of an object type in a Buffer, with its attributes (name to value).
 */
public class ObjectInstance
{
    String m_id;

    Map<String, String> m_attributes = new HashMap<String, String>();

    public ObjectInstance(String i_id)
    {
        m_id = i_id;
    }

    public void setAttribute(String i_name, String i_value)
    {
        m_attributes.put(i_name, i_value);
    }
}
