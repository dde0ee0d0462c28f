/*
 * A focus traversal policy that first consults a static registry of explicit focus sequences and
 * otherwise falls back to container order. Each sequence string is split at its last slash into an
 * area and an integer index, kept in a sorted list and mapped both ways to its component.
 * getComponentAfter and getComponentBefore move to the adjacent list entry only when it is in the
 * same area with a different index. Otherwise the container-order lookup runs inside the grid
 * special-index phase, with the table phase also started for after and before, and a table result
 * can be swapped for a component inside it.
 */
package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.FocusManager;

import org.daltenia.client.controls.impl.FlexGridContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class ComponentFocusTraversalPolicyByContainerOrder extends ContainerOrderFocusTraversalPolicy
{
    static class FocusSequence implements Comparable<FocusSequence>
    {
        String i_area = "";

        int i_index = 0;

        String i_sequence;

        /**
         * Example: "main/12" gives area "main" and index 12, while "main" with no slash gives area
         * "main" and index 0. For "a/b/x" the area is "a/b" and the index is whatever
         * ValueManager.decodeInt returns for "x" with default 0.
         */
        public FocusSequence(String pSequence)
        {
            i_sequence = pSequence;
            int slashIndex = pSequence.lastIndexOf('/');
            if (slashIndex < 0)
            {
                i_area = pSequence;
                i_index = 0;
            }
            else
            {
                i_area = pSequence.substring(0, slashIndex);
                i_index = ValueManager.decodeInt(pSequence.substring(slashIndex + 1), 0);
            }
        }

        public String getArea()
        {
            return i_area;
        }

        public int getIndex()
        {
            return i_index;
        }

        public String getSequence()
        {
            return i_sequence;
        }

        /**
         * Orders by area text, then numerically by index, so "main/2" sorts before "main/10"
         * although plain string order would reverse them.
         */
        public int compareTo(FocusSequence f2)
        {
            FocusSequence f1 = this;
            if (f1.getArea().equals(f2.getArea()))
            {
                if (f1.getIndex() < f2.getIndex())
                {
                    return -1;
                }
                else if (f1.getIndex() == f2.getIndex())
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
            else
            {
                return f1.getArea().compareTo(f2.getArea());
            }
        }

        public boolean checkIfInSameArea(FocusSequence f2)
        {
            if (i_area.equals(f2.getArea()))
                return true;
            return false;
        }

        /**
         * Equality compares the full string while compareTo uses area and index, so indexOf in
         * findNeighbourComponentViaFocusSequence matches the exact registered string.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof FocusSequence)
            {
                return i_sequence.equals(((FocusSequence) obj).getSequence());
            }
            else
                return false;
        }
    }

    static class MutableBoolean
    {
        boolean value = false;
    }

    private static final MutableBoolean found = new MutableBoolean();

    /**
     * While true, getComponentAfter, getComponentBefore, getFirstComponent and getLastComponent
     * return null, so traversal finds no candidate.
     */
    private static boolean s_blocked = false;

    public static void block()
    {
        s_blocked = true;
    }

    public static void unblock()
    {
        s_blocked = false;
    }

    private static Map<String, Component> s_componentsByFocusSequence = new HashMap();

    private static Map<Component, String> s_focusSequenceByComponent = new HashMap();

    private static List<FocusSequence> s_focusSequences = new ArrayList();

    /**
     * Does nothing when the exact string is already registered, even for another component. A
     * component keeps only one sequence, so its earlier one is removed first. A null sequence just
     * removes the component's current one. The list is re-sorted after every insert.
     */
    public static void registerComponentWithFocusSequence(String pFocusSequence, Component pComponent)
    {
        try
        {
            if (pFocusSequence != null)
            {
                boolean alreadyIn = s_componentsByFocusSequence.containsKey(pFocusSequence);
                if (!alreadyIn)
                {
                    String previousFocusSequence = s_focusSequenceByComponent.get(pComponent);
                    if (previousFocusSequence != null)
                    {
                        unregisterComponentWithFocusSequence(previousFocusSequence);
                    }
                    s_componentsByFocusSequence.put(pFocusSequence, pComponent);
                    s_focusSequenceByComponent.put(pComponent, pFocusSequence);
                    s_focusSequences.add(new FocusSequence(pFocusSequence));
                    Collections.sort(s_focusSequences);
                }
            }
            else
            {
                String componentsFocusSequence = s_focusSequenceByComponent.get(pComponent);
                if (componentsFocusSequence != null)
                {
                    unregisterComponentWithFocusSequence(componentsFocusSequence);
                }
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem occurred when registering component with focus sequence", t);
        }
    }

    /**
     * Clears the string from both maps and from every matching list entry; the list is scanned
     * backwards so that each removal leaves the indices still to visit unchanged.
     */
    public static void unregisterComponentWithFocusSequence(String pFocusSequence)
    {
        try
        {
            if (pFocusSequence == null)
            {
                return;
            }
            Component c = s_componentsByFocusSequence.get(pFocusSequence);
            s_componentsByFocusSequence.remove(pFocusSequence);

            // remove all entries of that focus sequence.
            // (It may not be recommended, but of course there could be more...)
            for (int i = s_focusSequences.size() - 1; i >= 0; i--)
            {
                if (pFocusSequence.equals(s_focusSequences.get(i).i_sequence))
                {
                    s_focusSequences.remove(i);
                }
            }
            if (c != null)
            {
                s_focusSequenceByComponent.remove(c);
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem occurred when unregistering component with focus sequence", t);
        }
    }

    /**
     * Exceptions from the container-order lookup are swallowed, and result keeps whatever was last
     * assigned.
     */
    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent)
    {
        if (s_blocked)
            return null;

        Component result = null;
        result = findNeighbourComponentViaFocusSequence(aComponent, true);
        if (result != null)
            return result;

        // grid components use their special component index while traversing
        FlexGridContainer.startSpecialComponentIndexPhase();
        FlexTableContainer.startSpecialComponentIndexPhase();
        try
        {
            result = super.getComponentAfter(aContainer, aComponent);
            // The recursive call asks for the component after the table and keeps it only if it
            // lies inside the table, so forward traversal enters the table's first cell instead of
            // stopping on the table.
            if (result instanceof FlexTableContainer)
            {
                Component newResult = getComponentAfter(aContainer, result);
                if (CCSwingUtil.checkIfComponentIsContainedInContainer(newResult, (FlexTableContainer) result))
                    return newResult;
                else
                    return result;
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            FlexGridContainer.stopSpecialComponentIndexPhase();
            FlexTableContainer.stopSpecialComponentIndexPhase();
        }
        if (result != null)
        {
            CLog.L.log(CLog.LL_INF, "Focussed component (after): " + result.getClass());
        }
        else
        {
            CLog.L.log(CLog.LL_INF, "Focussed component (after): null");
        }
        return result;
    }

    /**
     * A registered sequence neighbour wins; otherwise container order is used and a table result
     * is treated as below.
     */
    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent)
    {
        if (s_blocked)
            return null;
        Component result = null;
        result = findNeighbourComponentViaFocusSequence(aComponent, false);
        if (result != null)
            return result;

        // grid components use their special component index while traversing
        FlexGridContainer.startSpecialComponentIndexPhase();
        FlexTableContainer.startSpecialComponentIndexPhase();
        try
        {
            result = super.getComponentBefore(aContainer, aComponent);
            if (result instanceof FlexTableContainer)
            {
                // A table that does not contain aComponent is itself the previous target. If
                // aComponent sits inside it, the search continues before the table, so backward
                // traversal leaves the table.
                if (CCSwingUtil.checkIfComponentIsContainedInContainer(aComponent, (FlexTableContainer) result) == false)
                    return result;

                Component newResult = getComponentBefore(aContainer, result);
                return newResult;
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Problem finding focus before", t);
        }
        finally
        {
            FlexGridContainer.stopSpecialComponentIndexPhase();
            FlexTableContainer.stopSpecialComponentIndexPhase();
        }

        if (result != null)
        {
            CLog.L.log(CLog.LL_INF, "Focussed component (before): " + result.getClass());
        }
        else
        {
            CLog.L.log(CLog.LL_INF, "Focussed component (before): null");
        }

        return result;
    }

    /**
     * Only the grid phase is started here, unlike getComponentAfter and getComponentBefore; an
     * exception yields null.
     */
    @Override
    public Component getFirstComponent(Container aContainer)
    {
        if (s_blocked)
            return null;
        FlexGridContainer.startSpecialComponentIndexPhase();
        Component result = null;
        try
        {
            result = super.getFirstComponent(aContainer);
        }
        catch (Throwable t)
        {
            // throw away...
        }
        FlexGridContainer.stopSpecialComponentIndexPhase();
        return result;
    }

    @Override
    public Component getLastComponent(Container aContainer)
    {
        if (s_blocked)
            return null;
        FlexGridContainer.startSpecialComponentIndexPhase();
        Component result = null;
        try
        {
            result = super.getLastComponent(aContainer);
        }
        catch (Throwable t)
        {
            // throw away...
        }
        FlexGridContainer.stopSpecialComponentIndexPhase();
        return result;
    }

    /**
     * Container-order acceptance comes first, and the shared ComponentFocusTraversalPolicyUtil
     * rule runs only for candidates it accepts, so the rule can reject but never add.
     */
    @Override
    protected boolean accept(Component aComponent)
    {
        // The focus owner is looked up only when info logging is enabled.
        if (CLog.L.isLoggable(CLog.LL_INF))
        {
            CLog.L.log(
                CLog.LL_INF,
                "FOCUS: Checking if to accept focus: " + aComponent.getClass() + "/focusable: " + aComponent.isFocusable()
                        + "...enabled: " + aComponent.isEnabled() + "...displayable: " + aComponent.isDisplayable()
                        + "...visible: " + aComponent.isVisible());
            Component c = FocusManager.getCurrentManager().getFocusOwner();
            if (c == null)
            {
                CLog.L.log(CLog.LL_DBG, "FOCUS: current focus holder: null");
            }
            else
            {
                CLog.L.log(CLog.LL_DBG, "FOCUS: current focus holder: " + c.getClass().getSimpleName());
            }
        }
        boolean result = super.accept(aComponent);
        if (result)
        {
            result = ComponentFocusTraversalPolicyUtil.accept(aComponent);
        }
        CLog.L.log(CLog.LL_INF, "FOCUS: Result of checking:" + result);
        return result;
    }

    /**
     * Example: registered "form/1", "form/2", "form/5" and "list/1" sort in that order. Forward
     * from "form/2" gives the component of "form/5". Forward from "form/5" meets "list/1" in
     * another area, so null is returned and container order applies. Backward from "form/1" has no
     * neighbour and also returns null.
     */
    protected Component findNeighbourComponentViaFocusSequence(Component pCurrentComponent, boolean pDirectionAfter)
    {
        Component result = null;
        try
        {
            String currentFocusSequence = s_focusSequenceByComponent.get(pCurrentComponent);
            if (currentFocusSequence == null)
                return result;
            CLog.L.log(CLog.LL_INF, "Current component's focusssequence is set: " + currentFocusSequence);
            FocusSequence current = new FocusSequence(currentFocusSequence);
            int indexCurrent = s_focusSequences.indexOf(current);
            CLog.L.log(CLog.LL_INF, "Index of focus sequence is: " + indexCurrent);
            if (indexCurrent < 0)
                return result;
            int indexNeighbour;
            if (pDirectionAfter)
                indexNeighbour = indexCurrent + 1;
            else
                indexNeighbour = indexCurrent - 1;

            if (indexNeighbour < 0)
                return result;
            if (indexNeighbour >= s_focusSequences.size())
                return null;
            FocusSequence next = s_focusSequences.get(indexNeighbour);
            // An equal index in the same area counts as no neighbour.
            if (next.checkIfInSameArea(current) == true && next.getIndex() != current.getIndex())
            {
                String nextFocusSequence = next.getSequence();
                result = s_componentsByFocusSequence.get(nextFocusSequence);
            }
            else
            {
                result = null;
            }
        }
        catch (Throwable t)
        {
        }

        return result;

    }

}
