/*
 * Provides a password input element that shows server-supplied text in a custom-painted
 * JPasswordField and reports the user's edits back to the page. setText only stores the value and
 * raises a flag, and applyComponentData later copies it into the field. If an encryption algorithm
 * is set, the field is emptied instead. Edits are submitted through processChangeByUser from four
 * places: focus loss, a delayed flush run, notifyCallServer, and the touch keyboard's finishing
 * event. That method checks the regex, compares against the content captured at focus gain and
 * hashes the value before registering it. The shared counter m_changeIndex lets a delayed flush
 * run skip itself when newer edits or a focus loss came after it was scheduled.
 */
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
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;

import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

import org.daltenia.client.asynch.ClientMessageGenerator;
import org.daltenia.client.controls.impl.IAccessComponentContent;
import org.daltenia.client.controls.impl.IBgpaint;
import org.daltenia.client.controls.impl.TouchFieldGeneric;
import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.controls.util.ComponentOrientator;
import org.daltenia.client.controls.util.DarkenBgpaintFocusListener;
import org.daltenia.client.controls.util.DefaultActionListener;
import org.daltenia.client.controls.util.DefaultDocumentListener;
import org.daltenia.client.controls.util.DefaultFocusListener;
import org.daltenia.client.controls.util.DefaultKeyListener;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.RenderCommentManager;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.resources.ClientLiterals;
import org.daltenia.client.util.valuemgmt.ValueManager;


public class PASSWORDElement extends PageElementColumn implements ElementConstans
{
	/**
	 * Draws its own background from three bgpaint strings and stays transparent, because the
	 * colour and opacity setters are overridden as no-ops.
	 */
	public class MyPasswordField extends JPasswordField implements IAlignableInsideRow, IBgpaint, IAccessComponentContent
	{
		public MyPasswordField()
		{
			setFont(ValueManager.getDefaultScaledFont());
			addFocusListener(new DarkenBgpaintFocusListener(false));
			// Goes to super directly because this class's own setOpaque and setBackground ignore
			// their argument, so after construction no caller can make the field opaque or
			// coloured.
			super.setOpaque(false);
			super.setBackground(null);
			addKeyListener(new MyKeyListener());
		}

		public String getContent()
		{
			return getText();
		}

		public String getContentAsPlainText()
		{
			return "";
		}

		public JTextComponent getTextComponent()
		{
			return null;
		}

		/**
		 * Empty so the transparent, null-background state set in the constructor stays in place;
		 * colours come only from the bgpaint layers.
		 */
		public void setBackground(Color value)
		{
		}

		public void setOpaque(boolean value)
		{
		}

		int m_rowAlignmentY = 0;

		public int getRowAlignmentY()
		{
			return m_rowAlignmentY;
		}

		public void setRowAlignmentY(int value)
		{
			m_rowAlignmentY = value;
		}

		String i_bgpaint;

		/**
		 * Each bgpaint setter repaints at once, which is how the regex error marker added by
		 * checkAgainstRegex becomes visible.
		 */
		public void setBgpaint(String value)
		{
			i_bgpaint = value;
			repaint();
		}

		public String getBgpaint()
		{
			return i_bgpaint;
		}

		String i_preBgpaint;

		public void setPreBgpaint(String value)
		{
			i_preBgpaint = value;
			repaint();
		}

		public String getPreBgpaint()
		{
			return i_preBgpaint;
		}

		String i_postBgpaint;

		public void setPostBgpaint(String value)
		{
			i_postBgpaint = value;
			repaint();
		}

		public String getPostBgpaint()
		{
			return i_postBgpaint;
		}

		public boolean checkIfDefaultShading()
		{
			return false;
		}

		boolean i_drawFocusBorder = true;

		public void setDrawFocusBorder(boolean value)
		{
			i_drawFocusBorder = value;
		}

		public boolean checkIfToDrawFocusBorder()
		{
			return i_drawFocusBorder;
		}

