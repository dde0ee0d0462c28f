/*
 * Narrows the touch keyboard to a digit pad: the constructor shows the text in clear, without a
 * layout URL or shift, and immediately calls displayLayout, whose lookup comes back to
 * createNumericLayout for the key table.
 */
package org.daltenia.client.controls.impl;

import java.text.DecimalFormatSymbols;

import org.daltenia.client.page.Page;

/**
 * Numeric touch pad: digits, minus and - for decimal formats - the decimal separator of the
 * default locale.
 */
public class TouchFieldNumeric
    extends TouchFieldGeneric
{
    /**
     * Pad with decimal separator.
     */
    public TouchFieldNumeric(Page i_page, String i_name, String i_restrictToKeys)
    {
        this(i_page, i_name, true, i_restrictToKeys);
    }

    public TouchFieldNumeric(Page i_page, String i_name, boolean i_withDecimalSeparator, String i_restrictToKeys)
    {
        super(i_page, i_name, true, null, false, i_restrictToKeys);
        displayLayout(i_withDecimalSeparator ? "numeric" : "numericint");
    }

    static String[][] createNumericLayout(boolean i_withDecimalSeparator)
    {
        // The separator comes from the default locale, e.g. a comma under a German locale; without
        // it, the slot holds the clear key.
        String last = i_withDecimalSeparator ? "" + new DecimalFormatSymbols().getDecimalSeparator() : KEY_CLEAR;
        return new String[][] {
                { "7", "8", "9", KEY_BACK },
                { "4", "5", "6", "-" },
                { "1", "2", "3", KEY_OK },
                { "0", last } };
    }
}
