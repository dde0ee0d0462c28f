/*
 * Each test opens its own copy of the inp_values page, changes input elements through the shared
 * helpers (typing, clicking, key events, popups), then presses the page's send button. The text
 * the server logs for that request is checked for id=value pairs, or for an id's absence. Input
 * must therefore be complete before send, which returns only once the request is answered. The
 * short date test instead calls the date formatter directly, without a page.
 */
package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.daltenia.client.elements.impl.InpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.CCFormatters;
import org.daltenia.client.controls.impl.DateSelection;
import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Values entered in the input elements of one page reach the stand-in server under each element's id. */
public class InpValuesTest
{
    @Test
    public void typedValuesReachServer() throws Exception
    {
        Page page = openPage("inp_values");
        type(comp(page, "fld", JTextComponent.class), "Hello");
        type(comp(page, "pwd", JTextComponent.class), "secret");
        type(comp(page, "num", JTextComponent.class), "1234");
        // long text: the icon opens a text area popup, its lines go to the server as lines
        FieldWithIcon lng = comp(page, "lng", FieldWithIcon.class);
        focus(lng.getTextComponent());
        run(() -> click(find(lng, JLabel.class)));
        // The long text editor lives in a popup rather than in the field, so it is found among
        // showing components inside a JPopupMenu.
        JTextArea area = showing(JTextArea.class, a -> isIn(a, JPopupMenu.class));
        type(area, "line1\nline2");
        // calendar field: the icon opens the date selection, a day pressed is the value
        FieldWithIcon cal = comp(page, "cal", FieldWithIcon.class);
        focus(cal.getTextComponent());
        run(() -> click(find(cal, JLabel.class)));
        JLabel day15 = showing(JLabel.class, l -> "15".equals(l.getText()) && isIn(l, DateSelection.class) && isIn(l, JPopupMenu.class));
        run(() -> click(day15));
        // Sending before the click has set the field's value would post nothing for cal.
        waitFor(() -> cal.getValue() != null);
        // This expects the date selection to open on the current month: today's year and month,
        // day 15, at midnight in the default time zone, compared as epoch milliseconds.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.DAY_OF_MONTH, 15);
        expected.set(Calendar.HOUR_OF_DAY, 0);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        String log = send(page);
        // The password is posted as its SHA-256 digest of the UTF-8 bytes, Base64 encoded: 32
        // digest bytes give 44 characters, so the plain text must never appear.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("secret".getBytes("UTF-8")));
        assertTrue(log.contains("fld=Hello"), log);
        assertTrue(log.contains("pwd=" + hash), log);
        assertTrue(log.contains("num=1234"), log);
        assertTrue(log.contains("lng=line1\nline2"), log);
        assertTrue(log.contains("cal=" + expected.getTimeInMillis()), log);
    }

    @Test
    public void passwordWithAsteriskIsSentAsTyped() throws Exception
    {
        Page page = openPage("inp_values");
        JTextComponent pwd = comp(page, "pwd", JTextComponent.class);
        type(pwd, "a*b");
        // Moving focus away and back checks that the field still holds the typed "a*b", so
        // appending "c" hashes "a*bc" rather than a masked or emptied text.
        focus(comp(page, "fld", JTextComponent.class));
        // back in the password, a character is added to the text typed before
        focus(pwd);
        run(() -> pwd.setText(pwd.getText() + "c"));
        String log = send(page);
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("a*bc".getBytes("UTF-8")));
        assertTrue(log.contains("pwd=" + hash), log);
    }

    @Test
    public void selectedValuesReachServer() throws Exception
    {
        Page page = openPage("inp_values");
        // combobox: the item picked in the opened list
        JComboBox<?> cb = comp(page, "cb", JComboBox.class);
        focus(cb);
        run(() -> cb.showPopup());
        JList<?> list = showing(JList.class, l -> l.getModel().getSize() == 2);
        run(() ->
        {
            // Setting the index alone does not pick the item; the mouse release inside cell 1's
            // bounds is what closes the popup and commits the choice, as a user's click would.
            list.setSelectedIndex(1);
            Rectangle r = list.getCellBounds(1, 1);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, r.x + 5, r.y + 2, 1, false, MouseEvent.BUTTON1));
        });
        waitFor(() -> !cb.isPopupVisible());
        // checkboxes: plain, and three-state starting in the null state
        AbstractButton chk = comp(page, "chk", AbstractButton.class);
        AbstractButton tri = comp(page, "tri", AbstractButton.class);
        run(() -> click(chk));
        run(() -> click(tri));
        // radio group: the second button
        AbstractButton rad2 = comp(page, "rad2", AbstractButton.class);
        run(() -> click(rad2));
        // slider moved by keyboard
        JSlider sld = comp(page, "sld", JSlider.class);
        focus(sld);
        // One right arrow moves the slider a single step; the log must then hold 11.
        key(sld, KeyEvent.VK_RIGHT);
        // calendar: a day pressed in the shown month of the value (15 March 2026)
        DateSelection day = comp(page, "day", DateSelection.class);
        // The day selection is part of the page itself, so it is searched directly instead of
        // through a popup.
        JLabel day20 = onEdt(() -> findShowing(day, JLabel.class, l -> "20".equals(l.getText())));
        run(() -> click(day20));
        Calendar expected = Calendar.getInstance();
        // Only the day changes; year, month and time of day stay those of the page's value, so the
        // posted milliseconds must match exactly.
        expected.setTimeInMillis(1773532800000L);
        expected.set(Calendar.DAY_OF_MONTH, 20);
        String log = send(page);
        assertTrue(log.contains("cb=b"), log);
        assertTrue(log.contains("chk=true"), log);
        assertTrue(log.contains("tri=false"), log);
        assertTrue(log.contains("rad2=two"), log);
        assertFalse(log.contains("rad1="), log);
        assertTrue(log.contains("sld=11"), log);
        assertTrue(log.contains("day=" + expected.getTimeInMillis()), log);
        // the scroll bar shows the page's value and, not moved, posts nothing
        assertEquals(50, (int) onEdt(() -> comp(page, "sbv", JScrollBar.class).getValue()));
        assertFalse(log.contains("sbv="), log);
    }

    @Test
    public void shortDateOfThisCenturyKeepsItsYear() throws Exception
    {
        // no century19resolution: 2005 is shown with two digits and read back as 2005, not 1905
        JFormattedTextField.AbstractFormatter f = new CCFormatters.CCDateFormatterFactory("short", null, null, null).getFormatter(null);
        Calendar cal = Calendar.getInstance();
        // The round trip turns the date into a two-digit year text and parses it back; a wrong
        // century would give 1905.
        cal.set(2005, Calendar.JUNE, 15);
        cal.setTime((Date) f.stringToValue(f.valueToString(cal.getTime())));
        assertEquals(2005, cal.get(Calendar.YEAR));
    }

    @Test
    public void radioClickedAgainStillReachesServer() throws Exception
    {
        Page page = openPage("inp_values");
        AbstractButton rad2 = comp(page, "rad2", AbstractButton.class);
        run(() -> click(rad2));
        // A second click on an already selected radio must not leave it out of the request.
        run(() -> click(rad2));
        String log = send(page);
        assertTrue(log.contains("rad2=two"), log);
    }
}
