package org.daltenia.client.context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/****************************************************************************************
 * Configuration of the client: the client parameters (start parameters, later also values sent
 * by the server through CLIENTCONFIG) and the local settings of this machine.
 * 
 * The local settings (client id, local directory, suppressing of automatic file functions,
 * sound, animation, progress bar) are kept in the user preferences node of this class and are
 * edited by localconfig.LocalClientConfigurationScreen. They are read by initialize() and win
 * over the client parameters.
 */
public class LocalClientConfiguration
{
    // ------------------------------------------------------------------------
    // client parameters, read directly by the client
    // ------------------------------------------------------------------------

    public static boolean s_avoiddecoratedpopups = false;

    public static boolean s_avoidmodalpopupdialogs = false;

    /**
     * Two-digit years from this value on belong to the 1900s, e.g. 50: "49" is 2049, "50" is
     * 1950. -1 means not set.
     */
    public static int s_century19resolution = -1;

    public static boolean s_checkclasspathforimages = false;

    /**
     * Page XML (or name of a file holding it) shown instead of an error when a roundtrip fails.
     */
    public static String s_clientErrorScreen = null;

    public static boolean s_confirmExit = true;

    public static boolean s_headerline = false;

    public static boolean s_footerline = true;

    public static boolean s_footerlineduration = true;

    public static boolean s_footerlinereload = true;

    public static boolean s_footerlinetools = true;

    public static String s_jsessionidname = "jsessionid";

    public static boolean s_progressbar = true;

    public static boolean s_sortImageCentered = false;

    public static String s_touchLayoutURL = null;

    static boolean s_animate = true;

    static boolean s_sound = true;

    static boolean s_showSplashUrl = true;

    static String s_clientType = "application";

    static String[] s_configCountries = null;

    static String[] s_configLanguages = null;

    static String s_errorscreen = null;

    static String s_errorscreentimeout = null;

    static Locale s_localeOfLiterals = null;

    static boolean s_popupmenucopyclipboard = false;

    static String s_popupmenucopyclipboardhotkey = null;

    static boolean s_popupmenucopyclipboardwithseparator = true;

    static String s_popupmenucopyclipboardforeground = null;

    static String s_popupmenucopyclipboardbackground = null;

    static String s_gridscrolldelay = null;

    static Map<String, String> s_startClientParameters = null;

    // ------------------------------------------------------------------------
    // local settings of this machine
    // ------------------------------------------------------------------------

    static String s_clientId = null;

    static String s_localDirectory = null;

    static boolean s_suppressAutoFileFunctions = false;

    /** True if animation is stored in the local settings; it then wins over the client parameters. */
    private static boolean s_localAnimate = false;

    /**
     * Page shown on session timeout, relative to ".../faces", when neither errorscreentimeout
     * nor errorscreen is configured.
     */
    static final String DEFAULT_ERRORSCREENTIMEOUT = "/sessiontimeout.jsp";

    // ------------------------------------------------------------------------
    // initialization
    // ------------------------------------------------------------------------

