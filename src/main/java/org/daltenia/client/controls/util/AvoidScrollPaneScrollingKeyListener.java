package org.daltenia.client.controls.util;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;

/**
 * Consumes the navigation keys (up, down, page up, page down) of components inside a server side
 * scrolling grid, so that an enclosing scroll pane does not scroll by its own key bindings. Keys of
 * components that navigate with these keys themselves (lists, combos, tables, multi line text)
 * are left alone.
 */
public class AvoidScrollPaneScrollingKeyListener
    extends DefaultKeyListener
{
    @Override
    public void keyPressed(KeyEvent i_e)
    {
        consumeIfNavigationKey(i_e);
    }

    @Override
    public void keyReleased(KeyEvent i_e)
    {
        consumeIfNavigationKey(i_e);
    }

    private void consumeIfNavigationKey(KeyEvent i_e)
    {
        int code = i_e.getKeyCode();
        if (code != KeyEvent.VK_UP && code != KeyEvent.VK_DOWN && code != KeyEvent.VK_PAGE_UP && code != KeyEvent.VK_PAGE_DOWN)
        {
            return;
        }
        Object source = i_e.getSource();
        if (source instanceof Component && checkIfComponentNavigatesItself((Component) source))
        {
            return;
        }
        i_e.consume();
    }

    private boolean checkIfComponentNavigatesItself(Component i_c)
    {
        return i_c instanceof JComboBox || i_c instanceof JList || i_c instanceof JTable || i_c instanceof JTree
                || i_c instanceof JTextArea || i_c instanceof JEditorPane
                || (i_c.getParent() instanceof JComboBox);
    }
}
