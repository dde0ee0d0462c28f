package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.daltenia.client.elements.impl.InpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Combo box painting and loading on demand, and the auto complete field with proposals from its values URL. */
public class InpComboTest
{
    @Test
    public void comboShowsBgpaintInValueArea() throws Exception
    {
        Page page = openPage("inp_combo");
        JComboBox<?> bgc = comp(page, "bgc", JComboBox.class);
        BufferedImage image = onEdt(() ->
        {
            BufferedImage bi = new BufferedImage(bgc.getWidth(), bgc.getHeight(), BufferedImage.TYPE_INT_RGB);
            bgc.paint(bi.getGraphics());
            return bi;
        });
        // right end of the value area (left of the arrow button), beside the text "Alpha"
        int x = bgc.getWidth() - bgc.getHeight() - 10;
        assertEquals(0xFF0000, image.getRGB(x, bgc.getHeight() / 2) & 0xFFFFFF);
    }

    @Test
    public void loadOnDemandComboRequestsItemsFromServer() throws Exception
    {
        Page page = openPage("inp_combo");
        JComboBox<?> lod = comp(page, "lod", JComboBox.class);
        focus(lod);
        run(() -> lod.showPopup());
        // the request goes out once the page is built (the closed combo reads its selection then)
        serverlog(page, "lod.action=loadondemand()");
    }

    @Test
    public void autoCompleteProposalsFromValuesUrl() throws Exception
    {
        Page page = openPage("inp_combo");
        JComboBox<?> ac = comp(page, "ac", JComboBox.class);
        JTextComponent editor = (JTextComponent) ac.getEditor().getEditorComponent();
        type(editor, "ber");
        key(editor, KeyEvent.VK_R);
        // the proposals containing "ber" come from the stand-in's inp_cities.proposals.csv
        JList<?> list = showing(JList.class, l -> l.getModel().getSize() == 2 && isIn(l, javax.swing.JPopupMenu.class));
        assertEquals("Berlin", onEdt(() -> list.getModel().getElementAt(0).toString()));
        run(() ->
        {
            list.setSelectedIndex(1);
            Rectangle r = list.getCellBounds(1, 1);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, r.x + 5, r.y + 2, 1, false, MouseEvent.BUTTON1));
        });
        waitFor(() -> !ac.isPopupVisible());
        String log = send(page);
        assertTrue(log.contains("ac=Bern"), log);
        assertTrue(log.contains("ac.valueid=BRN"), log);
    }

    @Test
    public void autoCompleteFreeTextWithoutProposalReachesServer() throws Exception
    {
        Page page = openPage("inp_combo");
        JComboBox<?> ac = comp(page, "ac", JComboBox.class);
        JTextComponent editor = (JTextComponent) ac.getEditor().getEditorComponent();
        type(editor, "Rome");
        String log = send(page);
        assertTrue(log.contains("ac=Rome"), log);
        // no proposal picked: the id goes empty
        assertTrue((log + ",").contains("ac.valueid=,"), log);
    }
}
