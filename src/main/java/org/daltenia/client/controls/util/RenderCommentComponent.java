/*
 * A comment panel placed inside a parent container just below a target component, holding a text
 * pane and a small arrow pointing up at the target. showComment binds the target, positions the
 * panel via sizeContent and registers listeners on the target and on its ancestors up to the
 * window, so that moves and resizes reposition it. When the target is hidden or loses focus,
 * hideComment runs and unregisters those listeners. A heartbeat listener grows the height stepwise
 * up to m_reachHeight, and destroy detaches it from the shared ClientMessageGenerator.
 */
package org.daltenia.client.controls.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.text.View;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class RenderCommentComponent
    extends JPanel
{
    /**
     * Attached to the target and, as a separate instance, to this panel itself. Only the target
     * being hidden closes the comment; every other event re-runs sizeContent.
     */
    class MyComponentListener
        extends DefaultComponentListener
    {
        @Override
        public void componentHidden(ComponentEvent i_e)
        {
            if (m_component == i_e.getComponent())
                hideComment();
        }

        @Override
        public void componentMoved(ComponentEvent i_e)
        {
            sizeContent();
        }

        @Override
        public void componentResized(ComponentEvent i_e)
        {
            sizeContent();
        }

        @Override
        public void componentShown(ComponentEvent i_e)
        {
            sizeContent();
        }

    }

    /**
     * Attached to each ancestor of the target, so moving, resizing, showing or hiding an enclosing
     * container repositions the comment.
     */
    class MyUpperComponentListener
        extends DefaultComponentListener
    {
        @Override
        public void componentMoved(ComponentEvent i_e)
        {
            sizeContent();
        }

        @Override
        public void componentResized(ComponentEvent i_e)
        {
            sizeContent();
        }

        @Override
        public void componentHidden(ComponentEvent i_e)
        {
            sizeContent();
        }

        @Override
        public void componentShown(ComponentEvent i_e)
        {
            sizeContent();
        }
    }

    class MyFocusListener
        extends DefaultFocusListener
    {
        @Override
        public void focusLost(FocusEvent i_e)
        {
            if (m_component == i_e.getComponent())
                hideComment();
        }
    }

    static Color COLOR_ARROW     = ValueManager.decodeColor("#808080");

    static Color COLOR_BACKGROUND     = ValueManager.decodeColor("#FFFFFF60");
    
    /**
     * Kept as fields so that unregisterListeners removes the exact instances registerListeners
     * added.
     */
    MyComponentListener     m_componentListener = new MyComponentListener();

    MyUpperComponentListener m_upperComponentListener = new MyUpperComponentListener();

    MyFocusListener         m_focusListener     = new MyFocusListener();

    int m_reachX;
    int m_reachY;
    int m_reachWidth;
    int m_reachHeight;

    int s_oneLineSize;

    /**
     * Horizontal room reserved beside the text pane for the arrow; it also sets the arrow's size
     * in paintComponent.
     */
    int m_distance = Scale.calculateScaledSize(20);

    int m_verticalDistance = Scale.calculateScaledSize(2);

    int m_borderDistance = Scale.calculateScaledSize(2);

    HeartBeatListener m_hearBeatListener = new HeartBeatListener();

    JTextPane               m_textPane;

    Container               m_parent;

    Component               m_component;

    class SetHeightRunner
        implements Runnable
    {
        int i_height;

        /**
         * Each run adds one fifth of m_reachHeight, capped at it: with m_reachHeight 100, a panel
         * at height 0 reaches full height after five steps of 20. Position and width are reset to
         * the m_reach values on every step.
         */
        public void run()
        {
            int heightToBeAdded = m_reachHeight / 5;
            int newHeight = getHeight() + heightToBeAdded;
            if (newHeight > m_reachHeight)
                newHeight = m_reachHeight;
            setBounds(m_reachX, m_reachY, m_reachWidth, newHeight);
        }
    }

    class HeartBeatListener
        implements IHeartbeatListener
    {
        long i_lastActivation = 0;

        public void reactOnReset(long i_deltaInSeconds)
        {
            i_lastActivation = System.currentTimeMillis();
        }

        /**
         * Allows at most one growth step per 100 ms, and reactOnReset restarts that interval.
         * Nothing is scheduled while the panel is hidden or once it reaches full height.
         */
        public void reactOnHeartbeat()
        {
            long now = System.currentTimeMillis();
            if (now - i_lastActivation < 100)
                return;
            if (!isVisible())
                return;
            if (getHeight() < m_reachHeight)
            {
                CCSwingUtil.invokeLater(new SetHeightRunner());
            }
            i_lastActivation = now;
        }
    }

    public RenderCommentComponent(Container i_parent)
    {
        m_textPane = new JTextPane();

        m_parent = i_parent;

        setLayout(null);
        setOpaque(true);
        setBackground(COLOR_BACKGROUND);

        add(m_textPane);
        m_textPane.setBackground(ValueManager.decodeColor("#FFFFD0"));
        Border b1 = ValueManager.decodeBorder("#808080");
        Border b2 = ValueManager.decodeBorder("top:0;left:2;bottom:0;right:2;color:#ffffff00");
        m_textPane.setBorder(BorderFactory.createCompoundBorder(b1, b2));
        m_textPane.setFont(ValueManager.decodeFont(PageBrowser.s_userhintfont));
        m_textPane.setMargin(new Insets(5, 5, 5, 5));

        setVisible(false);

        s_oneLineSize = Scale.calculateScaledSize(15);

        // Stays registered until destroy, the only place it is removed.
        ClientMessageGenerator.getInstance().addHeartbeatListener(m_hearBeatListener);

        // A fresh listener instance, so sizeContent also runs when this panel itself is moved,
        // resized or shown.
        addComponentListener(new MyComponentListener());
    }

    public void setText(String i_text)
    {
        // Clearing the preferred size first makes getPreferredSize report the natural size of the
        // new text rather than the old fixed size.
        m_textPane.setPreferredSize(null);

        m_textPane.setText(i_text);
        Dimension dim = getPreferredSize();
        // dim is this panel's size, so it includes the arrow margin. If it is wider than a scaled
        // 200, the root view is laid out 194 wide to wrap the text, and the wrapped height plus 2
        // becomes the pane height at width 200. Otherwise one line is assumed: with margins of 20
        // and 2, a natural width of 150 gives dim.width 172 and a pane width of 178.
        if (dim.width > Scale.calculateScaledSize(200))
        {
            View v = m_textPane.getUI().getRootView(m_textPane);
            v.setSize(Scale.calculateScaledSize(194), Integer.MAX_VALUE);
            int reqHeight = (int) v.getPreferredSpan(View.Y_AXIS);
            m_textPane.setPreferredSize(new Dimension(Scale.calculateScaledSize(200), reqHeight + 2));
        }
        else
        {
            m_textPane.setPreferredSize(new Dimension(dim.width + 6, s_oneLineSize));
        }

    }

    public String getText()
    {
        return m_textPane.getText();
    }

    public void showComment(Component i_component)
    {
        // Re-read on each show, so the current PageBrowser.s_userhintfont takes effect.
        m_textPane.setFont(ValueManager.decodeFont(PageBrowser.s_userhintfont));

        // m_component must be set before sizeContent runs, and sizing before setVisible means the
        // panel appears already in place.
        m_component = i_component;
        sizeContent();
        registerListeners(m_component);

        setVisible(true);
    }

    public void hideComment()
    {
        if (isVisible())
            setVisible(false);
        // Unregistering needs the stored target, so m_component is cleared only afterwards, and
        // the target is repainted once the comment is gone.
        if (m_component != null)
        {
            unregisterListeners(m_component);
            m_component.repaint();
            m_component = null;
        }
    }

    /**
     * After destroy the text pane is null, so the panel cannot be reused.
     */
    public void destroy()
    {
        if (m_hearBeatListener != null)
        {
            ClientMessageGenerator.getInstance().removeHeartbeatListener(m_hearBeatListener);
        }
        m_parent = null;
        m_textPane = null;
        unregisterListeners(m_component);
        m_component = null;
        m_hearBeatListener = null;
    }

    /**
     * The Dimension is cloned so that adding margins never alters the object the text pane handed
     * out. Width gains the arrow room and the border; height gains the top gap and the border.
     */
    public Dimension getMinimumSize()
    {
        Dimension result = m_textPane.getMinimumSize();
        result = (Dimension) result.clone();
        result.width += m_distance + m_borderDistance;
        result.height += m_verticalDistance + m_borderDistance;
        return result;
    }

    public Dimension getPreferredSize()
    {
        Dimension result = m_textPane.getPreferredSize();
        result = (Dimension) result.clone();
        result.width += m_distance + m_borderDistance;
        result.height += m_verticalDistance + m_borderDistance;
        return result;
    }

    @Override
    protected void paintComponent(Graphics i_g)
    {
        super.paintComponent(i_g);

        // Draws an L from the top of the arrow column down and across to the text pane's edge,
        // plus short strokes widening downward into an arrowhead pointing up at the target. With
        // m_distance 20 the column is at x 10, the corner at (10, 10), and the head spans x 6 to
        // 14 over y 1 to 4.
        if (ComponentOrientator.isLeftToRight())
        {
            i_g.setColor(COLOR_ARROW);
            int midx = m_distance / 2;
            int height = m_distance / 2;

            i_g.drawLine(midx, 0, midx, height);
            i_g.drawLine(midx, height, m_distance, height);

            i_g.drawLine(midx - 1, 1, midx - 1, 4);
            i_g.drawLine(midx + 1, 1, midx + 1, 4);
            i_g.drawLine(midx - 2, 2, midx - 2, 4);
            i_g.drawLine(midx + 2, 2, midx + 2, 4);
            i_g.drawLine(midx - 3, 3, midx - 3, 4);
            i_g.drawLine(midx + 3, 3, midx + 3, 4);
            i_g.drawLine(midx - 4, 4, midx - 4, 4);
            i_g.drawLine(midx + 4, 4, midx + 4, 4);
        }
        else
        {
            // Mirrored against the panel's right edge, matching the text pane that sizeContent
            // moves to the left.
            i_g.setColor(COLOR_ARROW);
            int midx = m_distance / 2;
            int height = m_distance / 2;

            i_g.drawLine(getWidth() - midx, 0, getWidth() - midx, height);
            i_g.drawLine(getWidth() - midx, height, getWidth() - m_distance, height);

            i_g.drawLine(getWidth() - midx - 1, 1, getWidth() - midx - 1, 4);
            i_g.drawLine(getWidth() - midx + 1, 1, getWidth() - midx + 1, 4);
            i_g.drawLine(getWidth() - midx - 2, 2, getWidth() - midx - 2, 4);
            i_g.drawLine(getWidth() - midx + 2, 2, getWidth() - midx + 2, 4);
            i_g.drawLine(getWidth() - midx - 3, 3, getWidth() - midx - 3, 4);
            i_g.drawLine(getWidth() - midx + 3, 3, getWidth() - midx + 3, 4);
            i_g.drawLine(getWidth() - midx - 4, 4, getWidth() - midx - 4, 4);
            i_g.drawLine(getWidth() - midx + 4, 4, getWidth() - midx + 4, 4);
        }
    }

    private void sizeContent()
    {
        if (m_component != null)
        {

            // A target scrolled out of view parks the panel off-screen at zero size rather than
            // hiding it, so a later ancestor move can bring it back.
            boolean hiddenDueToScrolling = CCSwingUtil.checkIfComponentIsHiddenDueToScrolling(m_component);
            
            if (!hiddenDueToScrolling)
            {
	            // getLocationOnScreen throws when a component is not showing; any failure here is
	            // swallowed and the previous bounds are kept.
	            try
	            {
	                // Screen coordinates are converted into the parent's content area by
	                // subtracting its screen origin and insets, and adding the target's height
	                // puts the panel directly below it.
	                Point cPoint = m_component.getLocationOnScreen();
	                Point pPoint = m_parent.getLocationOnScreen();
	                pPoint.x += m_parent.getInsets().left;
	                pPoint.y += m_parent.getInsets().top;
	                Dimension prefDim = getPreferredSize();
	                setBounds(cPoint.x - pPoint.x, cPoint.y - pPoint.y + m_component.getHeight(), prefDim.width, prefDim.height);
	                // The text pane is offset by m_distance on the arrow side and by
	                // m_borderDistance on the other side.
	                if (ComponentOrientator.isLeftToRight())
	                {
	                    m_textPane
	                            .setBounds(m_distance, m_verticalDistance, getWidth() - m_distance - m_borderDistance, getHeight() - m_verticalDistance
	                                    - m_borderDistance);
	                }
	                else
	                {
	                    m_textPane.setBounds(m_borderDistance, m_verticalDistance, getWidth() - m_distance - m_borderDistance, getHeight()
	                            - m_verticalDistance - m_borderDistance);
	                }
	            }
	            catch (Throwable t)
	            {
	            }
            }
            else
            {
            	setBounds(-10,-10,0,0);
            }
        }
    }

    private void registerListeners(Component i_component)
    {
        if (i_component == null)
            return;

        i_component.addComponentListener(m_componentListener);

        i_component.addFocusListener(m_focusListener);

        // Every ancestor below the first Window gets the upper listener, because moving or
        // resizing any of them can shift the target.
        Component c = i_component.getParent();
        do
        {
            if (c == null)
                break;
            if (c instanceof Window)
                break;

            c.addComponentListener(m_upperComponentListener);
            c = c.getParent();
        }
        while (true);
    }

    /**
     * Walks the same ancestor chain as registerListeners and removes the same listener instances.
     */
    private void unregisterListeners(Component i_component)
    {
        if (i_component == null)
            return;

        i_component.removeComponentListener(m_componentListener);

        i_component.removeFocusListener(m_focusListener);

        Component c = i_component.getParent();
        do
        {
            if (c == null)
                break;
            if (c instanceof Window)
                break;

            c.removeComponentListener(m_upperComponentListener);
            c = c.getParent();
        }
        while (true);
    }
}
