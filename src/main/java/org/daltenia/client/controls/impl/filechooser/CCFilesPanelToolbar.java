/*
 * Builds a row of five left-aligned buttons and forwards each click to one method of the listener
 * given to the constructor. The owner keeps the buttons in step with its lists through
 * setEnableds. The four add and remove buttons start disabled and stay inert until the first such
 * call.
 */
package org.daltenia.client.controls.impl.filechooser;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.file.SwingClassloaderReader;

/**
 * Toolbar above the list of selected files: add the selected / all files of the directory list,
 * remove the selected / all files, switch the display mode of the directory list.
 */
public class CCFilesPanelToolbar extends JPanel {

	public static interface IListener {
		public void reactOnAdd();

		public void reactOnAddAll();

		public void reactOnRemove();

		public void reactOnRemoveAll();

		public void reactOnSwitchMode();
	}

	IListener m_listener;

	JButton m_add;

	JButton m_addAll;

	JButton m_remove;

	JButton m_removeAll;

	JButton m_switchMode;

	public CCFilesPanelToolbar(IListener listener) {
		super(new FlowLayout(FlowLayout.LEFT, 3, 2));
		m_listener = listener;
		// Labels come from ClientLiterals keys; each anonymous listener reads m_listener at click
		// time.
		m_add = createButton(ClientLiterals.getLit("fch_add"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.reactOnAdd();
			}
		});
		m_addAll = createButton(ClientLiterals.getLit("fch_addall"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.reactOnAddAll();
			}
		});
		m_remove = createButton(ClientLiterals.getLit("fch_remove"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.reactOnRemove();
			}
		});
		m_removeAll = createButton(ClientLiterals.getLit("fch_removeall"), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.reactOnRemoveAll();
			}
		});
		// The button has no text: it shows only the mode icon, loaded through the class loader,
		// and its label goes into the tooltip.
		m_switchMode = createButton(null, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_listener.reactOnSwitchMode();
			}
		});
		m_switchMode.setIcon(new SwingClassloaderReader().readImage("org/daltenia/client/controls/impl/filechooser/mode_default.png", true));
		m_switchMode.setToolTipText(ClientLiterals.getLit("fch_switchmode"));
		setEnableds(false, false, false, false);
	}

	/**
	 * The switch mode button stays enabled.
	 */
	public void setEnableds(boolean add, boolean addAll, boolean remove, boolean removeAll) {
		m_add.setEnabled(add);
		m_addAll.setEnabled(addAll);
		m_remove.setEnabled(remove);
		m_removeAll.setEnabled(removeAll);
	}

	private JButton createButton(String text, ActionListener al) {
		JButton b = new JButton(text);
		// A non-focusable button leaves keyboard focus where it was when clicked, and add(b)
		// places each button after the ones created before it.
		b.setFocusable(false);
		b.addActionListener(al);
		add(b);
		return b;
	}

}
