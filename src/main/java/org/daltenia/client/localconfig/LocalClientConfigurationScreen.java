/*
 * Builds a form of two text fields and four check boxes on a FlexTableLayout, filled from the
 * current LocalClientConfiguration values. The JDialog is created by the caller; this panel only
 * hides and disposes it. On OK, takeOver writes the values to Preferences and reloads the
 * configuration, then closeDialog runs. The constructor saves the three boolean flags before the
 * user can change them, because takeOver compares against these copies.
 */
package org.daltenia.client.localconfig;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.daltenia.client.context.LocalClientConfiguration;
import org.daltenia.client.controls.layout.FlexTableLayout;
import org.daltenia.client.controls.layout.Row;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;

/**
 * Screen to edit the local configuration of this machine (client id, local directory, automatic
 * file functions, sound, animation, progress bar). OK stores the values in the user preferences
 * node of LocalClientConfiguration and reinitializes it; both buttons close the dialog.
 */
public class LocalClientConfigurationScreen extends JPanel
{
    FlexTableLayout m_layout = new FlexTableLayout("LocalClientConfigurationScreen");

    JTextField m_fldClientId = new JTextField();

    JTextField m_fldLocalDirectory = new JTextField();

    JCheckBox m_cbSuppressAutoFileFunctions = new JCheckBox();

    JCheckBox m_cbSound = new JCheckBox();

    JCheckBox m_cbAnimate = new JCheckBox();

    JCheckBox m_cbProgressbar = new JCheckBox();

    JButton m_btnOK = new JButton();

    JButton m_btnCancel = new JButton();

    JDialog m_dialog;

    /**
     * Values shown when the screen was opened: a flag is only stored when the user changed it,
     * so that an untouched flag keeps following the client parameters.
     */
    boolean m_initialSound;

    boolean m_initialAnimate;

    boolean m_initialProgressbar;

