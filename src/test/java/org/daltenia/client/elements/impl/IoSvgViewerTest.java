package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.daltenia.client.controls.impl.CCSVGCanvas;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** SVGVIEWER shows its SVG; a click on an element sends the id of the element (or of its nearest parent with an id). */
public class IoSvgViewerTest
{
    static void clickAt(CCSVGCanvas canvas, int x, int y) throws Exception
    {
        onEdt(() ->
        {
            long now = System.currentTimeMillis();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    @Test
    public void clickedSvgElementsAreSentToTheServer() throws Exception
    {
        Page page = openPage("t7_svg");
        CCSVGCanvas canvas = (CCSVGCanvas) onEdt(() -> element(page, "svg").getComponent());
        // dynamic document ready: rendered and listening
        waitFor(() -> canvas.getUpdateManager() != null && canvas.getOffScreen() != null);
        int red = onEdt(() -> canvas.getOffScreen().getRGB(50, 50));
        assertEquals(0xFFFF0000, red);
        clickAt(canvas, 50, 50);
        String log = serverlog(page, "svg.action=");
        assertTrue(log.contains("svg.action=svgelementselection(left)"), log);
        // the blue rectangle has no id: its group's id is sent
        clickAt(canvas, 150, 50);
        log = serverlog(page, "svg.action=svgelementselection(group)");
    }

    @Test
    public void explicitSizeIsKeptAndClicksHitTheDrawnElementAfterRoundTrips() throws Exception
    {
        Page page = openPage("t7_svgsize");
        CCSVGCanvas canvas = (CCSVGCanvas) onEdt(() -> element(page, "svg").getComponent());
        waitFor(() -> canvas.getUpdateManager() != null && canvas.getOffScreen() != null);
        Rectangle bounds = onEdt(() -> canvas.getBounds());
        // 200 x 100 shown in 100 x 50 at the top left of the 200 x 220 canvas: red up to x 50, blue beside it
        assertEquals(0xFFFF0000, (int) onEdt(() -> canvas.getOffScreen().getRGB(25, 25)));
        assertEquals(0xFF0000FF, (int) onEdt(() -> canvas.getOffScreen().getRGB(75, 25)));
        clickAt(canvas, 25, 25);
        serverlog(page, "svg.action=svgelementselection(left)");
        // after the round trip the canvas keeps its place and size, and the blue rectangle is hit where it is drawn
        assertEquals(bounds, onEdt(() -> canvas.getBounds()));
        clickAt(canvas, 75, 25);
        serverlog(page, "svg.action=svgelementselection(group)");
        assertEquals(bounds, onEdt(() -> canvas.getBounds()));
    }
}
