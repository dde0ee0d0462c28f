/*
 * Places the cells of one table row and reports the row's own minimum and preferred size to the
 * owning layout. Each cell size comes from FlexUtil.calcPreferredSize: a non-negative width is
 * fixed in pixels and a negative width is a percentage share. In layout, -1000 counts as -100; in
 * the preferred size it falls back to the minimum size. Both size results are buffered in fields
 * until invalidateSizeBuffer clears them. Nested flex containers are laid out right after their
 * own bounds are set, so layout runs top-down through the container tree.
 */
package org.daltenia.client.controls.layout;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Iterator;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.util.log.SysOutMgr;

/**
 * One row of the flex table layout. The cells of the row are placed side by side, separated by the
 * column distance; percentage based widths share the width that is left over by the fixed cells.
 */
public class FlexTableLayoutRow extends Row {

    /**
     * Owning layout; only its left and right paddings are read here.
     */
    FlexTableLayout m_layout;

    /**
     * Buffered result of getMinimumSize; null means it is computed again.
     */
    Dimension m_bufMinimumSize;

    /**
     * Buffered result of getPreferredSize; null means it is computed again.
     */
    Dimension m_bufPreferredSize;

    /**
     * Horizontal gap between neighbouring cells, so n cells add (n - 1) gaps and none before the
     * first or after the last cell.
     */
    int m_coldistance = 0;

    public FlexTableLayoutRow(FlexTableLayout layout, String comment) {
        super(comment);
        m_layout = layout;
    }

    public int getColdistance() {
        return m_coldistance;
    }

    public void setColdistance(int value) {
        m_coldistance = value;
    }