    public LocalClientConfigurationScreen(JDialog dialog)
    {
        m_dialog = dialog;
        setLayout(m_layout);
        m_layout.setPaddingTop(20);
        m_layout.setPaddingBottom(10);
        m_layout.setPaddingLeft(20);
        m_layout.setPaddingRight(20);
        m_layout.setRowdistance(5);

        // Null settings are shown as empty fields; takeOver turns an empty or blank field back
        // into a removed key, so an unset value stays unset after OK.
        m_fldClientId.setText(nullToEmpty(LocalClientConfiguration.getClientId()));
        m_fldLocalDirectory.setText(nullToEmpty(LocalClientConfiguration.getLocalDirectory()));
        // This flag has no saved initial copy, so takeOver writes it every time, changed or not.
        m_cbSuppressAutoFileFunctions.setSelected(LocalClientConfiguration.getSuppressAutoFileFunctions());
        m_initialSound = LocalClientConfiguration.getSound();
        m_initialAnimate = LocalClientConfiguration.getAnimate();
        m_initialProgressbar = LocalClientConfiguration.s_progressbar;
        m_cbSound.setSelected(m_initialSound);
        m_cbAnimate.setSelected(m_initialAnimate);
        m_cbProgressbar.setSelected(m_initialProgressbar);

        addFieldRow(ClientLiterals.getLit("clientid"), m_fldClientId);
        addFieldRow(ClientLiterals.getLit("localdirectory"), m_fldLocalDirectory);
        addCheckBoxRow(ClientLiterals.getLit("suppressautofilefunctions"), m_cbSuppressAutoFileFunctions);
        addCheckBoxRow(ClientLiterals.getLit("sound"), m_cbSound);
        addCheckBoxRow(ClientLiterals.getLit("animate"), m_cbAnimate);
        addCheckBoxRow(ClientLiterals.getLit("progressbar"), m_cbProgressbar);

        m_layout.addRowDistance(10, "buttondistance");
        Row row = m_layout.addRow("buttons");
        JPanel distance = new JPanel();
        distance.setPreferredSize(new Dimension(-100, 1));
        m_btnOK.setText(ClientLiterals.getLit("ok"));
        m_btnCancel.setText(ClientLiterals.getLit("cancel"));
        // Each component is both added to the panel as a child and placed into a layout row; the
        // order of the addComponentToRow calls sets the order within the row.
        add(distance);
        add(m_btnOK);
        add(m_btnCancel);
        m_layout.addComponentToRow(row, distance);
        m_layout.addComponentToRow(row, m_btnOK);
        m_layout.addComponentToRow(row, m_btnCancel);

        m_btnOK.addActionListener(new DefaultActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // takeOver runs before the dialog closes, so an error popup from storing still has
                // this panel as its parent.
                takeOver();
                closeDialog();
            }
        });
        m_btnCancel.addActionListener(new DefaultActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        });
    }

    private void addFieldRow(String text, JTextField field)
    {
        Row row = m_layout.addRow("field");
        JLabel label = new JLabel(text);
        // The 160 width matches the spacer in checkbox rows, so the text fields and check boxes
        // start in the same column.
        label.setPreferredSize(new Dimension(160, Integer.MIN_VALUE));
        field.setPreferredSize(new Dimension(250, Integer.MIN_VALUE));
        add(label);
        add(field);
        m_layout.addComponentToRow(row, label);
        m_layout.addComponentToRow(row, field);
    }

    private void addCheckBoxRow(String text, JCheckBox checkBox)
    {
        Row row = m_layout.addRow("checkbox");
        JPanel distance = new JPanel();
        // Takes the place of a label, with the same 160 width as the labels in field rows.
        distance.setPreferredSize(new Dimension(160, 1));
        checkBox.setText(text);
        // Lets the panel background show through the check box.
        checkBox.setOpaque(false);
        add(distance);
        add(checkBox);
        m_layout.addComponentToRow(row, distance);
        m_layout.addComponentToRow(row, checkBox);
    }

    /**
     * Stores the values and lets LocalClientConfiguration read them again. An empty text field
     * removes the setting.
     */
    private void takeOver()
    {
        try
        {
            Preferences prefs = Preferences.userNodeForPackage(LocalClientConfiguration.class);
            // Values are trimmed before they are stored: " C:/work " is stored as "C:/work", and "
            // " removes the key.
            putOrRemove(prefs, "clientid", m_fldClientId.getText());
            putOrRemove(prefs, "localdirectory", m_fldLocalDirectory.getText());
            prefs.putBoolean("suppressautofilefunctions", m_cbSuppressAutoFileFunctions.isSelected());
            // A flag is written only when it differs from the value shown at opening. If sound was
            // shown as true and left alone, nothing is put, so a stored key stays unchanged and a
            // missing key stays missing.
            if (m_cbSound.isSelected() != m_initialSound)
                prefs.putBoolean("sound", m_cbSound.isSelected());
            if (m_cbAnimate.isSelected() != m_initialAnimate)
                prefs.putBoolean("animate", m_cbAnimate.isSelected());
            if (m_cbProgressbar.isSelected() != m_initialProgressbar)
                prefs.putBoolean("progressbar", m_cbProgressbar.isSelected());
            // flush writes the changes to the backing store; any failure there is caught below,
            // like a failure of the puts above.
            prefs.flush();
        }
        catch (Throwable t)
        {
            CLog.L.log(CLog.LL_ERR, "Local client configuration could not be stored", t);
            CCSwingUtil.showMessagePopup("Local client configuration could not be stored: " + t.toString(), this);
        }
        // Outside the try, so the configuration is read again even when storing threw part way
        // through.
        LocalClientConfiguration.initialize();
    }

    private void closeDialog()
    {
        // A null dialog is allowed; then OK only stores the values and Cancel does nothing.
        if (m_dialog != null)
        {
            m_dialog.setVisible(false);
            // Dispose after hiding releases the dialog's window resources; the dialog cannot be
            // reused after this.
            m_dialog.dispose();
        }
    }

    private static void putOrRemove(Preferences prefs, String key, String value)
    {
        // Null, empty and whitespace-only values all remove the key.
        if (value == null || value.trim().length() == 0)
        {
            prefs.remove(key);
        }
        else
        {
            prefs.put(key, value.trim());
        }
    }

    private static String nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }
}
