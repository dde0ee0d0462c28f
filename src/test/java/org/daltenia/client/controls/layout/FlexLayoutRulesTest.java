package org.daltenia.client.controls.layout;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.daltenia.client.controls.impl.FlexGridContainer;
import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.impl.FIXGRIDROWElement;
import org.daltenia.client.elements.impl.LABELElement;
import org.junit.jupiter.api.Test;

/** Sizing rules of the flex layouts that page layout rests on: percent widths and heights, minimum sizes, colspan. */
public class FlexLayoutRulesTest
{
    @Test
    public void percentWidthsShareWhatFixedCellsLeave() throws Exception
    {
        // padding 10 left and right, column distance 10: 540 - 20 - 20 leaves 500, 400 after the fixed cell
        FlexTableContainer c = container(540, 30);
        c.getLayout().setPaddingLeft(10);
        c.getLayout().setPaddingRight(10);
        FlexTableLayoutRow row = (FlexTableLayoutRow) c.addRow("r");
        row.setColdistance(10);
        Component fixed = cell(c, row, 100, 20, 0), quarter = cell(c, row, -25, 20, 0), rest = cell(c, row, -75, 20, 0);
        layout(c);
        assertEquals(new Rectangle(10, 0, 100, 20), fixed.getBounds());
        assertEquals(new Rectangle(120, 0, 100, 20), quarter.getBounds());
        assertEquals(new Rectangle(230, 0, 300, 20), rest.getBounds());
        // right to left mirrors the positions
        c.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        c.getLayout().invalidateSizeBuffer();
        layout(c);
        assertEquals(new Rectangle(430, 0, 100, 20), fixed.getBounds());
        assertEquals(new Rectangle(10, 0, 300, 20), rest.getBounds());

        // more than 100% is scaled down (80 + 40 -> 2/3 and 1/3), less than 100% leaves the rest empty,
        // -1000 counts as 100%
        c = container(300, 20);
        row = (FlexTableLayoutRow) c.addRow("r");
        Component a = cell(c, row, -80, 20, 0), b = cell(c, row, -40, 20, 0);
        layout(c);
        assertEquals(200, a.getWidth());
        assertEquals(100, b.getWidth());
        assertEquals(200, b.getX());
        c = container(400, 20);
        row = (FlexTableLayoutRow) c.addRow("r");
        a = cell(c, row, -30, 20, 0);
        b = cell(c, row, -20, 20, 0);
        layout(c);
        assertEquals(120, a.getWidth());
        assertEquals(80, b.getWidth());
        c = container(400, 20);
        row = (FlexTableLayoutRow) c.addRow("r");
        a = cell(c, row, 100, 20, 0);
        b = cell(c, row, -1000, 20, 0);
        layout(c);
        assertEquals(new Rectangle(100, 0, 300, 20), b.getBounds());
    }

    @Test
    public void minimumSizesWinOverPercentAndFixedSizes() throws Exception
    {
        // 300 to share: the second 50% cell keeps its minimum of 200, the first gets what is left
        FlexTableContainer c = container(300, 20);
        FlexTableLayoutRow row = (FlexTableLayoutRow) c.addRow("r");
        Component a = cell(c, row, -50, 20, 0), b = cell(c, row, -50, 20, 200);
        layout(c);
        assertEquals(100, a.getWidth());
        assertEquals(new Rectangle(100, 0, 200, 20), b.getBounds());

        // the layout's minimum width is the widest row minimum (fixed widths, minimum widths of percent cells,
        // column distances, paddings); a narrower container is laid out on that width
        c = container(200, 40);
        c.getLayout().setPaddingLeft(5);
        c.getLayout().setPaddingRight(5);
        row = (FlexTableLayoutRow) c.addRow("r1");
        row.setColdistance(10);
        cell(c, row, 100, 20, 0);
        cell(c, row, -100, 20, 150);
        FlexTableLayoutRow row2 = (FlexTableLayoutRow) c.addRow("r2");
        Component wide = cell(c, row2, -100, 20, 0);
        assertEquals(new Dimension(5 + 100 + 10 + 150 + 5, 40), c.getMinimumSize());
        layout(c);
        assertEquals(new Rectangle(5, 20, 260, 20), wide.getBounds());

        // a fixed height below the minimum height is raised to it
        c = container(100, 40);
        row = (FlexTableLayoutRow) c.addRow("r");
        a = cell(c, row, 50, 10, 0);
        a.setMinimumSize(new Dimension(0, 30));
        c.getLayout().relayoutRequired();
        layout(c);
        assertEquals(30, a.getHeight());

        // an explicit preferred size wins on its axis; an axis without one gets the minimum, a percent passes on
        c = container(100, 40);
        row = (FlexTableLayoutRow) c.addRow("r");
        cell(c, row, 120, 25, 0);
        c.setPreferredSize(new Dimension(Integer.MIN_VALUE, 10));
        assertEquals(new Dimension(120, 10), c.getPreferredSize());
        c.setPreferredSize(new Dimension(300, Integer.MIN_VALUE));
        assertEquals(new Dimension(300, 25), c.getPreferredSize());
        c.setPreferredSize(new Dimension(-100, -50));
        assertEquals(new Dimension(-100, -50), c.getPreferredSize());
    }

