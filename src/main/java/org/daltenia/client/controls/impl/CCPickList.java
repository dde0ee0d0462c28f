/*
 * Shows a pick list as two lists: items whose position in m_ids is not in m_selectedIndices go on
 * the left, selected ones on the right. Buttons and left double-clicks move rows by changing
 * m_selectedIndices, then renderData rebuilds both lists and the row-to-index maps and
 * renderDataAfterUserEvent notifies the listener. Layout is absolute: sizeContent places the lists
 * and a centred column of buttons whenever the panel is resized, shown or given new bounds.
 */
package org.daltenia.client.controls.impl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultComponentListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.IImageLoader;
import org.daltenia.client.elements.IComponentWithSubComponents;
import org.daltenia.client.util.file.SwingClassloaderReader;

/**
 * Pick-list component.
 */
public class CCPickList extends PaintPanel implements IComponentWithSubComponents {
	IListener m_listener;

	MyList m_listLeft;
	MyList m_listRight;
	MyButton m_right;
	MyButton m_left;
	MyButton m_allLeft;
	MyButton m_allRight;
	MyButton[] m_buttons;

	// extra height added to each button, in the order of m_buttons
	int[] BUTTON_HEIGHT_ADDONS = new int[] { 0, 10, 10, 0 };

	List<String> m_ids = new ArrayList(); // all data of the pick list
	List<String> m_texts = new ArrayList();
	/**
	 * Holds positions into m_ids, not ids; the move actions change this set in place.
	 */
	Set<Integer> m_selectedIndices = new HashSet<Integer>();
	// map the row positions of the left and right list to indices in m_ids
	List<Integer> m_leftIndices = new ArrayList<Integer>();
	/**
	 * Rebuilt by renderData; with 4 ids and selection {1,3}, left rows map to [0,2] and right rows
	 * to [1,3].
	 */
	List<Integer> m_rightIndices = new ArrayList<Integer>();

	public class MyList extends CCScrollableList {
		boolean i_left;

		public MyList(IImageLoader imageLoader, boolean left) {
			super(imageLoader);
			this.getList().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			i_left = left;
		}
	}

	public class MyButton extends JButton {
		public MyButton(String imageResource) {
			// Loads the icon from a classpath resource path.
			ImageIcon ii = new SwingClassloaderReader().readImage(imageResource, false);
			this.setIcon(ii);
		}
	}

	/**
	 * Relayouts with the panel's current size, because the null layout never sizes the children.
	 */
	class MyComponentListener extends DefaultComponentListener {
		@Override
		public void componentResized(ComponentEvent e) {
			super.componentResized(e);
			sizeContent(getWidth(), getHeight());
		}

		@Override
		public void componentShown(ComponentEvent e) {
			super.componentShown(e);
			sizeContent(getWidth(), getHeight());
		}
	}

