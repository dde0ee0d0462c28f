/*
 * Applies attribute updates pushed by the server to page elements by calling their setters through
 * reflection. update only queues the work on the event thread, so it returns before anything has
 * changed. updateInEventThread decodes the value, builds the setter name and applies it to the
 * matching element in every open page. It logs any failure instead of passing it on.
 */
package org.daltenia.client.util.directupdate;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Applies direct updates on the Swing event thread: the element with the id is searched in all
 * pages, the attribute setter is called with the decoded value and the element's data is applied.
 */
public class SwingDirectUpdateClient implements IDirectUpdateClient
{
    public void update(final String id, final String attributeName, final String encodedValue)
    {
        CCSwingUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                updateInEventThread(id, attributeName, encodedValue);
            }
        });
    }

    private void updateInEventThread(String id, String attributeName, String encodedValue)
    {
        try
        {
            String value = encodedValue == null ? null : URLDecoder.decode(encodedValue, "UTF-8");
            // The first character is upper-cased and "set" is put in front, so "text" gives
            // "setText". An empty attribute name throws here and ends in the catch below.
            String methodName = "set" + ValueManager.toUpperCaseId(attributeName.substring(0, 1)) + attributeName.substring(1);
            // copy, since applying data may create or destroy pages
            List<Page> pages = new ArrayList<Page>(Page.getPageInstances());
            boolean found = false;
            for (Page page : pages)
            {
                PageElement root = page.getPageRoot();
                if (root == null)
                    continue;
                // The root is matched by its own id first; other elements are searched below it
                // with findPageElementById.
                PageElement pe = id.equals(root.getId()) ? root : root.findPageElementById(id);
                if (pe == null || pe.isDestroyed())
                    continue;
                found = true;
                // The setter must be public and take one String. If it is missing, the call throws
                // and the pages after this one are not updated. A null encoded value is passed to
                // the setter as null.
                Method m = pe.getClass().getMethod(methodName, String.class);
                m.invoke(pe, new Object[] { value });
                // An id found in several pages is updated and applied in each of them.
                pe.applyComponentDataIC();
            }
            if (!found)
                CLog.L.log(CLog.LL_INF, "Direct update: no element with id " + id);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when applying direct update: " + id + "." + attributeName, t);
        }
    }
}
