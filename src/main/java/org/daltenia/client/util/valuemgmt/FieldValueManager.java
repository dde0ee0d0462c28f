package org.daltenia.client.util.valuemgmt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JFormattedTextField;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.impl.IFormattedField;

/**
 * Value rules of input fields: number and color checks, date/time short input, exact time, and
 * the one-line representation of multi-line texts (a line break shows as the two characters
 * "\n").
 */
public class FieldValueManager
{
    /** Line break in the one-line representation of a multi-line text. */
    static final String ONELINE_BREAK = "\\n";

    // ------------------------------------------------------------------------
    // multi line / one line
    // ------------------------------------------------------------------------

    /**
     * Line breaks ("\r\n", "\r", "\n") become the two characters "\n".
     */
    public static String convertMulitLineIntoOneLine(String i_text)
    {
        if (i_text == null)
            return null;
        return i_text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", ONELINE_BREAK);
    }

    /**
     * The two characters "\n" become line breaks ("\n").
     */
    public static String convertOneLineIntoNormalMultiLine(String i_text)
    {
        if (i_text == null)
            return null;
        return i_text.replace(ONELINE_BREAK, "\n");
    }

    /**
     * Caret position in the one-line text to the position in the multi-line text.
     */
    public static int convertCaretPositionForMultiLine(int i_caretPosition, String i_oneLineText)
    {
        if (i_oneLineText == null)
            return i_caretPosition;
        int result = i_caretPosition;
        int index = i_oneLineText.indexOf(ONELINE_BREAK);
        while (index >= 0 && index < i_caretPosition)
        {
            // the marker is two characters in the one-line text and one in the multi-line text
            result--;
            index = i_oneLineText.indexOf(ONELINE_BREAK, index + ONELINE_BREAK.length());
        }
        return Math.max(0, result);
    }

    /**
     * Caret position in the multi-line text to the position in the one-line text.
     */
    public static int convertCaretPositionForOneLine(int i_caretPosition, String i_multiLineText)
    {
        if (i_multiLineText == null)
            return i_caretPosition;
        String text = i_multiLineText.replace("\r\n", "\n").replace('\r', '\n');
        int result = i_caretPosition;
        for (int i = 0; i < i_caretPosition && i < text.length(); i++)
        {
            if (text.charAt(i) == '\n')
                result++;
        }
        return result;
    }

    /**
     * Removes line breaks from the field text (e.g. after pasting into a one-line field).
     */
    public static void removeLineBreaks(IFormattedField i_field)
    {
        String text = i_field.getText();
        if (text == null || (text.indexOf('\n') < 0 && text.indexOf('\r') < 0))
            return;
        String newText = text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
        int caret = Math.min(i_field.getCaretPosition(), newText.length());
        i_field.setText(newText);
        i_field.setCaretPosition(caret);
    }

    // ------------------------------------------------------------------------
    // numbers
    // ------------------------------------------------------------------------

    /**
     * Number of decimals of a format mask "decN" or "decmaxN" (e.g. "dec2" gives 2), or of a
     * decimal pattern ("#,##0.00" gives 2); -1 if the mask defines none.
     */
    public static int getNumberOfDecimals(String i_formatmask)
    {
        if (i_formatmask == null)
            return -1;
        String mask = i_formatmask.trim();
        String number = null;
        if (mask.startsWith("decmax"))
            number = mask.substring(6);
        else if (mask.startsWith("dec"))
            number = mask.substring(3);
        if (number != null)
            return ValueManager.decodeInt(number, -1);
        return -1;
    }

    /**
     * Scale of the value according to the format mask: "decN" gives exactly N decimals,
     * "decmaxN" at most N (rounded half up). Other masks leave the value unchanged.
     */
    public static BigDecimal rightScale(BigDecimal i_value, String i_formatmask)
    {
        if (i_value == null)
            return null;
        int decimals = getNumberOfDecimals(i_formatmask);
        if (decimals < 0)
            return i_value;
        if (i_formatmask.trim().startsWith("decmax"))
        {
            if (i_value.scale() > decimals)
                return i_value.setScale(decimals, RoundingMode.HALF_UP);
            return i_value;
        }
        return i_value.setScale(decimals, RoundingMode.HALF_UP);
    }

