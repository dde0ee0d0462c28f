package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * This PageElement reads a file from one of the file system roots (e.g. a USB stick) and uploads its content to the
 * server.
 * <p>
 * The upload is started in a separate thread each time the trigger attribute is changed to a non-null value.
 * <p>
 * The file is identified by the following attributes:
 * <ul>
 * <li>filenameinroot: This is the path and name of the file (excluding the root folder)
 * <li>rootstoexclude: List of roots that shall be excluded in search
 * <li>rootstoprefer: List of roots that shall be preferred to search for
 * </ul>
 * 
 * 
 */
public class CLIENTUSBFILEREADERElement extends PageElement
{
    String  m_filenameinroot;
    String  m_rootstoexclude;
    String  m_rootstoprefer;
    String  m_trigger;

    class ProcessingThread extends Thread
    {
        public void run() {
            executeUpload();
        }
    }

    boolean m_changeTrigger = false;

    public CLIENTUSBFILEREADERElement() {
    }

    public void setFilenameinroot(String value) {
        m_filenameinroot = value;
    }

    public String getFilenameinroot() {
        return m_filenameinroot;
    }

    public void setRootstoexclude(String value) {
        m_rootstoexclude = value;
    }

    public String getRootstoexclude() {
        return m_rootstoexclude;
    }

    public void setRootstoprefer(String value) {
        m_rootstoprefer = value;
    }

    public String getRootstoprefer() {
        return m_rootstoprefer;
    }

    public void setTrigger(String value) {
        m_trigger = value;
        m_changeTrigger = true;
    }

    public String getTrigger() {
        return m_trigger;
    }

    @Override
    public void createComponent() {
    }

    @Override
    public Component getComponent() {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer() {
    }

    @Override
    public void applyComponentData() {
        super.applyComponentData();

        if (m_changeTrigger) {
            m_changeTrigger = false;
            if (m_trigger != null && m_filenameinroot != null) {
                ProcessingThread pt = new ProcessingThread();
                pt.start();
            }
        }

    }

    private synchronized void executeUpload() {
        // nothing to read without a file name
        if (m_filenameinroot == null)
            return;

        // creating set of roots to exclude
        Set<String> fileRootsToExclude = new HashSet();
        if (m_rootstoexclude != null) {
            String[] roots = ValueManager.decodeCSV(m_rootstoexclude);
            for (String root : roots) {
                fileRootsToExclude.add(ValueManager.toUpperCaseId(root));
            }
        }

        // creating list of roots to prefer
        List<String> fileRootsToPrefer = new ArrayList();
        if (m_rootstoprefer != null) {
            String[] roots = ValueManager.decodeCSV(m_rootstoprefer);
            for (String root : roots) {
                fileRootsToPrefer.add(root);
            }
        }

        // get root names as list
        List<String> fileRoots = new ArrayList();
        for (File fRoot : File.listRoots()) {
            fileRoots.add(fRoot.getAbsolutePath());
        }

        // starting with roots to prefer
        for (String root : fileRootsToPrefer) {
            if (fileRoots.contains(root)) {
                String fileName = root + m_filenameinroot;
                fileName = ValueManager.encodeIntoValidFileName(fileName, false);
                boolean success = uploadFile(fileName);
                if (success)
                    return;
            }
        }

        // prefered ones have not helped... scanning the whole list of retrieved roots
        for (String root : fileRoots) {
            // root to exclude must be ignored 
            if (fileRootsToExclude.contains(ValueManager.toUpperCaseId(root)))
                continue;
            // roots to prefer were already tried
            if (fileRootsToPrefer.contains(root))
                continue;
            String fileName = root + m_filenameinroot;
            fileName = ValueManager.encodeIntoValidFileName(fileName, false);
            boolean success = uploadFile(fileName);
            if (success)
                return;
        }

        // file not found at all, returning back failing method
        CCSwingUtil.invokeLater(new Runnable() {
            @Override
            public void run() {
                getPage().callServerWhenPossible(
                        m_this,
                        getId() + ".action",
                        "clientusbfilereader(false,no content,no file)",
                        null);

            }
        });

    }

    private boolean uploadFile(String fileName) {
        try {
            if (!FileManager.checkIfFileExists(fileName))
                return false;
            byte[] content = FileManager.readFile(fileName, true);
            final String contentHex = ValueManager.encodeHexString(content);
            CCSwingUtil.invokeLater(new Runnable() {
                @Override
                public void run() {
                    getPage().callServerWhenPossible(
                            m_this,
                            getId() + ".action",
                            "clientusbfilereader(true," + contentHex + "," + fileName + ")",
                            null);

                }
            });
            return true;
        } catch (Throwable t) {
            CLog.L.log(CLog.LL_INF, "Problem when reading file " + fileName, t);
            return false;
        }
    }
}
