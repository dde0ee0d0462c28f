/*
 * Shows an image loaded by name through the page's loadImageIcon in a LabelIcon. As with
 * HEXIMAGEElement, setters store values and raise change flags, and applyComponentData applies and
 * clears only the flagged ones, so createComponent must run before it. When a new image is loaded
 * while the width or height is unset, the element reports a size change so that layout can adapt.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import javax.swing.ImageIcon;

import org.daltenia.client.controls.impl.LabelIcon;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Shows an image. The presentation can be controlled via keepratio attribute.
 */
public class IMAGEElement extends PageElementColumn implements IPageElementAlignable {

    LabelIcon m_icon;
    String m_image;
    int m_valign;
    boolean m_keepratio = true;

    boolean m_changeKeepratio = false;
    boolean m_changeImage = false;
    boolean m_changeValign = false;

    public void setImage(String value) {
        m_image = value;
        m_changeImage = true;
    }

    public String getImage() {
        return m_image;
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
        // An explicit width or height turns on image adaptation, and it is never turned off here.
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
        // The image is reloaded only when setImage was called since the last apply, not on every
        // apply.
        if (m_changeImage) {
            m_changeImage = false;
            ImageIcon ii = getPage().loadImageIcon(m_image);
            m_icon.setIcon(ii);
            // A size change is reported only when at least one dimension is open, because only
            // then can the new image change the control's size.
            if ((super.getHeight() == null) || (super.getWidth() == null))
                notifyChangeOfControlSize(this);
        }
    }

    @Override
    public void applyAllign(int align) {
        // Horizontal alignment goes straight to the label, while vertical alignment waits for
        // applyComponentData.
        m_icon.setHorizontalAlignment(align);
    }

}