	public CCPickList(IImageLoader imageLoader) {
		setLayout(null);
		this.setImageLoader(imageLoader);
		this.addComponentListener(new MyComponentListener());

		// The left list holds unselected items and the right list holds selected ones.
		m_listLeft = new MyList(imageLoader, true);
		m_listRight = new MyList(imageLoader, false);
		m_left = new MyButton("org/daltenia/client/resources/control_playbackwards.png");
		m_right = new MyButton("org/daltenia/client/resources/control_play.png");
		m_allLeft = new MyButton("org/daltenia/client/resources/control_rewind.png");
		m_allRight = new MyButton("org/daltenia/client/resources/control_fastforward.png");
		// The order here is the top-to-bottom order in sizeContent and must match
		// BUTTON_HEIGHT_ADDONS.
		m_buttons = new MyButton[4];
		m_buttons[0] = m_allRight;
		m_buttons[1] = m_right;
		m_buttons[2] = m_left;
		m_buttons[3] = m_allLeft;
		add(m_listLeft);
		add(m_listRight);
		for (MyButton b : m_buttons) {
			add(b);
		}

		m_listLeft.getList().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateButtonEnabled();
			}
		});
		m_listLeft.getList().addMouseListener(new DefaultMouseListener() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The first press of a double-click has already selected the row, so the second
				// moves it.
				if (e.getClickCount() == 2) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						bringLeftToRight();
					}
				}
			}
		});
		m_listRight.getList().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateButtonEnabled();
			}
		});
		m_listRight.getList().addMouseListener(new DefaultMouseListener() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.getClickCount() == 2) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						bringRightToLeft();
					}
				}
			}
		});

		m_left.addActionListener(new DefaultActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				bringRightToLeft();
			}
		});

		m_right.addActionListener(new DefaultActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				bringLeftToRight();
			}
		});

		m_allRight.addActionListener(new DefaultActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_selectedIndices.clear();
				// Marks every position from 0 to size-1 as selected, moving all items right.
				for (int i = 0; i < m_ids.size(); i++) {
					m_selectedIndices.add(i);
				}
				renderDataAfterUserEvent();
			}
		});

		m_allLeft.addActionListener(new DefaultActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_selectedIndices.clear();
				renderDataAfterUserEvent();
			}
		});

	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The lists are null until the constructor assigns them.
		if (m_listLeft != null) {
			m_listLeft.setFont(font);
		}
		if (m_listRight != null) {
			m_listRight.setFont(font);
		}
	}

	@Override
	public Component[] getSubComponentForSetDropTarget() {
		// Returns the two lists and all four buttons.
		return new Component[] { m_listLeft, m_listRight, m_allLeft, m_allRight, m_left, m_right };
	}

	@Override
	public synchronized void addKeyListener(KeyListener l) {
		super.addKeyListener(l);
		// Reaches only the children present now; all six are added in the constructor.
		for (Component comp : this.getComponents()) {
			comp.addKeyListener(l);
		}
	}

	@Override
	public synchronized void removeKeyListener(KeyListener l) {
		super.removeKeyListener(l);
		for (Component comp : this.getComponents()) {
			comp.removeKeyListener(l);
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		sizeContent(width, height);
	}

	public boolean hasFocusableSubComponent() {
		return false;
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(40, 20);
	}

	public void setListener(IListener listener) {
		m_listener = listener;
	}

	public void clear() {
		// renderData then returns early, so both lists stay empty.
		m_ids = null;
		m_texts = null;
		renderData();
	}

	public void setIdsAndTexts(List<String> ids, List<String> texts) {
		// texts must have at least as many entries as ids, since renderData reads m_texts by the
		// same index.
		m_ids = ids;
		m_texts = texts;
		renderData();
	}

	public void setSelectedIndices(Set<Integer> selIds) {
		// Keeps the caller's set, which later moves then modify.
		m_selectedIndices = selIds;
		renderData();
	}

	public Set<Integer> getSelectedIndices() {
		// Returns the live set, not a copy.
		return m_selectedIndices;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateButtonEnabled();
	}

	private void bringRightToLeft() {
		if (!isEnabled()) {
			return;
		}
		int[] selIds = m_listRight.getSelectedIndices();
		for (int selId : selIds) {
			// Row numbers become positions in m_ids through the map built by the last renderData;
			// the set ignores positions not in it.
			int realIndex = m_rightIndices.get(selId);
			m_selectedIndices.remove(realIndex);
		}
		renderDataAfterUserEvent();
	}

	private void bringLeftToRight() {
		if (!isEnabled()) {
			return;
		}
		int[] selIds = m_listLeft.getSelectedIndices();
		for (int selId : selIds) {
			// Adding a position already selected changes nothing.
			int realIndex = m_leftIndices.get(selId);
			m_selectedIndices.add(realIndex);
		}
		renderDataAfterUserEvent();
	}

	private void renderDataAfterUserEvent() {
		renderData();
		// The listener receives the same live set after both lists are rebuilt.
		if (m_listener != null) {
			m_listener.reactOnSelectionUpdate(m_selectedIndices);
		}
	}

	private void sizeContent(int width, int height) {
		// With width 400, listWidth is 170, so the left list spans 0 to 170 and the right list 230
		// to 400, leaving a 60-pixel gap for the buttons.
		int listWidth = (width / 2) - 30;
		m_listLeft.setBounds(0, 0, listWidth, height);
		m_listRight.setBounds(width - listWidth, 0, listWidth, height);

		int allButtonsHeight = 0;
		int counter = -1;
		for (MyButton b : m_buttons) {
			counter++;
			allButtonsHeight += b.getMinimumSize().height;
			allButtonsHeight += BUTTON_HEIGHT_ADDONS[counter];
		}
		// The 15 is the three 5-pixel gaps between four buttons; with height 200 and minimum
		// heights of 26, the total is 124 and the column starts at (200-124-15)/2 = 30.
		int currentY = (height - allButtonsHeight - 15) / 2;
		// A 24-pixel-wide button at 188 sits centred in the 170 to 230 gap.
		int startX = (width / 2) - 12;
		counter = -1;
		for (MyButton b : m_buttons) {
			counter++;
			int bHeight = b.getMinimumSize().height + BUTTON_HEIGHT_ADDONS[counter];
			b.setBounds(startX, currentY, 24, bHeight);
			currentY += 5;
			currentY += bHeight;
		}
	}

	private void renderData() {
		m_listLeft.clearItems();
		m_listRight.clearItems();
		m_leftIndices.clear();
		m_rightIndices.clear();

		// After clear(), no rows and no index maps exist, and button states are not recomputed
		// here.
		if (m_ids == null) {
			return;
		}

		for (int i = 0; i < m_ids.size(); i++) {
			String id = m_ids.get(i);
			String text = m_texts.get(i);
			// Rows keep the order of m_ids within each list.
			if (!m_selectedIndices.contains(i)) {
				m_leftIndices.add(i);
				m_listLeft.addListItem(id, text);
			} else {
				m_rightIndices.add(i);
				m_listRight.addListItem(id, text);
			}
		}
		updateButtonEnabled();
	}

	private void updateButtonEnabled() {
		// All buttons start disabled so that a disabled panel leaves none usable.
		m_left.setEnabled(false);
		m_right.setEnabled(false);
		m_allRight.setEnabled(false);
		m_allLeft.setEnabled(false);
		if (!isEnabled()) {
			return;
		}
		// Move-all buttons need at least one item on their source side; single-move buttons need a
		// selected row.
		if (m_leftIndices.size() > 0) {
			m_allRight.setEnabled(true);
		}
		if (m_rightIndices.size() > 0) {
			m_allLeft.setEnabled(true);
		}
		if (m_listLeft.getList().getSelectedIndices().length > 0) {
			m_right.setEnabled(true);
		}
		if (m_listRight.getList().getSelectedIndices().length > 0) {
			m_left.setEnabled(true);
		}
	}

	/**
	 * Called with the live selected-position set after each move.
	 */
	public static interface IListener {
		public void reactOnSelectionUpdate(Set<Integer> selIndices);
	}

}
