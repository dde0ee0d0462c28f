/*
 * A transparent, non-focusable Swing panel that draws image backgrounds, named by a pre, a main
 * and a post string, before its normal painting. The background setters store their string and
 * request a repaint. paintComponent calls the overridable paintBackground, which hands the three
 * strings and the image loader to BackgroundPainter, and only then lets JPanel paint. It also
 * keeps a shading flag, a focus-border flag and a row alignment value, which it only stores and
 * returns through its getters and check methods.
 */
package org.daltenia.client.controls.impl;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.util.log.CLogConstants;

public class PaintPanel extends JPanel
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
        boolean                 m_drawFocusBorder = true;          
        
        /**
         * With a null background, getBackground returns the parent's colour. Being non-opaque
         * makes Swing paint the area behind the panel first. Both constructors also turn focus
         * off, so the panel is skipped in keyboard traversal.
         */
        public PaintPanel()
        {
            setBackground ( null );
            setOpaque(false);
            setFocusable(false);
            
            // Called at the end of construction, before any child can have been added.
            ComponentOrientator.orientateDeep(this);
            
        }
        
        public PaintPanel( boolean defaultShading )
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
         * Every background setter calls repaint, so the new image key appears on the next paint
         * pass without further calls.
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
         * The shading flag comes from the constructor or setDefaultShading; neither path requests
         * a repaint.
         */
        public boolean          checkIfDefaultShading () { return m_defaultShading; };
        
        //================================================================================
        // Simple painting
        //================================================================================
        public void paintComponent(Graphics g) {
            // The background goes first so that JPanel's own painting, and the children painted
            // after paintComponent returns, are drawn over it.
            paintBackground( g );
            super.paintComponent(g);
        }
        
        boolean i_drawFocusBorder = true;
        public void setDrawFocusBorder( boolean value ) { i_drawFocusBorder = value; }
        public boolean checkIfToDrawFocusBorder() { return i_drawFocusBorder; }
        
        /**
         * Protected and called from paintComponent, so a subclass can override it to change or
         * drop the background step while keeping the rest of the painting.
         */
        protected void paintBackground( Graphics g )
        {
            // The cast relies on Swing passing a Graphics2D during painting; any other Graphics
            // would throw a ClassCastException here.
            Graphics2D g2 = (Graphics2D)g;
            
            BackgroundPainter.paintBackground( this, g2, m_imageLoader, i_preBgpaint, i_bgpaint, i_postBgpaint );
            
        }

        
        //================================================================================
        // I_AlignableInsideRow 
        //================================================================================
        
        int                     m_rowAlignmentY = 0;
        public int              getRowAlignmentY() { return m_rowAlignmentY; }
        public void             setRowAlignmentY( int value ) { m_rowAlignmentY = value; }
        
    }
