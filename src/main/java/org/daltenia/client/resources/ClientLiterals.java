package org.daltenia.client.resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.util.log.CLog;

/**
 * Texts of the client itself, by key. They come from the resource bundle
 * org/daltenia/client/resources/clientliterals[_language].properties in the language of the
 * literals (LocalClientConfiguration.getLocaleOfLiterals); texts loaded from the server
 * (ClientLiteralsFromServer) take precedence. Placeholders $1$, $2$, $3$ are replaced by the
 * parameters of getLit. An unknown key is returned as it is.
 */
public class ClientLiterals
{
    static final String BUNDLE_NAME = "org.daltenia.client.resources.clientliterals";

    static ResourceBundle s_bundle = null;

    static Map<String, String> s_serverLiterals = new HashMap<String, String>();

    /**
     * (Re)loads the texts in the current language of the literals; texts from the server are
     * dropped until they are loaded again.
     */
    public static synchronized void initialize()
    {
        Locale locale = LocalClientConfiguration.getLocaleOfLiterals();
        try
        {
            s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale, ClientLiterals.class.getClassLoader());
        }
        catch (MissingResourceException e)
        {
            CLog.L.log(CLog.LL_ERR, "Client literals not found: " + BUNDLE_NAME, e);
            s_bundle = null;
        }
        s_serverLiterals.clear();
        CLog.L.log(CLog.LL_INF, "Client literals initialized for locale: " + locale);
    }

    /**
     * Texts that replace the ones of the resource bundle (e.g. loaded from the server).
     */
    static synchronized void addLiterals(Map<String, String> i_literals)
    {
        s_serverLiterals.putAll(i_literals);
    }

    public static synchronized String getLit(String i_key)
    {
        String result = s_serverLiterals.get(i_key);
        if (result != null)
            return result;
        if (s_bundle == null)
        {
            Map<String, String> serverLiterals = new HashMap<String, String>(s_serverLiterals);
            initialize();
            s_serverLiterals.putAll(serverLiterals);
        }
        try
        {
            if (s_bundle != null)
                return s_bundle.getString(i_key);
        }
        catch (MissingResourceException e)
        {
            // logged below
        }
        CLog.L.log(CLog.LL_WAR, "Client literal not defined: " + i_key);
        return i_key;
    }

    public static String getLit(String i_key, String i_param1)
    {
        return replace(getLit(i_key), 1, i_param1);
    }

    public static String getLit(String i_key, String i_param1, String i_param2)
    {
        return replace(getLit(i_key, i_param1), 2, i_param2);
    }

    public static String getLit(String i_key, String i_param1, String i_param2, String i_param3)
    {
        return replace(getLit(i_key, i_param1, i_param2), 3, i_param3);
    }

    private static String replace(String i_text, int i_index, String i_value)
    {
        return i_text.replace("$" + i_index + "$", i_value == null ? "" : i_value);
    }
}
