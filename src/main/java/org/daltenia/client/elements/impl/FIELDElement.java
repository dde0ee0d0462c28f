package org.daltenia.client.elements.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.asynch.IHeartbeatListener;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.IField;
import org.daltenia.client.controls.impl.IOpaqueAwareComponent;
import org.daltenia.client.controls.impl.TouchFieldGeneric;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultDocumentListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.NoBorder;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.lookandfeel.CaptainCasaTextFieldUI;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * <FIELD> element
 */
public class FIELDElement extends PageElementColumn implements IPageElementAlignable, ElementConstans {

	// self
	FIELDElement m_this = this;

	// the field component
	protected Component m_field;

	// the text of the field
	String m_text;

	// when to flush the change (in msec)
	int m_flushtimer = 0;

	String m_flushtimercondition;

	String m_regex; // regular expression the field content is checked against

	int m_regexmode = 0; // 1: check on change by user

	boolean m_touchsupport = false;

	protected String m_touchlayout = "qwert";

	boolean m_touchopenonfocus = false;

	int m_maxlength = 0;

	String m_textimage;//possible to add image at left side of text! 

	String m_restricttokeys;//possible to disallow sepcific input keys!

	boolean m_uppercase = false;

	boolean m_lowercase = false;

	boolean m_withvalidationevent = false;

	// change markers
	boolean m_changeText = false;

	boolean m_changeTextimage = false;

	boolean m_changeRestricttokeys = false;

	boolean m_changeUpperLowercase = false;

	Border m_originalBorderWithoutTextImage = null;

	private int m_changeIndex = 0;

	private boolean m_justFocussed = false; // true while the field holds the focus

	private int m_justFocussedRequestCounter = 0;

	private int m_lastCaretPosition = 0;

	boolean m_switchedToRegexerror = false;

	//touch handling
	JPopupMenu m_popupMenu;

	TouchFieldGeneric m_touchField;

	//settings for "no-editable-focusable-only" handling 
	boolean m_takeFocusableBackWhenLoosingFocus = false;

	boolean m_ignoreNextFocusLost = false;

	boolean m_ignoreNextFocusGained = false;

	//current restrictionkey listener
	RestrictionKeyListener m_restrictionKeyListener = null;

	//last validated text
	String m_lastValidatedText;

	// constructor
	public FIELDElement() {

	}

	public void setWithvalidationevent(String value) {
		m_withvalidationevent = ValueManager.decodeBoolean(value, false);
	}

	public String getWithvalidationevent() {
		return "" + m_withvalidationevent;
	}

	public void setUppercase(String value) {
		m_uppercase = ValueManager.decodeBoolean(value, false);
		m_changeUpperLowercase = true;
	}

	public String getUppercase() {
		return "" + m_uppercase;
	}

	public void setLowercase(String value) {
		m_lowercase = ValueManager.decodeBoolean(value, false);
		m_changeUpperLowercase = true;
	}

	public String getLowercase() {
		return "" + m_lowercase;
	}

	public void setRestricttokeys(String value) {
		m_restricttokeys = value;
		m_changeRestricttokeys = true;
	}

	public String getRestricttokeys() {
		return m_restricttokeys;
	}

	public void setText(String value) {
		// The conversion happens before the comparison, so a value equal to the current text marks
		// no change and the caret is left alone.
		value = convertContentForReceive(value);
		if (ValueManager.checkIfStringsAreEqual(m_text, value))
			return;
		m_text = value;
		m_changeText = true;
	}

	public String getText() {
		return m_text;
	}

	public void setTextimage(String value) {
		if (ValueManager.checkIfStringsAreEqual(value, m_textimage))
			return;
		m_textimage = value;
		m_changeTextimage = true;
	}

	public String getTextimage() {
		return m_textimage;
	}

	public void setRegex(String value) {
		m_regex = value;
	}

	public String getRegex() {
		return m_regex;
	}

	public void setRegexmode(String value) {
		m_regexmode = ValueManager.decodeInt(value, 0);
	}

	public String getRegexmode() {
		return "" + m_regexmode;
	}

	public void setFlushtimer(String value) {
		m_flushtimer = ValueManager.decodeInt(value, 0);
	}

	public String getFlushtimer() {
		return "" + m_flushtimer;
	}

