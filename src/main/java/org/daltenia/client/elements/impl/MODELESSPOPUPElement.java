package org.daltenia.client.elements.impl;

import java.awt.Dialog;

import org.daltenia.client.elements.PageElementPopup;

/**
 * Popup window that leaves the other windows usable while it is open (may be opened as frame).
 */
public class MODELESSPOPUPElement extends PageElementPopup
{
    @Override
    protected Dialog.ModalityType defineModalityType()
    {
        return Dialog.ModalityType.MODELESS;
    }
}
