package org.daltenia.client.elements.impl;

import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.elements.IRowProvider;
import org.daltenia.client.util.log.CLogConstants;

/**
 * Single-column element that holds a panel providing a row to which content can be
 * attached.
 */
public class SCALEPANEElement extends PANEElement implements CLogConstants,IRowProvider {

    Row m_row;

    public void createComponent() {
        super.createComponent();
        // The row is created once per createComponent. getRow returns null before that.
        m_row = getContainer().addRow("from SCALEPANE " + getId());
    }

    public Row getRow() {
        return m_row;
    }

}
