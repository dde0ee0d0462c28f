/*
 * Edits a long text that a one-line field holds by opening a popup with a wrapping text area. When
 * the combo request arrives, the field's text and caret are converted to multi-line form and
 * copied into the area. When the area loses focus, the text and caret are converted back to one
 * line, written into the field and reported as a user change. m_justOpeningPopup is shared by the
 * opening code, the area's focus listener and checkIfFocusLostDueToInternalProcessing. Together
 * they make the field's own focus loss during opening count as internal processing.
 */
package org.daltenia.client.elements.impl;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import org.daltenia.client.controls.impl.FieldWithIcon;
import org.daltenia.client.controls.impl.IField;
import org.daltenia.client.controls.util.CCFocusSetter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DefaultDocumentListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.util.file.SwingClassloaderReader;
import org.daltenia.client.util.valuemgmt.FieldValueManager;
import org.daltenia.client.util.valuemgmt.ValueManager;

@SuppressWarnings("serial")
public class LONGTEXTFIELDElement extends COMBOFIELDElement {

	/**
	 * Gaining focus ends the opening phase, so later focus losses of the field are judged by the
	 * superclass again; losing focus writes the area's text back to the field.
	 */
	class TextAreaFocusListener extends DefaultFocusListener {
		
		public void focusGained(FocusEvent e) {
			m_justOpeningPopup = false;
		}
		
		public void focusLost(FocusEvent e) {
			transferTextFromTextAreaToField();
		}
	}
	
	class MyDocumentListener extends DefaultDocumentListener {
		
		/**
		 * Runs deferred because a Swing document may not be modified from inside its own listener
		 * notification; the caret position read before setText is restored afterwards.
		 */
		class MySetTextRunner implements Runnable {
			String i_text;
			public MySetTextRunner(String text) {
				i_text = text;
			}
			public void run() {
				int caretPosition = m_textArea.getCaretPosition();
				m_textArea.setText(i_text);
				CCSwingUtil.setCaretPosition(m_textArea, caretPosition);
			}
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			onChange();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			onChange();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			onChange();
		}
		
		/**
		 * With m_maxlength 10 and 12 typed characters, the first 10 are kept. The replacing
		 * setText fires this listener again, but then the length is 10, not above 10, so nothing
		 * further happens. A maxlength of 0 or less disables the check, and so does XML processing
		 * of the page.
		 */
		private void onChange() {
			// length check
			if (m_maxlength > 0)
			{
				String text = m_textArea.getText();
				if (text != null && text.length() > m_maxlength && getPage().isJustProcessingXML() == false)
				{
					String reducedText = text.substring(0, m_maxlength);
					// Both runnables are queued in this order, so the text is already cut when the
					// tooltip appears; the tooltip receives the original over-long text.
					CCSwingUtil.invokeLater(new MySetTextRunner(reducedText));
					
					// after keystroke reduction show hover tooltip showing the limitation
					CCSwingUtil.invokeLater(new Runnable() { public void run() { 
						CCSwingUtil.observeTextInputMaxLength(m_field, text, m_maxlength);
					} });
					
					return;
				}
			}
		}
		
	}
	
	class MyTextArea extends JTextArea {	}
	
	static ImageIcon IMAGEICON_OPENTEXTASPOPUP = new SwingClassloaderReader().readImage("org/daltenia/client/resources/opentextpopup.png", false);
	static ImageIcon IMAGEICON_OPENTEXTASPOPUPROLLOVER = new SwingClassloaderReader().readImage("org/daltenia/client/resources/opentextpopup_rollover.png", false);
	static ImageIcon IMAGEICON_OPENTEXTASPOPUPPRESSED = new SwingClassloaderReader().readImage("org/daltenia/client/resources/opentextpopup_pressed.png", false);

	/**
	 * When true, Tab in the text area closes the popup and moves focus onward; when false, the key
	 * listener leaves the default handling untouched.
	 */
	boolean m_tabtonextcomponent = false;
	
	String m_popupwidth;
	String m_popupheight;
	String m_popupborder;
	boolean m_changePopupborder = false;
	
	/**
	 * Replaced by a new popup on each opening; the text area and scroll pane are kept and moved
	 * into each new popup.
	 */
	JPopupMenu m_popupMenu = new JPopupMenu();
	MyTextArea m_textArea = new MyTextArea();
	JScrollPane m_scrollPane = new JScrollPane(m_textArea);
	boolean m_justOpeningPopup = false;
	
	public LONGTEXTFIELDElement() {
		
		// initialize
		CCSwingUtil.initializeJPopupMenu(m_popupMenu);
	}
	
	public void setPopupborder(String value) { m_popupborder = value; m_changePopupborder = true; }
	public String getPopupborder() { return m_popupborder; }
	
	public void setPopupwidth(String value) { m_popupwidth = value; }
	public String getPopupwidth() { return m_popupwidth; }
	
	public void setPopupheight(String value) { m_popupheight = value; }
	public String getPopupheight() { return m_popupheight; }
	
	public void createComponent()
	{
		// The casts below require m_field to be a FieldWithIcon after the superclass has created
		// the component.
		super.createComponent();
		((FieldWithIcon)m_field).setSpecialCopyPastMode(true);
		((FieldWithIcon)m_field).setAlwaysProvidePopup(true);
		
		m_textArea.addKeyListener(new DefaultKeyListener() {
		
			public void keyPressed (KeyEvent e) {
			
				if (m_tabtonextcomponent == false) {
					// standard processing
					return;
				}
				// special processing
				if (e.getKeyCode() == KeyEvent.VK_TAB)
				{
					closePopupMenuAndTab();
				}
			}
		});
		
		m_textArea.getDocument().addDocumentListener(new MyDocumentListener());
		m_textArea.addFocusListener(new TextAreaFocusListener());

		if (getComponent() instanceof FieldWithIcon)
		{
			((FieldWithIcon)getComponent()).updateIcons(IMAGEICON_OPENTEXTASPOPUP, IMAGEICON_OPENTEXTASPOPUPROLLOVER, IMAGEICON_OPENTEXTASPOPUPPRESSED);
		}
	}
	
