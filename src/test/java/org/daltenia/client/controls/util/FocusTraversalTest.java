/*
 * Focus order is checked in two ways: TAB and SHIFT+TAB key events are posted on a page and the
 * test waits for the focus owner to change, and CCFocusManagement's container policy is asked
 * directly about fields in a FlexTableContainer built by hand. The static helpers
 * currentFocusOwner and pressTab are used by the first test.
 */
package org.daltenia.client.controls.util;

import static org.daltenia.client.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.impl.FlexTableContainer;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.page.Page;
import org.junit.jupiter.api.Test;

/**
 * TAB moves the focus across the fields in row order, into and out of a nested pane; SHIFT+TAB goes back. The
 * client's traversal policy follows the rows of the flex containers.
 */
public class FocusTraversalTest
{
    @Test
    public void tabMovesFocusInRowOrder() throws Exception
    {
        Page page = openPage("lay_focus");
        // The ids are in the expected TAB order, and the loop resolves each one to its text
        // component on the EDT.
        String[] ids = new String[] { "f1", "f2", "f3", "f4", "f5" };
        Component[] fields = new Component[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            // The id is copied into a local because the lambda cannot capture the changing loop
            // variable.
            String id = ids[i];
            fields[i] = onEdt(() -> find(element(page, id).getComponent(), JTextComponent.class));
        }
        focus(fields[0]);
        // Each press is handled later on the event queue, so every step waits until the focus
        // reaches the next field.
        for (int i = 1; i < fields.length; i++)
        {
            pressTab(0);
            Component expected = fields[i];
            waitFor(() -> currentFocusOwner() == expected);
        }
        // Starting from f5, three SHIFT+TAB presses must walk back to f4, f3 and f2.
        pressTab(InputEvent.SHIFT_DOWN_MASK);
        waitFor(() -> currentFocusOwner() == fields[3]);
        pressTab(InputEvent.SHIFT_DOWN_MASK);
        waitFor(() -> currentFocusOwner() == fields[2]);
        pressTab(InputEvent.SHIFT_DOWN_MASK);
        waitFor(() -> currentFocusOwner() == fields[1]);
    }

    @Test
    public void nextComponentFollowsTheRowsNotTheOrderOfAdding() throws Exception
    {
        JFrame frame = onEdt(() -> new JFrame());
        try
        {
            JTextField[] fields = onEdt(() ->
            {
                // The rows are created r1 then r2, so the row order is a, b, c, while the
                // components are added in the order c, a, b.
                FlexTableContainer container = new FlexTableContainer(null, "focus");
                Row row1 = container.addRow("r1");
                Row row2 = container.addRow("r2");
                JTextField a = new JTextField(), b = new JTextField(), c = new JTextField();
                // the second row's field is added to the container first
                container.addComponent(row2, c);
                container.addComponent(row1, a);
                container.addComponent(row1, b);
                for (JTextField f : new JTextField[] { a, b, c })
                    f.setPreferredSize(new Dimension(50, 20));
                // The frame gets the same policy that the assertions query below.
                frame.setFocusTraversalPolicy(CCFocusManagement.getContainerPolicy());
                frame.getContentPane().add(container);
                frame.setSize(200, 100);
                frame.setVisible(true);
                return new JTextField[] { a, b, c };
            });
            waitFor(() -> fields[2].isShowing());
            FocusTraversalPolicy policy = CCFocusManagement.getContainerPolicy();
            // After a comes b, and after b comes c; before c is b. This is the row order, not the
            // adding order, in which c came first.
            assertSame(fields[1], onEdt(() -> policy.getComponentAfter(frame, fields[0])));
            assertSame(fields[2], onEdt(() -> policy.getComponentAfter(frame, fields[1])));
            assertSame(fields[1], onEdt(() -> policy.getComponentBefore(frame, fields[2])));
            // a field moved out to the left (the way hidden content is parked) is skipped
            onEdt(() ->
            {
                // An x of -100 puts b outside the visible area, so afterwards the policy must go
                // straight from a to c.
                fields[1].setLocation(-100, 0);
                return null;
            });
            assertSame(fields[2], onEdt(() -> policy.getComponentAfter(frame, fields[0])));
        }
        finally
        {
            // Disposing in finally closes the frame even when an assertion fails.
            onEdt(() ->
            {
                frame.dispose();
                return null;
            });
        }
    }

    static Component currentFocusOwner()
    {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }

    /** Presses and releases TAB on the focus owner through the event queue, as the keyboard does. */
    static void pressTab(int modifiers) throws Exception
    {
        Component owner = onEdt(() -> currentFocusOwner());
        long when = System.currentTimeMillis();
        // Posting to the system queue, rather than dispatching the events directly, sends them
        // through the focus manager as real keystrokes would. The method returns before they are
        // handled, so callers must wait.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, when, modifiers, KeyEvent.VK_TAB, '\t'));
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(owner, KeyEvent.KEY_RELEASED, when, modifiers, KeyEvent.VK_TAB, '\t'));
    }
}
