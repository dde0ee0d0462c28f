package org.daltenia.client.elements.impl;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.text.InternationalFormatter;
import javax.swing.text.JTextComponent;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.controls.impl.CCFormatters;
import org.daltenia.client.controls.impl.DateSelection;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.IField;
import org.daltenia.client.controls.impl.IFormattedField;
import org.daltenia.client.controls.impl.IOpaqueAwareComponent;
import org.daltenia.client.controls.impl.TouchFieldGeneric;
import org.daltenia.client.controls.impl.TouchFieldNumeric;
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
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.lookandfeel.CaptainCasaFormattedTextFieldUI;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.FieldValueManager;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * Formatted field element.
 */
public class FORMATTEDFIELDElement extends PageElementColumn implements IPageElementAlignable, ElementConstans {

	/**
	 * Inner listeners use this reference to register the outer element with the page.
	 */
	FORMATTEDFIELDElement m_this = this;

	//************************
	//* Attributes
	//************************
	protected JComponent m_field;
	String m_value;
	String m_format;
	String m_formatmask;
	String m_regex;
	int m_regexmode = 0;
	String m_dateformatrule = null;
	boolean m_touchsupport = false;
	boolean m_touchopenonfocus = false;
	String m_touchlayout = null;
	int m_maxlength = 0;
	protected long m_fromdate = Long.MIN_VALUE;
	protected long m_todate = Long.MAX_VALUE;
	String m_extcalendarid;
	int m_extcalendarmode;
	boolean m_extcalendarbuffer = true;
	boolean m_withformatadvice = true;
	String m_restricttokeys;
	int m_flushtimer = 0;
	String m_flushtimercondition;
	private boolean m_justFocussed = false;
	private int m_justFocussedRequestCounter = 0;
	String m_textimage;

	//************************
	//* Carrier attributes
	//************************
	boolean m_changeTextimage = false;
	Border m_originalBorderWithoutImage;
	boolean m_changeValue = false;
	/**
	 * Starts as true, so the first applyComponentData always installs a formatter factory.
	 */
	boolean m_changeFormat = true;
	boolean m_changeRestricttokeys = false;
	JPopupMenu m_popupMenu;
	TouchFieldGeneric m_touchField;
	String m_lastTextValue = null;
	boolean m_takeFocusableBackWhenLoosingFocus = false;
	boolean m_exacttime = false;
	String m_exacttimehhmmssmmm = null;
	String m_currentMessageText = null;
	boolean m_avoidshortcutyy = false;
	boolean m_switchedToRegexerror = false;
	int m_changeIndex = 0;

	/**
	 * extended component
	 */
	public class MyFormattedTextField extends JFormattedTextField implements IAccessComponentContent, IBgpaint,
			IFormattedField, IAlignableInsideRow, IOpaqueAwareComponent {

		ImageIcon i_textImage;

		public MyFormattedTextField() {
			// Calls go to super because the overrides below ignore setBackground and setOpaque.
			// The background comes from the bgpaint attributes instead.
			super.setBackground(null);
			super.setOpaque(false);
			addFocusListener(new DarkenBgpaintFocusListener(false));
		}

		@Override
		public void setCaretPosition(int position) {

			super.setCaretPosition(position);
		}

		public Object getContent() {
			return getText();
		}

		public String getContentAsPlainText() {
			return getText();
		}

		public Object getValueObject() {
			return getValue();
		}

		public void setValueObject(Object value) {
			setValue(value);
		}

		public void setBackground(Color value) {
			// ignored
		}

		public void setOpaque(boolean value) {
			// ignored, see setOpaqueOAC
		}

		/**
		 * here the opaque can be set
		 */
		public void setOpaqueOAC(boolean value) {
			super.setOpaque(value);
		}

		String i_bgpaint;

		public void setBgpaint(String value) {
			i_bgpaint = value;
			repaint();
		}

		public String getBgpaint() {
			return i_bgpaint;
		}

		String i_preBgpaint;

		public void setPreBgpaint(String value) {
			i_preBgpaint = value;
			repaint();
		}

		public String getPreBgpaint() {
			return i_preBgpaint;
		}

		String i_postBgpaint;

		public void setPostBgpaint(String value) {
			i_postBgpaint = value;
			repaint();
		}

		public String getPostBgpaint() {
			return i_postBgpaint;
		}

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

		public void paintComponent(Graphics g) {

			// The background is painted here unless the CaptainCasa UI is active and the field is
			// opaque.
			if (((getUI() instanceof CaptainCasaFormattedTextFieldUI) == false) || (isOpaque() == false)) {
				paintBackground(g);
			}
			super.paintComponent(g);
		}

		public void paintBackground(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;

			BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);

			if (i_textImage != null) {
				// Centers the image vertically inside a 1 pixel margin. For example, height 24 and
				// icon 16 give delta (24-2-16)/2 = 3 and yPos 4.
				int yPos = 1;
				if (i_textImage.getIconHeight() < m_field.getHeight() - 2) {
					int delta = m_field.getHeight() - 2 - i_textImage.getIconHeight();
					delta = delta / 2;
					yPos = yPos + delta;
				}
				ComponentOrientator.drawImage(i_textImage, 2, yPos, g, m_field);
			}
		}

		public Format getTextFormat() {
			AbstractFormatter formatter = getFormatter();
			if (formatter == null) {
				return null;
			}
			// Assumes the installed formatter is an InternationalFormatter. Any other formatter
			// type throws ClassCastException.
			return ((InternationalFormatter) formatter).getFormat();
		}

		int m_rowAlignmentY = 0;

		public int getRowAlignmentY() {
			return m_rowAlignmentY;
		}

		public void setRowAlignmentY(int value) {
			m_rowAlignmentY = value;
		}

		protected void processFocusEvent(FocusEvent e) {
			super.processFocusEvent(e);
			if (e.getID() == FocusEvent.FOCUS_GAINED) {
				selectAll();
			}
		}

		JTextField i_ltrDummy;

