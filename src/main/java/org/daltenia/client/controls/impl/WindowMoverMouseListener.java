package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Moves the window of a component when the mouse is dragged on the component. With listen set,
 * it registers itself on the component; otherwise the owner passes the drag positions through
 * moveWindowToNewScreenPosition.
 */
public class WindowMoverMouseListener extends MouseInputAdapter
{
    Component m_component;

    /**
     * Screen position where the current move started and the window location at that time.
     */
    int m_startX = Integer.MIN_VALUE;

    int m_startY = Integer.MIN_VALUE;

    Point m_windowStartLocation;

    public WindowMoverMouseListener(Component component, boolean listen)
    {
        m_component = component;
        if (listen)
        {
            component.addMouseListener(this);
            component.addMouseMotionListener(this);
        }
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        startMove(e.getXOnScreen(), e.getYOnScreen());
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        moveWindowToNewScreenPosition(m_startX, m_startY, e.getXOnScreen(), e.getYOnScreen());
    }

    /**
     * Moves the window by the distance from the start position (where the mouse was pressed) to the
     * current position. A new start position starts a new move from the current window location.
     */
    public void moveWindowToNewScreenPosition(int startX, int startY, int nowX, int nowY)
    {
        Window window = SwingUtilities.getWindowAncestor(m_component);
        if (window == null)
        {
            return;
        }
        if (startX != m_startX || startY != m_startY || m_windowStartLocation == null)
        {
            startMove(startX, startY);
        }
        window.setLocation(m_windowStartLocation.x + nowX - startX, m_windowStartLocation.y + nowY - startY);
    }

    private void startMove(int startX, int startY)
    {
        Window window = SwingUtilities.getWindowAncestor(m_component);
        m_startX = startX;
        m_startY = startY;
        m_windowStartLocation = window != null ? window.getLocation() : null;
    }
}
