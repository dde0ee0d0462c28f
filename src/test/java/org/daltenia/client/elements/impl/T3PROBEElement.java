/*
 * Records in one static list the order in which the page framework calls setters and life cycle
 * hooks on an element, so tests can compare call sequences. Each overridden hook first runs the
 * superclass code and then logs, except destroyElement, which logs before delegating.
 * createComponent logs the parent's id and whether a page is set before it may throw.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.page.Page;

/**
 * Test element (tag "t3probe") that writes each life cycle call and setter call into a shared log
 * as "id:call". An element with id "boom" fails in createComponent.
 */
public class T3PROBEElement extends PageElementColumn
{
    /**
     * Synchronized so that adds from different threads cannot corrupt the list. Being static, it
     * holds the entries of every instance in a single call order.
     */
    public static List<String> s_log = Collections.synchronizedList(new ArrayList<String>());

    JPanel m_panel;

    void log(String call)
    {
        s_log.add(getId() + ":" + call);
    }

    @Override
    public void setId(String id)
    {
        super.setId(id);
        // Logged after super.setId, so this entry already carries the new id.
        log("setId");
    }

    @Override
    public void setParent(PageElement parent, Page page)
    {
        super.setParent(parent, page);
        log("setParent");
    }

    @Override
    public void createComponent()
    {
        // String concatenation turns a missing parent into "null" and the page check into true or
        // false, e.g. "a:create parent=root page=true".
        log("create parent=" + (getParent() == null ? null : getParent().getId()) + " page=" + (getPage() != null));
        // The exception comes after the log entry, so the attempt is recorded. m_panel then stays
        // null, so getComponent returns null for that element.
        if ("boom".equals(getId()))
            throw new IllegalStateException("boom");
        m_panel = new JPanel();
    }

    @Override
    public Component getComponent()
    {
        return m_panel;
    }

    public void setV1(String value)
    {
        // Stores nothing: the entry records only the value passed and its place in the call order.
        log("v1=" + value);
    }

    public void setV2(String value)
    {
        log("v2=" + value);
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        log("apply");
    }

    @Override
    public void registerComponent()
    {
        super.registerComponent();
        log("register");
    }

    @Override
    public void updateComponentAfterCreation()
    {
        super.updateComponentAfterCreation();
        log("afterCreation");
    }

    @Override
    public void updateComponentAfterChildUpdate()
    {
        super.updateComponentAfterChildUpdate();
        log("afterChildUpdate");
    }

    @Override
    public void moveChildElement(PageElement child, int toIndex)
    {
        super.moveChildElement(child, toIndex);
        log("move " + child.getId() + " to " + toIndex);
    }

    @Override
    public void destroyElement()
    {
        // Logged before the superclass teardown runs, unlike the other hooks.
        log("destroy");
        super.destroyElement();
    }
}
