package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.daltenia.client.elements.impl.InpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;

import org.daltenia.client.controls.impl.ExtHTMLEditorKit;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Labels, images, the awesome font icon, the progress bar and the text pane show what the page gives them. */
public class InpShowTest
{
    @Test
    public void labelsImagesAndIconsShow() throws Exception
    {
        Page page = openPage("inp_show");
        assertEquals("Hello label", comp(page, "lbl", JLabel.class).getText());
        // a label with format shows its text formatted
        assertEquals(new java.text.DecimalFormat("#,##0.00").format(1234.5), comp(page, "flbl", JLabel.class).getText());
        // image from the stand-in's static files (16x16)
        ImageIcon img = (ImageIcon) waitFor(() -> comp(page, "img", JLabel.class).getIcon());
        assertEquals(16, img.getIconWidth());
        // hex image: a 4x3 red PNG given as hex data
        ImageIcon hex = (ImageIcon) comp(page, "hex", JLabel.class).getIcon();
        assertEquals(4, hex.getIconWidth());
        assertEquals(3, hex.getIconHeight());
        BufferedImage bi = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
        bi.getGraphics().drawImage(hex.getImage(), 0, 0, null);
        assertEquals(0xFFFF0000, bi.getRGB(1, 1));
        // awesome font icon: the glyph in the registered awesome font, at the given size
        AbstractButton afi = comp(page, "afi", AbstractButton.class);
        Font font = afi.getFont();
        assertEquals("\uf0c7", afi.getText());
        assertTrue(font.canDisplay('\uf0c7'), font.toString());
        assertEquals(20, font.getSize());
        assertEquals(40, comp(page, "prg", JProgressBar.class).getValue());
        // text pane with html content
        JTextComponent txt = comp(page, "txt", JTextComponent.class);
        String text = onEdt(() -> txt.getDocument().getText(0, txt.getDocument().getLength()));
        assertTrue(text.contains("Bold text"), text);
        AttributeSet bold = onEdt(() -> ((StyledDocument) txt.getDocument()).getCharacterElement(text.indexOf("Bold") + 1).getAttributes());
        assertTrue(bold.isDefined(HTML.Tag.B), bold.toString());
        // html text: a word longer than the pane is broken into the pane's width
        JTextComponent wrap = comp(page, "wrap", JTextComponent.class);
        int[] lines = onEdt(() ->
        {
            int length = wrap.getDocument().getLength();
            return new int[] { wrap.modelToView2D(1).getBounds().y, wrap.modelToView2D(length - 1).getBounds().y,
                    wrap.modelToView2D(length - 1).getBounds().x };
        });
        assertTrue(lines[1] > lines[0], "first and last character on one line");
        assertTrue(lines[2] < 60, "text beyond the pane width: " + lines[2]);
    }

    @Test
    public void textPaneKeepsItsGivenHeightAndGrowsWithoutOne() throws Exception
    {
        Page page = openPage("inp_show");
        JTextComponent cut = comp(page, "cut", JTextComponent.class), grown = comp(page, "grown", JTextComponent.class);
        // four lines: the pane without a height takes all of them, the one with 30 px is cut off there
        waitFor(() -> grown.isShowing() && grown.getHeight() > 45);
        assertEquals(30, (int) onEdt(() -> cut.getHeight()));
        assertTrue(onEdt(() -> cut.getLocationOnScreen().y + 30 <= grown.getLocationOnScreen().y), "drawn over the next row");
    }

    @Test
    public void textPaneShowsItsTextWithoutAnImageThatCannotBeLoaded() throws Exception
    {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try
        {
            // the image lies outside the context root: the stand-in answers 404
            Page page = openPage("inp_textimage");
            JTextComponent txt = comp(page, "txt", JTextComponent.class);
            // laid out: the image view has asked the image cache for its image
            waitFor(() -> txt.isShowing() && txt.getHeight() > 0);
            String text = onEdt(() -> txt.getDocument().getText(0, txt.getDocument().getLength()));
            assertTrue(text.contains("Before") && text.contains("after"), text);
            assertEquals("[]", uncaught.toString());
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void htmlLineBreakStartsANewLine() throws Exception
    {
        int[] ys = onEdt(() ->
        {
            JEditorPane pane = new JEditorPane();
            pane.setEditorKit(new ExtHTMLEditorKit());
            pane.setText("<html><body>one<br>two</body></html>");
            pane.setSize(300, 100);
            String text = pane.getDocument().getText(0, pane.getDocument().getLength());
            return new int[] { pane.modelToView2D(text.indexOf("one")).getBounds().y, pane.modelToView2D(text.indexOf("two")).getBounds().y };
        });
        assertTrue(ys[1] > ys[0], "one and two on one line");
    }
}
