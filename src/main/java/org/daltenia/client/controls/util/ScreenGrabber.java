/*
 * Captures the screen pixels under a component's current on-screen bounds with a Robot and returns
 * them as a BufferedImage.
 */
package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

public class ScreenGrabber
{
    public static Image grabComponentImage(Component comp)
    {
        try
        {
            Robot r = new Robot();
            Point p = comp.getLocationOnScreen();
            Rectangle rect = new Rectangle(p.x, p.y, comp.getWidth(), comp.getHeight());
            BufferedImage bim = r.createScreenCapture(rect);
            return bim;
        }
        catch (Throwable t)
        {
            // Any failure, including a component that is not showing on screen, yields null.
            return null;
        }
    }
}
