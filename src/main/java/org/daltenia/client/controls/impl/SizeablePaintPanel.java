/*
 * Wraps an optional content component in a panel that paints a layered background, draws a
 * selection frame, and turns mouse drags into move or resize requests. The same listener instances
 * are attached to the panel and to the content, so a press on either one starts an edit.
 * mousePressed selects the panel, chooses resizing or moving, and records the screen start point
 * and the start geometry divided by the scale. mouseDragged and mouseReleased compute new values
 * from the screen offset and pass them to the listener. The panel's own bounds are left to whoever
 * handles those reports.
 */
package org.daltenia.client.controls.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseMotionListener;
import org.daltenia.client.controls.util.IImageLoader;

/**
 * Item panel of a PaintArea: shows a content component (or just its background paint) and - if
 * enabled - lets the user select, move and resize it with the mouse. The panel does not change
 * its own bounds: it reports the new position/size (in unscaled units) to its listener.
 */
public class SizeablePaintPanel extends JComponent implements IBgpaint
{
    /**
     * The update methods may fire many times during a drag; the matching Finished method fires
     * once on release. All values are in unscaled units.
     */
    public interface ISizeablePaintPanelListener
    {
        void reactOnSizeUpdate(SizeablePaintPanel source, int newWidth, int newHeight);

        void reactOnSizeUpdateFinished(SizeablePaintPanel source, int newWidth, int newHeight);

        void reactOnPositionUpdate(SizeablePaintPanel source, int newX, int newY);

        void reactOnPositionUpdateFinished(SizeablePaintPanel source, int newX, int newY);

        void reactOnSelection(SizeablePaintPanel source);
    }

    /**
     * Side length of the square at the lower right corner that is both painted as the handle and
     * used as the hit area for resizing.
     */
    static final int HANDLE_SIZE = 8;

    static final Color SELECTION_COLOR = new Color(0x3070E0);

    Component m_content;
    IImageLoader m_imageLoader;
    ISizeablePaintPanelListener m_listener;
    boolean m_selected = false;
    boolean m_resizingEnabled = false;
    boolean m_movingEnabled = false;
    double m_scale = 1.0;

    String m_bgpaint;
    String m_preBgpaint;
    String m_postBgpaint;
    boolean m_drawFocusBorder = true;

    /**
     * At most one of m_resizing and m_moving is true: both are set on press and both cleared on
     * release.
     */
    boolean m_resizing = false;
    boolean m_moving = false;
    Point m_dragStart;
    int m_startX;
    int m_startY;
    int m_startWidth;
    int m_startHeight;
    /**
     * Last pair reported while dragging; set to Integer.MIN_VALUE on press, so the first drag
     * always reports.
     */
    int m_lastA;
    int m_lastB;

    /**
     * @param content may be null (panel only shows its background paint)
     */
    public SizeablePaintPanel(IImageLoader imageLoader, Component content)
    {
        m_imageLoader = imageLoader;
        m_content = content;
        setLayout(null);
        setOpaque(false);
        if (content != null)
            add(content);
        EditMouseListener ml = new EditMouseListener();
        EditMouseMotionListener mml = new EditMouseMotionListener();
        addMouseListener(ml);
        addMouseMotionListener(mml);
        if (content != null)
        {
            // Points from the content are later converted into panel coordinates, so hit tests
            // work for either source.
            content.addMouseListener(ml);
            content.addMouseMotionListener(mml);
        }
    }

    public void setListener(ISizeablePaintPanelListener listener)
    {
        m_listener = listener;
    }

    public void setResizingEnabled(boolean value)
    {
        m_resizingEnabled = value;
        repaint();
    }

    public void setMovingEnabled(boolean value)
    {
        m_movingEnabled = value;
    }

    /**
     * Scale of the paint area: reported positions and sizes are divided by it.
     */
    public void setScale(double value)
    {
        // A zero or negative scale falls back to 1.0, which keeps the later divisions from giving
        // infinite or flipped values.
        m_scale = value > 0 ? value : 1.0;
    }

    public boolean getSelected()
    {
        return m_selected;
    }

    public void setSelected(boolean value)
    {
        // Skips the repaint when nothing changes.
        if (m_selected == value)
            return;
        m_selected = value;
        repaint();
    }

    /**
     * The content always fills the panel.
     */
    @Override
    public void doLayout()
    {
        if (m_content != null)
            m_content.setBounds(0, 0, getWidth(), getHeight());
    }

    public void setBgpaint(String value)
    {
        m_bgpaint = value;
        repaint();
    }

    public String getBgpaint()
    {
        return m_bgpaint;
    }

    public void setPreBgpaint(String value)
    {
        m_preBgpaint = value;
        repaint();
    }

    public String getPreBgpaint()
    {
        return m_preBgpaint;
    }

    public void setPostBgpaint(String value)
    {
        m_postBgpaint = value;
        repaint();
    }

    public String getPostBgpaint()
    {
        return m_postBgpaint;
    }

    public boolean checkIfDefaultShading()
    {
        return false;
    }

