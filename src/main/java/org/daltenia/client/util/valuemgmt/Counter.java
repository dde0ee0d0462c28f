package org.daltenia.client.util.valuemgmt;

/**
 * Mutable counter that is passed through recursive calls, e.g. to count the components in which
 * a searched text is highlighted.
 */
public class Counter
{
    int m_count = 0;

    public void incremnent()
    {
        m_count++;
    }
}
