/*
 * An element without its own Swing component that starts a file upload when a trigger attribute
 * set to a non-null value is applied. Its setters collect the limits (total size, single-file
 * size, number of files), multiselect, extensions, upload URL, target file name, dialog type and
 * title, local file mode, image reduction, archive directory and popup type. Numeric values are
 * decoded with a default of 0. After the apply, triggerServer(100) re-queues itself on the event
 * queue 100 times. Only then does it build a FileUploader and call start with those values.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.controls.impl.filechooser.CCFileChooserUtil;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.impl.util.FileUploader;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class FILEUPLOADASYNCHRONOUSElement extends PageElement
{
    boolean m_multiselect;

    String m_fileextensions;

    public void setMultiselect( String multiselect )
    {
        m_multiselect = ValueManager.decodeBoolean( multiselect, false );
    }

    public String getMultiselect()
    {
        return "" + m_multiselect;
    }

    public void setFileextensions( String fileextensions )
    {
        m_fileextensions = fileextensions;
    }

    public String getFileextensions()
    {
        return m_fileextensions;
    }

    /**
     * Decoded with a default of 0 and passed as the first argument of FileUploader.start.
     */
    long m_maxfilesize = 0;

    public void setMaxfilesize( String maxfilesize )
    {
        m_maxfilesize = ValueManager.decodeLong( maxfilesize, 0 );
    }

    public String getMaxfilesize()
    {
        return "" + m_maxfilesize;
    }

    /**
     * This class never changes this field, so start always receives true here.
     */
    boolean m_asynchronous = true;

    String m_asynchronousuploadurl;

    String m_filename;

    public void setAsynchronousuploadurl( String asynchronousuploadurl )
    {
        m_asynchronousuploadurl = asynchronousuploadurl;
    }

    public String getAsynchronousuploadurl()
    {
        return m_asynchronousuploadurl;
    }

    public void setFilename( String filename )
    {
        m_filename = filename;
    }

    public String getFilename()
    {
        return m_filename;
    }

    /**
     * Defaults to "modeless" and is passed to start as the popup type.
     */
    String m_infopopuptype = "modeless";

    public void setInfopopuptype( String infopopuptype )
    {
        m_infopopuptype = infopopuptype;
    }

    public String getInfopopuptype()
    {
        return m_infopopuptype;
    }

    String m_localfilemode;

    public void setLocalfilemode( String value )
    {
        m_localfilemode = value;
    }

    public String getLocalfilemode()
    {
        return m_localfilemode;
    }

    String m_trigger;

    String m_imagereduction;

    String m_archivedirectory;

    String m_fileselectiondialog;

    String m_fileselectiondialogtitle;

    public void setTrigger( String value )
    {
        m_trigger = value;
        m_changeTrigger = true;
    }

    public String getTrigger()
    {
        return m_trigger;
    }

    public void setImagereduction( String value )
    {
        m_imagereduction = value;
    }

    public String getImagereduction()
    {
        return m_imagereduction;
    }

    public void setArchivedirectory( String value )
    {
        m_archivedirectory = value;
    }

    public String getArchivedirectory()
    {
        return m_archivedirectory;
    }

    public void setFileselectiondialog( String value )
    {
        m_fileselectiondialog = value;
        // The test is an exact, case-sensitive match. CCFileChooserUtil.init runs when the
        // attribute is set, well before any upload, and runs again on each such call.
        if( "filechooser".equals( value ) )
        {
            CCFileChooserUtil.init();
        }
    }

    public String getFileselectiondialog()
    {
        return m_fileselectiondialog;
    }

    public void setFileselectiondialogtitle( String value )
    {
        m_fileselectiondialogtitle = value;
    }

    public String getFileselectiondialogtitle()
    {
        return m_fileselectiondialogtitle;
    }

    /**
     * Decoded with a default of 0 and passed to start right after the total size limit.
     */
    long m_maxsinglefilesize = 0;

    public void setMaxsinglefilesize( String maxsinglefilesize )
    {
        m_maxsinglefilesize = ValueManager.decodeLong( maxsinglefilesize, 0 );
    }

    public String getMaxsinglefilesize()
    {
        return "" + m_maxsinglefilesize;
    }

    boolean m_onerequestperfile = false;

    public void setOnerequestperfile( String onerequestperfile )
    {
        m_onerequestperfile = ValueManager.decodeBoolean( onerequestperfile, false );
    }

    public String getOnerequestperfile()
    {
        return "" + m_onerequestperfile;
    }

    /**
     * Decoded as an int with a default of 0, and passed to start as the third argument.
     */
    int m_maxnumberoffiles = 0;

    public void setMaxnumberoffiles( String maxnumberoffiles )
    {
        m_maxnumberoffiles = ValueManager.decodeInt( maxnumberoffiles, 0 );
    }

    public String getMaxnumberoffiles()
    {
        return "" + m_maxnumberoffiles;
    }

    /**
     * Raised by every setTrigger call and consumed once by applyComponentData, so repeating the
     * same trigger value still starts a new upload.
     */
    boolean m_changeTrigger = false;

    @Override
    public void createComponent()
    {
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
        if( m_changeTrigger )
        {
            // The flag is cleared before the null check, so a null trigger consumes the change
            // without uploading.
            m_changeTrigger = false;
            if( m_trigger != null )
            {
                // 100 is the number of event-queue hops before the upload begins.
                triggerServer( 100 );
            }
        }
    }

    protected void triggerServer( int count )
    {
        // Trace: count 100 queues a call with 99, which queues one with 98, and so on until count
        // 0 falls through to the upload. Events queued in the meantime get a chance to run before
        // the uploader starts.
        if( count > 0 )
        {
            // re-queue on the event queue until the count is used up
            CCSwingUtil.invokeLater( new Runnable()
            {
                public void run()
                {
                    triggerServer( count -1 );
                }
            });
            return;
        }
        // A new uploader is created on each trigger and no reference to it is kept.
        FileUploader fu = new FileUploader( m_asynchronousuploadurl, getPage(), this, 
                m_localfilemode, m_imagereduction, m_fileselectiondialog, m_onerequestperfile );
        // The order of arguments must match FileUploader.start: total size, single-file size, file
        // count, multiselect, asynchronous, extensions, file name, popup type, archive directory
        // and dialog title.
        fu.start( m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_multiselect, m_asynchronous, m_fileextensions, m_filename,
                m_infopopuptype, m_archivedirectory, m_fileselectiondialogtitle );
    }

}
