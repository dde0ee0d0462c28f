/*
 * Lets the user choose files, or takes a preset local file, checks them against count and size
 * limits, and sends them to the server. A synchronous upload puts the contents into an
 * "upload(...)" server command. An asynchronous upload runs UploadThread, which writes file names
 * and hex-encoded contents as numbered parameters over HTTP. start resolves the proposed file name
 * and opens a selection dialog, startUploadFiles validates the files and picks the path, and
 * startUploadAsynchronous builds the optional progress dialog and starts the worker. The worker
 * posts progress to the dialog on the Swing thread, notifies the page element, archives or deletes
 * the files, then closes the dialog. The dialog and worker fields are shared between the Swing
 * thread and the worker and are cleared by closeUploadInfoDialog.
 */
package org.daltenia.client.elements.impl.util;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.UploadInfoDialog;
import org.daltenia.client.controls.impl.filechooser.CCFileChooserStarter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultWindowListener;
import org.daltenia.client.controls.util.FileFilterByExtension;
import org.daltenia.client.controls.util.PopupPositioner;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ImageShrinker;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class FileUploader
{

    /**
     * Progress dialog of the current asynchronous upload. It is null for dark uploads and after
     * closeUploadInfoDialog. Each runnable that touches it checks for null on the Swing thread,
     * because the dialog can be closed while the worker is still posting updates.
     */
    UploadInfoDialog m_uid;

    Page m_page;

    PageElement m_pageElement;

    String m_url;

    /**
     * Worker of the running asynchronous upload. abortUpload stops it and closeUploadInfoDialog
     * drops the reference.
     */
    UploadThread m_uploadWorker;

    /**
     * Owner window for the progress dialog, the message dialogs and the error popups. It is taken
     * from the page element in the constructor.
     */
    Window m_baseWindow;

    /**
     * Only the value "modal" makes the upload info dialog application modal. Any other value,
     * including null, keeps it modeless.
     */
    String m_infopouptype;

    /**
     * Compared with "darkapproved" and "dark" in start, to decide whether an existing proposed
     * file is uploaded without showing a selection dialog.
     */
    String m_localfilemode;

    /**
     * Comma-separated values: width, height, quality in percent and an optional fourth value, all
     * passed to ImageShrinker. When it is non-null, files with a supported extension are shrunk
     * before sending, and progress is reported per file instead of per byte.
     */
    String m_imagereduction;

    /**
     * Only "filechooser" selects CCFileChooserStarter. Any other value, including null, uses
     * FileChooser.
     */
    String m_fileselectiondialog;
    
    /**
     * Mutable holder for a long. Anonymous callbacks can only capture effectively final locals, so
     * they update counts through this object.
     */
    class FinalCounter
    {
        long counter = 0;
    }

    /**
     * Shows a failure from the worker as a detailed error message in the upload dialog. It is
     * queued with CCSwingUtil.invokeLater, so it runs on the Swing thread.
     */
    class UidSetMessageRunnable implements Runnable
    {
        Throwable i_t;

        public UidSetMessageRunnable(Throwable t)
        {
            i_t = t;
        }

        public void run()
        {
            if (m_uid != null)
                m_uid.setMessage(ClientLiterals.getLit("errorwithdetail"), i_t.getMessage());
        }
    }

    /**
     * Progress update for the dialog, queued onto the Swing thread. A percentage of -1 means only
     * the message text is replaced.
     */
    class UidSetInfoMessageRunnable implements Runnable
    {
        String i_infoMessage;

        int i_percentage;

        public UidSetInfoMessageRunnable(String infoMessage)
        {
            i_percentage = -1;
            i_infoMessage = infoMessage;
        }

        /**
         * The percentage is counter / counterMax * 100, rounded. For example, 25,000 of 200,000
         * bytes gives 12.5, which rounds to 13. The final update passes 100 of 100 to force 100.
         */
        public UidSetInfoMessageRunnable(String infoMessage, long counter, long counterMax, boolean miniSleep)
        {
            i_percentage = -1;
            CLog.L.log(CLog.LL_INF, "Requsting update in info dialog: " + infoMessage);
            i_infoMessage = infoMessage;
            i_percentage = Math.round(((float) counter / (float) counterMax) * 100f);
        }

        public void run()
        {
            if (m_uid != null)
            {
                CLog.L.log(CLog.LL_INF, "Updating info dialog           : " + i_infoMessage);
                if (i_percentage >= 0)
                    m_uid.setInfoMessage(i_infoMessage, null, i_percentage);
                else
                    m_uid.setInfoMessage(i_infoMessage, null);
            }
        }
    }

    /**
     * Performs the actual transfer. startUploadAsynchronous either starts it as a separate thread
     * or calls run() directly on the caller's thread.
     */
    public class UploadThread extends Thread
    {
        String i_url;

        File[] i_files;

        String i_archivedirectory;

        public UploadThread(String url, File[] files, String archivedirectory)
        {
            i_url = url;
            i_files = files;
            i_archivedirectory = archivedirectory;
        }

        @Override
        public void run()
        {
            // The "$1$" in this literal is replaced by the kilobytes sent so far.
            String message = ClientLiterals.getLit("upload_message");
            try
            {
                // Totals over all files are computed first so that progress has a denominator. The
                // byte total serves byte progress and the file count serves per-file progress.
                // file.length() is the size on disk, not the size after shrinking.
                FinalCounter maxCount = new FinalCounter();
                FinalCounter fileMaxCount = new FinalCounter();
                for (File file : i_files)
                {
                    maxCount.counter += file.length();
                    fileMaxCount.counter++;
                }
                if (i_url.startsWith("embedded://"))
                {
                    int counter = 0;
                    List<String> paramNames = new ArrayList<String>();
                    List<String> paramValues = new ArrayList<String>();
                    for (File file : i_files)
                    {
                        // Backslashes become slashes, and the path is then URL-encoded so it can
                        // stand as a parameter value.
                        String fileName = file.getAbsolutePath().replace('\\', '/');
                        // The contents are read with FileManager directly, so image reduction is
                        // not applied on this path.
                        byte[] bytes = FileManager.readFile(file.getAbsolutePath(), true);
                        fileName = URLEncoder.encode(fileName, "UTF-8");
                        // Parameters are numbered from 0 in pairs: FILENAME0/CONTENT0,
                        // FILENAME1/CONTENT1 and so on. Each content value is the hex string of
                        // the file bytes.
                        paramNames.add("FILENAME" + counter);
                        paramValues.add(fileName);
                        paramNames.add("CONTENT" + counter);
                        paramValues.add(ValueManager.encodeHexString(bytes));
                        counter++;
                    }
                    DataTransfer.postEmbeddedURL(i_url, paramNames, paramValues);
                }
                else
                {
                    // send request in LAN communication to servlet
                    final Date d1 = new Date();
                    // In single-request mode all files go into one request body. The else branch
                    // opens a separate request for each file.
                    if (m_oneRequestPerFile == false)
                    {
                        // Each request carries the page's session ids. The content type is
                        // octet-stream even though the body is written as text parameters.
                        DataTransfer dt = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
                        dt.setContentType("application/octet-stream");
                        dt.openOutputStreamWriterToURL(i_url, true, new DataTransfer.ExtOutputStreamCallback()
                        {
                            public void triggerWritingContent(OutputStreamWriter writer) throws Exception
                            {
                                // counter numbers the parameters from 0, bytesCounter sums the
                                // bytes read across all files, and fileCounter gives the 1-based
                                // file number shown in progress text.
                                long counter = 0;
                                long bytesCounter = 0;
                                long fileCounter = 0;
                                for (File file : i_files)
                                {
                                    fileCounter++;
                                    String fileName = file.getAbsolutePath().replace('\\', '/');
                                    fileName = URLEncoder.encode(fileName, "UTF-8");
                                    // The "&" separator is written only before the second and
                                    // later files. The body therefore looks like
                                    // FILENAME0=...&CONTENT0=...&FILENAME1=...&CONTENT1=...
                                    if (counter > 0)
                                        writer.write("&");
                                    writer.write("FILENAME" + counter + "=" + fileName + "&CONTENT" + counter +"=");
                                    // For shrinkable files, the stream returns the reduced bytes
                                    // produced in memory when image reduction is set. Otherwise it
                                    // reads the file from disk.
                                    InputStream fis = readInputStreamForFile(file);
                                    try
                                    {
                                        // With image reduction, one per-file update is posted as
                                        // each file begins, because byte counts say little about
                                        // progress in that mode.
                                        if (m_imagereduction != null)
                                        {
                                            String s = fileCounter + ": " + file.getName();
                                            CCSwingUtil.invokeLater(new UidSetInfoMessageRunnable(s, fileCounter, fileMaxCount.counter, true));
                                        }
                                        while (true)
                                        {
                                            // Reads in chunks of at most 100 bytes and hex-encodes
                                            // each chunk straight into the writer, so file
                                            // contents are never held in full here unless
                                            // shrinking already loaded them.
                                            byte[] bytes = new byte[100];
                                            int numOfBytes = fis.read(bytes);
                                            if (numOfBytes > 0)
                                                bytesCounter += numOfBytes;
                                            // A return of -1 (end of stream) or 0 ends the loop
                                            // for this file.
                                            if (numOfBytes <= 0)
                                                break;
                                            // A short read is copied into an array of exact length
                                            // so that no leftover bytes from the 100-byte buffer
                                            // are encoded.
                                            if (numOfBytes < bytes.length)
                                            {
                                                byte[] newBytes = new byte[numOfBytes];
                                                for (int i = 0; i < numOfBytes; i++)
                                                    newBytes[i] = bytes[i];
                                                bytes = newBytes;
                                            }
                                            char[] cs = ValueManager.encodeHexString(bytes).toCharArray();
                                            writer.write(cs);
                                            // An update fires only when the running byte total
                                            // lands exactly on a multiple of 10,000. With full
                                            // 100-byte reads, that happens every 100 reads, for
                                            // example at 10,000, 20,000 and 30,000 bytes.
                                            if (bytesCounter % 10000l == 0)
                                            {
                                                boolean miniSleep = false;
                                                if (bytesCounter % 100000l == 0)
                                                    miniSleep = true;
                                                if (m_imagereduction == null)
                                                {
                                                    // For example, a total of 30,000 bytes puts "30" in
                                                    // place of $1$, followed by the current file name.
                                                    String s = message.replace("$1$", "" + (bytesCounter / 1000l)) + ", " + file.getName();
                                                    CCSwingUtil.invokeLater(new UidSetInfoMessageRunnable(s, bytesCounter, maxCount.counter, miniSleep));
                                                }
                                                else
                                                {
                                                    String s = fileCounter + ": " + file.getName();
                                                    CCSwingUtil.invokeLater(new UidSetInfoMessageRunnable(s, fileCounter, fileMaxCount.counter, miniSleep));
                                                }
                                            }
                                        }
                                    }
                                    finally
                                    {
                                        fis.close();
                                    }
                                    counter++;
                                }
                                // Closing the writer ends the single request body after the last
                                // file has been written.
                                writer.close();
                                Date d2 = new Date();
                                long diff = d2.getTime() - d1.getTime();
                            }
                        });
                    }
                    else
                    {
                        // The counters sit outside the per-file loop, so byte progress and file
                        // numbering carry on across the separate requests.
                        FinalCounter bytesCounter = new FinalCounter();
                        FinalCounter fileCounter = new FinalCounter();
                        for (File file : i_files)
                        {
                            // Copied into a final local so the anonymous callback of this
                            // iteration captures this file.
                            final File thatFile = file;
                            DataTransfer dt = new DataTransfer(null, m_page.getJSessionId(), m_page.getCcSessionCheckId());
                            dt.setContentType("application/octet-stream");
                            String thatFileName = thatFile.getName();
                            // Incremented before the request opens, so the callback's messages
                            // show the 1-based number of the file being sent.
                            fileCounter.counter++;
                            dt.openOutputStreamWriterToURL(i_url, true, new DataTransfer.ExtOutputStreamCallback()
                            {
                                public void triggerWritingContent(OutputStreamWriter writer) throws Exception
                                {
                                    // Each request holds exactly one file, so its parameters are
                                    // always FILENAME0 and CONTENT0.
                                    long counter = 0;
                                    String fileName = thatFile.getAbsolutePath().replace('\\', '/');
                                    fileName = URLEncoder.encode(fileName, "UTF-8");
                                    writer.write("FILENAME" + counter + "=" + fileName + "&CONTENT" + counter +"=");
                                    if (m_imagereduction != null)
                                    {
                                        String s = fileCounter.counter + ": " + thatFile.getName();
                                        CCSwingUtil.invokeLater(new UidSetInfoMessageRunnable(s, fileCounter.counter, fileMaxCount.counter, true));
                                    }
                                    InputStream fis = readInputStreamForFile(thatFile);
                                    try
                                    {
                                        while (true)
                                        {
                                            byte[] bytes = new byte[100];
                                            int numOfBytes = fis.read(bytes);
                                            if (numOfBytes > 0)
                                                bytesCounter.counter += numOfBytes;
                                            if (numOfBytes <= 0)
                                                break;
                                            if (numOfBytes < bytes.length)
                                            {
                                                byte[] newBytes = new byte[numOfBytes];
                                                for (int i = 0; i < numOfBytes; i++)
                                                    newBytes[i] = bytes[i];
                                                bytes = newBytes;
                                            }
                                            char[] cs = ValueManager.encodeHexString(bytes).toCharArray();
                                            writer.write(cs);
                                            if (bytesCounter.counter % 10000l == 0)
                                            {
                                                boolean miniSleep = false;
                                                if (bytesCounter.counter % 100000l == 0)
                                                    miniSleep = true;
                                                if (m_imagereduction == null)
                                                {
                                                    String s = message.replace("$1$", "" + (bytesCounter.counter / 1000l)) + ", " + thatFile.getName();
                                                    CCSwingUtil.invokeLater(new UidSetInfoMessageRunnable(s, bytesCounter.counter, maxCount.counter, miniSleep));
                                                }
                                                else
                                                {
                                                    String s = fileCounter.counter + ": " + thatFile.getName();
                                                    CCSwingUtil.invokeLater(new UidSetInfoMessageRunnable(s, fileCounter.counter, fileMaxCount.counter, miniSleep));
                                                }
                                            }
                                        }
                                    }
                                    finally
                                    {
                                        fis.close();
                                    }
                                }
                            });
                        }                        
                    }
                }
                // Forces the bar to 100 percent with an empty message once every request has been
                // written.
                CCSwingUtil.invokeLater(new UidSetInfoMessageRunnable("", 100, 100, false));
                // switchToFinished is queued only if a dialog exists. The runnable checks again
                // because the dialog may be closed before it runs.
                if (m_uid != null)
                {
                    CCSwingUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            if (m_uid != null)
                                m_uid.switchToFinished();
                        }
                    });
                }
                // Tells the element's server side that the asynchronous upload has finished,
                // unless the element was destroyed in the meantime.
                if (m_pageElement.isDestroyed() == false)
                    m_page.callServerWhenPossible(m_pageElement, m_pageElement.getId() + ".action", "uploadasynchronousfinished", null);
                // Files are archived or deleted only when the transfer raised no exception. A
                // failure jumps to the catch block and leaves them in place.
                archiveFiles(i_archivedirectory, i_files);
                // after two seconds we close the upload info popup
                try
                {
                    // Keeps the finished state visible briefly. When run() is called directly
                    // instead of through start(), this pause also blocks the caller for two
                    // seconds.
                    Thread.currentThread().sleep(2000l);
                }
                catch (Throwable t)
                {
                }
                CCSwingUtil.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        closeUploadInfoDialog();
                    }
                });
            }
            catch (final Throwable t)
            {
                // Any failure, including I/O and encoding errors, is shown in the dialog when one
                // exists. Otherwise it appears as a popup over the base window. In both cases it
                // is also logged.
                if (m_uid != null)
                    CCSwingUtil.invokeLater(new UidSetMessageRunnable(t));
                else
                    CCSwingUtil.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            CCSwingUtil.showMessagePopup("Problem occurred when transferring files to server: " + t.toString(), m_baseWindow);
                        }
                    });
                CLog.L.log(CLog.LL_ERR, "Error when uploading files", t);
            }
        }
    }

    /**
     * Handed to the upload info dialog. Triggering it stops the worker and closes the dialog.
     */
    public class AbortActionListener extends DefaultActionListener
    {

        @Override
        public void actionPerformed(ActionEvent e)
        {
            abortUpload();
        }

    }

    /**
     * pageElement must not be null, since its window is looked up right away. oneRequestPerFile
     * selects a separate HTTP request for each file.
     */
    public FileUploader(String url, Page page, PageElement pageElement, String localfilemode, String imagereduction, String fileselectiondialog,
            boolean oneRequestPerFile)
    {
        m_page = page;
        m_url = url;
        m_localfilemode = localfilemode;
        m_pageElement = pageElement;
        m_baseWindow = pageElement.findWindow();
        m_imagereduction = imagereduction;
        m_fileselectiondialog = fileselectiondialog;
        m_oneRequestPerFile = oneRequestPerFile;
    }

    /**
     * Field initializers run before the constructor body, so the value passed to the constructor
     * replaces this default.
     */
    boolean m_oneRequestPerFile = false;

    /**
     * Returns the absolute path of the first file uploaded. It returns null when the selection is
     * cancelled or startUploadFiles rejects the files.
     */
    public String start(long maxfilesize, long maxsinglefilesize, int maxnumberoffiles, boolean multiselect, boolean asynchronous,
            String fileextensions, String filename, String infopopuptype, String archivedirectory, String title)
    {
        // determine whether the proposed file is a local and existing one
        boolean isLocalFileName = false;
        boolean isFileNameExisting = false;
        m_infopouptype = infopopuptype;

        // create file selection
        String fileNameResult = null;
        String proposal = "";
        // A given name is made into a valid file name and expanded. A "${local}/" or "{local}/"
        // prefix marks it as local, but only when a local directory is configured and auto file
        // functions are not suppressed.
        if (filename != null)
        {
            filename = ValueManager.encodeIntoValidFileName(filename, false);
            String localPrefix = null;
            if (LocalClientConfiguration.getLocalDirectory() != null && LocalClientConfiguration.getSuppressAutoFileFunctions() == false
                    && (filename.startsWith("${local}/") || filename.startsWith("{local}/")))
            {
                isLocalFileName = true;
                localPrefix = filename.startsWith("${local}/") ? "${local}/" : "{local}/";
            }
            filename = FileUtil.updateTempLocalFileName(filename);
            // After expansion, the path must still lie inside the expanded local prefix directory.
            // A name that climbs out of it, such as "{local}/../x", loses its local status.
            if (isLocalFileName && !isInsideDirectory(filename, FileUtil.updateTempLocalFileName(localPrefix)))
                isLocalFileName = false;
            if (FileManager.checkIfFileExists(filename))
                isFileNameExisting = true;
            // A bare name without a slash is prefixed with the last upload directory. A name
            // containing a slash is used as it is.
            if (filename.indexOf('/') < 0)
                proposal = FileUtil.s_lastDirectoryWSUpload + filename;
            else
                proposal = filename;
        }
        else
            proposal = FileUtil.s_lastFileNameUpload;
        File[] files;
        // Skips the dialog and takes the proposal directly when the file exists and auto file
        // functions are not suppressed. This requires either the "darkapproved" mode, or the
        // "dark" mode together with a verified local name.
        if ((isFileNameExisting == true && ("darkapproved".equals(m_localfilemode) && LocalClientConfiguration.getSuppressAutoFileFunctions() == false))
                || (isFileNameExisting == true && "dark".equals(m_localfilemode) && isLocalFileName
                        && LocalClientConfiguration.getSuppressAutoFileFunctions() == false))
        {
            files = new File[1];
            files[0] = new File(proposal);
        }
        else
        {
            // A null or empty result means the user cancelled, so nothing is uploaded.
            files = openFileSelectionDialog(multiselect, proposal, fileextensions, maxfilesize, maxsinglefilesize, maxnumberoffiles, title);
            if (files == null || files.length == 0)
                return null; // selection was aborted
        }
        fileNameResult = startUploadFiles(files, maxfilesize, maxsinglefilesize, maxnumberoffiles, asynchronous, archivedirectory);
        return fileNameResult;
    }

    /**
     * Checks existence, file count and sizes. On the first violation it shows a message dialog and
     * returns null; otherwise it uploads and returns the first file's absolute path.
     */
    public String startUploadFiles(File[] files, long maxfilesize, long maxsinglefilesize, int maxnumberoffiles, boolean asynchronous,
            String archivedirectory)
    {
        String fileNameResult = null;

        // check if files are existing
        for (File file : files)
        {
            if (FileManager.checkIfFileExists(file.getAbsolutePath()) == false)
            {
                JOptionPane.showMessageDialog(m_baseWindow, ClientLiterals.getLit("upload_notexist").replace("$1$", file.getAbsolutePath()));
                return null;
            }
        }

        // now we check if the files are exceeding our limits
        // check in terms of accumulated size
        long accumSize = 0;
        long accumSingleSize = 0;
        // Files that will be shrunk are left out of both figures because their final size is not
        // known yet. accumSingleSize is the largest counted file, not a sum: files of 300 kB and
        // 500 kB give accumSize 800 kB and accumSingleSize 500 kB.
        for (File selFile : files)
        {
            // the issue is that when a file gets reduced in size we cannot know upfront. therefore, we count only when no reduction will happen, but if
            // reduction occurs it will not be taken into account
            if (m_imagereduction == null
                    || ImageShrinker.checkIfShrinkingIsSupported(ValueManager.getFileExtension(selFile.getAbsolutePath())) == false)
            {
                accumSize += selFile.length();
                if (accumSingleSize < selFile.length())
                    accumSingleSize = selFile.length();
            }
        }
        // The count limit applies only when maxnumberoffiles is above 1. A value of 0 or 1 skips
        // this check.
        if (maxnumberoffiles > 1 && files.length > maxnumberoffiles)
        {
            JOptionPane.showMessageDialog(m_baseWindow, ClientLiterals.getLit("upload_numberoffiles_exceeded1").replace("$1$", files.length + "")
                    + "\n" + ClientLiterals.getLit("upload_numberoffiles_exceeded2").replace("$1$", maxnumberoffiles + ""));
            return null;
        }
        // A limit of 0 or below disables this check. Sizes are shown divided by 1000, so 1,500,000
        // bytes appear as 1500 kB.
        if (maxfilesize > 0 && accumSize > maxfilesize)
        {
            JOptionPane.showMessageDialog(m_baseWindow, ClientLiterals.getLit("upload_exceeded1").replace("$1$",
                    (accumSize / 1000) + " " + ClientLiterals.getLit("kB"))
                    + "\n"
                    + ClientLiterals.getLit("upload_exceeded2").replace("$1$", (maxfilesize / 1000) + " " + ClientLiterals.getLit("kB")));
            return null;
        }
        if (maxsinglefilesize > 0 && accumSingleSize > maxsinglefilesize)
        {
            JOptionPane.showMessageDialog(m_baseWindow, ClientLiterals.getLit("upload_singlefile_exceeded1").replace("$1$",
                    (accumSingleSize / 1000) + " " + ClientLiterals.getLit("kB"))
                    + "\n"
                    + ClientLiterals.getLit("upload_singlefile_exceeded2").replace("$1$", (maxsinglefilesize / 1000) + " " + ClientLiterals.getLit("kB")));
            return null;
        }

        // proceed: we have a selection, so we can here actually remember it in the memory
        for (File selFile : files)
        {
            // remember only the first one as "last touched"
            FileUtil.passLastTouchedFileNameUpload(selFile.getAbsolutePath());
            // Only the first file is remembered and returned, because the loop always breaks after
            // one pass. An empty array leaves the result null.
            fileNameResult = selFile.getAbsolutePath();
            break;
        }

        // if the upload is done synchronous the file contents are sent to the server within the upload command
        if (asynchronous == false)
        {
            // Builds upload(hex0,name0,hex1,name1,...) and sends it through callServer. Commas in
            // names are replaced by "\x2C" so they cannot split the arguments.
            List<String> buffer = new ArrayList<String>();
            buffer.add("upload(");
            int counter = 0;
            for (File selFile : files)
            {
                String fileName = selFile.getAbsolutePath();
                fileName = ValueManager.encodeIntoValidFileName(fileName, false);

                // This readFile applies image shrinking when it is configured, so the hex string
                // holds the reduced bytes.
                byte[] bytes = readFile(fileName);
                CLog.L.log(CLog.LL_INF, "Upload: length of byte array " + bytes.length);
                String hexBytes = ValueManager.encodeHexString(bytes);
                // Dropping the byte array lets it be collected while the next files are read.
                bytes = null;
                CLog.L.log(CLog.LL_INF, "Upload: length of hex byte string " + hexBytes.length());

                if (counter != 0)
                    buffer.add(",");
                buffer.add(hexBytes);
                hexBytes = null;
                buffer.add(",");
                buffer.add(fileName.replace(",", "\\x2C"));
                counter++;
            }
            buffer.add(")");
            String uploadCommand = ValueManager.concatenateStrings(buffer, true);
            // Archiving happens before the server call, so the files are moved or deleted even if
            // the call later fails.
            archiveFiles(archivedirectory, files);
            m_page.callServer(m_pageElement, m_pageElement.getId() + ".action", uploadCommand);
        }
        else
        {
            // The dialog is placed near the nearest component of the element. This path always
            // starts a new thread and never runs a dark upload.
            startUploadAsynchronous(findPageElementComponent(m_pageElement), files, true, false, archivedirectory);
        }
        return fileNameResult;
    }

    /**
     * Does nothing for a null or blank directory. With "remove", it deletes each file. Otherwise
     * it copies each file to dir + stamp + "/" + name and then deletes the original. A directory
     * starting with "." is resolved against each file's parent folder. One stamp is shared, so all
     * files of one call go into the same folder. A failure is logged per file and does not stop
     * the others.
     */
    private void archiveFiles(String archivedirectory, File[] files)
    {
        if (archivedirectory == null || archivedirectory.trim().length() == 0)
            return;
        if (archivedirectory.equals("remove"))
        {
            for (File file : files)
            {
                try
                {
                    FileManager.deleteFile(file.getAbsolutePath());
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Problem when removing file", t);
                }

            }
        }
        else
        {
            long stamp = System.currentTimeMillis();
            for (File file : files)
            {
                try
                {
                    String dir = archivedirectory;
                    if (dir.startsWith("."))
                    {
                        String fileDir = file.getParentFile().getAbsolutePath();
                        dir = fileDir + "/" + archivedirectory;
                    }
                    dir = ValueManager.encodeIntoValidFileName(dir, true);
                    String archiveFileName = dir + stamp + "/" + file.getName();
                    FileManager.ensureDirectoryForFileExists(archiveFileName);
                    byte[] bs = FileManager.readFile(file.getAbsolutePath(), true);
                    FileManager.writeFile(archiveFileName, bs, true);
                    FileManager.deleteFile(file.getAbsolutePath());
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Problem when removing file", t);
                }

            }
        }
    }

    /**
     * Uploads the given files to the upload URL, optionally showing an upload info dialog.
     */
    public void startUploadAsynchronous(Component component, File[] files, boolean inNewThread, boolean darkUpload, String archivedirectory)
    {
        // determine the URL the files are uploaded to
        String uploadUrl = m_url;
        // m_url may refer to the web application, so the page turns it into a full URL.
        uploadUrl = m_page.convertWebappReferenceToURL(uploadUrl);

        Dialog.ModalityType modalityType = java.awt.Dialog.ModalityType.MODELESS;
        if ("modal".equals(m_infopouptype))
            modalityType = java.awt.Dialog.ModalityType.APPLICATION_MODAL;

        // Dark uploads show no dialog and set m_uid to null, so every progress runnable does
        // nothing.
        if (darkUpload == false)
        {
            // feedback to the user on the upload progress
            String infoMessage = ClientLiterals.getLit("fileupload_info1");
            // "%n%" in the message is replaced by the number of files.
            if (files.length > 1)
                infoMessage = ClientLiterals.getLit("fileupload_infon");
            infoMessage = infoMessage.replace("%n%", "" + files.length);
            m_uid = new UploadInfoDialog(m_baseWindow, infoMessage, uploadUrl, new AbortActionListener(), true, modalityType);
            m_uid.pack();
            // After pack(), the dialog is widened to at least 600 scaled units. A wider packed
            // dialog keeps its own size.
            int minWidth = Scale.calculateScaledSize(600);
            if (m_uid.getWidth() < minWidth)
            {
                m_uid.setSize(minWidth, m_uid.getHeight());
            }
            else
            {
                m_uid.setSize(m_uid.getWidth(), m_uid.getHeight());
            }
            // Closing from the window frame goes through closeUploadInfoDialog. That hides the
            // dialog and drops the worker reference, but the worker thread keeps running without a
            // visible dialog.
            m_uid.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            m_uid.addWindowListener(new DefaultWindowListener()
            {

                @Override
                public void windowClosing(WindowEvent e)
                {
                    closeUploadInfoDialog();
                }

            });
            // The position is computed from the component's screen area and then pulled back onto
            // the screen if needed.
            Rectangle gdRect = CCSwingUtil.findScreenRectForComponent(component);
            PopupPositioner.LeftTop lt = PopupPositioner.calculateLeftTop(m_baseWindow, gdRect, m_uid.getWidth(), m_uid.getHeight(), component);
            m_uid.setLocation(lt.getLeft(), lt.getTop());
            CCSwingUtil.ensurePopupIsOnScreen(m_uid);
            // The dialog becomes visible later on the Swing thread. m_uid is already set, so
            // updates the worker queues meanwhile still reach it.
            CCSwingUtil.invokeLater(new Runnable()
            {
                public void run()
                {
                    m_uid.setVisible(true);
                }
            });
        }
        else
            m_uid = null;

        // start upload with own worker's thread
        m_uploadWorker = new UploadThread(uploadUrl, files, archivedirectory);
        // With inNewThread false, run() executes on the calling thread, which waits for the whole
        // transfer and the two-second pause.
        if (inNewThread)
            m_uploadWorker.start();
        else
            m_uploadWorker.run();
    }

    /**
     * True only while a dialog exists and is visible. A null m_uid raises a NullPointerException,
     * which is caught and turned into false.
     */
    public boolean checkIfActive()
    {
        try
        {
            if (m_uid.isVisible() == false)
                return false;
            else
                return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Does nothing when no worker is set. Otherwise the thread is stopped forcibly, any error from
     * that is ignored, and the dialog is closed either way.
     */
    protected void abortUpload()
    {
        if (m_uploadWorker != null)
        {
            try
            {
                m_uploadWorker.stop();
            }
            catch (Throwable t)
            {
            }
            closeUploadInfoDialog();
        }
    }

    /**
     * Safe to call more than once, since later calls find m_uid null. Clearing the worker
     * reference makes a later abortUpload do nothing.
     */
    protected void closeUploadInfoDialog()
    {
        // clean up of dialog
        if (m_uid != null)
        {
            m_uid.setVisible(false);
            m_uid.dispose();
            m_uid = null;
        }
        m_uploadWorker = null;

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator keeps "/a/local2/x" from counting as inside "/a/local". An IOException counts as
     * outside.
     */
    private static boolean isInsideDirectory(String fileName, String directory)
    {
        try
        {
            String dir = new File(directory).getCanonicalPath();
            String path = new File(fileName).getCanonicalPath();
            String dirWithSeparator = dir.endsWith(File.separator) ? dir : dir + File.separator;
            return path.startsWith(dirWithSeparator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Walks up the parent chain to the first element that has a Swing component. It returns null
     * if none of them has one.
     */
    private Component findPageElementComponent(PageElement pageElement)
    {
        if (pageElement.getComponent() != null)
            return pageElement.getComponent();
        else if (pageElement.getParent() != null)
            return findPageElementComponent(pageElement.getParent());
        else
            return null;
    }

    /**
     * Shrinkable files are read and reduced fully in memory, so the stream delivers the reduced
     * bytes. All other files stream straight from disk.
     */
    private InputStream readInputStreamForFile(File file) throws Exception
    {
        InputStream result;
        String extension = ValueManager.getFileExtension(file.getName());
        if (m_imagereduction != null && ImageShrinker.checkIfShrinkingIsSupported(extension) == true)
        {
            // if we have to shrink the images, read the file and reduce on the client and then transfer to the server
            byte[] bytes = readFile(file.getAbsolutePath());
            result = new ByteArrayInputStream(bytes);
        }
        else
            result = new FileInputStream(file);
        return result;
    }

    /**
     * Reads the whole file. When image reduction is set and the extension is supported, the bytes
     * are shrunk. The quality value is divided by 100, so "80" becomes 0.8. Fewer than three
     * values, or any failure while shrinking, is caught and logged, and the original bytes are
     * returned.
     */
    private byte[] readFile(String fileName)
    {
        byte[] bytes = FileManager.readFile(fileName, true);
        if (m_imagereduction != null)
        {
            try
            {
                String extension = ValueManager.getFileExtension(fileName);
                if (ImageShrinker.checkIfShrinkingIsSupported(extension) == true)
                {
                    String[] params = ValueManager.decodeCSV(m_imagereduction);
                    int shrinkWidth = ValueManager.decodeInt(params[0], 100);
                    int shrinkHeight = ValueManager.decodeInt(params[1], 100);
                    float shrinkQuality = ValueManager.decodeFloat(params[2], 80) / 100;
                    String shrinkScalrMethod = null;
                    if (params.length >= 4)
                        shrinkScalrMethod = params[3];
                    bytes = ImageShrinker.shrinkImageUpload(bytes, shrinkWidth, shrinkHeight, shrinkQuality, shrinkScalrMethod, extension);
                }
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Could not reduce image: " + m_imagereduction + " // " + fileName, t);
            }
        }
        return bytes;
    }

    /**
     * Returns null when the user cancels or nothing is chosen.
     */
    private File[] openFileSelectionDialog(boolean multiselect, String proposal, String fileextensions, long maxfilesize, long maxsinglefilesize,
            int maxnumberoffiles, String title)
    {
        File[] files = null;
        if ("filechooser".equals(m_fileselectiondialog) == false)
        {
            // The default locale is overridden only while the chooser is built and titled, so its
            // texts follow the client's literal locale.
            CCSwingUtil.overrideDefaultLocaleBegin();
            // we override the locale with the client configurations locale
            FileChooser fc = new FileChooser();
            fc.setLocale(LocalClientConfiguration.getLocaleOfLiterals());
            if (title != null)
                fc.setDialogTitle(title);
            CCSwingUtil.overrideDefaultLocaleEnd();
            fc.setMultiSelectionEnabled(multiselect);
            fc.setSelectedFile(new File(proposal));
            // here we check if we will have to filter file extensions
            if (fileextensions != null)
            {
                FileFilterByExtension filter = new FileFilterByExtension(fileextensions);
                fc.setFileFilter(filter);
            }
            int result = fc.showOpenDialog(findPageElementComponent(m_pageElement));
            if (result != JFileChooser.APPROVE_OPTION)
                return null;
            // In single-selection mode, the one selected file is wrapped in a one-element array,
            // so callers always receive an array.
            if (multiselect == false)
            {
                files = new File[1];
                files[0] = fc.getSelectedFile();
            }
            else
                files = fc.getSelectedFiles();
        }
        else
        {
            // The custom chooser receives a limit of 1 when multiple selection is off. An empty or
            // null list leaves the result null.
            if (multiselect == false)
                maxnumberoffiles = 1;
            CCFileChooserStarter starter = new CCFileChooserStarter();
            List<File> fileList = starter.startFileChooser(m_baseWindow, proposal, fileextensions, maxfilesize, maxsinglefilesize, maxnumberoffiles, title);
            if (fileList != null && fileList.size() > 0)
            {
                files = new File[fileList.size()];
                fileList.toArray(files);
            }
        }
        return files;
    }
}
