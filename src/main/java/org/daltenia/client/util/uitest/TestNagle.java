/*
 * Times 20 HTTP POST round trips through DataTransfer, each with random header and body text of
 * the given lengths. The no-delay socket flag is set from the fourth argument, and each run prints
 * its duration with the sizes and the response length.
 */
package org.daltenia.client.util.uitest;

import java.util.Random;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class TestNagle
{
    public static void main(String[] i_args)
    {
        try
        {
            String[] args = i_args;
            if (args == null || args.length == 0)
            {
                // Used only when no arguments are given; with fewer than four arguments the array
                // access below throws, and the outer catch prints the trace.
                args = new String[] { "http://localhost:8080/demos/faces/empty.jsp", "1000", "100000", "false" };
            }

            // args[0]: server url
            // args[1]: length of request header
            // args[2]: length of post content
            // args[3]: nagle on/off
            //
            String url = args[0];
            int headerLength = ValueManager.decodeInt(args[1], 1);
            int contentLength = ValueManager.decodeInt(args[2], 1);
            DataTransfer.s_applyNoDelayToSocket = ValueManager.decodeBoolean(args[3], true);

            // the test
            // 
            for (int n = 0; n < 20; n++)
            {
                DataTransfer dt = new DataTransfer(null, null, null);

                String headerString = "cchs;" + buildRandomString(headerLength);

                String postString = "ps=" + buildRandomString(contentLength);

                // The random strings are built before this stamp, so the measured time covers only
                // the request and the reading of the response.
                long stamp0 = System.currentTimeMillis();

                dt.readBytesFromURL(url, postString, headerString);
                if (dt.getDataTransferException() != null)
                {
                    // The first failed request stops the whole run.
                    throw dt.getDataTransferException();
                }
                byte[] bytes = dt.getResponseBytes();

                long stamp1 = System.currentTimeMillis();

                System.out.println("Duration: " + (stamp1 - stamp0) + " - " + contentLength + "/" + headerLength + "/"
                        + DataTransfer.s_applyNoDelayToSocket + " >> " + bytes.length);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    static Random s_random = new Random();

    static String s_chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";

    private static String buildRandomString(int i_length)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < i_length; i++)
        {
            // Draws uniformly from the 62 letters and digits; a length of 0 or below gives an
            // empty string.
            int index = s_random.nextInt(s_chars.length());
            result.append(s_chars.charAt(index));
        }
        return result.toString();
    }
}
