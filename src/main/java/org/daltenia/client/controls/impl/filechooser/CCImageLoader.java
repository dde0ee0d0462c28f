/*
 * Loads image files on a background thread and hands small preview icons to callbacks. Callers
 * queue jobs with addJob, each tagged with an owner object, and then call startLoading. The
 * current MyLoader thread repeatedly takes the head of the shared m_jobs queue, reads the file and
 * shrinks it to FILEIMAGE_WIDTH by FILEIMAGE_HEIGHT. It then passes the icon to the job's callback
 * through CCSwingUtil.invokeLater. A loader ends when its i_stopped flag is set by
 * interruptLoading, stopLoading or a new startLoading, or when the queue runs empty.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ImageShrinker;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class CCImageLoader implements ICCFileChooserConstants
{
    /**
     * Single shared instance, so all callers feed one job queue.
     */
    static final CCImageLoader s_instance = new CCImageLoader();

    public static CCImageLoader getInstance()
    {
        return s_instance;
    }

    public static interface ICallBack
    {

        public void imageLoaded(ImageIcon image);

    }

    /**
     * Queue shared by the caller threads and the loader thread; Vector synchronizes each single
     * call. The head is the job being loaded or next to load.
     */
    Vector<MyImageJob> m_jobs = new Vector();

    /**
     * Only this loader is tracked; an older loader that was flagged stopped may still be finishing
     * its current file.
     */
    MyLoader m_currentLoader = null;

    /**
     * Jobs of the given owner are dropped only while a loader is running; with no loader, the call
     * does nothing.
     */
    public void interruptLoading(
            Object owner)
    {
        if (m_currentLoader != null)
        {
            // The flag is checked by the running thread between steps, so the file being read
            // still finishes but its callback is skipped.
            m_currentLoader.i_stopped = true;
            List<MyImageJob> itemsToBeRemoved = new ArrayList();
            for (MyImageJob job : this.m_jobs)
            {
                // Owners are compared by identity, not equals.
                if (job.i_owner == owner)
                {
                    itemsToBeRemoved.add(job);
                }
            }
            for (MyImageJob job : itemsToBeRemoved)
            {
                try
                {
                    this.m_jobs.remove(job);
                }
                catch (Throwable t)
                {
                }
            }
            // Jobs of other owners stay queued but are not loaded until startLoading is called
            // again.
            m_currentLoader = null;
            return;
        }
    }

    public void stopLoading()
    {
        if (m_currentLoader != null)
        {
            m_currentLoader.i_stopped = true;
            this.m_jobs.clear();
            m_currentLoader = null;
        }
        // Clears the queue even when no loader is running, so pending jobs never start later.
        this.m_jobs.clear();
    }

    public void addJob(
            Object owner,
            File file,
            ICallBack afterLoad,
            boolean prio)
    {
        MyImageJob job = new MyImageJob(owner, file, afterLoad);
        // A priority job goes to the front and is taken right after the file currently loading,
        // because the loader removes each job only after it finishes.
        if (!prio)
        {
            m_jobs.add(job);
        }
        else
        {
            m_jobs.add(0, job);
        }
    }

    public void startLoading()
    {
        // Each call starts a new thread. A loader that is already running is stopped first.
        if (m_currentLoader != null)
        {
            m_currentLoader.i_stopped = true;
        }
        m_currentLoader = new MyLoader();
        m_currentLoader.start();
    }

    class MyImageJob
    {
        Object i_owner;

        File i_file;

        ICallBack i_afterLoad;

        public MyImageJob(
                Object owner,
                File file,
                ICallBack afterLoad)
        {
            i_owner = owner;
            i_file = file;
            i_afterLoad = afterLoad;
        }
    }

    class MyLoader extends Thread
    {
        /**
         * Set from other threads and read by this thread without synchronization; it is only ever
         * switched from false to true.
         */
        boolean i_stopped = false;

        public void run()
        {
            try
            {
                while (true)
                {
                    // The job is read but not removed yet; an empty queue throws here and the
                    // catch below ends the thread.
                    final MyImageJob job = m_jobs.get(0);
                    if (i_stopped)
                    {
                        return;
                    }
                    CLog.L.log(CLog.LL_INF,
                            "CCImageLoader: loading " + job.i_file.getAbsolutePath());
                    final ImageIcon ii = loadThumbImage(job);
                    if (i_stopped)
                    {
                        return;
                    }
                    // A file that fails to load gets no callback, but its job is still removed
                    // below.
                    if (ii != null)
                    {
                        // The callback runs later through CCSwingUtil, while this thread already
                        // moves on to the next job.
                        CCSwingUtil.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                job.i_afterLoad.imageLoaded(ii);
                            }
                        });
                    }
                    // Removal goes by identity because MyImageJob does not override equals, so
                    // only this exact job is removed even if a duplicate for the same file is
                    // queued.
                    m_jobs.remove(job);
                    if (i_stopped)
                    {
                        return;
                    }
                }
            }
            catch (Throwable t)
            {

            }
        }

        private ImageIcon loadThumbImage(
                MyImageJob job)
        {
            try
            {
                byte[] bytes = loadImage(job);
                if (bytes == null)
                {
                    return null;
                }
                try
                {
                    // The format is the text after the last dot of the path; for example
                    // "/a/b.PNG" gives "PNG" before lowercasing. Without a dot, lastIndexOf
                    // returns -1 and the whole path is used.
                    int lastDot = job.i_file.getAbsolutePath().lastIndexOf(".");
                    String format = job.i_file.getAbsolutePath().substring(lastDot + 1);
                    format = ValueManager.toLowerCaseId(format);
                    bytes = ImageShrinker.shrinkImageThumbPreview(bytes, FILEIMAGE_WIDTH, FILEIMAGE_HEIGHT, format);
                }
                catch (Throwable t)
                {
                    // If shrinking fails, the unshrunk bytes are kept and the icon is built at
                    // full image size.
                    CLog.L.log(CLog.LL_INF, "Probleme when shringking image", t);
                }
                ImageIcon ii = new ImageIcon(bytes);
                return ii;
            }
            catch (Throwable t)
            {
                return null;
            }
        }

        private byte[] loadImage(
                MyImageJob job)
        {
            try
            {
                // Files over 30,000,000 bytes are rejected by throwing an Error, which is caught
                // below, logged, and turned into a null result.
                if (job.i_file.length() > 30000000)
                {
                    throw new Error("File too big..." + job.i_file.length());
                }
                byte[] bytes = FileManager.readFile(job.i_file.getAbsolutePath(), true);
                return bytes;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_INF, t.toString());
                return null;
            }
        }

    }
}
