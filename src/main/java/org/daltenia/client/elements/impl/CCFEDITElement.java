/*
 * Hosts a CCF word-processor editor in a page column, or a gray "CCFEDIT Component" label when the
 * element id contains "g_ccpreview". The component is created on first use, from either
 * getComponent or applyComponentData. Setters store values and raise change flags, and
 * applyComponentData consumes those flags: hex data is decoded and opened in the editor, and a set
 * command trigger runs processCcfCommand. A "transfer" command makes the editor save to a local
 * file. The editor's save listener then passes the bytes, on the Swing thread, to
 * transferDataToServer, which hex-encodes them, registers them under the element id and schedules
 * a server call.
 */
package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

import org.daltenia.client.controls.impl.CCCCFEditor;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

import pintexx.framework.ccf.CCFLibrary;

public class CCFEDITElement extends PageElementColumn
{
    String m_ccfeditserver = "http://www.cloud-components.com/";

    /**
     * Hex-encoded document content, decoded with ValueManager.decodeHexString when applied.
     */
    String m_ccfdata = null;

    String m_ccfcommand = null;

    String m_ccfcommandtrigger = null;

    /**
     * Set by setCcfdata and cleared in applyComponentData, so each setter call opens the document
     * once.
     */
    boolean m_changeData = false;

    /**
     * Raised on every setCcfcommandtrigger call, even with an unchanged value, so resending the
     * same trigger runs the command again.
     */
    boolean m_changeCcfcommandtrigger = false;

    // ccfedit component: real editor or preview placeholder
    Component m_ccfedit;

    public void setCcfeditserver(String value)
    {
        m_ccfeditserver = value;
    }

    public String getCcfeditserver()
    {
        return m_ccfeditserver;
    }

    //
    // ccf controls

    public void setCcfdata(String value)
    {
        m_ccfdata = value;
        m_changeData = true;
    }

    public String getCcfdata()
    {
        return m_ccfdata;
    }

    public void setCcfcommand(String value)
    {
        m_ccfcommand = value;
    }

    public String getCcfcommand()
    {
        return m_ccfcommand;
    }

    public void setCcfcommandtrigger(String value)
    {
        m_ccfcommandtrigger = value;
        m_changeCcfcommandtrigger = true;
    }

    public String getCcfcommandtrigger()
    {
        return m_ccfcommandtrigger;
    }

    /**
     * Left empty because creation happens in createComponentLazily, which getComponent and
     * applyComponentData both call.
     */
    @Override
    public void createComponent()
    {

    }

    // lazy creation of the component
    public void createComponentLazily()
    {
        // Guards against a second editor and a second save listener being created on repeated
        // calls.
        if (m_ccfedit != null)
            return;
        //
        // real component?
        if (!getId().contains("g_ccpreview"))
        {
            m_ccfedit = new CCCCFEditor(getPage());
            ((CCCCFEditor) m_ccfedit).getWordProcessor().addSaveListener(new CCFLibrary.CCFSaveInterface()
            {
                // Called by the editor with the saved file's bytes, for example after documentSave
                // in processCcfCommand.
                public void CCFSaveData(final String fileName, final int type, final byte[] data)
                {
                    //
                    // invoked later as this is triggered inside the editor
                    CCSwingUtil.invokeLater(new Runnable() {
                        public void run()
                        {
                            //
                            // send it to the server
                            transferDataToServer(type, data);
                        }
                    });

                }
            });

        }

        //
        // preview component?
        else
        {
            m_ccfedit = new JLabel();
            ((JLabel) m_ccfedit).setText("CCFEDIT Component");
            ((JLabel) m_ccfedit).setBackground(Color.GRAY);
            ((JLabel) m_ccfedit).setOpaque(true);

        }

    }

    @Override
    public Component getComponent()
    {
        createComponentLazily();
        return m_ccfedit;
    }

    @Override
    public void applyComponentData()
    {
        try
        {
            createComponentLazily();
            // Base data is applied before the editor-specific steps below.
            super.applyComponentData();
            if (m_changeData)
            {
                m_changeData = false;
                // The flag is cleared before decoding, so data that fails to decode or open is not
                // retried on the next apply; the failure is reported and the command trigger step
                // still runs.
                try
                {
                    byte[] bytes = ValueManager.decodeHexString(m_ccfdata);
                    ((CCCCFEditor) m_ccfedit).getWordProcessor().documentOpen(bytes, 3);
                }
                catch (Throwable e)
                {
                    CLog.L.log(CLog.LL_ERR, "Problem when opening the CCF document", e);
                }
            }
            // The trigger value is only checked for null; the command itself is read from
            // m_ccfcommand.
            if (m_changeCcfcommandtrigger)
            {
                m_changeCcfcommandtrigger = false;
                if (m_ccfcommandtrigger != null)
                    processCcfCommand();
            }
        }
        catch (Throwable e)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when applying the CCFEDIT data", e);
        }
    }

    @Override
    public void destroyElement()
    {
        super.destroyElement();
        // Failures on disconnect are ignored; with the preview label the cast itself throws and is
        // ignored the same way.
        try
        {
            ((CCCCFEditor) m_ccfedit).getWordProcessor().disconnect();
        }
        catch (Throwable e)
        {

        }
        // Cleared so a later getComponent would build a fresh component.
        m_ccfedit = null;
    }

    private void processCcfCommand()
    {
        // Only a method name of "transfer" triggers an action; any other command does nothing.
        String command = ValueManager.decodeMethodName(m_ccfcommand);
        ValueManager.decodeMethodParams(m_ccfcommand);
        if ("transfer".equals(command))
        {
            String fileName = "c:\\temp\\ccfedit.rtf";
            // The local path is resolved first; saving then fires the save listener set up in
            // createComponentLazily, which leads to transferDataToServer.
            fileName = FileUtil.updateTempLocalFileName(fileName);
            ((CCCCFEditor) m_ccfedit).getWordProcessor().documentSave(fileName, 3);
        }
    }

    private void transferDataToServer(int fileType, byte[] data)
    {
        FileManager.writeFile("c:\\temp\\burk3.rtf", data, true);
        // The bytes are hex-encoded and registered as this element's dirty value before the server
        // call for "<id>.action" with "ccfedittransfer()" is scheduled.
        String dataHex = ValueManager.encodeHexString(data);
        registerDirtyInformation(getId(), dataHex);
        getPage().callServerWhenPossible(this, getId() + ".action", "ccfedittransfer()", null);
    }

}
