/*
 * Starts the client with parameters given both in the page URL query and as separate arguments. It
 * then checks the static settings they produce and their effect on a field's width and font. Scale
 * and LocalClientConfiguration hold these values in static state, so each test resets them in
 * finally so that later tests see the defaults.
 */
package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.impl.PAGEElement;
import org.daltenia.client.util.valuemgmt.Scale;
import org.junit.jupiter.api.Test;

/** Start parameters (arguments and URL query of the address) reach Scale and LocalClientConfiguration and show on the page. */
public class FoundationClientParametersTest
{
    @Test
    public void argumentsAndUrlParametersScaleThePage() throws Exception
    {
        try
        {
            // fontfactor comes from the URL query and the rest as arguments. The argument
            // noequalsign has no value, and the start must still succeed.
            Page page = openPageAt(server(), "/demo/faces/fnd_params.jsp?fontfactor=1.2", "sizefactor=1.5", "footerline=false", "noequalsign");
            assertEquals(1.5f, Scale.getSizeFactor());
            assertEquals(1.2f, Scale.getFontFactor());
            assertFalse(LocalClientConfiguration.s_footerline);
            JTextComponent field = onEdt(() -> find(element(page, "name").getComponent(), JTextComponent.class));
            int width = waitFor(() -> field.getWidth() > 0 ? field.getWidth() : null);
            // 200 times 1.5 gives 300.
            assertEquals(300, width, "width 200 scaled by 1.5");
            // The base comes from the look and feel defaults, so the check holds whatever size the
            // theme sets; for example, 12 becomes 14.4, within 0.01.
            float base = UIManager.getLookAndFeelDefaults().getFont("TextField.font").getSize2D();
            assertEquals(base * 1.2f, onEdt(() -> field.getFont().getSize2D()), 0.01f);
        }
        finally
        {
            Map<String, String> reset = new HashMap<String, String>();
            reset.put("sizefactor", "1");
            reset.put("fontfactor", "1");
            reset.put("footerline", "true");
            onEdt(() ->
            {
                // The reset goes through the same parameter entry point the test's settings came
                // through, on the event dispatch thread.
                PageBrowser.initClientParameters(reset);
                return null;
            });
        }
    }

    @Test
    public void configFontSizeIsAppliedByOneReloadAndThePageStays() throws Exception
    {
        try
        {
            PageBrowser browser = (PageBrowser) openPage("fnd_config").getPageBrowser();
            // the reload builds the page anew, with the label in the font size of the CLIENTCONFIG
            Page reloaded = waitFor(() ->
            {
                PAGEElement root = browser.getPage().getPageRoot();
                PageElement label = root == null ? null : root.findPageElementById("serverlog");
                // Returns the page only once the label has font size 20; returning null keeps
                // waitFor polling.
                return label != null && find(label.getComponent(), JLabel.class).getFont().getSize() == 20 ? browser.getPage() : null;
            });
            // Waits 1.5 s to catch a second reload, which would leave the browser holding a
            // different Page object.
            Thread.sleep(1500);
            assertSame(reloaded, onEdt(() -> browser.getPage()), "page reloaded again");
        }
        finally
        {
            onEdt(() ->
            {
                // Runs on the event dispatch thread whether or not the test failed.
                PageBrowser.initClientParamFontfamily(null, null);
                return null;
            });
        }
    }
}