	public void reactOnComboRequest() {
		
		openTextPopup();
	}
	
	public void setTabtonextcomponent (String value) { m_tabtonextcomponent = ValueManager.decodeBoolean(value, false); }
	public String getTabtonextcomponent () { return "" + m_tabtonextcomponent; }

	/**
	 * Outgoing content is the multi-line form, while the field itself holds the one-line form;
	 * incoming content is converted the other way.
	 */
	protected String convertContentForSend (String content) 
	{
		return FieldValueManager.convertOneLineIntoNormalMultiLine(content);
	}
	
	protected String convertContentForReceive (String content)
	{
		return FieldValueManager.convertMulitLineIntoOneLine(content);
	}
	
	/**
	 * Returns true while the popup is opening, so moving focus from the field into the text area
	 * is not handled as a normal focus loss.
	 */
	protected boolean checkIfFocusLostDueToInternalProcessing() {
		if (m_justOpeningPopup == true) {
			return true;
		}
		else {
			return super.checkIfFocusLostDueToInternalProcessing();
		}
	}

	
	private void openTextPopup() {
		m_justOpeningPopup = true;
		
		// The area is always enabled; a disabled element only makes it non-editable, so the text
		// can still be read and selected.
		m_textArea.setEnabled(true);
		
		m_textArea.setFont(m_field.getFont());
		if (getEnabledBoolean() == false) {
			m_textArea.setEditable(false);
		}
		else {
			m_textArea.setEditable(true);
		}
		
		String text = ((IField)m_field).getText();
		// The caret is converted before the text because the conversion needs the one-line text it
		// refers to.
		int caretPosition = ((FieldWithIcon)m_field).getTextComponent().getCaretPosition();
		caretPosition = FieldValueManager.convertCaretPositionForMultiLine(caretPosition, text);
		text = FieldValueManager.convertOneLineIntoNormalMultiLine(text);
		
		m_textArea.setText(text);
	
		m_textArea.setLineWrap(true);
		m_textArea.setWrapStyleWord(true);
		
		
		m_popupMenu = new JPopupMenu();
		CCSwingUtil.initializeJPopupMenu(m_popupMenu);

		// set border if requested
		if (m_popupborder != null) {
			Border popupBorder = ValueManager.decodeBorder(m_popupborder);
			m_popupMenu.setBorder(popupBorder);
			
			// border will also be set on inherited menus/popups that are opened
			// from this popup
			BUTTONMENUElement.drillDownBorder(m_popupMenu, popupBorder);
		}

		
		m_popupMenu.add(m_scrollPane);
		int x = 0;
		int y = m_field.getHeight();
		// Width is at least the field width and at least 200 (decoded like configured sizes), so a
		// 150-wide field gets 200 and a 320-wide field 320. A configured popupwidth replaces that
		// result entirely, even if smaller; height defaults to 200.
		int size200 = ValueManager.decodeSize("200");
		int prefWidth=m_field.getWidth();
		if (prefWidth < size200) {
			prefWidth = size200;
		}
		int prefHeight=size200;
		if (m_popupwidth != null) {
			prefWidth = ValueManager.decodeSize(m_popupwidth);
		}
		if (m_popupheight != null) {
			prefHeight = ValueManager.decodeSize(m_popupheight);
		}
		m_scrollPane.setPreferredSize(new Dimension(prefWidth, prefHeight));
		// For right-to-left layout the popup is shifted by the difference between the scroll pane
		// width and the area's preferred width.
		if (ComponentOrientator.isLeftToRight() == false) {
			x = prefWidth-m_textArea.getPreferredSize().width;
		}
		m_popupMenu.show (m_field, x, y);	
		
		// Focus and caret are set only after the popup is shown, through a deferred call.
		setFocusAndCaret (caretPosition);
	}

	private void setFocusAndCaret(int caretPosition) {
		CCSwingUtil.invokeMuchLater(new Runnable() { public void run() { 
			CCFocusSetter.requestFocus(m_textArea, this);
			CCSwingUtil.setCaretPosition(m_textArea, caretPosition);
		}});
	}
	

	private void closePopupMenuAndTab() {
		m_popupMenu.setVisible(false);
		// Focus moves after five passes through the event queue: the counter goes 5, 4, 3, 2, 1,
		// and at 0 the next component is focused.
		focusNextComponent(5);
	}
	
	private void focusNextComponent (int counter) {
		if (counter == 0) {
			FocusManager.getCurrentManager().focusNextComponent();
		}
		else {
			CCSwingUtil.invokeLater(new Runnable() { public void run() { 
				focusNextComponent(counter-1);
			} });
		}
	}
	
	private void transferTextFromTextAreaToField() {
		String text = m_textArea.getText();
		int caretPosition = m_textArea.getCaretPosition();
		// As when opening, the caret is converted from the multi-line text before the text itself
		// is converted.
		caretPosition = FieldValueManager.convertCaretPositionForOneLine(caretPosition, text);
		text = FieldValueManager.convertMulitLineIntoOneLine(text);
		((IField)m_field).setText(text);
		CCSwingUtil.setCaretPosition((IField)m_field, caretPosition);
		// Marks the transferred text as a change made by the user.
		processChangeByUser(false);
	}
}
