package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.daltenia.client.elements.impl.InpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Rules the jobs rest on: keyboard and disabled state of links and icons, image sizing, awesome font images, combo popup width. */
public class InpRulesTest
{
    @Test
    public void linksByKeyboardAndDisabledOnesSendNothing() throws Exception
    {
        Page page = openPage("inp_rules");
        // Enter on the focused link triggers it
        Component lnk = onEdt(() -> element(page, "lnk").getComponent());
        focus(lnk);
        key(lnk, KeyEvent.VK_ENTER);
        serverlog(page, "lnk.action=invoke()");
        // clicks on a disabled link and a disabled icon send nothing: the next request has only the button
        Component off = onEdt(() -> element(page, "off").getComponent());
        AbstractButton icoff = comp(page, "icoff", AbstractButton.class);
        run(() -> click(off));
        run(() -> click(icoff));
        AbstractButton btn = comp(page, "btn", AbstractButton.class);
        run(() -> click(btn));
        String log = serverlog(page, "btn.action");
        assertFalse(log.contains("off.action"), log);
        assertFalse(log.contains("icoff.action"), log);
    }

    @Test
    public void imagesAdaptToSizeAndAwesomeFontImagesRender() throws Exception
    {
        Page page = openPage("inp_rules");
        // an image with width and height is scaled to the element's size
        JLabel big = comp(page, "big", JLabel.class);
        ImageIcon scaled = (ImageIcon) waitFor(() -> big.getIcon() != null && big.getIcon().getIconWidth() == 32 ? big.getIcon() : null);
        assertEquals(32, scaled.getIconHeight());
        // "/awesomefont(hex,size,color)" renders the glyph in the color
        ImageIcon glyph = (ImageIcon) waitFor(() -> comp(page, "afl", JLabel.class).getIcon());
        BufferedImage bi = new BufferedImage(glyph.getIconWidth(), glyph.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        bi.getGraphics().drawImage(glyph.getImage(), 0, 0, null);
        int red = 0;
        for (int x = 0; x < bi.getWidth(); x++)
            for (int y = 0; y < bi.getHeight(); y++)
                if ((bi.getRGB(x, y) & 0xFFFFFFFF) == 0xFFFF0000)
                    red++;
        assertTrue(red > 20, "red pixels: " + red);
    }

    @Test
    public void comboPopupIsAtLeastItsPopupWidth() throws Exception
    {
        Page page = openPage("inp_rules");
        JComboBox<?> wide = comp(page, "wide", JComboBox.class);
        focus(wide);
        run(() -> wide.showPopup());
        JList<?> list = showing(JList.class, l -> isIn(l, JPopupMenu.class) && l.getModel().getSize() == 2);
        JPopupMenu popup = onEdt(() -> (JPopupMenu) SwingUtilities.getAncestorOfClass(JPopupMenu.class, list));
        assertTrue(popup.getWidth() >= 250, "popup width " + popup.getWidth());
        assertEquals(80, wide.getWidth());
    }

    @Test
    public void tripleStateRadioGroupAndHashedPassword() throws Exception
    {
        Page page = openPage("inp_values");
        // three-state checkbox: null shows the triple image; the first click leaves it for false
        AbstractButton tri = comp(page, "tri", AbstractButton.class);
        assertSame(CHECKBOXElement.TRIPLESTATE_ICON, tri.getIcon());
        run(() -> click(tri));
        assertNotSame(CHECKBOXElement.TRIPLESTATE_ICON, tri.getIcon());
        assertFalse(tri.isSelected());
        run(() -> click(tri));
        // radio group: only the latest selection of the group goes to the server
        AbstractButton rad1 = comp(page, "rad1", AbstractButton.class);
        AbstractButton rad2 = comp(page, "rad2", AbstractButton.class);
        run(() -> click(rad2));
        run(() -> click(rad1));
        // password: the hash goes to the server, the field does not show the hash that comes back
        JTextComponent pwd = comp(page, "pwd", JTextComponent.class);
        type(pwd, "secret");
        String log = send(page);
        assertTrue(log.contains("tri=true"), log);
        assertTrue(log.contains("rad1=one"), log);
        assertFalse(log.contains("rad2="), log);
        assertTrue(rad1.isSelected() && !rad2.isSelected());
        waitFor(() -> "".equals(pwd.getText()));
    }

    @Test
    public void editableComboSendsItemIdForItemTextElseText() throws Exception
    {
        Page page = openPage("inp_rules");
        JComboBox<?> edc = comp(page, "edc", JComboBox.class);
        AbstractButton btn = comp(page, "btn", AbstractButton.class);
        JTextComponent editor = onEdt(() -> (JTextComponent) edc.getEditor().getEditorComponent());
        type(editor, "Beta");
        focus(btn);
        run(() -> click(btn));
        String log = serverlog(page, "btn.action");
        assertTrue(log.contains("edc=b"), log);
        type(editor, "Gamma");
        focus(btn);
        run(() -> click(btn));
        log = serverlog(page, "edc=Gamma");
        assertTrue(log.contains("btn.action"), log);
    }
}
