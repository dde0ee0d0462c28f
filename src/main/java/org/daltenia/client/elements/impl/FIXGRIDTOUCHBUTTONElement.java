/*
 * Provides a button that drives a grid element on the same page instead of sending its own click
 * to the server, and disables itself when its command could not move the grid any further. The
 * grid is located by the configured id through findFixgridElement, which caches the first non-null
 * lookup. Clicks reach triggerServer, which hands the command name to the grid's
 * executeFixgridCommand. The enabled state is recomputed by updateEnabledStatus after every page
 * update, for which the button registers in createComponent. For horizontal page commands it is
 * also recomputed whenever the grid's horizontal viewport or content container is resized.
 */
package org.daltenia.client.elements.impl;

import java.awt.event.ComponentEvent;

import javax.swing.JScrollPane;

import org.daltenia.client.controls.impl.FlexContainer;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.util.log.CLog;

public class FIXGRIDTOUCHBUTTONElement extends BUTTONElement
{
    /**
     * Id of the grid element on the same page, resolved through findPageElementById.
     */
    String   m_fixgridid;
    /**
     * Command name forwarded to the grid; it also selects the rule in updateEnabledStatus, and
     * names not listed there leave the button's enabled state untouched.
     */
    String   m_fixgridcommand;

    FIXGRIDElement m_fixgridElement = null;

    public FIXGRIDTOUCHBUTTONElement()
    {

        setDoubleclickenabled("true");

    }

    public void setFixgridid(String value)
    {
        m_fixgridid = value;
    }

    public String getFixgridid()
    {
        return m_fixgridid;
    }

    public void setFixgridcommand(String value)
    {
        m_fixgridcommand = value;
    }

    public String getFixgridcommand()
    {
        return m_fixgridcommand;
    }

    public void createComponent()
    {
        super.createComponent();
        // Registration is what makes the page call notifyPageUpdate, the main trigger for
        // recomputing the enabled state.
        getPage().addNotifiedByPageUpdateElements(this);
    }

    public void updateComponentAfterCreation()
    {
        CCSwingUtil.invokeLater(new Runnable() {
            public void run()
            {
                // Only horizontal page commands depend on the sizes of viewport and container, so
                // only they get resize listeners; vertical commands rely on page updates alone.
                if (("scrollPageLeft".equals(m_fixgridcommand)) || ("scrollPageRight".equals(m_fixgridcommand)))
                {
                    FIXGRIDElement fge = (FIXGRIDElement) findPageElementById(m_fixgridid);
                    if (fge != null)
                    {
                        // Without a horizontal scroll pane no listeners are added, and the
                        // horizontal rules in updateEnabledStatus then keep the button enabled.
                        if (fge.getHorizontalScrollPane() != null)
                        {
                            fge.getHorizontalScrollPane().getViewport().addComponentListener(new DefaultComponentListener() {
                                public void componentResized(ComponentEvent e)
                                {
                                    updateEnabledStatus();
                                }
                            });
                            fge.getContainer().addComponentListener(new DefaultComponentListener() {
                                public void componentResized(ComponentEvent e)
                                {
                                    updateEnabledStatus();
                                }
                            });
                        }
                    }
                }

            }
        });
    }

    public void notifyPageUpdate()
    {
        super.notifyPageUpdate();
        // The base class handles the update first, and the enabled state is recomputed on a later
        // turn rather than inside the notification.
        CCSwingUtil.invokeMuchLater(new Runnable() {
            public void run()
            {
                updateEnabledStatus();
            }
        });
    }

    /**
     * Replaces the server round trip of a plain button with a local grid command; if the grid id
     * cannot be resolved, the resulting exception is caught and logged as a warning with command
     * and id.
     */
    protected void triggerServer()
    {
        try
        {
            FIXGRIDElement fge = findFixgridElement();
            fge.executeFixgridCommand(m_fixgridcommand);

        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Error occurred when processing button event (" + m_fixgridcommand + " on " + m_fixgridid + ")", t);
        }
    }

    private void updateEnabledStatus()
    {
        try
        {
            FIXGRIDElement fge = findFixgridElement();
            // Upward commands are disabled when the scrollbar value is 0, that is, when the grid
            // already shows its first line.
            if (("scrollToBegin".equals(m_fixgridcommand)) || ("scrollLineUp".equals(m_fixgridcommand)) || ("scrollPageUp".equals(m_fixgridcommand)))
            {
                m_button.setEnabled(true);
                if (fge.getSbValueAsInteger() == 0)
                {
                    m_button.setEnabled(false);
                }
            }
            else if (("scrollToEnd".equals(m_fixgridcommand)) || ("scrollLineDown".equals(m_fixgridcommand)) || ("scrollPageDown".equals(m_fixgridcommand)))
            {
                m_button.setEnabled(true);
                // Example: value 80, visible amount 20 and maximum 100 give 100 >= 100, so the
                // button is disabled; at value 79 the sum is 99 and it stays enabled.
                if ((fge.getSbValueAsInteger() + fge.getCurrentClientVisibleAmount()) >= fge.getSbmaximumAsInteger())
                {
                    m_button.setEnabled(false);
                }
            }
            else if ("scrollPageLeft".equals(m_fixgridcommand))
            {
                m_button.setEnabled(true);
                if (fge.getHorizontalScrollPane() != null)
                {
                    JScrollPane hsp = fge.getHorizontalScrollPane();
                    FlexContainer fc = fge.getContainer();
                    // If the viewport is at least as wide as the content container, for example
                    // 600 against 550 pixels, there is nothing to scroll horizontally and the
                    // button is disabled.
                    if (hsp.getViewport().getWidth() >= fc.getWidth())
                    {
                        m_button.setEnabled(false);
                    }
                }
            }
            else if ("scrollPageRight".equals(m_fixgridcommand))
            {
                m_button.setEnabled(true);
                if (fge.getHorizontalScrollPane() != null)
                {
                    JScrollPane hsp = fge.getHorizontalScrollPane();
                    FlexContainer fc = fge.getContainer();
                    if (hsp.getViewport().getWidth() >= fc.getWidth())
                    {
                        m_button.setEnabled(false);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // enabling the button is best effort; errors are ignored
        }
    }

    /**
     * A null lookup result is not cached, so a grid that appears later is still found on the next
     * call; once found, the same instance is reused.
     */
    private FIXGRIDElement findFixgridElement()
    {
        if (m_fixgridElement == null)
        {
            m_fixgridElement = (FIXGRIDElement) findPageElementById(m_fixgridid);

        }
        return m_fixgridElement;
    }

}
