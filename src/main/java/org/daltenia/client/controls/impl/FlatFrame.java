package org.daltenia.client.controls.impl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Frame whose content component fills the content pane; other components added to the frame keep
 * the bounds they are given (overlays). In flat mode an undecorated frame draws its own border and
 * title bar (flat mode settings of PageBrowser); the title bar moves the frame and has a close
 * button that asks the window listeners to close the frame.
 */
public class FlatFrame extends JFrame
{
    boolean m_flatmode;

    Component m_contentComponent;

    PaintPanel m_titleBar;

    JLabel m_titleLabel;

    public FlatFrame()
    {
        this(false);
    }

    public FlatFrame(boolean flatmode)
    {
        m_flatmode = flatmode;
        // children overlap (overlays above the content component)
        JPanel contentPane = new JPanel()
        {
            @Override
            public boolean isOptimizedDrawingEnabled()
            {
                return false;
            }
        };
        contentPane.setLayout(new LayoutManager()
        {
            public void addLayoutComponent(String name, Component comp)
            {
            }

            public void removeLayoutComponent(Component comp)
            {
            }

            public Dimension preferredLayoutSize(Container parent)
            {
                return calculatePreferredSize(parent);
            }

            public Dimension minimumLayoutSize(Container parent)
            {
                return calculatePreferredSize(parent);
            }

            public void layoutContainer(Container parent)
            {
                layoutContent(parent);
            }
        });
        setContentPane(contentPane);
        if (m_flatmode)
        {
            m_titleBar = new PaintPanel();
            m_titleBar.setLayout(new BorderLayout());
            m_titleBar.setBgpaint(PageBrowser.s_flatmodetitlebgpaintframe);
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
                    dispatchEvent(new WindowEvent(FlatFrame.this, WindowEvent.WINDOW_CLOSING));
                }
            });
            m_titleBar.add(closeButton, BorderLayout.EAST);
            new WindowMoverMouseListener(m_titleLabel, true);
            m_titleBar.setVisible(false);
            contentPane.add(m_titleBar);
        }
    }

    /**
     * Adds the component that fills the frame (below the components added otherwise).
     */
    public Component addContentComponent(Component component)
    {
        m_contentComponent = component;
        getContentPane().add(component);
        getContentPane().validate();
        return component;
    }

    /**
     * The area the content component gets, relative to the content pane.
     */
    public Rectangle getRootPaneBounds()
    {
        return calculateContentBounds(getContentPane());
    }

    @Override
    public void setTitle(String title)
    {
        super.setTitle(title);
        if (m_titleLabel != null)
        {
            m_titleLabel.setText(title);
        }
    }

    /**
     * The flat decoration is switched on when the frame becomes displayable, because only then it
     * is fixed whether the frame is undecorated.
     */
    @Override
    public void addNotify()
    {
        if (m_flatmode && isUndecorated() && getContentPane() instanceof JPanel)
        {
            ((JPanel) getContentPane()).setBorder(PageBrowser.s_flatmodeborderframe);
            m_titleLabel.setText(getTitle());
            m_titleBar.setVisible(true);
        }
        super.addNotify();
    }

    private boolean checkIfTitleBarIsShown()
    {
        return m_titleBar != null && m_titleBar.isVisible();
    }

    private Rectangle calculateContentBounds(Container parent)
    {
        Insets insets = parent.getInsets();
        int top = insets.top;
        if (checkIfTitleBarIsShown())
        {
            top += m_titleBar.getPreferredSize().height;
        }
        return new Rectangle(insets.left, top, Math.max(0, parent.getWidth() - insets.left - insets.right),
                Math.max(0, parent.getHeight() - top - insets.bottom));
    }

    private void layoutContent(Container parent)
    {
        Insets insets = parent.getInsets();
        if (checkIfTitleBarIsShown())
        {
            m_titleBar.setBounds(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
                    m_titleBar.getPreferredSize().height);
        }
        if (m_contentComponent != null && m_contentComponent.getParent() == parent)
        {
            Rectangle r = calculateContentBounds(parent);
            m_contentComponent.setBounds(r.x, r.y, r.width, r.height);
        }
    }

    private Dimension calculatePreferredSize(Container parent)
    {
        Insets insets = parent.getInsets();
        Dimension result = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
        if (checkIfTitleBarIsShown())
        {
            result.height += m_titleBar.getPreferredSize().height;
        }
        if (m_contentComponent != null && m_contentComponent.getParent() == parent)
        {
            Dimension d = m_contentComponent.getPreferredSize();
            result.width += Math.max(0, d.width);
            result.height += Math.max(0, d.height);
        }
        return result;
    }
}
