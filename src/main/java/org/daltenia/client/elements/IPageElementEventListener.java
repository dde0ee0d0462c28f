package org.daltenia.client.elements;

import java.awt.AWTEvent;

/**
 * Listener on the events that page elements throw to the page.
 */
public interface IPageElementEventListener
{
    public void reactOnEvent(AWTEvent event, PageElement pageElement, int eventId);
}