	public int getFlushtimerInt() {
		return m_flushtimer;
	}

	public void setFlushtimercondition(String value) {
		m_flushtimercondition = value;
	}

	public String getFlushtimercondition() {
		return m_flushtimercondition;
	}

	public void setTouchsupport(String value) {
		m_touchsupport = ValueManager.decodeBoolean(value, false);
	}

	public String getTouchsupport() {
		return "" + m_touchsupport;
	}

	public void setTouchopenonfocus(String value) {
		m_touchopenonfocus = ValueManager.decodeBoolean(value, false);
	}

	public String getTouchopenonfocus() {
		return "" + m_touchopenonfocus;
	}

	public void setTouchlayout(String value) {
		m_touchlayout = value;
	}

	public String getTouchlayout() {
		return m_touchlayout;
	}

	public void setMaxlength(String value) {
		m_maxlength = ValueManager.decodeInt(value, 0);
	}

	public String getMaxlength() {
		return "" + m_maxlength;
	}

	// create the component
	public void createComponent() {
		createFieldComponent();
		m_field.setFont(ValueManager.getDefaultScaledFont());

		m_field.addFocusListener(new MyFocusListener());
		if (checkIfInFIXGRIDROW(this)) {
			m_field.addFocusListener(new DarkenBgpaintFocusListener(true));
		}
		m_field.addMouseListener(new MyMouseListener());

		// special format handling
		((IField) m_field).getDocument().addDocumentListener(new MyDocumentListener());

		if (m_field.getForeground() != null)
			((IField) m_field).setDisabledTextColor(m_field.getForeground());
	}

	protected void createFieldComponent() {
		m_field = new MyTextField();
	}

	// give data to the component
	public void applyComponentData() {
		/***********************************************************************************
		 * RESTRICTION if set
		 ************************************************************************************/
		if (m_changeRestricttokeys) {
			m_changeRestricttokeys = false;
			// Only one restriction listener is ever attached. Later changes only replace its key
			// set. A null key set turns the restriction off.
			if (m_restrictionKeyListener == null) {
				m_restrictionKeyListener = new RestrictionKeyListener();
				m_field.addKeyListener(m_restrictionKeyListener);
			}
			m_restrictionKeyListener.setRestricttokeys(m_restricttokeys);
		}

		/***********************************************************************************
		 * COMMON STUFF
		 ************************************************************************************/
		super.applyComponentData();

		// the text has changed?
		if (m_changeText) {
			m_changeText = false;
			setFieldText(m_text);

			// only in case the user has just focussed the field we arrive the field at the caret position
			// which was valid the last time that the user had pushed the data to the server
			if (checkIfToResetCaretPosition()) {
				// If the field does not have focus, the caret goes to 0. If it has focus, the
				// caret returns to where it was when the user last sent text. A failure there is
				// ignored, for instance when the new text is shorter than that position.
				if (!m_justFocussed) { // text changed by the server - set to default first position
					CCSwingUtil.setCaretPosition((IField) m_field, 0); // also needs to be done for text fields - otherwise the view on the content jumps after server roundtrip
				} else { // field is focussed
					// try to do set caret position! - this may fail
					try {
						CCSwingUtil.setCaretPosition((IField) m_field, m_lastCaretPosition);
					} catch (Throwable t) {
					}
				}
			}
			// set value for server side validation
			if (m_withvalidationevent) {
				// Server-supplied text counts as already validated. Leaving the field without
				// editing it then sends no "validate" call.
				m_lastValidatedText = m_text;
			}
		}
		// the image to be displayed in the left of the field 
		if (m_changeTextimage) {
			m_changeTextimage = false;
			// Removing the image restores the saved border. It also clears the saved copy, so the
			// next image captures the border again.
			if (m_textimage == null) {
				((IField) m_field).setTextImage(null);
				((IField) m_field).getTextComponent().setBorder(m_originalBorderWithoutTextImage);
				m_originalBorderWithoutTextImage = null;
			} else {
				// The text's left inset is adjusted so that it starts icon width plus indentBase
				// after the outer edge. For example, with a 16 px icon, base 5 and an original
				// left inset of 2, the extra gap is 16 + (5 - 2) = 19. That gives 21 in total. The
				// original inset is read only when the original border is first captured.
				int indentOfOrignalBorder = 0;
				int indentBase = 5;
				if (this instanceof COMBOFIELDElement) {
					indentBase = 3;
				}
				if (m_originalBorderWithoutTextImage == null) {
					m_originalBorderWithoutTextImage = ((IField) m_field).getTextComponent().getBorder();
					if (m_originalBorderWithoutTextImage != null) {
						indentOfOrignalBorder = m_originalBorderWithoutTextImage.getBorderInsets(((IField) m_field).getTextComponent()).left;
					}
				}
				ImageIcon icon = getPage().loadImageIcon(m_textimage);
				((IField) m_field).setTextImage(icon);
				// The original border is kept as the outer part of the compound border, so
				// removing the image can put it back exactly.
				Border distanceBorder = new NoBorder(0, icon.getIconWidth() + (indentBase - indentOfOrignalBorder), 0, 0, true);
				Border newBorder = BorderFactory.createCompoundBorder(m_originalBorderWithoutTextImage, distanceBorder);
				((IField) m_field).getTextComponent().setBorder(newBorder);
			}
		}
		// restricted to upper or lower case 
		if (m_changeUpperLowercase) {
			m_changeUpperLowercase = false;
			// With neither flag set the filter is removed. If the document is not an
			// AbstractDocument, the cast fails silently and no case conversion takes place.
			if (!m_uppercase && !m_lowercase) {
				try {
					((AbstractDocument) ((IField) m_field).getDocument()).setDocumentFilter(null);
				} catch (Throwable t) {
				}
			} else {
				try {
					((AbstractDocument) ((IField) m_field).getDocument()).setDocumentFilter(new UpperLowerCaseDocumentFilter());
				} catch (Throwable t) {
				}
			}
		}

		// be sure that disabled text has same color as the text
		((IField) m_field).setDisabledTextColor(m_field.getForeground());

		// re-check the regex after server-data change
		checkAgainstRegex();
	}

