/*
 * File chooser filter that shows all directories and those files whose lowercased extension is in
 * a set built from a CSV string. A null CSV leaves the set null, which hides every file and
 * describes the filter as "*".
 */
package org.daltenia.client.controls.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

import org.daltenia.client.util.valuemgmt.ValueManager;

public class FileFilterByExtension
    extends FileFilter
{
    Set<String>  m_extensions     = null;
    String       m_extensionsCSV  = null;

    public FileFilterByExtension(String i_extensionsCSV)
    {
        m_extensionsCSV = i_extensionsCSV;
        if (i_extensionsCSV != null)
        {
            String[] extensions = ValueManager.decodeCSV(i_extensionsCSV);
            m_extensions = new HashSet<String>();
            for (String extension : extensions)
            {
                m_extensions.add(ValueManager.toLowerCaseId(extension));
            }
        }
        else
        {
            m_extensions = null;
        }
    }

    @Override
    public boolean accept(File i_f)
    {
        if (i_f.isDirectory())
            return true;

        if (m_extensions != null)
        {
            String extension = "";
            // The extension is the text after the last dot, so "a.tar.gz" gives "gz". A name
            // without a dot gives "", which matches only if the set holds it.
            int index = i_f.getName().lastIndexOf('.');
            if (index >= 0)
            {
                extension = i_f.getName().substring(index + 1);
                extension = ValueManager.toLowerCaseId(extension);
            }

            if (m_extensions.contains(extension))
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    @Override
    public String getDescription()
    {
        if (m_extensions == null)
            return "*";
        // Built from the raw CSV, not from the lowercased set: "txt;csv" becomes "*.txt, *.csv".
        String result = "*." + m_extensionsCSV;
        result = result.replace(";", ", *.");
        return result;
    }
}
