/*
 * Wraps a single-document HTML editor panel as a page element. Text set from the server is pushed
 * into the editor during applyComponentData. The element registers itself with the page for
 * call-server notification. In notifyCallServer it reads the editor's text back and registers it
 * as dirty when it differs from the last text set. createComponent must have built the editor
 * before applyComponentData or notifyCallServer run.
 */
package org.daltenia.client.elements.impl;

import com.lightdev.app.shtm.SHTMLPanelSingleDocImpl;

import java.awt.Component;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.elements.PageElementColumn;

/**
 * Provide a simple HTML editor
 */

public class SIMPLEHTMLEDITORElement extends PageElementColumn {

    //--------------------------------------------------------------------------
    //--- PROPERTIES
    //--------------------------------------------------------------------------

    String m_text;

    boolean m_changeText = false;

    SHTMLPanelSingleDocImpl m_editor;

    public void setText(String value) {
        m_text = value;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    //--------------------------------------------------------------------------
    //--- REQUIRED COMPONENT METHODS
    //--------------------------------------------------------------------------

    public void createComponent() {
        m_editor = new SHTMLPanelSingleDocImpl();
        ComponentOrientator.orientate(m_editor);
        // This registration is what ties the element to the page's call-server notification, where
        // the edited text is read back.
        getPage().addNotifiedByCallServerElements(this);
    }

    public Component getComponent() {
        return m_editor;
    }

    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeText) {
            m_changeText = false;
            m_editor.setDocumentText(m_text);
        }
    }

    @Override
    public void updateComponentAfterCreation() {
        // Validation of the parent is deferred to a later Swing event so it runs after the editor
        // has been placed; any failure, such as no parent yet, is swallowed.
        CCSwingUtil.invokeLater(new Runnable() {
            public void run() {
                try {
                    m_editor.getParent().validate();
                } catch (Throwable t) {
                }
            }
        });

    }

    //--------------------------------------------------------------------------
    //--- NOTIFICATION
    //--------------------------------------------------------------------------

    public boolean notifyCallServer() {
        super.notifyCallServer();
        String text = m_editor.getDocumentText();
        // m_text is not updated here, so the same edited text is registered again on each call
        // until setText is called with it.
        if (m_text == null && text != null || !m_text.equals(text)) {
            registerDirtyInformation(getId(), text, false, true, null, false);
        }
        return true;
    }
}
