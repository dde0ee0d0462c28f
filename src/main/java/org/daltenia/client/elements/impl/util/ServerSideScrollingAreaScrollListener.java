package org.daltenia.client.elements.impl.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;

import javax.swing.Timer;

import org.daltenia.client.controls.util.DefaultAdjustmentListener;
import org.daltenia.client.elements.impl.FIXGRIDElement;
import org.daltenia.client.util.log.CLog;

/**
 * Passes the user's moves of a grid's vertical scroll bar to the grid, which asks the server for
 * the rows (FIXGRIDElement.executeScroll). While the grid cannot scroll (XML processing, waiting
 * for the previous scroll response) the latest value is kept and tried again shortly after.
 */
public class ServerSideScrollingAreaScrollListener extends DefaultAdjustmentListener
{
    static final int RETRY_DELAY = 100;

    FIXGRIDElement m_fixgrid;

    int m_pendingValue = -1;

    Timer m_retryTimer;

    public ServerSideScrollingAreaScrollListener(FIXGRIDElement fixgrid)
    {
        m_fixgrid = fixgrid;
        m_retryTimer = new Timer(RETRY_DELAY, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                processPendingValue();
            }
        });
        m_retryTimer.setRepeats(false);
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        if (m_fixgrid == null)
            return;
        m_pendingValue = e.getValue();
        processPendingValue();
    }

    /**
     * Stops retrying and releases the grid.
     */
    public void destroy()
    {
        m_retryTimer.stop();
        m_pendingValue = -1;
        m_fixgrid = null;
    }

    private void processPendingValue()
    {
        if (m_fixgrid == null || m_pendingValue < 0)
            return;
        if (m_fixgrid.executeScroll(m_pendingValue))
        {
            m_pendingValue = -1;
            m_retryTimer.stop();
        }
        else
        {
            CLog.L.log(CLog.LL_INF, "Scrolling to " + m_pendingValue + " postponed");
            m_retryTimer.restart();
        }
    }
}
