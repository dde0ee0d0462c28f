package org.daltenia.client.elements.impl.util;

import java.util.Map;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Decides which drag senders a drop receiver accepts.
 * 
 * The drag side sends a complex value "key:value;key:value" (e.g. "COLUMN:3" or
 * "ccfilename:C:/a.txt;ccfilenames:C:/a.txt"). The drop side lists the keys it accepts, separated
 * by ';', each optionally followed by ':' and a cursor behaviour (e.g. "ccfilename;COLUMN:move").
 * The first receive key (in receive order) that the sender offers wins; the match is "key:value".
 */
public class DragDropMatcher
{
    public static class MatchInfo
    {
        String i_match;

        String i_cursorBehaviour;

        /**
         * The element the match belongs to. The matcher does not know it (null); it is filled by
         * callers that keep a match together with its element.
         */
        public PageElement i_pageElement;

        public MatchInfo(String match, String cursorBehaviour)
        {
            i_match = match;
            i_cursorBehaviour = cursorBehaviour;
        }

        /**
         * "key:value" of the matching drag entry.
         */
        public String getMatch()
        {
            return i_match;
        }

        /**
         * Cursor behaviour given with the receive key, or null.
         */
        public String getCursorBehaviour()
        {
            return i_cursorBehaviour;
        }
    }

    /**
     * Returns null when one side is empty or no key matches.
     */
    public static MatchInfo findMatch(String dragSend, String dropReceive)
    {
        if (dragSend == null || dropReceive == null)
            return null;
        if (dragSend.length() == 0 || dropReceive.length() == 0)
            return null;
        Map<String, String> sent = ValueManager.decodeComplexValue(dragSend);
        if (sent == null)
            return null;
        for (String receive : dropReceive.split(";"))
        {
            receive = receive.trim();
            if (receive.length() == 0)
                continue;
            String key = receive;
            String cursorBehaviour = null;
            int indexColon = receive.indexOf(':');
            if (indexColon >= 0)
            {
                key = receive.substring(0, indexColon);
                cursorBehaviour = receive.substring(indexColon + 1);
            }
            if (sent.containsKey(key))
            {
                String value = sent.get(key);
                return new MatchInfo(key + ":" + (value == null ? "" : value), cursorBehaviour);
            }
        }
        return null;
    }
}
