/*
 * Wraps a JProgressBar whose painted string and numeric value come from string properties. Setters
 * only store the new value and raise a change flag. applyComponentData needs createComponent to
 * have run first; it pushes each flagged value into the bar and clears that flag, so several sets
 * before one apply cause a single update.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import javax.swing.JProgressBar;

import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Single-column element representing the ProgressBar. Allows to set a progress-value
 * together with a bar and a description text.
 */
public class PROGRESSBARElement extends PageElementColumn {

    JProgressBar m_progressBar;

    public void setText(String value) {
        m_text = value;
        m_changeText = true;
    }

    public String getText() {
        return m_text;
    }

    String m_text;

    boolean m_changeText = false;

    public void setValue(String value) {
        // The value is decoded to an int with 0 passed as the default, so getValue returns the
        // decoded number rather than the raw string that was set.
        m_value = ValueManager.decodeInt(value, 0);
        m_changeValue = true;
    }

    public String getValue() {
        return "" + m_value;
    }

    int m_value;

    boolean m_changeValue = false;

    public void createComponent() {
        m_progressBar = new JProgressBar();
        m_progressBar.setStringPainted(true);
    }

    public Component getComponent() {
        return m_progressBar;
    }

    public void applyComponentData() {
        super.applyComponentData();

        if (m_changeValue) {
            m_changeValue = false;
            m_progressBar.setValue(m_value);
        }

        if (m_changeText) {
            m_changeText = false;
            m_progressBar.setString(m_text);
        }
    }

}
