/*
 * A row element whose only extra property is the gap between columns, decoded from a size string
 * with 0 as the default. Setting it forwards the gap straight to the row's FlexTableLayoutRow and
 * raises a flag. applyComponentData then only tells the layout that the control size changed.
 */
package org.daltenia.client.elements.impl;

import org.daltenia.client.controls.layout.FlexTableLayoutRow;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementRow;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Multi-column element providing space for a single Row instance. Allows to set the
 * distance between columns.
 */
public class ROWElement extends PageElementRow {

    /**
     * The cast requires that m_row, provided by the superclass, is already a FlexTableLayoutRow
     * when this setter runs.
     */
    public void setColdistance(String value) {
        m_coldistance = ValueManager.decodeSize(value, 0);
        m_changeColdistance = true;
        ((FlexTableLayoutRow) m_row).setColdistance(m_coldistance);
    }

    public String getColdistance() {
        return "" + m_coldistance;
    }

    int m_coldistance = 0;

    boolean m_changeColdistance;

    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeColdistance) {
            m_changeColdistance = false;
            notifyChangeOfControlSize(this);
        }
    }

    /** changes position of hierarchy entry
     * 
     */
    public void moveChildElement(PageElement child, int idx) {
        super.moveChildElement(child, idx);
    }

}