	protected boolean checkIfToResetCaretPosition() {
		if (((IField) m_field).getSelectedText() == null)
			return true;
		return false;
	}

	/**
	 * Apply alignment
	 */
	public void applyAllign(int align) {
		((IField) m_field).setHorizontalAlignment(align);
	}

	public void setFieldText(String text) {
		if (m_field.getFont() == null)
			m_field.setFont(ValueManager.getDefaultScaledFont());
		((IField) m_field).setText(text);
	}

	// get the component to build up the layout
	public Component getComponent() {
		return m_field;
	}

	/**
	 * Get text component
	 */
	public JTextComponent getTextComponent() {
		if (m_field == null)
			return null;
		return ((IField) m_field).getTextComponent();
	}

	// call server when...
	public boolean notifyCallServer() {
		// A pending user edit is registered before any server call is made.
		super.notifyCallServer();
		// inform application...only if you have the change!
		processChangeByUser(false);
		return true;
	}

	// destroy
	public void destroyElement() {
		// Hiding the popup may fail during teardown, and that failure is ignored. After this,
		// getTextComponent returns null.
		try {
			if (m_popupMenu != null)
				m_popupMenu.setVisible(false);
		} catch (Throwable t) {
		}
		super.destroyElement();
		m_field = null;
		m_this = null;
		if (m_touchField != null)
			m_touchField.destroy();
		m_touchField = null;
	}

	// is there a drag function
	protected boolean checkIfPageElementHasOwnDragFunction() {
		return true;
	}

	// shaded when disabled
	protected boolean checkIfShadedWhenDisabled() {
		return true;
	}

	// focus moved to another component of the same window - trigger server side validation
	public void notifyFocusLostToComponentInSameWindow() {
		super.notifyFocusLostToComponentInSameWindow();
		processServerSideValidation();
	}

	/*****************************************************************************
	 * INNER CLASSES
	 ******************************************************************************/
	/**
	 * Extension of JTextfield to
	 * - switch eventual underlying text component into transparent mode
	 * - paint the background and text image
	 */
	public class MyTextField extends JTextField implements IField, IBgpaint, IAlignableInsideRow, IOpaqueAwareComponent {

		ImageIcon i_textImage;

		String i_bgpaint;

		String i_preBgpaint;

