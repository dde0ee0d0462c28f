package org.daltenia.client.buffer;

/**
 * Root of the type/instance tree that BufferParser fills from XML.
 */
public class Buffer extends ObjectType
{
    public Buffer()
    {
        super(null);
    }
}
