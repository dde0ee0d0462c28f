package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.RenderCommentManager;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Captures the parent component and animates it when triggered.
 *
 */
public class CAPTUREANIMATORElement
    extends PageElement
{
    String              m_animationtype = "hidetotop";
    
    String              m_trigger;
    boolean             m_changeTrigger = false;
    
    
    int                 m_animatestepcount = 6;
    
    public void
    setTrigger(
        String      value )
    {
        m_trigger = value;
        m_changeTrigger = true;
    }
    
    public String
    getTrigger()
    {
        return m_trigger;
    }
    
    
    public void
    setAnimationtype(
        String          value )
    {
        m_animationtype = value;
    }
    
    public String
    getAnimationtype()
    {
        return m_animationtype;
    }
    
    
    public void
    setAnimatestepcount(
        String      value)
    {
        // 6 is the fallback passed to decodeInt, the same as the field default.
        m_animatestepcount = ValueManager.decodeInt( value, 6 );
    }
    
    public String
    getAnimatestepcount()
    {
        return "" + m_animatestepcount;
    }
    
    
    public void
    createComponent()
    {
    }

    public Component
    getComponent()
    {
        return null;
    }

    public void
    invalidateLayoutSizeBuffer()
    {
    }

    public void
    applyComponentData()
    {
        super.applyComponentData();
        
        // Each non-null setTrigger animates once, synchronously within applyComponentData.
        if( m_changeTrigger )
        {
            m_changeTrigger = false;
            
            if( m_trigger != null )
            {
                captureAndAnimate();
            }
        }
    }
    
    /**
     * Runs only when client animation is enabled and the type is not "noanimation".
     */
    public void
    captureAndAnimate()
    {
        /**
         * Animation must be enabled in the client configuration
         */
        if( ! LocalClientConfiguration.getAnimate() )
            return;
        if( "noanimation".equals( m_animationtype ) )
            return;
        try
        {
            // get the component that shall be visualized as "image before" the refresh
            Component                   pc = getParent().getComponent();
            if( pc != null )
            {
                // create position calculation in screen presentation
                Point                       p = pc.getLocationOnScreen();
                Rectangle                   screenPos = new Rectangle( p.x, p.y, pc.getWidth(), pc.getHeight() );
                // do the capturing when necessary
                BufferedImage               bi = null;
                // "fog" types and a null type skip the screen capture, so animateImage gets a null
                // image.
                if( m_animationtype != null && ! m_animationtype.startsWith( "fog" ) )
                {
                    // Robot construction can fail where screen capture is not allowed. The catch
                    // only logs this, so the page update still goes ahead.
                    bi = new Robot().createScreenCapture( screenPos );
                }
                // do the animation that was requested
                RenderCommentManager.animateImage( pc, bi, screenPos, m_animationtype, m_animatestepcount );
            }
        }
        catch( Throwable t )
        {
            // "failing" here must not prevent the refresh of the page or component,
            // so we simply ignore the error, but write that to the log
            CLog.L.log( CLog.LL_INF, "Error occurred during captureAndAnimate: " + t.toString() );
        }
    }
    
}