		String i_postBgpaint;

		public void setCaretPosition(int position) {
			super.setCaretPosition(position);
		}

		public MyTextField() {
			super.setBackground(null);
			super.setOpaque(false);
			ComponentOrientator.orientate(this);

			addFocusListener(new DarkenBgpaintFocusListener(false));
		}

		/***************************************************************
		 * IField interface
		 ***************************************************************/
		public Object getContent() {
			return getText();
		}

		public String getContentAsPlainText() {
			return getText();
		}

		public void setBackground(Color value) {
			//no background is painted here - because of the focus
		}

		public void setOpaque(boolean value) {
			// opaque is only switched via setOpaqueOAC
		}

		public void setOpaqueOAC(boolean value) {
			super.setOpaque(value);
		}

		/**
		 * Bgpaint interface
		 */
		public void setBgpaint(String value) {
			i_bgpaint = value;
			repaint();
		}

		public String getBgpaint() {
			return i_bgpaint;
		}

		public void setPreBgpaint(String value) {
			i_preBgpaint = value;
			repaint();
		}

		public String getPreBgpaint() {
			return i_preBgpaint;
		}

		public void setPostBgpaint(String value) {
			i_postBgpaint = value;
			repaint();
		}

		public String getPostBgpaint() {
			return i_postBgpaint;
		}

		// if the shading by default is switched on
		public boolean checkIfDefaultShading() {
			return false;
		}

		boolean i_drawFocusBorder = true;

		public void setDrawFocusBorder(boolean value) {
			i_drawFocusBorder = value;
		}

		public boolean checkIfToDrawFocusBorder() {
			return i_drawFocusBorder;
		}

		/***************************************************************
		 * Painting
		 ***************************************************************/
		public void paintComponent(Graphics g) {
			/**
			 * The background is painted here unless the CaptainCasa LookAndFeel paints an opaque field
			 */
			if ((!(getUI() instanceof CaptainCasaTextFieldUI) || !isOpaque()))
				paintBackground(g);
			super.paintComponent(g);
		}

		public void paintBackground(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);

