/*
 * Lays out an info label that takes the free width, next to a right-aligned pair of upload and
 * cancel buttons whose clicks go to the listener. Upload starts disabled and changes only through
 * updateUploadButtonEnabled; cancel is always enabled.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.daltenia.client.resources.ClientLiterals;

/**
 * Bottom bar of the file chooser: an info text (sizes, limit problems) on the left, the upload
 * and cancel buttons on the right.
 */
public class CCMainToolbar extends JPanel {

	public static interface IListener {
		public void reactOnUpload();

		public void reactOnCancel();
	}

	IListener m_listener;

	JLabel m_info = new JLabel(" ");

	JButton m_upload;

	JButton m_cancel;

	Color m_defaultForeground;

	public CCMainToolbar(IListener listener) {
		super(new BorderLayout());
		m_listener = listener;
		setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		// This is captured before any colored message is shown, so the one-argument updateInfo can
		// restore the look-and-feel color.
		m_defaultForeground = m_info.getForeground();
		add(m_info, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		m_upload = new JButton(ClientLiterals.getLit("fch_upload"));
		m_upload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.reactOnUpload();
			}
		});
		m_cancel = new JButton(ClientLiterals.getLit("fch_cancel"));
		m_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.reactOnCancel();
			}
		});
		buttons.add(m_upload);
		buttons.add(m_cancel);
		add(buttons, BorderLayout.EAST);
		m_upload.setEnabled(false);
	}

	public void updateInfo(String text) {
		updateInfo(text, m_defaultForeground);
	}

	/**
	 * The color is set on every call, so a colored warning is replaced by the default color with
	 * the next plain updateInfo.
	 */
	public void updateInfo(String text, Color color) {
		// a blank keeps the label's height when there is no text
		m_info.setText(text == null || text.length() == 0 ? " " : text);
		m_info.setForeground(color);
	}

	public void updateUploadButtonEnabled(boolean enabled) {
		m_upload.setEnabled(enabled);
	}

}
