package org.daltenia.client.elements.impl;

import java.awt.Dialog;

import org.daltenia.client.elements.PageElementPopup;

/**
 * Popup window that blocks the rest of the application while it is open.
 */
public class MODALPOPUPElement extends PageElementPopup
{
    @Override
    protected Dialog.ModalityType defineModalityType()
    {
        return Dialog.ModalityType.APPLICATION_MODAL;
    }
}
