/*
 * Turns a file-chooser field into an uploader. Picking a file through triggerServer or the hotkey
 * uploads it through a new FileUploader, and when start returns a name, that name is written into
 * the field and reported as a user change. Setters decode attribute strings into the fields that
 * both upload paths read at call time. getDropreceive puts the file-name drop key in front of the
 * inherited keys. processDrop turns matching drops into File arrays for startUploadFiles, and
 * other matches go straight to the superclass.
 */
package org.daltenia.client.elements.impl;

import java.awt.dnd.DropTargetDropEvent;
import java.io.File;

import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.controls.impl.filechooser.CCFileChooserUtil;
import org.daltenia.client.elements.impl.util.FileUploader;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class FILEUPLOADElement
    extends FILECHOOSERElement
{

   /**
    * Selects the single or multiple drop key and is passed to start; processDrop handles both
    * prefixes whatever its value.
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

   long       m_maxfilesize        = 0;

   public void setMaxfilesize(
           String value)
   {
       m_maxfilesize = ValueManager.decodeLong(value, 0);
   }

   public String getMaxfilesize()
   {
       return "" + m_maxfilesize;
   }

   /**
    * Besides going to both FileUploader entry points, this flag decides in processDrop whether the
    * superclass also handles a file drop.
    */
   boolean    m_asynchronous       = false;

   String     m_asynchronousuploadurl;

   String     m_filename;

   String     m_localfilemode;

   String     m_imagereduction;

   String     m_archivedirectory;

   String     m_fileselectiondialog;

   long       m_maxsinglefilesize = 0;

   String     m_fileselectiondialogtitle;
   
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
       // Only "filechooser" triggers CCFileChooserUtil.init(), again on each such call; a null
       // value skips it without error.
       if ("filechooser".equals(value))
           CCFileChooserUtil.init();
   }

   public String getFileselectiondialog()
   {
       return m_fileselectiondialog;
   }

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

   public void setMaxnumberoffiles(
           String value)
   {
       m_maxnumberoffiles = ValueManager.decodeInt(value, 0);
   }

   public String getMaxnumberoffiles()
   {
       return "" + m_maxnumberoffiles;
   }

   @Override
   protected void triggerServer()
   {
       FileUploader fu =
           new FileUploader(m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_fileselectiondialog, m_onerequestperfile);
       String fileNameResult =
           fu.start(m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_multiselect, m_asynchronous, m_fileextensions, m_filename, null, m_archivedirectory, m_fileselectiondialogtitle);
       // A null result leaves the field text as it was and reports no change.
       if (fileNameResult != null)
       {
           // apply result as text
           ((FieldWithIcon)m_field).setText(fileNameResult);
           // Runs after setText, so the change processing sees the new file name.
           processChangeByUser(false);
       }
   }

   @Override
   protected Runnable createHotkeyCallBack()
   {
       return new Runnable()
       {
           public void run()
           {

               triggerServer();
           }
       };
   }

   @Override
   public String getDropreceive()
   {
       // Unlike the button and link variants, the base value comes from getDropreceiveFromMember;
       // the combining rule is the same, so multiselect off with a base of "x" gives
       // "ccfilename;x".
       String original = super.getDropreceiveFromMember();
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
       if (match.startsWith("ccfilenames:"))
       {
           // An asynchronous upload goes to its own URL, so the superclass's drop call is made
           // first. A synchronous one posts under the same id in the same round trip, which keeps
           // only the first call: there the upload alone is made. Dropped files are not filtered by
           // extension here; all of them go to the uploader.
           if (m_asynchronous)
               super.processDrop(event, match, percX, percY, pixelX, pixelY, deltaX, deltaY, index, deltaPercX, deltaPercY);
           // Removing the 12-character prefix leaves only the encoded name list.
           String fileNamesCSV = match.substring("ccfilenames:".length());
           String[] fileNames = ValueManager.decodeCSV(fileNamesCSV);
           File[] files = new File[fileNames.length];
           int counter = 0;
           for (String fileName : fileNames)
           {
               files[counter] = new File(fileName);
               counter++;
           }
           // An empty decoded list still reaches uploadFiles, as a zero-length array.
           uploadFiles(files);
       }
       else if (match.startsWith("ccfilename:"))
       {
           if (m_asynchronous)
               super.processDrop(event, match, percX, percY, pixelX, pixelY, deltaX, deltaY, index, deltaPercX, deltaPercY);
           // The 11-character prefix is removed and the remainder is one file name, not decoded as
           // CSV.
           String fileName = match.substring("ccfilename:".length());
           File[] files = new File[1];
           files[0] = new File(fileName);
           uploadFiles(files);
       }
       else
       {
           super.processDrop(event, match, percX, percY, pixelX, pixelY, deltaX, deltaY, index, deltaPercX, deltaPercY);
       }
   }

   protected void uploadFiles(
           File[] files)
   {
       FileUploader fu =
           new FileUploader(m_asynchronousuploadurl, getPage(), this, m_localfilemode, m_imagereduction, m_fileselectiondialog, m_onerequestperfile);
       // Only the limits, the asynchronous flag and the archive directory go with the dropped
       // files, and the field text is not updated on this path.
       fu.startUploadFiles(files, m_maxfilesize, m_maxsinglefilesize, m_maxnumberoffiles, m_asynchronous, m_archivedirectory);
   }

}
