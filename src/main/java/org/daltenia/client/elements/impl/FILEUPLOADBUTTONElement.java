/*
 * Configures file uploads from a button element and starts them. String attributes reach the
 * setters and are decoded into typed fields, and each upload hands these fields to a new
 * FileUploader. An upload starts in one of three ways: a changed trigger attribute, which
 * applyComponentData picks up and defers through invokeMuchLater; the hotkey callback; or a drop
 * of file names. Dropped files are filtered by the configured extensions before they go to
 * startUploadFiles. getDropreceive advertises the file-name drop keys that processDrop then
 * recognises, and other drop matches fall through to the button's own handling.
 */
package org.daltenia.client.elements.impl;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;

import org.daltenia.client.controls.impl.filechooser.CCFileChooserUtil;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.impl.util.FileUploader;
import org.daltenia.client.util.file.FileUtil;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class FILEUPLOADBUTTONElement
    extends BUTTONElement
{

   /**
    * Decoded with false as the fallback; it picks the single or multiple file-name drop key in
    * getDropreceive and is passed to FileUploader.start, but not to startUploadFiles.
    */
   boolean    m_multiselect;

   public void setMultiselect(
           String value)
   {
       m_multiselect = ValueManager.decodeBoolean(value, false);
   }

   public String getMultiselect()
   {
       return "" + m_multiselect;
   }

   /**
    * Kept as raw attribute text; it is used by the dialog upload in start and, in processDrop, to
    * filter dropped files through FileUtil.
    */
   String     m_fileextensions;

   public void setFileextensions(
           String value)
   {
       m_fileextensions = value;
   }

   public String getFileextensions()
   {
       return m_fileextensions;
   }

   /**
    * Zero is both the initial value and the default handed to decodeLong; this,
    * m_maxsinglefilesize and m_maxnumberoffiles go unchanged to both FileUploader entry points.
    */
   long       m_maxfilesize = 0;

   public void setMaxfilesize(
           String value)
   {
       m_maxfilesize = ValueManager.decodeLong(value, 0);
   }

   public String getMaxfilesize()
   {
       return "" + m_maxfilesize;
   }

   boolean    m_asynchronous = false;

   String     m_asynchronousuploadurl;

   String     m_filename;

   public void setAsynchronous(
           String value)
   {
       m_asynchronous = ValueManager.decodeBoolean(value, false);
   }

   public String getAsynchronous()
   {
       return "" + m_asynchronous;
   }

   public void setAsynchronousuploadurl(
           String value)
   {
       m_asynchronousuploadurl = value;
   }

   public String getAsynchronousuploadurl()
   {
       return m_asynchronousuploadurl;
   }

   public void setFilename(
           String value)
   {
       m_filename = value;
   }

   public String getFilename()
   {
       return m_filename;
   }

   /**
    * Of the three upload elements, only this button passes the popup type to FileUploader.start.
    */
   String     m_infopopuptype = "modeless";

   String     m_localfilemode;

   String     m_imagereduction;

   String     m_archivedirectory;

   String     m_fileselectiondialog;

   public void setInfopopuptype(
           String value)
   {
       m_infopopuptype = value;
   }

   public String getInfopopuptype()
   {
       return m_infopopuptype;
   }

   public void setLocalfilemode(
           String value)
   {
       m_localfilemode = value;
   }

   public String getLocalfilemode()
   {
       return m_localfilemode;
   }

   public void setImagereduction(
           String value)
   {
       m_imagereduction = value;
   }

   public String getImagereduction()
   {
       return m_imagereduction;
   }

   public void setArchivedirectory(
           String value)
   {
       m_archivedirectory = value;
   }

   public String getArchivedirectory()
   {
       return m_archivedirectory;
   }

   public void setFileselectiondialog(
           String value)
   {
       m_fileselectiondialog = value;
       // Only the exact value "filechooser" runs CCFileChooserUtil.init(); calling equals on the
       // literal lets a null value skip it, and each such call runs init again.
       if ("filechooser".equals(value))
           CCFileChooserUtil.init();
   }

   public String getFileselectiondialog()
   {
       return m_fileselectiondialog;
   }

   long       m_maxsinglefilesize = 0;

   String     m_fileselectiondialogtitle;
   
   public void setMaxsinglefilesize(
           String value)
   {
       m_maxsinglefilesize = ValueManager.decodeLong(value, 0);
   }

   public String getMaxsinglefilesize()
   {
       return "" + m_maxsinglefilesize;
   }
   
   public void setFileselectiondialogtitle(String value)
   {
       m_fileselectiondialogtitle = value;
   }
   
   public String getFileselectiondialogtitle()
   {
       return m_fileselectiondialogtitle;
   }
   
   boolean    m_onerequestperfile = false;

   public void setOnerequestperfile(
           String value)
   {
       m_onerequestperfile = ValueManager.decodeBoolean(value, false);
   }

   public String getOnerequestperfile()
   {
       return "" + m_onerequestperfile;
   }

   int        m_maxnumberoffiles = 0;

   String     m_trigger;

   public void setMaxnumberoffiles(
           String value)
   {
       m_maxnumberoffiles = ValueManager.decodeInt(value, 0);
   }

   public String getMaxnumberoffiles()
   {
       return "" + m_maxnumberoffiles;
   }

   /**
    * Raised by every setTrigger call, even for a repeated or null value, and consumed once by the
    * next applyComponentData.
    */
   boolean    m_changeTrigger = false;

   public void setTrigger(
           String value)
   {
       m_trigger = value;
       m_changeTrigger = true;
   }

   public String getTrigger()
   {
       return m_trigger;
   }

   public void applyComponentData()
   {
       super.applyComponentData();
       if (m_changeTrigger)
       {
           // Cleared before the null check, so a null trigger uses up the change without starting
           // an upload.
           m_changeTrigger = false;
           if (m_trigger != null)
           {
               // The upload is deferred rather than run inside applyComponentData; triggerServer
               // reads the fields only when the Runnable runs, so settings changed before then are
               // the ones used.
               CCSwingUtil.invokeMuchLater(new Runnable()
               {
                   public void run()
                   {
                      triggerServer();
                   }
               });
           }
       }
   }

   protected void triggerServer()
   {
       // A new FileUploader is built on every start, so nothing carries over between uploads; the
       // String that start returns is ignored here.
       FileUploader fu = new FileUploader(m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_fileselectiondialog, m_onerequestperfile);
       fu.start(m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_multiselect, m_asynchronous, m_fileextensions, m_filename, m_infopopuptype, m_archivedirectory, m_fileselectiondialogtitle);
   }

   protected Runnable createHotkeyCallBack()
   {
       return new Runnable()
       {
           public void run()
           {

               // The hotkey calls triggerServer directly, without the invokeMuchLater deferral
               // used for trigger changes.
               triggerServer();
           }
       };
   }

   @Override
   public String getDropreceive()
   {
       // The file-name key always comes before the superclass's keys, joined by a semicolon: with
       // multiselect on and a superclass value of "x" the result is "ccfilenames;x", and with a
       // null superclass value just "ccfilenames".
       String original = super.getDropreceive();
       if (original == null)
       {
           if (m_multiselect)
               return "ccfilenames";
           return "ccfilename";
       }
       if (m_multiselect)
           return "ccfilenames;" + original;
       return "ccfilename;" + original;
   }

   @Override
   protected void processDrop(DropTargetDropEvent event, String match, float percX, float percY, int pixelX, int pixelY, int deltaX,
        int deltaY, int index, float deltaPercX, float deltaPercY)
   {
       // "ccfilenames:" is 12 characters, so substring(12) leaves only the encoded name list for
       // decodeCSV.
       if (match.startsWith("ccfilenames:"))
       {
           String fileNamesCSV = match.substring("ccfilenames:".length());
           String[] fileNames = ValueManager.decodeCSV(fileNamesCSV);
           File[] files = new File[fileNames.length];
           int counter = 0;
           for (String fileName : fileNames)
           {
               files[counter] = new File(fileName);
               counter++;
           }
           // The filtered result replaces files, and only a non-empty result is uploaded, so an
           // empty drop or one whose files are all filtered out starts nothing.
           files = FileUtil.filterFilesDueToExtensions(files, m_fileextensions, m_button);
           if (files.length > 0)
           {
               uploadFiles(files);
           }
       }
       else if (match.startsWith("ccfilename:"))
       {
           // After the 11-character prefix, the rest is taken as one file name with no CSV
           // decoding, commas included.
           String fileName = match.substring("ccfilename:".length());
           File[] files = new File[1];
           files[0] = new File(fileName);
           files = FileUtil.filterFilesDueToExtensions(files, m_fileextensions, m_button);
           if (files.length > 0)
               uploadFiles(files);
       }
       else
       {
           super.processDrop(event, match, percX, percY, pixelX, pixelY, deltaX,  deltaY, index, deltaPercX, deltaPercY);
       }
   }

   protected void uploadFiles(
           File[] files)
   {
       FileUploader fu = new FileUploader(m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_fileselectiondialog, m_onerequestperfile);
       // Dropped files bypass the dialog, so multiselect, the extension list, the file name, the
       // popup type and the dialog title are not passed; the size and count limits still are.
       fu.startUploadFiles(files, m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_asynchronous, m_archivedirectory);
   }

}
