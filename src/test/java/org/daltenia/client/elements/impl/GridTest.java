/*
 * Drives FIXGRID and GRID elements through their Swing components and checks what reaches the
 * server. For the server-side scrolled grid that means row selection, sorting, column resizing and
 * scrolling; for the table grid it means layout, cell editing and rendering. Each test opens its
 * page, waits until the target component is showing, acts on the event thread and then waits for
 * the expected line in the server log.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.ServerSideScrollingArea;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** FIXGRID and GRID through the client against the stand-in. */
public class GridTest
{

    /** The vertical scroll bar of the grid's rows (the area's own, not that of its scroll pane). */
    static JScrollBar rowScrollBar(ServerSideScrollingArea area) throws Exception
    {
        // Returns the first JScrollBar among the area's direct children, or null; nested
        // containers are not searched.
        return onEdt(() ->
        {
            for (Component c : area.getComponents())
                if (c instanceof JScrollBar)
                    return (JScrollBar) c;
            return null;
        });
    }

    @Test
    public void rowClickSelectsRowAtServer() throws Exception
    {
        Page page = openPage("t5_grid");
        Component cell = onEdt(() -> element(page, "c10").getComponent());
        // The click is sent only after the cell is on screen.
        waitFor(() -> cell.isShowing());
        onEdt(() ->
        {
            click(cell);
            return null;
        });
        // Clicking cell c10 must select row 1; the rest of the parameters is left open by matching
        // only this prefix.
        serverlog(page, "g.actionbefore=rowselect(1,");
    }

    @Test
    public void headerClickSortsAtServer() throws Exception
    {
        Page page = openPage("t5_grid");
        JLabel header = onEdt(() -> find(element(page, "h1").getComponent(), JLabel.class));
        // Waiting for the text "City" makes sure the header holds the page's content before it is
        // clicked.
        waitFor(() -> header.isShowing() && "City".equals(header.getText()));
        onEdt(() ->
        {
            click(header);
            return null;
        });
        // The first click on the header sorts by city with false as the second argument.
        serverlog(page, "g.action=sort(city,false)");
    }

    @Test
    public void headerClickSortsOnlyOnce() throws Exception
    {
        Page page = openPage("t5_grid");
        JLabel header = onEdt(() -> find(element(page, "h1").getComponent(), JLabel.class));
        waitFor(() -> header.isShowing() && "City".equals(header.getText()));
        // Read on the event thread before the click, so it can be compared with the count
        // afterwards.
        int before = onEdt(() -> page.getCallServerRequestCounter());
        onEdt(() ->
        {
            click(header);
            return null;
        });
        serverlog(page, "g.action=sort(city,false)");
        // one callServer counts 2 (callServerForced counts it again): one sort, not two
        assertEquals(before + 2, (int) onEdt(() -> page.getCallServerRequestCounter()));
    }

    @Test
    public void headerDragResizesColumnAtServer() throws Exception
    {
        Page page = openPage("t5_grid");
        FIXGRIDElement grid = (FIXGRIDElement) element(page, "g");
        Component pane = onEdt(() -> element(page, "h0").getComponent());
        waitFor(() -> pane.isShowing());
        int width = onEdt(() -> pane.getWidth());
        onEdt(() ->
        {
            // the sizer is the right edge of the header
            PaintAreaScheduleTest.drag(pane, pane.getWidth() - 2, pane.getHeight() / 2, 40, 0);
            return null;
        });
        serverlog(page, "g.action=columnupdate()");
        // the stand-in keeps the posted widths and sends them back
        String widths = waitFor(() -> grid.getModcolumnwidths());
        // The first of the comma-separated widths must be the old header width plus 40, so for
        // example 100 becomes 140.
        assertEquals(width + 40, Integer.parseInt(widths.split(",")[0]), widths);
    }

