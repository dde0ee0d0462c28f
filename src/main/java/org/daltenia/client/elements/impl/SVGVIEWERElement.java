/*
 * Shows SVG content in a CCSVGCanvas and, when element selection is switched on, sends the data of
 * a selected SVG element to the server. Setters store text values and raise change flags that
 * applyComponentData consumes, applying the explicit size before loading the SVG. Selections
 * travel from the canvas through SVGListener into processElementSelection.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Dimension;

import org.daltenia.client.controls.impl.CCSVGCanvas;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Renders a panel that shows SVG - scalable vector graphics.
 */
public class SVGVIEWERElement extends PageElementColumn {

    boolean m_withelementselection;

    /**
     * No change flag is raised because the value is checked each time a selection arrives.
     */
    public void setWithelementselection(String value) {
        m_withelementselection = ValueManager.decodeBoolean(value, false);
    }

    public String getWithelementselection() {
        return "" + m_withelementselection;
    }

    String m_svg;

    public void setSvg(String value) {
        m_svg = value;
        m_changeSvg = true;
    }

    public String getSvg() {
        return m_svg;
    }

    String m_svgwidth;

    public void setSvgwidth(String value) {
        m_svgwidth = value;
        m_changeSvgSize = true;
    }

    public String getSvgwidth() {
        return m_svgwidth;
    }

    String m_svgheight;

    public void setSvgheight(String value) {
        m_svgheight = value;
        m_changeSvgSize = true;
    }

    public String getSvgheight() {
        return m_svgheight;
    }

    boolean m_changeSvg = false;

    boolean m_changeSvgSize = false;

    CCSVGCanvas m_svgCanvas;

    SVGListener m_svgListener;

    class SVGListener implements CCSVGCanvas.IListener {
        public void reactOnElementSelected(String elementData) {
            processElementSelection(elementData);
        }

    }

    @Override
    public void createComponent() {
        m_svgCanvas = new CCSVGCanvas();
        m_svgListener = new SVGListener();
        m_svgCanvas.setListener(m_svgListener);
    }

    @Override
    public Component getComponent() {
        return m_svgCanvas;
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        // An explicit size is used only when both width and height are set; each is decoded with
        // 100 passed as the fallback. A width of "300" with no height clears the explicit size
        // instead.
        if (m_changeSvgSize) {
            m_changeSvgSize = false;
            if (m_svgheight != null && m_svgwidth != null) {
                int svgWidth = ValueManager.decodeInt(m_svgwidth, 100);
                int svgHeight = ValueManager.decodeInt(m_svgheight, 100);
                m_svgCanvas.setExplicitSVGSize(new Dimension(svgWidth, svgHeight));
            } else {
                m_svgCanvas.setExplicitSVGSize(null);
            }
        }
        // Runs after the size step, so a size changed in the same pass is already set when the SVG
        // loads.
        if (m_changeSvg) {
            m_changeSvg = false;
            m_svgCanvas.loadSVG(m_svg);
        }
    }

    @Override
    public void destroyElement() {
        // The listener is detached and the canvas is dropped, so getComponent returns null
        // afterwards.
        super.destroyElement();
        m_svgCanvas.setListener(null);
        m_svgCanvas = null;
        m_svgListener = null;
    }

    /**
     * The selected element's data is encoded as the single argument of an svgelementselection
     * call, which the page sends once sending is possible.
     */
    public void processElementSelection(String elementData) {
        // pass selection to the server only if the feature is active
        if (m_withelementselection) {
            String method = ValueManager.encodeMethod("svgelementselection", new String[] { elementData });
            getPage().callServerWhenPossible(this, getId() + ".action", method, null);
        }
    }
}
