/*
 * Stand-in for org.eclipse.swt.ole.win32.Variant (Windows-only OLE part of SWT, absent from the
 * Linux SWT jars). Only the members ACTIVEXElement calls. toString gives "VT_TYPE{value}" as the
 * real class does, which ACTIVEXElement strips for booleans.
 */
package org.eclipse.swt.ole.win32;

public class Variant
{
    String m_type;

    Object m_value;

    public Variant(int val)
    {
        m_type = "VT_I4";
        m_value = Integer.valueOf(val);
    }

    public Variant(long val)
    {
        m_type = "VT_I8";
        m_value = Long.valueOf(val);
    }

    public Variant(boolean val)
    {
        m_type = "VT_BOOL";
        m_value = Boolean.valueOf(val);
    }

    public Variant(float val)
    {
        m_type = "VT_R4";
        m_value = Float.valueOf(val);
    }

    public Variant(String string)
    {
        m_type = "VT_BSTR";
        m_value = string;
    }

    public String getString()
    {
        return m_value == null ? null : m_value.toString();
    }

    @Override
    public String toString()
    {
        return m_type + "{" + m_value + "}";
    }
}
