/*
 * Serves recorded traffic back from a log file instead of a server. The first getNextResponse call
 * reads the file named in the URL and indexes its hex-encoded byte downloads by file name through
 * analyseByteContent. Each later call returns the next form block in order, tracked by a shared
 * read position. initialize resets all static state, so the next call reads the file again.
 */
package org.daltenia.client.page;

import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.util.file.FileManager;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class PageReplay
{

	static String s_logContent = null;
	static int s_currentIndex = 0;

	static Map<String, byte[]> s_byteContent = new HashMap<String, byte[]>();

	public static void initialize()
	{
		s_logContent = null;
		s_currentIndex = 0;
		s_byteContent = new HashMap<String, byte[]>();
	}

	public static String getNextResponse(String replayURL)
	{
		try
		{
			// Takes everything after "replayfile=" and cuts it at any following "?", so
			// ".../x?replayfile=log.txt?a=1" gives "log.txt".
			int urlIndex = replayURL.indexOf("replayfile=") + "replayfile=".length();
			String replayFileName = replayURL.substring(urlIndex);
			int qmIndex = replayFileName.indexOf("?");
			if (qmIndex >= 0)
				replayFileName = replayFileName.substring(0, qmIndex);

			if (s_logContent == null)
			{
				s_logContent = FileManager.readTextFile(replayFileName, null, true);
				analyseByteContent();
			}
			// The end marker is searched from the same position as the start marker. When no form
			// remains, indexOf yields -1, substring throws, and the catch turns that into an
			// Error.
			int nextBegin = s_logContent.indexOf("<form id=", s_currentIndex);
			int nextEnd = s_logContent.indexOf("</form>", s_currentIndex) + "</form>".length();
			String result = s_logContent.substring(nextBegin, nextEnd);
			s_currentIndex = nextEnd;
			return result;
		}
		catch (Throwable t)
		{
			throw new Error("No further information found in replay URL " + replayURL + ".\n\nEither the replay file is not available or the replay file's end was reached.\n\n");
		}
	}

	public static byte[] getByteContent(String url)
	{
		try
		{
			String key = url;
			// Only the part after the last slash is the key, matching how analyseByteContent
			// stores it; a URL that was never recorded gives null.
			int lastSlash = key.lastIndexOf('/') + 1;
			key = key.substring(lastSlash);
			return s_byteContent.get(key);
		}
		catch (Throwable t)
		{
			return new byte[0];
		}
	}

	private static void analyseByteContent()
	{
		int currentIndex = 0;
		try
		{
			for (;;)
			{
				int indexBegin = s_logContent.indexOf("READBYTESFROMURLBEGINURL", currentIndex) + "READBYTESFROMURLBEGINURL".length();
				int indexEnd = s_logContent.indexOf("READBYTESFROMURLENDURL", currentIndex);
				String key = s_logContent.substring(indexBegin, indexEnd);
				int lastSlash = key.lastIndexOf('/') + 1;
				key = key.substring(lastSlash);

				indexBegin = s_logContent.indexOf("READBYTESFROMURLBEGINCONTENT", currentIndex) + "READBYTESFROMURLBEGINCONTENT".length();
				indexEnd = s_logContent.indexOf("READBYTESFROMURLENDCONTENT", currentIndex);
				String contentS = s_logContent.substring(indexBegin, indexEnd);
				byte[] content = ValueManager.decodeHexString(contentS);

				s_byteContent.put(key, content);

				currentIndex = indexEnd + 1;
			}
		}
		catch (Throwable t)
		{
			// no further byte content blocks in the log
		}
	}
}
