/*
 * Lays out its item children as rectangles on a scale of m_schedulemax units, inside a pane that
 * has no layout manager. Adding or removing a child, or changing orientation or scale, goes
 * through notifyUpdateOfScheduleItems, which merges requests into one deferred updateScheduleItems
 * call. The pane's doLayout also calls updateScheduleItems directly. That method sorts the items
 * by start and assigns each to a lane. It then converts units to pixels with the units-per-pixel
 * factor and splits the cross size evenly among the lanes.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Area showing SCHEDULEITEM children along a scale from 0 to "schedulemax" units: horizontal
 * (default) along the width, vertical along the height. An item is placed at scheduleleft and
 * is schedulewidth long (both in units); items that overlap are put into parallel lanes.
 */
public class SCHEDULEElement extends PageElementColumn
{
    /**
     * Outer instance, read by the pane's paintComponent to reach the page.
     */
    SCHEDULEElement m_this = this;

    MySchedulePane m_pane;

    String m_orientation = "horizontal";

    long m_schedulemax = 100;

    boolean m_changeScale = false;

    /**
     * True while an update is queued; requests made before it runs add nothing.
     */
    boolean m_updateRequested = false;

    public void setOrientation(String value)
    {
        m_orientation = value;
        m_changeScale = true;
    }

    public String getOrientation()
    {
        return m_orientation;
    }

    public void setSchedulemax(String value)
    {
        m_schedulemax = ValueManager.decodeLong(value, 100);
        // Zero or negative values are replaced like undecodable ones, which keeps the scale factor
        // positive.
        if (m_schedulemax <= 0)
            m_schedulemax = 100;
        m_changeScale = true;
    }

    public String getSchedulemax()
    {
        return "" + m_schedulemax;
    }

    @Override
    public void createComponent()
    {
        m_pane = new MySchedulePane();
    }

    @Override
    public Component getComponent()
    {
        return m_pane;
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        if (m_changeScale)
        {
            m_changeScale = false;
            notifyUpdateOfScheduleItems();
        }
    }

    /**
     * Schedule units per pixel. Example: schedulemax 1000 on 400 pixels gives 2.5.
     */
    public float getCurrentPixelScheduleMaxFactor()
    {
        int pixels = checkIfHorizontal() ? m_pane.getWidth() : m_pane.getHeight();
        // Before the pane has a size, one unit per pixel is used, so the divisions in
        // updateScheduleItems stay defined.
        if (pixels <= 0)
            return 1f;
        return ((float) m_schedulemax) / pixels;
    }

