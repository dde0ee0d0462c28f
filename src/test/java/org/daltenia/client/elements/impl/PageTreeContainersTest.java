package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;

import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** The layout container elements build and show their children; SCROLLAREA reports scrolling to the server. */
public class PageTreeContainersTest
{
    @Test
    public void containersShowTheirChildrenAndScrollAreaCallsServer() throws Exception
    {
        Page page = openPage("t3_layout");
        String[][] childInContainer = { { "l_row", "r1" }, { "l_pane", "pane" }, { "l_scale", "sp" }, { "l_block", "ba" },
                { "l_flex1", "fl" }, { "l_flex2", "fl" }, { "l_layer", "lp" }, { "l_size", "sz" }, { "l_scroll", "sa" } };
        for (String[] pair : childInContainer)
        {
            Component label = onEdt(() -> element(page, pair[0]).getComponent());
            waitFor(() -> label.isShowing() && label.getWidth() > 0 && label.getHeight() > 0);
            Component container = onEdt(() -> element(page, pair[1]).getComponent());
            // a row has no component of its own: its children sit in the page pane
            Component expected = container != null ? container : onEdt(() -> page.getPageRoot().getComponent());
            assertTrue(onEdt(() -> SwingUtilities.isDescendingFrom(label, expected)), pair[0] + " not inside " + pair[1]);
        }
        // the flex line container places its children side by side
        assertTrue(onEdt(() -> element(page, "l_flex1").getComponent().getX() < element(page, "l_flex2").getComponent().getX()));
        // the user scrolls the scroll area, whose bar has the page's maximum
        JScrollBar bar = onEdt(() -> find(element(page, "sa").getComponent(), JScrollBar.class));
        assertEquals(1000, (int) onEdt(() -> bar.getMaximum()));
        onEdt(() ->
        {
            bar.setValue(10);
            return null;
        });
        String log = serverlog(page, "sa=scroll");
        assertTrue(log.contains("sa=scroll()"), log);
        assertTrue(log.contains("sa.visibleamount=100"), log);
    }
}
