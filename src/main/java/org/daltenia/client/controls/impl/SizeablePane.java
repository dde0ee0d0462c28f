/*
 * Wraps one content component in a pane whose left/top and right/bottom edges can carry sizer
 * strips, and lays the content out between those strips and a horizontal padding. Preferred and
 * minimum sizes add the same padding to the content's sizes. Pressing the primary button on a
 * strip records the screen position and the pane's current extent. While that drag lasts,
 * processMouseMotionEvent routes drag events to processDrag, which reports each new extent to the
 * listener, and the release reports the end. The pane never resizes itself, and getSizerSize alone
 * decides strip thickness, so layout, painting and hit testing all follow the enable flag.
 */
package org.daltenia.client.controls.impl;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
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
 * Wraps a content component and lets the user resize it by dragging a sizer strip at the
 * left/top ("LOT") and/or right/bottom ("ROB") side. With horizontal orientation the strips are
 * vertical and change the width, otherwise they are horizontal and change the height. The pane
 * itself does not change its size: it tells the listener the new size while dragging and when
 * the dragging is finished, and the listener decides.
 */
public class SizeablePane extends JComponent implements IBgpaint
{
    public interface ISizeChangedListener
    {
        /**
         * @param newSize new width (horizontal orientation) or height of the pane in pixels
         */
        void reactOnNewSize(boolean rightOrBottomSizerWasUsed, int newSize);

        void reactOnFinishedWithSizing();
    }

    /**
     * Sizer identifiers returned by findSizer; getSizerSize treats any value other than SIZER_LOT
     * as the right/bottom strip.
     */
    static final int SIZER_NONE = 0;
    static final int SIZER_LOT = 1;
    static final int SIZER_ROB = 2;

    JComponent m_content;
    ISizeChangedListener m_listener;
    IImageLoader m_imageLoader;

    boolean m_horizontalOrientation = true;
    boolean m_sizerAtLOTSide = false;
    boolean m_sizerAtROBSide = true;
    /**
     * Thickness in pixels of each strip, counted only while resizing is enabled and that side is
     * switched on.
     */
    int m_strecherSize = 4;
    /**
     * Applied on both the left and the right in either orientation, so the content loses twice
     * this value in width.
     */
    int m_horizontalContentPadding = 2;
    boolean m_enableResizing = true;
    Color m_resizerBackground = null;
    boolean m_defaultShading = false;
    String m_bgpaint = null;
    String m_preBgpaint = null;
    String m_postBgpaint = null;
    boolean m_drawFocusBorder = true;

    /**
     * Set by mousePressed on a strip, read by processMouseMotionEvent, and cleared by
     * mouseReleased.
     */
    boolean m_dragging = false;
    boolean m_dragROB = true;
    /**
     * Screen coordinate at press time (x in horizontal orientation, otherwise y); screen
     * coordinates keep the delta independent of the pane moving or resizing during the drag.
     */
    int m_dragStart;
    int m_dragStartSize;
    /**
     * Starts at the press-time extent, so a drag that comes back to the starting size reports
     * nothing.
     */
    int m_lastReportedSize = -1;
    /**
     * Kept in a field so processMouseMotionEvent can hand drag events straight to processDrag.
     */
    SizerMouseListener m_sizerMouseListener;

    public SizeablePane(JComponent content, ISizeChangedListener listener, IImageLoader imageLoader)
    {
        m_content = content;
        m_listener = listener;
        m_imageLoader = imageLoader;
        // With no layout manager, doLayout positions the content itself through sizeContent.
        setLayout(null);
        setOpaque(false);
        add(content);
        m_sizerMouseListener = new SizerMouseListener();
        addMouseListener(m_sizerMouseListener);
        addMouseMotionListener(new SizerMouseMotionListener());
    }

    public void setHorizontalOrientation(boolean value)
    {
        m_horizontalOrientation = value;
        revalidateAndRepaint();
    }

    public void setSizeratLOTSide(boolean value)
    {
        m_sizerAtLOTSide = value;
        revalidateAndRepaint();
    }

    public void setSizeratROBSide(boolean value)
    {
        m_sizerAtROBSide = value;
        revalidateAndRepaint();
    }

    public void setSizeratbothsides(boolean value)
    {
        m_sizerAtLOTSide = value;
        m_sizerAtROBSide = true;
        revalidateAndRepaint();
    }

    public void setStrecherSize(int value)
    {
        m_strecherSize = value;
        revalidateAndRepaint();
    }