    static boolean isIntegerFormat(String i_format)
    {
        return "int".equals(i_format) || "short".equals(i_format) || "long".equals(i_format) || "biginteger".equals(i_format);
    }

    static boolean isDecimalFormat(String i_format)
    {
        return "float".equals(i_format) || "double".equals(i_format) || "bigdecimal".equals(i_format);
    }

    /**
     * Number fields accept only digits, signs, blanks and the grouping separator of the
     * locale, plus the decimal separator (and an exponent for float/double) for decimal
     * formats.
     *
     * @throws IllegalArgumentException for any other character
     */
    public static void processSpecialChecksForNumbers(IFormattedField i_field, String i_format, String i_formatmask, String i_language,
            String i_country)
    {
        if (!isIntegerFormat(i_format) && !isDecimalFormat(i_format))
            return;
        String text = i_field.getText();
        if (text == null)
            return;
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(findLocale(i_language, i_country));
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (Character.isDigit(c) || c == '+' || c == '-' || Character.isWhitespace(c) || c == dfs.getGroupingSeparator()
                    || c == '\u00A0')
                continue;
            if (isDecimalFormat(i_format) && c == dfs.getDecimalSeparator())
                continue;
            if (("float".equals(i_format) || "double".equals(i_format)) && (c == 'E' || c == 'e'))
                continue;
            throw new IllegalArgumentException("Character '" + c + "' is not allowed in number: " + text);
        }
    }

    /**
     * A trailing minus ("100-") is moved to the front ("-100").
     */
    public static void processSpecialValueRulesForNumbers(IFormattedField i_field, String i_format, String i_formatmask, String i_language,
            String i_country)
    {
        if (!isIntegerFormat(i_format) && !isDecimalFormat(i_format))
            return;
        String text = i_field.getText();
        if (text == null)
            return;
        String trimmed = text.trim();
        if (trimmed.length() > 1 && trimmed.endsWith("-") && !trimmed.startsWith("-"))
        {
            i_field.setText("-" + trimmed.substring(0, trimmed.length() - 1).trim());
        }
    }

    // ------------------------------------------------------------------------
    // colors
    // ------------------------------------------------------------------------

    /**
     * Fields with format "color" accept "#RRGGBB" or "#RRGGBBAA" only.
     *
     * @throws IllegalArgumentException for other texts
     */
    public static void processSpecialChecksForColor(IFormattedField i_field, String i_format, String i_value)
    {
        if (!"color".equals(i_format))
            return;
        String text = i_field.getText();
        if (text == null || text.trim().length() == 0)
            return;
        if (!text.trim().matches("#([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})"))
        {
            throw new IllegalArgumentException("Not a color (#RRGGBB or #RRGGBBAA): " + text);
        }
    }

    // ------------------------------------------------------------------------
    // dates
    // ------------------------------------------------------------------------

    /**
     * Short input for date, datetime and time fields is expanded into the formatted text:
     * "+3"/"-1" (days from today), "5" (day in this month), "0512" (day and month), "051224" /
     * "05122024" (day, month, year; the order follows the locale or i_dateformatrule, e.g. "MDY");
     * times as "9", "930", "0930", "093015". With i_avoidshortcutyy two-digit years are not
     * expanded. With exact time the time of day of a date comes from i_exacttimehhmmssmmm.
     *
     * @return true when the text needs no further processing
     */
    public static boolean processSpecialFormattingRulesForDates(IFormattedField i_field, String i_format, String i_formatmask, String i_timezone,
            boolean i_exacttime, String i_exacttimehhmmssmmm, String i_dateformatrule, String i_country, String i_language,
            boolean i_avoidshortcutyy)
    {
        boolean isDate = "date".equals(i_format) || "datestr".equals(i_format);
        boolean isDateTime = "datetime".equals(i_format);
        boolean isTime = "time".equals(i_format);
        if (!isDate && !isDateTime && !isTime)
            return true;
        String text = i_field.getText() == null ? "" : i_field.getText().trim();
        if (text.length() == 0)
            return true;
        Calendar cal = ValueManager.getCalendar(i_timezone);
        cal.setTime(new Date());
        String datePart = text;
        String timePart = null;
        if (isDateTime)
        {
            int blank = text.indexOf(' ');
            if (blank >= 0)
            {
                datePart = text.substring(0, blank);
                timePart = text.substring(blank + 1).trim();
            }
        }
        else if (isTime)
        {
            datePart = null;
            timePart = text;
        }
        if (datePart != null)
        {
            if (!applyDateShortcut(cal, datePart, i_dateformatrule, findLocale(i_language, i_country), i_avoidshortcutyy))
                return true;
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (i_exacttime && i_exacttimehhmmssmmm != null)
                setExactTime(cal, i_exacttimehhmmssmmm);
        }
        if (timePart != null)
        {
            if (!applyTimeShortcut(cal, timePart))
                return true;
        }
        JFormattedTextField.AbstractFormatter formatter = i_field.getFormatter();
        if (formatter == null)
            return true;
        try
        {
            String newText = formatter.valueToString(cal.getTime());
            if (newText != null && !newText.equals(i_field.getText()))
                i_field.setText(newText);
        }
        catch (Throwable t)
        {
            // the text stays as typed; the formatter reports it when committing
        }
        return true;
    }

    /**
     * Sets the date of the calendar from the short input; false if the text is no short input.
     */
    private static boolean applyDateShortcut(Calendar i_cal, String i_text, String i_rule, Locale i_locale, boolean i_avoidshortcutyy)
    {
        if (i_text.matches("[+-][0-9]{1,5}"))
        {
            i_cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(i_text.substring(1)) * (i_text.startsWith("-") ? -1 : 1));
            return true;
        }
        if (!i_text.matches("[0-9]{1,8}"))
            return false;
        int length = i_text.length();
        if (length <= 2)
        {
            i_cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(i_text));
            return true;
        }
        if (length != 4 && length != 6 && length != 8)
            return false;
        if (length == 6 && i_avoidshortcutyy)
            return false;
        String order = findDateOrder(i_rule, i_locale);
        int day = 1, month = 1, year = i_cal.get(Calendar.YEAR);
        int pos = 0;
        for (int i = 0; i < order.length(); i++)
        {
            char c = order.charAt(i);
            if (c == 'Y')
            {
                if (length == 4)
                    continue;
                int yearLength = length == 6 ? 2 : 4;
                year = Integer.parseInt(i_text.substring(pos, pos + yearLength));
                if (yearLength == 2)
                    year = resolveTwoDigitYear(year);
                pos += yearLength;
            }
            else
            {
                int value = Integer.parseInt(i_text.substring(pos, pos + 2));
                if (c == 'D')
                    day = value;
                else
                    month = value;
                pos += 2;
            }
        }
        i_cal.set(Calendar.YEAR, year);
        i_cal.set(Calendar.MONTH, month - 1);
        i_cal.set(Calendar.DAY_OF_MONTH, day);
        return true;
    }

    private static int resolveTwoDigitYear(int i_year)
    {
        int resolution = LocalClientConfiguration.s_century19resolution;
        if (resolution >= 0 && i_year >= resolution)
            return 1900 + i_year;
        return 2000 + i_year;
    }

    /**
     * "DMY", "MDY", "YMD", ...: from the rule if it is such a text, otherwise from the short date
     * pattern of the locale.
     */
    private static String findDateOrder(String i_rule, Locale i_locale)
    {
        if (i_rule != null)
        {
            String rule = ValueManager.toUpperCaseId(i_rule.trim());
            if (rule.length() == 3 && rule.indexOf('D') >= 0 && rule.indexOf('M') >= 0 && rule.indexOf('Y') >= 0)
                return rule;
        }
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, i_locale);
        if (df instanceof SimpleDateFormat)
        {
            String pattern = ((SimpleDateFormat) df).toPattern();
            int d = pattern.indexOf('d');
            int m = pattern.indexOf('M');
            int y = pattern.indexOf('y');
            if (d >= 0 && m >= 0 && y >= 0)
            {
                if (y < m && y < d)
                    return m < d ? "YMD" : "YDM";
                if (m < d)
                    return "MDY";
            }
        }
        return "DMY";
    }

    /**
     * "9" (hour), "930"/"0930" (hour, minute), "093015" (with seconds); false for other texts.
     */
    private static boolean applyTimeShortcut(Calendar i_cal, String i_text)
    {
        if (!i_text.matches("[0-9]{1,6}") || i_text.length() == 5)
            return false;
        String t = i_text.length() == 3 ? "0" + i_text : i_text;
        int hour = 0, minute = 0, second = 0;
        if (t.length() <= 2)
        {
            hour = Integer.parseInt(t);
        }
        else
        {
            hour = Integer.parseInt(t.substring(0, 2));
            minute = Integer.parseInt(t.substring(2, 4));
            if (t.length() == 6)
                second = Integer.parseInt(t.substring(4, 6));
        }
        i_cal.set(Calendar.HOUR_OF_DAY, hour);
        i_cal.set(Calendar.MINUTE, minute);
        i_cal.set(Calendar.SECOND, second);
        i_cal.set(Calendar.MILLISECOND, 0);
        return true;
    }

    /**
     * A field that still shows the message text (a hint inside the empty field) has no value.
     */
    public static void processSpecialValueRulesForDates(IFormattedField i_field, String i_format, String i_formatmask, String i_messageText,
            String i_exacttimehhmmssmmm)
    {
        if (i_messageText != null && i_messageText.equals(i_field.getText()))
        {
            i_field.setValue(null);
        }
    }

    /**
     * Sets the parts of the time that the format does not show to the exact time
     * ("HHMMSSMMM"): all of the time of day for "date", seconds and milliseconds for "datetime"/
     * "time" with mask "short" (or none), else milliseconds only. Null exact time means 0.
     */
    public static Date buildExactTime(Date i_date, String i_timezone, String i_format, String i_formatmask, String i_exacttimehhmmssmmm)
    {
        if (i_date == null)
            return null;
        Calendar cal = ValueManager.getCalendar(i_timezone);
        cal.setTime(i_date);
        String exact = i_exacttimehhmmssmmm == null ? "000000000" : i_exacttimehhmmssmmm;
        if ("date".equals(i_format) || "datestr".equals(i_format))
        {
            setExactTime(cal, exact);
        }
        else
        {
            boolean withSeconds = !(i_formatmask == null || i_formatmask.equals("short") || i_formatmask.endsWith("/short"));
            if (!withSeconds)
                cal.set(Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM(exact));
            cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(exact));
        }
        return cal.getTime();
    }

    private static void setExactTime(Calendar i_cal, String i_exact)
    {
        i_cal.set(Calendar.HOUR_OF_DAY, ValueManager.getExactHourFromHHMMSSMMM(i_exact));
        i_cal.set(Calendar.MINUTE, ValueManager.getExactMinuteFromHHMMSSMMM(i_exact));
        i_cal.set(Calendar.SECOND, ValueManager.getExactSecondFromHHMMSSMMM(i_exact));
        i_cal.set(Calendar.MILLISECOND, ValueManager.getExactMilliSecondFromHHMMSSMMM(i_exact));
    }

    private static Locale findLocale(String i_language, String i_country)
    {
        if (i_language == null || i_language.length() == 0)
            return Locale.getDefault();
        return new Locale(i_language, i_country == null ? "" : i_country);
    }
}
