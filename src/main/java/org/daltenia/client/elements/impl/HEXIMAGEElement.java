/*
 * Shows an image decoded from a hex string in a LabelIcon. Setters only store values and raise
 * change flags; applyComponentData pushes just the flagged values to the label and clears those
 * flags, so createComponent must run before it. When new image data is applied while the width or
 * height is unset, the element reports a size change so that layout can adapt. updateImage is
 * reused by IMAGEANONYMIZERElement after editing.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import javax.swing.ImageIcon;

import org.daltenia.client.controls.impl.LabelIcon;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.SwingImageUtil;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Image built from hex encoded image data
 */
public class HEXIMAGEElement extends PageElementColumn implements IPageElementAlignable {

    LabelIcon m_icon;
    String m_hexdata;
    boolean m_keepratio = true;
    int m_valign;

    /**
     * Starts false by the Java default, so nothing is decoded until setHexdata is called.
     */
    boolean m_changeHexdata;
    boolean m_changeKeepratio = false;
    boolean m_changeValign = false;

    String m_type = "icon";

    public void setHexdata(String value) {
        m_hexdata = value;
        m_changeHexdata = true;
    }

    public String getHexdata() {
        return m_hexdata;
    }

    public void setKeepratio(String value) {
        m_keepratio = ValueManager.decodeBoolean(value, true);
        m_changeKeepratio = true;
    }

    public String getKeepratio() {
        return "" + m_keepratio;
    }

    public void setValign(String value) {
        m_valign = ValueManager.decodeValign(value);
        m_changeValign = true;
    }

    public String getValign() {
        return "" + m_valign;
    }

    @Override
    public Component getComponent() {
        return m_icon;
    }

    @Override
    public void createComponent() {
        m_icon = new LabelIcon(getPage(), LabelIcon.TYPE_IMAGE);
        m_icon.setOpaque(false);
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();
        // An explicit width or height turns on image adaptation; nothing here ever switches it
        // back off.
        if ((super.getHeight() != null) || (super.getWidth() != null))
            m_icon.setAdaptImageSize(true);
        if (m_changeKeepratio) {
            m_changeKeepratio = false;
            m_icon.setKeepRatio(m_keepratio);
        }
        if (m_changeValign) {
            m_changeValign = false;
            m_icon.setVerticalAlignment(m_valign);
        }
        if (m_changeHexdata) {
            m_changeHexdata = false;
            updateImage();
            // A size change is reported only when at least one dimension is open, because the new
            // image can then change the control's natural size.
            if ((super.getHeight() == null) || (super.getWidth() == null))
                notifyChangeOfControlSize(this);
        }
    }

    @Override
    public void applyAllign(int align) {
        m_icon.setHorizontalAlignment(align);
    }

    protected void updateImage() {
        byte[] hexis = ValueManager.decodeHexString(m_hexdata);
        // When decodeHexString returns null the icon is cleared instead of an image being built.
        if (hexis != null) {
            ImageIcon ii = new ImageIcon(hexis);
            ii = SwingImageUtil.calculateScaledImageIcon(ii, true);
            m_icon.setIcon(ii);
        } else
            m_icon.setIcon(null);
    }

}
