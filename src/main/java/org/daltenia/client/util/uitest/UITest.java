/*
 * Runs a recorded UI test. It installs the recording event queue, then reads page, parameters and
 * avoiddecoratedpopups from uitest.xml in the test directory. It then starts PageBrowser with
 * arguments that either record events to eventlog.log or replay them from it. The two branches
 * build the same argument list and differ only in the event file key, the client message log and
 * the log level.
 */
package org.daltenia.client.util.uitest;

import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.page.PageBrowser;
import org.daltenia.client.page.RecordingEventQueue;
import org.daltenia.client.util.file.FileManager;

/**
 * 
 *
 * uitest <function> <testdirectory> ...
 *
 * function: record
 *           replay 
 * 
 * testdirectory: 
 *   uitest.xml with attributes 
 *   - page  
 *   - parameters
 *   - avoiddecoratedpopups
 *   eventlog.log
 *   clientmessages_record.log / clientmessages_replay.log
 * 
 */

public class UITest
{
    public static void main(String[] i_args)
    {
        try
        {
            // This runs before the arguments are examined, so it happens even when the function
            // name matches neither branch.
            RecordingEventQueue.createAndActivateInstance();

            for (String arg : i_args)
            {
                System.out.println("Argument: " + arg);
            }

            String function = i_args[0];

            String testDirName = i_args[1];
            // Backslashes become slashes and a trailing slash is added, so "C:\tests\t1" becomes
            // "C:/tests/t1/" before the file names are appended.
            testDirName = testDirName.replace('\\', '/');
            if (!testDirName.endsWith("/"))
                testDirName = testDirName + "/";
            String uitestXML = testDirName + "uitest.xml";
            String eventlogLOG = testDirName + "eventlog.log";
            String clientMessagesRecordLOG = testDirName + "clientmessages_record.log";
            String clientMessagesReplayLOG = testDirName + "clientmessages_replay.log";

            String xml = FileManager.readUTF8File(uitestXML, true);
            String page = findAttribute("page", xml);
            String parameters = findAttribute("parameters", xml);
            String avoiddecoratedpopups = findAttribute("avoiddecoratedpopups", xml);

            // Any function other than "replay" or "record" only reads the XML and returns without
            // starting the browser.
            if ("replay".equals(function))
            {
                String serverPort = i_args[2];
                String contextRoot = i_args[3];
                // The page value is appended as it is, so it needs its leading slash; e.g. context
                // root "demos" and page "/list.jsp" give "/demos/faces/list.jsp".
                page = "/" + contextRoot + "/faces" + page;

                List<String> params = new ArrayList<String>();
                params.add(serverPort);
                // An empty parameters attribute is treated like a missing one, so no trailing "&"
                // is added.
                if (parameters != null && parameters.length() > 0)
                {
                    params.add(page + "?cc_test=true&" + parameters);
                }
                else
                {
                    params.add(page + "?cc_test=true");
                }
                params.add("replayfilename=" + eventlogLOG);
                params.add("clientmessagesfilename=" + clientMessagesReplayLOG);
                params.add("confirmexit=false");
                params.add("loglevel=SEVERE");
                // Passed on whenever the attribute exists, even when its value is empty.
                if (avoiddecoratedpopups != null)
                    params.add("avoiddecoratedpopups=" + avoiddecoratedpopups);
                String[] paramsArray = new String[params.size()];
                params.toArray(paramsArray);

                PageBrowser.main(paramsArray);
            }
            else if ("record".equals(function))
            {
                String serverPort = i_args[2];
                String contextRoot = i_args[3];
                page = "/" + contextRoot + "/faces" + page;

                List<String> params = new ArrayList<String>();
                params.add(serverPort);
                if (parameters != null && parameters.length() > 0)
                {
                    params.add(page + "?cc_test=true&" + parameters);
                }
                else
                {
                    params.add(page + "?cc_test=true");
                }
                params.add("recordfilename=" + eventlogLOG);
                params.add("clientmessagesfilename=" + clientMessagesRecordLOG);
                params.add("confirmexit=false");
                params.add("loglevel=INFO");
                if (avoiddecoratedpopups != null)
                    params.add("avoiddecoratedpopups=" + avoiddecoratedpopups);
                String[] paramsArray = new String[params.size()];
                params.toArray(paramsArray);

                PageBrowser.main(paramsArray);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    private static String findAttribute(String i_attribute, String i_xml)
    {
        try
        {
            // Only single-quoted values are found, and the first occurrence of the text name='
            // anywhere in the file is used.
            int index1 = i_xml.indexOf(i_attribute + "='");
            // attribute not present
            if (index1 < 0)
                return null;
            // Skips the name, the equals sign and the opening quote; e.g. in "page='/a.jsp'" the
            // value starts at the slash.
            index1 += i_attribute.length() + 2;
            int index2 = i_xml.indexOf('\'', index1);
            return i_xml.substring(index1, index2);
        }
        catch (Throwable t)
        {
            // A missing closing quote makes substring fail on index -1; the failure lands here and
            // reads as an absent attribute.
            return null;
        }
    }

}
