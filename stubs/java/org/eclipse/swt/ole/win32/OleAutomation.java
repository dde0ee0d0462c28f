/*
 * Stand-in for org.eclipse.swt.ole.win32.OleAutomation (Windows-only OLE part of SWT, absent from
 * the Linux SWT jars). Only the members ACTIVEXElement calls. Without OLE the automation object
 * works on the property table of its control site; methods cannot run, so invoke answers null as
 * the real class does for a failed call.
 */
package org.eclipse.swt.ole.win32;

public class OleAutomation
{
    OleControlSite m_site;

    public OleAutomation(OleControlSite site)
    {
        m_site = site;
    }

    /** One dispatch id per name; null after dispose, as for an unknown object. */
    public int[] getIDsOfNames(String[] names)
    {
        if (m_site == null)
            return null;
        int[] result = new int[names.length];
        for (int i = 0; i < names.length; i++)
            result[i] = m_site.findDispId(names[i]);
        return result;
    }

    public Variant getProperty(int dispIdMember)
    {
        if (m_site == null)
            return null;
        return m_site.readProperty(dispIdMember);
    }

    public boolean setProperty(int dispIdMember, Variant value)
    {
        if (m_site == null)
            return false;
        m_site.writeProperty(dispIdMember, value);
        return true;
    }

    /** No control runs behind the site, so the call fails and gives null. */
    public Variant invoke(int dispIdMember, Variant[] rgvarg)
    {
        return null;
    }

    public void dispose()
    {
        m_site = null;
    }
}
