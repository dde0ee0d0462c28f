/*
 * Routes the client's programmatic focus requests through static methods that share a block flag,
 * a listener set and a request counter. requestFocus and requestFocusInWindow reject a target that
 * is null, not focusable, invisible or placed at negative coordinates. Otherwise they redirect
 * composite components to a focusable sub-component through updateToBeFocusedComponent, notify the
 * listeners and then call the Swing request. requestFocusInComponentOrSubcomponent first searches
 * the component tree for something focusable and forces focusability only as a fallback.
 * requestFocusForDestroyedPageElement schedules a delayed neighbour lookup through the focus
 * traversal policy and drops it if a requestFocus call raised the counter in the meantime.
 */
package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFormattedTextField;

import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.impl.ISetFocusableForced;
import org.daltenia.client.elements.IComponentWithSubComponents;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementPopup;
import org.daltenia.client.util.log.CLog;

/**
 * Wrapper for setting focus. All focus requests are handled centrally here.
 */
public class CCFocusSetter
{
    /**
     * Listeners receive the final, redirected target of each accepted request, in HashSet order,
     * and adding the same listener twice has no effect.
     */
    static Set<IListener> s_listeners = new HashSet();

    /**
     * Only requestFocus increments this, not requestFocusInWindow;
     * requestFocusForDestroyedPageElement compares a captured copy against it to detect requests
     * made in between.
     */
    static long s_requestStamp = 0;

    /**
     * requestFocus, requestFocusInWindow, requestFocusInComponentOrSubcomponent, drillDownFocus
     * and requestFocusForDestroyedPageElement all check this flag; requestFocusForced is stopped
     * only where it goes through requestFocus.
     */
    static boolean s_blocked = false;

    public static interface IListener
    {
        public void reactOnFocusRequest(Component pComponent);
    }

    public static void addListener(IListener pListener)
    {
        s_listeners.add(pListener);
    }

    public static void removeListener(IListener pListener)
    {
        s_listeners.remove(pListener);
    }

    /**
     * There is no nesting count, so a single unblock call after two block calls already clears the
     * flag.
     */
    public static void blockSettingFocus()
    {
        s_blocked = true;
    }

    public static void unblockSettingFocus()
    {
        s_blocked = false;
    }

    /**
     * Example: a panel that is not focusable holds a label and a text field; drillDownFocus
     * reaches the text field and requests it. If nothing in the tree is focusable, the panel
     * itself is made focusable and requested.
     */
    public static void requestFocusInComponentOrSubcomponent(Component c, Object caller)
    {
        if (s_blocked)
        {
            CLog.L.log(CLog.LL_INF, "Focus Management is blocked.");
            return;
        }

        boolean result = drillDownFocus(c, caller);
        if (result == false)
        {
            // Focusability stays switched on afterwards, because nothing in this method resets it.
            c.setFocusable(true);
            if (c instanceof ISetFocusableForced)
                ((ISetFocusableForced) c).setFocusableForced(true);
            requestFocus(c, caller);
        }
    }

    static class SwitchBackFocusable implements Runnable
    {
        Component i_component;

        public SwitchBackFocusable(Component pComponent)
        {
            i_component = pComponent;
        }

        @Override
        public void run()
        {
            i_component.setFocusable(false);
        }
    };

    /**
     * Searches depth-first in child order and returns true as soon as one focusable component has
     * been handed to requestFocus, even if requestFocus then rejects it for visibility or bounds.
     * Returns false for a leaf that is not focusable and for a container with no focusable
     * descendant.
     */
    private static boolean drillDownFocus(Component c, Object caller)
    {
        if (s_blocked)
        {
            CLog.L.log(CLog.LL_INF, "Focus Management is blocked.");
            // Reporting true while blocked stops the caller's fallback, so nothing is forced
            // focusable.
            return true;
        }

        if (c.isFocusable())
        {
            requestFocus(c, caller);
            return true;
        }

        if (c instanceof Container)
        {
            Container co = (Container) c;
            for (Component child : co.getComponents())
            {
                boolean result = drillDownFocus(child, caller);
                if (result)
                    return result;
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * A focused window or a focusable component leads to a plain requestFocus. Otherwise a
     * focusable sub-component or table cell is preferred. Failing that, the component is made
     * focusable just for this request and reset later.
     */
    public static void requestFocusForced(Component c, Object caller)
    {
        Window wc = CCSwingUtil.findWindowOfComponent(c);
        CLog.L.log(CLog.LL_INF, "********** Component: " + c);
        CLog.L.log(CLog.LL_INF, "********** Window: " + wc);
        CLog.L.log(CLog.LL_INF, "********** Window.focused: " + wc.isFocused());

        if (wc.isFocused())
        {
            requestFocus(c, caller);
            return;
        }

        if (c.isFocusable())
        {
            requestFocus(c, caller);
        }
        else
        {
            Component uc = updateToBeFocusedComponent(c);
            // updateToBeFocusedComponent returns a different component only for a composite with a
            // focusable sub-component, or for a FlexTableContainer whose next traversal target
            // lies inside it.
            if (c != uc)
            {
                requestFocus(uc, caller);
            }
            else
            {
                // set forced focusable and switch it back delayed...
                c.setFocusable(true);
                requestFocus(c, caller);
                // The reset is deferred, not done at once, so the component is still focusable
                // while the queued focus request is handled.
                CCSwingUtil.invokeMuchMuchLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        c.setFocusable(false);
                    }
                });
            }
        }
    }

