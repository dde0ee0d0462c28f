package org.daltenia.client.elements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltenia.client.page.Page;

/**
 * Base of all page elements: identity, position in the element tree and the life cycle hooks.
 *
 * Life cycle when building (see PageParserInit): instantiate, setId, setParent, parent.addChild,
 * createComponent, applyComponentOrientation, attribute setters, children, then at the end
 * applyComponentDataIC, registerComponent, updateComponentAfterCreation. When updating (see
 * PageParserUpdate): setters, children, applyComponentDataIC, and
 * updateComponentAfterChildUpdate when the children changed.
 */
public abstract class PageElementBase
{
    String m_id;

    protected Page m_page;

    protected PageElement m_parent;

    protected List<PageElement> m_children = new ArrayList<PageElement>();

    protected Map<String, PageElement> m_childrenById = new HashMap<String, PageElement>();

    /**
     * Nearest ancestor that manages the visibility of its descendants, null if there is none.
     */
    protected IManageVisibilityToUser m_visibilityMgr;

    boolean m_destroyed = false;

    /**
     * Attribute values of the last XML that was applied, so that an update can reset vanished
     * attributes (maintained by the parsers).
     */
    Map<String, String> m_xmlAttributes = new HashMap<String, String>();

    // ------------------------------------------------------------------------
    // identity and tree
    // ------------------------------------------------------------------------

    public String getId()
    {
        return m_id;
    }

    /**
     * Sets the id; when the element is already placed below a parent, the parent's id index is
     * updated as well.
     */
    public void setId(String id)
    {
        if (m_parent != null && m_parent.m_childrenById != null)
        {
            if (m_id != null && m_parent.m_childrenById.get(m_id) == this)
                m_parent.m_childrenById.remove(m_id);
            if (id != null)
                m_parent.m_childrenById.put(id, (PageElement) this);
        }
        m_id = id;
    }

    public void clearId()
    {
        setId(null);
    }

    public Page getPage()
    {
        return m_page;
    }

    public PageElement getParent()
    {
        return m_parent;
    }

    /**
     * @return the live list of children (empty after destroying)
     */
    public List<PageElement> getChildren()
    {
        if (m_children == null)
            return Collections.emptyList();
        return m_children;
    }

    /**
     * Places the element below its parent (null for the page root). The visibility manager is
     * taken from the parent: the parent itself if it manages visibility, otherwise its own one.
     */
    public void setParent(PageElement parent, Page page)
    {
        m_parent = parent;
        m_page = page;
        if (parent instanceof IManageVisibilityToUser)
            m_visibilityMgr = (IManageVisibilityToUser) parent;
        else if (parent != null)
            m_visibilityMgr = parent.m_visibilityMgr;
        else
            m_visibilityMgr = null;
    }

    public void addChild(PageElement child)
    {
        m_children.add(child);
        if (child.getId() != null)
            m_childrenById.put(child.getId(), child);
    }

    public void removeChild(PageElement child)
    {
        if (m_children == null)
            return;
        m_children.remove(child);
        if (child.getId() != null && m_childrenById.get(child.getId()) == child)
            m_childrenById.remove(child.getId());
    }

    /**
     * Searches the element with the given id, first in the element itself and below it, then
     * below its ancestors (so that e.g. popup menus defined elsewhere on the page are found).
     *
     * @return the element or null
     */
    public PageElement findPageElementById(String id)
    {
        if (id == null)
            return null;
        PageElement result = findPageElementBelow(id, null);
        PageElementBase current = this;
        while (result == null && current.m_parent != null)
        {
            PageElementBase parent = current.m_parent;
            result = parent.findPageElementBelow(id, current);
            current = parent;
        }
        return result;
    }

    private PageElement findPageElementBelow(String id, PageElementBase excludedChild)
    {
        if (id.equals(m_id))
            return (PageElement) this;
        if (m_children == null)
            return null;
        PageElement direct = m_childrenById.get(id);
        if (direct != null)
            return direct;
        for (PageElement child : m_children)
        {
            if (child == excludedChild)
                continue;
            PageElement result = ((PageElementBase) child).findPageElementBelow(id, null);
            if (result != null)
                return result;
        }
        return null;
    }

    /**
     * @return the root of the element tree (the page element)
     */
    public PageElement findTopPageElement()
    {
        PageElementBase current = this;
        while (current.m_parent != null)
            current = current.m_parent;
        return (PageElement) current;
    }

    /**
     * @return the next sibling below the same parent, null for the last child or the root
     */
    public PageElement getNextPageElement()
    {
        if (m_parent == null)
            return null;
        List<PageElement> siblings = m_parent.getChildren();
        int index = siblings.indexOf(this);
        if (index < 0 || index + 1 >= siblings.size())
            return null;
        return siblings.get(index + 1);
    }

    /**
     * @return the parent if it is a row element, otherwise null
     */
    public PageElementRow getParentRow()
    {
        if (m_parent instanceof PageElementRow)
            return (PageElementRow) m_parent;
        return null;
    }

    public boolean isDestroyed()
    {
        return m_destroyed;
    }

    // ------------------------------------------------------------------------
    // life cycle
    // ------------------------------------------------------------------------

    public abstract void createComponent();

    public abstract void applyComponentOrientation();

    /**
     * Entry point to apply the component data (honouring the visibility manager).
     */
    public abstract void applyComponentDataIC();

    /**
     * Applies the changed attributes to the component; the base has no data of its own.
     */
    public void applyComponentData()
    {
    }

    public abstract void updateComponentAfterCreation();

    public abstract void updateComponentAfterChildUpdate();

    public abstract void registerComponent();

    /**
     * Called before the child is moved to the given index of the children list.
     */
    public abstract void moveChildElement(PageElement child, int toIndex);

    public abstract void notifyChangeOfControlSize(PageElement originator);

    /**
     * Removes the element from its parent and the page (children are already destroyed).
     */
    public abstract void destroyElement();

    /**
     * Destroys the children first (from a copy of the list, since each child removes itself from
     * this list), then the element itself.
     */
    public void destroy()
    {
        if (m_destroyed)
            return;
        m_destroyed = true;
        if (m_children != null)
        {
            List<PageElement> children = new ArrayList<PageElement>(m_children);
            for (PageElement child : children)
            {
                child.destroy();
            }
        }
        destroyElement();
    }

    /**
     * Sends the element's action to the server; elements with own actions override it.
     */
    protected void triggerServer()
    {
        if (m_page != null)
            m_page.callServerWhenPossible((PageElement) this, getId() + ".action", "invoke", null);
    }
}
