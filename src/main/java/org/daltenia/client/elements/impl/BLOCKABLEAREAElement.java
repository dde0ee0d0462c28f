/*
 * Pane element that, after creating its component, adds a Row named after its id to its container
 * and exposes that row through IRowProvider; getRow returns null before createComponent.
 */
package org.daltenia.client.elements.impl;

import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.elements.IRowProvider;
import org.daltenia.client.util.log.CLogConstants;

/**
 * BLOCKABLEAREAElement
 * 
 */
public class BLOCKABLEAREAElement extends PANEElement implements CLogConstants, IRowProvider
{
    Row m_row;
    
    @Override
    public void createComponent()
    {
        super.createComponent();
        m_row = getContainer().addRow("from BLOCKABLEAREA " + getId());
    }
    
    public Row getRow()
    {
        return m_row;
    }
}
