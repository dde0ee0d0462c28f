/*
 * Keeps one static text direction and applies it to Swing components and to hand-placed geometry.
 * setOrientation sets s_orientation from a string. orientate and orientateDeep apply it to one
 * component or to a whole hierarchy. setLTRRTLBounds, updateBounds and drawImage mirror x
 * positions across the owner's width when the direction is right-to-left. Components oriented
 * earlier are not revisited when the direction changes, so it should be set before the UI is
 * built.
 */
package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

import org.daltenia.client.util.log.CLog;

public class ComponentOrientator
{
    static ComponentOrientation s_orientation = ComponentOrientation.LEFT_TO_RIGHT;
    
    /**
     * Only the exact string "rtl" selects right-to-left; null, "RTL" or anything else gives
     * left-to-right.
     */
    public static void setOrientation(String i_orientation)
    {
        if (i_orientation != null && i_orientation.equals("rtl"))
        {
            s_orientation = ComponentOrientation.RIGHT_TO_LEFT;
        }
        else
        {
            s_orientation = ComponentOrientation.LEFT_TO_RIGHT;
        }
    }
    
    /**
     * Marker interface: orientate always forces implementers left-to-right, whatever the global
     * direction.
     */
    public static interface IRequireLeftToRightOrientation
    {
        
    }
    
    public static void orientate(Component i_comp)
    {
        if (i_comp == null)
        {
            return;
        }
        
        if (i_comp instanceof IRequireLeftToRightOrientation)
        {
            i_comp.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
            return;
        }
        
        // In left-to-right mode the component keeps whatever orientation it already has.
        if (s_orientation.isLeftToRight()) return;
        
        try
        {
            i_comp.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when applying component orientation: " + t.toString());
        }
    }
    
    public static void orientateLeftToRight(Component i_comp)
    {
        if (i_comp == null)
        {
            return;
        }
        
        try
        {
            i_comp.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when applying component orientation leftToRight: " + t.toString());
        }
    }
    
    public static void orientateRightToLeft(Component i_comp)
    {
        if (i_comp == null)
        {
            return;
        }
        
        try
        {
            i_comp.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when applying component orientation rightToLeft: " + t.toString());
        }
    }
    
    /**
     * applyComponentOrientation also walks a container's children and knows nothing of the marker
     * interface, so marked children are turned right-to-left too.
     */
    public static void orientateDeep(Component i_comp)
    {
        if (i_comp == null)
        {
            return;
        }
        if (s_orientation.isLeftToRight()) return;
        
        try
        {
            i_comp.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
    
    public static boolean isLeftToRight()
    {
        return s_orientation.isLeftToRight();
    }
    
    public static void setLTRRTLBounds(Component i_owner, Component i_placed, Rectangle i_bounds)
    {
        setLTRRTLBounds(i_owner, i_placed, i_bounds.x, i_bounds.y, i_bounds.width, i_bounds.height);
    }
    
    /**
     * In right-to-left mode x is measured from the owner's right edge: owner width 300, x 10 and
     * width 50 give x 240. i_owner is read only in that mode.
     */
    public static void setLTRRTLBounds(Component i_owner, Component i_placed, int i_x, int i_y, int i_width, int i_height)
    {
        if (i_placed == null)
        {
            CLog.L.log(CLog.LL_ERR, "Placed component is null!");
            return;
        }
        if (isLeftToRight())
        {
            i_placed.setBounds(i_x, i_y, i_width, i_height);
        }
        else
        {
            i_placed.setBounds(i_owner.getWidth() - i_x - i_width, i_y, i_width, i_height);
        }
    }
    
    /**
     * Returns the same Rectangle in left-to-right mode but a new mirrored one otherwise, so
     * callers must not count on getting a copy.
     */
    public static Rectangle updateBounds(Component i_owner, Rectangle i_bounds)
    {
        if (isLeftToRight())
        {
            return i_bounds;
        }
        else
        {
            Rectangle result = new Rectangle();
            result.x = i_owner.getWidth() - i_bounds.x - i_bounds.width;
            result.y = i_bounds.y;
            result.width = i_bounds.width;
            result.height = i_bounds.height;
            return result;
        }
    }
    
    /**
     * Yields the strings setOrientation accepts, so the value can round-trip.
     */
    public static String getOrientationAsString()
    {
        if (isLeftToRight())
        {
            return "ltr";
        }
        else
        {
            return "rtl";
        }
    }
    
    /**
     * The icon width is used for mirroring: component width 200, x 5 and icon width 16 draw at x
     * 179.
     */
    public static void drawImage(ImageIcon i_image, int i_x, int i_y, Graphics i_g, Component i_c)
    {
        if (i_image == null) return;
        if (isLeftToRight())
        {
            i_g.drawImage(i_image.getImage(), i_x, i_y, null);
        }
        else
        {
            i_g.drawImage(i_image.getImage(), i_c.getWidth() - i_x - i_image.getIconWidth(), i_y, null);
        }
    }
}
