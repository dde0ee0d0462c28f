/*
 * Shows a hex-encoded image that opens a popup editor when it is clicked or when the trigger
 * property is set. Each opening builds a new CCImageAnonymizer seeded with the current image, pen
 * size and pen color. On OK, changed pen size and color are registered as dirty values, the edited
 * image is re-encoded to hex, redrawn through updateImage and registered; on cancel the edits are
 * dropped. Both paths hide and dispose the dialog referenced by m_dialog.
 */
package org.daltenia.client.elements.impl;

import java.awt.event.MouseEvent;

import javax.swing.JDialog;

import org.daltenia.client.controls.impl.CCImageAnonymizer;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Component to edit an image - blacking it out, fixing up, etc. This element is different to
 * {@link IMAGEANONYMIZERDIRECTElement} since it opens the editor in a popup dialog.
 * 
 * hexdata - Use this to initialize the element with an image data hex string.
 * 
 * The popup is opened by clicking the image or by setting the "trigger" property to a non-null
 * value.
 */
public class IMAGEANONYMIZERElement extends HEXIMAGEElement {

    /**
     * Opens the editor on a release of the left mouse button.
     */
    class MyMouseListener extends DefaultMouseListener {

        @Override
        public void mouseReleased(MouseEvent e) {
            // The second release of a double click has a click count of 2, so a double click opens
            // only one dialog.
            if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
                openEditDialog();
            }
        }

    }

    /**
     * The pen, popup and palette defaults match the fallbacks used by the corresponding setters.
     */
    boolean m_allowpencolorupdate = true;
    boolean m_allowpensizeupdate = true;
    int m_pensize = 10;
    int m_pensizemin = 10;
    int m_pensizemax = 25;
    String m_pencolor = "#000000";

    /**
     * Holds the most recently opened dialog; the OK and cancel handlers close whatever this field
     * references when they run.
     */
    JDialog m_dialog;
    int m_popupwidth = 600;
    int m_popupheight = 400;
    String m_colorpalette = "#000000;#FFFFFF;#FF0000;#00FF00;#0000FF";

    String m_trigger = null;
    /**
     * Raised by every setTrigger call, so setting the same non-null value again opens the editor
     * again.
     */
    boolean m_changeTrigger;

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

    public void setPopupwidth(String value) {
        m_popupwidth = ValueManager.decodeInt(value, 600);
    }

    public String getPopupwidth() {
        return "" + m_popupwidth; //$NON-NLS-1$
    }

    public void setPopupheight(String value) {
        m_popupheight = ValueManager.decodeInt(value, 400);
    }

    public String getPopupheight() {
        return "" + m_popupheight; //$NON-NLS-1$
    }

    public void setColorpalette(String value) {
        m_colorpalette = value;
    }

    public String getColorpalette() {
        return m_colorpalette;
    }

    public void setTrigger(String value) {
        m_trigger = value;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    @Override
    public void createComponent() {
        // The superclass creates m_icon first, which the listener attachment needs.
        super.createComponent();
        m_icon.addMouseListener(new MyMouseListener());
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        if (m_changeTrigger) {
            m_changeTrigger = false;
            // A null trigger only clears the flag and opens nothing.
            if (m_trigger != null) {
                // Opening is deferred through CCSwingUtil.invokeMuchLater instead of happening
                // inside applyComponentData.
                CCSwingUtil.invokeMuchLater(new Runnable() {

                    public void run() {
                        openEditDialog();
                    }

                });
            }
        }
    }

    private void openEditDialog() {
        // mode 0: editor shown in a popup dialog
        final CCImageAnonymizer ccanim = new CCImageAnonymizer(0, m_allowpensizeupdate,
                m_allowpencolorupdate, m_pensizemin, m_pensizemax, m_colorpalette);
        // The editor starts from the current hex data, which reflects any earlier OK.
        byte[] imageData = ValueManager.decodeHexString(m_hexdata);
        ccanim.setImageData(imageData);
        ccanim.setPenSize(m_pensize);
        ccanim.setPenColor(ValueManager.decodeColor(m_pencolor));
        ccanim.setListener(new CCImageAnonymizer.IListener() {

            @Override
            public void reactOnOK() {
                // Example: if the pen size is changed from 10 to 15, m_pensize becomes 15 and
                // "<id>.pensize" is registered with "15".
                if (m_pensize != ccanim.getPenSize()) {
                    m_pensize = ccanim.getPenSize();
                    getPage().registerDirtyInformation(getId() + ".pensize", m_pensize + "", false, null); //$NON-NLS-1$
                }

                String pencolor = ValueManager.encodeColor(ccanim.getPenColor());
                // Colors are compared as encoded strings, so only a change that alters the encoded
                // value is registered.
                if (!ValueManager.checkIfStringsAreEqual(m_pencolor, pencolor)) {
                    m_pencolor = pencolor;
                    getPage().registerDirtyInformation(getId() + ".pencolor", m_pencolor, false, null); //$NON-NLS-1$
                }

                // The image is recomputed and registered on every OK, even if nothing was edited.
                m_hexdata = ValueManager.encodeHexString(ccanim.calculateUpdatedImageData());
                updateImage();
                registerDirtyInformation(getId(), m_hexdata);
                m_dialog.setVisible(false);
                m_dialog.dispose();
            }

            @Override
            public void reactOnCancel() {
                m_dialog.setVisible(false);
                m_dialog.dispose();
            }

            @Override
            public void reactOnToolChange() {
            }

        });
        // The dialog is built around the label component with the configured popup width and
        // height.
        m_dialog = CCSwingUtil.createDialog(getComponent(), ccanim, m_popupwidth, m_popupheight);
        m_dialog.setVisible(true);
    }

}
