package org.daltenia.client.controls.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;

import org.daltenia.client.page.Page;
import org.daltenia.client.resources.ClientLiterals;
import org.junit.jupiter.api.Test;

import com.sun.pdfview.PagePanel;

/** PDFRENDERER loads a two-page PDF from the stand-in, shows page 1 and turns to page 2. */
public class IoPdfViewerTest
{
    /** Pixels of the shown page in the colour (red or blue), counted in a snapshot of the panel. */
    static int pixels(PagePanel panel, boolean blue) throws Exception
    {
        return onEdt(() ->
        {
            BufferedImage image = new BufferedImage(Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            panel.paint(g);
            g.dispose();
            int count = 0;
            for (int x = 0; x < image.getWidth(); x++)
                for (int y = 0; y < image.getHeight(); y++)
                {
                    Color c = new Color(image.getRGB(x, y));
                    if (blue ? c.getBlue() > 200 && c.getRed() < 60 : c.getRed() > 200 && c.getBlue() < 60 && c.getGreen() < 60)
                        count++;
                }
            return count;
        });
    }

    static AbstractButton buttonWithTip(Component c, String tip)
    {
        if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText()))
            return (AbstractButton) c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                AbstractButton found = buttonWithTip(child, tip);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void twoPagePdfShowsFirstPageThenSecond() throws Exception
    {
        Page page = openPage("t7_pdf");
        Component viewer = element(page, "pdf").getComponent();
        PagePanel panel = onEdt(() -> find(viewer, PagePanel.class));
        waitFor(() -> panel.getPage() != null && panel.getPage().getPageNumber() == 1);
        assertEquals(2, onEdt(() -> ((PdfViewer) viewer).m_pdfFile.getNumPages()));
        waitFor(() -> pixels(panel, true) > 0);
        assertEquals(0, pixels(panel, false));
        onEdt(() ->
        {
            buttonWithTip(viewer, ClientLiterals.getLit("pdf_next")).doClick();
            return null;
        });
        waitFor(() -> panel.getPage().getPageNumber() == 2);
        waitFor(() -> pixels(panel, false) > 0);
        assertEquals(0, pixels(panel, true));
    }
}
