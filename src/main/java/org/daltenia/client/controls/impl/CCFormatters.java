/*
 * Builds Swing JFormattedTextField formatter factories from a format keyword plus a format mask,
 * and converts raw field strings into typed values. getFormatterFactory picks a nested factory by
 * keyword. That factory's getFormatter then builds a fresh formatter on each call, using a locale
 * from the JVM default (optionally overridden by country and language) and a calendar for the
 * given time zone from ValueManager. Two DateFormat subclasses pair a two-digit-year format with a
 * four-digit-year format. They choose between the two when formatting and resolve two-digit years
 * when parsing, driven by the shared static LocalClientConfiguration.s_century19resolution.
 * createValueFromString works on its own, parsing a string directly by keyword and returning null
 * for empty or unparseable input.
 */
package org.daltenia.client.controls.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.text.DateFormatter;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.FieldValueManager;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * For all text-based components we have a JFormattedTextfield that is used - in
 * this utility class the relevant formatters are created depending on the
 * format mask.
 * 
 */
public class CCFormatters
{

    /**
     * Pass-through factory used when no format or an unknown keyword is given, so the field's
     * value stays the typed String.
     */
    public static class CCNullFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        static class CCNullFormatter extends JFormattedTextField.AbstractFormatter
        {
            @Override
            public Object stringToValue(String s) throws ParseException
            {
                // Never throws, so every text is accepted as the field value unchanged, including
                // an empty string.
                return s;
            }

