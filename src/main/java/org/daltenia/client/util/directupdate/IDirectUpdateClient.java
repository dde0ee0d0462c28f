package org.daltenia.client.util.directupdate;

/**
 * Applies one attribute update pushed by the server to the element with the given id.
 */
public interface IDirectUpdateClient
{
    /**
     * @param id element id
     * @param attributeName attribute name, e.g. "text" (applied via setText)
     * @param encodedValue value as URL-encoded UTF-8 text
     */
    public void update(String id, String attributeName, String encodedValue);
}
