/*
 * Shows plain or HTML text in a non-editable WrappedTextPane for a page element. Setters only
 * store values and raise change flags, and applyComponentData consumes those flags in a fixed
 * order: height hint, explicit font and foreground, content type (editor kit, document base, image
 * cache), stylesheet rule, inherited data, and finally the text, clearing each flag as it goes. In
 * HTML mode, images under the web-application base are loaded through the page, and other images
 * are fetched once and kept in a per-document map. When the pane requests a relayout, the element
 * reports its size change and invalidates the cached layout sizes of itself and every ancestor.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Image;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.daltenia.client.comm.http.DataTransfer;
import org.daltenia.client.controls.impl.ExtHTMLEditorKit;
import org.daltenia.client.controls.impl.IRelayoutListener;
import org.daltenia.client.controls.impl.WrappedTextPane;
import org.daltenia.client.controls.util.CCSwingUtil;
import org.daltenia.client.elements.IPageElementAlignable;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * 
 * Element TEXTPANE (text area).
 * 
 * 
 */
public class TEXTPANEElement extends PageElementColumn implements IPageElementAlignable, IRelayoutListener {
	
	// private members
	String m_text;
	/**
	 * Raised by setText and also by setBaseurl, setFont and setForeground, so the text is passed
	 * into the pane again after any of those changes.
	 */
	boolean m_changeText;
	
	/**
	 * A null content type is applied as "text/plain"; only the exact value "text/html" switches on
	 * the HTML handling.
	 */
	String m_contenttype;
	boolean m_changeContenttype;

	/**
	 * Installed as the HTML document's "imageCache" property, so the HTML view asks this map for
	 * images by URL. Keys that are not URLs fall through to the ordinary map lookup.
	 */
	class HTMLImageCache extends Hashtable<URL, Image>
	{
		public synchronized Image get(Object key)
		{
			if (key instanceof URL)
			{
				URL url = (URL)key;
				String urlString = url.toExternalForm();
				// m_webappBaseUrl is set only when the content type becomes text/html. Images
				// under that base are not stored in the map: each lookup asks the page again,
				// passing the path relative to the base.
				if (m_webappBaseUrl != null 
						&&
					urlString.startsWith(m_webappBaseUrl))
				{
					urlString = urlString.substring(m_webappBaseUrl.length());
					if (urlString.startsWith("/") == false)
					{
						urlString = "/" + urlString;
					}
					ImageIcon icon = getPage().loadImageIcon(urlString);
					return icon.getImage();
				}
				try
				{
					// Other URLs are read once through DataTransfer, and later lookups of the same
					// URL are answered from the map. An image that cannot be loaded is not kept
					// (the map takes no null) and is tried again at the next lookup.
					if (containsKey(key))
					{
						return super.get(key);
					}
					else
					{
						// DataTransfer reports a failed read through getDataTransferException
						// rather than by throwing, so both paths log and return null.
						DataTransfer dt = new DataTransfer(null, null, null);
						dt.readBytesFromURL(urlString);
						if (dt.getDataTransferException() != null)
						{
							CLog.L.log(CLog.LL_WAR, "Problem loading image: " + urlString, dt.getDataTransferException());
							return null;
						}
						byte[] bytes = dt.getResponseBytes();
						ImageIcon icon = new ImageIcon(bytes);
						put((URL) key, icon.getImage());
						return icon.getImage();
					}
				}
				catch (Throwable t)
				{
					CLog.L.log(CLog.LL_WAR, "Problem loading image: " + urlString, t);
					return null;
				}
			}
			else
			{
				return (Image)super.get(key);
			}
		}
	}
	
	/**
	 * -1 stands for "no hint"; other values come from ValueManager.decodeSize.
	 */
	int m_heightsizinghint = -1;
	boolean m_changeHeightsizinghint;
	
	String m_baseurl;
	
	String m_htmlstylesheetrule = null;
	
	String m_webappBaseUrl = null;
	
	/**
	 * constructor
	 */
	public TEXTPANEElement()
	{
		// do not do select-all when the text pane is focused
		m_selectallwhenfocussed = false;
	}

	/**
	 * setter
	 */
	public void setText ( String value ) {
		m_text = value;
		m_changeText = true;
	}

	/**
	 * getter
	 */
	public String getText () {
		return m_text;
	}

	/**
	 * setter
	 */
	public void setContenttype ( String value ) {
		m_contenttype = value;
		m_changeContenttype = true;
	}

	/**
	 * getter
	 */
	public String getContenttype () {
		return m_contenttype;
	}
	
	public void setHeightsizinghint ( String value ) {
		m_heightsizinghint = ValueManager.decodeSize(value);
		m_changeHeightsizinghint = true;
	}
	
