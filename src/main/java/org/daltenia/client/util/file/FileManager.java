/*
 * Wraps reading, writing, appending, deleting and listing of local files in static helpers that
 * share one error policy through handleError. With i_withException true a failure becomes an
 * Error; otherwise it is logged at info level and the method returns null or simply returns. Both
 * text writers encode UTF-8, while readTextFile decodes with a chosen or the default charset.
 * Every write goes through write, which creates missing parent directories first.
 */
package org.daltenia.client.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.util.log.CLog;

/**
 * Access to local files. Methods with a boolean i_withException throw an Error on failure when
 * it is true; otherwise they log the problem and return null / do nothing.
 */
public class FileManager
{
    public static boolean checkIfFileExists(String i_fileName)
    {
        if (i_fileName == null)
            return false;
        // isFile is false for a directory and for a missing path, so a directory name gives false.
        return new File(i_fileName).isFile();
    }

    /**
     * Creates the directories above the file, if missing.
     */
    public static void ensureDirectoryForFileExists(String i_fileName)
    {
        if (i_fileName == null)
            return;
        // Making the path absolute gives a relative name like "a.txt" the working directory as its
        // parent instead of null. The result of mkdirs is not checked, so a failure only shows up
        // when the file is opened.
        File dir = new File(i_fileName).getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
    }

    /**
     * Files (not sub directories) of the directory; an empty list if it does not exist.
     */
    public static List<File> getFilesOfDirectory(String i_directory)
    {
        List<File> result = new ArrayList<File>();
        if (i_directory == null)
            return result;
        // listFiles gives null when the path is not a directory or cannot be read, and this turns
        // into an empty list.
        File[] files = new File(i_directory).listFiles();
        if (files == null)
            return result;
        for (File f : files)
        {
            if (f.isFile())
                result.add(f);
        }
        return result;
    }

    /**
     * Deletes the file; a failure is logged.
     */
    public static void deleteFile(String i_fileName)
    {
        deleteFile(i_fileName, false);
    }

    public static void deleteFile(String i_fileName, boolean i_withException)
    {
        File f = new File(i_fileName);
        // A missing file is not an error. Only a failed delete of an existing file goes to
        // handleError, with no cause attached.
        if (!f.exists())
            return;
        if (!f.delete())
        {
            handleError("Could not delete file: " + i_fileName, null, i_withException);
        }
    }

    public static byte[] readFile(String i_fileName, boolean i_withException)
    {
        try
        {
            // Any failure, including a missing file, goes to handleError; when that does not
            // throw, null is returned.
            return Files.readAllBytes(new File(i_fileName).toPath());
        }
        catch (Throwable t)
        {
            handleError("Could not read file: " + i_fileName, t, i_withException);
            return null;
        }
    }

    public static void writeFile(String i_fileName, byte[] i_content, boolean i_withException)
    {
        // Null content writes an empty file, and because append is false this truncates an
        // existing one.
        write(i_fileName, i_content == null ? new byte[0] : i_content, false, i_withException);
    }

    public static String readUTF8File(String i_fileName, boolean i_withException)
    {
        return readTextFile(i_fileName, StandardCharsets.UTF_8.name(), i_withException);
    }

    /**
     * @param i_encoding name of the character set (String or Charset); null: the platform
     *            default
     */
    public static String readTextFile(String i_fileName, Object i_encoding, boolean i_withException)
    {
        byte[] bytes = readFile(i_fileName, i_withException);
        if (bytes == null)
            return null;
        // The encoding may be a Charset or anything whose toString names one. Charset.forName runs
        // outside any catch, so an unknown name throws whatever i_withException is.
        Charset cs = Charset.defaultCharset();
        if (i_encoding instanceof Charset)
            cs = (Charset) i_encoding;
        else if (i_encoding != null)
            cs = Charset.forName(i_encoding.toString());
        return new String(bytes, cs);
    }

    public static void writeUTF8File(String i_fileName, String i_content, boolean i_withException)
    {
        write(i_fileName, (i_content == null ? "" : i_content).getBytes(StandardCharsets.UTF_8), false, i_withException);
    }

    /**
     * Appends the text as one line (a line break is added).
     */
    public static void appendUTF8ToFile(String i_fileName, String i_content, boolean i_withException)
    {
        // Only "\n" is added, whatever the platform line separator is.
        write(i_fileName, ((i_content == null ? "" : i_content) + "\n").getBytes(StandardCharsets.UTF_8), true, i_withException);
    }

    private static void write(String i_fileName, byte[] i_bytes, boolean i_append, boolean i_withException)
    {
        OutputStream os = null;
        try
        {
            // Parent directories are created first, since FileOutputStream fails when they are
            // missing.
            ensureDirectoryForFileExists(i_fileName);
            os = new FileOutputStream(i_fileName, i_append);
            os.write(i_bytes);
        }
        catch (Throwable t)
        {
            handleError("Could not write file: " + i_fileName, t, i_withException);
        }
        finally
        {
            try
            {
                if (os != null)
                    os.close();
            }
            catch (Throwable t)
            {
                // A close failure follows the same policy, so with i_withException it is thrown as
                // well.
                handleError("Could not close file: " + i_fileName, t, i_withException);
            }
        }
    }

    private static void handleError(String i_text, Throwable i_t, boolean i_withException)
    {
        if (i_withException)
        {
            // The cause may be null, as with a failed delete.
            throw new Error(i_text, i_t);
        }
        CLog.L.log(CLog.LL_INF, i_text + (i_t != null ? " (" + i_t + ")" : ""));
    }
}