    public void setDrawFocusBorder(boolean value)
    {
        m_drawFocusBorder = value;
    }

    public boolean checkIfToDrawFocusBorder()
    {
        return m_drawFocusBorder;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // The pre, main and post paint strings are handed over in that order.
        BackgroundPainter.paintBackground(this, (Graphics2D) g, m_imageLoader, m_preBgpaint, m_bgpaint, m_postBgpaint);
    }

    /**
     * The selection frame and the resize handle are drawn above the content.
     */
    @Override
    public void paint(Graphics g)
    {
        // super.paint paints the children first, so the frame and handle end up on top of the
        // content.
        super.paint(g);
        if (!m_selected)
            return;
        // Works on a copy, so the colour and dashed stroke do not carry over to the caller's
        // graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(SELECTION_COLOR);
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 3f, 3f }, 0f));
        // The -1 keeps the right and bottom lines inside the panel.
        g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        if (m_resizingEnabled)
            g2.fillRect(getWidth() - HANDLE_SIZE, getHeight() - HANDLE_SIZE, HANDLE_SIZE, HANDLE_SIZE);
        g2.dispose();
    }

    private boolean checkIfInResizeHandle(Point p)
    {
        // Example: for a 100 x 50 panel the handle covers x >= 92 and y >= 42, and only while
        // resizing is enabled.
        return m_resizingEnabled && p.x >= getWidth() - HANDLE_SIZE && p.y >= getHeight() - HANDLE_SIZE;
    }

    class EditMouseListener extends DefaultMouseListener
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // With both modes off, presses neither select the panel nor start a drag.
            if (!m_movingEnabled && !m_resizingEnabled)
                return;
            if (e.getButton() != MouseEvent.BUTTON1)
                return;
            setSelected(true);
            if (m_listener != null)
                m_listener.reactOnSelection(SizeablePaintPanel.this);
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), SizeablePaintPanel.this);
            m_resizing = checkIfInResizeHandle(p);
            // A press outside the handle with only resizing enabled selects the panel but starts
            // no drag.
            m_moving = !m_resizing && m_movingEnabled;
            m_dragStart = e.getLocationOnScreen();
            // Example: at scale 2 a panel at x = 101 gives round(50.5) = 51.
            m_startX = (int) Math.round(getX() / m_scale);
            m_startY = (int) Math.round(getY() / m_scale);
            m_startWidth = (int) Math.round(getWidth() / m_scale);
            m_startHeight = (int) Math.round(getHeight() / m_scale);
            m_lastA = Integer.MIN_VALUE;
            m_lastB = Integer.MIN_VALUE;
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (!m_resizing && !m_moving)
                return;
            int[] values = calculateValues(e);
            // Copied before the flags are cleared, so the right Finished method is chosen; the
            // flags are cleared even without a listener.
            boolean resizing = m_resizing;
            m_resizing = false;
            m_moving = false;
            if (m_listener == null)
                return;
            if (resizing)
                m_listener.reactOnSizeUpdateFinished(SizeablePaintPanel.this, values[0], values[1]);
            else
                m_listener.reactOnPositionUpdateFinished(SizeablePaintPanel.this, values[0], values[1]);
        }
    }

    class EditMouseMotionListener extends DefaultMouseMotionListener
    {
        @Override
        public void mouseMoved(MouseEvent e)
        {
            if (!m_movingEnabled && !m_resizingEnabled)
                return;
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), SizeablePaintPanel.this);
            // The resize cursor takes priority over the move cursor inside the handle.
            if (checkIfInResizeHandle(p))
                setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
            else if (m_movingEnabled)
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            else
                setCursor(null);
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (!m_resizing && !m_moving)
                return;
            int[] values = calculateValues(e);
            // Drops drags whose rounded values did not change; at scale 4 a 1-pixel move gives
            // round(0.25) = 0.
            if (values[0] == m_lastA && values[1] == m_lastB)
                return;
            m_lastA = values[0];
            m_lastB = values[1];
            if (m_listener == null)
                return;
            if (m_resizing)
                m_listener.reactOnSizeUpdate(SizeablePaintPanel.this, values[0], values[1]);
            else
                m_listener.reactOnPositionUpdate(SizeablePaintPanel.this, values[0], values[1]);
        }
    }

    /**
     * New (width, height) when resizing, new (x, y) when moving - unscaled.
     */
    private int[] calculateValues(MouseEvent e)
    {
        Point now = e.getLocationOnScreen();
        // Uses screen coordinates, so the offset stays correct while the listener moves the panel
        // under the mouse. Example: 7 pixels at scale 2 give round(3.5) = 4.
        int dx = (int) Math.round((now.x - m_dragStart.x) / m_scale);
        int dy = (int) Math.round((now.y - m_dragStart.y) / m_scale);
        if (m_resizing)
            return new int[] { Math.max(1, m_startWidth + dx), Math.max(1, m_startHeight + dy) };
        return new int[] { m_startX + dx, m_startY + dy };
    }
}
