/*
 * Puts a flex table container inside a pane with drag sizers so the user can resize its content.
 * Sizer properties from the server are stored with change flags and pushed to the pane in
 * applyComponentData. While the user drags, the size listener remembers the new size and redraws
 * by setting this element's height (vertical) or width (horizontal) and reapplying its data. When
 * dragging ends, the clamped size is also registered as the element's dirty value. Resizing is
 * enabled only while the layout reports a percentage-based component; otherwise the pane reports
 * the container's minimum size.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.impl.SizeablePane;
import org.daltenia.client.controls.layout.FlexTableLayout;
import org.daltenia.client.controls.layout.IWrapFlexContainer;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.elements.PageElementContainer;
import org.daltenia.client.util.log.CLogConstants;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Renders a pane content is resizeable by user
 */

public class SIZEABLEPANEElement extends PageElementContainer implements CLogConstants {
    class MyComponentListener extends DefaultComponentListener {
        @Override
        public void componentResized(ComponentEvent e) {
        }
    }

    /**
     * Lets the inner pane class reach the element's String getHeight, since inside it getHeight
     * resolves to the component's int height.
     */
    SIZEABLEPANEElement m_this = this;

    FlexContainer m_container;

    SizeablePane m_sizeablePane;

    public FlexContainer getContainer() {
        return m_container;
    }

    Color m_sizerbackground = null;

    boolean m_changeSizerbackground = false;

    /**
     * Only the exact string "horizontal" selects horizontal mode; any other value, including null,
     * is treated as vertical.
     */
    String m_orientation = "vertical";

    boolean m_sizeratleftortopside = false;

    boolean m_sizeratrightorbottomside = true;

    int m_sizersize = 4;

    boolean m_changeSizer = false;

    /**
     * Unlike the sizer setters, this does not raise m_changeSizer, so a new orientation reaches
     * the pane only when a sizer property is also set.
     */
    public void setOrientation(String value) {
        m_orientation = value;
    }

    public String getOrientation() {
        return m_orientation;
    }

    public void setSizeratleftortopside(String value) {
        m_sizeratleftortopside = ValueManager.decodeBoolean(value, false);
        m_changeSizer = true;
    }

    public String getSizeratleftortopside() {
        return m_sizeratleftortopside + "";
    }

    public void setSizeratrightorbottomside(String value) {
        m_sizeratrightorbottomside = ValueManager.decodeBoolean(value, true);
        m_changeSizer = true;
    }

    public String getSizeratrightorbottomside() {
        return m_sizeratrightorbottomside + "";
    }

    public void setSizerbackground(String value) {
        m_sizerbackground = ValueManager.decodeColor(value, "#00000010");
        m_changeSizerbackground = true;
    }

    public String getSizerbackground() {
        return "" + m_sizerbackground;
    }

    public void setSizersize(String value) {
        m_sizersize = ValueManager.decodeSize(value, 4);
        m_changeSizer = true;
    }

    public String getSizersize() {
        return m_sizersize + "";
    }

