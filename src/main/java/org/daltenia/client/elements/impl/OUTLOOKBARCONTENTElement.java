package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.RenderCommentManager;

/**
 * Content area of an OUTLOOKBARElement (its parent): a pane that the outlook bar shows below the
 * selected item. When the user selects another item, the current content slides out and the area
 * stays empty until the server's answer shows the new content.
 */
public class OUTLOOKBARCONTENTElement extends PANEElement
{
    static final int ANIMATE_STEP_COUNT = 6;

    boolean m_hiddenByAnimation = false;

    @Override
    public void registerComponent()
    {
        super.registerComponent();
        ((OUTLOOKBARElement) getParent()).registerOUTLOOKBARCONTENT(this);
    }

    @Override
    public void destroyElement()
    {
        ((OUTLOOKBARElement) getParent()).unregisterOUTLOOKBARCONTENT(this);
        super.destroyElement();
    }

    /**
     * Slides the current content out: without animation type upwards if an item further down was
     * selected, otherwise downwards. Nothing happens when animations are switched off or the
     * content is not showing.
     */
    public void animateHide(boolean greaterIndexWasSelected, String animationType)
    {
        try
        {
            if (!LocalClientConfiguration.getAnimate())
                return;
            Component c = getComponent();
            if (!c.isShowing())
                return;
            String type = animationType;
            if (type == null)
                type = greaterIndexWasSelected ? "hidetotop" : "hidetobottom";
            Point p = c.getLocationOnScreen();
            Rectangle screenPos = new Rectangle(p.x, p.y, c.getWidth(), c.getHeight());
            BufferedImage bi = null;
            // fog animations work without a screen capture
            if (!type.startsWith("fog"))
                bi = new Robot().createScreenCapture(screenPos);
            RenderCommentManager.animateImage(c, bi, screenPos, type, ANIMATE_STEP_COUNT);
            c.setVisible(false);
            m_hiddenByAnimation = true;
        }
        catch (Throwable t)
        {
            // a failed animation never stops the selection
        }
    }

    /**
     * Shows the content again after it was hidden by animateHide.
     */
    public void animateShow()
    {
        if (!m_hiddenByAnimation)
            return;
        m_hiddenByAnimation = false;
        getComponent().setVisible(true);
    }
}
