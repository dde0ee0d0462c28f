/*
 * No-op AdjustmentListener; subclasses override adjustmentValueChanged only where they need to
 * react.
 */
package org.daltenia.client.controls.util;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class DefaultAdjustmentListener
    implements AdjustmentListener
{
    public void adjustmentValueChanged(AdjustmentEvent i_e)
    {

    }
}
