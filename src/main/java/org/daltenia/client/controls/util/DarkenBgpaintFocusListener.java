/*
 * A focus listener that adds a ";focus()" token to a component's post-bgpaint string while the
 * component has focus, and strips it again on focus loss. The target is the IBgpaint given at
 * construction or, if none was given, the event's source when that source implements IBgpaint.
 */
package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.event.FocusEvent;

import org.daltenia.client.controls.impl.IBgpaint;

public class DarkenBgpaintFocusListener
    extends DefaultFocusListener
{
    /**
     * When true, enabled components are left alone on focus gain, while focusLost strips the token
     * regardless.
     */
    boolean m_onlyDarkenIfDisabled = false;
    
    IBgpaint m_bgpaintComponent;
    
    public DarkenBgpaintFocusListener(boolean i_onlyDarkenIfDisabled)
    {
        m_onlyDarkenIfDisabled = i_onlyDarkenIfDisabled;
    }

    public DarkenBgpaintFocusListener(IBgpaint i_bgpaintComponent, boolean i_onlyDarkenIfDisabled)
    {
        m_onlyDarkenIfDisabled = i_onlyDarkenIfDisabled;
        m_bgpaintComponent = i_bgpaintComponent;
    }
    
    @Override
    public void focusGained(FocusEvent i_e)
    {
        IBgpaint bgpc = m_bgpaintComponent;
        if (bgpc == null)
        {
            if (i_e.getComponent() == null) return;

            if (!(i_e.getComponent() instanceof IBgpaint)) return;

            if (m_onlyDarkenIfDisabled && i_e.getComponent().isEnabled()) return;

            bgpc = (IBgpaint) i_e.getComponent();
        }
        
        // This cast requires a bound IBgpaint to also be a Component.
        if (m_onlyDarkenIfDisabled && ((Component)bgpc).isEnabled())
        {
            return;
        }
        // if we are here we can immediately set the post bgpaint
        String bgpaint = bgpc.getPostBgpaint();
        if (bgpaint == null)
        {
            bgpaint = ";focus()";
        }
        else
        {
            // Appending only when the token is absent keeps repeated focus gains from stacking it,
            // so "a" becomes "a;focus()" once.
            if (bgpaint.indexOf(";focus()") < 0)
            {
                bgpaint += ";focus()";
            }
        }
        bgpc.setPostBgpaint(bgpaint);
    }
    
    @Override
    public void focusLost(FocusEvent i_e)
    {
        IBgpaint bgpc = m_bgpaintComponent;
        if (bgpc == null)
        {
            if (i_e.getComponent() == null) return;

            if (!(i_e.getComponent() instanceof IBgpaint)) return;

            bgpc = (IBgpaint) i_e.getComponent();
        }

        String bgpaint = bgpc.getPostBgpaint();
        if (bgpaint == null) return;
        
        // Removes every occurrence, so "a;focus()" goes back to "a".
        bgpaint = bgpaint.replace(";focus()", "");
            
        bgpc.setPostBgpaint(bgpaint);
    }
}
