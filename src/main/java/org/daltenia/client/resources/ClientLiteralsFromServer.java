/*
 * Loads texts from a properties file on the web server and merges them into ClientLiterals, where
 * they override the bundled texts. init builds the file URL from the page URL, tries the language
 * file first and falls back to the plain one. read fetches one URL and parses it, and returns null
 * for every kind of failure, so that init can move on to the next file. Nothing is loaded unless
 * the start parameter enables it, and a later ClientLiterals.initialize drops these texts again.
 */
package org.daltenia.client.resources;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Loads client literals from the server when the client parameter
 * "loadclientliteralsfromserver" is true: the properties file "clientliterals_&lt;language&gt;.properties"
 * (else "clientliterals.properties") in the web application root of the page URL, i.e. the part
 * before "/faces/". Its texts replace those of ClientLiterals.
 */
public class ClientLiteralsFromServer
{
    static final String FILE_NAME = "clientliterals";

    /**
     * @param i_pageURL URL of the page (server + address), e.g.
     *            "http://host:8080/demo/faces/hello.jsp"
     */
    public static void init(String i_pageURL)
    {
        Map<String, String> params = LocalClientConfiguration.getStartClientParameters();
        String flag = params == null ? null : params.get("loadclientliteralsfromserver");
        // A missing flag counts as false through the default passed to decodeBoolean, so loading
        // only happens when it is switched on.
        if (!ValueManager.decodeBoolean(flag, false) || i_pageURL == null)
        {
            return;
        }
        int index = i_pageURL.indexOf("/faces/");
        if (index < 0)
        {
            CLog.L.log(CLog.LL_WAR, "Client literals not loaded from server, URL has no /faces/: " + i_pageURL);
            return;
        }
        String root = i_pageURL.substring(0, index);
        String language = LocalClientConfiguration.getLocaleOfLiterals().getLanguage();
        Map<String, String> literals = read(root + "/" + FILE_NAME + "_" + language + ".properties");
        if (literals == null)
        {
            literals = read(root + "/" + FILE_NAME + ".properties");
        }
        if (literals != null)
        {
            ClientLiterals.addLiterals(literals);
            CLog.L.log(CLog.LL_INF, "Client literals loaded from server: " + literals.size());
        }
    }

    private static Map<String, String> read(String i_url)
    {
        try
        {
            DataTransfer dt = new DataTransfer(null, null, null);
            dt.readBytesFromURL(i_url);
            byte[] bytes = dt.getResponseBytes();
            // A transfer exception, a missing body or an empty body all mean the file is not
            // there, which makes init try the fallback file.
            if (dt.getDataTransferException() != null || bytes == null || bytes.length == 0)
            {
                return null;
            }
            Properties p = new Properties();
            // Reading through a UTF-8 reader lets the file hold non-ASCII text directly, where
            // Properties.load on a plain stream would expect ISO-8859-1 with escapes.
            p.load(new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
            Map<String, String> result = new HashMap<String, String>();
            for (String key : p.stringPropertyNames())
            {
                result.put(key, p.getProperty(key));
            }
            return result;
        }
        catch (Throwable t)
        {
            // Parse errors end here too, as a null result.
            CLog.L.log(CLog.LL_INF, "Client literals not read from: " + i_url + " (" + t + ")");
            return null;
        }
    }
}
