package org.daltenia.client.page;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Hotkeys of the elements of a page. A key pressed in any element runs the callback of an element
 * that registered the key. If several did, the one nearest to the element with the key wins: the
 * same window first, then the deepest shared part of the element hierarchy, then the smallest
 * distance on screen. Elements below an element with "hotkeyisolation" are only reachable from
 * within that element.
 */
public class Page_GlobalHotkeys
{
    static class HotKeyEntry
    {
        ValueManager.HotKeyInfo i_hotKeyInfo;

        Runnable i_callBack;

        HotKeyEntry(ValueManager.HotKeyInfo hotKeyInfo, Runnable callBack)
        {
            i_hotKeyInfo = hotKeyInfo;
            i_callBack = callBack;
        }
    }

    Map<PageElement, HotKeyEntry> m_hotKeys = new LinkedHashMap<PageElement, HotKeyEntry>();

    public static boolean checkIfEventMatchesHotKey(KeyEvent event, ValueManager.HotKeyInfo hotKeyInfo)
    {
        if (event == null || hotKeyInfo == null)
            return false;
        return hotKeyInfo.m_keyCode == event.getKeyCode() && hotKeyInfo.m_isAltDown == event.isAltDown()
                && hotKeyInfo.m_isShiftDown == event.isShiftDown() && hotKeyInfo.m_isControlDown == event.isControlDown();
    }

    public void addHotKeyInfo(PageElement pe, String hotKey, Runnable callBack)
    {
        ValueManager.HotKeyInfo hotKeyInfo = ValueManager.decodeHotKey(hotKey);
        if (hotKeyInfo == null)
        {
            CLog.L.log(CLog.LL_WAR, "Hotkey could not be decoded: " + hotKey);
            return;
        }
        m_hotKeys.put(pe, new HotKeyEntry(hotKeyInfo, callBack));
    }

    public void removeHotKeyInfo(PageElement pe)
    {
        m_hotKeys.remove(pe);
    }

    /**
     * @param originator element in which the key was pressed
     * @return true if a hotkey callback was run
     */
    public boolean processKey(PageElement originator, KeyEvent event)
    {
        List<PageElement> candidates = new ArrayList<PageElement>();
        for (Map.Entry<PageElement, HotKeyEntry> entry : m_hotKeys.entrySet())
        {
            PageElement pe = entry.getKey();
            if (checkIfEventMatchesHotKey(event, entry.getValue().i_hotKeyInfo) && checkIfReachable(originator, pe))
                candidates.add(pe);
        }
        if (candidates.isEmpty())
            return false;
        Window originatorWindow = findWindow(originator);
        PageElement best = null;
        boolean bestSameWindow = false;
        int bestLevel = -1;
        double bestDistance = Double.MAX_VALUE;
        for (PageElement pe : candidates)
        {
            boolean sameWindow = originatorWindow != null && originatorWindow == findWindow(pe);
            int level = originator.findPageElementSharedHierarchyLevel(pe);
            double distance = calculateDistance(originator, pe);
            boolean better;
            if (best == null)
                better = true;
            else if (sameWindow != bestSameWindow)
                better = sameWindow;
            else if (level != bestLevel)
                better = level > bestLevel;
            else
                better = distance < bestDistance;
            if (better)
            {
                best = pe;
                bestSameWindow = sameWindow;
                bestLevel = level;
                bestDistance = distance;
            }
        }
        CLog.L.log(CLog.LL_INF, "Hotkey is processed by element " + best.getId());
        try
        {
            m_hotKeys.get(best).i_callBack.run();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when running hotkey of element " + best.getId(), t);
        }
        return true;
    }

    /**
     * An element takes hotkeys when it is alive, enabled, shown, and each of its ancestors with
     * hotkey isolation also contains the originator.
     */
    private boolean checkIfReachable(PageElement originator, PageElement pe)
    {
        if (pe.isDestroyed() || !pe.getEnabledBoolean())
            return false;
        Component c = getDistanceComponent(pe);
        if (c != null && !c.isShowing())
            return false;
        PageElement current = pe;
        while (current != null)
        {
            if (current.getHotkeyisolationBoolean() && !checkIfBelow(originator, current))
                return false;
            current = current.getParent();
        }
        return true;
    }

    private boolean checkIfBelow(PageElement pe, PageElement ancestor)
    {
        PageElement current = pe;
        while (current != null)
        {
            if (current == ancestor)
                return true;
            current = current.getParent();
        }
        return false;
    }

    private Component getDistanceComponent(PageElement pe)
    {
        Component result = pe.getComponentForHotKeyDistanceCalculation();
        if (result == null)
            result = pe.getComponent();
        return result;
    }

    private Window findWindow(PageElement pe)
    {
        Component c = getDistanceComponent(pe);
        if (c == null)
            return null;
        if (c instanceof Window)
            return (Window) c;
        return SwingUtilities.getWindowAncestor(c);
    }

    /**
     * @return distance of the component centres on screen, Double.MAX_VALUE if unknown
     */
    private double calculateDistance(PageElement originator, PageElement pe)
    {
        try
        {
            Component c1 = getDistanceComponent(originator);
            Component c2 = getDistanceComponent(pe);
            Point p1 = c1.getLocationOnScreen();
            Point p2 = c2.getLocationOnScreen();
            double dx = (p1.x + c1.getWidth() / 2.0) - (p2.x + c2.getWidth() / 2.0);
            double dy = (p1.y + c1.getHeight() / 2.0) - (p2.y + c2.getHeight() / 2.0);
            return Math.sqrt(dx * dx + dy * dy);
        }
        catch (Throwable t)
        {
            return Double.MAX_VALUE;
        }
    }
}
