package org.daltenia.client.util.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.RenderCommentManager;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * File name helpers: the placeholders "${temp}" (client temp directory) and "${local}" (local
 * directory of the client configuration), the last directories used for up- and download, and
 * the client's temporary files.
 */
public class FileUtil
{
    /** Directory (with trailing '/') of the last download. */
    public static String s_lastDirectoryWSDownload = "";

    /** Directory (with trailing '/') of the last upload. */
    public static String s_lastDirectoryWSUpload = "";

    /** Full name of the last uploaded file. */
    public static String s_lastFileNameUpload = "";

    /**
     * Sub directory of the temp directory holding the client's temporary files (the code writes
     * them to "${temp}/eclnttemp/...", e.g. PDF files opened for viewing).
     */
    static final String TEMPFILES_DIRECTORY = "eclnttemp";

    /**
     * The system temp directory, with '/' as separator and without trailing '/'.
     */
    public static String getClientTempDirectory()
    {
        String result = System.getProperty("java.io.tmpdir").replace('\\', '/');
        while (result.length() > 1 && result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Replaces "${temp}"/"{temp}" by the client temp directory and "${local}"/"{local}" by the
     * local directory (if one is configured); '\' becomes '/'.
     */
    public static String updateTempLocalFileName(String i_fileName)
    {
        if (i_fileName == null)
            return null;
        String result = i_fileName.replace('\\', '/');
        String temp = getClientTempDirectory();
        result = result.replace("${temp}", temp).replace("{temp}", temp);
        String local = LocalClientConfiguration.getLocalDirectory();
        if (local != null)
        {
            local = local.replace('\\', '/');
            if (local.endsWith("/"))
                local = local.substring(0, local.length() - 1);
            result = result.replace("${local}", local).replace("{local}", local);
        }
        return result;
    }

    public static void passLastTouchedFileNameDownload(String i_fileName)
    {
        String dir = findDirectory(i_fileName);
        if (dir != null)
            s_lastDirectoryWSDownload = dir;
    }

    public static void passLastTouchedFileNameUpload(String i_fileName)
    {
        if (i_fileName == null)
            return;
        s_lastFileNameUpload = i_fileName;
        String dir = findDirectory(i_fileName);
        if (dir != null)
            s_lastDirectoryWSUpload = dir;
    }

    private static String findDirectory(String i_fileName)
    {
        if (i_fileName == null)
            return null;
        File parent = new File(i_fileName).getAbsoluteFile().getParentFile();
        if (parent == null)
            return null;
        return parent.getAbsolutePath().replace('\\', '/') + "/";
    }

    /**
     * Keeps the files whose extension (case insensitive) is in the list of extensions (CSV text or
     * collection of texts; null: all files pass). When files are left out, the user is told at
     * the component.
     */
    public static File[] filterFilesDueToExtensions(File[] i_files, Object i_extensions, JComponent i_component)
    {
        if (i_files == null || i_extensions == null)
            return i_files;
        Set<String> extensions = new HashSet<String>();
        if (i_extensions instanceof Collection)
        {
            for (Object o : (Collection<?>) i_extensions)
                extensions.add(ValueManager.toLowerCaseId(String.valueOf(o).trim()));
        }
        else
        {
            for (String s : ValueManager.decodeCSV(i_extensions.toString()))
                extensions.add(ValueManager.toLowerCaseId(s.trim()));
        }
        List<File> result = new ArrayList<File>();
        StringBuilder rejected = new StringBuilder();
        for (File f : i_files)
        {
            String ext = ValueManager.toLowerCaseId(ValueManager.getFileExtension(f.getName()));
            if (extensions.contains(ext))
            {
                result.add(f);
            }
            else
            {
                if (rejected.length() > 0)
                    rejected.append(", ");
                rejected.append(f.getName());
            }
        }
        if (rejected.length() > 0)
        {
            String text = ClientLiterals.getLit("upload_extensionnotallowed", rejected.toString(), i_extensions.toString());
            CLog.L.log(CLog.LL_INF, text);
            if (i_component != null)
            {
                RenderCommentManager.renderComment(i_component, text);
            }
        }
        return result.toArray(new File[result.size()]);
    }

    /**
     * Deletes the client's temporary files (directory "${temp}/eclnttemp"); files still in use
     * stay.
     */
    public static void removeTempFiles()
    {
        File dir = new File(getClientTempDirectory() + "/" + TEMPFILES_DIRECTORY);
        try
        {
            deleteRecursively(dir);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Temporary files could not be removed: " + dir, t);
        }
    }

    private static void deleteRecursively(File i_file)
    {
        if (!i_file.exists())
            return;
        File[] children = i_file.listFiles();
        if (children != null)
        {
            for (File child : children)
                deleteRecursively(child);
        }
        if (!i_file.delete())
        {
            CLog.L.log(CLog.LL_INF, "Could not delete temporary file: " + i_file);
        }
    }
}