    /**
     * Takes over the parameters that are contained in the map; parameters that are missing keep
     * their current value. The first map passed is kept as start client parameters.
     */
    public static void initClientParameters(Map<String, String> paramMap)
    {
        if (s_startClientParameters == null)
        {
            s_startClientParameters = new HashMap<String, String>(paramMap);
        }
        String s;
        if ((s = paramMap.get("headerline")) != null)
            s_headerline = ValueManager.decodeBoolean(s, s_headerline);
        if ((s = paramMap.get("footerline")) != null)
            s_footerline = ValueManager.decodeBoolean(s, s_footerline);
        if ((s = paramMap.get("footerlinereload")) != null)
            s_footerlinereload = ValueManager.decodeBoolean(s, s_footerlinereload);
        if ((s = paramMap.get("footerlinetools")) != null)
            s_footerlinetools = ValueManager.decodeBoolean(s, s_footerlinetools);
        if ((s = paramMap.get("footerlineduration")) != null)
            s_footerlineduration = ValueManager.decodeBoolean(s, s_footerlineduration);
        if ((s = paramMap.get("confirmexit")) != null)
            s_confirmExit = ValueManager.decodeBoolean(s, s_confirmExit);
        if ((s = paramMap.get("sound")) != null)
            s_sound = ValueManager.decodeBoolean(s, s_sound);
        if ((s = paramMap.get("animate")) != null)
            initAnimate(ValueManager.decodeBoolean(s, s_animate));
        if ((s = paramMap.get("showsplashurl")) != null)
            s_showSplashUrl = ValueManager.decodeBoolean(s, s_showSplashUrl);
        if ((s = paramMap.get("avoidmodalpopupdialogs")) != null)
            s_avoidmodalpopupdialogs = ValueManager.decodeBoolean(s, s_avoidmodalpopupdialogs);
        if ((s = paramMap.get("avoiddecoratedpopups")) != null)
            s_avoiddecoratedpopups = ValueManager.decodeBoolean(s, s_avoiddecoratedpopups);
        if ((s = paramMap.get("checkclasspathforimages")) != null)
            s_checkclasspathforimages = ValueManager.decodeBoolean(s, s_checkclasspathforimages);
        if ((s = paramMap.get("sortimagecentered")) != null)
            initSortImageCentered(ValueManager.decodeBoolean(s, s_sortImageCentered));
        if ((s = paramMap.get("century19resolution")) != null)
            s_century19resolution = ValueManager.decodeInt(s, -1);
        if ((s = paramMap.get("touchlayouturl")) != null)
            s_touchLayoutURL = s;
        if ((s = paramMap.get("jsessionidname")) != null && s.length() > 0)
            s_jsessionidname = s;
        if ((s = paramMap.get("errorscreen")) != null)
            setErrorscreen(s);
        if ((s = paramMap.get("errorscreentimeout")) != null)
            s_errorscreentimeout = s;
        if ((s = paramMap.get("clienterrorscreen")) != null)
            initClientErrorScreen(s);
        if ((s = paramMap.get("configcountries")) != null)
            initConfigCountries(s);
        if ((s = paramMap.get("configlanguages")) != null)
            initConfigLanguages(s);
        if ((s = paramMap.get("popupmenucopyclipboard")) != null)
            initPopupMenuCopyClipboard(s);
        if ((s = paramMap.get("popupmenucopyclipboardhotkey")) != null)
            initPopupMenuCopyClipboardHotkey(s);
        if ((s = paramMap.get("popupmenucopyclipboardwithseparator")) != null)
            s_popupmenucopyclipboardwithseparator = ValueManager.decodeBoolean(s, s_popupmenucopyclipboardwithseparator);
        if ((s = paramMap.get("popupmenucopyclipboardforeground")) != null)
            s_popupmenucopyclipboardforeground = s;
        if ((s = paramMap.get("popupmenucopyclipboardbackground")) != null)
            s_popupmenucopyclipboardbackground = s;
        if ((s = paramMap.get("tooltipfont")) != null)
            initTooltipFont(s);
        if ((s = paramMap.get("gridscrolldelay")) != null)
            initClientParamGridscrolldelay(s);
        if ((s = paramMap.get("timezone")) != null)
            initClientParamTimezone(s);
        if (paramMap.get("language") != null || paramMap.get("country") != null)
            initLanguageCountry(paramMap.get("language"), paramMap.get("country"));
    }

