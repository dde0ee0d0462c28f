package org.daltenia.client.comm.http;

import java.util.LinkedHashMap;
import java.util.Map;

/*****************************************************************************************
 * Parameters of one page request: the URL to post to, the subpage id and the name/value pairs
 * of the request body.
 */
public class RequestParams
{
    String m_url;

    int m_subpageId;

    /**
     * Insertion order is kept, so the body lists the always-parameters first.
     */
    Map<String, String> m_params = new LinkedHashMap<String, String>();

    /**
     * @param alwaysParams parameters sent with every request of the page, may be null
     */
    public RequestParams(String url, int subpageId, Map<String, String> alwaysParams)
    {
        m_url = url;
        m_subpageId = subpageId;
        if (alwaysParams != null)
        {
            m_params.putAll(alwaysParams);
        }
    }

    /**
     * A later value for the same name replaces the earlier one.
     */
    public void addParam(String name, String value)
    {
        m_params.put(name, value);
    }

    public String getUrl()
    {
        return m_url;
    }

    int getSubpageId()
    {
        return m_subpageId;
    }

    Map<String, String> getParams()
    {
        return m_params;
    }
}
