package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.daltenia.client.page.Page;
import org.jdesktop.swingx.JXMapViewer;
import org.junit.jupiter.api.Test;

/** MAPVIEWER loads its tiles from the base URL (the stand-in's static tile) and shows them. */
public class IoMapViewerTest
{
    /** Red pixels in a snapshot of the component. */
    static int redPixels(Component c) throws Exception
    {
        return onEdt(() ->
        {
            BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            c.paint(g);
            g.dispose();
            int count = 0;
            for (int x = 0; x < image.getWidth(); x += 2)
                for (int y = 0; y < image.getHeight(); y += 2)
                    if (image.getRGB(x, y) == 0xFFFF0000)
                        count++;
            return count;
        });
    }

    @Test
    public void tilesFromTheBaseUrlAreShown() throws Exception
    {
        // the base URL holds the stand-in's port, known only now: the page is written here
        File pageFile = new File("src/test/pages/t7_map_generated.xml");
        Files.write(pageFile.toPath(), ("<page id=\"p\"><row id=\"r1\"><mapviewer id=\"map\" width=\"400\" height=\"300\" mapbaseurl=\"" + server()
                + "/demo/t7/\" maptileurlpattern=\"tile.png?x={x}&amp;y={y}&amp;z={z}\" mapmaximumzoomlevel=\"15\" maptotalmapzoom=\"17\" osmzoom=\"3\"/></row></page>").getBytes(StandardCharsets.UTF_8));
        Page page;
        try
        {
            page = openPage("t7_map_generated");
        }
        finally
        {
            pageFile.delete();
        }
        Component map = onEdt(() -> find(element(page, "map").getComponent(), JXMapViewer.class));
        assertNotNull(map);
        // all tiles are the red stand-in tile: once loaded, the map is mostly red
        waitFor(() -> redPixels(map) > map.getWidth() * map.getHeight() / 4 / 2);
    }
}
