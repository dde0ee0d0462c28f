package org.daltenia.client.elements;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.daltenia.client.elements.PageParserInit.XmlNode;
import org.daltenia.client.elements.impl.PAGEElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.log.CLog;

/**
 * Applies the XML of a later response to the existing element tree. The response is the full
 * tree; elements are matched per parent by id and element class (elements without id in their
 * order). Matched elements get the setters of changed attributes called (vanished attributes
 * are set to null, see PageParserInit.applyAttributes), new elements are created as in
 * PageParserInit, missing ones are destroyed, moved ones are moved (moveChildElement is called
 * before the children list changes). Afterwards each element gets applyComponentDataIC(), and
 * updateComponentAfterChildUpdate() if its children changed.
 */
public class PageParserUpdate
{
    public void applyXML(String xml, Page page, PAGEElement root)
    {
        CLog.L.log(CLog.LL_INF, "Updating page from XML");
        XmlNode formNode = PageParserInit.parseXML(xml);
        XmlNode pageNode = PageParserInit.findPageNode(formNode);
        if (pageNode == null)
            throw new Error("Response does not contain a page element");
        String postURL = PageParserInit.findPostURL(formNode);
        if (postURL != null)
            root.setPostURL(postURL);
        updateElement(root, pageNode, page);
    }

    private void updateElement(PageElement pe, XmlNode node, Page page)
    {
        page.addPageElementJustProcessingXML(pe);
        try
        {
            PageParserInit.applyAttributes(pe, node, true);
            boolean childrenChanged = updateChildren(pe, node, page);
            pe.applyComponentDataIC();
            if (childrenChanged)
                pe.updateComponentAfterChildUpdate();
        }
        finally
        {
            page.removePageElementJustProcessingXML(pe);
        }
    }

    /**
     * @return true if children were created, removed or moved
     */
    private boolean updateChildren(PageElement parent, XmlNode node, Page page)
    {
        int size = node.m_children.size();
        PageElement[] matched = new PageElement[size];
        Map<PageElement, Boolean> used = new IdentityHashMap<PageElement, Boolean>();
        for (int i = 0; i < size; i++)
        {
            XmlNode childNode = node.m_children.get(i);
            String id = childNode.getId();
            Class elementClass = PageParserInit.resolveElementClass(childNode.m_tag);
            PageElement existing = null;
            if (id != null)
            {
                existing = parent.m_childrenById.get(id);
            }
            else
            {
                // elements without id are matched in their order among the id-less ones
                for (PageElement child : parent.getChildren())
                {
                    if (child.getId() == null && !used.containsKey(child) && child.getClass() == elementClass)
                    {
                        existing = child;
                        break;
                    }
                }
            }
            if (existing != null && !used.containsKey(existing) && existing.getClass() == elementClass)
            {
                matched[i] = existing;
                used.put(existing, Boolean.TRUE);
            }
        }
        boolean changed = false;
        // removed elements
        for (PageElement child : new ArrayList<PageElement>(parent.getChildren()))
        {
            if (used.containsKey(child))
                continue;
            changed = true;
            try
            {
                child.destroy();
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem destroying element " + child.getClass().getName() + "/" + child.getId(), t);
            }
            // an element whose destroy failed must not stay in the tree
            if (parent.getChildren().contains(child))
                parent.removeChild(child);
        }
        // new, moved and updated elements in the order of the XML
        int position = 0;
        for (int i = 0; i < size; i++)
        {
            XmlNode childNode = node.m_children.get(i);
            PageElement child = matched[i];
            try
            {
                if (child == null)
                {
                    child = PageParserInit.createElement(childNode, parent, page, null);
                    changed = true;
                    if (child == null)
                        continue;
                    changed |= moveChild(parent, child, position);
                }
                else
                {
                    changed |= moveChild(parent, child, position);
                    updateElement(child, childNode, page);
                }
                position++;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Problem updating element " + childNode.m_tag + "/" + childNode.getId(), t);
                if (child != null && parent.getChildren().contains(child))
                    position = parent.getChildren().indexOf(child) + 1;
            }
        }
        return changed;
    }

    /**
     * Moves the child to the index, first telling the parent (whose hook still sees the old
     * order), then in the children list.
     *
     * @return true if the child was moved
     */
    private boolean moveChild(PageElement parent, PageElement child, int toIndex)
    {
        List<PageElement> children = parent.m_children;
        int current = children.indexOf(child);
        if (current == toIndex || current < 0)
            return false;
        parent.moveChildElement(child, toIndex);
        children.remove(child);
        children.add(Math.min(toIndex, children.size()), child);
        return true;
    }
}
