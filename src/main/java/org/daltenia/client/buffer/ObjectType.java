package org.daltenia.client.buffer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A type in a Buffer: holds its sub types and its instances, each by id. Creating an id that
 * exists again replaces the earlier entry.
 */
public class ObjectType
{
    String m_id;

    Map<String, ObjectType> m_subTypes = new LinkedHashMap<String, ObjectType>();

    Map<String, ObjectInstance> m_instances = new LinkedHashMap<String, ObjectInstance>();

    public ObjectType(String i_id)
    {
        m_id = i_id;
    }

    public ObjectType createNewSubType(String i_id)
    {
        ObjectType result = new ObjectType(i_id);
        m_subTypes.put(i_id, result);
        return result;
    }

    public ObjectInstance createNewInstance(String i_id)
    {
        ObjectInstance result = new ObjectInstance(i_id);
        m_instances.put(i_id, result);
        return result;
    }
}
