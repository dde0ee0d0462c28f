/*
 * Setters store the text and image names and raise a change flag; applyComponentData later pushes
 * only flagged values onto the button built by createComponent and reports the size change to the
 * layout. Both a button click and the hotkey runnable check that the button is enabled before
 * calling triggerServer, so the button must exist before either can run.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.daltenia.client.controls.util.CursorUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;

/**
 * Clickable icon: a button without border and background that shows an image (optionally with
 * rollover and pressed image) and/or a text. A click or the hotkey calls triggerServer while the
 * icon is enabled.
 */
public class ICONElement extends PageElementColumn implements IPageElementAlignable
{
    protected JButton m_button;

    protected String m_text;

    protected String m_image;

    protected String m_imagerollover;

    protected String m_imagepressed;

    /**
     * Set by setText and cleared by applyComponentData, so the button text is only replaced after
     * a setter call.
     */
    boolean m_changeText;

    /**
     * Shared by all three image setters: changing any one image reloads all three icons on the
     * next apply.
     */
    boolean m_changeImage;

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
        m_image = value;
        m_changeImage = true;
    }

    public String getImage()
    {
        return m_image;
    }

    public void setImagerollover(String value)
    {
        m_imagerollover = value;
        m_changeImage = true;
    }

    public String getImagerollover()
    {
        return m_imagerollover;
    }

    public void setImagepressed(String value)
    {
        m_imagepressed = value;
        m_changeImage = true;
    }

    public String getImagepressed()
    {
        return m_imagepressed;
    }

    @Override
    public Component getComponent()
    {
        return m_button;
    }

    @Override
    public void createComponent()
    {
        m_button = new JButton();
        m_button.setBorderPainted(false);
        m_button.setContentAreaFilled(false);
        m_button.setOpaque(false);
        m_button.setMargin(new Insets(0, 0, 0, 0));
        m_button.setCursor(CursorUtil.CURSOR_HAND);
        m_button.addActionListener(new DefaultActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (m_button.isEnabled())
                {
                    triggerServer();
                }
            }
        });
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeText)
        {
            // Cleared before applying, so a later apply only acts on setter calls made after this
            // one.
            m_changeText = false;
            m_button.setText(m_text);
            notifyChangeOfControlSize(this);
        }
        if (m_changeImage)
        {
            m_changeImage = false;
            // A null image name gives a null icon, which removes that kind of icon from the
            // button.
            m_button.setIcon(loadIcon(m_image));
            m_button.setRolloverIcon(loadIcon(m_imagerollover));
            m_button.setPressedIcon(loadIcon(m_imagepressed));
            // New icons can change the button's preferred size, so the layout is told to measure
            // it again.
            notifyChangeOfControlSize(this);
        }
    }

    /**
     * Returns null for a null name without asking the page, so unset images clear the icon.
     */
    private ImageIcon loadIcon(String i_image)
    {
        if (i_image == null)
        {
            return null;
        }
        return getPage().loadImageIcon(i_image);
    }

    /**
     * The value goes straight to JButton, which only accepts the horizontal SwingConstants values
     * and throws IllegalArgumentException for others.
     */
    public void applyAllign(int align)
    {
        m_button.setHorizontalAlignment(align);
    }

    @Override
    protected Runnable createHotkeyCallBack()
    {
        return new Runnable()
        {
            public void run()
            {
                // The hotkey does not go through the button, so the enabled state is checked here
                // as well.
                if (m_button.isEnabled())
                {
                    triggerServer();
                }
            }
        };
    }
}