	/**
	 * Returns "-1" when no hint was set.
	 */
	public String getHeightsizinghint () {
		return "" + m_heightsizinghint;
	}
		
	public void setHtmlstylesheetrule ( String value ) {
		m_htmlstylesheetrule = value;
		m_changeHtmlstylesheetrule = true;
	}
	
	public String getHtmlstylesheetrule ()
	{
		return m_htmlstylesheetrule;
	}
	
	/**
	 * The base URL feeds the document base, the image cache and the stylesheet, so all three flags
	 * and the text flag are raised and the next apply rebuilds them.
	 */
	public void setBaseurl ( String value ) {
		m_baseurl = value;
		m_changeText = true;
		m_changeContenttype = true;
		m_changeHtmlstylesheetrule = true;
	}
	
	public String getBaseurl ()
	{
		return m_baseurl;
	}
	
	/**
	 * applyComponentData turns this flag into setFontIsExplicitlySet(true) on the pane; the same
	 * pattern applies to the foreground flag below.
	 */
	boolean m_changeFontTP;
	@Override
	public void setFont(String font) {
		super.setFont(font);
		m_changeText = true;
		m_changeFontTP = true;
	}
	
	boolean m_changeForegroundTP;
	@Override
	public void setForeground(String value) {
		super.setForeground(value);
		m_changeText = true;
		m_changeForegroundTP = true;
	}

	boolean m_changeHtmlstylesheetrule;
	/**
	 * visualization component
	 */
	protected WrappedTextPane m_textPane;

	/**
	 * retrieve swing component
	 */
	public Component getComponent() {
		return m_textPane;
	}
	
	public JTextComponent getTextComponent()
	{
		return m_textPane;
	}

	/**
	 * Lets the inner NotifyChangeOfControlSizeRunner pass the outer element to
	 * notifyChangeOfControlSize.
	 */
	TEXTPANEElement m_this = this;
	
	/**
	 * create swing component programmatically
	 */
	public void createComponent() {
		// The pane stays focusable but read-only; the constructor has already turned off
		// select-all on focus.
		m_textPane = new WrappedTextPane(getPage());
		m_textPane.setOpaque(false);
		// Routes the pane's resize requests to relayoutRequired.
		m_textPane.setRelayoutListener(this);
		m_textPane.setFocusable(true);
		m_textPane.setEnabled(true);
		m_textPane.setEditable(false);
	}

	/**
	 * apply data to swing component
	 */
	public void applyComponentData() {
		if ( m_changeHeightsizinghint ) {
			m_changeHeightsizinghint = false;
			m_textPane.setHeightSizingHint(m_heightsizinghint);
		}
		if ( m_changeFontTP ) {
			m_changeFontTP = false;
			m_textPane.setFontIsExplicitlySet(true);
		}
		if ( m_changeForegroundTP ) {
			m_changeForegroundTP = false;
			m_textPane.setForegroundIsExplicitlySet(true);
		}
		// The content type is handled before the text, so setText below parses the text with the
		// matching editor kit.
		if ( m_changeContenttype ) {
			m_changeContenttype = false;
			if ( m_contenttype != null )
			{
				m_textPane.setContentType(m_contenttype);
				if ("text/html".equals(m_contenttype))
				{
					// Setting an editor kit installs a fresh document, so the base URL and image
					// cache below are set on the document that will receive the text.
					m_textPane.setEditorKit(new ExtHTMLEditorKit());
				}
			}
			else
			{
				m_textPane.setContentType("text/plain");
			}
			if ( "text/html".equals(m_contenttype) )
			{
				try
				{
					HTMLDocument htmlDoc = (HTMLDocument)m_textPane.getDocument();
					String webappBaseUrlStr = getPage().convertWebappReferenceToURL("/");
					URL webappBaseUrl = new URL(webappBaseUrlStr);
					// Stored for HTMLImageCache, which uses it to pick out web-app images.
					m_webappBaseUrl = webappBaseUrl.toExternalForm();
					String baseUrlStr = webappBaseUrlStr;
					if ( m_baseurl != null ) {
						baseUrlStr = getPage().convertWebappReferenceToURL(m_baseurl);
					}
					URL baseUrl = new URL(baseUrlStr + "/inner.html");
					htmlDoc.setBase(baseUrl);
				}
				catch (Throwable t)
				{
					CLog.L.log(CLog.LL_ERR, "Problem when setting document base", t);
				}
				try
				{
					HTMLDocument htmlDoc = (HTMLDocument)m_textPane.getDocument();
					// A new map is created on each content-type change, so images cached for the
					// earlier document are dropped.
					HTMLImageCache cache = new HTMLImageCache();
					htmlDoc.getDocumentProperties().put("imageCache", cache);
				}
				catch (Throwable t)
				{
					CLog.L.log(CLog.LL_ERR, "Problem when setting image cache", t);
				}
			}
		}
		if ( m_changeHtmlstylesheetrule ) {
			m_changeHtmlstylesheetrule = false;
			// Each apply adds the rule to the kit's style sheet, and earlier rules remain. A kit
			// that is not an HTMLEditorKit fails the cast, which is only logged.
			if ( m_htmlstylesheetrule != null ) {
				try
				{
					HTMLEditorKit hek = (HTMLEditorKit) m_textPane.getEditorKit();
					hek.getStyleSheet().addRule(m_htmlstylesheetrule);
				}
				catch (Throwable t) {
					CLog.L.log(CLog.LL_WAR, "Problem when applying htmlstylesheetrule", t);
				}
			}
		}
		super.applyComponentData();
		// If passing the text fails, the pane shows the error text instead, and a second failure
		// is ignored. The caret is reset in both cases so the pane does not open scrolled down.
		if ( m_changeText ) {
			m_changeText = false;
			try {
				// set text
				m_textPane.setText(m_text);
				// move caret to first position to avoid scrolldown
				CCSwingUtil.setCaretPosition(m_textPane, 0);
				// update content size
				notifyChangeOfControlSize(this);
			}
			catch (Throwable t)
			{
				CLog.L.log(CLog.LL_ERR, "Error when passing text into pane", t);
				CLog.L.log(CLog.LL_ERR, "The text causing this error is: " + m_text);
				try
				{
					m_textPane.setText("Error when passing text into pane: " + t.toString());
					CCSwingUtil.setCaretPosition(m_textPane, 0);
					notifyChangeOfControlSize(this);
				}
				catch (Throwable t2) {}
			}
		}
	}

