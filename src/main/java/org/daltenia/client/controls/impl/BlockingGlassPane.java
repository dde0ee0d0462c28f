package org.daltenia.client.controls.impl;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.daltenia.client.elements.PageElementColumn;

/**
 * Glass pane of the client windows. While blocked (during a server roundtrip) it takes all mouse
 * events of the window, showing the wait cursor or the cursor given for the roundtrip. During drag and drop it draws a frame of the
 * dragged component's size at the mouse position.
 */
public class BlockingGlassPane extends JComponent
{
    static final Color DRAG_COLOR = new Color(128, 128, 160);

    /**
     * Result of the match of the drop target the mouse is currently over.
     */
    static PageElementColumn.MatchResult s_currentDragOverMatchResult = null;

    public static void setCurrentDragOverMatchResult(PageElementColumn.MatchResult value)
    {
        s_currentDragOverMatchResult = value;
    }

    public static PageElementColumn.MatchResult getCurrentDragOverMatchResult()
    {
        return s_currentDragOverMatchResult;
    }

    /**
     * The glass pane of the component's window if it is drawing a drag image, otherwise null.
     */
    public static BlockingGlassPane findComponentsGlassPane(Component component)
    {
        return findComponentsGlassPane(component, true);
    }

    /**
     * The blocking glass pane of the component's window, or null. With onlyIfDrawing set, only a
     * glass pane that is drawing a drag image is returned.
     */
    public static BlockingGlassPane findComponentsGlassPane(Component component, boolean onlyIfDrawing)
    {
        if (component == null)
        {
            return null;
        }
        JRootPane rootPane = component instanceof JRootPane ? (JRootPane) component : SwingUtilities.getRootPane(component);
        if (rootPane == null || !(rootPane.getGlassPane() instanceof BlockingGlassPane))
        {
            return null;
        }
        BlockingGlassPane result = (BlockingGlassPane) rootPane.getGlassPane();
        if (onlyIfDrawing && result.m_dragSize == null)
        {
            return null;
        }
        return result;
    }

    boolean m_blocked = false;

    Dimension m_dragSize;

    int m_dragDeltaX;

    int m_dragDeltaY;

    Point m_dragScreenPosition;

    public BlockingGlassPane()
    {
        setOpaque(false);
        setVisible(false);
        // a mouse listener makes the pane the target of the mouse events while it contains them
        MouseAdapter consumer = new MouseAdapter()
        {
        };
        addMouseListener(consumer);
        addMouseMotionListener(consumer);
        addMouseWheelListener(consumer);
    }

    /**
     * Blocks (or unblocks) the mouse input of the window. While blocked the given cursor is shown,
     * the wait cursor if none is given.
     */
    public void block(boolean value, Cursor cursor)
    {
        if (!value)
        {
            unblock();
            return;
        }
        m_blocked = true;
        setCursor(cursor != null ? cursor : Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setVisible(true);
    }

    public void unblock()
    {
        m_blocked = false;
        setCursor(Cursor.getDefaultCursor());
        setVisible(m_dragSize != null);
    }

    /**
     * Only a blocked pane takes the mouse events; otherwise they reach the components below.
     */
    @Override
    public boolean contains(int x, int y)
    {
        return m_blocked;
    }

    /**
     * Starts drawing the drag frame of the given size; delta is the offset of the frame's top left
     * corner from the mouse position.
     */
    public void startDrawImage(Dimension size, int deltaX, int deltaY)
    {
        m_dragSize = new Dimension(size);
        m_dragDeltaX = deltaX;
        m_dragDeltaY = deltaY;
        m_dragScreenPosition = null;
        setVisible(true);
    }

    /**
     * New mouse position (screen coordinates) of the drag.
     */
    public void updateDragPosition(int screenX, int screenY)
    {
        if (m_dragSize == null)
        {
            return;
        }
        m_dragScreenPosition = new Point(screenX, screenY);
        repaint();
    }

    public void endDrawImage()
    {
        m_dragSize = null;
        m_dragScreenPosition = null;
        setVisible(m_blocked);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        if (m_dragSize == null || m_dragScreenPosition == null || !isShowing())
        {
            return;
        }
        Point p = new Point(m_dragScreenPosition);
        SwingUtilities.convertPointFromScreen(p, this);
        Graphics2D g2 = (Graphics2D) g.create();
        // a match under the mouse is shown by a stronger frame
        float alpha = s_currentDragOverMatchResult != null ? 0.5f : 0.3f;
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g2.setColor(DRAG_COLOR);
        g2.fillRect(p.x + m_dragDeltaX, p.y + m_dragDeltaY, m_dragSize.width, m_dragSize.height);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        g2.drawRect(p.x + m_dragDeltaX, p.y + m_dragDeltaY, m_dragSize.width - 1, m_dragSize.height - 1);
        g2.dispose();
    }
}