    /**
     * Items changed: they are placed again with the next event cycle (once for many changes).
     */
    public void notifyUpdateOfScheduleItems()
    {
        if (m_updateRequested)
            return;
        m_updateRequested = true;
        CCSwingUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                // Cleared first, so changes made during the update queue a new one.
                m_updateRequested = false;
                if (!isDestroyed())
                    updateScheduleItems();
            }
        });
    }

    /**
     * Places all items at once.
     */
    public void updateScheduleItems()
    {
        if (isDestroyed())
            return;
        List<SCHEDULEITEMElement> items = new ArrayList<SCHEDULEITEMElement>();
        for (PageElement child : getChildren())
        {
            // Only children with a component take part; the others get no bounds.
            if (child instanceof SCHEDULEITEMElement && child.getComponent() != null)
                items.add((SCHEDULEITEMElement) child);
        }
        Collections.sort(items, new Comparator<SCHEDULEITEMElement>()
        {
            public int compare(SCHEDULEITEMElement o1, SCHEDULEITEMElement o2)
            {
                return Long.compare(o1.getScheduleleftLong(), o2.getScheduleleftLong());
            }
        });
        // lane assignment: an item goes into the first lane that ends before it starts
        List<Long> laneEnds = new ArrayList<Long>();
        int[] lanes = new int[items.size()];
        for (int i = 0; i < items.size(); i++)
        {
            SCHEDULEITEMElement item = items.get(i);
            int lane = 0;
            // Worked example: items [0,50), [20,40) and [50,70), sorted by start. The first takes
            // lane 0 (end 50). The second finds 50 > 20 and opens lane 1 (end 40). The third finds
            // 50 > 50 false and reuses lane 0, so items that only touch share a lane.
            while (lane < laneEnds.size() && laneEnds.get(lane) > item.getScheduleleftLong())
                lane++;
            long end = item.getScheduleleftLong() + item.getSchedulewidthLong();
            if (lane == laneEnds.size())
                laneEnds.add(end);
            else
                laneEnds.set(lane, end);
            lanes[i] = lane;
        }
        // At least one lane, so the division below never has zero as divisor when there are no
        // items.
        int numberOfLanes = Math.max(1, laneEnds.size());
        float factor = getCurrentPixelScheduleMaxFactor();
        boolean horizontal = checkIfHorizontal();
        int across = horizontal ? m_pane.getHeight() : m_pane.getWidth();
        for (int i = 0; i < items.size(); i++)
        {
            SCHEDULEITEMElement item = items.get(i);
            // Units become pixels by dividing by the factor. With schedulemax 1000 on 400 pixels,
            // scheduleleft 250 gives pixel 100, and a width of 1 unit rounds to 0 but is raised to
            // one pixel.
            int pos = Math.round(item.getScheduleleftLong() / factor);
            int size = Math.max(1, Math.round(item.getSchedulewidthLong() / factor));
            // Integer split of the cross size: with 100 pixels and 3 lanes, the lanes span 0-33,
            // 33-66 and 66-100. The lanes touch without gaps, and the rounding remainder goes to
            // the later lanes.
            int from = lanes[i] * across / numberOfLanes;
            int to = (lanes[i] + 1) * across / numberOfLanes;
            if (horizontal)
                item.getComponent().setBounds(pos, from, size, to - from);
            else
                item.getComponent().setBounds(from, pos, to - from, size);
            item.getComponent().validate();
        }
        m_pane.repaint();
    }

    @Override
    public void registerChild(PageElement child)
    {
        super.registerChild(child);
        if (child.getComponent() != null)
        {
            // The child's component joins the pane here and gets its place with the next update.
            m_pane.add(child.getComponent());
            notifyUpdateOfScheduleItems();
        }
    }

    @Override
    public void unregisterChild(PageElement child)
    {
        super.unregisterChild(child);
        if (child.getComponent() != null)
        {
            // Removing from a Swing container does not repaint it, so the pane is repainted
            // explicitly.
            m_pane.remove(child.getComponent());
            m_pane.repaint();
            notifyUpdateOfScheduleItems();
        }
    }

    private boolean checkIfHorizontal()
    {
        // Anything other than exactly "vertical", null included, counts as horizontal.
        return !"vertical".equals(m_orientation);
    }

    /**
     * Pane without layout manager: the items are placed by updateScheduleItems.
     */
    public class MySchedulePane extends JPanel implements IBgpaint
    {
        String i_bgpaint;
        String i_preBgpaint;
        String i_postBgpaint;
        boolean i_drawFocusBorder = true;

        public MySchedulePane()
        {
            // Null layout, so no layout manager overwrites the bounds set by updateScheduleItems.
            setLayout(null);
            setOpaque(false);
        }

        @Override
        public void doLayout()
        {
            // Every layout pass, such as after a resize, places the items again for the new size.
            updateScheduleItems();
        }

        public void setBgpaint(String value)
        {
            i_bgpaint = value;
            repaint();
        }

        public String getBgpaint()
        {
            return i_bgpaint;
        }

        public void setPreBgpaint(String value)
        {
            i_preBgpaint = value;
            repaint();
        }

        public String getPreBgpaint()
        {
            return i_preBgpaint;
        }

        public void setPostBgpaint(String value)
        {
            i_postBgpaint = value;
            repaint();
        }

        public String getPostBgpaint()
        {
            return i_postBgpaint;
        }

        public boolean checkIfDefaultShading()
        {
            return false;
        }

        public void setDrawFocusBorder(boolean value)
        {
            i_drawFocusBorder = value;
        }

        public boolean checkIfToDrawFocusBorder()
        {
            return i_drawFocusBorder;
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // Only the background is painted here; the item components paint as the pane's
            // children.
            BackgroundPainter.paintBackground(this, (Graphics2D) g, m_this.getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
        }
    }
}