    static
    {
        // The crimson jar on the class path registers itself as the JVM-wide default parser, which
        // java.util.prefs can't work with: the JDK's own factories are set where none is chosen.
        if (System.getProperty("javax.xml.parsers.DocumentBuilderFactory") == null)
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null)
            System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
    }

    /**
     * Reads the local settings of this machine; a setting that was never stored keeps the
     * value of the client parameters.
     */
    public static void initialize()
    {
        try
        {
            Preferences prefs = Preferences.userNodeForPackage(LocalClientConfiguration.class);
            s_clientId = emptyToNull(prefs.get("clientid", null));
            s_localDirectory = emptyToNull(prefs.get("localdirectory", null));
            s_suppressAutoFileFunctions = prefs.getBoolean("suppressautofilefunctions", false);
            if (prefs.get("sound", null) != null)
                s_sound = prefs.getBoolean("sound", s_sound);
            s_localAnimate = prefs.get("animate", null) != null;
            if (s_localAnimate)
                s_animate = prefs.getBoolean("animate", s_animate);
            if (prefs.get("progressbar", null) != null)
                s_progressbar = prefs.getBoolean("progressbar", s_progressbar);
            CLog.L.log(CLog.LL_INF, "Local client configuration: clientid=" + s_clientId + ", localdirectory=" + s_localDirectory
                    + ", suppressautofilefunctions=" + s_suppressAutoFileFunctions + ", sound=" + s_sound + ", animate=" + s_animate
                    + ", progressbar=" + s_progressbar);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Local client configuration could not be read", t);
        }
    }

    public static void initClientType(String clientType)
    {
        s_clientType = clientType;
    }

    public static void initAnimate(boolean animate)
    {
        if (!s_localAnimate)
            s_animate = animate;
    }

    public static void initSortImageCentered(boolean sortImageCentered)
    {
        s_sortImageCentered = sortImageCentered;
    }

    public static void initClientErrorScreen(String clientErrorScreen)
    {
        s_clientErrorScreen = emptyToNull(clientErrorScreen);
    }

    /**
     * Error page of the server; also used on session timeout when no errorscreentimeout is set.
     */
    public static void setErrorscreen(String errorscreen)
    {
        s_errorscreen = emptyToNull(errorscreen);
    }

    /**
     * @param countries e.g. "DE,FR,US" (separated by comma, semicolon or blank); null or empty
     *            lets the config screen offer all countries
     */
    public static void initConfigCountries(String countries)
    {
        s_configCountries = splitList(countries);
    }

    public static void initConfigLanguages(String languages)
    {
        s_configLanguages = splitList(languages);
    }

    public static void initPopupMenuCopyClipboard(String value)
    {
        s_popupmenucopyclipboard = ValueManager.decodeBoolean(value, false);
    }

    /**
     * @param hotkey hot key definition as decoded by ValueManager.decodeHotKey, or null
     */
    public static void initPopupMenuCopyClipboardHotkey(String hotkey)
    {
        s_popupmenucopyclipboardhotkey = emptyToNull(hotkey);
    }

    /**
     * Font of tool tips, e.g. "size:14"; takes effect for tool tips created afterwards.
     */
    public static void initTooltipFont(String font)
    {
        if (font == null || font.length() == 0)
        {
            return;
        }
        try
        {
            UIManager.put("ToolTip.font", ValueManager.decodeFont(font));
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_WAR, "Tooltip font could not be set: " + font, t);
        }
    }

    /**
     * Stores the grid scroll delay (ms). Nothing in the client reads it yet.
     */
    public static void initClientParamGridscrolldelay(String gridscrolldelay)
    {
        s_gridscrolldelay = gridscrolldelay;
        CLog.L.log(CLog.LL_INF, "Grid scroll delay: " + gridscrolldelay);
    }

    /**
     * Sets the default time zone of the client, e.g. "Europe/Berlin". Null or empty keeps it.
     */
    public static void initClientParamTimezone(String timezone)
    {
        if (timezone == null || timezone.length() == 0)
        {
            return;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(timezone));
        CLog.L.log(CLog.LL_INF, "Time zone set to: " + TimeZone.getDefault().getID());
    }

    /**
     * Sets the default locale; a null or empty part keeps the current language or country.
     */
    public static void initLanguageCountry(String language, String country)
    {
        Locale current = Locale.getDefault();
        String l = (language == null || language.length() == 0) ? current.getLanguage() : language;
        String c = (country == null || country.length() == 0) ? current.getCountry() : country;
        Locale locale = new Locale(l, c);
        Locale.setDefault(locale);
        JComponent.setDefaultLocale(locale);
        CLog.L.log(CLog.LL_INF, "Locale set to: " + locale);
    }

    /**
     * Language of the client literals (texts of the client itself), independent of the default
     * locale. Null or empty: the default locale is used.
     */
    public static void initLanguageOfLiterals(String language)
    {
        if (language == null || language.length() == 0)
        {
            s_localeOfLiterals = null;
        }
        else
        {
            s_localeOfLiterals = new Locale(language);
        }
    }

    // ------------------------------------------------------------------------
    // access
    // ------------------------------------------------------------------------

    public static boolean getAnimate()
    {
        return s_animate;
    }

    public static boolean getSound()
    {
        return s_sound;
    }

    /**
     * Client id from the local configuration of this machine, or null.
     */
    public static String getClientId()
    {
        return s_clientId;
    }

    /**
     * "application", "applet" or "webstart".
     */
    public static String getClientType()
    {
        return s_clientType;
    }

    public static String[] getConfigCountries()
    {
        return s_configCountries;
    }

    public static String[] getConfigLanguages()
    {
        return s_configLanguages;
    }

    /**
     * Page shown on session timeout, relative to ".../faces", starting with "/".
     */
    public static String getErrorscreentimeout()
    {
        if (s_errorscreentimeout != null && s_errorscreentimeout.length() > 0)
        {
            return s_errorscreentimeout;
        }
        if (s_errorscreen != null)
        {
            return s_errorscreen;
        }
        return DEFAULT_ERRORSCREENTIMEOUT;
    }

    public static String getJsessionidname()
    {
        if (s_jsessionidname == null || s_jsessionidname.length() == 0)
        {
            return "jsessionid";
        }
        return s_jsessionidname;
    }

    /**
     * Local directory of this machine ("${local}" in file names), or null.
     */
    public static String getLocalDirectory()
    {
        return s_localDirectory;
    }

    public static boolean getSuppressAutoFileFunctions()
    {
        return s_suppressAutoFileFunctions;
    }

    public static Locale getLocaleOfLiterals()
    {
        if (s_localeOfLiterals != null)
        {
            return s_localeOfLiterals;
        }
        return Locale.getDefault();
    }

    public static boolean getPopupmenucopyclipboard()
    {
        return s_popupmenucopyclipboard;
    }

    public static String getPopupmenucopyclipboardhotkey()
    {
        return s_popupmenucopyclipboardhotkey;
    }

    public static boolean getPopupmenucopyclipboardwithseparator()
    {
        return s_popupmenucopyclipboardwithseparator;
    }

    public static String getPopupmenucopyclipboardforeground()
    {
        return s_popupmenucopyclipboardforeground;
    }

    public static String getPopupmenucopyclipboardbackground()
    {
        return s_popupmenucopyclipboardbackground;
    }

    public static boolean getShowSplashUrl()
    {
        return s_showSplashUrl;
    }

    /**
     * Client parameters the client was started with, or null before the first initialization.
     */
    public static Map<String, String> getStartClientParameters()
    {
        return s_startClientParameters;
    }

    // ------------------------------------------------------------------------
    // private helpers
    // ------------------------------------------------------------------------

    private static String emptyToNull(String s)
    {
        if (s == null || s.trim().length() == 0)
        {
            return null;
        }
        return s;
    }

    private static String[] splitList(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringTokenizer st = new StringTokenizer(s, ",; ");
        String[] result = new String[st.countTokens()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = st.nextToken();
        }
        if (result.length == 0)
        {
            return null;
        }
        return result;
    }
}
