package org.daltenia.client.elements.impl;

import org.daltenia.client.controls.impl.ColSynchedRow;

/**
 * Parent element that places its column children into a column synchronized row.
 */
public interface IColSynchedRowProvider
{
    public ColSynchedRow getColSynchedRow();
}
