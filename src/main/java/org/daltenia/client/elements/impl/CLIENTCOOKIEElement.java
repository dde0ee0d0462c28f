/*
 * Persists a named string in a UTF-8 file under "${temp}/daltenia/cookies" and reports the stored
 * content back to the server. A changed value is written during applyComponentData. The file is
 * read and registered as dirty information on a set reread trigger, on each callServer
 * notification, and once after creation with a delay. buildCookieFileName resolves the path,
 * creates the parent directory and rejects names that resolve outside the cookie directory.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CLIENTCOOKIEElement extends PageElement
{
    String m_name;

    String m_value;

    boolean m_changeValue = false;

    String m_triggerreread;

    boolean m_changeTriggerreread = false;

    public void setName(String value)
    {
        m_name = value;
    }

    public String getName()
    {
        return m_name;
    }

    public void setValue(String value)
    {
        // An equal value leaves the change flag untouched, so the file is not rewritten.
        if (ValueManager.checkIfStringsAreEqual(value, m_value))
            return;
        m_value = value;
        m_changeValue = true;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setTriggerreread(String value)
    {
        m_triggerreread = value;
        m_changeTriggerreread = true;
    }

    public String getTriggerreread()
    {
        return m_triggerreread;
    }

    @Override
    public void createComponent()
    {
        //
        // for reaction on callServer triggered session communication
        getPage().addNotifiedByCallServerElements(this);
    }

    @Override
    public Component getComponent()
    {
        return null;
    }

    @Override
    public void invalidateLayoutSizeBuffer()
    {
    }

    @Override
    public void applyComponentData()
    {
        super.applyComponentData();
        //
        // save the current cookie
        if (m_changeValue)
        {
            m_changeValue = false;
            saveCookie();
        }

        //
        // send the current cookie content to the server
        if (m_changeTriggerreread)
        {
            m_changeTriggerreread = false;
            if (m_triggerreread != null)
                sendCookie();
        }
    }

    public boolean notifyCallServer()
    {
        // Runs on each callServer notification registered in createComponent, so the server
        // receives the current file content with that communication.
        sendCookie();
        return true;
    }

    public void updateComponentAfterCreation()
    {
        super.updateComponentAfterCreation();
        //
        // read cookie a little later
        CCSwingUtil.invokeMuchLater(new Runnable() {
            public void run()
            {
                sendCookie();
            }
        });
    }
    
    //
    // HELPER
    //

    protected void sendCookie()
    {
        try
        {
            String s = readCookie();
            // A failed or unnamed read registers null as the value.
            registerDirtyInformation(getId(), s);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Error occurred when reading/sending cookie", t);
        }
    }

    protected void saveCookie()
    {
        try
        {
            // Without a name nothing is written; a null value also leaves any existing file
            // unchanged.
            if (m_name == null)
                return;
            if (m_value != null)
            {
                String fileName = buildCookieFileName();
                CLog.L.log(CLog.LL_INF, "Cookie is saved: " + fileName);
                FileManager.writeUTF8File(fileName, m_value, true);
            }
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_INF, "Could not write cookie " + m_name, t);
        }

    }

    protected String readCookie()
    {
        if (m_name == null)
            return null;
        try
        {
            String fileName = buildCookieFileName();
            CLog.L.log(CLog.LL_INF, "Cookie is read: " + fileName);
            String value = FileManager.readUTF8File(fileName, true);
            return value;
        }
        catch (Throwable t)
        {
            // Any failure, including a rejected name from buildCookieFileName, reads as no cookie.
            return null;
        }
    }

    protected String buildCookieFileName()
    {
        String cookieDirectory = FileUtil.updateTempLocalFileName("${temp}/daltenia/cookies");
        String result = FileUtil.updateTempLocalFileName("${temp}/daltenia/cookies/" + m_name);
        // Example: the name "../x" resolves to ${temp}/daltenia/x, whose canonical path lies
        // outside the cookie directory, so it is rejected. The name "a/b" stays inside and is
        // accepted.
        if (!isInsideDirectory(cookieDirectory, result))
            throw new IllegalArgumentException("Cookie name is not valid: " + m_name);
        //
        // ensure existance of parent directory of cookie
        FileManager.ensureDirectoryForFileExists(result);
        return result;
    }

    private static boolean isInsideDirectory(String directory, String fileName)
    {
        try
        {
            String dir = new File(directory).getCanonicalPath();
            String file = new File(fileName).getCanonicalPath();
            // Appending the separator rejects sibling paths such as ".../cookies2" and the cookie
            // directory itself.
            return file.startsWith(dir + File.separator);
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as outside, so the caller throws.
            return false;
        }
    }
}
