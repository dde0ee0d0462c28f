/*
 * Lays out upload status texts and a progress bar in one column, with an optional button below.
 * The progress bar runs indeterminate until setInfoMessage receives a percentage. setMessage and
 * switchToFinished end that state and turn the button into a close button by replacing all its
 * listeners, including the abort listener.
 */
package org.daltenia.client.controls.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.elements.impl.util.FileUploader;
import org.daltenia.client.resources.ClientLiterals;

/**
 * Shows the progress of an asynchronous upload: a message, the target URL, a progress bar and a
 * button that aborts the upload (or closes the dialog once the upload is finished or failed).
 */
public class UploadInfoDialog extends JDialog
{
    JLabel m_message = new JLabel(" ");

    JLabel m_url = new JLabel(" ");

    JLabel m_info = new JLabel(" ");

    JProgressBar m_progress = new JProgressBar(0, 100);

    JButton m_button = new JButton();

    /**
     * Kept so that a null color in setInfoMessage restores the label's original color.
     */
    Color m_defaultForeground;

    /**
     * @param withAbortButton when false, no button is shown
     */
    public UploadInfoDialog(Window owner, String message, String url, FileUploader.AbortActionListener abortListener, boolean withAbortButton,
            Dialog.ModalityType modalityType)
    {
        super(owner, modalityType);
        setTitle(ClientLiterals.getLit("fileupload_title"));
        m_message.setText(message);
        m_url.setText(url);
        m_url.setForeground(Color.GRAY);
        m_defaultForeground = m_info.getForeground();
        m_progress.setIndeterminate(true);
        m_progress.setStringPainted(false);

        // A one-column GridLayout stacks the three labels and the bar at equal height.
        JPanel texts = new JPanel(new GridLayout(0, 1, 0, 4));
        texts.add(m_message);
        texts.add(m_url);
        texts.add(m_info);
        texts.add(m_progress);

        JPanel content = new JPanel(new BorderLayout(0, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(texts, BorderLayout.CENTER);
        // Without the button, switchButtonToClose still relabels it, but it is never added to the
        // dialog.
        if (withAbortButton)
        {
            m_button.setText(ClientLiterals.getLit("fileupload_abort"));
            // Without a listener, the button does nothing until it is switched to close.
            if (abortListener != null)
                m_button.addActionListener(abortListener);
            JPanel buttons = new JPanel();
            buttons.add(m_button);
            content.add(buttons, BorderLayout.SOUTH);
        }
        setContentPane(content);
    }

    public void setInfoMessage(String infoMessage, Color color)
    {
        // Null or empty text is shown as a single space, like the blank initial label texts.
        m_info.setText(infoMessage == null || infoMessage.length() == 0 ? " " : infoMessage);
        m_info.setForeground(color == null ? m_defaultForeground : color);
    }

    /**
     * Percentages outside 0..100 are clipped.
     */
    public void setInfoMessage(String infoMessage, Color color, int percentage)
    {
        setInfoMessage(infoMessage, color);
        if (percentage < 0)
            percentage = 0;
        if (percentage > 100)
            percentage = 100;
        // The first percentage switches the bar from indeterminate to a determinate bar that shows
        // its percent text.
        m_progress.setIndeterminate(false);
        m_progress.setStringPainted(true);
        m_progress.setValue(percentage);
    }

    /**
     * Shows a problem: title and detail replace the info line; the progress stops and the button
     * only closes the dialog from now on.
     */
    public void setMessage(String title, String detail)
    {
        m_message.setText(title);
        m_message.setForeground(Color.RED);
        setInfoMessage(detail, Color.RED);
        // The bar stops at its last value, which is 0 if no percentage was ever set.
        m_progress.setIndeterminate(false);
        switchButtonToClose();
    }

    /**
     * The upload is complete: full progress, finished text, button closes.
     */
    public void switchToFinished()
    {
        m_progress.setIndeterminate(false);
        m_progress.setValue(100);
        m_message.setText(ClientLiterals.getLit("fileupload_finished"));
        switchButtonToClose();
    }

    private void switchButtonToClose()
    {
        m_button.setText(ClientLiterals.getLit("fileupload_close"));
        // Every listener is removed, so a later click cannot abort a finished upload, and repeated
        // calls do not stack close listeners.
        for (java.awt.event.ActionListener al : m_button.getActionListeners())
            m_button.removeActionListener(al);
        m_button.addActionListener(new DefaultActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Hidden and then disposed, which releases the window's native resources.
                setVisible(false);
                dispose();
            }
        });
    }
}
