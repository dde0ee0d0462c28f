package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Date;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.SizeCategories;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Transfers size of the element "above" to the server
 */

public class SIZETRANSFERElement extends PageElement {

    public void setSizevalue(String value) {
        m_sizevalue = value;
    }

    public String getSizevalue() {
        return m_sizevalue;
    }

    /**
     * To decouple the pure size from the location where this element is nested
     * within we can also transfer categories only
     */

    public void setHorizontalcategories(String value) {
        m_horizontalcategories = value;
        // Once categories are set, the category name is transferred instead of the pixel size.
        m_hcs = new SizeCategories(value);
    }

    public String getHorizontalcategories() {
        return m_horizontalcategories;
    }

    public void setVerticalcategories(String value) {
        m_verticalcategories = value;
        m_vcs = new SizeCategories(value);
    }

    public String getVerticalcategories() {
        return m_verticalcategories;
    }

    PageElement m_pageElementAbove = null;

    String m_horizontalcategories;

    String m_verticalcategories;

    SizeCategories m_hcs = null;

    SizeCategories m_vcs = null;

    public void createComponent() {
        // The listener is attached to the nearest element that has a component; destroyElement
        // removes it again.
        m_pageElementAbove = findPageElementWithComponent();
        m_pageElementAbove.getComponent().addComponentListener(m_sizeChangeListener);
        getPage().addNotifiedByCallServerElements(this);
    }

    public Component getComponent() {
        return null;
    }

    public void invalidateLayoutSizeBuffer() {
    }

    public void destroyElement() {
        super.destroyElement();
        m_pageElementAbove.getComponent().removeComponentListener(m_sizeChangeListener);
        m_pageElementAbove = null;
    }

    /**
     * With each data transfer the current size of the element above is
     * registered as dirty information if it has changed.
     */
    public boolean notifyCallServer() {
        super.notifyCallServer();
        transferSizeExecute();
        return true;
    }

    String m_sizevalue;

    ComponentListener m_sizeChangeListener = new DefaultComponentListener() {
        public void componentResized(ComponentEvent e) {
            transferSizeDuringChange();
        }

    };

    /**
     * Incremented on every resize. A scheduled runner transfers only if the count is still the one
     * it was created with.
     */
    long m_currentStatusCount = 0;

    /**
     * Only with flush "true" is a transfer scheduled while resizing. Otherwise the size goes along
     * with the next server call through notifyCallServer. For example, three resizes within 500 ms
     * raise the count to 3, and only the runner created with 3 transfers.
     */
    protected void transferSizeDuringChange() {

        // if flush, we do a 500ms waiting until we trigger the data transfer with
        // updated values (not correct ones which we have immediately)
        //
        if ("true".equals(getFlush())) {

            // update our "I've moved" status by one step
            m_currentStatusCount++;

            // define run times
            long runAt = System.currentTimeMillis() + 500; // 500 MS later

            // runner only transfers if the status was not changed in between, i.e.
            // the size is stable
            class TransferSizeRunner implements Runnable {

                long i_startStatus;

                public TransferSizeRunner(long startStatus) {
                    i_startStatus = startStatus;
                }

                public void run() {
                    // no further size change since scheduling
                    if (m_currentStatusCount == i_startStatus) {
                        transferSizeExecute();
                    }
                }

            }

            ClientMessageGenerator.getInstance().invokeRunnableAt(new TransferSizeRunner(m_currentStatusCount),
                    new Date(runAt));
        }

    }

    protected void transferSizeExecute() {

        Component pc = m_pageElementAbove.getComponent();
        if (pc != null) {

            // Pixel sizes are passed through Scale.calculateSize. With categories the category is
            // sent instead, and "null" is sent when no category matches.
            String width = Scale.calculateSize(pc.getWidth()) + "";
            if (m_hcs != null) {
                width = m_hcs.getCategory(pc.getWidth());
                if (width == null) {
                    width = "null";
                }
            }

            String height = Scale.calculateSize(pc.getHeight()) + "";
            if (m_vcs != null) {
                height = m_vcs.getCategory(pc.getHeight());
                if (height == null) {
                    height = "null";
                }
            }

            // The format is "width;height", for example "800;600".
            String newValue = width + ";" + height;

            // An unchanged value is not registered again, so repeated calls produce no duplicate
            // dirty information.
            if (ValueManager.checkIfStringsAreEqual(newValue, m_sizevalue)) {
                return;

            } else {
                m_sizevalue = newValue;
                registerDirtyInformation(getId(), newValue);
            }

        }
    }

}
