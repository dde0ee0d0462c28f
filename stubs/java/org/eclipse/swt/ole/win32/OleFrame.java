/*
 * Stand-in for org.eclipse.swt.ole.win32.OleFrame (Windows-only OLE part of SWT, absent from the
 * Linux SWT jars). Only the members ACTIVEXElement calls. There is no OLE on Linux: the frame is a
 * plain SWT composite that hosts the control site.
 */
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class OleFrame extends Composite
{
    public OleFrame(Composite parent, int style)
    {
        super(parent, style);
        setLayout(new FillLayout());
    }
}
