package org.daltenia.client.elements.impl.util;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.FileFilterByExtension;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Fetches a file from the server URL, saves it locally and then opens or prints it as the
 * element's attributes say.
 * 
 * Where the file goes: with localfilemode "darkapproved" (or "dark" and a file name inside the
 * local directory, "${local}/...") the given file name is used without asking. Otherwise, when the
 * file is to be opened or printed immediately, it goes into a temporary directory. In all other
 * cases the user chooses the file in a save dialog (the file name is the proposal).
 * 
 * After saving: openimmediately opens the file, printimmediately prints it; otherwise, when open
 * or print is supported, the user is asked. With callback the server receives
 * "downloadfinished(fileName)" ("downloadfinished(fileName,size)" with content size) as action
 * of the element.
 */
public class FileDownloader
{
    PageElement m_pageElement;

    boolean m_withcallback;

    boolean m_withcontentsize;

    String m_url;

    String m_filename;

    Page m_page;

    String m_fileextensions;

    boolean m_opensupported;

    boolean m_printsupported;

    boolean m_openimmediately;

    boolean m_printimmediately;

    String m_localfilemode;

    String m_enforceextension;

    Component m_component;

    /**
     * True from the start of the transfer until the file is saved and handed over (or failed).
     */
    volatile boolean m_active = false;

    public FileDownloader(PageElement pageElement, boolean withcallback, boolean withcontentsize, String url, String filename, Page page,
            String fileextensions, boolean opensupported, boolean printsupported, boolean openimmediately, boolean printimmediately,
            String localfilemode, String enforceextension)
    {
        m_pageElement = pageElement;
        m_withcallback = withcallback;
        m_withcontentsize = withcontentsize;
        m_url = url;
        m_filename = filename;
        m_page = page;
        m_fileextensions = fileextensions;
        m_opensupported = opensupported;
        m_printsupported = printsupported;
        m_openimmediately = openimmediately;
        m_printimmediately = printimmediately;
        m_localfilemode = localfilemode;
        m_enforceextension = enforceextension;
    }

    public boolean checkIfActive()
    {
        return m_active;
    }

    /**
     * Determines the local file (possibly asking the user), then transfers the file, in a thread
     * of its own when asynchronous. Returns at once when the user cancels the dialog.
     */
    public void start(Component component, boolean asynchronous)
    {
        m_component = component;
        if (m_url == null)
        {
            CLog.L.log(CLog.LL_WAR, "File download without URL - nothing to do");
            return;
        }
        final String fileName = determineLocalFileName();
        if (fileName == null)
        {
            CLog.L.log(CLog.LL_INF, "File download cancelled by user");
            return;
        }
        m_active = true;
        Runnable r = new Runnable()
        {
            public void run()
            {
                download(fileName);
            }
        };
        if (asynchronous)
        {
            Thread t = new Thread(r, "FileDownloader");
            t.setDaemon(true);
            t.start();
        }
        else
            r.run();
    }

