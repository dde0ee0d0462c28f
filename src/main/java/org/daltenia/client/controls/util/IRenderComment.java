package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;

import org.daltenia.client.elements.PageElement;

/**
 * Window level component that shows comments, focus drawings and image animations on top of its
 * content.
 */
public interface IRenderComment
{
    public void renderComment(String i_comment, Component i_reference);

    public void hideComment();

    public void animateImage(Image i_image, Rectangle i_screenPos, String i_animationType, int i_animateStepCount);

    public void showFocusAroundComponent(PageElement i_pageElement);

    public void hideFocusAroundComponent(PageElement i_pageElement);
}