    /**
     * Perform the layouting of a row of the layout
     * 
     * params::
     * 
     * parent = container whose component orientation decides left-to-right or right-to-left
     * placement; top = top coordinate of the row cells; neededlayoutwidth = total width of the
     * layout; neededrowheight = total height available for the row cells - cells that are lower are
     * centered vertically unless their row alignment says top or bottom.
     */
    void layoutRow(Component parent, int top, int neededlayoutwidth, int neededrowheight) {

        if (SysOutMgr.ON) {
            SysOutMgr.println("LAYOUTING ROW: " + m_comment + " /" + top + "/" + neededlayoutwidth + "/" + neededrowheight);
        }

        int nextx = 0;
        Iterator<Component> iter = m_components.iterator();

        // calculate max width of row
        int maxwidth = neededlayoutwidth;
        maxwidth = maxwidth - m_layout.getPaddingLeft() - m_layout.getPaddingRight();
        // Gaps are counted only between cells: with width 420, paddings 10 + 10 and three cells at
        // gap 10, maxwidth is 420 - 20 - 20 = 380.
        if (m_components.size() > 1) {
            maxwidth -= (m_components.size() - 1) * m_coldistance;
        }

        // calculate width peculiarities
        int consumedWidth = maxwidth;
        // consumedWidth ends as the free width left after fixed cells and the minimum widths of
        // percentage cells, clamped at zero; remainingRelevantWidth is the width after fixed cells
        // only and is the base that percentages are taken of.
        int remainingRelevantWidth = maxwidth;
        int totWidthPerc = 0;
        while (iter.hasNext()) {
            Component component = (Component) iter.next();
            Dimension dimMin = component.getMinimumSize();
            Dimension dim = FlexUtil.calcPreferredSize(component, component.getPreferredSize(), dimMin);
            if (dim.width == -1000) {
                dim.width = -100;
            }
            if (dim.width >= 0) {
                consumedWidth -= dim.width;
                remainingRelevantWidth -= dim.width;
            } else {
                // A percentage cell always keeps at least its minimum width, so only that is
                // reserved here, and its share is summed as a positive percent.
                consumedWidth -= dimMin.width;
                totWidthPerc += -1 * dim.width;
            }
        }
        if (consumedWidth < 0) {
            consumedWidth = 0;
        }

        float widthcorrectionfactor = 1f;
        // Shares adding up to more than 100 are scaled down to total 100: two cells of -100 give
        // factor 0.5 and 50 percent each. Totals below 100 are left as they are, so part of the
        // width stays unused.
        if (totWidthPerc > 100) {
            widthcorrectionfactor = ((float) 100) / totWidthPerc;
        }

        nextx = m_layout.getPaddingLeft();
        iter = m_components.iterator();
        float accumPercs = 0;
        float accumRoundingDiffs = 0;
        while (iter.hasNext()) {
            Component component = (Component) iter.next();

            // set property of all cells of a row
            Dimension dimMin = component.getMinimumSize();
            Dimension dim = FlexUtil.calcPreferredSize(component, component.getPreferredSize(), dimMin);
            if (dim.width == -1000) {
                dim.width = -100;
            }

            int widthassigned = 0;
            // Fixed heights are raised to the minimum height, while a negative (percentage) height
            // makes the cell fill the whole row height.
            int heightassigned = dim.height;
            if (dim.height >= 0) {
                if (dimMin.height > heightassigned) {
                    heightassigned = dimMin.height;
                }
            }
            if (heightassigned < 0) {
                heightassigned = neededrowheight;
            }

            if (dim.width >= 0) {
                widthassigned = dim.width;
            } else {

                float perc = dim.width;
                if (totWidthPerc > 100) {
                    perc = perc * widthcorrectionfactor;
                }
                accumPercs += -1f * perc;
                int minwidth = dimMin.width;
                // Each cell before the one whose running share reaches about 100 percent gets its
                // share of remainingRelevantWidth minus its minimum width as extra; the 0.5
                // tolerance absorbs float error from the correction factor.
                if (accumPercs < 100 - 0.5f) {
                    // Continuing the 380 example with a fixed 100 cell and two -50 cells of
                    // minimum 20: remainingRelevantWidth is 280 and consumedWidth 240, so the
                    // first -50 cell gets 280 * 50 / 100 - 20 = 120 extra, width 140, leaving 120
                    // free.
                    float widthassignedf = ((-1f * remainingRelevantWidth * perc) / 100f) - minwidth;
                    int posWidthassigned = Math.round(widthassignedf);
                    float roundDiff = widthassignedf - posWidthassigned;
                    // Rounding differences are summed over cells. Once the sum passes one pixel
                    // either way, its rounded value is added to this cell and taken off the sum,
                    // so rounding does not drift across many cells.
                    accumRoundingDiffs += roundDiff;
                    if (accumRoundingDiffs > 1f || accumRoundingDiffs < -1f) {
                        posWidthassigned += Math.round(accumRoundingDiffs);
                        accumRoundingDiffs -= (float) Math.round(accumRoundingDiffs);
                    }
                    // The extra never exceeds the width still free, and a negative extra is
                    // dropped so the cell keeps its minimum width.
                    if (posWidthassigned > consumedWidth) {
                        posWidthassigned = consumedWidth;
                    }
                    widthassigned = minwidth;
                    if (posWidthassigned > 0) {
                        widthassigned += posWidthassigned;
                        consumedWidth -= posWidthassigned;
                    }
                } else {
                    // The cell that completes 100 percent takes all width still free, absorbing
                    // rounding leftovers. In the example the second -50 cell gets 20 + 120 = 140,
                    // and the row fills 100 + 140 + 140 + 2 * 10 = 400.
                    int posWidthassigned = consumedWidth;
                    widthassigned = minwidth;
                    if (posWidthassigned > 0) {
                        widthassigned += posWidthassigned;
                        consumedWidth -= posWidthassigned;
                    }
                }
            }
            // By default the cell is centred in the row height; a cell taller than the row gets a
            // negative offset.
            int top2 = (neededrowheight - heightassigned) / 2;
            if (component instanceof IAlignableInsideRow) {
                int rowalign = ((IAlignableInsideRow) component).getRowAlignmentY();
                // 1 = top, 3 = bottom, anything else stays centered
                if (rowalign == 1) {
                    top2 = 0;
                } else if (rowalign == 3) {
                    top2 = neededrowheight - heightassigned;
                }
            }
            if (parent.getComponentOrientation().isLeftToRight()) {
                component.setBounds(nextx, top + top2, widthassigned, heightassigned);
            } else {
                // Right-to-left mirrors the x position against the full layout width, so the left
                // padding ends up on the right side.
                component.setBounds(neededlayoutwidth - nextx - widthassigned, top + top2, widthassigned, heightassigned);
            }
            // Nested containers are laid out at once so their children follow the bounds just set.
            // A wrapper has each of its inner flex containers laid out and is then validated
            // itself.
            if (component instanceof FlexContainer) {
                FlexContainer fc = (FlexContainer) component;
                fc.getLayout().layoutContainer((FlexContainer) component);
            } else if (component instanceof IWrapFlexContainer) {
                IWrapFlexContainer wrap = (IWrapFlexContainer) component;
                FlexContainer[] fcs = wrap.getFlexContainers();
                for (int i = 0; i < fcs.length; i++) {
                    FlexContainer fc = fcs[i];
                    fc.getLayout().layoutContainer((FlexContainer) fc);
                }
                component.validate();
            }
            // nextx moves on by the cell width plus the gap; the gap after the last cell is never
            // used.
            nextx += widthassigned;
            nextx += m_coldistance;

        }
    }

