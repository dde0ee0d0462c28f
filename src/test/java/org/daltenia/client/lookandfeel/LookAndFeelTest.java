/*
 * Opens the same page twice, first with default start arguments and then with lookandfeel=system.
 * Each time it checks which look and feel UIManager holds and which UI delegates the page's
 * controls received. In the default case each control type must carry the client's own delegate;
 * in the system case the button and the text field must not. assertShows paints the page root into
 * an image and counts colours in the button's area to prove it was drawn.
 */
package org.daltenia.client.lookandfeel;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.JTextComponent;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The client starts with its own look and feel by default and with the system one on request; a page shows in each. */
public class LookAndFeelTest
{
    /**
     * The look and feel is global Swing state, so after all tests of the class it is set back from
     * the system one left by the second page.
     */
    @AfterAll
    public static void restoreClientLookAndFeel() throws Exception
    {
        onEdt(() ->
        {
            new CaptainCasaTheme();
            // Set by class name on the event dispatch thread, as with every other change to Swing
            // state in these tests.
            UIManager.setLookAndFeel(CaptainCasaLookAndFeel.class.getName());
            return null;
        });
    }

    @Test
    public void ownAndSystemLookAndFeelShowThePage() throws Exception
    {
        Page own = openPage("lay_laf");
        assertEquals(CaptainCasaLookAndFeel.class, UIManager.getLookAndFeel().getClass());
        // The current Metal theme must also be the client's own theme class.
        assertTrue(MetalLookAndFeel.getCurrentTheme() instanceof CaptainCasaTheme);
        // Each Swing control is looked up inside its element's component before its UI delegate is
        // checked.
        assertTrue(onEdt(() -> find(element(own, "send").getComponent(), AbstractButton.class).getUI()) instanceof CaptainCasaButtonUI);
        assertTrue(onEdt(() -> find(element(own, "name").getComponent(), JTextComponent.class).getUI()) instanceof CaptainCasaTextFieldUI);
        assertTrue(onEdt(() -> find(element(own, "l1").getComponent(), JLabel.class).getUI()) instanceof CaptainCasaLabelUI);
        assertTrue(onEdt(() -> find(element(own, "sa").getComponent(), JScrollBar.class).getUI()) instanceof CaptainCasaScrollBarUI);
        assertTrue(onEdt(() -> find(element(own, "cb").getComponent(), JComboBox.class).getUI()) instanceof CaptainCasaComboBoxUI);
        assertTrue(onEdt(() -> find(element(own, "num").getComponent(), JTextComponent.class).getUI()) instanceof CaptainCasaFormattedTextFieldUI);
        assertTrue(onEdt(() -> find(element(own, "tp").getComponent(), JTabbedPane.class).getUI()) instanceof CaptainCasaTabbedPaneUI);
        assertShows(own);

        // The second start replaces the global look and feel for everything that runs afterwards.
        Page system = openPage("lay_laf", "lookandfeel=system");
        assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
        // For the system look and feel only the button and the text field are checked.
        assertFalse(onEdt(() -> find(element(system, "send").getComponent(), AbstractButton.class).getUI()) instanceof CaptainCasaButtonUI);
        assertFalse(onEdt(() -> find(element(system, "name").getComponent(), JTextComponent.class).getUI()) instanceof CaptainCasaTextFieldUI);
        assertShows(system);
    }

    /** The page's components are showing with their sizes, and the page paints: the button shows more than its background. */
    static void assertShows(Page page) throws Exception
    {
        // Waits until layout has given the controls their expected sizes: 200 wide for name and 80
        // high for sa.
        waitFor(() -> element(page, "send").getComponent().isShowing() && element(page, "name").getComponent().getWidth() == 200
                && element(page, "sa").getComponent().getHeight() == 80);
        BufferedImage image = onEdt(() ->
        {
            Component root = page.getPageRoot().getComponent();
            // The image takes the root's current size. A zero width or height would make the
            // constructor throw, so the wait above must have passed first.
            BufferedImage result = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
            root.paint(result.getGraphics());
            return result;
        });
        Component button = onEdt(() -> element(page, "send").getComponent());
        Set<Integer> colours = new HashSet<Integer>();
        for (int x = 0; x < button.getWidth(); x++)
            for (int y = 0; y < button.getHeight(); y++)
                colours.add(image.getRGB(button.getX() + x, button.getY() + y));
        // More than two distinct colours means more than a flat background and one other colour,
        // so a border, text or shading was drawn.
        assertTrue(colours.size() > 2, "button not painted");
    }
}