		@Override
		public Dimension getMinimumSize() {
			// In right-to-left orientation the minimum size is taken from a plain JTextField with
			// the same font.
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

		public void setEnabled(boolean enabled) {
			if (enabled != isEnabled()) {
				super.setEnabled(enabled);
			}
			// While a click has made a disabled field temporarily focusable, a call repeating the
			// element's own enabled state must not undo that. Disabling then keeps the field
			// read-only as it is, and enabling returns early if it is already editable. Disabling
			// never changes the editable flag.
			if (m_takeFocusableBackWhenLoosingFocus && (enabled == getEnabledBoolean())) {
				if (enabled == false) {
					return;
				}
				if ((enabled == true) && isEditable()) {
					return;
				}
			}
			if (enabled) {
				super.setEditable(enabled);
			}
		}

		public void resetEditable() {
			setEditable(true);
		}

		public JTextComponent getTextComponent() {
			return this;
		}

		public void setTextImage(ImageIcon icon) {
			i_textImage = icon;
		}

		boolean i_toolTipSetDueToSizing = false;

		public void setValue(Object value) {
			super.setValue(value);
			// The tooltip check is deferred so that it sees the size and text after the current
			// event is processed.
			if (isEnabled() == false) {
				CCSwingUtil.invokeLater(new Runnable() {

					public void run() {
						checkIfToSetToolTipText();
					}
				});
			}
		}

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
			if (isEnabled() == false) {
				CCSwingUtil.invokeLater(new Runnable() {

					public void run() {
						checkIfToSetToolTipText();
					}
				});
			}
		}

		private void checkIfToSetToolTipText() {
			// remove the tooltip text when there was one
			if (i_toolTipSetDueToSizing) {
				setToolTipText(null);
				i_toolTipSetDueToSizing = false;
			}
			if (isEnabled() == false) {
				// A disabled field whose preferred width exceeds its width shows its full text as
				// a tooltip, but only if no other tooltip is present.
				if ((super.getPreferredSize().width > getWidth()) && (getToolTipText() == null || getToolTipText().trim().length() == 0)) {
					String tooltipText = getText();
					tooltipText = ValueManager.enhanceTooltipTextByHTML(tooltipText);
					setToolTipText(tooltipText);
					i_toolTipSetDueToSizing = true;
				}
			}
		}

