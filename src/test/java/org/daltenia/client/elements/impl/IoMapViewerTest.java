package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


import org.daltenia.client.page.Page;
import org.jdesktop.swingx.JXMapViewer;
import org.junit.jupiter.api.Test;

/** MAPVIEWER loads its tiles from the base URL (the stand-in's static tile) and shows them, with waypoints and tracks. */
public class IoMapViewerTest
{
    /** Red pixels in a snapshot of the component. */
    static int redPixels(Component c) throws Exception
    {
        return pixels(c, 0xFFFF0000, 2);
    }

    /** Pixels of the colour in a snapshot of the component, every step-th pixel on each axis. */
    static int pixels(Component c, int rgb, int step) throws Exception
    {
        return onEdt(() ->
        {
            BufferedImage image = new BufferedImage(Math.max(1, c.getWidth()), Math.max(1, c.getHeight()), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // clipped as on screen: the waypoint renderer takes its position from the clip
            g.setClip(0, 0, image.getWidth(), image.getHeight());
            c.paint(g);
            g.dispose();
            int count = 0;
            for (int x = 0; x < image.getWidth(); x += step)
                for (int y = 0; y < image.getHeight(); y += step)
                    if (image.getRGB(x, y) == rgb)
                        count++;
            return count;
        });
    }

    /** Writes the page with a map viewer (tiles from the stand-in, the base URL holds its port), its zoom attributes and children, and opens it. */
    static Page openMap(String name, String zoom, String children) throws Exception
    {
        File pageFile = new File("src/test/pages/" + name + ".xml");
        Files.write(pageFile.toPath(), ("<page id=\"p\"><row id=\"r1\"><mapviewer id=\"map\" width=\"400\" height=\"300\" mapbaseurl=\"" + server()
                + "/demo/t7/\" maptileurlpattern=\"tile.png?x={x}&amp;y={y}&amp;z={z}\"" + zoom + ">"
                + children + "</mapviewer></row><row id=\"r2\"><label id=\"serverlog\" text=\"\" width=\"400\"/></row></page>").getBytes(StandardCharsets.UTF_8));
        try
        {
            return openPage(name);
        }
        finally
        {
            pageFile.delete();
        }
    }

    /** Press and release at the points (a click when both are the same), as the user does with the mouse. */
    static void press(Component c, int x, int y, int releaseX, int releaseY)
    {
        long now = System.currentTimeMillis();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, releaseX, releaseY, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, releaseX, releaseY, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void tilesFromTheBaseUrlAreShownWithTheDefaultZoomAndWithFewLevels() throws Exception
    {
        // the default levels, and totals below the zoom levels the kit starts at (main map 3, mini map 7)
        String[] zooms = { "", " mapmaximumzoomlevel=\"3\" maptotalmapzoom=\"3\"", " mapminimumzoomlevel=\"0\" mapmaximumzoomlevel=\"2\" maptotalmapzoom=\"2\"" };
        for (int i = 0; i < zooms.length; i++)
        {
            Page page = openMap("t7_map" + i + "_generated", zooms[i], "");
            Component map = onEdt(() -> find(element(page, "map").getComponent(), JXMapViewer.class));
            assertNotNull(map, zooms[i]);
            // all tiles are the red stand-in tile: once loaded, the map is mostly red
            waitFor(() -> redPixels(map) > map.getWidth() * map.getHeight() / 4 / 2);
            onEdt(() ->
            {
                press(map, 50, 50, 50, 50);
                return null;
            });
            serverlog(page, "map.action=osmviewerselection(");
        }
    }

    @Test
    public void zoomThatTheServerChangesIsApplied() throws Exception
    {
        Page page = openMap("t9_mapzoom_generated", " mapmaximumzoomlevel=\"15\" maptotalmapzoom=\"17\" osmzoom=\"3\"", "");
        OSMVIEWERElement viewer = (OSMVIEWERElement) element(page, "map");
        assertEquals(3, (int) onEdt(() -> viewer.m_kit.getMainMap().getZoom()));
        // the stand-in takes the posted attribute and sends it back changed
        onEdt(() ->
        {
            page.callServer(viewer, "map.osmzoom", "5");
            return null;
        });
        serverlog(page, "map.osmzoom=5");
        assertEquals(5, (int) onEdt(() -> viewer.m_kit.getMainMap().getZoom()));
    }

    @Test
    public void waypointAndTrackShowAndClicksReachTheServer() throws Exception
    {
        // waypoint (blue square) at the centre, track (green line) from the centre down right
        Page page = openMap("t9_mapwaypoint_generated", " mapmaximumzoomlevel=\"15\" maptotalmapzoom=\"17\" osmzoom=\"3\"",
                "<osmviewerwaypoint id=\"wp\" latitude=\"0\" longitude=\"0\" width=\"20\" height=\"20\" bgpaint=\"rectangle(0,0,100%,100%,#0000FF)\" tooltip=\"Here\"/>"
                        + "<osmviewertrack id=\"tr\" coordinates=\"0,0,-0.01,0.01\" color=\"#00FF00\" size=\"3\"/>");
        OSMVIEWERElement viewer = (OSMVIEWERElement) element(page, "map");
        OSMVIEWERWAYPOINTElement wp = (OSMVIEWERWAYPOINTElement) element(page, "wp");
        JXMapViewer map = onEdt(() -> viewer.m_kit.getMainMap());
        waitFor(() -> pixels(map, 0xFF0000FF, 1) > 300 && pixels(map, 0xFF00FF00, 1) > 100);
        Rectangle r = waitFor(() -> wp.getLastDrawnRectangle());
        // the waypoint is drawn from the map centre down right
        assertTrue(r.contains(map.getWidth() / 2 + 10, map.getHeight() / 2 + 10), r.toString());

        // moving over the waypoint shows its tooltip
        onEdt(() ->
        {
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, r.x + 10, r.y + 10, 0, false));
            return null;
        });
        assertEquals("Here", onEdt(() -> map.getToolTipText()));

        // dragging passes the map centre with the next request; a press and a release 5 px apart is no click
        onEdt(() ->
        {
            long now = System.currentTimeMillis();
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 1, false, MouseEvent.BUTTON1));
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, 100, 100, 0, false));
            map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_RELEASED, now, 0, 105, 100, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        // a click on the waypoint invokes it, not the map
        onEdt(() ->
        {
            press(map, r.x + 10, r.y + 10, r.x + 10, r.y + 10);
            return null;
        });
        String log = serverlog(page, "wp.action=invoke");
        assertTrue(log.contains("map.latitude=") && log.contains("map.longitude="), log);
        assertFalse(log.contains("map.action"), log);

        // a click beside it passes the clicked position: up left of the centre is north west
        onEdt(() ->
        {
            press(map, 50, 50, 50, 50);
            return null;
        });
        log = serverlog(page, "map.action=osmviewerselection(");
        String position = log.substring(log.indexOf("osmviewerselection(") + 19, log.indexOf(')', log.indexOf("osmviewerselection(")));
        String[] latLon = position.split(",");
        assertTrue(Double.parseDouble(latLon[0]) > 0 && Double.parseDouble(latLon[1]) < 0, log);
    }
}