		/**
		 * Background layers are drawn first so the text and caret painted by super.paintComponent
		 * lie on top of them.
		 */
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g;
			BackgroundPainter.paintBackground(this, g2, getPage(), i_preBgpaint, i_bgpaint, i_postBgpaint);
			super.paintComponent(g);
		}
	}

	/**
	 * Lets the inner listener classes hand the element itself to the page.
	 */
	PASSWORDElement m_this = this;

	protected MyPasswordField m_field;

	String m_text;

	/**
	 * Every '*' becomes the ASTERIX character, e.g. "**ab" turns into two ASTERIX characters
	 * followed by "ab". The field itself is only updated later by applyComponentData.
	 */
	public void setText(String value)
	{
		m_text = value;
		if (m_text != null)
		{
			m_text = m_text.replace('*', ASTERIX);
		}
		m_changeText = true;
	}

	public String getText()
	{
		return m_text;
	}

	boolean m_touchsupport = false;

	public void setTouchsupport(String value)
	{
		m_touchsupport = ValueManager.decodeBoolean(value, false);
	}

	public String getTouchsupport()
	{
		return "" + m_touchsupport;
	}

	protected String m_touchlayout = "qwert";

	public void setTouchlayout(String value)
	{
		m_touchlayout = value;
	}

	public String getTouchlayout()
	{
		return m_touchlayout;
	}

	String m_encryption;

	public void setEncryption(String value)
	{
		m_encryption = value;
	}

	public String getEncryption()
	{
		return m_encryption;
	}

	String m_regex;

	public void setRegex(String value)
	{
		m_regex = value;
	}

	public String getRegex()
	{
		return m_regex;
	}

	public void setFlushtimer(String value)
	{
		// The value is added to a millisecond timestamp in onChange, so it is a delay in
		// milliseconds; 0 or less turns delayed flushing off.
		m_flushtimer = ValueManager.decodeInt(value, 0);
	}

	public String getFlushtimer()
	{
		return "" + m_flushtimer;
	}

	public int getFlushtimerInt()
	{
		return m_flushtimer;
	}

	int m_flushtimer = 0;

	int m_maxlength = 0;

	public void setMaxlength(String value)
	{
		// 0 means no limit, since onChange only trims when the value is above 0.
		m_maxlength = ValueManager.decodeInt(value, 0);
	}

	public String getMaxlength()
	{
		return "" + m_maxlength;
	}

	boolean m_changeText = false;

	/**
	 * Records whether "regexerror();" is currently prepended to the field's post bgpaint, so the
	 * marker is added and removed only once per transition.
	 */
	boolean m_switchedToRegexerror = false;

	@Override
	public void createComponent()
	{
		m_field = new MyPasswordField();
		m_field.addMouseListener(new MyMouseListener());
		// The key listener is not added here; MyPasswordField's constructor already attaches it.
		m_field.addFocusListener(new MyFocusListener());
		m_field.getDocument().addDocumentListener(new MyDocumentListener());
	}

	@Override
	public void clearComponentData()
	{
		super.clearComponentData();
		m_text = null;
	}

	@Override
	public void applyComponentData()
	{
		super.applyComponentData();
		if (m_changeText)
		{
			m_changeText = false;
			// The applied value becomes the baseline, so processChangeByUser sees no change until
			// the user actually edits it.
			m_focusGainedContent = m_text;
			// With encryption set, the server value is not shown; the field starts empty.
			if (m_encryption != null)
			{
				m_field.setText("");
			}
			else
			{
				m_field.setText(m_text);
			}
		}
	}

	@Override
	public Component getComponent()
	{
		return m_field;
	}

	@Override
	public boolean notifyCallServer()
	{
		// Submits any pending edit before the server call proceeds; the result is always true.
		super.notifyCallServer();
		processChangeByUser();
		return true;
	}

	@Override
	protected boolean checkIfShadedWhenDisabled()
	{
		return true;
	}

	@Override
	public void destroyElement()
	{
		// Errors while hiding the caps lock hint are swallowed so the rest of the teardown still
		// runs.
		try
		{
			RenderCommentManager.hideComment(m_field);
		}
		catch (Throwable e)
		{
		}
		super.destroyElement();
		try
		{
			if (m_popupMenu != null)
			{
				m_popupMenu.setVisible(false);
			}
		}
		catch (Throwable e)
		{
		}
		if (m_touchField != null)
		{
			m_touchField.destroy();
		}
		m_touchField = null;

	}

	class TouchActionListener extends DefaultActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			if (!m_enabled)
			{
				return;
			}

			if (m_touchField != null)
			{
				String content = m_touchField.getValue();
				m_field.setText(content);

				// On the finishing event the popup is closed and released, and the typed value is
				// submitted as on focus loss.
				if (e.getID() == 888) // finish
				{
					m_popupMenu.setVisible(false);
					m_popupMenu = null;
					processChangeByUser();

				}

			}
		}

	}

	class MyMouseListener extends DefaultMouseListener
	{
		public void mousePressed(MouseEvent e)
		{
			super.mousePressed(e);
			// With touch support, every press opens a new touch keyboard popup.
			if (m_touchsupport)
			{
				openTouchScreenDialog();
			}
		}
	}

	class MyKeyListener extends DefaultKeyListener
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			// keyPressed runs before the typed character reaches the document. A field holding
			// only ASTERIX characters is therefore emptied first, and the character replaces that
			// placeholder. Tab, Enter and keys with no character, such as arrows, leave it as it
			// is.
			if (checkIfOnlyAsterisks(m_field.getText()))
			{
				// remove pressed key from input field while we have stars in it
				if (getEnabledBoolean() && e.getKeyCode() != KeyEvent.VK_TAB // for the Tab
																				// key we don't
																				// remove the
																				// content
						&& e.getKeyCode() != KeyEvent.VK_ENTER && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) // a normal character is entered
				{
					m_field.setText("");
				}
			}
			// The caps lock hint is refreshed on every key press, not only when caps lock is
			// toggled.
			boolean capsLockOn = m_field.getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
			if (capsLockOn)
			{
				RenderCommentManager.renderComment(m_field, ClientLiterals.getLit("password_capslock"));
			}
			else
			{
				RenderCommentManager.hideComment(m_field);
			}
		}

	}

	public class MyFocusListener extends DefaultFocusListener
	{
		public void focusGained(FocusEvent e)
		{
			super.focusGained(e);
			// Set when the touch popup is cancelled; skipping keeps the baseline taken before the
			// popup opened.
			if (m_ignoreNextFocusGained)
			{
				m_ignoreNextFocusGained = false;
				return;
			}
			// Baseline for focusLost's comparison. The element stays registered with the page
			// until focusLost removes it.
			m_focusGainedContent = getPasswordText();
			if (m_focusGainedContent == null)
			{
				m_focusGainedContent = "";
			}
			getPage().addNotifiedByCallServerElements(m_this);
			m_field.selectAll();
		}

		public void focusLost(FocusEvent e)
		{
			super.focusLost(e);
			// Incremented even when the loss is ignored, so any MyFlushRunner already scheduled
			// returns without submitting.
			m_changeIndex++;
			// Set just before the touch popup is shown, because the popup takes focus from the
			// field; skipping this loss keeps the baseline and the page registration.
			if (m_ignoreNextFocusLost)
			{
				m_ignoreNextFocusLost = false; // only ignore this once
				return;
			}
			String nowContent = getPasswordText();
			if (nowContent == null)
			{
				nowContent = "";
			}
			if (nowContent.equals(m_focusGainedContent))
			{
				// nothing to be transferred to server
			}
			else
			{
				processChangeByUser();
			}
			getPage().removeNotifiedByCallServerElements(m_this);
		}
	}

	class MyDocumentListener extends DefaultDocumentListener
	{

		public void changedUpdate(DocumentEvent e)
		{
			onChange(e);
		}

		public void insertUpdate(DocumentEvent e)
		{
			onChange(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			onChange(e);
		}

		private void onChange(DocumentEvent e)
		{
			m_changeIndex++;
			// Trimming to maxlength is skipped while the page is applying XML, so only user input
			// is cut.
			if (m_maxlength > 0 && (getPage().isJustProcessingXML() == false))
			{
				final String text = getPasswordText();
				if (text != null && ValueManager.checkIfStringExceedsMaxLength(text, null, m_maxlength))
				{
					CCSwingUtil.reduceTextToMaxLength(m_field, e, text, m_maxlength);
					CCSwingUtil.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							CCSwingUtil.observeTextInputMaxLength(m_field, text, m_maxlength);
						}
					});
					// After trimming, the regex check and flush scheduling are skipped for this
					// event.
					return;
				}
			}
			checkAgainstRegex();
			if (getPage().isJustProcessingXML())
			{
				return;
			}
			if (m_flushtimer <= 0)
			{
				return;
			}
			// Example with flushtimer 500: an edit at t=0 gives index 1 and a run at t=500, and a
			// second edit at t=300 gives index 2. The first run then finds 2 and returns, and only
			// the run at t=800 submits.
			MyFlushRunner runner = new MyFlushRunner();
			Date at = new Date();
			at = new Date(at.getTime() + m_flushtimer);
			ClientMessageGenerator.getInstance().invokeRunnableAt(runner, at); // invoke depending on flushtimer
		}
	}

	boolean m_processChangeByUserBlocked = false;

	private void processChangeByUser()
	{
		// Stops a nested call while this method rewrites the field below, which fires document
		// events.
		if (m_processChangeByUserBlocked)
		{
			return;
		}
		if (m_regex != null)
		{
			boolean ok = ValueManager.checkIfStringMatchesRegularExpression(getPasswordText(), m_regex, null);
			if (ok == false)
			{
				// On a regex mismatch the last accepted value is put back and nothing is sent.
				m_field.setText(m_text);
				return;
			}
		}
		m_text = getPasswordText();
		// m_text is already updated at this point, so a later call compares against the same
		// baseline until focus is gained again.
		if (ValueManager.checkIfStringsAreEqual(m_focusGainedContent, m_text))
		{
			return; // no change
		}
		String text2Server = encrypt(m_text);

		if (text2Server == null)
		{
			// Null only comes from a failed hash; the change is then not registered.
			return;
		}
		// The server receives the plain text, or, with encryption set, the Base64 hash.
		registerDirtyInformation(getId(), text2Server);
		try
		{
			m_processChangeByUserBlocked = true;
			m_field.setText(m_text);
		}
		catch (Throwable e)
		{

		}
		finally
		{
			m_processChangeByUserBlocked = false;
		}
	}

	/**
	 * m_encryption is used as a MessageDigest algorithm name. For example, "SHA-256" yields 32
	 * bytes, which encode to 44 Base64 characters on one line, since 44 is below 76. Any failure,
	 * such as an unknown algorithm, returns null.
	 */
	private String encrypt(String value)
	{
		if (m_encryption == null)
		{
			return value;
		}
		if (value == null)
		{
			return null;
		}

		try
		{
			MessageDigest md = MessageDigest.getInstance(m_encryption);

			md.update(value.getBytes("UTF-8"));
			byte[] raw = md.digest();

			// Lines of 76 characters separated by a plain line feed, as the former encoder wrote them.
			String hash = new String(Base64.getMimeEncoder(76, new byte[] {'\n'}).encode(raw), "US-ASCII");
			return hash;

		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private String getPasswordText()
	{
		char[] input = m_field.getPassword();
		String result = new String(input);
		return result;
	}

	TouchFieldGeneric m_touchField;

	JPopupMenu m_popupMenu;

	private void openTouchScreenDialog()
	{

		// Uses the page's touch layout URL and shows the layout named by m_touchlayout, which
		// defaults to "qwert".
		m_touchField = new TouchFieldGeneric(getPage(), "touch screen dialog", false, getPage().getTouchLayoutURL(), false, null);
		m_touchField.setPostBgpaint("rectangle(0,0,100%,100%,#A0A0A0,#606060,vertical)");
		m_touchField.addActionListener(new TouchActionListener());
		m_touchField.displayLayout(m_touchlayout);
		Dimension dim = m_touchField.getPreferredSize();
		// Fixes the current preferred size as an explicit value on the touch field.
		dim = (Dimension) dim.clone();
		m_touchField.setPreferredSize(dim);
		m_touchField.setValue(getPasswordText());

		m_popupMenu = new JPopupMenu();
		CCSwingUtil.initializeJPopupMenu(m_popupMenu);
		Border popupBorder = ValueManager.decodeBorder("#A0A0A0");
		m_popupMenu.setBorder(popupBorder);
		m_popupMenu.add(m_touchField);

		// The popup opens below the field. In right-to-left orientation its right edge lines up
		// with the field's right edge, e.g. a field width of 200 and a touch width of 300 give x =
		// -100.
		int x = 0;
		int y = m_field.getHeight();
		if (!ComponentOrientator.isLeftToRight())
		{
			x = m_field.getWidth() - m_touchField.getPreferredSize().width;
		}
		// Set before show because showing the popup takes focus from the field.
		m_ignoreNextFocusLost = true;
		m_popupMenu.show(m_field, x, y);

		m_popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e)
			{
				m_ignoreNextFocusGained = true;
			}
		});
	}

	String m_focusGainedContent;

	boolean m_ignoreNextFocusLost = false;

	boolean m_ignoreNextFocusGained = false;

	/**
	 * Runs processChangeByUser after the flush delay, but only if m_changeIndex still equals the
	 * value captured when the runner was built.
	 */
	class MyFlushRunner implements Runnable
	{
		int i_currentChangeIndex;

		MyFlushRunner()
		{
			i_currentChangeIndex = m_changeIndex;
		}

		public void run()
		{
			if (i_currentChangeIndex != m_changeIndex)
			{
				return;
			}
			processChangeByUser();
		}
	}

	int m_changeIndex = 0;

	/**
	 * Adds or removes the regex error marker only when the match state changes; if the regex is
	 * cleared, any marker that is present is removed.
	 */
	private void checkAgainstRegex()
	{
		if (m_regex != null)
		{
			boolean ok = ValueManager.checkIfStringMatchesRegularExpression(getPasswordText(), m_regex, null);
			if (ok)
			{
				if (m_switchedToRegexerror)
				{
					m_switchedToRegexerror = false;
					String postBgPaint = m_field.getPostBgpaint();
					postBgPaint = postBgPaint.replace("regexerror();", "");
					m_field.setPostBgpaint(postBgPaint);
				}
			}
			else
			{
				if (m_switchedToRegexerror == false)
				{
					m_switchedToRegexerror = true;
					String postBgPaint = m_field.getPostBgpaint();
					if (postBgPaint == null)
					{
						postBgPaint = "";
					}
					postBgPaint = "regexerror();" + postBgPaint;
					m_field.setPostBgpaint(postBgPaint);
				}
			}
		}
		else
		{
			if (m_switchedToRegexerror)
			{
				m_switchedToRegexerror = false;
				String postBgPaint = m_field.getPostBgpaint();
				postBgPaint = postBgPaint.replace("regexerror();", "");
				m_field.setPostBgpaint(postBgPaint);
			}
		}
	}

	/**
	 * Checks if the given string includes stars only.
	 * 
	 * @param s
	 * @return true if the input string just includes asterixes
	 */
	private boolean checkIfOnlyAsterisks(String s)
	{
		if (s == null)
			s = "";
		if (s.length() == 0)
			return false;
		// After removing every ASTERIX character, an empty rest means the text held nothing else.
		s = s.replace("" + ASTERIX, "");
		if (s.length() > 0)
			return false;
		return true;
	}

	public static final char ASTERIX = 'ø';
}
