package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.controls.impl.CCImageAnonymizer;
import org.daltenia.client.elements.PageElementColumn;

import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Component to edit an image - blacking it out, fixing up, etc. This element is different to
 * {@link IMAGEANONYMIZERElement} since it shows the editor directly on the page.
 * 
 * hexdata - Use this to initialize the element with an image data hex string.
 * 
 * Pen size, pen color and changed image data are passed back when the page calls the server.
 * 
 * Trigger undo via "triggerundo" property.
 */
public class IMAGEANONYMIZERDIRECTElement extends PageElementColumn {

    /**
     * Created lazily on the first getComponent or applyComponentData call. Pen limits, palette and
     * the allow flags are fixed at that moment, and later changes to them do not reach the editor.
     */
    CCImageAnonymizer m_anonymizer;

    boolean m_allowpencolorupdate = true;
    boolean m_allowpensizeupdate = true;
    int m_pensize = 10;
    int m_pensizemin = 10;
    int m_pensizemax = 25;
    String m_pencolor = "#000000";
    String m_colorpalette = "#000000;#FFFFFF;#FF0000;#00FF00;#0000FF";

    String m_triggerundo = null;
    boolean m_changeTriggerundo;

    String m_hexdata = null;
    boolean m_changeHexdata = false;

    public void setPensize(String value) {
        m_pensize = ValueManager.decodeInt(value, 10);
    }

    public String getPensize() {
        return "" + m_pensize; //$NON-NLS-1$
    }

    public void setPensizemax(String value) {
        m_pensizemax = ValueManager.decodeInt(value, 25);
    }

    public String getPensizemax() {
        return "" + m_pensizemax; //$NON-NLS-1$
    }

    public void setPensizemin(String value) {
        m_pensizemin = ValueManager.decodeInt(value, 10);
    }

    public String getPensizemin() {
        return "" + m_pensizemin; //$NON-NLS-1$
    }

    public void setPencolor(String value) {
        m_pencolor = value;
    }

    public String getPencolor() {
        return m_pencolor;
    }

    public void setAllowpencolorupdate(String value) {
        m_allowpencolorupdate = ValueManager.decodeBoolean(value, true);
    }

    public String getAllowpencolorupdate() {
        return "" + m_allowpencolorupdate; //$NON-NLS-1$
    }

    public void setAllowpensizeupdate(String value) {
        m_allowpensizeupdate = ValueManager.decodeBoolean(value, true);
    }

    public String getAllowpensizeupdate() {
        return "" + m_allowpensizeupdate; //$NON-NLS-1$
    }

    public void setColorpalette(String value) {
        m_colorpalette = value;
    }

    public String getColorpalette() {
        return m_colorpalette;
    }

    public void setTriggerundo(String value) {
        m_triggerundo = value;
        m_changeTriggerundo = true;
    }

    public String getTriggerundo() {
        return m_triggerundo;
    }

    public void setHexdata(String value) {
        m_hexdata = value;
        m_changeHexdata = true;
    }

    public String getHexdata() {
        return m_hexdata;
    }

    @Override
    public void createComponent() {
        // Registering here makes the page call notifyCallServer before server calls, so pen and
        // image changes are sent.
        getPage().addNotifiedByCallServerElements(this);
    }

    @Override
    public Component getComponent() {
        createComponentLater();
        return m_anonymizer;
    }

    /**
     * This is done when component and data will be retrieved
     */
    private void createComponentLater() {
        // Created only once. Pen color and size set later reach the editor only through its own
        // controls.
        if (m_anonymizer != null)
            return;

        // mode 1: editor shown directly on the page
        m_anonymizer = new CCImageAnonymizer(1, m_allowpensizeupdate, m_allowpencolorupdate,
                m_pensizemin, m_pensizemax, m_colorpalette);
        m_anonymizer.setPenColor(ValueManager.decodeColor(m_pencolor));
        m_anonymizer.setPenSize(m_pensize);
        m_anonymizer.setListener(new CCImageAnonymizer.IListener() {

            @Override
            public void reactOnOK() {

            }

            @Override
            public void reactOnCancel() {

            }

            @Override
            public void reactOnToolChange() {

            }
        });
    }

    @Override
    public void applyComponentData() {
        // make sure the component exists before applying data
        createComponentLater();
        super.applyComponentData();

        // new hexdata: load the image and reset edits
        if (m_changeHexdata) {
            m_changeHexdata = false;
            if (m_hexdata == null) {
                // A null hexdata loads an empty byte array, so the editor always receives non-null
                // data on this path.
                m_anonymizer.setImageData(new byte[0]);
            } else {
                byte[] bytes = ValueManager.decodeHexString(m_hexdata);
                m_anonymizer.setImageData(bytes);
            }
            m_anonymizer.undo();
        }

        if (m_changeTriggerundo) {
            m_changeTriggerundo = false;
            // Any non-null value triggers an undo, even if it repeats the previous value. Setting
            // null only clears the flag.
            if (m_triggerundo != null) {
                m_anonymizer.undo();
            }

        }
    }

    /**
     * Registers changed pen size, pen color and image data.
     */
    @Override
    public boolean notifyCallServer() {
        // The pen size is sent only when the editor's value differs from the last known one.
        // m_pensize then tracks the editor.
        if (m_pensize != m_anonymizer.getPenSize()) {
            m_pensize = m_anonymizer.getPenSize();
            getPage().registerDirtyInformation(getId() + ".pensize", m_pensize + "", false, null); //$NON-NLS-1$
        }

        // Colors are compared in their encoded string form, so only a real change is sent.
        String pencolor = ValueManager.encodeColor(m_anonymizer.getPenColor());
        if (!ValueManager.checkIfStringsAreEqual(m_pencolor, pencolor)) {
            m_pencolor = pencolor;
            getPage().registerDirtyInformation(getId() + ".pencolor", m_pencolor, false, null); //$NON-NLS-1$
        }

        if (m_anonymizer.checkIfChanged()) {
            byte[] bytes = m_anonymizer.calculateUpdatedImageData();
            String hexData = ValueManager.encodeHexString(bytes);
            m_hexdata = hexData;
            registerDirtyInformation(getId(), m_hexdata, false, true, null, false);
            // Resetting after sending ensures the same edits are not sent again on the next server
            // call.
            m_anonymizer.resetCheckIfChanged();
        }
        return true;
    }

}
