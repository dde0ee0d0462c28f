package org.daltenia.client.controls.util;

import java.lang.ref.WeakReference;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;

/**
 * Remembers the page element that gained the focus last. The element is held weakly, so a
 * destroyed page can be collected.
 */
public class CCFocusTracker
{
    static WeakReference<PageElement> s_lastFocusedElement;

    public static void notifyFocusGained(PageElement i_pageElement)
    {
        s_lastFocusedElement = new WeakReference<PageElement>(i_pageElement);
        if (i_pageElement != null)
        {
            CLog.L.log(CLog.LL_INF, "FOCUS: gained by " + i_pageElement.getClass().getSimpleName() + " / " + i_pageElement.getId());
        }
    }
}
