/*
 * Opens pages holding a PDF viewer and counts coloured pixels in a painted snapshot to tell which
 * PDF page is shown: the first page paints blue, the second red. Both PdfViewer (via its
 * PagePanel) and PdfViewerJPedal (via its page container) are turned with the button found by its
 * next tooltip. A PdfViewer built without a PDF must accept next, previous and print clicks
 * without throwing.
 */
package org.daltenia.client.controls.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;

import org.daltenia.client.page.Page;
import org.daltenia.client.resources.ClientLiterals;
import org.junit.jupiter.api.Test;

import com.sun.pdfview.PagePanel;

/** PDFRENDERER loads a two-page PDF from the stand-in, shows page 1 and turns to page 2, in both viewers. */
public class IoPdfViewerTest
{
    /** Pixels in the colour (red or blue), counted in a snapshot of the component (the shown page). */
    static int pixels(Component c, boolean blue) throws Exception
    {
        // The snapshot is painted on the event thread. Width and height are raised to at least 1
        // because BufferedImage rejects zero sizes, so a component not yet laid out yields a tiny
        // black image and a count of 0.
        return onEdt(() ->
        {
            BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            c.paint(g);
            g.dispose();
            int count = 0;
            for (int x = 0; x < image.getWidth(); x++)
                for (int y = 0; y < image.getHeight(); y++)
                {
                    Color col = new Color(image.getRGB(x, y));
                    // For blue, a pixel needs blue above 200 and red below 60; for red, it needs
                    // red above 200 with blue and green below 60. White (255,255,255) therefore
                    // counts as neither.
                    if (blue ? col.getBlue() > 200 && col.getRed() < 60 : col.getRed() > 200 && col.getBlue() < 60 && col.getGreen() < 60)
                        count++;
                }
            return count;
        });
    }

    static AbstractButton buttonWithTip(Component c, String tip)
    {
        // Buttons are matched by exact tooltip text, and the callers pass the same ClientLiterals
        // entries the viewers use.
        return find(c, AbstractButton.class, button -> tip.equals(button.getToolTipText()));
    }

    @Test
    public void twoPagePdfShowsFirstPageThenSecond() throws Exception
    {
        Page page = openPage("t7_pdf");
        Component viewer = element(page, "pdf").getComponent();
        PagePanel panel = onEdt(() -> find(viewer, PagePanel.class));
        // Rendering finishes later than page selection, so the test first waits for page number 1
        // and then for blue pixels before asserting that no red is present.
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

    @Test
    public void buttonsOfAViewerWithoutPdfDoNothing() throws Exception
    {
        Page page = openPage("t7_pdf");
        onEdt(() ->
        {
            // This viewer gets a name but no file, so the test checks only that the three clicks
            // return without throwing.
            PdfViewer viewer = new PdfViewer(page, "nopdf");
            buttonWithTip(viewer, ClientLiterals.getLit("pdf_next")).doClick();
            buttonWithTip(viewer, ClientLiterals.getLit("pdf_previous")).doClick();
            buttonWithTip(viewer, ClientLiterals.getLit("pdf_print")).doClick();
            return null;
        });
    }

    @Test
    public void jpedalViewerShowsFirstPageThenSecond() throws Exception
    {
        Page page = openPage("t9_pdfjpedal");
        PdfViewerJPedal viewer = (PdfViewerJPedal) element(page, "pdf").getComponent();
        Component pageArea = viewer.m_pagePanelContainer;
        // The JPedal viewer shows a page as the icon of its container's image label, so that
        // icon's arrival marks the first render.
        waitFor(() -> viewer.m_pagePanelContainer.getImage().getIcon() != null);
        assertEquals(2, onEdt(() -> viewer.m_currentPageCount));
        AbstractButton prev = buttonWithTip(viewer, ClientLiterals.getLit("pdf_previous"));
        AbstractButton next = buttonWithTip(viewer, ClientLiterals.getLit("pdf_next"));
        // On page 1 Previous is disabled; after turning to the last page, Next is disabled and
        // Previous is enabled.
        assertFalse(onEdt(() -> prev.isEnabled()));
        waitFor(() -> pixels(pageArea, true) > 0);
        assertEquals(0, pixels(pageArea, false));
        onEdt(() ->
        {
            next.doClick();
            return null;
        });
        waitFor(() -> pixels(pageArea, false) > 0);
        assertEquals(0, pixels(pageArea, true));
        // on the last page only Prev leads on
        assertFalse(onEdt(() -> next.isEnabled()));
        assertTrue(onEdt(() -> prev.isEnabled()));
    }
}