	/**
	 * apply horizontal alignment to the paragraphs
	 */
	public void applyAllign(int align) {
		// alignment values we get:
		// SwingConstants.CENTER = 0
		// SwingConstants.LEFT   = 2
		// SwingConstants.RIGHT  = 4
		// so we map them to text alignment values:
		if (align == SwingConstants.CENTER) {
			// Values other than these three reach StyleConstants.setAlignment unchanged.
			align = StyleConstants.ALIGN_CENTER;
		} else {
			if (align == SwingConstants.LEFT) {
				align = StyleConstants.ALIGN_LEFT;
			} else {
				if (align == SwingConstants.RIGHT) {
					align = StyleConstants.ALIGN_RIGHT;
				}
			}
		}
		// proceed
		StyledDocument doc = m_textPane.getStyledDocument();
		MutableAttributeSet standard = new SimpleAttributeSet();
		StyleConstants.setAlignment(standard, align);
		// Offset 0 with the document length changes every paragraph. Passing false merges the
		// alignment into their existing attributes instead of replacing them.
		doc.setParagraphAttributes(0, doc.getLength(), standard, false);
	}
	
	/**
	 * Runs notifyChangeOfControlSize for the outer element and discards any exception it throws.
	 */
	class NotifyChangeOfControlSizeRunner implements Runnable
	{
		public void run()
		{
			try
			{
				CLog.L.log(CLog.LL_INF, "NotifyChangeOfControlSizeRunner.run is executed");
				notifyChangeOfControlSize(m_this);
			}
			catch (Throwable t) {}
		}
	}
	
	public void relayoutRequired() {
		// Only the first 100 characters are logged; null text is logged as "null".
		if ( m_text != null 
				&&
			 m_text.length() >= 100 
			) {
			CLog.L.log(CLog.LL_INF, "Resize required: " + m_text.substring(0, 100) + "...");
		}
		else
		{
			CLog.L.log(CLog.LL_INF, "Resize required: " + m_text);
		}
		// During XML processing, the size is notified immediately and once more through
		// CCSwingUtil.invokeLater; otherwise the runner runs directly on the current thread.
		if ( getPage().isJustProcessingXML() ) {
			CLog.L.log(CLog.LL_INF, "Resize will be executed at end of XML processing");
			notifyChangeOfControlSize(this);
			CCSwingUtil.invokeLater(new NotifyChangeOfControlSizeRunner());
		}
		else
		{
			CLog.L.log(CLog.LL_INF, "Resize is executed via invokeLater");
			new NotifyChangeOfControlSizeRunner().run();
		}
	}
	
	/**
	 * A change in this pane's size affects every enclosing layout, so the buffer of each ancestor
	 * up to the root is invalidated as well.
	 */
	public void invalidateLayoutSizeBuffer() {
		super.invalidateLayoutSizeBuffer();
		PageElement currentPE = this;
		while ( true )
		{
			currentPE = currentPE.getParent();
			if ( currentPE == null )
			{
				break;
			}
			currentPE.invalidateLayoutSizeBuffer();
		}
    }
}