    @Test
    public void percentHeightsShareTheHeightLeftByFixedRows() throws Exception
    {
        // 500 - 2 * 10 padding - 100 fixed leaves 380: 25% -> 95, the two proportional rows (-999) share
        // the remaining 75% (37% each), the last one takes what is left
        FlexTableContainer c = container(100, 500);
        c.getLayout().setPaddingTop(10);
        c.getLayout().setPaddingBottom(10);
        Component fixed = cell(c, c.addRow("r1"), 50, 100, 0);
        Component quarter = cell(c, c.addRow("r2"), 50, -25, 0);
        Component prop1 = cell(c, c.addRow("r3"), 50, -999, 0);
        Component prop2 = cell(c, c.addRow("r4"), 50, -999, 0);
        layout(c);
        assertEquals(new Rectangle(0, 10, 50, 100), fixed.getBounds());
        assertEquals(new Rectangle(0, 110, 50, 95), quarter.getBounds());
        assertEquals(new Rectangle(0, 205, 50, 140), prop1.getBounds());
        assertEquals(new Rectangle(0, 345, 50, 145), prop2.getBounds());

        // over 100% is scaled down; a distance row and the row distance move the rows; a minimum height wins
        c = container(100, 330);
        c.getLayout().setRowdistance(5);
        Component big = cell(c, c.addRow("r1"), 50, -80, 0);
        c.getLayout().addRowDistance(10, "gap");
        Component small = cell(c, c.addRow("r2"), 50, -40, 0);
        layout(c);
        // 330 - 2 gaps of 5 - 10 leaves 310: 80/120 -> 67% = 207, the rest 103
        assertEquals(new Rectangle(0, 0, 50, 207), big.getBounds());
        assertEquals(new Rectangle(0, 227, 50, 103), small.getBounds());
        c = container(100, 200);
        Component top = cell(c, c.addRow("r1"), 50, -20, 0);
        top.setMinimumSize(new Dimension(0, 120));
        Component bottom = cell(c, c.addRow("r2"), 50, -80, 0);
        layout(c);
        assertEquals(120, top.getHeight());
        assertEquals(new Rectangle(0, 120, 50, 80), bottom.getBounds());
    }

