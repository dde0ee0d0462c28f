/*
 * Walks the client's configuration dialogs as a user would: it sets a local client id, then
 * changes the size factor first by text field and then by slider. Each step is confirmed and
 * checked against Scale and the width of a field after the page reloads. Dialogs are opened with
 * invokeLater and found by scanning showing windows, because a modal dialog blocks the call that
 * shows it. The stored client id preference, the scale factors and the default locale are captured
 * first and restored in finally.
 */
package org.daltenia.client.page;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.localconfig.LocalClientConfigurationScreen;
import org.daltenia.client.util.valuemgmt.Scale;
import org.junit.jupiter.api.Test;

/** The configuration dialogs of the client: local client id, size factor (text field) and sizing slider, each with reload. */
public class FoundationConfigScreensTest
{
    @Test
    public void configurationDialogsChangeClientIdAndSizeFactor() throws Exception
    {
        Locale locale = Locale.getDefault();
        // A missing key gives null, which tells the finally block to remove the key again rather
        // than write it back.
        String storedClientId = Preferences.userNodeForPackage(LocalClientConfiguration.class).get("clientid", null);
        PageBrowser browser = (PageBrowser) openPage("fnd_params").getPageBrowser();
        try
        {
            SwingUtilities.invokeLater(() -> browser.openClientConfigurationDialog());
            // Polls until some showing window contains the configuration screen.
            ConfigScreen config = waitFor(() -> showing(ConfigScreen.class));
            // opens a modal dialog: clicked without waiting
            SwingUtilities.invokeLater(() -> button(config, "Local configuration").doClick(0));
            LocalClientConfigurationScreen local = waitFor(() -> showing(LocalClientConfigurationScreen.class));
            onEdt(() ->
            {
                // The first text field of the local screen is taken as the client id field.
                find(local, JTextField.class).setText("fnd-client");
                button(local, "OK").doClick(0);
                return null;
            });
            // The new id is read only after the dialog has closed on OK.
            waitFor(() -> !local.isShowing());
            assertEquals("fnd-client", PageBrowser.getClientId());

            onEdt(() ->
            {
                // 150 stands for 150 percent, hence size factor 1.5 and field width 200 × 1.5 =
                // 300.
                find(config, JTextField.class).setText("150");
                button(config, "OK and reload").doClick(0);
                return null;
            });
            // onEdt has returned, so the OK handler has already run and the factor can be checked
            // at once.
            assertEquals(1.5f, Scale.getSizeFactor());
            assertEquals(300, fieldWidth(browser));

            SwingUtilities.invokeLater(() -> browser.openClientConfigurationSizingDialog());
            ConfigSizingScreen sizing = waitFor(() -> showing(ConfigSizingScreen.class));
            JSlider slider = find(sizing, JSlider.class);
            // The slider starts at the factor just set through the text field, 150.
            assertEquals(150, (int) onEdt(() -> slider.getValue()));
            onEdt(() ->
            {
                // 100 puts the factor back at 1.0, so the field returns to its width of 200.
                slider.setValue(100);
                button(sizing, "OK and reload").doClick(0);
                return null;
            });
            assertEquals(1.0f, Scale.getSizeFactor());
            assertEquals(200, fieldWidth(browser));
        }
        finally
        {
            Preferences prefs = Preferences.userNodeForPackage(LocalClientConfiguration.class);
            if (storedClientId == null)
                prefs.remove("clientid");
            else
                prefs.put("clientid", storedClientId);
            // flush writes the change to the backing store before initialize reads the
            // configuration again.
            prefs.flush();
            LocalClientConfiguration.initialize();
            Scale.setSizeFactor(1.0f);
            Scale.setFontFactor(1.0f);
            // OK also takes over the country box, which offers no empty country
            Locale.setDefault(locale);
            // Swing components take their locale from this separate default, so it is restored as
            // well.
            JComponent.setDefaultLocale(locale);
        }
    }

    /** Width of the field "name" once the reloaded page shows it. */
    static int fieldWidth(PageBrowser browser) throws Exception
    {
        return waitFor(() ->
        {
            Page page = browser.getPage();
            // A missing page, root or field means the reload has not built the page yet, so null
            // keeps polling.
            if (page == null || page.getPageRoot() == null || page.getPageRoot().findPageElementById("name") == null)
                return null;
            JTextComponent field = find(page.getPageRoot().findPageElementById("name").getComponent(), JTextComponent.class);
            // A width counts only once the field is showing and has been laid out.
            return field != null && field.isShowing() && field.getWidth() > 0 ? field.getWidth() : null;
        });
    }

    /** The screen of the type in a showing dialog, or null. */
    static <T extends Component> T showing(Class<T> type)
    {
        // Window.getWindows also returns hidden windows, so only showing ones are searched, and
        // the first match wins.
        for (Window w : Window.getWindows())
        {
            T found = w.isShowing() ? find(w, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
