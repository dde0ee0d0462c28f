package org.daltenia.client.elements;

import java.awt.Container;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.elements.impl.PAGEElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the page element tree from the XML of the first response:
 * {@code <form id=".." action="postURL"><page id=".."> ...elements... </page></form>}. A tag
 * "xyz" is created as org.daltenia.client.elements.impl.XYZElement, an attribute "abc" is passed
 * to setAbc(String).
 */
public class PageParserInit
{
    static final String ELEMENT_PACKAGE = "org.daltenia.client.elements.impl.";

    static final String FORM_TAG = "form";

    static final String ATTRIBUTE_ID = "id";

    static final String ATTRIBUTE_ACTION = "action";

    /**
     * One XML element: tag, attributes in document order, children.
     */
    static class XmlNode
    {
        String m_tag;

        Map<String, String> m_attributes = new LinkedHashMap<String, String>();

        List<XmlNode> m_children = new ArrayList<XmlNode>();

        XmlNode(String tag)
        {
            m_tag = tag;
        }

        String getId()
        {
            return m_attributes.get(ATTRIBUTE_ID);
        }
    }

    /**
     * SAX handler that collects the XML into XmlNode objects.
     */
    static class TreeHandler extends DefaultHandler
    {
        XmlNode m_root;

        Stack<XmlNode> m_stack = new Stack<XmlNode>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            String tag = qName;
            if (tag == null || tag.length() == 0)
                tag = localName;
            XmlNode node = new XmlNode(tag);
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String name = attributes.getQName(i);
                if (name == null || name.length() == 0)
                    name = attributes.getLocalName(i);
                node.m_attributes.put(name, attributes.getValue(i));
            }
            if (m_stack.isEmpty())
                m_root = node;
            else
                m_stack.peek().m_children.add(node);
            m_stack.push(node);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            m_stack.pop();
        }
    }

    /**
     * Setters per element class and attribute name; NO_SETTER marks a missing one.
     */
    static Map<Class, Map<String, Method>> s_setters = new HashMap<Class, Map<String, Method>>();

    static Method NO_SETTER;
    static
    {
        try
        {
            NO_SETTER = Object.class.getMethod("toString");
        }
        catch (Throwable t)
        {
            throw new Error(t);
        }
    }

    /**
     * Parses the XML and builds the element tree; the page pane is added to the outside container
     * (the page's one) when the root registers (PAGEElement.registerComponent).
     *
     * @return the page root
     */
    public PAGEElement createPageFromXML(String xml, Page page, Container outside)
    {
        CLog.L.log(CLog.LL_INF, "Building page from XML");
        XmlNode root = parseXML(xml);
        XmlNode pageNode = findPageNode(root);
        if (pageNode == null)
            throw new Error("Response does not contain a page element");
        PageElement pe = createElement(pageNode, null, page, findPostURL(root));
        if (!(pe instanceof PAGEElement))
            throw new Error("Root element of the page is not a page element: " + pageNode.m_tag);
        // the page pane went into the outside container (page.getOutsideContainer()) when the
        // root registered its component
        return (PAGEElement) pe;
    }

    // ------------------------------------------------------------------------
    // shared with PageParserUpdate
    // ------------------------------------------------------------------------

    static XmlNode parseXML(String xml)
    {
        try
        {
            SAXParser parser = SAXParserCreator.createSAXParser();
            TreeHandler handler = new TreeHandler();
            parser.parse(new InputSource(new StringReader(xml)), handler);
            return handler.m_root;
        }
        catch (Error e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem parsing the page XML", t);
            throw new Error("Problem parsing the page XML: " + t.getMessage(), t);
        }
    }

    /**
     * @return the page node: the first child of the form, or the root itself if it is no form
     */
    static XmlNode findPageNode(XmlNode root)
    {
        if (root == null)
            return null;
        if (!FORM_TAG.equalsIgnoreCase(root.m_tag))
            return root;
        if (root.m_children.isEmpty())
            return null;
        return root.m_children.get(0);
    }

    /**
     * @return the "action" of the form, null if the XML has no form
     */
    static String findPostURL(XmlNode root)
    {
        if (root == null || !FORM_TAG.equalsIgnoreCase(root.m_tag))
            return null;
        return root.m_attributes.get(ATTRIBUTE_ACTION);
    }

    /**
     * @return the element class of a tag, null if there is none
     */
    static Class resolveElementClass(String tag)
    {
        try
        {
            return Class.forName(ELEMENT_PACKAGE + ValueManager.toUpperCaseId(tag) + "Element");
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Creates the element of the node with its children below the parent (null for the root) and
     * runs the whole creation life cycle. Children that fail are logged and left out.
     *
     * @param postURL only used for the root
     * @return the element, null if the tag has no element class
     */
    static PageElement createElement(XmlNode node, PageElement parent, Page page, String postURL)
    {
        Class c = resolveElementClass(node.m_tag);
        if (c == null || !PageElement.class.isAssignableFrom(c))
        {
            CLog.L.log(CLog.LL_ERR, "No page element class for tag: " + node.m_tag);
            return null;
        }
        PageElement pe;
        try
        {
            pe = (PageElement) c.newInstance();
        }
        catch (Throwable t)
        {
            throw new Error("Page element could not be instantiated: " + c.getName(), t);
        }
        pe.setId(node.getId());
        pe.setParent(parent, page);
        if (parent != null)
        {
            parent.addChild(pe);
        }
        else if (pe instanceof PAGEElement)
        {
            ((PAGEElement) pe).setPostURL(postURL);
            page.setPageRoot((PAGEElement) pe);
        }
        page.addPageElementJustProcessingXML(pe);
        try
        {
            createComponent(pe, node);
            applyAttributes(pe, node, false);
            // after the attributes: orientation asks for the component, and elements that build it
            // lazily (OSMVIEWER, MAPVIEWER, PDFRENDERER) need their attributes for that
            pe.applyComponentOrientation();
            for (XmlNode childNode : node.m_children)
            {
                try
                {
                    createElement(childNode, pe, page, null);
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Problem creating element " + childNode.m_tag + "/" + childNode.getId(), t);
                }
            }
            pe.applyComponentDataIC();
            pe.registerComponent();
            pe.updateComponentAfterCreation();
        }
        catch (RuntimeException | Error e)
        {
            // a half built element must not stay in the tree
            removeFailedElement(pe, parent);
            throw e;
        }
        finally
        {
            page.removePageElementJustProcessingXML(pe);
        }
        return pe;
    }

    /**
     * An element that needs its attributes to build its component (a public
     * createComponent(Map), e.g. CLIENTFILEEXPLORER) gets them; all others get createComponent().
     */
    private static void createComponent(PageElement pe, XmlNode node)
    {
        Method withAttributes;
        try
        {
            withAttributes = pe.getClass().getMethod("createComponent", Map.class);
        }
        catch (NoSuchMethodException e)
        {
            pe.createComponent();
            return;
        }
        try
        {
            withAttributes.invoke(pe, new HashMap<String, String>(node.m_attributes));
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        }
        catch (IllegalAccessException e)
        {
            throw new Error("createComponent(Map) not accessible: " + pe.getClass().getName(), e);
        }
    }

    /**
     * Undoes what the element registered so far and takes it out of its parent.
     */
    private static void removeFailedElement(PageElement pe, PageElement parent)
    {
        try
        {
            pe.destroy();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Problem destroying element that failed to build: " + pe.getId(), t);
        }
        if (parent != null && parent.getChildren().contains(pe))
            parent.removeChild(pe);
    }

    /**
     * Calls the setters of all attributes of the node; with update only of those whose value
     * differs from the last applied XML, and the attributes that vanished are set to null.
     * The id is not passed, it is set before createComponent.
     */
    static void applyAttributes(PageElement pe, XmlNode node, boolean update)
    {
        Map<String, String> previous = pe.m_xmlAttributes;
        for (Map.Entry<String, String> entry : node.m_attributes.entrySet())
        {
            if (ATTRIBUTE_ID.equals(entry.getKey()))
                continue;
            // an update passes only changed values: some setters act on every call (trigger)
            if (update && entry.getValue().equals(previous.get(entry.getKey())))
                continue;
            applyAttribute(pe, entry.getKey(), entry.getValue());
        }
        if (update)
        {
            for (String name : previous.keySet())
            {
                if (!ATTRIBUTE_ID.equals(name) && !node.m_attributes.containsKey(name))
                    applyAttribute(pe, name, null);
            }
        }
        pe.m_xmlAttributes = new HashMap<String, String>(node.m_attributes);
    }

    static void applyAttribute(PageElement pe, String name, String value)
    {
        Method setter = findSetter(pe.getClass(), name);
        if (setter == null)
        {
            CLog.L.log(CLog.LL_WAR, "No setter for attribute " + name + " in " + pe.getClass().getName());
            return;
        }
        try
        {
            setter.invoke(pe, value);
        }
        catch (InvocationTargetException e)
        {
            CLog.L.log(CLog.LL_ERR, "Problem setting attribute " + name + "=" + value + " in " + pe.getClass().getName() + "/" + pe.getId(), e.getCause());
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem setting attribute " + name + "=" + value + " in " + pe.getClass().getName() + "/" + pe.getId(), t);
        }
    }

    /**
     * @return the public method set&lt;Name&gt;(String) of the class, null if there is none
     */
    static synchronized Method findSetter(Class c, String name)
    {
        Map<String, Method> setters = s_setters.get(c);
        if (setters == null)
        {
            setters = new HashMap<String, Method>();
            s_setters.put(c, setters);
        }
        Method result = setters.get(name);
        if (result == null)
        {
            result = NO_SETTER;
            if (name.length() > 0)
            {
                String methodName = "set" + ValueManager.toUpperCaseId(name.substring(0, 1)) + name.substring(1);
                try
                {
                    result = c.getMethod(methodName, String.class);
                }
                catch (NoSuchMethodException e)
                {
                    result = NO_SETTER;
                }
            }
            setters.put(name, result);
        }
        return result == NO_SETTER ? null : result;
    }
}
