/*
 * Element with no visible component that reacts to the server setting a non-null trigger. It marks
 * the next data transfer to show the error screen. Much later on the Swing side, it asks the page
 * to call the server with this element's action, unless the element has been destroyed by then.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;

public class SHOWCLIENTERRORSCREENElement extends PageElement {
    public void setTrigger(String value) {
        m_trigger = value;
        // The flag makes applyComponentData act once per set, even when the same trigger value is
        // sent again.
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    String m_trigger;

    boolean m_changeTrigger;

    public void createComponent() {

    }

    public Component getComponent() {
        return null;
    }

    public void invalidateLayoutSizeBuffer() {

    }

    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTrigger) {
            m_changeTrigger = false;
            if (m_trigger != null) {
                DataTransfer.nextDataTransferShowsErrorScreen();
                CCSwingUtil.invokeMuchLater(new Runnable() {
                    public void run() {
                        // The runnable runs much later, so the element may already be torn down;
                        // this check keeps a destroyed element from calling the server.
                        if (isDestroyed())
                            return;
                        getPage().callServerWhenPossible(m_this, getId() + ".action", "invoke", null);
                    }
                });
            }
        }
    }
}