    /**
     * Opens the file with the application registered on the system.
     */
    public static void openFile(File file)
    {
        CLog.L.log(CLog.LL_INF, "Opening file " + file.getAbsolutePath());
        try
        {
            Desktop.getDesktop().open(file);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not open file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private static void printFile(File file)
    {
        CLog.L.log(CLog.LL_INF, "Printing file " + file.getAbsolutePath());
        try
        {
            Desktop.getDesktop().print(file);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Could not print file " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private void download(final String fileName)
    {
        try
        {
            String url = m_page.convertWebappReferenceToURL(m_url);
            CLog.L.log(CLog.LL_INF, "Downloading " + url + " into " + fileName);
            DataTransfer dt = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
            dt.readBytesFromURL(url);
            Throwable problem = dt.getDataTransferException();
            if (problem != null)
                throw new Exception("Download from " + url + " failed: " + problem.getMessage(), problem);
            byte[] bytes = dt.getResponseBytes();
            if (bytes == null)
                bytes = new byte[0];
            FileManager.ensureDirectoryForFileExists(fileName);
            FileManager.writeFile(fileName, bytes, true);
            FileUtil.passLastTouchedFileNameDownload(fileName);
            final long size = bytes.length;
            CLog.L.log(CLog.LL_INF, "Download finished, " + size + " bytes");
            m_active = false;
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    processDownloadedFile(fileName, size);
                }
            });
        }
        catch (final Throwable t)
        {
            m_active = false;
            CLog.L.log(CLog.LL_ERR, "Problem when downloading file", t);
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    CCSwingUtil.showMessagePopup(ClientLiterals.getLit("download_error") + ": " + t.getMessage(), m_component);
                }
            });
        }
    }

    private void processDownloadedFile(String fileName, long size)
    {
        if (m_withcallback && m_pageElement != null && !m_pageElement.isDestroyed())
        {
            String[] params = m_withcontentsize ? new String[] { fileName, "" + size } : new String[] { fileName };
            m_page.callServerWhenPossible(m_pageElement, m_pageElement.getId() + ".action", ValueManager.encodeMethod("downloadfinished", params), null);
        }
        File file = new File(fileName);
        try
        {
            if (m_openimmediately)
                openFile(file);
            if (m_printimmediately)
                printFile(file);
            if (m_openimmediately || m_printimmediately)
                return;
            if (!m_opensupported && !m_printsupported)
                return;
            List<String> options = new ArrayList<String>();
            if (m_opensupported)
                options.add(ClientLiterals.getLit("download_btnopen"));
            if (m_printsupported)
                options.add(ClientLiterals.getLit("download_btnprint"));
            options.add(ClientLiterals.getLit("download_btnclose"));
            Object[] optionArray = options.toArray();
            int n = JOptionPane.showOptionDialog(m_component, ClientLiterals.getLit("download_finishedquestion").replace("$1$", fileName),
                    ClientLiterals.getLit("download_finishedtitle"), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, optionArray,
                    optionArray[0]);
            if (n < 0 || n >= optionArray.length - 1)
                return;
            if (m_opensupported && n == 0)
                openFile(file);
            else
                printFile(file);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when opening/printing downloaded file", t);
            CCSwingUtil.showMessagePopup(t.getMessage(), m_component);
        }
    }

    /**
     * Returns the absolute local file name, or null when the user cancelled.
     */
    private String determineLocalFileName()
    {
        String fileName = null;
        boolean isLocalFileName = false;
        if (m_filename != null)
        {
            fileName = ValueManager.encodeIntoValidFileName(m_filename, false);
            isLocalFileName = LocalClientConfiguration.getLocalDirectory() != null
                    && (fileName.startsWith("${local}/") || fileName.startsWith("{local}/"));
            fileName = FileUtil.updateTempLocalFileName(fileName);
        }
        boolean autoFileFunctions = LocalClientConfiguration.getSuppressAutoFileFunctions() == false;
        // no dialog: approved by the server, or inside the local directory
        if (fileName != null && autoFileFunctions
                && ("darkapproved".equals(m_localfilemode) || ("dark".equals(m_localfilemode) && isLocalFileName)))
            return enforceExtension(new File(fileName).getAbsolutePath());
        // no dialog: file is only needed for opening/printing
        if (m_openimmediately || m_printimmediately)
        {
            String tempName = "${temp}/eclnttemp/download/" + System.currentTimeMillis() + "/" + findShortFileName();
            return enforceExtension(FileUtil.updateTempLocalFileName(tempName));
        }
        return chooseFileName(fileName);
    }

    private String chooseFileName(String proposal)
    {
        CCSwingUtil.overrideDefaultLocaleBegin();
        JFileChooser fc = new JFileChooser();
        fc.setLocale(LocalClientConfiguration.getLocaleOfLiterals());
        CCSwingUtil.overrideDefaultLocaleEnd();
        if (proposal != null && proposal.indexOf('/') >= 0)
            fc.setSelectedFile(new File(proposal));
        else
            fc.setSelectedFile(new File(FileUtil.s_lastDirectoryWSDownload + findShortFileName()));
        if (m_fileextensions != null)
            fc.setFileFilter(new FileFilterByExtension(m_fileextensions));
        while (true)
        {
            int result = fc.showSaveDialog(m_component);
            if (result != JFileChooser.APPROVE_OPTION)
                return null;
            String fileName = enforceExtension(fc.getSelectedFile().getAbsolutePath());
            if (FileManager.checkIfFileExists(fileName) == false)
                return fileName;
            Object[] options = { ClientLiterals.getLit("download_btnoverwrite"), ClientLiterals.getLit("download_btncancel") };
            int n = JOptionPane.showOptionDialog(m_component, ClientLiterals.getLit("download_overwritequestion").replace("$1$", fileName),
                    ClientLiterals.getLit("download_overwritetitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                    options[0]);
            if (n == 0)
                return fileName;
            // otherwise: choose again
        }
    }

    /**
     * Name part of the given file name, else the last segment of the URL (without query).
     */
    private String findShortFileName()
    {
        String name = m_filename;
        if (name == null || name.length() == 0)
        {
            name = m_url;
            int indexQ = name.indexOf('?');
            if (indexQ >= 0)
                name = name.substring(0, indexQ);
            int indexSemi = name.indexOf(';');
            if (indexSemi >= 0)
                name = name.substring(0, indexSemi);
        }
        name = name.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0)
            name = "download";
        return ValueManager.encodeIntoValidFileName(name, false);
    }

    /**
     * Appends ".ext" when the file name does not end with it (case insensitive).
     */
    private String enforceExtension(String fileName)
    {
        if (m_enforceextension == null || m_enforceextension.length() == 0)
            return fileName;
        String ext = m_enforceextension.startsWith(".") ? m_enforceextension : "." + m_enforceextension;
        if (ValueManager.toLowerCaseId(fileName).endsWith(ValueManager.toLowerCaseId(ext)))
            return fileName;
        return fileName + ext;
    }
}
