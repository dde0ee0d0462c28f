/*
 * Places components at positions given in unscaled units; every position goes through scale or
 * placeItem, which multiply by the effective scale (scale times an optional magnify percentage)
 * before Swing sees it. Item, line and pane objects are created through the area and keep their
 * own unscaled geometry, so applyScale can re-place everything from those stored values. Moves are
 * two-phase: callers set next bounds, then animateNextStep runs a Swing timer that interpolates
 * over ANIMATION_FRAMES ticks, or updatePaintAreaWithoutAnimation jumps. After geometry changes
 * checkInnerSize compares the bounding box with the last one and tells the listener only on
 * change.
 */
package org.daltenia.client.controls.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseWheelListener;
import org.daltenia.client.page.Page;

/**
 * Area in which items are placed at absolute positions (unscaled units, multiplied by the
 * scale). Each item has its current bounds and its next bounds: animateNextStep moves the items
 * smoothly to their next bounds, updatePaintAreaWithoutAnimation at once. Below the items there
 * are pane items (background rectangles) and line items.
 * <p>
 * The natural size of the area is the bounding box of all items; when it changes (or the user
 * changes the scale with Ctrl + mouse wheel) the inner resize listener is informed.
 */
public class PaintArea extends JPanel implements IBgpaint
{
    public interface IInnerResizeListener
    {
        void reactOnInnerResize();
    }

    /**
     * With a 25 ms delay and 12 frames an animation takes about 300 ms; frames 1 to 11 are
     * interpolated and frame 12 snaps to the next bounds.
     */
    static final int ANIMATION_FRAMES = 12;
    static final int ANIMATION_DELAY = 25;

    /**
     * Item showing a component (or only a background paint) inside a SizeablePaintPanel.
     */
    public class PaintAreaItem
    {
        SizeablePaintPanel i_panel;
        /**
         * Unscaled bounds the panel shows now; scaled only when passed to placeItem.
         */
        Rectangle i_bounds = new Rectangle();
        /**
         * Target of the next move; it starts as an empty rectangle at the origin, so an item whose
         * next bounds were never set moves to 0,0 with size 0 on the next animation or update.
         */
        Rectangle i_nextBounds = new Rectangle();
        /**
         * Fixed copy of i_bounds taken when an animation starts, so each frame interpolates from
         * the same start instead of from the previous frame; null outside animations.
         */
        Rectangle i_animationStart;

        PaintAreaItem(Component content, SizeablePaintPanel.ISizeablePaintPanelListener listener)
        {
            i_panel = new SizeablePaintPanel(m_page, content);
            i_panel.setListener(listener);
            // Takes the scale valid at creation; later changes reach the panel through applyScale.
            i_panel.setScale(getEffectiveScale());
        }

        public SizeablePaintPanel getPanel()
        {
            return i_panel;
        }

        public boolean getSelected()
        {
            return i_panel.getSelected();
        }

        public void setListener(SizeablePaintPanel.ISizeablePaintPanelListener listener)
        {
            i_panel.setListener(listener);
        }

        public void setResizingEnabled(boolean value)
        {
            i_panel.setResizingEnabled(value);
        }

        public void setMovingEnabled(boolean value)
        {
            i_panel.setMovingEnabled(value);
        }

        /**
         * Current bounds, shown at once.
         */
        public void setBounds(Rectangle bounds)
        {
            // Copied so later changes to the caller's rectangle do not move the item; next bounds
            // stay untouched.
            i_bounds = new Rectangle(bounds);
            placeItem(this, i_bounds);
            checkInnerSize();
        }

        /**
         * Bounds that the next animation step (or update without animation) moves to.
         */
        public void setNextBounds(Rectangle bounds)
        {
            // Copied, so setNextBoundsWidthHeight and setNextBoundsXY can change it in place
            // without touching the caller's rectangle.
            i_nextBounds = new Rectangle(bounds);
        }

        public void setNextBoundsWidthHeight(int width, int height)
        {
            i_nextBounds.width = width;
            i_nextBounds.height = height;
        }

        public void setNextBoundsXY(int x, int y)
        {
            i_nextBounds.x = x;
            i_nextBounds.y = y;
        }
    }

    /**
     * Straight line (unscaled coordinates), painted below the items.
     */
    public class PaintAreaLineItem
    {
        int i_x1;
        int i_y1;
        int i_x2;
        int i_y2;
        Color i_color = Color.BLACK;
        int i_lineWidth = 1;

        public void setLine(int x1, int y1, int x2, int y2)
        {
            i_x1 = x1;
            i_y1 = y1;
            i_x2 = x2;
            i_y2 = y2;
            // Lines have no component of their own, so the whole line layer is repainted.
            m_lineLayer.repaint();
        }

