/*
 * Stand-in for org.eclipse.swt.ole.win32.OleControlSite (Windows-only OLE part of SWT, absent from
 * the Linux SWT jars). Only the members ACTIVEXElement calls. There is no ActiveX on Linux: the site
 * shows the ProgID in a label and keeps the control's properties in a plain table, which
 * OleAutomation reads and writes.
 */
package org.eclipse.swt.ole.win32;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class OleControlSite extends Composite
{
    /** Verb "UI activate", as passed by ACTIVEXElement. */
    private static final int OLEIVERB_UIACTIVATE = -4;

    String m_progId;

    /** Dispatch ids in order of first use: the id is the index. */
    List<String> m_names = new ArrayList<String>();

    Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

    public OleControlSite(Composite frame, int style, String progId)
    {
        super(frame, style);
        m_progId = progId;
        setLayout(new FillLayout());
        Label label = new Label(this, SWT.CENTER | SWT.WRAP);
        label.setText("ActiveX control " + progId + " (no OLE on this platform)");
        // A real control posts window messages all the time, which keep the event loop of its
        // thread turning (ACTIVEXElement's loop sleeps until the next event and is never woken
        // otherwise): a tick every 100 ms stands in for them while the site lives.
        final Runnable tick = new Runnable()
        {
            public void run()
            {
                if (!isDisposed())
                    getDisplay().timerExec(100, this);
            }
        };
        getDisplay().timerExec(100, tick);
    }

    /**
     * Activates the site; without OLE that means showing it and, for UI activation, focusing it.
     * Returns 0 (S_OK).
     */
    public int doVerb(int verb)
    {
        setVisible(true);
        if (verb == OLEIVERB_UIACTIVATE)
            setFocus();
        return 0;
    }

    /** Dispatch id of the name, a new one for a name not seen before. */
    synchronized int findDispId(String name)
    {
        int index = m_names.indexOf(name);
        if (index < 0)
        {
            m_names.add(name);
            index = m_names.size() - 1;
        }
        return index;
    }

    synchronized Variant readProperty(int dispId)
    {
        return m_properties.get(dispId);
    }

    synchronized void writeProperty(int dispId, Variant value)
    {
        m_properties.put(dispId, value);
    }
}