    public Component getComponent() {
        return m_sizeablePane;
    }

    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeSizerbackground) {
            m_changeSizerbackground = false;
            m_sizeablePane.setResizerBackground(m_sizerbackground);
        }
        // Orientation, both sizer sides and the sizer size are pushed together whenever any sizer
        // setter has run. A size notification follows because the pane's extent may change.
        if (m_changeSizer) {
            m_changeSizer = false;
            if ("horizontal".equals(m_orientation))
                m_sizeablePane.setHorizontalOrientation(true);
            else
                m_sizeablePane.setHorizontalOrientation(false);
            m_sizeablePane.setSizeratLOTSide(m_sizeratleftortopside);
            m_sizeablePane.setSizeratROBSide(m_sizeratrightorbottomside);
            m_sizeablePane.setStrecherSize(m_sizersize);
            notifyChangeOfControlSize(this);
        }
    }

    public void clearComponentData() {
        super.clearComponentData();
    }

    public void createComponent() {
        m_container = new FlexTableContainer(getPage(), getId());
        m_container.setPreferredSize(new Dimension(-100, -100));
        // Must come after m_container is created, because the pane's constructor receives
        // m_container and getFlexContainers returns it.
        m_sizeablePane = new SizeableFlexTableContainer();
        m_sizeablePane.setHorizontalContentPadding(0);
    }

    public void setHeight(String value) {
        super.setHeight(value);
    }

    /**
     * During a drag, each new size is drawn at once and remembered; when sizing ends, the last
     * remembered size is processed and sent.
     */
    class MySizeChangeListener implements SizeablePane.ISizeChangedListener {
        int i_newSize;

        public void reactOnFinishedWithSizing() {

            processChangeOfSize(i_newSize);
        }

        public void reactOnNewSize(boolean rightOrBottomSizerWasUsed, int newSize) {
            i_newSize = newSize;
            drawChangeOfSize(i_newSize);
        }
    }

    class SizeableFlexTableContainer extends SizeablePane implements IWrapFlexContainer {
        public SizeableFlexTableContainer() {
            super(m_container, new MySizeChangeListener(), getPage());
            setHorizontalOrientation(false);
        }

        public void sizeWrappedFlexContainers() {
        }

        public FlexContainer[] getFlexContainers() {
            return new FlexContainer[] { m_container };
        }

        @Override
        public Dimension getMinimumSize() {

            Dimension result;
            // The cast relies on the container being the FlexTableContainer built in
            // createComponent.
            FlexTableLayout ftl = (FlexTableLayout) m_container.getFlexTableLayout();
            // With no percentage-based child the content has a fixed size, so resizing is turned
            // off. The minimum is then the container's minimum plus the pane's padding, e.g.
            // 200x100 with paddings 4 and 6 gives 204x106.
            if (!ftl.checkIfOneComponentIsPercentageBased()) {
                setEnableResizing(false);
                result = m_container.getMinimumSize();
                result.width += m_sizeablePane.getHorizontalPadding();
                result.height += m_sizeablePane.getVerticalPadding();
            } else {
                // A height containing ";" carries a minimum part, which decodeMinSize turns into
                // the minimum height; the width minimum stays 0.
                if (m_this.getHeight() != null && m_this.getHeight().contains(";")) {
                    result = new Dimension(0, ValueManager.decodeMinSize(m_this.getHeight()));
                } else {
                    result = new Dimension(0, 0);
                }
            }
            return result;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension result = null;
            FlexTableLayout ftl = (FlexTableLayout) m_container.getFlexTableLayout();
            // Resizing is switched on here, during layout; in the fixed case only the container's
            // minimum height is reported.
            if (ftl.checkIfOneComponentIsPercentageBased()) {
                setEnableResizing(true);
                result = super.getPreferredSize();
            } else {
                setEnableResizing(false);
                Dimension dim = new Dimension(-100, m_container.getMinimumSize().height);
                result = dim;
            }
            return result;
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            // After the pane takes new bounds, the container is revalidated and the content sized
            // again, so the content follows every bounds change.
            super.setBounds(x, y, width, height);
            m_container.revalidate();
            super.sizeContent();
        }

    }

    private void drawChangeOfSize(int size) {
        Dimension dim = m_sizeablePane.getMinimumSize();
        // The drag size is clamped to the pane's minimum, e.g. a vertical drag to 30 with a
        // minimum height of 50 sets the height to "50".
        if (!("horizontal".equals(m_orientation))) {
            if (size < dim.height)
                size = dim.height;
            setHeight(size + "");
            // Data is reapplied at once so the new size shows during the drag.
            applyComponentData();
        } else {
            if (size < dim.width)
                size = dim.width;
            setWidth(size + "");
            applyComponentData();
        }
    }

    private void processChangeOfSize(int size) {
        // The size is clamped to the minimum, redrawn and then sent to the server as this
        // element's value.
        Dimension dim = m_sizeablePane.getMinimumSize();
        int minSize = "horizontal".equals(m_orientation) ? dim.width : dim.height;
        if (size < minSize)
            size = minSize;
        drawChangeOfSize(size);
        // Only the final size is registered; the sizes drawn from reactOnNewSize during the drag
        // are not.
        registerDirtyInformation(getId(), size + "");
    }

}
