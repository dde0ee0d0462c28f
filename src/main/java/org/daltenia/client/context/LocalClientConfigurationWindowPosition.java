/*
 * Saves a window's position, size and maximized flag per instance and reference as a one-element
 * XML file, and reads it back. storeWindowPosition builds the XML text and writes it to the path
 * from getConfigurationFileName. readWindowPosition reads the same path and runs a SAX handler
 * that fills a WindowPosition from the element's attributes. Both directions turn a null instance
 * into "default", so a store and a later read agree on the path. Store failures are logged; read
 * failures give null.
 */
package org.daltenia.client.context;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.parse.SAXParserCreator;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/****************************************************************************************
 * Stores and reads window positions as small XML files in a local directory below the
 * temporary directory, so that they survive restarting the client.
 * 
 */
public class LocalClientConfigurationWindowPosition
{
    /**
     * Plain value holder; when parsed, missing or unreadable sizes fall back to the -1 defaults
     * passed to ValueManager, and maximized falls back to false.
     */
    public static class WindowPosition
    {
        public int      left;

        public int      top;

        public int      width;

        public int      height;

        public boolean  maximized;
    }

    static class MyParser extends DefaultHandler
    {
        /**
         * Stays null if the XML has no windowposition element, which makes readWindowPosition
         * return null.
         */
        WindowPosition i_wp;

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
        {
            // Matches on the qualified name; a later windowposition element would replace the
            // earlier result.
            if ("windowposition".equals(name))
            {
                i_wp = new WindowPosition();
                i_wp.left = ValueManager.decodeInt(attributes.getValue("left"), -1);
                i_wp.top = ValueManager.decodeInt(attributes.getValue("top"), -1);
                i_wp.width = ValueManager.decodeInt(attributes.getValue("width"), -1);
                i_wp.height = ValueManager.decodeInt(attributes.getValue("height"), -1);
                i_wp.maximized = ValueManager.decodeBoolean(attributes.getValue("maximized"), false);
            }
        }

    }

    public static void storeWindowPosition(String instance, String reference, int left, int top, int width, int height, boolean maximized)
    {
        if (instance == null)
        {
            instance = "default";
        }
        try
        {
            // Example: 10, 20, 800, 600, false gives <windowposition left="10" top="20"
            // width="800" height="600" maximized="false"></windowposition>.
            String xml = new StringBuilder("<windowposition") //
                    .append(" left=\"")
                    .append(left)
                    .append("\"")
                    .append(" top=\"")
                    .append(top)
                    .append("\"")
                    .append(" width=\"")
                    .append(width)
                    .append("\"")
                    .append(" height=\"")
                    .append(height)
                    .append("\"")
                    .append(" maximized=\"")
                    .append(maximized)
                    .append("\"")
                    .append(">")
                    .append("</windowposition>")
                    .toString();
            String fileName = getConfigurationFileName(instance, reference);
            // The nested instance directory may not exist yet on first store, so it is created
            // before writing.
            FileManager.ensureDirectoryForFileExists(fileName);
            FileManager.writeUTF8File(fileName, xml, true);

        }
        catch (Throwable t)
        {
            // Errors are only logged, so a failed store never reaches the caller.
            CLog.L.log(CLog.LL_INF, "Problem when storing window position", t);
        }
    }

    public static WindowPosition readWindowPosition(String instance, String reference)
    {
        if (instance == null)
        {
            instance = "default";
        }
        try
        {
            String fileName = getConfigurationFileName(instance, reference);
            String xml = FileManager.readUTF8File(fileName, true);

            SAXParser parser = SAXParserCreator.createSAXParser();
            InputSource is = new InputSource(new StringReader(xml));
            MyParser mp = new MyParser();
            parser.parse(is, mp);

            return mp.i_wp;
        }
        catch (Throwable t)
        {
            // Any thrown error, such as an unreadable file or bad XML, yields null, leaving the
            // caller to pick its own position.
            return null;
        }
    }

    private static String getConfigurationFileName(String instance, String reference) throws Exception
    {
        //
        // remove things after a question mark 
        //
        int qmIndex = instance.indexOf( '?' );
        // Drops a query part, e.g. "app?x=1" becomes "app".
        if( qmIndex >= 0 )
        {
            instance = instance.substring(0, qmIndex);
        }
        
        String dirNameInstance = updateFileName(instance);
        String dirNameReference = updateFileName(reference);

        // The temporary file is created only to learn the temp directory's path, then deleted.
        File f = File.createTempFile("test", "xml_");
        String fileName = ValueManager.encodeIntoValidFileName(f.getAbsolutePath(), false);
        f.delete();

        // Cutting at the last '/' removes the temporary file's own name, leaving its directory.
        int index = fileName.lastIndexOf('/');
        fileName = fileName.substring(0,index);
        // Example: instance "app" and reference "main" give
        // <tempdir>/daltenia/windowposition/app/WP_main.xml.
        fileName = fileName + "/daltenia/windowposition/" + dirNameInstance + "/WP_"+dirNameReference+".xml";

        fileName = ValueManager.encodeIntoValidFileName(fileName, false);

        return fileName;
    }

    /**
     * Strips separators and other path characters so a name stays one segment, e.g. "a/b.c"
     * becomes "abc". A null passes through, and the caller's concatenation then yields
     * "WP_null.xml".
     */
    private static String updateFileName(String s)
    {
        if( s == null )
        {
            return s;
        }
        s = s.replace("\\", "");
        s = s.replace("/", "");
        s = s.replace(":", "");
        s = s.replace("&", "");
        s = s.replace("?", "");
        s = s.replace("=", "");
        s = s.replace(".", "");
        return s;
    }
}
