/*
 * Holds the ordered components of one layout row and the list operations used to add, insert, move
 * and remove them. The list order is the order in which the cells are placed. Subclasses supply
 * sizing and clear their size buffers in invalidateSizeBuffer.
 */
package org.daltenia.client.controls.layout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.util.log.CLogConstants;

public abstract class Row implements CLogConstants {
    protected List<Component> m_components = new ArrayList<Component>();

    String m_comment;
    
    public Row(String comment) {
        m_comment = comment;
    }

    /**
     * The component is removed first, so toIndex counts positions in the list without it; a
     * component not yet in the row is simply inserted.
     */
    public void moveComponent(Component component, int toIndex) {
        m_components.remove(component);
        m_components.add(toIndex, component);
    }
    
    /**
     * Nested FlexTableContainer children are destroyed before the row drops all its components.
     */
    public void destroy() {
        for (Component component : m_components) {
            if (component instanceof FlexTableContainer)
                ((FlexTableContainer) component).destroy();
        }
        m_components.clear();
    }

    /**
     * Add a component to the end of the row.
     */
    void addComponent(Component comp) {
        m_components.add(comp);
    }

    /**
     * The reference must be in the row, because indexOf otherwise returns -1 and ArrayList.add
     * throws IndexOutOfBoundsException.
     */
    void addComponentBefore(Component comp, Component referenceComponent) {
        int index = m_components.indexOf(referenceComponent);
        m_components.add(index, comp);
    }

    void removeComponent(Component comp) {
        m_components.remove(comp);
    }

    /**
     * Returns the live list, so callers' changes alter the row directly.
     */
    List<Component> getComponents() {
        return m_components;
    }

    public int getNumberOfComponents() {
        return m_components.size();
    }

    public Component getComponentAtIndex(int index) {
        return m_components.get(index);
    }

    public void setComment(String value) {
        m_comment = value;
    }

    public String getComment() {
        return m_comment;
    }

    public abstract void invalidateSizeBuffer();
    
    /**
     * Checks preferred heights only: any negative height other than Integer.MIN_VALUE counts as
     * percentage based.
     */
    public boolean checkIfOneComponentIsPercentageBased() {
        for (Component component : m_components) {
            int height = component.getPreferredSize().height;
            if (height != Integer.MIN_VALUE) {
                if (height < 0)
                    return true;
            }
        }
        return false;
    }

    
}
