package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

import org.daltenia.client.controls.impl.CCMenuItem;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Item of a POPUPMENUElement. The popup menu collects the items when it is opened. Selecting an
 * enabled item sends "invoke" for "&lt;id&gt;.action"; the hotkey is shown as comment and is
 * processed by the popup menu (only for the elements that use the menu).
 */
public class MENUITEMElement extends PageElement
{
    protected JMenuItem m_menuItem;

    String m_text;
    String m_image;

    boolean m_changeText = false;
    boolean m_changeImage = false;
    boolean m_changeEnabledMI = false;
    boolean m_changeHotkeyMI = false;

    public void setText(String value)
    {
        m_text = value;
        m_changeText = true;
    }

    public String getText()
    {
        return m_text;
    }

    public void setImage(String value)
    {
        if (ValueManager.checkIfStringsAreEqual(value, m_image))
            return;
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    @Override
    public void setEnabled(String value)
    {
        super.setEnabled(value);
        m_changeEnabledMI = true;
    }

    @Override
    public void setHotkey(String value)
    {
        super.setHotkey(value);
        m_changeHotkeyMI = true;
    }

    @Override
    public void createComponent()
    {
        m_menuItem = new CCMenuItem(null);
        m_menuItem.addActionListener(new DefaultActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                processUserSelection();
            }
        });
    }

    @Override
    public Component getComponent()
    {
        return m_menuItem;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeText)
        {
            m_changeText = false;
            m_menuItem.setText(m_text);
        }
        if (m_changeImage)
        {
            m_changeImage = false;
            ImageIcon icon = null;
            if (m_image != null)
                icon = getPage().loadImageIcon(m_image);
            m_menuItem.setIcon(icon);
        }
        if (m_changeEnabledMI)
        {
            m_changeEnabledMI = false;
            m_menuItem.setEnabled(m_enabled);
        }
        if (m_changeHotkeyMI)
        {
            m_changeHotkeyMI = false;
            String comment = null;
            if (m_hotkey != null)
            {
                ValueManager.HotKeyInfo hki = ValueManager.decodeHotKey(m_hotkey);
                if (hki != null)
                    comment = ValueManager.createHotKeyString(hki);
            }
            if (m_menuItem instanceof CCMenuItem)
                ((CCMenuItem) m_menuItem).setComment(comment);
        }
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
        // not part of a layout
    }

    @Override
    public void destroyElement()
    {
        // the item may still sit in the popup menu
        Container parent = m_menuItem.getParent();
        if (parent != null)
            parent.remove(m_menuItem);
        super.destroyElement();
    }

    /**
     * Reaction on the selection by the user (mouse or popup menu hotkey).
     */
    protected void processUserSelection()
    {
        if (!m_enabled)
            return;
        getPage().callServer(this, getId() + ".action", "invoke");
    }
}