    @Test
    public void scrollBarMoveAsksServerForRows() throws Exception
    {
        Page page = openPage("t5_grid");
        ServerSideScrollingArea area = (ServerSideScrollingArea) onEdt(() -> element(page, "g").getComponent());
        JScrollBar bar = rowScrollBar(area);
        // The range must be 10 rows with 3 visible before the move, so value 4 is a valid start
        // (the largest is 7).
        waitFor(() -> bar.isVisible() && bar.getMaximum() == 10 && bar.getVisibleAmount() == 3);
        onEdt(() ->
        {
            // Setting the value directly stands for a user drag; the server must then be asked to
            // scroll to row 4.
            bar.setValue(4);
            return null;
        });
        serverlog(page, "g.action=scroll(4)");
    }

    @Test
    public void gridWithHeightScrollsTheRowsThatDoNotFitAndTakesHeaderWidths() throws Exception
    {
        Page page = openPage("t5_gridheight");
        ServerSideScrollingArea area = (ServerSideScrollingArea) onEdt(() -> element(page, "g").getComponent());
        JScrollBar bar = rowScrollBar(area);
        // 150 px: the header and 6 of the 8 rows of 20 px
        waitFor(() -> area.isShowing() && bar.isVisible() && bar.getVisibleAmount() == 6 && bar.getMaximum() == 8);
        // The area keeps its height of 150 px instead of growing to fit all 8 rows.
        assertEquals(150, (int) onEdt(() -> area.getHeight()));
        // the columns take the widths of the header labels
        assertEquals(25, (int) onEdt(() -> element(page, "h0").getComponent().getWidth()));
        assertEquals(150, (int) onEdt(() -> element(page, "h1").getComponent().getWidth()));
        assertEquals(150, (int) onEdt(() -> element(page, "h2").getComponent().getWidth()));
    }

    @Test
    public void gridEditsTheClickedCellAndPostsItsValue() throws Exception
    {
        Page page = openPage("t5_table");
        JTable table = ((GRIDElement) element(page, "t")).getTable();
        Component grid = onEdt(() -> element(page, "t").getComponent());
        waitFor(() -> table.isShowing());
        // The table grid keeps its size of 300 x 120.
        assertEquals(new Dimension(300, 120), onEdt(() -> grid.getSize()));
        onEdt(() ->
        {
            // A press and release 5 px into cell (row 0, column 1), at half its height, must start
            // editing that cell.
            Rectangle r = table.getCellRect(0, 1, false);
            int x = r.x + 5, y = r.y + r.height / 2;
            long now = System.currentTimeMillis();
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        JTextComponent b1 = onEdt(() -> find(element(page, "t01").getComponent(), JTextComponent.class));
        // Editing must be on column 1, with the cell's own text component t01 as the focus owner.
        waitFor(() -> table.getEditingColumn() == 1 && b1.isFocusOwner());
        onEdt(() ->
        {
            b1.setText("B1x");
            return null;
        });
        AbstractButton send = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        focus(send);
        onEdt(() ->
        {
            click(send);
            return null;
        });
        String log = serverlog(page, "send.action");
        // The edited value must reach the server under the cell element's id.
        assertTrue(log.contains("t01=B1x"), log);
    }

    @Test
    public void gridShowsRowsAndColumnsOfItsChildren() throws Exception
    {
        Page page = openPage("t5_table");
        JTable table = ((GRIDElement) element(page, "t")).getTable();
        waitFor(() -> table.isShowing());
        assertEquals(2, (int) onEdt(() -> table.getRowCount()));
        assertEquals(2, (int) onEdt(() -> table.getColumnCount()));
        // Renders cell (1,1) as the table would draw it and checks the text of the label inside.
        Component cell = onEdt(() -> table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1));
        assertEquals("B2", find(cell, JLabel.class).getText());
        // A positive height shows that the row is laid out and not only present in the model.
        assertTrue(onEdt(() -> table.getCellRect(1, 1, false).height > 0));
    }
}