    /**
     * Accepts a composite that is not focusable itself only if it reports a focusable
     * sub-component. Each accepted request increments s_requestStamp, is logged, is passed to
     * every listener with the redirected target and ends in Component.requestFocus.
     */
    public static void requestFocus(Component c, Object caller)
    {
        if (s_blocked)
        {
            CLog.L.log(CLog.LL_INF, "Focus Management is blocked.");
            return;
        }
        if (c == null)
            return;
        if (!(c instanceof IComponentWithSubComponents))
        {
            if (!c.isFocusable())
                return;
        }
        else
        {
            if (!c.isFocusable())
            {
                if (((IComponentWithSubComponents) c).hasFocusableSubComponent() == false)
                    return;
            }
        }
        if (!c.isVisible())
            return;
        // For example, a component placed at x = -20 inside its parent is rejected even though it
        // is visible.
        if (c.getBounds().x < 0)
            return;
        if (c.getBounds().y < 0)
            return;
        // The visibility and bounds checks above were made on the original component, not on the
        // sub-component returned here.
        c = updateToBeFocusedComponent(c);
        if (caller == null)
            caller = "unknown";
        s_requestStamp++;
        CLog.L.log(CLog.LL_INF, "**********(RF) CCFOCUSSETTER: " + c.getClass().getName() + "/" + caller);
        if (c instanceof JFormattedTextField)
            CLog.L.log(CLog.LL_INF, "**********(RF) CCFOCUSSETTER: Text: " + ((JFormattedTextField) c).getText());
        for (IListener listener : s_listeners)
            listener.reactOnFocusRequest(c);

        c.requestFocus();
    }

    /**
     * Makes the same checks and redirection as requestFocus, but does not increment
     * s_requestStamp, and ends in requestFocusInWindow, which succeeds only when the component's
     * window is already focused. Any Throwable, including one thrown by a listener, is swallowed,
     * and the request then simply does not happen.
     */
    public static void requestFocusInWindow(Component c, Object caller)
    {
        try
        {
            if (s_blocked)
            {
                CLog.L.log(CLog.LL_INF, "Focus Management is blocked.");
                return;
            }
            boolean switchedOnFocusable = false;
            if (c == null)
                return;
            if (!(c instanceof IComponentWithSubComponents))
            {
                if (!c.isFocusable())
                    return;
            }
            else
            {
                if (!c.isFocusable())
                {
                    if (((IComponentWithSubComponents) c).hasFocusableSubComponent() == false)
                        return;
                }
            }
            if (!c.isVisible())
                return;
            if (c.getBounds().x < 0)
                return;
            if (c.getBounds().y < 0)
                return;
            c = updateToBeFocusedComponent(c);
            CLog.L.log(CLog.LL_INF, "**********(RFiw) CCFOCUSSETTER: in Window:  " + c.getClass().getName() + "/" + caller);
            for (IListener listener : s_listeners)
                listener.reactOnFocusRequest(c);
            if (caller == null)
                caller = "unknown";
            c.requestFocusInWindow();
        }
        catch (Throwable t)
        {
            // any exception is consumed here
        }
    }