    public void setHorizontalContentPadding(int value)
    {
        m_horizontalContentPadding = value;
        revalidateAndRepaint();
    }

    /**
     * An unchanged value returns early to avoid a revalidate; disabling makes every sizer size 0,
     * so the content gets the full area and the strips are neither painted nor hit.
     */
    public void setEnableResizing(boolean value)
    {
        if (m_enableResizing == value)
            return;
        m_enableResizing = value;
        revalidateAndRepaint();
    }

    public void setResizerBackground(Color value)
    {
        m_resizerBackground = value;
        repaint();
    }

    public void setDefaultShading(boolean value)
    {
        m_defaultShading = value;
        repaint();
    }

    public boolean checkIfDefaultShading()
    {
        return m_defaultShading;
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

    /**
     * Paint commands after the main background and the default shading (e.g. sort or focus
     * markers).
     */
    public void setPostBgpaint(String value)
    {
        m_postBgpaint = value;
        repaint();
    }

    public String getPostBgpaint()
    {
        return m_postBgpaint;
    }

    public void setDrawFocusBorder(boolean value)
    {
        m_drawFocusBorder = value;
    }

    public boolean checkIfToDrawFocusBorder()
    {
        return m_drawFocusBorder;
    }

    /**
     * Width that is not available for the content: content padding and vertical sizer strips.
     */
    public int getHorizontalPadding()
    {
        // Example: padding 2, horizontal orientation, both strips 4 pixels gives 4 + 8 = 12.
        int result = 2 * m_horizontalContentPadding;
        if (m_horizontalOrientation)
            result += getSizerSize(SIZER_LOT) + getSizerSize(SIZER_ROB);
        return result;
    }

    /**
     * Height that is not available for the content: horizontal sizer strips.
     */
    public int getVerticalPadding()
    {
        if (m_horizontalOrientation)
            return 0;
        return getSizerSize(SIZER_LOT) + getSizerSize(SIZER_ROB);
    }

    /**
     * Places the content into the area between the sizer strips.
     */
    public void sizeContent()
    {
        int lot = getSizerSize(SIZER_LOT);
        if (m_horizontalOrientation)
        {
            // The content starts after the padding and the left strip; its width is clamped to 0
            // when the pane is narrower than the padding.
            m_content.setBounds(m_horizontalContentPadding + lot, 0,
                    Math.max(0, getWidth() - getHorizontalPadding()), getHeight());
        }
        else
        {
            // In vertical orientation the content starts below the top strip and is still indented
            // by the padding on the left.
            m_content.setBounds(m_horizontalContentPadding, lot,
                    Math.max(0, getWidth() - getHorizontalPadding()), Math.max(0, getHeight() - getVerticalPadding()));
        }
        // Validated right away so the content lays out its children with the new bounds.
        m_content.validate();
    }

    public void sizeWrappedFlexContainers()
    {
        sizeContent();
    }

    @Override
    public void doLayout()
    {
        sizeContent();
    }

    /**
     * While sizing, the drag events belong to the sizer only: the other listeners (e.g. drag and
     * drop of the element, window moving) do not get them.
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent e)
    {
        // Only drag events are taken over, and only while a sizing drag is active; moves and other
        // drags go through normally.
        if (m_dragging && e.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            m_sizerMouseListener.processDrag(e);
            // Returning without calling super keeps every registered motion listener from seeing
            // the drag.
            return;
        }
        super.processMouseMotionEvent(e);
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (isPreferredSizeSet())
            return super.getPreferredSize();
        // Example: content preferred size 100x20, horizontal, padding 2, only the right strip of 4
        // pixels gives 108x20.
        return addPadding(m_content.getPreferredSize());
    }

    @Override
    public Dimension getMinimumSize()
    {
        if (isMinimumSizeSet())
            return super.getMinimumSize();
        return addPadding(m_content.getMinimumSize());
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        BackgroundPainter.paintBackground(this, g2, m_imageLoader, m_preBgpaint, m_bgpaint, m_postBgpaint);
        // Strips are painted over the background only when a colour is set and resizing is
        // enabled.
        if (m_resizerBackground != null && m_enableResizing)
        {
            g2.setColor(m_resizerBackground);
            int lot = getSizerSize(SIZER_LOT);
            int rob = getSizerSize(SIZER_ROB);
            if (m_horizontalOrientation)
            {
                // A side whose sizer size is 0 produces an empty rectangle, so nothing is drawn
                // there.
                g2.fillRect(0, 0, lot, getHeight());
                g2.fillRect(getWidth() - rob, 0, rob, getHeight());
            }
            else
            {
                g2.fillRect(0, 0, getWidth(), lot);
                g2.fillRect(0, getHeight() - rob, getWidth(), rob);
            }
        }
    }

    private Dimension addPadding(Dimension dim)
    {
        // Negative dimensions are passed through unchanged instead of being padded.
        int width = dim.width >= 0 ? dim.width + getHorizontalPadding() : dim.width;
        int height = dim.height >= 0 ? dim.height + getVerticalPadding() : dim.height;
        return new Dimension(width, height);
    }

    private int getSizerSize(int sizer)
    {
        if (!m_enableResizing)
            return 0;
        if (sizer == SIZER_LOT)
            return m_sizerAtLOTSide ? m_strecherSize : 0;
        return m_sizerAtROBSide ? m_strecherSize : 0;
    }

    private int findSizer(Point p)
    {
        // Hit testing looks only at the resizing axis, so the strips span the full cross extent.
        int pos = m_horizontalOrientation ? p.x : p.y;
        int extent = m_horizontalOrientation ? getWidth() : getHeight();
        // The left/top strip is tested first, so where both strips overlap on a tiny pane it wins;
        // example: extent 6, strips 4, position 3 gives SIZER_LOT.
        if (pos >= 0 && pos < getSizerSize(SIZER_LOT))
            return SIZER_LOT;
        if (pos < extent && pos >= extent - getSizerSize(SIZER_ROB))
            return SIZER_ROB;
        return SIZER_NONE;
    }

    private void revalidateAndRepaint()
    {
        revalidate();
        repaint();
    }

    /**
     * Mouse listener for the sizing; it may also be registered at inner components, so the
     * positions are converted into the pane's coordinates.
     */
    class SizerMouseListener extends DefaultMouseListener
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            // Only the primary button starts sizing.
            if (e.getButton() != MouseEvent.BUTTON1)
                return;
            // The event may come from an inner component, so its point is converted before hit
            // testing.
            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), SizeablePane.this);
            int sizer = findSizer(p);
            if (sizer == SIZER_NONE)
                return;
            m_dragging = true;
            m_dragROB = sizer == SIZER_ROB;
            m_dragStart = m_horizontalOrientation ? e.getXOnScreen() : e.getYOnScreen();
            // The start size is the pane's whole extent, including padding and strips, so reported
            // sizes are whole-pane sizes.
            m_dragStartSize = m_horizontalOrientation ? getWidth() : getHeight();
            m_lastReportedSize = m_dragStartSize;
            e.consume();
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Releases that did not end a sizing drag are ignored and not consumed.
            if (!m_dragging)
                return;
            m_dragging = false;
            e.consume();
            m_listener.reactOnFinishedWithSizing();
        }

        void processDrag(MouseEvent e)
        {
            // Example: right-strip drag from screen x 500 with start size 200, now at 530, gives
            // delta 30 and size 230; the same delta on the left strip gives 170, because moving
            // the left edge right shrinks the pane.
            int delta = (m_horizontalOrientation ? e.getXOnScreen() : e.getYOnScreen()) - m_dragStart;
            int newSize = m_dragROB ? m_dragStartSize + delta : m_dragStartSize - delta;
            // Never reports less than the total strip thickness; with both strips at 4 the floor
            // is 8.
            newSize = Math.max(newSize, getSizerSize(SIZER_LOT) + getSizerSize(SIZER_ROB));
            // Repeated drag events at the same size are not reported again.
            if (newSize == m_lastReportedSize)
                return;
            m_lastReportedSize = newSize;
            m_listener.reactOnNewSize(m_dragROB, newSize);
        }
    }

    class SizerMouseMotionListener extends DefaultMouseMotionListener
    {
        @Override
        public void mouseMoved(MouseEvent e)
        {
            // Only moves over the pane itself count, since other components report points in their
            // own coordinates.
            if (e.getComponent() != SizeablePane.this)
                return;
            Point p = e.getPoint();
            if (findSizer(p) == SIZER_NONE)
                setCursor(null);
            else
                setCursor(Cursor.getPredefinedCursor(m_horizontalOrientation ? Cursor.E_RESIZE_CURSOR : Cursor.S_RESIZE_CURSOR));
        }
    }
}
