package org.daltenia.client.elements.impl.util;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

import org.daltenia.client.util.log.CLog;

/**
 * The system file chooser: a JFileChooser whose UI is taken from the operating system's look
 * and feel, so that it looks like the platform dialog. The application's look and feel stays
 * unchanged. (The CC file chooser is started by FileUploader itself when fileselectiondialog is
 * "filechooser".)
 */
public class FileChooser extends JFileChooser
{
    public FileChooser()
    {
        super();
    }

    /**
     * Called by the JFileChooser constructor: the UI is built while the system look and feel is
     * set; the previous look and feel is restored right afterwards.
     */
    @Override
    public void updateUI()
    {
        LookAndFeel previous = UIManager.getLookAndFeel();
        boolean switched = false;
        try
        {
            String systemLAF = UIManager.getSystemLookAndFeelClassName();
            if (previous == null || !previous.getClass().getName().equals(systemLAF))
            {
                UIManager.setLookAndFeel(systemLAF);
                switched = true;
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "System look and feel not available for file chooser", t);
        }
        try
        {
            super.updateUI();
        }
        finally
        {
            if (switched)
            {
                try
                {
                    UIManager.setLookAndFeel(previous);
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Could not restore look and feel after file chooser creation", t);
                }
            }
        }
    }
}
