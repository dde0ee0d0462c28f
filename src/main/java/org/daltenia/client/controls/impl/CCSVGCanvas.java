package org.daltenia.client.controls.impl;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.io.StringReader;

import javax.swing.SwingUtilities;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.ViewBox;
import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.util.XMLResourceDescriptor;
import org.daltenia.client.util.log.CLog;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * Panel showing an SVG graphic (Batik). The SVG is given as markup (starting with '<') or as URL.
 * A click on an element is passed to the listener with the id of the clicked element (or of the
 * nearest enclosing element that has an id).
 */
public class CCSVGCanvas extends JSVGCanvas {

    public interface IListener {
        public void reactOnElementSelected(String elementData);
    }

    static final String JDK_SAX_PARSER = "com.sun.org.apache.xerces.internal.parsers.SAXParser";

    IListener m_listener;

    Dimension m_explicitSVGSize;

    /**
     * Reacts on clicks inside the document (runs in Batik's update thread).
     */
    class ClickListener implements EventListener {
        public void handleEvent(Event evt) {
            Node node = (Node) evt.getTarget();
            while (node != null) {
                if (node instanceof Element) {
                    String id = ((Element) node).getAttribute("id");
                    if (id != null && id.length() > 0) {
                        final String elementData = id;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (m_listener != null) {
                                    m_listener.reactOnElementSelected(elementData);
                                }
                            }
                        });
                        return;
                    }
                }
                node = node.getParentNode();
            }
        }
    }

    public CCSVGCanvas() {
        super(null, true, false);
        // dynamic, so that DOM click events are delivered
        setDocumentState(ALWAYS_DYNAMIC);
        setOpaque(false);
    }

    public void setListener(IListener listener) {
        m_listener = listener;
    }

    /**
     * Size the SVG is rendered in (null: the document's own size). Applies to the next loadSVG.
     */
    public void setExplicitSVGSize(Dimension size) {
        m_explicitSVGSize = size;
    }

    /**
     * Keeps the size the page element gives the canvas: Batik would replace it by the document's
     * size, and the page's next layout would then shrink and move the canvas inside its cell.
     */
    @Override
    public void setMySize(Dimension d) {
        // the page element sets the preferred size from its width and height
    }

    /**
     * Shows the document in its own width and height (those of the explicit size once set): a
     * viewBox is fitted into that size, not into the whole component.
     */
    @Override
    protected AffineTransform calculateViewingTransform(String fragIdent, SVGSVGElement svgElt) {
        Dimension2D size = getSVGDocumentSize();
        return ViewBox.getViewTransform(fragIdent, svgElt, (float) size.getWidth(), (float) size.getHeight(), bridgeContext);
    }

    /**
     * Loads and shows the SVG; null or empty clears the canvas.
     */
    public void loadSVG(String svg) {
        try {
            if (svg == null || svg.trim().length() == 0) {
                setSVGDocument(null);
                return;
            }
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(findParserClassName());
            SVGDocument doc;
            if (svg.trim().startsWith("<")) {
                doc = factory.createSVGDocument("http://localhost/ccsvg.svg", new StringReader(svg));
            } else {
                doc = factory.createSVGDocument(svg);
            }
            applyExplicitSize(doc);
            ((EventTarget) doc.getDocumentElement()).addEventListener("click", new ClickListener(), false);
            setSVGDocument(doc);
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_ERR, "Problem when loading SVG", t);
            setSVGDocument(null);
        }
    }

    /**
     * The JDK's own SAX parser: the default SAX parser on the class path may be an old one that
     * does not support the features Batik sets.
     */
    private static String findParserClassName() {
        try {
            Class.forName(JDK_SAX_PARSER);
            return JDK_SAX_PARSER;
        } catch (Throwable t) {
            return XMLResourceDescriptor.getXMLParserClassName();
        }
    }

    /**
     * Sets width and height of the root element. If the root has no viewBox, one is created from
     * its original width and height, so that the content is scaled into the new size.
     */
    private void applyExplicitSize(SVGDocument doc) {
        if (m_explicitSVGSize == null) {
            return;
        }
        Element root = doc.getDocumentElement();
        String viewBox = root.getAttribute("viewBox");
        if (viewBox == null || viewBox.length() == 0) {
            try {
                float w = Float.parseFloat(root.getAttribute("width").replace("px", "").trim());
                float h = Float.parseFloat(root.getAttribute("height").replace("px", "").trim());
                root.setAttributeNS(null, "viewBox", "0 0 " + w + " " + h);
            } catch (Throwable t) {
                // no numeric size: the content keeps its coordinates
            }
        }
        root.setAttributeNS(null, "width", "" + m_explicitSVGSize.width);
        root.setAttributeNS(null, "height", "" + m_explicitSVGSize.height);
    }
}
