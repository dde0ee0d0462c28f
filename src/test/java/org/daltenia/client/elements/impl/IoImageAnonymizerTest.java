/*
 * Checks that a line drawn over the anonymizer element's image changes the image data sent to the
 * server. drawingArea finds the drawing surface by its crosshair cursor. The test drags a
 * horizontal stroke across the middle of that surface and presses the send button. It then decodes
 * the element's new hex data as an image and checks its pixels.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.daltenia.client.controls.impl.CCImageAnonymizer;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.junit.jupiter.api.Test;

/** IMAGEANONYMIZERDIRECT: a line drawn over the image is sent back with the next server call as the new image. */
public class IoImageAnonymizerTest
{
    /** The area the user draws on: the part with the crosshair cursor. */
    static Component drawingArea(java.awt.Container c)
    {
        // A depth-first search: the first crosshair component found wins, and null comes back when
        // there is none.
        for (Component child : c.getComponents())
        {
            // isCursorSet excludes components that only inherit a cursor from their parent.
            if (child.isCursorSet() && child.getCursor().getType() == java.awt.Cursor.CROSSHAIR_CURSOR)
                return child;
            if (child instanceof java.awt.Container)
            {
                Component found = drawingArea((java.awt.Container) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void drawnLineIsSentBackInTheImage() throws Exception
    {
        Page page = openPage("t7_anonymizer");
        IMAGEANONYMIZERDIRECTElement element = (IMAGEANONYMIZERDIRECTElement) element(page, "ia");
        String original = onEdt(() -> element.m_hexdata);
        Component drawing = onEdt(() -> drawingArea((CCImageAnonymizer) element.getComponent()));
        // Until layout gives the surface a size, the stroke coordinates below would be
        // meaningless.
        waitFor(() -> drawing.getWidth() > 0);
        // drag across the middle of the shown image
        onEdt(() ->
        {
            // The stroke is 120 px long and centred. For a 200 by 100 surface, y is 50 and x runs
            // from 40 to 160.
            int y = drawing.getHeight() / 2, x0 = drawing.getWidth() / 2 - 60, x1 = drawing.getWidth() / 2 + 60;
            long now = System.currentTimeMillis();
            drawing.dispatchEvent(new MouseEvent(drawing, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x0, y, 1, false, MouseEvent.BUTTON1));
            drawing.dispatchEvent(new MouseEvent(drawing, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, x1, y, 1, false, MouseEvent.BUTTON1));
            drawing.dispatchEvent(new MouseEvent(drawing, MouseEvent.MOUSE_RELEASED, now, 0, x1, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        IoUploadTest.clickButton(page, "send");
        String log = serverlog(page, "send.action");
        // 89504E47 is how the hex of a PNG file begins, so the sent value is a whole encoded
        // image.
        assertTrue(log.contains("ia=89504E47"), log);
        String sent = onEdt(() -> element.m_hexdata);
        assertNotEquals(original, sent);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(ValueManager.decodeHexString(sent)));
        // The image is 20 px wide, so row 10 is its middle, where the stroke crossed, and row 1
        // lies away from it.
        assertEquals(20, image.getWidth());
        // black pen across the middle row, white elsewhere
        assertEquals(0xFF000000, image.getRGB(10, 10));
        assertEquals(0xFFFFFFFF, image.getRGB(10, 1));
    }
}
