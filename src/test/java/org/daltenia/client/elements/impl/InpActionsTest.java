package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.daltenia.client.elements.impl.InpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;

import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.page.Page;
import org.daltenia.client.page.PageBrowser;
import org.junit.jupiter.api.Test;

/** Clicks on buttons, links and icons reach the stand-in server as the element's action. */
public class InpActionsTest
{
    @Test
    public void clicksReachServer() throws Exception
    {
        Page page = openPage("inp_actions");
        clickAndExpect(page, "btn", "btn.action=invoke(");
        clickAndExpect(page, "lnk", "lnk.action=invoke()");
        clickAndExpect(page, "lv", "lv.action=invoke()");
        clickAndExpect(page, "ico", "ico.action=invoke()");
        clickAndExpect(page, "afi", "afi.action=invoke(");
        clickAndExpect(page, "hlp", "hlp.action=help(h1,true)");
        // combo field: the icon of the field sends the typed text and the request for the popup
        FieldWithIcon cf = comp(page, "cf", FieldWithIcon.class);
        type(cf.getTextComponent(), "abc");
        run(() -> click(find(cf, JLabel.class)));
        String log = serverlog(page, "cf.action=invoke()");
        assertTrue(log.contains("cf=abc"), log);
        // text with links: a click on the link text sends the link's href
        JEditorPane twl = comp(page, "twl", JEditorPane.class);
        run(() ->
        {
            try
            {
                String text = twl.getDocument().getText(0, twl.getDocument().getLength());
                Rectangle r = twl.modelToView2D(text.indexOf("there") + 2).getBounds();
                twl.dispatchEvent(new MouseEvent(twl, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        serverlog(page, "twl.action=link(x1)");
        // animated link: toggles the referred label's text at once and flushes its value
        Component alv = onEdt(() -> element(page, "alv").getComponent());
        JLabel lbl = comp(page, "lbl", JLabel.class);
        String toggled = onEdt(() ->
        {
            click(alv);
            return lbl.getText();
        });
        assertEquals("B", toggled);
        assertTrue(serverlog(page, "alv.action=flush(").contains("alv=true"));
    }

    @Test
    public void flushReportsTheSizeInServerUnitsWhenScaled() throws Exception
    {
        try
        {
            // 20 x 60 scaled by 2 on the screen: both come back as given
            Page page = openPageAt(server(), "/demo/faces/inp_actions.jsp", "sizefactor=2");
            Component alv = onEdt(() -> element(page, "alv").getComponent());
            waitFor(() -> alv.isShowing());
            run(() -> click(alv));
            serverlog(page, "alv.action=flush(false,20,60)");
        }
        finally
        {
            onEdt(() ->
            {
                PageBrowser.initClientParameters(new HashMap<String, String>(Map.of("sizefactor", "1")));
                return null;
            });
        }
    }

    @Test
    public void reloadButtonReloadsPage() throws Exception
    {
        Page page = openPage("inp_actions");
        clickAndExpect(page, "btn", "btn.action=invoke(");
        AbstractButton rld = comp(page, "rld", AbstractButton.class);
        Set<Page> before = new HashSet<Page>(Page.getPageInstances());
        run(() -> click(rld));
        // the reloaded page starts a new session: its serverlog is empty again
        Page reloaded = waitFor(() ->
        {
            for (Page p : Page.getPageInstances())
                if (!before.contains(p) && p.getPageRoot() != null && p.getPageRoot().findPageElementById("serverlog") != null)
                    return p;
            return null;
        });
        assertEquals("", serverlog(reloaded));
    }

    @Test
    public void clickOnTheButtonsTopLeftPixelReachesServer() throws Exception
    {
        Page page = openPage("inp_actions");
        Component c = onEdt(() -> element(page, "btn").getComponent());
        run(() ->
        {
            long now = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 0, 0, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
        });
        serverlog(page, "btn.action=invoke(0,0,");
    }

    /** Clicks the element's component as a user does and waits until the server has the action. */
    static void clickAndExpect(Page page, String id, String action) throws Exception
    {
        Component c = onEdt(() -> element(page, id).getComponent());
        run(() -> click(c));
        serverlog(page, action);
    }
}
