/*
 * Shows a text field above a panel of on-screen keys and turns key clicks into edits of that
 * field. The constructor builds only the field; keys appear after displayLayout, which fills a
 * grid from a layout table and records the letter keys so that the shared shift state can relabel
 * and enable them. processKey applies one key: OK finishes, shift toggles, clear and back delete,
 * and other keys insert at the caret. Edits from the keys or from a physical keyboard reach the
 * listeners through the document listener, except while setValue runs, and Enter or OK send the
 * finished event.
 */
package org.daltenia.client.controls.impl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultDocumentListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.elements.impl.FIELDElement;
import org.daltenia.client.page.Page;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.Scale;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * On-screen keyboard with a text field on top, shown in a popup for touch input. Every change of
 * the text is passed to the action listeners as ACTION_PERFORMED event; finishing the input (OK
 * key or Enter) is passed as event with id 888. Built-in layouts: "qwert" (default), "numeric"
 * and "numericint". Keys that are not allowed by the restriction string are disabled.
 */
public class TouchFieldGeneric
    extends PaintPanel
{
    /**
     * Event id of "input finished".
     */
    static final int ID_FINISHED = 888;

    /**
     * Special keys are written in braces so they cannot clash with a one-character key; createKey
     * and updateLetterCase treat only one-character keys as characters.
     */
    static final String KEY_BACK = "{back}";

    static final String KEY_CLEAR = "{clear}";

    static final String KEY_SHIFT = "{shift}";

    static final String KEY_SPACE = "{space}";

    static final String KEY_OK = "{ok}";

    /**
     * Rows may differ in length: displayLayout widens the keys of shorter rows, so the last row of
     * three keys still spans all eleven columns.
     */
    static final String[][] LAYOUT_QWERT = new String[][] {
            { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", KEY_BACK },
            { "q", "w", "e", "r", "t", "y", "u", "i", "o", "p", "@" },
            { "a", "s", "d", "f", "g", "h", "j", "k", "l", ":", "/" },
            { KEY_SHIFT, "z", "x", "c", "v", "b", "n", "m", ",", ".", "-" },
            { KEY_CLEAR, KEY_SPACE, KEY_OK } };

    static final int BASE_KEY_SIZE = 40;

    /**
     * Shared by every instance and read in displayLayout, so a new factor applies only to layouts
     * built afterwards.
     */
    static float s_sizeFactor = 1f;

    /**
     * Factor applied to the key size of all touch dialogs; invalid or missing values mean 1.
     */
    public static void initializeTouchDialogSizeFactor(String i_value)
    {
        float factor = ValueManager.decodeFloat(i_value, 1f);
        // Zero or negative factors also fall back to 1, so keys never get a zero or negative size.
        s_sizeFactor = factor > 0 ? factor : 1f;
    }

    protected Page m_page;

    protected String m_touchLayoutURL;

    protected boolean m_shift;

    protected String m_restrictToKeys;

    protected boolean m_withSelectAll = false;

    protected JTextComponent m_textField;

    protected JPanel m_keyPanel = new JPanel(new GridBagLayout());

    List<DefaultActionListener> m_actionListeners = new ArrayList<DefaultActionListener>();

    /**
     * Letter keys of the current layout; their labels and enabled state follow the shift state.
     */
    List<JButton> m_letterButtons = new ArrayList<JButton>();

    /**
     * Set only while setValue runs; document events fire during setText, so fireChange sees the
     * flag and stays silent.
     */
    boolean m_blockChangeEvents = false;

    /**
     * @param i_showText false: the text is echoed masked (passwords)
     * @param i_touchLayoutURL configured location of touch layouts; the built-in layouts are used
     * @param i_startWithShift letters start upper case
     * @param i_restrictToKeys allowed characters, null for all
     */
    public TouchFieldGeneric(Page i_page, String i_name, boolean i_showText, String i_touchLayoutURL, boolean i_startWithShift,
            String i_restrictToKeys)
    {
        m_page = i_page;
        m_touchLayoutURL = i_touchLayoutURL;
        m_shift = i_startWithShift;
        m_restrictToKeys = i_restrictToKeys;
        setName(i_name);
        setImageLoader(i_page);
        setLayout(new BorderLayout(0, 4));
        int gap = Scale.calculateScaledSize(4);
        setBorder(BorderFactory.createEmptyBorder(gap, gap, gap, gap));

        // A password field echoes its text masked.
        m_textField = i_showText ? new JTextField() : new JPasswordField();
        m_textField.setFont(m_textField.getFont().deriveFont(m_textField.getFont().getSize2D() * 1.3f));
        // The restriction listener filters typing on a physical keyboard; the on-screen keys are
        // restricted by being disabled instead.
        if (i_restrictToKeys != null)
        {
            FIELDElement.RestrictionKeyListener rkl = new FIELDElement.RestrictionKeyListener();
            rkl.setRestricttokeys(i_restrictToKeys);
            m_textField.addKeyListener(rkl);
        }
        m_textField.addKeyListener(new DefaultKeyListener()
        {
            @Override
            public void keyPressed(KeyEvent i_e)
            {
                if (i_e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    // Consumed so that Enter is not processed further after the finished event.
                    i_e.consume();
                    fireActionEvent(ID_FINISHED, "finished");
                }
            }
        });
        // Inserts and removes each produce one change event; replacing non-empty text, as setText
        // does, removes and then inserts and so yields two.
        m_textField.getDocument().addDocumentListener(new DefaultDocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent i_e)
            {
                fireChange();
            }

            @Override
            public void removeUpdate(DocumentEvent i_e)
            {
                fireChange();
            }
        });
        m_keyPanel.setOpaque(false);
        add(m_textField, BorderLayout.NORTH);
        add(m_keyPanel, BorderLayout.CENTER);
    }

    public void addActionListener(DefaultActionListener i_listener)
    {
        m_actionListeners.add(i_listener);
    }

    public void setWithSelectAll(boolean i_value)
    {
        m_withSelectAll = i_value;
    }

    public String getValue()
    {
        return m_textField.getText();
    }

    /**
     * Sets the text without notifying the listeners.
     */
    public void setValue(String i_value)
    {
        // The flag is reset in finally, so a failing setText cannot leave change events blocked
        // for good.
        m_blockChangeEvents = true;
        try
        {
            m_textField.setText(i_value == null ? "" : i_value);
        }
        finally
        {
            m_blockChangeEvents = false;
        }
    }

    /**
     * Moves the focus into the text field, selecting all text or placing the caret at the end.
     */
    public void focusTextField(final boolean i_selectAll)
    {
        // Focus and selection are applied later on the event thread, after the events already
        // pending.
        CCSwingUtil.invokeLater(new Runnable()
        {
            public void run()
            {
                CCFocusSetter.requestFocus(m_textField, this);
                // A true m_withSelectAll selects all text even when the caller passes false.
                if (i_selectAll || m_withSelectAll)
                {
                    m_textField.selectAll();
                }
                else
                {
                    CCSwingUtil.setCaretPosition(m_textField, m_textField.getDocument().getLength());
                }
            }
        });
    }

    /**
     * Builds the keys of the named layout; unknown names get the "qwert" layout.
     */
    public void displayLayout(String i_layoutName)
    {
        String[][] layout = findLayout(i_layoutName);
        m_keyPanel.removeAll();
        // Cleared because createKey adds each new letter key; otherwise updateLetterCase would
        // still relabel the old buttons.
        m_letterButtons.clear();
        // Example: with factor 1.5, the base size 40 becomes 60 before scaling.
        int size = Scale.calculateScaledSize(Math.round(BASE_KEY_SIZE * s_sizeFactor));
        int columns = 0;
        for (String[] row : layout)
        {
            columns = Math.max(columns, row.length);
        }
        for (int r = 0; r < layout.length; r++)
        {
            String[] row = layout[r];
            // the keys of shorter rows are widened so that every row fills the width
            int span = Math.max(1, columns / row.length);
            int x = 0;
            for (int c = 0; c < row.length; c++)
            {
                // The last key takes the columns left over by integer division, 11 - 3 - 3 = 5 in
                // the qwert table's last row, so every row ends at the same column.
                int width = (c == row.length - 1) ? columns - x : span;
                JButton button = createKey(row[c]);
                // The key's preferred width is the key size times its column span.
                button.setPreferredSize(new Dimension(size * width, size));
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = x;
                gbc.gridy = r;
                gbc.gridwidth = width;
                gbc.fill = GridBagConstraints.BOTH;
                gbc.insets = new Insets(1, 1, 1, 1);
                m_keyPanel.add(button, gbc);
                x += width;
            }
        }
        // Applies the current shift state and the restriction to the new letter keys.
        updateLetterCase();
        revalidate();
        repaint();
    }

    protected String[][] findLayout(String i_layoutName)
    {
        if ("numeric".equals(i_layoutName))
        {
            return TouchFieldNumeric.createNumericLayout(true);
        }
        if ("numericint".equals(i_layoutName))
        {
            return TouchFieldNumeric.createNumericLayout(false);
        }
        // A null name or "qwert" selects the default without a warning; the layout URL appears
        // only in the message.
        if (i_layoutName != null && !"qwert".equals(i_layoutName))
        {
            CLog.L.log(CLog.LL_WAR, "Touch layout " + i_layoutName + " is not built in (layout URL " + m_touchLayoutURL
                    + "), using qwert");
        }
        return LAYOUT_QWERT;
    }

    private JButton createKey(final String i_key)
    {
        JButton button = new JButton(keyLabel(i_key));
        // Non-focusable keys leave the focus in the text field when clicked, so the caret and
        // selection stay where the keys edit.
        button.setFocusable(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        // Multi-character entries are the brace keys and stay enabled; letters are enabled in
        // updateLetterCase according to their case, and other single characters are enabled here.
        if (i_key.length() == 1)
        {
            if (Character.isLetter(i_key.charAt(0)))
            {
                m_letterButtons.add(button);
            }
            else if (!checkIfKeyIsAllowed(i_key.charAt(0)))
            {
                button.setEnabled(false);
            }
        }
        button.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent i_e)
            {
                processKey(i_key);
            }
        });
        return button;
    }

    private String keyLabel(String i_key)
    {
        if (KEY_BACK.equals(i_key))
        {
            return "\u2190";
        }
        if (KEY_CLEAR.equals(i_key))
        {
            return "C";
        }
        if (KEY_SHIFT.equals(i_key))
        {
            return "\u21e7";
        }
        if (KEY_SPACE.equals(i_key))
        {
            return " ";
        }
        if (KEY_OK.equals(i_key))
        {
            return "OK";
        }
        return i_key;
    }

    private boolean checkIfKeyIsAllowed(char i_char)
    {
        // The check is case-sensitive: with the restriction "ABC", the key a stays disabled until
        // shift shows A.
        return m_restrictToKeys == null || m_restrictToKeys.indexOf(i_char) >= 0;
    }

    private void updateLetterCase()
    {
        for (JButton b : m_letterButtons)
        {
            String text = m_shift ? b.getText().toUpperCase() : b.getText().toLowerCase();
            b.setText(text);
            // Enabling is redone on every case change because the allowed set may hold only one
            // case.
            b.setEnabled(checkIfKeyIsAllowed(text.charAt(0)));
        }
    }

    protected void processKey(String i_key)
    {
        if (KEY_OK.equals(i_key))
        {
            fireActionEvent(ID_FINISHED, "finished");
            return;
        }
        if (KEY_SHIFT.equals(i_key))
        {
            m_shift = !m_shift;
            updateLetterCase();
            return;
        }
        if (KEY_CLEAR.equals(i_key))
        {
            m_textField.setText("");
            return;
        }
        if (KEY_BACK.equals(i_key))
        {
            // With a selection, back removes the selection; otherwise it removes the character
            // before the caret, and nothing at position 0.
            int start = m_textField.getSelectionStart();
            int end = m_textField.getSelectionEnd();
            try
            {
                if (end > start)
                {
                    m_textField.getDocument().remove(start, end - start);
                }
                else if (start > 0)
                {
                    m_textField.getDocument().remove(start - 1, 1);
                }
            }
            catch (Throwable t)
            {
                // Failures are logged and the key press is ignored.
                CLog.L.log(CLog.LL_WAR, "Problem removing character in touch field: " + t);
            }
            return;
        }
        String text = KEY_SPACE.equals(i_key) ? " " : i_key;
        // Single letters are cased by the shift state; digits, punctuation and the space are
        // inserted unchanged.
        if (text.length() == 1 && Character.isLetter(text.charAt(0)))
        {
            text = m_shift ? text.toUpperCase() : text.toLowerCase();
        }
        // Inserts at the caret, replacing any selection; the change event follows through the
        // document listener.
        m_textField.replaceSelection(text);
        if (m_shift && Character.isLetter(text.charAt(0)))
        {
            // shift applies to one letter
            m_shift = false;
            updateLetterCase();
        }
    }

    private void fireChange()
    {
        if (m_blockChangeEvents)
        {
            return;
        }
        fireActionEvent(ActionEvent.ACTION_PERFORMED, "change");
    }

    protected void fireActionEvent(int i_id, String i_command)
    {
        ActionEvent event = new ActionEvent(this, i_id, i_command);
        // Listeners are called on a copy, so a listener may add or remove listeners while the
        // event is being dispatched.
        for (DefaultActionListener l : new ArrayList<DefaultActionListener>(m_actionListeners))
        {
            l.actionPerformed(event);
        }
    }

    /**
     * Drops the listeners and keys; the field is not used anymore afterwards.
     */
    public void destroy()
    {
        m_actionListeners.clear();
        m_letterButtons.clear();
        m_keyPanel.removeAll();
    }
}