            @Override
            public String valueToString(Object value) throws ParseException
            {
                // A null value gives null text rather than the string "null"; any other object
                // shows via its own toString.
                if (value == null) return null;
                return value.toString();
            }
        }

        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
        {
            // Nothing is cached, so each field gets its own formatter instance.
            return new CCNullFormatter();
        }
    }

    /**
     * Factory for fixed-layout input whose mask uses MaskFormatter syntax.
     */
    public static class CCMaskFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        /**
         * The mask is kept as given and only interpreted when getFormatter runs, so a bad mask
         * surfaces there, not in the constructor.
         */
        String i_formatmask;

        public CCMaskFormatterFactory(String formatmask)
        {
            i_formatmask = formatmask;
        }

        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
        {
            try
            {
                // MaskFormatter throws ParseException for a mask it cannot read; that case is
                // caught, logged with the mask text, and the caller receives null instead of an
                // exception.
                return new MaskFormatter(i_formatmask);
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when parsing mask: " + i_formatmask);
                return null;
            }
        }
    }

    /**
     * Generic formatter factory call - re-directs towards the relevant
     * implementations below.
     */
    public static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(String format, String formatmask, String timezone, String country, String language)
    {
        // Keywords are matched case-sensitively with equals. "date" and "datestr" are the only
        // keywords that pass country and language on; time and datetime use the JVM default
        // locale. All integer-like types share one factory and all fractional types share the
        // BigDecimal-producing factory. Any other keyword, including "boolean", reaches the
        // pass-through factory at the end.
        if (format == null || format.length() == 0)
        {
            return new CCNullFormatterFactory();
        }
        else if (format.equals("date"))
        {
            return new CCDateFormatterFactory(formatmask, timezone, country, language);
        }
        else if (format.equals("datestr"))
        {
            return new CCDateFormatterFactory(formatmask, timezone, country, language);
        }
        else if (format.equals("time"))
        {
            return new CCTimeFormatterFactory(formatmask, timezone);
        }
        else if (format.equals("datetime"))
        {
            return new CCDateTimeFormatterFactory(formatmask, timezone);
        }
        else if (format.equals("int") || format.equals("short") || format.equals("long") || format.equals("biginteger"))
        {
            return new CCIntegerFormatterFactory(formatmask);
        }
        else if (format.equals("float") || format.equals("double") || format.equals("bigdecimal"))
        {
            return new CCNumberFormatterFactory(formatmask);
        }
        else if (format.equals("mask"))
        {
            return new CCMaskFormatterFactory(formatmask);
        }
        return new CCNullFormatterFactory();
    }

    /************************************************************************************************************************
     * DATE: written out based on the convenient DateFormatter.
     ************************************************************************************************************************/

    /**
     * Very short date format that can be used in compact columns and avoids
     * long boring text like "11. Feb. 1903".
     */
    public static class CCDateFormatShort extends DateFormat
    {
        /**
         * Locale short pattern with a two-digit year; used for formatting only when the year lies
         * inside the hundred-year window computed in format.
         */
        DateFormat i_short;

        /**
         * Same pattern as i_short but with a four-digit year, so dates outside the window still
         * round-trip through the text.
         */
        DateFormat i_medium;

        /**
         * Set only by setCalendar; format and parse clone it, so setCalendar has to run before
         * either is used.
         */
        Calendar i_calendar;

        public CCDateFormatShort(Locale locale)
        {
            // short implementation: use locale dependand short date
            i_short = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            // fall back to a SimpleDateFormat if the locale does not deliver one
            if (!(i_short instanceof SimpleDateFormat))
            {
                // Ensures that the casts to SimpleDateFormat further down succeed whatever the
                // locale returns.
                i_short = new SimpleDateFormat("d.M.yy", locale);
            }
            // check whether 2-dig year has to be changed
            if (LocalClientConfiguration.s_century19resolution >= 0)
            {
                // With s_century19resolution at 30 the window start becomes midnight of 1 January
                // 1930 (month 0 is January, and clear() zeroes the time fields). Two-digit input
                // then maps into 1930 to 2029, so "45" reads as 1945 and "15" as 2015.
                Calendar cal = Calendar.getInstance(locale);
                cal.clear();
                cal.set(1900 + LocalClientConfiguration.s_century19resolution, 0, 1);
                ((SimpleDateFormat) i_short).set2DigitYearStart(cal.getTime());
            }

            // medium implementation: using always 4-dig year for parsing / may
            // be different formats for formatting
            String pattern = ((SimpleDateFormat) i_short).toPattern();
            // A pattern such as "dd.MM.yy" becomes "dd.MM.yyyy"; replace rewrites every "yy", and
            // a pattern with a single "y" or already holding "yyyy" is left as it is.
            if (!pattern.contains("yyyy"))
            {
                pattern = pattern.replace("yy", "yyyy");
            }
            i_medium = new SimpleDateFormat(pattern, locale);
        }

        @Override
        public void setCalendar(Calendar newCalendar)
        {
            // The same calendar instance goes to the base class and both inner formats, so time
            // zone and leniency act identically whichever inner format is used.
            i_calendar = newCalendar;
            super.setCalendar(newCalendar);
            i_short.setCalendar(newCalendar);
            i_medium.setCalendar(newCalendar);
        }

        @Override
        public void setLenient(boolean lenient)
        {
            // Forwarded so that the factory's setLenient(false) makes both inner parsers strict,
            // not just the outer wrapper.
            super.setLenient(lenient);
            i_short.setLenient(lenient);
            i_medium.setLenient(lenient);

        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
        {
            // if date is larger than 31.12.19x then anyway we are outside of
            // the 19 space
            Calendar cal = (Calendar) i_calendar.clone();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int year2Dig = 2000;
            // The window matches the set2DigitYearStart window from the constructor. With
            // resolution 30 it is 1930 to 2029, so 1925 is written with four digits, because "25"
            // would read back as 2025. Without a resolution the window is 2000 to 2099.
            if (LocalClientConfiguration.s_century19resolution >= 0)
            {
                year2Dig = 1900 + LocalClientConfiguration.s_century19resolution;
            }
            if (year >= year2Dig && year < (year2Dig + 100))
            {
                return i_short.format(date, toAppendTo, fieldPosition);
            }
            else
            {
                return i_medium.format(date, toAppendTo, fieldPosition);
            }
        }

        @Override
        public Date parse(String source, ParsePosition pos)
        {
            // The four-digit-year pattern is tried first. When it fails, SimpleDateFormat leaves
            // pos's index where it was, so i_short retries from the same position.
            Date result = i_medium.parse(source, pos);
            if (result == null)
            {
                result = i_short.parse(source, pos);
            }
            if (result == null)
            {
                return null;
            }
            // Cloned again so that the century adjustment below leaves the shared calendar
            // untouched.
            Calendar cal = (Calendar) i_calendar.clone();
            cal.setTime(result);
            int year = cal.get(Calendar.YEAR);
            // Both inner formats can yield a year below 200 here: i_medium reads two typed digits
            // literally through its "yyyy" field. Such years are taken as two-digit years. With
            // s_century19resolution at 50, year 75 becomes 1975 and year 3 becomes 2003. Without a
            // configured resolution, year19 is 100 and every year below 100 gets 2000 added.
            if (year < 200)
            {
                int year19 = 100;
                if (LocalClientConfiguration.s_century19resolution >= 0)
                {
                    year19 = LocalClientConfiguration.s_century19resolution;
                }
                // Years from 100 up to 199 also land here; with year19 at 100, a parsed year 120
                // becomes 2020.
                if (year >= year19)
                {
                    cal.add(Calendar.YEAR, 1900);
                }
                else
                {
                    cal.add(Calendar.YEAR, 2000);
                }
            }
            // Returns the adjusted instant, or the parsed one unchanged when the year was 200 or
            // later.
            return cal.getTime();
        }

    }

    /**
     * Very short date format that can be used in compact columns and avoids
     * long boring text like "11. Feb. 1903".
     */
    public static class CCDateTimeFormatShort extends DateFormat
    {
        /**
         * Date-time counterpart of CCDateFormatShort: the date part is always SHORT, and the time
         * part uses the style given to the constructor.
         */
        DateFormat i_short;

        DateFormat i_medium;

        Calendar i_calendar;

        /**
         * timeStyle is one of the DateFormat style constants, as returned by
         * convertDateFormatMaskIntoStyle.
         */
        public CCDateTimeFormatShort(Locale locale, int timeStyle)
        {
            // short implementation: use locale dependand short date
            i_short = DateFormat.getDateTimeInstance(DateFormat.SHORT, timeStyle, locale);
            // fall back to a SimpleDateFormat if the locale does not deliver one
            if (!(i_short instanceof SimpleDateFormat))
            {
                // Fallback pattern with day, month, two-digit year, hour and minute, so the casts
                // below succeed.
                i_short = new SimpleDateFormat("d.M.yy H:m", locale);
            }
            // check whether 2-dig year has to be changed
            if (LocalClientConfiguration.s_century19resolution >= 0)
            {
                Calendar cal = Calendar.getInstance(locale);
                cal.clear();
                cal.set(1900 + LocalClientConfiguration.s_century19resolution, 0, 1);
                ((SimpleDateFormat) i_short).set2DigitYearStart(cal.getTime());
            }

            // medium implementation: using always 4-dig year for parsing / may
            // be different formats for formatting
            String pattern = ((SimpleDateFormat) i_short).toPattern();
            // For example "dd.MM.yy HH:mm" becomes "dd.MM.yyyy HH:mm"; time letters are untouched
            // because only "yy" is replaced.
            if (!pattern.contains("yyyy"))
            {
                pattern = pattern.replace("yy", "yyyy");
            }
            i_medium = new SimpleDateFormat(pattern, locale);
        }

        @Override
        public void setCalendar(Calendar newCalendar)
        {
            // Shares one calendar across the wrapper and both inner formats, as in the date-only
            // class.
            i_calendar = newCalendar;
            super.setCalendar(newCalendar);
            i_short.setCalendar(newCalendar);
            i_medium.setCalendar(newCalendar);
        }

        @Override
        public void setLenient(boolean lenient)
        {
            super.setLenient(lenient);
            i_short.setLenient(lenient);
            i_medium.setLenient(lenient);

        }

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition)
        {
            // if date is larger than 31.12.19x then anyway we are outside of
            // the 19 space
            Calendar cal = (Calendar) i_calendar.clone();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int year2Dig = 2000;
            if (LocalClientConfiguration.s_century19resolution >= 0)
            {
                year2Dig = 1900 + LocalClientConfiguration.s_century19resolution;
            }
            // Same window rule as CCDateFormatShort.format: inside the window the short year is
            // written, outside it the four-digit year.
            if (year >= year2Dig && year < (year2Dig + 100))
            {
                return i_short.format(date, toAppendTo, fieldPosition);
            }
            else
            {
                return i_medium.format(date, toAppendTo, fieldPosition);
            }
        }

        @Override
        public Date parse(String source, ParsePosition pos)
        {
            // Four-digit pattern first, then the short one from the unchanged parse position.
            Date result = i_medium.parse(source, pos);
            if (result == null)
            {
                result = i_short.parse(source, pos);
            }
            if (result == null)
            {
                return null;
            }
            Calendar cal = (Calendar) i_calendar.clone();
            cal.setTime(result);
            int year = cal.get(Calendar.YEAR);
            // Same century rule as the date-only parse: with resolution 50, year 49 becomes 2049
            // and year 50 becomes 1950.
            if (year < 200)
            {
                int year19 = 100;
                if (LocalClientConfiguration.s_century19resolution >= 0)
                {
                    year19 = LocalClientConfiguration.s_century19resolution;
                }
                if (year >= year19)
                {
                    cal.add(Calendar.YEAR, 1900);
                }
                else
                {
                    cal.add(Calendar.YEAR, 2000);
                }
            }
            return cal.getTime();
        }

    }

    /**
     * Date-only factory, and the only one that honours explicit country and language values.
     */
    public static class CCDateFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        /**
         * Null or a style name selects a locale style; any other text is used as a
         * SimpleDateFormat pattern.
         */
        String i_formatmask = null;

        String i_timezone = null; // possible that not Client-Dependent time
                                  // zone is given (e.g. in configuration
                                  // components)

        String i_country = null;

        /**
         * Together with i_country, overrides the matching part of the JVM default locale in
         * findLocale; null keeps the default part.
         */
        String i_language = null;

        public CCDateFormatterFactory(String formatmask, String timezone, String country, String language)
        {
            i_formatmask = formatmask;
            i_timezone = timezone;
            i_country = country;
            i_language = language;
        }

        @Override
        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
        {
            // find the locale for the current user that is requesting
            // something
            Locale locale = CCFormatters.findLocale(i_country, i_language);

            // default format masks allow for interpretation of
            // - date separator
            // - right order of year, month, day
            // - four-digit year
            int style = -1;
            // Only null, "medium", "short" and "long" select a style here. Any other mask,
            // including "all", goes on to the pattern branch below.
            if (i_formatmask == null)
            {
                style = SimpleDateFormat.MEDIUM;
            }
            else if (i_formatmask.equals("medium"))
            {
                style = SimpleDateFormat.MEDIUM;
            }
            else if (i_formatmask.equals("short"))
            {
                style = SimpleDateFormat.SHORT;
            }
            else if (i_formatmask.equals("long"))
            {
                style = SimpleDateFormat.LONG;
            }
            if (style != -1)
            {
                CCSwingUtil.logLocaleInfo("CCFormatters.CCDateFormatterFactory: Default Locale that is used for dateFormat");
                DateFormat dateFormat = null;
                // SHORT uses the custom class so that two-digit years follow the configured
                // century window instead of the JDK default.
                if (style == SimpleDateFormat.SHORT)
                {
                    dateFormat = new CCDateFormatShort(locale);
                }
                else
                {
                    dateFormat = DateFormat.getDateInstance(style, locale);
                }
                CCSwingUtil.logLocaleInfo("CCFormatters.CCDateFormatterFactory: Locale that is used for dateFormat: ", locale);
                // The calendar must be set before anything formats or parses, since
                // CCDateFormatShort clones it; setLenient follows so that it acts on this
                // calendar.
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                DateFormatter result = null;
                result = new DateFormatter(dateFormat);

                // Formats the current time once, so the locale result appears in the log when the
                // field is created.
                CCSwingUtil.logLocaleInfo("Conversion of current date as test: " + dateFormat.format(new Date()));

                return result;
            }

            // use special format mask if the simple interface does not work
            CCSwingUtil.logLocaleInfo("CCFormatters.CCDateFormatterFactory: Special formatmask is used " + i_formatmask);
            try
            {
                // A mask such as "yyyy-MM-dd" is used literally; an unknown pattern letter makes
                // the constructor throw IllegalArgumentException, handled below.
                DateFormat dateFormat = new SimpleDateFormat(i_formatmask, locale);
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                DateFormatter result = new DateFormatter(dateFormat);
                return result;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when interpreting format mask: " + i_formatmask, t);
                // On a bad mask the field still gets a working strict MEDIUM date format for the
                // same locale and time zone.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                DateFormatter result = new DateFormatter(dateFormat);
                return result;
            }

        }
    }

    /************************************************************************************************************************
     * TIME: written out based on the convenient DateFormatter.
     ************************************************************************************************************************/

    public static class CCTimeFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        /**
         * Time-only factory; it passes no country or language to findLocale, so the JVM default
         * locale is used.
         */
        String i_formatmask;

        String i_timezone = null; // possible that not Client-Dependent time

        // zone is given (e.g. in configuration components)

        public CCTimeFormatterFactory(String formatmask, String timezone)
        {
            i_formatmask = formatmask;
            i_timezone = timezone;
        }

        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
        {
            Locale locale = CCFormatters.findLocale(null, null);

            // Null, "medium" and "all" map to MEDIUM, "short" to SHORT and "long" to LONG; -1
            // means the mask is a pattern.
            int style = convertDateFormatMaskIntoStyle(i_formatmask);
            if (style != -1)
            {
                DateFormat dateFormat = DateFormat.getTimeInstance(style, locale);
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                // "all" adds milliseconds, so a MEDIUM pattern like "HH:mm:ss" becomes "HH:mm:ss
                // SSS".
                if ("all".equals(i_formatmask) && dateFormat instanceof SimpleDateFormat)
                {
                    appendMillis((SimpleDateFormat) dateFormat);
                }
                DateFormatter result = new DateFormatter(dateFormat);

                return result;
            }

            try
            {
                // Custom pattern such as "HH:mm"; strict parsing rejects values like minute 75.
                DateFormat dateFormat = new SimpleDateFormat(i_formatmask, locale);
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                DateFormatter result = new DateFormatter(dateFormat);
                return result;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when interpreting format mask: " + i_formatmask, t);
                // On an invalid pattern the field falls back to a strict MEDIUM time format.
                DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                DateFormatter result = new DateFormatter(dateFormat);
                return result;
            }

        }
    }

    /**
     * Date-time factory; a mask may name the date and time styles separately, joined by a slash.
     */
    public static class CCDateTimeFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        String i_formatmask;

        String i_timezone = null; // possible that not Client-Dependent time

        // zone is given (e.g. in configuration components)

        public CCDateTimeFormatterFactory(String formatmask, String timezone)
        {
            i_formatmask = formatmask;
            i_timezone = timezone;
        }

        @Override
        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
        {
            Locale locale = CCFormatters.findLocale(null, null);

            // default format masks allow for interpretation of
            // - date separator
            // - right order of year, month, day
            // - four-digit year

            // standard date time format?
            String formatmaskDate = i_formatmask;
            // Without a slash the same mask drives both parts, so "long" means long date and long
            // time, and null gives MEDIUM for both.
            String formatmaskTime = i_formatmask;
            if (i_formatmask != null)
            {
                int indexSlashIndex = i_formatmask.indexOf('/');
                // A slash at position 0 is not treated as a separator: "/short" stays whole for
                // both parts, maps to -1 and is used as a pattern. "short/all" splits into "short"
                // and "all".
                if (indexSlashIndex > 0)
                {
                    formatmaskDate = i_formatmask.substring(0, indexSlashIndex);
                    formatmaskTime = i_formatmask.substring(indexSlashIndex + 1);
                }
            }
            int styleDate = convertDateFormatMaskIntoStyle(formatmaskDate);
            int styleTime = convertDateFormatMaskIntoStyle(formatmaskTime);
            // Both parts have to be style names for a style-based format; otherwise a pattern is
            // used. In the pattern branch below, the whole mask, slash included, is handed to SimpleDateFormat.
            if (styleDate != -1 && styleTime != -1)
            {
                DateFormat dateFormat = null;
                // A SHORT date part uses the custom class for the century window, whatever time
                // style was asked for.
                if (styleDate == SimpleDateFormat.SHORT)
                {
                    dateFormat = new CCDateTimeFormatShort(locale, styleTime);
                }
                else
                {
                    dateFormat = DateFormat.getDateTimeInstance(styleDate, styleTime, locale);
                }
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                // Milliseconds are added only when the result is a SimpleDateFormat;
                // CCDateTimeFormatShort extends DateFormat directly, so "short/all" keeps its time
                // pattern without them.
                if ("all".equals(formatmaskTime) && dateFormat instanceof SimpleDateFormat)
                {
                    appendMillis((SimpleDateFormat) dateFormat);
                }
                DateFormatter result = new DateFormatter(dateFormat);

                return result;
            }

            // use special format mask if the simple interface does not work
            try
            {
                DateFormat dateFormat = new SimpleDateFormat(i_formatmask, locale);
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                DateFormatter result = new DateFormatter(dateFormat);
                return result;
            }
            catch (Throwable t)
            {
                CLog.L.log(CLog.LL_ERR, "Error when interpreting format mask: " + i_formatmask, t);
                // The fallback here is a date-only MEDIUM format, so the time of day is not shown
                // after a pattern error.
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                dateFormat.setCalendar(ValueManager.getCalendar(i_timezone));
                dateFormat.setLenient(false);
                DateFormatter result = new DateFormatter(dateFormat);
                return result;
            }

        }
    }

    /**
     * Shared by the time and date-time factories. null, "medium" and "all" give MEDIUM, "short"
     * gives SHORT, "long" gives LONG, and every other mask gives -1, which callers read as "use as
     * pattern".
     */
    private static int convertDateFormatMaskIntoStyle(String formatmask)
    {
        int style = -1;
        if (formatmask == null)
        {
            style = SimpleDateFormat.MEDIUM;
        }
        else if (formatmask.equals("medium"))
        {
            style = SimpleDateFormat.MEDIUM;
        }
        else if (formatmask.equals("short"))
        {
            style = SimpleDateFormat.SHORT;
        }
        else if (formatmask.equals("long"))
        {
            style = SimpleDateFormat.LONG;
        }
        else if (formatmask.equals("all"))
        {
            style = SimpleDateFormat.MEDIUM;
        }
        return style;
    }

    /**
     * Appends a space and "SSS" to the current pattern; a failure is only logged, so the caller
     * carries on with the format it passed in.
     */
    private static void appendMillis(SimpleDateFormat format)
    {
        try
        {
            String pattern = format.toPattern();
            pattern += " SSS";
            format.applyPattern(pattern);
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Problem when appending milliseconds to format", t);
        }
    }

    /************************************************************************************************************************
     * LOCALE.
     ************************************************************************************************************************/

    private static Locale findLocale(String country, String language)
    {

        // Each of the two arguments that is not null replaces the matching part of the default
        // locale, and any variant of the default is dropped. With default de_DE, country "CH" and
        // language null give de_CH.
        Locale defaultLocale = Locale.getDefault();
        String countryCode = defaultLocale.getCountry();
        if (country != null)
            countryCode = country;
        String languageCode = defaultLocale.getLanguage();
        if (language != null)
            languageCode = language;

        return new Locale(languageCode, countryCode, "");
    }

    /************************************************************************************************************************
     * INTEGER: written out based on the convenient NumberFormatter.
     ************************************************************************************************************************/

    public static class CCIntegerFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        /**
         * Integer factory shared by int, short, long and biginteger; the mask is a DecimalFormat
         * pattern.
         */
        String i_formatmask;

        public CCIntegerFormatterFactory(String formatmask)
        {
            i_formatmask = formatmask;
        }

        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
        {
            Locale locale = findLocale(null, null);
            // With no mask the locale's integer format is used, which parses only the integer part
            // and groups digits by locale.
            if (i_formatmask == null || i_formatmask.length() == 0)
            {
                return new NumberFormatter(NumberFormat.getIntegerInstance(locale));
            }
            else
            {
                try
                {
                    // A mask such as "#,##0" is applied via the DecimalFormat(String) constructor,
                    // which takes its symbols from the default format locale rather than the local
                    // variable.
                    return new NumberFormatter(new DecimalFormat(i_formatmask));
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Problem occurred when creating a format mask with pattern: " + i_formatmask);
                    // An invalid pattern makes DecimalFormat throw IllegalArgumentException; the
                    // field then gets the default locale's integer format.
                    return new NumberFormatter(NumberFormat.getIntegerInstance());
                }
            }
        }
    }

    /************************************************************************************************************************
     * DECIMAL: written out based on the convenient NumberFormatter.
     ************************************************************************************************************************/

    public static class CCNumberFormatterFactory extends JFormattedTextField.AbstractFormatterFactory
    {
        /**
         * Interpreted by FieldValueManager.getNumberOfDecimals first, and otherwise as a
         * DecimalFormat pattern.
         */
        String i_formatmask;

        public CCNumberFormatterFactory(String formatmask)
        {
            i_formatmask = formatmask;
        }

        public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf)
        {
            // The returned locale is not used; new DecimalFormat() takes its symbols from the
            // default locale.
            findLocale(null, null);
            NumberFormat nf = new DecimalFormat();
            int numberOfDecimals = FieldValueManager.getNumberOfDecimals(i_formatmask);
            // A non-negative count fixes the fraction digits and overrides any pattern reading of
            // the mask.
            if (numberOfDecimals >= 0)
            {
                // With two decimals, a "decmax" mask shows 12.1 as "12.1" and 12 as "12"; any
                // other mask shows them as "12.10" and "12.00".
                if (i_formatmask != null && i_formatmask.startsWith("decmax"))
                {
                    nf.setMinimumFractionDigits(0);
                    nf.setMaximumFractionDigits(numberOfDecimals);
                }
                else
                {
                    nf.setMinimumFractionDigits(numberOfDecimals);
                    nf.setMaximumFractionDigits(numberOfDecimals);
                }
            }
            else if (i_formatmask != null && i_formatmask.length() > 0)
            {
                try
                {
                    // Only reached when no decimal count was found; on a bad pattern nf stays the
                    // plain DecimalFormat created above.
                    DecimalFormat df = new DecimalFormat(i_formatmask);
                    nf = df; // ensures that e.g. 12,1 is printed in German
                    // style as: "12,10"
                }
                catch (Throwable t)
                {
                    CLog.L.log(CLog.LL_ERR, "Problem when creating decimal format with pattern: " + i_formatmask);
                }
            }
            ((DecimalFormat) nf).setParseBigDecimal(true);

            NumberFormatter result = new NumberFormatter(nf);
            // Makes the formatter return BigDecimal values from stringToValue, matching what the
            // parser produces.
            result.setValueClass(BigDecimal.class);
            return result;
        }
    }

    /*************************************************************************************************************************************
     * Create a value of given type out of a string from a field
     *************************************************************************************************************************************/
    public static Object createValueFromString(String s, String format, String formatmask, String timeZone)
    {
        // null input is converted into null value
        if (s == null)
        {
            // The checks run in order: null text gives null, a missing format returns the text as
            // is (even when empty), and only then does empty text give null.
            return null;
        }

        // if no formatter is available just return string
        if (format == null || format.length() == 0)
        {
            return s;
        }

        // trivial case
        if (s.length() == 0)
        {
            return null;
        }

        try
        {
            // The numeric constructors read Java literal syntax such as "12.5", not locale text
            // like "12,5"; a NumberFormatException is caught at the end and yields null.
            if (format.equals("float"))
            {
                return new Float(s);
            }
            else if (format.equals("double"))
            {
                return new Double(s);
            }
            else if (format.equals("bigdecimal"))
            {
                BigDecimal result = new BigDecimal(s);
                // The parsed value is passed through FieldValueManager.rightScale together with
                // the format mask before it is returned.
                result = FieldValueManager.rightScale(result, formatmask);
                return result;
            }
            else if (format.equals("int"))
            {
                return new Integer(s);
            }
            else if (format.equals("long"))
            {
                return new Long(s);
            }
            else if (format.equals("short"))
            {
                return new Short(s);
            }
            else if (format.equals("date"))
            {
                // "date", "time" and "datetime" expect the string to hold epoch milliseconds,
                // which ValueManager.decodeLong turns into the Date's instant.
                return new java.util.Date(ValueManager.decodeLong(s, 0));
            }
            else if (format.equals("datestr"))
            {
                try
                {
                    // removes separators from the string we get...
                    s = s.replace("-", "");
                    s = s.replace(" ", "");
                    s = s.replace(":", "");
                    // fills up by 00 until we have at least 14 afterwards
                    s = s + "00000000000000";
                    // take the string apart correctly
                    Calendar cal = ValueManager.getCalendar(timeZone);
                    // The fixed slices give year 0-4, month 4-6, day 6-8, hour 8-10, minute 10-12
                    // and second 12-14. The padding means a bare yyyyMMdd yields midnight.
                    cal.set(Calendar.YEAR, ValueManager.decodeInt(s.substring(0, 4), 0));
                    // Calendar months count from zero, so a typed month 01 is stored as 0.
                    cal.set(Calendar.MONTH, ValueManager.decodeInt(s.substring(4, 6), 0) - 1);
                    cal.set(Calendar.DAY_OF_MONTH, ValueManager.decodeInt(s.substring(6, 8), 0));
                    cal.set(Calendar.HOUR_OF_DAY, ValueManager.decodeInt(s.substring(8, 10), 0));
                    cal.set(Calendar.MINUTE, ValueManager.decodeInt(s.substring(10, 12), 0));
                    cal.set(Calendar.SECOND, ValueManager.decodeInt(s.substring(12, 14), 0));
                    return cal.getTime();
                }
                catch (Throwable t)
                {
                    // if there is some formatting issue: just fill up as good
                    // as possible
                    CLog.L.log(CLog.LL_WAR, "Problems when interpreting date: " + s);
                    // Any failure in the slicing above falls back to reading the current, already
                    // stripped string as a millisecond count.
                    return new java.util.Date(ValueManager.decodeLong(s, 0));
                }
            }
            else if (format.equals("time"))
            {
                return new java.util.Date(ValueManager.decodeLong(s, 0));
            }
            else if (format.equals("datetime"))
            {
                return new java.util.Date(ValueManager.decodeLong(s, 0));
            }
            else if (format.equals("biginteger"))
            {
                return new BigInteger(s);
            }
            else if (format.equals("boolean"))
            {
                // Only the exact text "true" gives the check-mark string; anything else, such as
                // "TRUE" or "false", gives an empty string, so the result is display text rather
                // than a Boolean.
                if (s.equals("true"))
                {
                    return " \u2714"; // check mark
                }
                else
                {
                    return "";
                }
            }
            // Keywords without a branch here, such as "mask", return the text unchanged.
            return s;
        }
        catch (Throwable t)
        {
            // Any conversion failure is logged with the input text and turned into a null value
            // instead of an exception.
            CLog.L.log(CLog.LL_ERR, "Could not transfer value into adequate data type for formatted field: " + s);
            return null;
        }
    }
}