    @Test
    public void gridColumnsShareWidthAndCellsSpanColumns() throws Exception
    {
        FlexGridContainer c = new FlexGridContainer(null, "grid");
        FlexGridLayout layout = c.getLayout();
        // 403 wide, border 1: 403 - 4 borders - 100 fixed leaves 299; 50% each, the last keeps its minimum of 180
        layout.setOriginalColumnWidths(new int[] { 100, -50, -50 });
        layout.setOriginalMinColumnWidths(new int[] { 0, 0, 180 });
        layout.setBorderWidth(1);
        layout.setNumberOfHeaderRows(1);
        FIXGRIDROWElement owner = new FIXGRIDROWElement();
        FlexGridLayoutRow header = (FlexGridLayoutRow) c.addRow("header");
        Component h0 = c1(c, header), h1 = c1(c, header), h2 = c1(c, header);
        FlexGridLayoutRow spanned = (FlexGridLayoutRow) c.addRow("content1");
        spanned.setOwningElement(owner);
        Component wide = gridCell(c, spanned, owner, 2), last = gridCell(c, spanned, owner, 1);
        FlexGridLayoutRow row2 = (FlexGridLayoutRow) c.addRow("content2");
        Component r2 = c1(c, row2);
        FlexGridLayoutRow row3 = (FlexGridLayoutRow) c.addRow("content3");
        Component r3 = c1(c, row3);
        c.setSize(403, 70);
        layout.layoutContainer(c);
        assertArrayEquals(new int[] { 100, 150, 180 }, layout.getColumnWidths());
        assertEquals(new Rectangle(1, 0, 100, 20), h0.getBounds());
        assertEquals(new Rectangle(102, 0, 150, 20), h1.getBounds());
        assertEquals(new Rectangle(253, 0, 180, 20), h2.getBounds());
        // colspan 2 covers both columns and the border between them
        assertEquals(new Rectangle(1, 20, 251, 20), wide.getBounds());
        assertEquals(new Rectangle(253, 20, 180, 20), last.getBounds());
        // content rows that do not fit into the height are collapsed
        assertEquals(new Rectangle(1, 40, 100, 20), r2.getBounds());
        assertEquals(0, r3.getHeight());
        assertEquals(2, layout.calculateNumberOfContentRows(c));
        // preferred width: percent columns with their minimum widths
        assertEquals(1 + 100 + 1 + 0 + 1 + 180 + 1, layout.preferredLayoutSize(c).width);

        // the column sequence changes the display order
        layout.setColumnSequence(new int[] { 2, 0, 1 });
        layout.layoutContainer(c);
        assertEquals(1, h2.getX());
        assertEquals(182, h0.getX());
        assertEquals(283, h1.getX());
    }

    @Test
    public void gridShowsNoContentRowAfterOneThatDoesNotFit() throws Exception
    {
        // 20 + 50 + 20 into 60: the tall second row does not fit, so the short third one is not shown either
        FlexGridContainer c = new FlexGridContainer(null, "grid");
        FlexGridLayout layout = c.getLayout();
        Component first = c1(c, c.addRow("content1"));
        FlexGridLayoutRow tallRow = (FlexGridLayoutRow) c.addRow("content2");
        tallRow.setExplicitRowHeight(50);
        Component tall = c1(c, tallRow), last = c1(c, c.addRow("content3"));
        c.setSize(100, 60);
        layout.layoutContainer(c);
        assertEquals(20, first.getHeight());
        assertEquals(0, tall.getHeight());
        assertEquals(0, last.getHeight());
        assertEquals(1, layout.calculateNumberOfContentRows(c));
    }

    static FlexTableContainer container(int width, int height)
    {
        FlexTableContainer c = new FlexTableContainer(null, "test");
        c.setSize(width, height);
        return c;
    }

    static void layout(FlexTableContainer c)
    {
        c.getLayout().layoutContainer(c);
    }

    /** A cell of the given preferred size (negative: percent) and minimum width. */
    static Component cell(FlexTableContainer c, Row row, int width, int height, int minWidth)
    {
        JPanel cell = new JPanel();
        cell.setPreferredSize(new Dimension(width, height));
        cell.setMinimumSize(new Dimension(minWidth, 0));
        c.addComponent(row, cell);
        return cell;
    }

    static Component c1(FlexGridContainer c, Row row)
    {
        JPanel cell = new JPanel();
        c.addComponent(row, cell);
        return cell;
    }

    /** A cell whose element in the owning grid row has the colspan. */
    static Component gridCell(FlexGridContainer c, Row row, FIXGRIDROWElement owner, int colspan)
    {
        JPanel cell = new JPanel();
        PageElement element = new LABELElement()
        {
            @Override
            public Component getComponent()
            {
                return cell;
            }
        };
        element.setColspan("" + colspan);
        owner.addChild(element);
        c.addComponent(row, cell);
        return cell;
    }
}
