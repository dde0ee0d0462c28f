package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JFrame;

import org.daltenia.client.page.PageBrowser;

/**
 * Frame whose content component fills the content pane; other components added to the frame keep
 * the bounds they are given (overlays). In flat mode an undecorated frame draws its own border and
 * title bar (flat mode settings of PageBrowser); the title bar moves the frame and has a close
 * button that asks the window listeners to close the frame.
 */
public class FlatFrame extends JFrame
{
    FlatContentPane m_contentPane;

    public FlatFrame()
    {
        this(false);
    }

    public FlatFrame(boolean flatmode)
    {
        m_contentPane = new FlatContentPane(this, flatmode, PageBrowser.s_flatmodetitlebgpaintframe);
        setContentPane(m_contentPane);
    }

    /**
     * Adds the component that fills the frame (below the components added otherwise).
     */
    public Component addContentComponent(Component component)
    {
        return m_contentPane.addContentComponent(component);
    }

    /**
     * The area the content component gets, relative to the content pane.
     */
    public Rectangle getRootPaneBounds()
    {
        return m_contentPane.calculateContentBounds();
    }

    /**
     * The flat decoration is switched on when the frame becomes displayable, because only then it
     * is fixed whether the frame is undecorated.
     */
    @Override
    public void addNotify()
    {
        if (isUndecorated())
        {
            m_contentPane.showTitleBar(PageBrowser.s_flatmodeborderframe);
        }
        super.addNotify();
    }
}
