package org.daltenia.client.elements.impl;

import java.io.File;

import javax.swing.JFileChooser;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.FileFilterByExtension;
import org.daltenia.client.elements.impl.util.FileUtil;

/**
 * Field with an icon: clicking the icon (or F4, Ctrl+Space, the hotkey) opens a file chooser; the
 * chosen file's absolute path becomes the field's text and is reported like a typed change.
 * Subclasses (FILEUPLOAD) replace triggerServer by their own action.
 */
public class FILECHOOSERElement extends FIELDElement
{
    String m_fileextensions;

    public void setFileextensions(String value)
    {
        m_fileextensions = value;
    }

    public String getFileextensions()
    {
        return m_fileextensions;
    }

    class MyComboFieldListener implements FieldWithIcon.IComboFieldListener
    {
        public void reactOnComboRequest()
        {
            // deferred, so the mouse/key event is finished before a modal dialog opens
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    triggerServer();
                }
            });
        }
    }

    @Override
    protected void createFieldComponent()
    {
        m_field = new FieldWithIcon(getPage(), FieldWithIcon.FIELDTYPE_FIELD, this);
        ((FieldWithIcon) m_field).setComboFieldListener(new MyComboFieldListener());
    }

    /**
     * Opens the file chooser, proposing the current text (or the last chosen directory).
     */
    @Override
    protected void triggerServer()
    {
        if (!getEnabledBoolean())
            return;
        CCSwingUtil.overrideDefaultLocaleBegin();
        JFileChooser fc = new JFileChooser();
        fc.setLocale(LocalClientConfiguration.getLocaleOfLiterals());
        CCSwingUtil.overrideDefaultLocaleEnd();
        String current = ((FieldWithIcon) m_field).getText();
        if (current != null && current.trim().length() > 0)
            fc.setSelectedFile(new File(current.trim()));
        else if (FileUtil.s_lastDirectoryWS.length() > 0)
            fc.setCurrentDirectory(new File(FileUtil.s_lastDirectoryWS));
        if (m_fileextensions != null)
            fc.setFileFilter(new FileFilterByExtension(m_fileextensions));
        if (fc.showOpenDialog(m_field) != JFileChooser.APPROVE_OPTION)
            return;
        File file = fc.getSelectedFile();
        if (file.getParentFile() != null)
            FileUtil.s_lastDirectoryWS = file.getParentFile().getAbsolutePath();
        ((FieldWithIcon) m_field).setText(file.getAbsolutePath());
        processChangeByUser(false);
    }

    @Override
    protected Runnable createHotkeyCallBack()
    {
        return new Runnable()
        {
            public void run()
            {
                triggerServer();
            }
        };
    }
}