			// paint text image if we have it
			if (i_textImage != null) {
				// The icon is centred vertically inside a 1 px margin. For example, with a field
				// height of 24 and an icon height of 16, delta = (24 - 2 - 16) / 2 = 3, so y = 4.
				// If the icon fills the height or more, it is drawn at y = 1.
				int yPos = 1;
				if (i_textImage.getIconHeight() < m_field.getHeight() - 2) {
					int delta = m_field.getHeight() - 2 - i_textImage.getIconHeight();
					delta = delta / 2;
					yPos = yPos + delta;
				}
				ComponentOrientator.drawImage(i_textImage, 2, yPos, g, m_field);
			}

		}

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
		}

		/****************************************************************
		 * support allignement in grid row
		 */
		int m_rowAlignmentY = 0;

		public int getRowAlignmentY() {
			return m_rowAlignmentY;
		}

		public void setRowAlignmentY(int value) {
			m_rowAlignmentY = value;
		}

		JTextField i_ltrDummy;

		/**
		 * In right-to-left mode the minimum size is taken from a plain JTextField with the same
		 * font. The font is compared by reference.
		 */
		public Dimension getMinimumSize() {
			if (ComponentOrientator.isLeftToRight()) {
				return super.getMinimumSize();
			}
			if (i_ltrDummy == null) {
				i_ltrDummy = new JTextField();
			}
			if (i_ltrDummy.getFont() != m_field.getFont()) {
				i_ltrDummy.setFont(m_field.getFont());
			}
			return i_ltrDummy.getMinimumSize();
		}

		/**
		 * Enabling also switches the field back to editable
		 */
		public void setEnabled(boolean enabled) {
			// Disabling never changes editability. Enabling always leaves the field editable.
			if (enabled != isEnabled()) { // record change
				super.setEnabled(enabled);
			}
			// prevent the change to become false/editable false in case switch-back is requested
			if (m_takeFocusableBackWhenLoosingFocus && enabled == getEnabledBoolean()) {
				if (enabled == false)
					return;
				if (enabled && isEditable())
					return;
			}
			if (enabled)
				super.setEditable(enabled);
		}

		/**
		 * Reset setEditable to true
		 */
		public void resetEditable() {
			setEditable(true);
		}

		/**
		 * JTextComponent interface
		 */
		public JTextComponent getTextComponent() {
			return this;
		}

		/**
		 * Set a text image which sits to the left of the text
		 */
		public void setTextImage(ImageIcon icon) {
			i_textImage = icon;
		}

	}

	public static class RestrictionKeyListener extends DefaultKeyListener {

		String i_restricttokeys;

		public void setRestricttokeys(String restricttokeys) {
			i_restricttokeys = restricttokeys;
		}

		public void keyPressed(KeyEvent e) {
			consumeIfRestricted(e, true);
		}

		public void keyReleased(KeyEvent e) {
			consumeIfRestricted(e, false);
		}

		public void keyTyped(KeyEvent e) {
			consumeIfRestricted(e, false);
		}

		/**
		 * Action keys, key codes 1 to 29, code 127 and Ctrl or Alt combinations always pass.
		 * KEY_TYPED events carry key code 0, so for them only the character is checked against the
		 * allowed set. Any other key is consumed.
		 */
		private void consumeIfRestricted(KeyEvent e, boolean withsound) {
			if (i_restricttokeys == null)
				return;
			if (e.isActionKey())
				return;
			// control characters are never restricted
			if (e.getKeyCode() > 0 && (e.getKeyCode() < 30 || e.getKeyCode() == 127))
				return;
			if (e.isControlDown())
				return;
			if (e.isAltDown())
				return;
			char c = e.getKeyChar();
			if (i_restricttokeys.indexOf(c) >= 0)
				return;
			e.consume();
			// Only the key-pressed event beeps, so a rejected keystroke beeps once and not three
			// times.
			if (withsound)
				CCSwingUtil.playBeepSound();
		}
	}

	class MyFocusListener extends DefaultFocusListener {

		public void focusGained(FocusEvent e) {
			m_justFocussed = true;
			m_justFocussedRequestCounter = 0; // counts the requests sent after the focus has been received
			// m_justFocussed is set even when the gain is ignored. After a cancelled touch popup
			// the refocus does not register the element again and does not reopen the popup.
			if (m_ignoreNextFocusGained) {
				m_ignoreNextFocusGained = false;
				return;
			}
			if (getPage() != null)
				getPage().addNotifiedByCallServerElements(m_this);
			// open touch field if requested
			if (m_touchsupport && m_touchopenonfocus) {
				CCSwingUtil.invokeLater(new Runnable() {
					public void run() {
						openTouchScreenDialog();
					}
				});
			}
		}

		public void focusLost(FocusEvent e) {
			m_justFocussedRequestCounter = 0;
			// This loss is caused by the touch popup taking focus. The field still counts as
			// focused and no change is sent.
			if (m_ignoreNextFocusLost) {
				m_ignoreNextFocusLost = false;
				return;
			}
			// An extension can veto the loss before the focus state is cleared.
			if (checkIfFocusLostDueToInternalProcessing())
				return;
			m_justFocussed = false;
			if (getPage() == null)
				return;
			// switch back to not focusable?
			if (m_takeFocusableBackWhenLoosingFocus) {
				// This undoes the click-to-focus mode. It restores the element's focusable
				// setting, editability and enabled state.
				CLog.L.log(CLog.LL_INF, "Switching component to focusable false");
				((IField) m_field).setFocusable(getFocusableAsBoolean());
				((IField) m_field).setEditable(true);
				m_takeFocusableBackWhenLoosingFocus = false;
				m_field.setEnabled(getEnabledBoolean());
			}
			// The counter is raised before sending so that pending flush runners are cancelled.
			// The change is sent right away.
			m_changeIndex++;
			getPage().removeNotifiedByCallServerElements(m_this);
			processChangeByUser(false);
		}
	}

	class MyDocumentListener extends DefaultDocumentListener {

		IHeartbeatListener m_heartbeatListener;

		public MyDocumentListener() {
		}

		public void changedUpdate(DocumentEvent e) {
			onChange(e);
		}

		public void insertUpdate(DocumentEvent e) {
			onChange(e);
		}

		public void removeUpdate(DocumentEvent e) {
			onChange(e);
		}

		private void onChange(DocumentEvent e) {
			boolean ok = true;
			//check against maxlength
			if (m_maxlength > 0 && !getPage().isJustProcessingXML()) {
				String text = ((IField) m_field).getText();
				if (text != null) {
					if (ValueManager.checkIfStringExceedsMaxLength(text, null, m_maxlength)) {
						CCSwingUtil.reduceTextToMaxLength(((IField) m_field).getTextComponent(), e, text, m_maxlength);
						CCSwingUtil.invokeLater(new Runnable() {
							public void run() {
								CCSwingUtil.observeTextInputMaxLength(m_field, text, m_maxlength);
							}
						});
						return;
					}
				}
			}
			//check against regex
			checkAgainstRegex();
			// set change index and handle flush
			if (ok && !getPage().isJustProcessingXML()) { // changes caused by server data are not treated as user changes
				m_changeIndex++;
				if (m_flushtimer <= 0)
					return; // no need to flush
				if (getPage().isJustProcessingXML())
					return; // no need to flush
				MyFlushRunner runner = new MyFlushRunner();
				Date at = new Date();
				// The runner is due m_flushtimer ms after this edit. For example, 300 ms after
				// now.
				at = new Date(at.getTime() + m_flushtimer);
				ClientMessageGenerator.getInstance().invokeRunnableAt(runner, at);
			}
		}
	}

	/**
	 * Runner which checks change index and processes (flush) if index has been stable for a while
	 */
	class MyFlushRunner implements Runnable {

		int i_currentChangeIndex;

		/**
		 * Records the change count at the moment the timer is scheduled. Every edit schedules its
		 * own runner, so the count tells a runner whether a newer edit came later.
		 */
		MyFlushRunner() {
			i_currentChangeIndex = m_changeIndex;
		}

		public void run() {
			// This debounces the flush. With a 500 ms timer and edits at 0 ms and 300 ms, the
			// first runner fires at 500 ms, sees a higher count and stops. Only the runner fired
			// at 800 ms sends the text. A focus loss also raises the count, so any runner still
			// pending after it does nothing.
			if (i_currentChangeIndex != m_changeIndex)
				return; // during the flush timer there was another change - give up
			if (m_flushtimercondition != null) {
				// The counter rises with each change sent while the field keeps focus and is reset
				// to 0 on focus gain and loss. So "oneflush" allows at most one timed flush per
				// focus period.
				if ("oneflush".equals(m_flushtimercondition) && m_justFocussedRequestCounter > 0)
					return; // do not flush more than one time after the focus has been established
				else if ("emptychange".equals(m_flushtimercondition)) {
					String fieldText = ((IField) m_field).getText();
					if (fieldText == null)
						fieldText = "";
					String text = m_text;
					if (text == null)
						text = "";
					if (fieldText.length() == 0 && text.length() == 0)
						return; // nothing changed between empty and empty
					if (fieldText.length() != 0 && text.length() != 0) // flush only on changes between empty and non-empty
						return;
				}
			}
			processChangeByUser(true);
		}
	}

	class MyMouseListener extends DefaultMouseListener {

		public void mouseClicked(MouseEvent e) {
			// A click on a disabled field makes it enabled, focusable and read-only, so its text
			// can be selected and copied. The flag makes the next real focus loss undo this.
			if (!getEnabledBoolean()) {
				CLog.L.log(CLog.LL_INF, "Switching component to focusable true");
				m_field.setEnabled(true);
				((IField) m_field).setFocusable(true);
				((IField) m_field).setEditable(false);
				m_takeFocusableBackWhenLoosingFocus = true;
				((IField) m_field).requestFocusInWindow();
			}
			super.mouseClicked(e);
			processChangeByUser(false);
		}

		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			processChangeByUser(false);
			if (m_touchsupport) {
				openTouchScreenDialog();
			}
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			processChangeByUser(false);
		}

	}

	/**
	 * Uppercase takes precedence if both flags are set. Removals are not overridden and pass
	 * through unchanged.
	 */
	class UpperLowerCaseDocumentFilter extends DocumentFilter {

		public UpperLowerCaseDocumentFilter() {
		}

		public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
			if (fb != null) {
				try {
					if (m_uppercase)
						fb.insertString(offset, ValueManager.toUpperCaseText(string), attr);
					else if (m_lowercase)
						fb.insertString(offset, ValueManager.toLowerCaseText(string), attr);
				} catch (Throwable t) {
				}
			}
		}

		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			if (fb != null) {
				try {
					if (m_uppercase)
						fb.replace(offset, length, ValueManager.toUpperCaseText(text), attrs);
					else if (m_lowercase)
						fb.replace(offset, length, ValueManager.toLowerCaseText(text), attrs);
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Listener of the touch field
	 */
	class TouchActionListener extends DefaultActionListener {

		public void actionPerformed(ActionEvent e) {
			if (!m_enabled)
				return;
			if (m_touchField != null) {
				// Every touch action copies the value into the field. Only a confirm closes the
				// popup and reports the change.
				String content = m_touchField.getValue();
				((IField) m_field).setText(content);
				if (e.getID() == 888) { // touch field confirmed
					m_popupMenu.setVisible(false);
					m_popupMenu = null;
					// inform application...
					processChangeByUser(false);
				}
			}
		}
	}

	/**
	 * Processing of field change...called from different listeners (for instance document listener, focus listener ...)
	 */
	protected void processChangeByUser(boolean byFlush) {
		// check for regex
		if (m_regex != null && m_regexmode == 1) //means here check only on change
		{
			// In regex mode 1 a non-matching value is rejected only if it differs from the last
			// server text. The field is reset to that text, focus is requested back, and nothing
			// is sent.
			String fieldText = ((IField) m_field).getText();
			boolean ok = ValueManager.checkIfStringMatchesRegularExpression(((IField) m_field).getText(), m_regex, m_language, m_country);
			if (!ok) {
				if (!ValueManager.checkIfStringsAreEqual(fieldText, m_text)) {
					String messageString = ClientLiterals.getLit("valuenotaccepted");
					messageString = messageString.replace("$value$", fieldText);
					messageString = messageString.replace("$regex$", m_regex);
					if (getRegexhint() != null && getRegexhint().length() > 0) {
						messageString = messageString + "\n\n" + getRegexhint();
					}
					CCSwingUtil.showMessagePopup(messageString, m_field);
					((IField) m_field).setText(m_text);
					CCFocusSetter.requestFocus(m_field, this);
					return;
				}
			}
		}
		// if nothing has changed we ignore!
		String nowContent = ((IField) m_field).getText();
		// A null m_text is set to "" here as a side effect.
		if (nowContent == null)
			nowContent = "";
		if (m_text == null)
			m_text = "";
		if (nowContent.equals(m_text))
			return;
		// m_text is updated before sending. Repeated calls from mouse, focus and timer then send
		// nothing until the text changes again. m_text keeps the raw text, not the converted one.
		m_text = nowContent;
		m_lastCaretPosition = ((IField) m_field).getCaretPosition(); // restored when the server sends the text back
		((IField) m_field).repaint();
		nowContent = convertContentForSend(nowContent);
		// When the element is disabled, m_text is still updated but nothing is registered for the
		// server.
		if (getEnabledBoolean()) {

			if (m_justFocussed)
				m_justFocussedRequestCounter++;
			registerDirtyInformation(getId(), nowContent, byFlush, true, null, false);
		}
	}

	//this method checks together with withvalidationevent the change to a text for server side validation
	protected void processServerSideValidation() {
		if (!getEnabledBoolean())
			return;
		boolean doValidation = false;
		//return if components are not already set
		if (m_field == null)
			return;
		if (getPage() == null)
			return;

		// if nothing has changed we ignore!
		String nowContent = ((IField) m_field).getText();
		if (nowContent == null)
			nowContent = "";
		// The text is compared with the last validated text, with null treated as "". At most one
		// "validate" call is sent per distinct value.
		if (m_lastValidatedText == null)
			m_lastValidatedText = "";
		if (m_withvalidationevent) {
			if (!ValueManager.checkIfStringsAreEqual(nowContent, m_lastValidatedText)) {
				doValidation = true;
			}
		}
		if (doValidation) {
			if (m_withvalidationevent)
				m_lastValidatedText = nowContent;
			getPage().callServerWhenPossible(this, getId() + ".action2", "validate", null);
		}
	}

	/**
	 * Allows business components to convert the raw text into the text to be delivered to the server
	 */
	protected String convertContentForSend(String content) {
		return content;
	}

	/**
	 * Allows business components to convert the text received from the server
	 */
	protected String convertContentForReceive(String content) {
		return content;
	}

	/**
	 * Allows extension to return true if focus loss must not lead to action
	 */
	protected boolean checkIfFocusLostDueToInternalProcessing() {
		return false;
	}

	/**
	 * Checks regex and adjusts the error painting of the field
	 */
	private void checkAgainstRegex() {
		if (m_regex != null) {
			boolean ok = ValueManager.checkIfStringMatchesRegularExpression(((IField) m_field).getText(), m_regex, m_language, m_country);
			if (ok) {
				if (m_switchedToRegexerror) {
					m_switchedToRegexerror = false;
					String postBgPaint = ((IBgpaint) m_field).getPostBgpaint();
					postBgPaint = postBgPaint.replace("regexerror();", "");
					((IBgpaint) m_field).setPostBgpaint(postBgPaint);
				}
			} else {
				// The flag makes sure the "regexerror();" marker is prefixed only once. Removing
				// it with replace also strips any repeats.
				if (!m_switchedToRegexerror) {
					m_switchedToRegexerror = true;
					// paint error
					String postBgPaint = ((IBgpaint) m_field).getPostBgpaint();
					if (postBgPaint == null)
						postBgPaint = "";
					postBgPaint = "regexerror();" + postBgPaint;
					((IBgpaint) m_field).setPostBgpaint(postBgPaint);
				}
			}
			if (m_justFocussed) {
				renderCommentInFocussedComponent();
			}
		} else {
			// When the regex is removed, any error marker that is still showing is cleared.
			if (m_switchedToRegexerror) {
				m_switchedToRegexerror = false;
				String postBgPaint = ((IBgpaint) m_field).getPostBgpaint();
				postBgPaint = postBgPaint.replace("regexerror();", "");
				((IBgpaint) m_field).setPostBgpaint(postBgPaint);
			}
		}
	}

	/**
	 * Open the touch screen dialog
	 */
	private void openTouchScreenDialog() {
		if (!m_enabled)
			return;
		// A second click while the popup is visible does not open another one.
		if (m_popupMenu != null)
			if (m_popupMenu.isVisible()) // was already clicked!
				return;

		// open window 
		m_touchField = new TouchFieldGeneric(getPage(), "touch screen dialog", true, getPage().getTouchLayoutURL(), false, getRestricttokeys());
		m_touchField.setWithSelectAll(m_selectallwhenfocussed);
		m_touchField.setPostBgpaint("rectangle(0,0,100%,100%,#A0A0A0,#606060,vertical)");
		m_touchField.addActionListener(new TouchActionListener());
		m_touchField.displayLayout(m_touchlayout); // this initializes all buttons on the window
		Dimension dim = m_touchField.getPreferredSize();
		// Fixes the popup's preferred size to the size computed once the layout has been
		// displayed.
		dim = (Dimension) dim.clone();
		m_touchField.setPreferredSize(dim);
		m_touchField.setValue(((IField) m_field).getText());

		// put it out on popup menu
		m_popupMenu = new JPopupMenu();
		CCSwingUtil.initializeJPopupMenu(m_popupMenu);
		Border popupBorder = ValueManager.decodeBorder("#A0A0A0");
		m_popupMenu.setBorder(popupBorder);
		m_popupMenu.add(m_touchField);
		int x = 0;
		int y = m_field.getHeight();
		// The popup opens below the field. In right-to-left mode its right edge lines up with the
		// field's right edge. For example, a field width of 200 and a popup width of 320 give x =
		// -120.
		if (!ComponentOrientator.isLeftToRight()) {
			x = m_field.getWidth() - m_touchField.getPreferredSize().width;
		}

		// This must be set before show, because showing the popup is what takes the focus away.
		m_ignoreNextFocusLost = true;
		m_popupMenu.show(m_field, x, y); // showing the popup takes the focus from the field
		m_popupMenu.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				// A cancelled popup gives focus back to the field. That focus gain must not reopen
				// the popup.
				m_ignoreNextFocusGained = true;

			}
		});
		m_touchField.focusTextField(m_selectallwhenfocussed);
	}

}
