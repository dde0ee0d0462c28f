/*
 * A transparent layered Swing pane that draws image backgrounds, named by a pre, a main and a post
 * string, beneath whatever the superclass and its children paint. The background setters store
 * their string and request a repaint, and paintComponent hands all three strings, with the image
 * loader, to BackgroundPainter on each paint. It also keeps a shading flag, a focus-border flag
 * and a row alignment value, which it only stores and returns through its getters and check
 * methods.
 */
package org.daltenia.client.controls.impl;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLayeredPane;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.util.log.CLogConstants;

public class PaintLayeredPanel extends JLayeredPane
        implements CLogConstants, IBgpaint,
      IAlignableInsideRow 
    {
        
        //================================================================================
        // IMAGE GRID
        //================================================================================
        
        public static String           ANCHOR_LEFTTOP = "lefttop";
        public static String           ANCHOR_LEFTMIDDLE = "leftmiddle";
        public static String           ANCHOR_LEFTBOTTOM = "leftbottom";
        
        public static String           ANCHOR_CENTERTOP = "centertop";
        public static String           ANCHOR_CENTERMIDDLE = "centermiddle";
        public static String           ANCHOR_CENTERBOTTOM = "centerbottom";
        
        public static String           ANCHOR_RIGHTTOP = "righttop";
        public static String           ANCHOR_RIGHTMIDDLE = "rightmiddle";
        public static String           ANCHOR_RIGHTBOTTOM = "rightbottom";
        
        //================================================================================
        // IMAGE LOADER
        //================================================================================
        IImageLoader            m_imageLoader;
        boolean                 m_defaultShading = false;
    
        /**
         * A null background makes getBackground fall back to the parent's colour, and
         * setOpaque(false) makes Swing paint what lies behind first. Unlike the boolean
         * constructor, this one leaves focusability at its default.
         */
        public PaintLayeredPanel()
        {
            setBackground ( null ); 
            setOpaque(false);
            
            // Runs last in each constructor, while the pane still has no children.
            ComponentOrientator.orientateDeep(this);
            
        }
        
        public PaintLayeredPanel( boolean defaultShading )
        {
            setBackground ( null ); 
            setOpaque(false);
            setFocusable(false);
            
            m_defaultShading = defaultShading;
            
            ComponentOrientator.orientateDeep(this);
            
        }

        public void setDefaultShading( boolean value )
        {
            m_defaultShading = value;
        }
        
        public void setImageLoader ( IImageLoader value )
        {
            m_imageLoader = value;
        }
        
        //================================================================================
        // I_BGPAINT for setting the image-paint-background of this panel
        //================================================================================
        
        String                  i_bgpaint;
        /**
         * Each background setter requests a repaint, so a new key shows on the next paint pass;
         * null is stored and passed on unchanged.
         */
        public void             setBgpaint               ( String value ) { i_bgpaint = value; repaint(); }
        public String           getBgpaint               () { return i_bgpaint; }
        
        String                  i_preBgpaint;
        public void             setPreBgpaint       ( String value ) { i_preBgpaint = value; repaint(); }
        public String           getPreBgpaint       () { return i_preBgpaint; }
        
        String                  i_postBgpaint;
        public void             setPostBgpaint      ( String value ) { i_postBgpaint = value; repaint(); }
        public String           getPostBgpaint      () { return i_postBgpaint; }
        
        /**
         * Changing the shading or focus-border flag requests no repaint, so a new value only takes
         * effect on a paint triggered elsewhere.
         */
        public boolean          checkIfDefaultShading () { return m_defaultShading; };
        boolean                 i_drawFocusBorder = true;          
        public void             setDrawFocusBorder  ( boolean value ) { i_drawFocusBorder = value; }
        public boolean          checkIfToDrawFocusBorder() { return i_drawFocusBorder; }

        
        public void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D)g;
            
            // The backgrounds are drawn before super.paintComponent, so whatever the superclass
            // draws, and the children painted after this method, end up on top. The cast relies on
            // Swing passing a Graphics2D.
            BackgroundPainter.paintBackground( this, g2, m_imageLoader, i_preBgpaint, i_bgpaint, i_postBgpaint );

            super.paintComponent(g);
        }
        
        //================================================================================
        // I_AlignableInsideRow 
        //================================================================================
        
        int                     m_rowAlignmentY = 0;
        public int              getRowAlignmentY() { return m_rowAlignmentY; }
        public void             setRowAlignmentY( int value ) { m_rowAlignmentY = value; }
    }
