package org.daltenia.client.elements.impl;

/**
 * Icon that triggers the help - popup
 */
public class HELPICONElement extends ICONElement {

    /**
     * A disabled icon sends nothing. Otherwise the server receives a help call carrying the help
     * id.
     */
    @Override
    protected void triggerServer() {
        // check if enabled
        if (!m_button.isEnabled())
            return;

        // otherwise trigger with client help
        getPage().callServer(this, getId()+".action", "help("+getHelpid()+",true)");
    }

}
