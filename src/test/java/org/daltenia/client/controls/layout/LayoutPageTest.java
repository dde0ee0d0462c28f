package org.daltenia.client.controls.layout;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** A page of nested rows and panes is laid out as the pixel and percent sizes and the alignments of its XML say. */
public class LayoutPageTest
{
    @Test
    public void nestedRowsAndPanesGetTheirSizesAndPositions() throws Exception
    {
        Page page = openPage("lay_nested");
        Component root = onEdt(() -> page.getPageRoot().getComponent());
        waitFor(() -> root.getWidth() > 600 && root.getHeight() > 400 && bounds(page, "z").height > 0);
        int w = onEdt(() -> root.getWidth());
        int h = onEdt(() -> root.getHeight());

        // row r1 (padding 10, coldistance 10): 100 fixed, two 50% cells share the rest
        assertEquals(new Rectangle(10, 10, 100, 20), bounds(page, "a"));
        int rest = w - 20 - 20 - 100;
        Rectangle b = bounds(page, "b"), c = bounds(page, "c");
        assertEquals(rest, b.width + c.width);
        assertTrue(Math.abs(b.width - c.width) <= 1, b + " " + c);
        assertEquals(120, b.x);
        assertEquals(b.x + b.width + 10, c.x);

        // row r2 is as high as the pane (120); smaller cells are centered vertically
        assertEquals(new Rectangle(10, 30, 300, 120), bounds(page, "pane1"));
        assertEquals(new Rectangle(14, 34, 292, 30), bounds(page, "d"));
        assertEquals(new Rectangle(14, 64, 100, 82), bounds(page, "e"));
        assertEquals(new Rectangle(114, 126, 60, 20), bounds(page, "f"));
        assertEquals(new Rectangle(310, 65, 200, 50), bounds(page, "sp"));
        assertEquals(new Rectangle(310, 65, 200, 50), bounds(page, "g"));
        assertEquals(new Rectangle(510, 60, 100, 60), bounds(page, "ba"));
        assertEquals(new Rectangle(510, 60, 40, 20), bounds(page, "h"));

        // the line container wraps the third 400 pixel cell into a second line
        assertEquals(new Rectangle(10, 150, w - 20, 40), bounds(page, "fl"));
        assertEquals(new Rectangle(415, 150, 400, 20), bounds(page, "i2"));
        assertEquals(new Rectangle(10, 170, 400, 20), bounds(page, "i3"));

        // sizeable pane keeps 4 pixels for its sizer, the scroll area's content leaves room for the bar,
        // the layered pane's layer fills it
        assertEquals(new Rectangle(10, 190, 300, 80), bounds(page, "sz"));
        assertEquals(new Rectangle(10, 190, 300, 76), bounds(page, "j"));
        assertEquals(new Rectangle(310, 190, 200, 80), bounds(page, "sa"));
        Rectangle k = bounds(page, "k");
        assertEquals(new Rectangle(310, 190, k.width, 80), k);
        assertTrue(k.width > 150 && k.width < 200, "" + k);
        assertEquals(new Rectangle(510, 190, 150, 80), bounds(page, "lp"));
        assertEquals(new Rectangle(510, 190, 150, 80), bounds(page, "l"));

        // the last row (100% high) takes the remaining height
        assertEquals(new Rectangle(10, 270, w - 20, h - 10 - 270), bounds(page, "z"));

        // a narrower window: the percent cells follow the new width, the line container needs a third line
        // and the rows below move down
        Window frame = onEdt(() -> SwingUtilities.getWindowAncestor(root));
        onEdt(() ->
        {
            frame.setSize(frame.getWidth() - w + 800, frame.getHeight());
            return null;
        });
        waitFor(() -> root.getWidth() == 800 && bounds(page, "c").width == 330);
        assertEquals(new Rectangle(120, 10, 330, 20), bounds(page, "b"));
        assertEquals(new Rectangle(800 - 10 - 330, 10, 330, 20), bounds(page, "c"));
        waitFor(() -> bounds(page, "sz").y == 210);
        assertEquals(new Rectangle(10, 150, 780, 60), bounds(page, "fl"));
        assertEquals(new Rectangle(10, 170, 400, 20), bounds(page, "i2"));
        assertEquals(new Rectangle(10, 190, 400, 20), bounds(page, "i3"));
        assertEquals(new Rectangle(10, 290, 780, h - 10 - 290), bounds(page, "z"));
    }

    @Test
    public void sizeablePaneFollowsTheDraggedSizer() throws Exception
    {
        Page page = openPage("lay_sizeable");
        Component pane = onEdt(() -> element(page, "sz").getComponent());
        waitFor(() -> pane.isShowing() && pane.getHeight() == 80);
        assertEquals(new Rectangle(0, 0, 300, 76), bounds(page, "j"));
        int sendY = bounds(page, "send").y;
        // drag the sizer at the bottom 30 pixels down
        onEdt(() ->
        {
            Point p = pane.getLocationOnScreen();
            long now = System.currentTimeMillis();
            int y = pane.getHeight() - 2;
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 150, y,
                    p.x + 150, p.y + y, 1, false, MouseEvent.BUTTON1));
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, 150, y + 30,
                    p.x + 150, p.y + y + 30, 0, false, MouseEvent.BUTTON1));
            pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, now, 0, 150, y + 30, p.x + 150, p.y + y + 30, 1,
                    false, MouseEvent.BUTTON1));
            return null;
        });
        waitFor(() -> bounds(page, "sz").height == 110);
        assertEquals(new Rectangle(0, 0, 300, 106), bounds(page, "j"));
        assertEquals(sendY + 30, bounds(page, "send").y);
        // the new height goes to the server with the next request
        AbstractButton send = onEdt(() -> find(element(page, "send").getComponent(), AbstractButton.class));
        onEdt(() ->
        {
            click(send);
            return null;
        });
        String log = serverlog(page, "send.action");
        assertTrue(log.contains("sz=110"), log);
    }

    /** Bounds of the element's component relative to the page root. */
    static Rectangle bounds(Page page, String id) throws Exception
    {
        return onEdt(() ->
        {
            Component root = page.getPageRoot().getComponent();
            Component c = page.getPageRoot().findPageElementById(id).getComponent();
            return SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), root);
        });
    }
}
