package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** SCHEDULE and PAINTAREA items changed by the user, through the client against the stand-in. */
public class PaintAreaScheduleTest
{
    /**
     * A left-button drag from (x, y) in the component by (dx, dy): press, drag, release, with the
     * screen positions of a real mouse also when the component moves under it.
     */
    static void drag(Component c, int x, int y, int dx, int dy)
    {
        Point start = c.getLocationOnScreen();
        long now = System.currentTimeMillis();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, start.x + x, start.y + y, 1, false, MouseEvent.BUTTON1));
        Point at = c.getLocationOnScreen();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, start.x + x + dx - at.x, start.y + y + dy - at.y,
                start.x + x + dx, start.y + y + dy, 0, false, 0));
        at = c.getLocationOnScreen();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, start.x + x + dx - at.x, start.y + y + dy - at.y,
                start.x + x + dx, start.y + y + dy, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void scheduleItemSizersResizeAndMoveItAtServer() throws Exception
    {
        Page page = openPage("t5_paint");
        Component item = onEdt(() -> element(page, "si").getComponent());
        // 1000 units on 400 pixels: the item from 100 to 300 is at 40..120 pixels
        waitFor(() -> item.isShowing() && item.getX() == 40 && item.getWidth() == 80);
        onEdt(() ->
        {
            drag(item, item.getWidth() - 2, item.getHeight() / 2, 40, 0);
            return null;
        });
        String log = serverlog(page, "si.action=schedulesizechanged(300,100)");
        assertTrue(log.contains("si=300"), log);
        waitFor(() -> item.getWidth() == 120);
        // the start sizer moves the start and keeps the end
        Rectangle moved = onEdt(() ->
        {
            drag(item, 1, item.getHeight() / 2, -20, 0);
            return item.getBounds();
        });
        assertEquals(20, moved.x);
        assertEquals(140, moved.width);
        serverlog(page, "si.action=schedulesizechanged(350,50)");
    }

    @Test
    public void paintAreaItemMovedByUserReachesServer() throws Exception
    {
        Page page = openPage("t5_paint");
        Component item = onEdt(() -> element(page, "pi").getComponent());
        waitFor(() -> item.isShowing() && item.getBounds().equals(new Rectangle(20, 30, 60, 40)));
        onEdt(() ->
        {
            drag(item, 10, 10, 25, 15);
            return null;
        });
        assertEquals(new Rectangle(45, 45, 60, 40), onEdt(() -> item.getBounds()));
        String log = serverlog(page, "pi.action=flush(");
        // the stand-in keeps the posted position and sends it back
        waitFor(() -> "45".equals(((PAINTAREAITEMElement) element(page, "pi")).getX()) && "45".equals(((PAINTAREAITEMElement) element(page, "pi")).getY()));
        assertEquals(new Rectangle(45, 45, 60, 40), onEdt(() -> item.getBounds()), log);
    }

    @Test
    public void serverMoveOfPaintAreaItemShowsWithNextAnimationStep() throws Exception
    {
        Page page = openPage("t5_paint");
        PAINTAREAITEMElement element = (PAINTAREAITEMElement) element(page, "pi");
        Component item = onEdt(() -> element.getComponent());
        waitFor(() -> item.isShowing() && item.getX() == 20);
        // the stand-in is told to move the item (the item flushes): the new position waits for
        // the next animation step
        onEdt(() ->
        {
            element.registerDirtyInformation("pi.x", "150");
            return null;
        });
        waitFor(() -> "150".equals(element.getX()));
        Thread.sleep(300);
        assertEquals(20, (int) onEdt(() -> item.getX()));
        // a new trigger of the paint area moves it there
        onEdt(() ->
        {
            element.registerDirtyInformation("pa.trigger", "2");
            return null;
        });
        waitFor(() -> item.getBounds().equals(new Rectangle(150, 30, 60, 40)));
    }
}
