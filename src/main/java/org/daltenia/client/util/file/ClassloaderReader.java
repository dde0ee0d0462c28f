/*
 * Loads a class path resource completely into a byte array. readFile normalizes the path, opens
 * the resource through openStream, copies it in 8 KB chunks and closes the stream in finally. The
 * caller chooses whether a failure throws an Error or gives null.
 */
package org.daltenia.client.util.file;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.daltenia.client.util.log.CLog;

/**
 * Reads resources from the class path, e.g. "org/daltenia/client/resources/beep.wav". A leading
 * "/classpath:" or "/" is ignored.
 */
public class ClassloaderReader
{
    /**
     * @param i_withException true: a missing or unreadable resource throws an Error; false: it is
     *            logged and null is returned
     */
    public byte[] readFile(String i_path, boolean i_withException)
    {
        String path = normalizePath(i_path);
        InputStream is = null;
        try
        {
            is = openStream(path);
            if (is == null)
            {
                // A missing resource is turned into an exception here, so it takes the same
                // Error-or-null route as a read failure.
                throw new Exception("Resource not found in class path: " + path);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the stream, and it cannot return 0 with a non-empty
            // buffer, so the loop stops only at the end.
            while ((len = is.read(buffer)) > 0)
            {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        }
        catch (Throwable t)
        {
            if (i_withException)
            {
                throw new Error("Could not read from class path: " + path, t);
            }
            CLog.L.log(CLog.LL_INF, "Could not read from class path: " + path);
            return null;
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (Throwable t)
            {
            }
        }
    }

    static String normalizePath(String i_path)
    {
        // The "/classpath:" prefix is removed once, then every leading slash, because class loader
        // resource names have no leading slash: "/classpath:/org/x/beep.wav" becomes
        // "org/x/beep.wav". Null gives "".
        String path = i_path == null ? "" : i_path;
        if (path.startsWith("/classpath:"))
            path = path.substring("/classpath:".length());
        while (path.startsWith("/"))
            path = path.substring(1);
        return path;
    }

    static InputStream openStream(String i_path)
    {
        InputStream result = null;
        // The thread's context class loader is tried first, then the loader of this class when the
        // context loader is null or has no such resource.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null)
            result = cl.getResourceAsStream(i_path);
        if (result == null)
            result = ClassloaderReader.class.getClassLoader().getResourceAsStream(i_path);
        return result;
    }
}