        public void setColor(Color color)
        {
            i_color = color != null ? color : Color.BLACK;
            m_lineLayer.repaint();
        }

        public void setLineWidth(int lineWidth)
        {
            // Widths below 1, including 0 and negatives, are drawn as 1 before scaling.
            i_lineWidth = Math.max(1, lineWidth);
            m_lineLayer.repaint();
        }
    }

    /**
     * Rectangle with a background paint, painted below lines and items.
     */
    public class PaintAreaPaneItem
    {
        Rectangle i_bounds = new Rectangle();
        String i_bgpaint;
        JComponent i_component = new JComponent()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                // Only the main paint string is drawn; panes have no pre or post paint.
                BackgroundPainter.paintBackground(this, (Graphics2D) g, m_page, null, i_bgpaint, null);
            }
        };

        public void setBounds(Rectangle bounds)
        {
            i_bounds = new Rectangle(bounds);
            i_component.setBounds(scale(i_bounds));
            checkInnerSize();
        }

        public void setBgpaint(String bgpaint)
        {
            i_bgpaint = bgpaint;
            i_component.repaint();
        }
    }

    /**
     * Transparent layer over the whole area that paints the lines.
     */
    class LineLayer extends JComponent
    {
        @Override
        protected void paintComponent(Graphics g)
        {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double scale = getEffectiveScale();
            for (PaintAreaLineItem line : m_lineItems)
            {
                g2.setColor(line.i_color);
                // Width and end points are scaled like item bounds, e.g. width 2 at scale 1.5
                // gives a 3 pixel stroke and point (10, 7) becomes (15, 11).
                g2.setStroke(new BasicStroke((float) (line.i_lineWidth * scale)));
                g2.drawLine((int) Math.round(line.i_x1 * scale), (int) Math.round(line.i_y1 * scale),
                        (int) Math.round(line.i_x2 * scale), (int) Math.round(line.i_y2 * scale));
            }
            g2.dispose();
        }
    }

    Page m_page;
    IInnerResizeListener m_innerResizeListener;
    List<PaintAreaItem> m_items = new ArrayList<PaintAreaItem>();
    List<PaintAreaLineItem> m_lineItems = new ArrayList<PaintAreaLineItem>();
    List<PaintAreaPaneItem> m_paneItems = new ArrayList<PaintAreaPaneItem>();
    LineLayer m_lineLayer = new LineLayer();

    double m_scale = 1.0;
    /**
     * -1 means no magnification; getEffectiveScale ignores values of 0 or less.
     */
    int m_magnifyFactor = -1;
    boolean m_withUserScaling = false;
    DefaultMouseWheelListener m_userScalingListener;

    Timer m_animationTimer;
    int m_animationFrame;

    /**
     * Inner size last reported to the listener; starting at 0x0 means the first item with a
     * non-empty extent triggers a notification.
     */
    Dimension m_lastInnerSize = new Dimension(0, 0);

    String m_bgpaint;
    String m_preBgpaint;
    String m_postBgpaint;
    boolean m_drawFocusBorder = true;

    public PaintArea(Page page, IInnerResizeListener innerResizeListener)
    {
        m_page = page;
        m_innerResizeListener = innerResizeListener;
        // No layout manager: items and panes get their bounds directly, and doLayout only
        // stretches the line layer.
        setLayout(null);
        setOpaque(false);
        // Added first, so it ends up behind items (inserted at index 0) and in front of panes
        // (appended later), since Swing paints lower child indices on top.
        add(m_lineLayer);
        // a click into the empty area removes the selection
        addMouseListener(new DefaultMouseListener()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                deselectAllOthersThan(null);
            }
        });
        m_animationTimer = new Timer(ANIMATION_DELAY, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                processAnimationFrame();
            }
        });
    }

    public PaintAreaItem createPaintAreaItem(SizeablePaintPanel.ISizeablePaintPanelListener listener)
    {
        // No content component: the panel shows only its background paint.
        return addItem(new PaintAreaItem(null, listener));
    }

    /**
     * @param listener may be null and set later with PaintAreaItem.setListener
     */
    public PaintAreaItem createPaintAreaItem(Component component, SizeablePaintPanel.ISizeablePaintPanelListener listener)
    {
        return addItem(new PaintAreaItem(component, listener));
    }

    public PaintAreaLineItem createPaintAreaLineItem()
    {
        PaintAreaLineItem result = new PaintAreaLineItem();
        m_lineItems.add(result);
        return result;
    }

    public PaintAreaPaneItem createPaintAreaPaneItem()
    {
        PaintAreaPaneItem result = new PaintAreaPaneItem();
        m_paneItems.add(result);
        // panes are placed behind all other children
        add(result.i_component);
        return result;
    }

    /**
     * Removes a PaintAreaItem or PaintAreaPaneItem.
     */
    public void remove(Object item)
    {
        if (item instanceof PaintAreaItem)
        {
            m_items.remove(item);
            // The argument has static type SizeablePaintPanel, so Container.remove(Component) is
            // chosen here, not this method.
            remove(((PaintAreaItem) item).i_panel);
        }
        else if (item instanceof PaintAreaPaneItem)
        {
            m_paneItems.remove(item);
            remove(((PaintAreaPaneItem) item).i_component);
        }
        else
        {
            // Any other object, including line items, is ignored; lines go through
            // removePaintAreaLineItem.
            return;
        }
        repaint();
        checkInnerSize();
    }

    public void removePaintAreaLineItem(PaintAreaLineItem item)
    {
        m_lineItems.remove(item);
        m_lineLayer.repaint();
    }

    public void deselectAllOthersThan(SizeablePaintPanel panel)
    {
        for (PaintAreaItem item : m_items)
        {
            // Compared by identity; with panel null every item is deselected.
            if (item.i_panel != panel)
                item.i_panel.setSelected(false);
        }
    }

    /**
     * Moves all items smoothly from their current to their next bounds.
     */
    public void animateNextStep()
    {
        // A running animation is stopped first; its items keep the intermediate bounds they
        // reached.
        if (m_animationTimer.isRunning())
            m_animationTimer.stop();
        for (PaintAreaItem item : m_items)
            item.i_animationStart = new Rectangle(item.i_bounds);
        m_animationFrame = 0;
        m_animationTimer.start();
    }

    /**
     * Moves all items to their next bounds at once.
     */
    public void updatePaintAreaWithoutAnimation()
    {
        if (m_animationTimer.isRunning())
            m_animationTimer.stop();
        for (PaintAreaItem item : m_items)
        {
            // Copied so later setNextBounds calls do not move the item's current bounds.
            item.i_bounds = new Rectangle(item.i_nextBounds);
            placeItem(item, item.i_bounds);
        }
        // Checked once after all items moved, so the listener hears of it at most once.
        checkInnerSize();
    }

    public void setScale(double scale)
    {
        // Zero or negative scales fall back to 1.0, keeping every scaled size non-negative.
        m_scale = scale > 0 ? scale : 1.0;
        applyScale();
    }

    /**
     * Magnification in percent on top of the scale (edit mode); values of 0 or less switch it off.
     */
    public void setMagnifyFactor(int magnifyFactor)
    {
        if (m_magnifyFactor == magnifyFactor)
            return;
        m_magnifyFactor = magnifyFactor;
        applyScale();
    }

    /**
     * With user scaling Ctrl + mouse wheel zooms in/out; other wheel events go to the next
     * scroll pane.
     */
    public void setWithUserScaling(boolean value)
    {
        m_withUserScaling = value;
        if (value && m_userScalingListener == null)
        {
            m_userScalingListener = new DefaultMouseWheelListener()
            {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e)
                {
                    if (!e.isControlDown())
                    {
                        // In Swing a component with a wheel listener catches wheel events, so
                        // plain wheel events are passed on to keep the surrounding scroll pane
                        // scrolling.
                        CCScrollPane.dispatcheEventCloneToNextScrollPane(PaintArea.this, e);
                        return;
                    }
                    // Each notch multiplies or divides by 1.1, e.g. 1.0, then 1.1, then 1.21 when
                    // zooming in.
                    m_scale = e.getWheelRotation() < 0 ? m_scale * 1.1 : m_scale / 1.1;
                    Dimension before = m_lastInnerSize;
                    applyScale();
                    // checkInnerSize already notifies when the size changed; this covers an
                    // unchanged size, so the listener hears of every zoom step exactly once.
                    if (m_innerResizeListener != null && before.equals(m_lastInnerSize))
                        m_innerResizeListener.reactOnInnerResize();
                }
            };
            addMouseWheelListener(m_userScalingListener);
        }
        else if (!value && m_userScalingListener != null)
        {
            removeMouseWheelListener(m_userScalingListener);
            m_userScalingListener = null;
        }
    }

    @Override
    public void doLayout()
    {
        // Keeps the line layer covering the whole area so lines anywhere in it are visible.
        m_lineLayer.setBounds(0, 0, getWidth(), getHeight());
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension natural = calculateInnerSize();
        if (!isPreferredSizeSet())
            return natural;
        // explicitly set axes win (also negative = percentage values); unset ones are natural
        Dimension set = super.getPreferredSize();
        // An axis equal to Integer.MIN_VALUE counts as unset and takes the natural size, e.g. set
        // (MIN_VALUE, 200) with natural 300x150 gives 300x200.
        return new Dimension(set.width != Integer.MIN_VALUE ? set.width : natural.width,
                set.height != Integer.MIN_VALUE ? set.height : natural.height);
    }

    @Override
    public Dimension getMinimumSize()
    {
        if (isMinimumSizeSet())
            return super.getMinimumSize();
        // Without an explicit minimum the area does not shrink below its bounding box.
        return calculateInnerSize();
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
        // The background comes only from the paint strings.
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
        // Draws pre, main and post paint strings in this order; as the area is not opaque, nothing
        // else fills the background.
        BackgroundPainter.paintBackground(this, (Graphics2D) g, m_page, m_preBgpaint, m_bgpaint, m_postBgpaint);
    }

    double getEffectiveScale()
    {
        // Magnify is a percentage on top of the scale, e.g. scale 2 and factor 150 give 3.0.
        if (m_magnifyFactor > 0)
            return m_scale * m_magnifyFactor / 100.0;
        return m_scale;
    }

    private PaintAreaItem addItem(PaintAreaItem item)
    {
        // Kept in creation order; animation, scaling and inner size loops walk this list.
        m_items.add(item);
        // items are placed in front of lines and panes
        add(item.i_panel, 0);
        return item;
    }

    private void placeItem(PaintAreaItem item, Rectangle bounds)
    {
        item.i_panel.setBounds(scale(bounds));
        // Lays out the panel's content right away at the new size.
        item.i_panel.validate();
    }

    private Rectangle scale(Rectangle r)
    {
        double scale = getEffectiveScale();
        // Each value is rounded separately, e.g. (10, 10, 15, 7) at scale 1.5 gives (15, 15, 23,
        // 11).
        return new Rectangle((int) Math.round(r.x * scale), (int) Math.round(r.y * scale),
                (int) Math.round(r.width * scale), (int) Math.round(r.height * scale));
    }

    private void applyScale()
    {
        double scale = getEffectiveScale();
        for (PaintAreaItem item : m_items)
        {
            item.i_panel.setScale(scale);
            // Re-placed from the stored unscaled bounds, so repeated scale changes do not
            // accumulate rounding errors.
            placeItem(item, item.i_bounds);
        }
        for (PaintAreaPaneItem pane : m_paneItems)
            pane.i_component.setBounds(scale(pane.i_bounds));
        m_lineLayer.repaint();
        checkInnerSize();
    }

    private void processAnimationFrame()
    {
        m_animationFrame++;
        // The last frame ends the animation by snapping every item to its exact next bounds.
        if (m_animationFrame >= ANIMATION_FRAMES)
        {
            finishAnimation();
            return;
        }
        // Linear interpolation: from x 0 to x 120, frame 3 gives f 0.25 and x 30.
        double f = ((double) m_animationFrame) / ANIMATION_FRAMES;
        for (PaintAreaItem item : m_items)
        {
            // Items created after the animation started have no start rectangle and interpolate
            // from their current bounds.
            Rectangle s = item.i_animationStart != null ? item.i_animationStart : item.i_bounds;
            Rectangle n = item.i_nextBounds;
            Rectangle r = new Rectangle((int) Math.round(s.x + (n.x - s.x) * f), (int) Math.round(s.y + (n.y - s.y) * f),
                    (int) Math.round(s.width + (n.width - s.width) * f), (int) Math.round(s.height + (n.height - s.height) * f));
            // Inner size is not checked per frame; finishAnimation checks it once at the end.
            item.i_bounds = r;
            placeItem(item, r);
        }
    }

    private void finishAnimation()
    {
        m_animationTimer.stop();
        for (PaintAreaItem item : m_items)
            item.i_animationStart = null;
        updatePaintAreaWithoutAnimation();
    }

    /**
     * Bounding box of items and panes (scaled).
     */
    private Dimension calculateInnerSize()
    {
        // Starting with an empty rectangle at the origin keeps the origin inside the union, so the
        // size runs from 0,0 to the right and bottom edges.
        Rectangle all = new Rectangle(0, 0, 0, 0);
        for (PaintAreaItem item : m_items)
            all = all.union(scale(item.i_bounds));
        for (PaintAreaPaneItem pane : m_paneItems)
            all = all.union(scale(pane.i_bounds));
        // E.g. one item at (10, 20, 30, 40) with scale 2 scales to (20, 40, 60, 80); the union
        // with the origin is (0, 0, 80, 120), giving 80x120.
        return new Dimension(all.x + all.width, all.y + all.height);
    }

    private void checkInnerSize()
    {
        Dimension now = calculateInnerSize();
        // Unchanged sizes are not reported, so moving items inside the current box causes no
        // relayout.
        if (now.equals(m_lastInnerSize))
            return;
        m_lastInnerSize = now;
        if (m_innerResizeListener != null)
            m_innerResizeListener.reactOnInnerResize();
    }
}
