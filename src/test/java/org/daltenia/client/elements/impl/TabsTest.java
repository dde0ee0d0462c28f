/*
 * Drives the tabbed components of a served page with synthetic presses or button clicks on the
 * event dispatch thread, then checks what the server logged and the client state that results.
 * Each test opens the page and waits until the component shows with two tabs or buttons. It then
 * computes a point inside a tab or button from its bounds and presses there. The returned log text
 * is searched for the values the request carried.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.daltenia.client.controls.impl.TabbedLine;
import org.daltenia.client.controls.impl.TabbedLineContainer;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** TABBEDPANE, TABBEDLINECONTAINER and OUTLOOKBAR through the client against the stand-in. */
public class TabsTest
{
    /** A press and release at the point, as the tab UI reacts on the press. */
    static void press(Component pane, int x, int y)
    {
        // Both events share one timestamp. The release carries no modifier mask because the button
        // is no longer down.
        long now = System.currentTimeMillis();
        // Coordinates are relative to the component, since dispatchEvent hands the event straight
        // to it rather than through the event queue.
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void tabClickSwitchesTabAtServer() throws Exception
    {
        Page page = openPage("t5_tabs");
        JTabbedPane pane = (JTabbedPane) onEdt(() -> element(page, "tp").getComponent());
        // Tab bounds only mean something once the pane is laid out and showing with both tabs.
        waitFor(() -> pane.isShowing() && pane.getTabCount() == 2);
        // Bounds of the second tab, index 1, are asked of the UI delegate because tab geometry
        // depends on the look and feel.
        Rectangle tab = onEdt(() -> pane.getUI().getTabBounds(pane, 1));
        onEdt(() ->
        {
            // Five pixels in from the left edge and halfway down stays clear of the close icon at
            // the tab's right end.
            press(pane, tab.x + 5, tab.y + tab.height / 2);
            return null;
        });
        String log = serverlog(page, "tp.action=flush(");
        // The new selected index reaches the server in the flush request as tp=1.
        assertTrue(log.contains("tp=1"), log);
        assertEquals(1, (int) onEdt(() -> pane.getSelectedIndex()));
        // The element t1l must now be showing too, so the visible content switched along with the
        // selection.
        assertTrue(onEdt(() -> element(page, "t1l").getComponent().isShowing()));
    }

    @Test
    public void closeIconOfTabSendsTabClose() throws Exception
    {
        Page page = openPage("t5_tabs");
        JTabbedPane pane = (JTabbedPane) onEdt(() -> element(page, "tp").getComponent());
        waitFor(() -> pane.isShowing() && pane.getTabCount() == 2);
        Rectangle tab = onEdt(() -> pane.getUI().getTabBounds(pane, 1));
        onEdt(() ->
        {
            // the close icon sits at the right end of the tab
            press(pane, tab.x + tab.width - 8, tab.y + tab.height / 2);
            return null;
        });
        serverlog(page, "tab1.action=tabclose()");
    }

    @Test
    public void emptyTabPlacementKeepsTabsOnTopAndSelectsValue() throws Exception
    {
        Page page = openPage("t5_tabs");
        JTabbedPane pane = (JTabbedPane) onEdt(() -> element(page, "tp2").getComponent());
        waitFor(() -> pane.isShowing() && pane.getTabCount() == 2);
        // An empty tab placement must give JTabbedPane.TOP and not another side.
        assertEquals(JTabbedPane.TOP, (int) onEdt(() -> pane.getTabPlacement()));
        assertEquals(1, (int) onEdt(() -> pane.getSelectedIndex()));
    }

    @Test
    public void tabbedLineButtonSelectsAtServer() throws Exception
    {
        Page page = openPage("t5_tabs");
        TabbedLineContainer container = (TabbedLineContainer) onEdt(() -> element(page, "tl").getComponent());
        // The tab buttons belong to the TabbedLine inside the container, not to the container
        // itself.
        TabbedLine line = container.getTabbedLine();
        waitFor(() -> container.isShowing() && line.getTabButtons().size() == 2);
        AbstractButton beta = onEdt(() -> line.getTabButtons().get(1));
        assertEquals("Beta", onEdt(() -> beta.getText()));
        onEdt(() ->
        {
            click(beta);
            return null;
        });
        String log = serverlog(page, "tl.action=select()");
        assertTrue(log.contains("tl=1"), log);
        // The client's selected button must be the very button that was clicked.
        assertSame(beta, onEdt(() -> line.getSelectedButton()));
    }

    @Test
    public void closeIconOfTabbedLineButtonNamesItsTab() throws Exception
    {
        Page page = openPage("t5_tabs");
        TabbedLine line = ((TabbedLineContainer) onEdt(() -> element(page, "tl").getComponent())).getTabbedLine();
        waitFor(() -> line.isShowing() && line.getTabButtons().size() == 2);
        AbstractButton beta = onEdt(() -> line.getTabButtons().get(1));
        // The press goes to the button itself, so its coordinates are relative to the button: 8
        // pixels in from its right edge, at half its height.
        onEdt(() ->
        {
            // the close icon sits at the right end of the button
            press(beta, beta.getWidth() - 8, beta.getHeight() / 2);
            return null;
        });
        // The close action names its tab by index, here 1 for the second button.
        serverlog(page, "tl.action2=tabclose(1)");
    }

    @Test
    public void outlookBarItemClickInvokesItemAtServer() throws Exception
    {
        Page page = openPage("t5_tabs");
        // The button is taken straight from the item element, not looked up inside a component;
        // its text and visibility are then polled.
        AbstractButton tasks = ((OUTLOOKBARITEMElement) element(page, "obi1")).getButton();
        waitFor(() -> tasks.isShowing() && "Tasks".equals(tasks.getText()));
        assertTrue(onEdt(() -> element(page, "obl").getComponent().isShowing()));
        onEdt(() ->
        {
            click(tasks);
            return null;
        });
        String log = serverlog(page, "obi1.action=invoke()");
        // The invoke request also carries ob=1.
        assertTrue(log.contains("ob=1"), log);
    }
}