    /**
     * Walks from pe up through its parents and takes the first element that is not destroyed and
     * still has a component; a popup met first in that chain cancels everything. Two nested
     * invokeLater calls then find that component's traversal predecessor and focus the
     * predecessor's successor, which is the component itself or whatever now stands in its place.
     */
    public static void requestFocusForDestroyedPageElement(PageElement pe)
    {
        try
        {
            if (s_blocked)
            {
                CLog.L.log(CLog.LL_INF, "Focus Management is blocked.");
                return;
            }
            // if the page element cannot be found anymore, we must search for its direct neighbour
            // and replacement
            if (pe == null)
                return;
            if (pe.getComponent() == null)
                return;
            // in case we deal with a popup we leave it how it is
            if (pe instanceof PageElementPopup)
                return;
            // if this destroyed page element is inside a grid, we do not search for focus
            if (CCSwingUtil.findGridForComponent(pe.getComponent()) != null)
                return;
            // check if `pe` or one of its parent page elements is inside a popup.
            // if we found a popup element, we must skip the request focus
            PageElement currentPE = pe;
            // Example: destroyed field F inside a live panel P: F is skipped as destroyed, P is
            // chosen, and the component after P's predecessor is focused later.
            while (currentPE != null)
            {
                if (currentPE instanceof PageElementPopup)
                    return;
                if (currentPE.isDestroyed() == false && currentPE.getComponent() != null)
                {
                    // The stamp is captured before deferring; since requestFocusInWindow does not
                    // raise it, only requestFocus calls made meanwhile cancel this request.
                    long currentStamp = s_requestStamp;
                    Component c = currentPE.getComponent();
                    CCSwingUtil.invokeLater(new Runnable() {
                        public void run()
                        {
                            Component previous = findPreviousComponent(c);
                            if (previous == null)
                                return;
                            Component next = findNextComponent(previous);
                            if (next == null)
                                return;
                            // The second deferral puts the final request one event after the
                            // neighbour lookup.
                            CCSwingUtil.invokeLater(new Runnable() {
                                public void run()
                                {
                                    // only if no other focus request happened in the meantime
                                    if (currentStamp == s_requestStamp)
                                        requestFocusInWindow(next, this);
                                }
                            });
                        }
                    });
                    // only for the first found element hierarchically we try to set the focus
                    return;
                }
                currentPE = currentPE.getParent();
            }
        }
        catch (Throwable t)
        {
            // any exception is consumed here
        }
    }

    /**
     * Climbs focus cycle roots until one is showing, focusable and enabled, and at each step puts
     * the rejected root in place of c, so the policy is asked about a member of the usable cycle.
     * Falls back to the cycle's default component, and returns null when no usable root exists.
     */
    static Component findPreviousComponent(Component c)
    {
        Container rootAncestor = c.getFocusCycleRootAncestor();
        Component comp = c;
        while (rootAncestor != null
                && !(rootAncestor.isShowing() && rootAncestor.isFocusable() && rootAncestor.isEnabled()))
        {
            comp = rootAncestor;
            rootAncestor = comp.getFocusCycleRootAncestor();
        }
        if (rootAncestor != null)
        {
            FocusTraversalPolicy policy = rootAncestor.getFocusTraversalPolicy();
            Component toFocus = policy.getComponentBefore(rootAncestor, comp);
            if (toFocus == null)
            {
                toFocus = policy.getDefaultComponent(rootAncestor);
            }
            if (toFocus != null)
                return toFocus;
        }
        return null;
    }

    /**
     * Mirrors findPreviousComponent, using getComponentAfter.
     */
    static Component findNextComponent(Component c)
    {
        Container rootAncestor = c.getFocusCycleRootAncestor();
        Component comp = c;
        while (rootAncestor != null
                && !(rootAncestor.isShowing() && rootAncestor.isFocusable() && rootAncestor.isEnabled()))
        {
            comp = rootAncestor;
            rootAncestor = comp.getFocusCycleRootAncestor();
        }
        if (rootAncestor != null)
        {
            FocusTraversalPolicy policy = rootAncestor.getFocusTraversalPolicy();
            Component toFocus = policy.getComponentAfter(rootAncestor, comp);
            if (toFocus == null)
            {
                toFocus = policy.getDefaultComponent(rootAncestor);
            }
            if (toFocus != null)
                return toFocus;
        }
        return null;
    }

    /**
     * Returns the first focusable component on the parent chain starting at fromComponent.
     * toParentComponent is returned when reached, even if not focusable, and null comes back when
     * the chain ends first.
     */
    public static Component findNextFocusableComponent(Component fromComponent, Component toParentComponent)
    {
        if (fromComponent == null)
            return null;
        while (fromComponent != null)
        {
            if (fromComponent.isFocusable())
                return fromComponent;
            if (fromComponent == toParentComponent)
                return toParentComponent;
            fromComponent = fromComponent.getParent();
        }
        return null;
    }

    /**
     * Maps a requested target to the component that receives focus. A composite yields the first
     * focusable entry of getSubComponentForSetDropTarget; if none is focusable, the code falls
     * through. A FlexTableContainer is replaced, recursively, by its next traversal component when
     * that lies inside the table.
     */
    private static Component updateToBeFocusedComponent(Component c)
    {
        if (c instanceof IComponentWithSubComponents)
        {
            IComponentWithSubComponents cwsc = (IComponentWithSubComponents) c;
            if (cwsc.hasFocusableSubComponent())
            {
                for (Component sc : cwsc.getSubComponentForSetDropTarget())
                {
                    if (sc.isFocusable())
                    {
                        return sc;
                    }
                }
            }
        }
        if (c instanceof FlexTableContainer)
        {
            FlexTableContainer fc = (FlexTableContainer) c;
            Component nextc = findNextComponent(fc);
            // If the next component lies outside the table, the table itself stays the target.
            if (CCSwingUtil.checkIfComponentIsContainedInContainer(nextc, fc))
                return updateToBeFocusedComponent(nextc);
            return c;
        }
        return c;
    }
}
