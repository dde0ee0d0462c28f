/*
 * Serves as its own layout manager: the content component fills the area inside the insets and
 * below the title bar, while every other child keeps whatever bounds it was given. The title bar
 * exists only in flat mode and stays hidden until showTitleBar; while hidden, neither layout nor
 * size reserves space for it. Its label follows later changes of the window's "title" property,
 * and its close button posts a WINDOW_CLOSING event, so the window's usual close handling decides
 * what happens.
 */
package org.daltenia.client.controls.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Content pane of FlatFrame and FlatDialog: the content component fills it, other components keep
 * the bounds they are given (overlays). In flat mode it holds a title bar (shown by showTitleBar)
 * with the window's title that moves the window and has a close button that asks the window
 * listeners to close the window.
 */
class FlatContentPane extends JPanel implements LayoutManager
{
    /**
     * Set by addContentComponent; layout and size use it only while it is still a child of this
     * pane.
     */
    Component m_contentComponent;

    /**
     * Stays null outside flat mode; every access to it checks for that.
     */
    PaintPanel m_titleBar;

    JLabel m_titleLabel;

    FlatContentPane(final Window window, boolean flatmode, String titleBgpaint)
    {
        setLayout(this);
        if (flatmode)
        {
            m_titleBar = new PaintPanel();
            m_titleBar.setLayout(new BorderLayout());
            m_titleBar.setBgpaint(titleBgpaint);
            m_titleLabel = new JLabel();
            m_titleLabel.setForeground(ValueManager.decodeColor(PageBrowser.s_flatmodetitleforeground));
            m_titleLabel.setFont(ValueManager.decodeFont(PageBrowser.s_flatmodetitlefont));
            m_titleLabel.setBorder(ValueManager.decodeBorder(PageBrowser.s_flatmodetitleborder));
            m_titleBar.add(m_titleLabel, BorderLayout.CENTER);
            JButton closeButton = new JButton("x");
            closeButton.setForeground(m_titleLabel.getForeground());
            closeButton.setContentAreaFilled(false);
            closeButton.setBorderPainted(false);
            closeButton.setFocusable(false);
            closeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Posting the event runs the same path as a system close request instead of
                    // disposing the window here.
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                }
            });
            m_titleBar.add(closeButton, BorderLayout.EAST);
            new WindowMoverMouseListener(m_titleLabel, true);
            // Hidden at first; only showTitleBar makes it visible and lets it take space.
            m_titleBar.setVisible(false);
            add(m_titleBar);
            window.addPropertyChangeListener("title", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent e)
                {
                    // The label starts empty and receives only title changes made after this
                    // listener is registered.
                    m_titleLabel.setText((String) e.getNewValue());
                }
            });
        }
    }

    /**
     * Children overlap (overlays above the content component).
     */
    @Override
    public boolean isOptimizedDrawingEnabled()
    {
        // With false, Swing paints overlapping children together instead of assuming each child
        // covers its area alone.
        return false;
    }

    Component addContentComponent(Component component)
    {
        m_contentComponent = component;
        // Appended last, the content gets the highest index, which Swing paints first, so overlays
        // added earlier stay above it.
        add(component);
        validate();
        return component;
    }

    /**
     * Switches the flat decoration on (in flat mode only): border and title bar.
     */
    void showTitleBar(Border border)
    {
        if (m_titleBar != null)
        {
            // Border and title bar are switched on together, and neither changes outside flat
            // mode.
            setBorder(border);
            m_titleBar.setVisible(true);
        }
    }

    private boolean checkIfTitleBarIsShown()
    {
        return m_titleBar != null && m_titleBar.isVisible();
    }

    /**
     * The area the content component gets.
     */
    Rectangle calculateContentBounds()
    {
        Insets insets = getInsets();
        int top = insets.top;
        if (checkIfTitleBarIsShown())
        {
            // Example: inset top 2 and a title bar preferred height of 24 make the content start
            // at y = 26.
            top += m_titleBar.getPreferredSize().height;
        }
        // Width and height are clamped to 0 when the pane is smaller than its insets and title
        // bar.
        return new Rectangle(insets.left, top, Math.max(0, getWidth() - insets.left - insets.right),
                Math.max(0, getHeight() - top - insets.bottom));
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        // The minimum size is the same as the preferred size.
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent)
    {
        Insets insets = getInsets();
        if (checkIfTitleBarIsShown())
        {
            // The title bar spans the inner width at its preferred height.
            m_titleBar.setBounds(insets.left, insets.top, getWidth() - insets.left - insets.right,
                    m_titleBar.getPreferredSize().height);
        }
        // The parent check skips a content component that has been moved into another container.
        if (m_contentComponent != null && m_contentComponent.getParent() == this)
        {
            m_contentComponent.setBounds(calculateContentBounds());
        }
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Insets insets = getInsets();
        // Example: insets of 1 on each side, a title bar of 24 and content preferring 400x300 give
        // 402x326; negative content sizes count as 0.
        Dimension result = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
        if (checkIfTitleBarIsShown())
        {
            result.height += m_titleBar.getPreferredSize().height;
        }
        if (m_contentComponent != null && m_contentComponent.getParent() == this)
        {
            Dimension d = m_contentComponent.getPreferredSize();
            result.width += Math.max(0, d.width);
            result.height += Math.max(0, d.height);
        }
        return result;
    }
}
