/*
 * Wraps a CCFileExplorer as a page column element whose selection limits come from page
 * attributes. createComponent(Map) reads the start directory, extensions and size and count
 * limits, then builds the explorer. The no-argument createComponent throws, so creation must use
 * the map form. The excluded-file-name list is not passed at construction: its setter marks a
 * pending change, and applyComponentData pushes it to the explorer and clears the mark.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.util.Map;

import org.daltenia.client.controls.impl.filechooser.CCFileExplorer;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CLIENTFILEEXPLORERElement extends PageElementColumn {

    CCFileExplorer m_explorer;
    
    /**
     * The limits start at 0, which is also the fallback each setter passes to ValueManager.
     */
    long m_maxfilesize = 0;
    public void setMaxfilesize(String value) { m_maxfilesize = ValueManager.decodeLong(value,  0l); };

    public String getMaxfilesize() { return ""+ m_maxfilesize; };

    long m_maxsinglefilesize = 0;
    public void setMaxsinglefilesize(String value) { m_maxsinglefilesize = ValueManager.decodeLong(value,  0l); };
    public String getMaxsinglefilesize() { return ""+ m_maxsinglefilesize; };


    int m_maxnumberoffiles = 0;
    String m_filenamesexcludedfromselection;
    /**
     * Set by the setter and cleared in applyComponentData, so the explorer receives each new value
     * once.
     */
    boolean m_changeFilenamesexcludedfromselection;

    String m_fileextensions;
    String m_startdirectory;

    public void setMaxnumberoffiles(String value) { m_maxnumberoffiles = ValueManager.decodeInt(value,  0); };
    public String getMaxnumberoffiles() { return ""+ m_maxnumberoffiles; };

    public void setFilenamesexcludedfromselection(String value) { this.m_filenamesexcludedfromselection = value; this.m_changeFilenamesexcludedfromselection = true;};

    public String getFilenamesexcludedfromselection() { return this.m_filenamesexcludedfromselection; };


    public void setFileextensions(String value) { this.m_fileextensions = value; };

    public String getFileextensions() { return this.m_fileextensions; };


    public void setStartdirectory(String value) { this.m_startdirectory = value; };

    public String getStartdirectory() { return this.m_startdirectory; };


    public void createComponent(Map<String,String>attributes) {

        // The setters run before construction because the CCFileExplorer constructor takes these
        // values; a missing attribute reaches its setter as null from the map.
        setStartdirectory(attributes.get("startdirectory"));
        setFileextensions(attributes.get("fileextensions"));

        setMaxnumberoffiles(attributes.get("maxnumberoffiles"));
        setMaxfilesize(attributes.get("maxfilesize"));
        setMaxsinglefilesize(attributes.get("maxsinglefilesize"));
        
        
        m_explorer = new CCFileExplorer(m_startdirectory, m_fileextensions, m_maxnumberoffiles, m_maxfilesize, m_maxsinglefilesize, null);

        
    }

    public void createComponent() {
        throw new Error("Never called!");
    }


    public Component getComponent() {
        return m_explorer;
    }


    public void applyComponentData() {
        super.applyComponentData();

        // Uses m_explorer, so this must run after createComponent(Map).
        if (m_changeFilenamesexcludedfromselection)
        {
            m_changeFilenamesexcludedfromselection = false;
            m_explorer.setFilenamesExcludedFromSelection(m_filenamesexcludedfromselection);
        }
    }


}
