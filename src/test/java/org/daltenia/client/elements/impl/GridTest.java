package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTable;

import org.daltenia.client.controls.impl.ServerSideScrollingArea;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** FIXGRID and GRID through the client against the stand-in. */
public class GridTest
{
    /** Waits until the stand-in's serverlog label shows the text, and returns the log. */
    static String serverLog(Page page, String expected) throws Exception
    {
        return waitFor(() ->
        {
            String text = find(element(page, "serverlog").getComponent(), JLabel.class).getText();
            return text != null && text.contains(expected) ? text : null;
        });
    }

    @Test
    public void rowClickSelectsRowAtServer() throws Exception
    {
        Page page = openPage("t5_grid");
        Component cell = onEdt(() -> element(page, "c10").getComponent());
        waitFor(() -> cell.isShowing());
        onEdt(() ->
        {
            click(cell);
            return null;
        });
        serverLog(page, "g.actionbefore=rowselect(1,");
    }

    @Test
    public void headerClickSortsAtServer() throws Exception
    {
        Page page = openPage("t5_grid");
        JLabel header = onEdt(() -> find(element(page, "h1").getComponent(), JLabel.class));
        waitFor(() -> header.isShowing() && "City".equals(header.getText()));
        onEdt(() ->
        {
            click(header);
            return null;
        });
        serverLog(page, "g.action=sort(city,false)");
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
        serverLog(page, "g.action=columnupdate()");
        // the stand-in keeps the posted widths and sends them back
        String widths = waitFor(() -> grid.getModcolumnwidths());
        assertEquals(width + 40, Integer.parseInt(widths.split(",")[0]), widths);
    }

    @Test
    public void scrollBarMoveAsksServerForRows() throws Exception
    {
        Page page = openPage("t5_grid");
        ServerSideScrollingArea area = (ServerSideScrollingArea) onEdt(() -> element(page, "g").getComponent());
        JScrollBar bar = onEdt(() ->
        {
            for (Component c : area.getComponents())
                if (c instanceof JScrollBar)
                    return (JScrollBar) c;
            return null;
        });
        waitFor(() -> bar.isVisible() && bar.getMaximum() == 10 && bar.getVisibleAmount() == 3);
        onEdt(() ->
        {
            bar.setValue(4);
            return null;
        });
        serverLog(page, "g.action=scroll(4)");
    }

    @Test
    public void gridShowsRowsAndColumnsOfItsChildren() throws Exception
    {
        Page page = openPage("t5_table");
        JTable table = ((GRIDElement) element(page, "t")).getTable();
        waitFor(() -> table.isShowing());
        assertEquals(2, (int) onEdt(() -> table.getRowCount()));
        assertEquals(2, (int) onEdt(() -> table.getColumnCount()));
        Component cell = onEdt(() -> table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1));
        assertEquals("B2", find(cell, JLabel.class).getText());
        assertTrue(onEdt(() -> table.getCellRect(1, 1, false).height > 0));
    }
}