		public void commitEdit() throws ParseException {
			super.commitEdit();
		}
	}

	//************************
	//* Constructor and super
	//************************
	public IFormattedField m_field() {
		return (IFormattedField) m_field;
	}

	/**
	 * Set regex, is used to validate the content of the field.
	 */
	public void setRegex(String value) {
		m_regex = value;
	}

	/**
	 * See setter.
	 */
	public String getRegex() {
		return m_regex;
	}

	/**
	 * Set regex mode, is used to control what shall happen when the regex
	 * information does not match the content
	 * 
	 * @param value
	 *            1: a non-matching value is rejected and the field is reset to
	 *            the last accepted text.
	 */
	public void setRegexmode(String value) {
		m_regexmode = ValueManager.decodeInt(value, 0);
	}

	/**
	 * See setter
	 */
	public String getRegexmode() {
		return "" + m_regexmode;
	}

	/**
	 * The date format rule allows to override the standardized decoding of
	 * dates.
	 */
	public void setDateformatrule(String value) {
		m_dateformatrule = value;
	}

	/**
	 * See setter
	 */
	public String getDateformatrule() {
		return m_dateformatrule;
	}

	/**
	 * Set restriction of keyboard keys. To be used if only a restricted set of
	 * keyboard entries shall be accepted.
	 */
	public void setRestricttokeys(String value) {
		m_restricttokeys = value;
		m_changeRestricttokeys = true;
	}

	/**
	 * See setter
	 */
	public String getRestricttokeys() {
		return m_restricttokeys;
	}

	/**
	 * Set if additional advice shall be given for the users to the format
	 */
	public void setWithformatadvice(String value) {
		m_withformatadvice = ValueManager.decodeBoolean(value, true);
	}

	/**
	 * See setter
	 */
	public String getWithformatadvice() {
		return "" + m_withformatadvice;
	}

	/**
	 * Check only will happen if format is date, datetime or time
	 */
	public void setFromdate(String value) {
		m_fromdate = ValueManager.decodeLong(value, Long.MIN_VALUE);
	}

	public String getFromdate() {
		return "" + m_fromdate;
	}

	/**
	 * See setFromdate
	 */
	public void setTodate(String value) {
		m_todate = ValueManager.decodeLong(value, Long.MAX_VALUE);
	}

	/**
	 * See setter
	 */
	public String getTodate() {
		return "" + m_todate;
	}

	/**
	 * See setter
	 */
	public String getAvoidshortcutyy() {
		return m_avoidshortcutyy + "";
	}

	public void setAvoidshortcutyy(String avoidshortcutyy) {
		m_avoidshortcutyy = ValueManager.decodeBoolean(avoidshortcutyy, false);
	}

	public void setValue(String value) {
		// Equal values are ignored, so the field text is not rewritten without reason.
		if (ValueManager.checkIfStringsAreEqual(value, m_value))
			return;
		m_value = value;
		m_changeValue = true;
	}

	/**
	 * See setter
	 */
	public String getValue() {
		return m_value;
	}

	/**
	 * Image to place in field
	 */
	public void setTextimage(String value) {
		m_textimage = value;
		m_changeTextimage = true;
	}

	public String getTextimage() {
		return m_textimage;
	}

	public void setFormat(String value) {
		// Equal values are ignored, so the formatter is not rebuilt for an unchanged format.
		if (ValueManager.checkIfStringsAreEqual(value, m_format))
			return;
		m_format = value;
		m_changeFormat = true;
	}

	public String getFormat() {
		return m_format;
	}

	public void setFormatmask(String value) {
		if (ValueManager.checkIfStringsAreEqual(value, m_formatmask))
			return;
		m_formatmask = value;
		m_changeFormat = true;
	}

	public String getFormatmask() {
		return m_formatmask;
	}

	/**
	 * In case touch support is given, a touch screen entry popup is opened
	 * when pressing the mouse on the field.
	 */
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

	/**
	 * Max length of input (if 0, no relevant)
	 */
	public void setMaxlength(String value) {
		m_maxlength = ValueManager.decodeInt(value, 0);
	}

	public String getMaxlength() {
		return "" + m_maxlength;
	}

	public void setExacttime(String value) {
		m_exacttime = ValueManager.decodeBoolean(value, false);
	}

	public String getExacttime() {
		return "" + m_exacttime;
	}

	public void setExacttimehhmmssmmm(String value) {
		m_exacttimehhmmssmmm = value;
	}

	public String getExacttimehhmmssmmm() {
		return m_exacttimehhmmssmmm;
	}

	/**
	 * id of external calendar
	 */
	public void setExtcalendarid(String value) {
		m_extcalendarid = value;
	}

	public String getExtcalendarid() {
		return m_extcalendarid;
	}

	/**
	 * 1: days with a comment are rejected with a message and the value is
	 * reverted; otherwise only non-selectable days are rejected, other days
	 * with a comment may show a warning.
	 */
	public void setExtcalendarmode(String value) {
		m_extcalendarmode = ValueManager.decodeInt(value, 0);
	}

	public String getExtcalendarmode() {
		return "" + m_extcalendarmode;
	}

	/**
	 * false: the external calendar buffer is cleared before each check
	 */
	public void setExtcalendarbuffer(String value) {
		m_extcalendarbuffer = ValueManager.decodeBoolean(value, true);
	}

	public String getExtcalendarbuffer() {
		return "" + m_extcalendarbuffer;
	}

	/**
	 * If set, a timer will be started after text modification and is triggering
	 * a request to the application for automatic processing (as if ENTER would
	 * have been hit). This is the milliseconds after which a automatic server
	 * interaction will be triggered.
	 * <ul>
	 * <li>Default: not set, i.e. no modification thread, no automatic
	 * interaction with server due to modification of value
	 * <li>0: same as default. No modification thread, no automatic interaction
	 * <li>0>: automatic interaction step after modification of field after the
	 * amount of milliseconds indicated.
	 * </ul>
	 */
	public void setFlushtimer(String value) {
		m_flushtimer = ValueManager.decodeInt(value, 0);
	}

	public String getFlushtimer() {
		return "" + m_flushtimer;
	}

	public int getFlushtimerInt() {
		return m_flushtimer;
	}

	/**
	 * Condition when automatic ENTER trigger shall be active<br>
	 * - flushtimercondition="oneflush": after getting focus only one flush will happen
	 * - flushtimercondition="emptychange": only triggers ENTER in case the value changes as a whole, i.e. from empty to filled or vice versa
	 * - not set -> each change (insert, remove ,replace)
	 */
	public void setFlushtimercondition(String value) {
		m_flushtimercondition = value;
	}

	public String getFlushtimercondition() {
		return m_flushtimercondition;
	}

	//************************
	//* Standard implementation
	//************************
	public void createComponent() {
		createFieldComponent();

		//*** listener to decide what to do if get and lost focus
		m_field.addFocusListener(new MyFocusListener());

		//*** link the listener to the text field document
		m_field().getDocument().addDocumentListener(new MyDocumentListener());
		if (checkIfInFIXGRIDROW(this)) {
			m_field.addFocusListener(new DarkenBgpaintFocusListener(true));
		}

		m_field.addMouseListener(new MyMouseListener());
	}

	protected void createFieldComponent() {
		Locale.getDefault();
		m_field = new MyFormattedTextField();
		m_field.setFont(ValueManager.getDefaultScaledFont());
		ComponentOrientator.orientate(m_field);
		((MyFormattedTextField) m_field).addKeyListener(new MyKeyListener());
	}

	public void applyComponentData() {
		//*** set restriction of keyboard keys, if necessary
		if (m_changeRestricttokeys) {
			m_changeRestricttokeys = false;
			// The restriction listener is added only once and afterwards only receives new keys.
			if (m_restrictionKeyListener == null) {
				m_restrictionKeyListener = new FIELDElement.RestrictionKeyListener();
				m_field.addKeyListener(m_restrictionKeyListener);
			}
			m_restrictionKeyListener.setRestricttokeys(m_restricttokeys);
		}

		super.applyComponentData();

		if (m_changeFormat) {
			m_changeFormat = false;

			// If a new value follows, the old one is cleared before the formatter factory changes.
			// updateFieldTextFromValue then sets the new value below.
			if (m_changeValue) {
				//*** set value to null in order to remove
				m_field().setValue(null);
			}

			//*** genuine formatter
			try {
				JFormattedTextField.AbstractFormatterFactory formatterFactory = CCFormatters.getFormatterFactory(m_format, m_formatmask, m_timezone, m_country,
						m_language);
				m_field().setFormatterFactory(formatterFactory);
			} catch (Throwable t) {
				CLog.L.log(CLog.LL_ERR, "", t);
			}

			//*** format advice to bgpaint
			if (m_withformatadvice) {
				String pbgp = m_field().getPostBgpaint();
				// Example: format "int" with no mask gives "formatadvice(int,null)". If only a
				// country or language is given, the other comes from the default locale, such as
				// "formatadvice(int,null,US,en)".
				String formatadvice = "formatadvice(" + m_format + "," + m_formatmask + ")";

				//*** country and language are only added if at least one of them is given
				if ((m_country != null) || (m_language != null)) {
					String c = m_country;
					if (c == null) {
						c = Locale.getDefault().getCountry();
					}
					String l = m_language;
					if (l == null) {
						l = Locale.getDefault().getLanguage();
					}
					formatadvice = "formatadvice(" + m_format + "," + m_formatmask + "," + c + "," + l + ")";
				}

				if (pbgp == null) {
					m_field().setPostBgpaint(formatadvice);
				} else {
					//*** already inside? remove
					int firstIndex = pbgp.indexOf("formatadvice(");
					if (firstIndex >= 0) {
						int secondIndex = pbgp.indexOf(")", firstIndex + 13);
						if (secondIndex > firstIndex) {
							pbgp = pbgp.substring(0, firstIndex) + pbgp.substring(secondIndex + 1);
						}
					}
					m_field().setPostBgpaint(pbgp + ";" + formatadvice);
				}
			}
		}

		if (m_changeValue) {
			m_changeValue = false;
			updateFieldTextFromValue();
		}

		if (m_changeTextimage) {
			m_changeTextimage = false;

			if (m_textimage == null) {
				((IField) m_field).setTextImage(null); // removes later the image display

				//*** restore border
				((IField) m_field).getTextComponent().setBorder(m_originalBorderWithoutImage);
				m_originalBorderWithoutImage = null;
			} else {
				int indentOfOrignalBorder = 0;
				// The border without the image is kept only on the first image, so later image
				// changes wrap the same base border rather than nesting compound borders. On those
				// later changes the indent stays 0.
				if (m_originalBorderWithoutImage == null) {
					m_originalBorderWithoutImage = ((IField) m_field).getTextComponent().getBorder();
					if (m_originalBorderWithoutImage != null) {
						indentOfOrignalBorder = m_originalBorderWithoutImage.getBorderInsets(((IField) m_field).getTextComponent()).left;
					}
				}

				//*** load image and set it into the text field
				ImageIcon icon = getPage().loadImageIcon(m_textimage);
				((IField) m_field).setTextImage(icon);

				//*** adapt the border to move the text further to the right
				Border distanceBorder = new NoBorder(0, icon.getIconWidth() + (5 - indentOfOrignalBorder), 0, 0, true);
				Border newBorder = BorderFactory.createCompoundBorder(m_originalBorderWithoutImage, distanceBorder);
				((IField) m_field).getTextComponent().setBorder(newBorder);
			}

		}

		//*** use the foreground also as disabled text color
		if (m_field.getForeground() != null) {
			// Disabled text is drawn in the foreground color.
			m_field().setDisabledTextColor(m_field.getForeground());
		}
	}

	private void updateFieldTextFromValue() {
		Object vo = CCFormatters.createValueFromString(m_value, m_format, m_formatmask, m_timezone);
		Object fo = m_field().getValue();
		// While the user has the focus, a value equal to the one already shown is not set again,
		// so the text and caret being edited stay untouched. Numbers are also compared as doubles,
		// so a Long 5 and an Integer 5 count as equal.
		if (m_field.isFocusOwner() && (vo != null) && (fo != null)) {
			if (vo.equals(fo)) {
				return;
			}
			if ((vo instanceof Number) && (fo instanceof Number)) {
				Number nvo = (Number) vo;
				Number nfo = (Number) fo;
				if (nvo.doubleValue() == nfo.doubleValue()) {
					return;
				}
			}
		}
		
		// first set the value, then reset the caret position
		m_field().setValue(vo); 
		
		if (m_field.isFocusOwner() == false) {
			CCSwingUtil.setCaretPosition(m_field(), 0);
		}
		
		// This is the baseline that processChangeByUser compares against to decide whether the
		// user changed anything.
		m_lastTextValue = m_field().getText();
	}

	public void applyAllign(int align) {
		m_field().setHorizontalAlignment(align);
	}

	public Component getComponent() {
		return m_field;
	}

	public JTextComponent getTextComponent() {
		if (m_field != null) {
			return m_field().getTextComponent();
		}
		return super.getTextComponent();
	}

	public void destroyElement() {
		try {
			if (m_popupMenu != null) {
				m_popupMenu.setVisible(false);
			}
		} catch (Throwable t) {
		}
		super.destroyElement();
		m_field = null;
		if (m_touchField != null) {
			m_touchField.destroy();
		}
		m_touchField = null;
	}

	/**
	 * Returns the result of processChangeByUser, so a rejected value can stop the request. When
	 * the page is avoiding validations, it always returns true.
	 */
	public boolean notifyCallServer() {
		super.notifyCallServer();
		if (getPage().getCurrentRequestAvoidValidations()) {
			// do not process the check if validations are to be avoided
			return true;
		}
		boolean result = processChangeByUser();
		return result;

	}

	protected boolean checkIfPageElementHasOwnDragFunction() {
		return true;
	}

	protected boolean checkIfShadedWhenDisabled() {
		return true;
	}

	protected boolean reactOnEvent(AWTEvent e, Stack<PageElement> elementStack, int eventId) {
		if (m_format != null) {
			//*** up/down without modifiers is not intercepted for dates and times
			if ((m_format.equals("date") || m_format.equals("datestr") || m_format.equals("time") || m_format.equals("datetime"))) {
				if (eventId == 7 || eventId == 8) {
					KeyEvent ke = (KeyEvent) e;
					if ((ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_DOWN) && (!ke.isAltDown()) && (!ke.isControlDown())
							&& (!ke.isAltGraphDown()) && (!ke.isShiftDown())) {
						return false;
					}
				}
			}
		}
		return super.reactOnEvent(e, elementStack, eventId);
	}

	//************************
	//* Internal functions
	//************************
	private String createStringFromValue(Object o) {
		if (o == null) {
			return "";
		}
		// Without a format, the value's toString is the content.
		if (m_format == null || m_format.length() == 0) {
			return o.toString();
		}
		// Date, time and datetime values are sent as milliseconds. Datestr is sent as zero-padded
		// year-month-day in m_timezone with a fixed "00:00:00" time, where for example year 987
		// becomes "0987" and month index 0 becomes "01".
		if (m_format.equals("date")) {
			return ((Date) o).getTime() + "";
		}
		if (m_format.equals("datestr")) {
			Calendar cal = ValueManager.getCalendar(m_timezone);
			cal.setTime((Date) o);
			String year = "0000" + cal.get(Calendar.YEAR);
			year = year.substring(year.length() - 4);
			String month = "00" + (cal.get(Calendar.MONTH) + 1);
			month = month.substring(month.length() - 2);
			String day = "00" + (cal.get(Calendar.DAY_OF_MONTH));
			day = day.substring(day.length() - 2);
			return year + "-" + month + "-" + day + " 00:00:00";
		}
		if (m_format.equals("time")) {
			return ((Date) o).getTime() + "";
		}
		if (m_format.equals("datetime")) {
			return ((Date) o).getTime() + "";
		}
		return o.toString();
	}

	/**
	 * Validates and takes over the user's edit on ENTER, focus loss, mouse events and flush timer.
	 * Returns true if the text is unchanged, if the edit was accepted, or if there was nothing to
	 * send. Returns false if the value was rejected, and in most such cases the field is reset to
	 * the last accepted value or text.
	 */
	protected boolean processChangeByUser() {
		//*** here the handling of a change by enter of by leaving focus. For this we do:
		//*** - check against format ->
		//***   --> if wrong, show a message, reset the value -> and make sure that the element keeps focus
		//*** - after deciding the updated value, compare it with m_value -> if changed, update m_value, set the
		//***   value as parameter to the input XML part and ask for notification to send server
		try {
			//*** So first we check if the current text value equals the lastTextValue.
			//*** if so -> nothing is done, this is not a real change
			if (m_field().getText() != null && m_field().getText().equals(m_lastTextValue)) {
				return true;
			}

			//*** now, check against format, if not correct -> show message
			if ((m_field().getText() != null) && (!m_field().getText().equals(""))
					&& (!m_field().getText().trim().equals(""))) {
				String fieldText = m_field().getText();
				CCSwingUtil.logLocaleInfo("FORMATTEDFIELDElement.processChangeByUser: fieldText = " + fieldText);

				try {
					//*** repeat the special date formatting rules until they report to be finished
					boolean finished = false;
					// The date rules may rewrite the field text several times, so they are called
					// again until they report no further rewrite.
					while (finished == false) {
						finished = FieldValueManager.processSpecialFormattingRulesForDates(m_field(), m_format, m_formatmask, m_timezone, m_exacttime,
								m_exacttimehhmmssmmm, m_dateformatrule, m_country, m_language, m_avoidshortcutyy);
					}

					//*** no format set -> the text is the value
					if (m_format == null || m_format.length() == 0) {
						m_field().setValue(m_field().getText());
					}

					//*** check for colors
					FieldValueManager.processSpecialChecksForColor(m_field(), m_format, m_value);

					//*** check for numbers
					FieldValueManager.processSpecialChecksForNumbers(m_field(), m_format, m_formatmask, m_language, m_country);

					//*** special value rules for numbers
					FieldValueManager.processSpecialValueRulesForNumbers(m_field(), m_format, m_formatmask, m_language, m_country);

					//*** and now use the commit feature to have it determined if the value is ok
					m_field().commitEdit();
					CCSwingUtil.logLocaleInfo("FORMATTEDFIELDElement.processChangeByUser: m_field().getText() after commit = " + m_field().getText());

					//*** special value rules for dates
					FieldValueManager.processSpecialValueRulesForDates(m_field(), m_format, m_formatmask, m_currentMessageText, m_exacttimehhmmssmmm);

				} catch (Throwable pe) {
					String messageString = ClientLiterals.getLit("valuenotaccepted");
					messageString = messageString.replace("$value$", fieldText);
					messageString = messageString.replace("$regex$", m_regex != null ? m_regex : String.valueOf(m_format));
					if (getRegexhint() != null && getRegexhint().length() > 0) {
						messageString = messageString + "\n\n" + getRegexhint();
					}
					boolean opened = CCSwingUtil.showMessagePopup(messageString, m_field);
					if (opened == false) {
						return false; // avoid cycles on the client
					}

					// The Error is caught by the outer catch of this method, which puts back
					// m_lastTextValue and requests the focus again. When no popup could be opened,
					// the method returns false above and the text is left as typed.
					throw new Error(pe);
				}
			} else {
				m_field().setValue(null);
			}

			//*** determine the new content of the component and determine if re send needed 
			//*** (because a change has been processed by the user)
			String nowContent = createStringFromValue(m_field().getValue());
			CCSwingUtil.logLocaleInfo("FORMATTEDFIELDElement.processChangeByUser: nowContent = " + nowContent);

			// A change counts only if the text differs from m_value and it is not the case of
			// m_value being null while the field is empty. For example, m_value null with an empty
			// field gives nowContent "", which is not sent.
			if ((nowContent.equals(m_value) == false) && (m_value != null || nowContent.equals("") == false)) {
				//*** first, apply right-scaling if given
				if ("bigdecimal".equals(m_format) || "float".equals(m_format) || "double".equals(m_format)) {
					if (!"".equals(nowContent)) {
						// Right-scaling comes from the format mask. The new value is only set when
						// the scaled number differs as a float, and the caret is then moved to the
						// end of the reformatted text.
						try {
							BigDecimal bd = new BigDecimal(nowContent);
							bd = FieldValueManager.rightScale(bd, m_formatmask);
							//*** compare as floats
							if (bd.floatValue() != ((Number) m_field().getValue()).floatValue()) {
								m_field().setValue(bd);
								CCSwingUtil.setCaretPosition(m_field(), m_field().getText().length());
								nowContent = createStringFromValue(m_field().getValue());
							}

						} catch (Throwable t) {
							CLog.L.log(CLog.LL_INF, "INFO - Message during formatting", t);
						}
					} else {
						m_field().setValue(null);
					}
				}

				//*** next, apply exact hh:mm:ss:SSS if needed
				if ("date".equals(m_format) || "datetime".equals(m_format) || "time".equals(m_format)) {
					if (!"".equals(nowContent)) {
						//*** take care of applying exact time ...
						try {
							// Exact time replaces the time part according to m_exacttimehhmmssmmm.
							// Failures are ignored and the value is kept.
							if (m_exacttime) {
								Date date = (Date) m_field().getValue();
								date = FieldValueManager.buildExactTime(date, m_timezone, m_format, m_formatmask, m_exacttimehhmmssmmm);
								m_field().setValue(date);
								nowContent = createStringFromValue(m_field().getValue());
							}
						} catch (Throwable t) {
						}

						//*** check for years not fitting in range
						try {
							// Calendar.getInstance uses the default time zone here, not
							// m_timezone. Years outside -9999 to 9999 are rejected and the field
							// is reset to the value from m_value.
							Date d = (Date) m_field().getValue();
							Calendar cal = Calendar.getInstance();
							cal.setTime(d);
							int year = cal.get(Calendar.YEAR);
							if (year > 9999 || year < -9999) {
								boolean opened = CCSwingUtil.showMessagePopup(ClientLiterals.getLit("calendar_year4digits"), m_field);
								if (opened == false) {
									return false; // avoid cycles on the client
								}
			
								//*** reset the field value
								Object vo = CCFormatters.createValueFromString(m_value, m_format, m_formatmask, m_timezone);
								m_field().setValue(vo);
								return false;
							}
							
						} catch(Throwable t) {
						}

						//*** check for from/to time restrictions
						try {
							CLog.L.log(CLog.LL_INF, "Processing from/to check with dates");
							CLog.L.log(CLog.LL_INF, "Processing from/to check with dates, field text: " + m_field().getText());
							CLog.L.log(CLog.LL_INF, "Processing from/to check with dates, field value: " + ((Date) m_field().getValue()).toString());
							long fieldValue = ((Date) m_field().getValue()).getTime();
							// Both bounds are inclusive milliseconds. The defaults Long.MIN_VALUE
							// and Long.MAX_VALUE make the check accept every date.
							if (fieldValue < m_fromdate || fieldValue > m_todate) {
								CLog.L.log(CLog.LL_INF, "Processing from/to check with dates - check was not successful");
								boolean opened = CCSwingUtil.showMessagePopup(ClientLiterals.getLit("calendar_daywithrangeerror"), m_field);
								if (opened == false) {
									return false; // avoid cycles on the client
								}
			
								//*** reset the field value
								Object vo = CCFormatters.createValueFromString(m_value, m_format, m_formatmask, m_timezone);
								m_field().setValue(vo);
								return false;
							}
							
						} catch(Throwable t) {
							
						}
							
						//*** check for comments as defined by the external calendar
						try {
							long fieldValue = ((Date) m_field().getValue()).getTime();
							// If buffering is off, the external calendar buffer is cleared so the
							// comment is read freshly.
							if (m_extcalendarid != null) {
								//*** buffering switched off -> the extcalendar needs to be newly read
								if (m_extcalendarbuffer == false) {
									getPage().getPage_ExtCalendar().clearBuffer();
								}

								//*** second, clarify this fieldValue
								DateSelection.ExtCalendarDayInfo ecdi = getPage().getPage_ExtCalendar().getComment(m_extcalendarid, new Date(fieldValue), m_timezone);
								if (ecdi != null) {
									// With mode 1 any day carrying a comment is rejected.
									// Otherwise only non-selectable days are rejected, and
									// selectable commented days may only show a warning. A
									// rejected day resets the field to m_value.
									if (m_extcalendarmode == 1 || ecdi.isSelectable() == false) {
										CCSwingUtil.showMessagePopup(ClientLiterals.getLit("calendar_daywithcommenterror").replace("$1$", ecdi.getComment()), m_field);

										//*** reset the field value
										Object vo = CCFormatters.createValueFromString(m_value, m_format, m_formatmask, m_timezone);
										m_field().setValue(vo);
										return false;
									} else {
										if (ecdi.getWarnginOnSelection()) {
											CCSwingUtil.showMessagePopup(ClientLiterals.getLit("calendar_daywithcommentwarning").replace("$1$", ecdi.getComment()), m_field);
										}
									}
								}
							}
						} catch (Throwable t) {
						}
					} else {
						m_field().setValue(null);
					}
				}

				//*** in case of regex, and the changeReaction "commit", check against regex
				if (m_regex != null && m_regexmode == 1) {
					String fieldText = m_field().getText();

					boolean ok = ValueManager.checkIfStringMatchesRegularExpression(((IField) m_field).getText(), m_regex,
							m_language, m_country);
					if (!ok) {
						String messageString = ClientLiterals.getLit("valuenotaccepted");
						messageString = messageString.replace("$value$", fieldText);
						messageString = messageString.replace("$regex$", m_regex);
						CCSwingUtil.showMessagePopup(messageString, m_field);

						//*** reset component text to the latest one
						if (m_lastTextValue != null && m_lastTextValue.length() > 0) {
							m_field().setText(m_lastTextValue);
						} else {
							m_field().setValue(null);
						}

						CCFocusSetter.requestFocus(m_field, this);

						return false;
					}
				}

				//*** now finally set the new value (incl. new text!) and register for sending via communication server
				m_value = nowContent;
				CCSwingUtil.logLocaleInfo("FORMATTEDFIELDElement.processChangeByUser: new m_value = " + m_value);
				registerDirtyInformation(getId(), m_value);
				// Counts requests caused while focused, which the "oneflush" condition of
				// MyFlushRunner uses to allow only one automatic flush per focus.
				if (m_justFocussed) {
					m_justFocussedRequestCounter++;
				}

				//*** change the last text value
				m_lastTextValue = m_field().getText();
				CCSwingUtil.logLocaleInfo("FORMATTEDFIELDElement.processChangeByUser: new m_lastTextValue = " + m_lastTextValue);

				return true;

			} else {
				//*** nothing to do - value unchanged, no need to notify server
				return true;
			}

		} catch (Throwable pe) {
			//*** reset the text to last text value and keep the focus
			m_field().setText(m_lastTextValue);
			CCFocusSetter.requestFocus(m_field, m_field().getText() + "/" + this);
			return false;
		}
	}

	/**
	 * Live validation on every document change. No format or an empty text counts as valid. Any
	 * exception, including a missing formatter, counts as invalid.
	 */
	private boolean checkAgainstFormat() {
		if (m_format == null) {
			return true;
		}

		//*** try conversion -> if not possible, i return false (is not ok)
		try {
			String text = ((IFormattedField) m_field).getText();
			if (text == null) {
				return true;
			}
			if (text.length() == 0) {
				return true;
			}

			//*** check for colors
			FieldValueManager.processSpecialChecksForColor(m_field(), m_format, m_value);

			//*** check for numbers
			FieldValueManager.processSpecialChecksForNumbers(m_field(), m_format, m_formatmask, m_language, m_country);
			FieldValueManager.processSpecialValueRulesForNumbers(m_field(), m_format, m_formatmask, m_language, m_country);

			//*** plain digit input is accepted for dates
			if (m_format.equals("date")) {
				if (ValueManager.checkIfStringMatchesRegularExpression(text, "[+-]{0,1}[0123456789]{0,8}", m_language, m_country)) {//$NON-NLS-1$
					return true;
				}
			}
			//*** apply the same logic to time
			if (m_format.equals("time")) {
				if (ValueManager.checkIfStringMatchesRegularExpression(text, "[0123456789]{0,9}", m_language, m_country)) {//$NON-NLS-1$
					return true;
				}
			}
			//*** apply the same logic to datetime
			if (m_format.equals("datetime")) {
				if (ValueManager.checkIfStringMatchesRegularExpression(text, "[0123456789]{0,8}[ ]{0,1}[0123456789]{0,9}", m_language,
						m_country)) {//$NON-NLS-1$
					return true;
				}
			}

			//*** all others I check with the formatter
			JFormattedTextField.AbstractFormatter f = m_field().getFormatter();
			// stringToValue throws for unparseable text. The result is not used, and only parsing
			// success matters.
			f.stringToValue(text);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	private boolean checkAgainstRegex() {
		if (m_regex == null) {
			return true;
		}
		boolean ok = ValueManager.checkIfStringMatchesRegularExpression(((IFormattedField) m_field).getText(), m_regex, m_language, m_country);
		return ok;
	}

	private void hideRegexError() {
		if (m_switchedToRegexerror) {
			// Only clears the marker if it was set, so the postBgpaint is assumed to be non-null
			// here.
			m_switchedToRegexerror = false;
			String postBgPaint = ((IBgpaint) m_field).getPostBgpaint();
			postBgPaint = postBgPaint.replace("regexerror();", "");
			((IBgpaint) m_field).setPostBgpaint(postBgPaint);
			if (m_justFocussed) {
				hideComment();
			}
		}
	}

	/**
	 * The "regexerror();" marker is put in front of the post bgpaint once. m_switchedToRegexerror
	 * keeps adding and removing it paired, so the marker is never doubled. The marker is also used
	 * for format errors.
	 */
	private void indicateRegexError(boolean ok) {
		if (ok) {
			if (m_switchedToRegexerror == true) {
				m_switchedToRegexerror = false;
				String postBgPaint = ((IBgpaint) m_field).getPostBgpaint();
				postBgPaint = postBgPaint.replace("regexerror();", "");
				((IBgpaint) m_field).setPostBgpaint(postBgPaint);
			}
			if (m_justFocussed) {
				hideComment();
			}
		} else {
			if (m_switchedToRegexerror == false) {
				m_switchedToRegexerror = true;
				String postBgPaint = ((IBgpaint) m_field).getPostBgpaint();
				if (postBgPaint == null) {
					postBgPaint = "";
				}
				postBgPaint = "regexerror();" + postBgPaint;
				((IBgpaint) m_field).setPostBgpaint(postBgPaint);
				if (m_justFocussed) {
					renderCommentInFocussedComponent();
				}
			}
		}
	}

	class CheckException extends Exception {
		public CheckException(String message) {
			super(message);
		}
	}

	class MyDocumentListener extends DefaultDocumentListener {
		public void changedUpdate(DocumentEvent e) {
			onChange(e);
		}

		public void insertUpdate(DocumentEvent e) {
			onChange(e);
		}

		public void removeUpdate(DocumentEvent e) {
			onChange(e);
		}

		private void onChange(final DocumentEvent e) {
			
			// Each document change bumps this counter. A MyFlushRunner remembers the value it was
			// created with and does nothing if another change came in before it ran. So with
			// flushtimer 500 and two keystrokes 200 ms apart, only the runner of the second
			// keystroke calls processChangeByUser.
			m_changeIndex = m_changeIndex + 1;

			//*** remove line breaks if needed
			FieldValueManager.removeLineBreaks(m_field());

			//*** indicate format or regex errors in the bgpaint
			boolean formatOk = checkAgainstFormat();
			boolean regexOk = checkAgainstRegex();
			if (formatOk && regexOk) {
				hideRegexError();
			} else {
				indicateRegexError(false);
			}

			//*** maxlength is not checked while XML is being processed
			if (m_maxlength > 0 && (getPage().isJustProcessingXML() == false)) {
				final String text = m_field().getText();
				if (text != null) {
					if (ValueManager.checkIfStringExceedsMaxLength(text, m_format, m_maxlength)) {
						final int updatedMaxLength = m_maxlength
								+ ValueManager.calculateNumberOfIrrelevantMaxLengthCharacters(text, m_format);
						CCSwingUtil.reduceTextToMaxLength(m_field().getTextComponent(), e, text, updatedMaxLength);
						CCSwingUtil.invokeLater(new Runnable() {
							public void run() {
								CCSwingUtil.observeTextInputMaxLength(m_field, text, updatedMaxLength);
							}
						});
						return;
					}
				}
			}

			//*** for a regex error to be shown I will not process the flush timer
			if (m_switchedToRegexerror) {
				return;
			}

			//*** if a flushtimer has been set, I will start a thread after a modification
			if (m_flushtimer > 0) {
				if (getPage().isJustProcessingXML() == false) {
					MyFlushRunner runner = new MyFlushRunner();
					Date at = new Date();
					at = new Date(((Date) at).getTime() + m_flushtimer);
					ClientMessageGenerator.getInstance().invokeRunnableAt(runner, at);
				}
			}

		}
	}

	FIELDElement.RestrictionKeyListener m_restrictionKeyListener = null;

	class MyKeyListener extends DefaultKeyListener {
		public void keyReleased(KeyEvent e) {
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}
	}

	class MyFlushRunner implements Runnable {
		int i_currentChangeIndex;

		MyFlushRunner() {
			i_currentChangeIndex = m_changeIndex;
		}

		public void run() {
			//*** do nothing in case of another change within flush period
			if (i_currentChangeIndex != m_changeIndex) {
				return;
			}
			// "oneflush" skips once a request has been counted since focus was gained.
			// "emptychange" only flushes when exactly one of the current text and the last
			// accepted text is empty, with null treated as empty.
			if (m_flushtimercondition != null) {
				if ("oneflush".equals(m_flushtimercondition)) {
					if (m_justFocussedRequestCounter > 0) {
						return;
					}
				}
				if ("emptychange".equals(m_flushtimercondition)) {
					String fieldText = ((IField) m_field).getText();
					if (fieldText == null) {
						fieldText = "";
					}
					String text = m_lastTextValue;
					if (text == null) {
						text = "";
					}
					if (fieldText.length() == 0 && text.length() == 0) {
						return;
					} else if (fieldText.length() != 0 && text.length() != 0) {
						return;
					}
				}
			}
			processChangeByUser();
		}

	}

	class MyFocusListener extends DefaultFocusListener {
		public void focusGained(FocusEvent e) {
			// Resetting the counter on each focus gain gives "oneflush" one automatic flush per
			// focus period.
			m_justFocussed = true;
			m_justFocussedRequestCounter = 0;
			super.focusGained(e);

			if (getPage() == null) {
				//*** the current screen has been also removed from page -> no further activity since no reaction
				//*** is possible any more
				return;
			}

			
			// While focused, the page lets this element take part in call-server notification and
			// veto, so notifyCallServer validates the edit before a request. Both registrations
			// are removed again in focusLost.
			getPage().addNotifiedByCallServerElements(m_this);
			getPage().addVetoCallServerElements(m_this);
			
			if (m_touchsupport && m_touchopenonfocus) { 
				//*** open the touch dialog after the focus processing
				CCSwingUtil.invokeLater(new Runnable() {
					@Override
					public void run() {
						openTouchScreenDialog();
					}
				});
			}
		}

		public void focusLost(FocusEvent e) {
			m_justFocussedRequestCounter = 0;
			super.focusLost(e);

			if (getPage() == null) {
				//*** the current screen has been also removed from page -> no further activity since no reaction
				//*** is possible any more
				return;
			}

			
			//*** restore focusable and enabled state that was changed by a mouse click on a disabled field
			if (m_takeFocusableBackWhenLoosingFocus) {
				CLog.L.log(CLog.LL_INF, "Switching component to focusable false");
				((IField) m_field).setFocusable(getFocusableAsBoolean());
				((IField) m_field).setEditable(true);
				m_takeFocusableBackWhenLoosingFocus = false;
				m_field.setEnabled(getEnabledBoolean());
			}

			m_justFocussed = false;
			getPage().removeNotifiedByCallServerElements(m_this);
			getPage().removeVetoCallServerElements(m_this);
			
			// Leaving the field commits the edit. Registration has already been removed before
			// this call.
			processChangeByUser();

			// reset caret position when loosing focus...
			CCSwingUtil.setCaretPosition(m_field(), 0);
		}
	}

	class MyMouseListener extends DefaultMouseListener {
		public void mouseClicked(MouseEvent e) {
			super.mouseClicked(e);
			// A click on a disabled field makes it enabled, focusable and read-only, and gives it
			// the focus. focusLost restores the focusable and enabled state using
			// m_takeFocusableBackWhenLoosingFocus.
			if (getEnabledBoolean() == false) {
				CLog.L.log(CLog.LL_INF, "Switching component to focusable true");
				m_field.setEnabled(true);
				((IField) m_field).setFocusable(true);
				((IField) m_field).setEditable(false);
				m_takeFocusableBackWhenLoosingFocus = true;
				((IField) m_field).requestFocusInWindow();
			}
			processChangeByUser();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);

			processChangeByUser();

			//*** if this field supports touch screen, open the touch dialog
			if (m_touchsupport) {
				openTouchScreenDialog();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			processChangeByUser();
		}
	}

	class SetTextRunner implements Runnable {
		String i_text;

		public SetTextRunner(String text) {
			int caretPosition = m_field().getCaretPosition();
			i_text = text;
			try {
				CCSwingUtil.setCaretPosition(m_field(), caretPosition);
			} catch (Throwable t) {

			}
		}

		public void run() {
			((MyFormattedTextField) m_field).setText(i_text);
		}
	}

	private void openTouchScreenDialog() {
		if (m_enabled == false) {
			return;
		}
		if (m_touchlayout == null) {
			if ((m_format != null) && (m_format.equals("float") || m_format.equals("double") || m_format.equals("bigdecimal"))) {
				m_touchField = new TouchFieldNumeric(getPage(), "formatted field touch", getRestricttokeys()); //$NON-NLS-1$
				// Float, double and bigdecimal get a numeric pad that takes the select-all
				// setting. Integers, date and time get a numeric pad built with false. Everything
				// else gets the "qwert" layout unless a touch layout is given.
				m_touchField.setWithSelectAll(m_selectallwhenfocussed);
				m_touchField.setPostBgpaint("rectangle(0,0,100%,100%,#A0A0A0,#606060,vertical)");
			} else if ((m_format != null)
					&& (m_format.equals("int") || m_format.equals("long") || m_format.equals("biginteger") || m_format.equals("date") || m_format
							.equals("time"))) {
				m_touchField = new TouchFieldNumeric(getPage(), "formatted field touch", false, getRestricttokeys());
				m_touchField.setPostBgpaint("rectangle(0,0,100%,100%,#A0A0A0,#606060,vertical)");
			} else {
				m_touchField = new TouchFieldGeneric(getPage(), "touch screen dialog", true, getPage().getTouchLayoutURL(), false, getRestricttokeys());
				m_touchField.setPostBgpaint("rectangle(0,0,100%,100%,#A0A0A0,#606060,vertical)");
				m_touchField.displayLayout("qwert");
			}
		} else {
			m_touchField = new TouchFieldGeneric(getPage(), "touch screen dialog", true, getPage().getTouchLayoutURL(), false, getRestricttokeys());
			m_touchField.setPostBgpaint("rectangle(0,0,100%,100%,#A0A0A0,#606060,vertical)");
			m_touchField.displayLayout(m_touchlayout);
		}
		//*** set a copy of the preferred size as fixed preferred size
		Dimension dim = m_touchField.getPreferredSize();
		dim = (Dimension) dim.clone();
		m_touchField.setPreferredSize(dim);
		m_touchField.addActionListener(new TouchActionListener());
		m_touchField.setValue(((IFormattedField) m_field).getText());
		m_popupMenu = new JPopupMenu();
		CCSwingUtil.initializeJPopupMenu(m_popupMenu);
		Border popupBorder = ValueManager.decodeBorder("#A0A0A0");
		m_popupMenu.setBorder(popupBorder);
		m_popupMenu.add(m_touchField);
		int x = 0;
		int y = m_field.getHeight();
		// In right-to-left orientation the popup is aligned to the right edge. For example, field
		// width 200 and popup width 150 give x = 50.
		if (ComponentOrientator.isLeftToRight() == false) {
			x = m_field.getWidth() - m_touchField.getPreferredSize().width;
		}
		m_popupMenu.show(m_field, x, y);
		m_touchField.focusTextField(m_selectallwhenfocussed);

	}

	class TouchActionListener extends DefaultActionListener {
		public void actionPerformed(ActionEvent e) {
			if (m_enabled == false) {
				return;
			}
			if (m_touchField != null) {
				String content = m_touchField.getValue();
				m_field().setText(content);
				// 888: touch input finished
				if (e.getID() == 888) {
					// The popup is dropped so the next opening builds a new one. Each text change
					// from the pad only sets the text, and only finishing commits it.
					m_popupMenu.setVisible(false);
					m_popupMenu = null;
					processChangeByUser();

					CCSwingUtil.invokeLater(new Runnable() {
						public void run() {
							// Setting the current value again after processing lets the formatter
							// render the committed text.
							m_field().setValue(m_field().getValue());
						}
					});

				}
			}
		}
	}

}
