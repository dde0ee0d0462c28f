package org.daltenia.client.elements.impl;

import static org.daltenia.client.ClientTestSupport.*;
import static org.daltenia.client.elements.impl.InpTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.TouchFieldGeneric;
import org.daltenia.client.controls.impl.TouchFieldNumeric;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/** Fields with touch support open the touch keyboard on a press; the keys typed there reach the server. */
public class InpTouchTest
{
    @Test
    public void touchInputReachesServer() throws Exception
    {
        Page page = openPage("inp_touch");
        JTextComponent tf = comp(page, "tf", JTextComponent.class);
        focus(tf);
        press(tf);
        tap(TouchFieldGeneric.class, "h");
        tap(TouchFieldGeneric.class, "i");
        tap(TouchFieldGeneric.class, "OK");
        waitFor(() -> "hi".equals(tf.getText()));
        // formatted field (int): the numeric pad
        JTextComponent tn = comp(page, "tn", JTextComponent.class);
        focus(tn);
        press(tn);
        tap(TouchFieldNumeric.class, "4");
        tap(TouchFieldNumeric.class, "2");
        tap(TouchFieldNumeric.class, "OK");
        waitFor(() -> "42".equals(tn.getText()));
        String log = send(page);
        assertTrue(log.contains("tf=hi"), log);
        assertTrue(log.contains("tn=42"), log);
    }

    static void press(java.awt.Component c) throws Exception
    {
        run(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
    }

    /** Taps the key with the label on the showing touch keyboard of the type. */
    static void tap(Class<? extends TouchFieldGeneric> keyboard, String label) throws Exception
    {
        JButton key = showing(JButton.class, b -> label.equals(b.getText()) && isIn(b, keyboard));
        run(() -> key.doClick());
    }
}
