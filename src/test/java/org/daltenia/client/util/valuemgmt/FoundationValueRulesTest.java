/*
 * Checks the static parsing and formatting rules of ValueManager, Scale and Message by direct
 * calls with fixed inputs, each assertion pinning one case. The cases are defaults for unreadable
 * input, escaping in CSV and method strings, hex and colour forms, and size scaling. Only the size
 * test changes shared state, the static size factor, and it resets that factor to 1 in finally.
 */
package org.daltenia.client.util.valuemgmt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.daltenia.client.asynch.Message;
import org.junit.jupiter.api.Test;

/** Rules of ValueManager and Scale that client parameters, bus messages, event logs, replay files and page sizes rest on. */
public class FoundationValueRulesTest
{
    @Test
    public void parameterValuesFallBackToDefaults()
    {
        assertEquals(5, ValueManager.decodeInt(" +5 ", 0));
        // A unit suffix makes the whole text unreadable as an int, so the default comes back
        // instead of 5.
        assertEquals(7, ValueManager.decodeInt("5px", 7));
        assertEquals(3, ValueManager.decodeInt(null, 3));
        assertEquals(1.25f, ValueManager.decodeFloat("1.25", 1f));
        assertEquals(1f, ValueManager.decodeFloat("big", 1f));
        assertTrue(ValueManager.decodeBoolean(" TRUE", false));
        assertTrue(ValueManager.decodeBoolean("yes", true));
        assertFalse(ValueManager.decodeBoolean(null, false));

        Map<String, String> params = new HashMap<String, String>();
        params.put("title", "old");
        // Query values are URL-decoded and replace existing keys ("title" was "old"). A name
        // without "=" maps to the empty string, and the path adds nothing, which leaves 3 entries.
        ValueManager.addURLClientParametersToParameterMap("/demo/faces/p.jsp?sizefactor=1.5&title=A%20%26%20B&kiosk", params);
        assertEquals("1.5", params.get("sizefactor"));
        assertEquals("A & B", params.get("title"));
        assertEquals("", params.get("kiosk"));
        assertEquals(3, params.size());
    }

    @Test
    public void csvMethodsAndHexKeepEscapedSeparators()
    {
        assertArrayEquals(new String[] { "501", "1000", "1", "1", "10", "20" }, ValueManager.decodeCSV("501;1000;1;1;10;20"));
        assertArrayEquals(new String[] { "a,b", "", "c;" }, ValueManager.decodeCSV("a\\x2Cb,,c\\x3B"));
        // An empty text yields no fields at all, not one empty field.
        assertArrayEquals(new String[0], ValueManager.decodeCSV(""));
        assertArrayEquals(new String[] { "x", null }, ValueManager.decodeCSV("x,@null@", "@null@"));
        // null is written as an empty field, so decoding gives "" back rather than null unless a
        // null marker is used, as above.
        assertEquals("a\\x2Cb,,c\\x3B", ValueManager.encodeCSV(new String[] { "a,b", null, "c;" }));

        String method = ValueManager.encodeMethod("drop", new String[] { "f1:x", "1,5" });
        assertEquals("drop(f1:x,1\\x2C5)", method);
        Message message = new Message(method);
        assertEquals("drop", message.getCommand());
        assertArrayEquals(new String[] { "f1:x", "1,5" }, message.getParameters());
        // Empty brackets give no parameters, and a text without brackets is rejected.
        assertArrayEquals(new String[0], new Message("dalteniaHeartbeatSeccond()").getParameters());
        assertThrows(IllegalArgumentException.class, () -> new Message("nobrackets"));

        byte[] bytes = new byte[] { 0, 10, -1, 127 };
        // Each byte becomes two upper-case digits, with -1 read as unsigned FF; decoding also
        // accepts lower case.
        assertEquals("000AFF7F", ValueManager.encodeHexString(bytes));
        assertArrayEquals(bytes, ValueManager.decodeHexString("000aff7f"));
    }

    @Test
    public void colorsWithAlphaAndDefaults()
    {
        assertEquals(new Color(255, 128, 0), ValueManager.decodeColor("#FF8000"));
        // Eight digits add alpha as the last byte, and the "#" is optional.
        assertEquals(new Color(255, 128, 0, 128), ValueManager.decodeColor("ff800080"));
        assertNull(ValueManager.decodeColor("#12345"));
        assertNull(ValueManager.decodeColor("red"));
        assertEquals(Color.WHITE, ValueManager.decodeColor("red", "#FFFFFF"));
        assertEquals(Color.BLACK, ValueManager.decodeColor(null, "#000000"));
        assertEquals("#FF8000", ValueManager.encodeColor(new Color(255, 128, 0)));
        // Alpha is written only when it is not 255, so opaque colours keep six digits.
        assertEquals("#FF800080", ValueManager.encodeColor(new Color(255, 128, 0, 128)));
    }

    @Test
    public void sizesFollowTheSizeFactorExceptPercentages()
    {
        try
        {
            // A factor of 0 reads back as 1.
            Scale.setSizeFactor(0f);
            assertEquals(1f, Scale.getSizeFactor());
            Scale.setSizeFactor(1.5f);
            assertEquals(150, ValueManager.decodeSize("100"));
            // With factor 1.5, plain sizes scale (100 to 150) and percentages come back negative
            // and unscaled (50% to -50). A trailing "+" marks a scaled hint, and the part after
            // ";" is a scaled minimum (200 to 300), or -1 when it is missing.
            assertEquals(-50, ValueManager.decodeSize("50%"));
            assertEquals(300, ValueManager.decodeSize("200+"));
            assertTrue(ValueManager.checkIfSizeIsHintOnly("200+"));
            assertFalse(ValueManager.checkIfSizeIsHintOnly("100%;200"));
            assertEquals(300, ValueManager.decodeMinSize("100%;200"));
            assertEquals(-1, ValueManager.decodeMinSize("100%"));
            assertEquals(7, ValueManager.decodeSize("wide", 7));
            assertEquals(-1, ValueManager.decodeSize(null, -1));
            // calculateScaledSize passes negatives through unchanged, while the other variant
            // scales them too (-4 to -6); calculateSize divides back (300 to 200).
            assertEquals(-3, Scale.calculateScaledSize(-3));
            assertEquals(-6, Scale.calculateScaledSizeAllowingNegativeValues(-4));
            assertEquals(200, Scale.calculateSize(300));
            // Spaces after commas are accepted, and encoding undoes both the scale and the
            // negative sign.
            assertArrayEquals(new int[] { 150, -50 }, ValueManager.decodeStraightSizeCSV("100, 50%"));
            assertEquals("100,50%", ValueManager.encodeStraightSizeCSV(new int[] { 150, -50 }));
        }
        finally
        {
            // The factor is static, so it goes back to 1 for later tests.
            Scale.setSizeFactor(1f);
        }
    }
}