    /**
     * Sums the paddings, the fixed widths, the minimum widths of percentage cells and the gaps.
     * Height is the largest of all minimum and non-negative preferred heights. The result is
     * stored even when buffering is off, but the buffer is only returned when FlexUtil.USE_BUFFER
     * is set.
     */
    public Dimension getMinimumSize() {
        if (FlexUtil.USE_BUFFER) {
            if (m_bufMinimumSize != null) {
                return m_bufMinimumSize;
            }
        }
        // Reached only when the size is actually computed, not when a buffered value is returned.
        RenderCounter.plus();
        int maxheight = 0;
        int totwidth = 0;

        // consider paddings
        totwidth += m_layout.getPaddingLeft();
        totwidth += m_layout.getPaddingRight();

        Iterator<Component> iter = m_components.iterator();
        while (iter.hasNext()) {
            Component component = (Component) iter.next();
            Dimension dimMin = component.getMinimumSize();
            Dimension dim = FlexUtil.calcPreferredSize(component, component.getPreferredSize(), dimMin);
            if (dimMin.height > maxheight) {
                maxheight = dimMin.height;
            }
            if (dim.height > maxheight) {
                maxheight = dim.height;
            }
            if (dim.width >= 0) {
                totwidth += dim.width;
            } else {
                totwidth += dimMin.width;
            }
        }

        if (m_components.size() > 1) {
            totwidth += (m_components.size() - 1) * m_coldistance;
        }
        
        Dimension result = new Dimension(totwidth, maxheight);
        m_bufMinimumSize = result;
        return result;
    }

    /**
     * If any cell reports a negative (percentage) height, the most negative one is returned, so
     * 30, -50 and -80 give -80; otherwise the tallest height is returned. A -1000 in either
     * direction falls back to the minimum size.
     */
    Dimension getPreferredSize() {
        if (FlexUtil.USE_BUFFER) {
            if (m_bufPreferredSize != null) {
                return m_bufPreferredSize;
            }
        }
        RenderCounter.plus();
        int maxheight = 0;
        int minheight = 0;
        boolean percoccurred = false;
        int totwidth = 0;

        // consider paddings
        totwidth += m_layout.getPaddingLeft();
        totwidth += m_layout.getPaddingRight();

        Iterator<Component> iter = m_components.iterator();
        while (iter.hasNext()) {
            Component component = (Component) iter.next();
            Dimension dimmin = component.getMinimumSize();
            Dimension dim = FlexUtil.calcPreferredSize(component, component.getPreferredSize(), dimmin);
            if (dim.height == -1000) {
                dim.height = dimmin.height;
            }
            if (dim.width == -1000) {
                dim.width = dimmin.width;
            }
            if (dim.height > maxheight) {
                maxheight = dim.height;
            }
            if (dim.height < minheight) {
                minheight = dim.height;
            }
            if (dim.width >= 0) {
                totwidth += dim.width;
            } else {
                // Percentage widths are not added to totwidth, since the row then reports -100
                // anyway.
                percoccurred = true;
            }
        }

        int height = 0;
        if (minheight < 0) {
            height = minheight;
        } else {
            height = maxheight;
        }

        int width = 0;
        // A single percentage width makes the whole row report -100. Otherwise the total includes
        // the paddings and the column distances.
        if (!percoccurred) {
            width = totwidth;
            if (m_components.size() > 1) {
                width += (m_components.size() - 1) * m_coldistance;
            }
        } else {
            width = -100;
        }
        Dimension result = new Dimension(width, height);
        m_bufPreferredSize = result;
        return result;
    }

    /**
     * Clears both buffers so that the next size queries compute from the current cells.
     */
    @Override
    public void invalidateSizeBuffer() {
        m_bufMinimumSize = null;
        m_bufPreferredSize = null;
    }

}
