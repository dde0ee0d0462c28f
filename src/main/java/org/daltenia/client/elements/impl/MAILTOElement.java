/*
 * Opens the user's mail program with a prepared mail each time the trigger property is set,
 * provided a receiver is set. It builds a mailto URI from the receiver plus encoded subject, body,
 * cc and bcc parameters. It opens the URI through java.awt.Desktop, or through rundll32 on Windows
 * when the call type is "os". The element has no visible component.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class MAILTOElement extends PageElement {

	String m_receiver;
	String m_subject;
	String m_body;
	String m_trigger;
	String m_cc;
	String m_bcc;
	/**
	 * "os" selects the Windows URL handler; any other value, including the default, uses Desktop
	 * directly.
	 */
	String m_mailtocalltype="desktop";
	/**
	 * Set by each setTrigger and cleared here, so one mail opens per trigger assignment, even if
	 * the value does not change.
	 */
	boolean m_changeTrigger = false;

	public MAILTOElement() {
	}

	public void setReceiver(String value) {
		m_receiver = value;
	}

	public String getReceiver() {
		return m_receiver;
	}

	public void setSubject(String value) {
		m_subject = value;
	}

	public String getSubject() {
		return m_subject;
	}

	public void setBody(String value) {
		m_body = value;
	}

	public String getBody() {
		return m_body;
	}

	public void setTrigger(String value) {
		m_trigger = value;
		m_changeTrigger = true;
	}

	public String getTrigger() {
		return m_trigger;
	}
	
	public void setCc(String value) {
		m_cc = value;
	}

	public String getCc() { return m_cc; }
	
	public void setBcc(String value) {
		m_bcc = value;
	}

	public String getBcc() { return m_bcc; }
	
	public void setMailtocalltype (String value) {
		m_mailtocalltype = value;
	}
	public String getMailtocalltype() { return m_mailtocalltype; }
	
	
	public void applyComponentData() {
		super.applyComponentData();

		if (m_changeTrigger) {
			m_changeTrigger = false;

			// Without a trigger value or a receiver nothing opens, but the flag is still cleared.
			if (m_trigger != null && m_receiver != null) {
				String url = "mailto:" + m_receiver;
				
				StringBuffer addons = new StringBuffer ();
				{
					if (m_subject != null && m_subject.length() > 0) {
						append (addons, "subject", m_subject);
					}
					if (m_body != null && m_body.length() > 0) {
						append (addons, "body", m_body);
					}
					if (m_cc != null && m_cc.length() > 0) {
						append(addons, "cc", m_cc);
					}
					if (m_bcc != null && m_bcc.length() > 0) {
						append(addons, "bcc", m_bcc);
					}
				}
				url += addons.toString();
				
				CLog.L.log(CLog.LL_INF, "Opening: " + url);
				
				if ("os".equals(m_mailtocalltype) == false) { openMailViaDesktop(url); }
				else                                        { openMailViaOS(url); }
				
			}
		}
	}
	
	public void createComponent() {
	}

	public Component getComponent() {
		return null;
	}

	public void invalidateLayoutSizeBuffer() {
	}
	
	/**
	 * The first parameter starts with "?" and the later ones with "&". Line breaks become CRLF,
	 * and URLEncoder's "+" for spaces is turned into "%20". For example, "a b\nc" becomes
	 * "a%20b%0D%0Ac". Failures are logged only.
	 */
	private void append (StringBuffer sb, String key, String content) {
		try
		{
			if (sb.length() == 0)
			{
				sb.append("?");
			}
			else
			{
				sb.append("&");
			}
			sb.append(key);
			sb.append("=");
			content = content.replace("\r\n", "\n"); // first convert to standardized newline
			content = content.replace("\n", "\r\n"); // and then to desired newline
			content = URLEncoder.encode(content,"UTF-8");
			content = content.replace("+", "%20");
			sb.append(content);
		}
		catch (Throwable t)
		{
			CLog.L.log(CLog.LL_ERR, "Error when creating URL parameter string", t);
		}
	}
	
	private void openMailViaOS (String url) {
		// Any other system, and any failure of the rundll32 call, falls back to Desktop.
		String osName = ValueManager.toLowerCaseId(System.getProperty("os.name"));
		if (osName.contains("windows"))
		{
			try 
			{
			    String uriString = new URI(url).toASCIIString();
			    Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", uriString });
			} 
			catch (Throwable t)
			{
				openMailViaDesktop(url);
			}
		}
		else
		{
			openMailViaDesktop(url);
		}
	}
	
	private void openMailViaDesktop (String url) {
		try
		{
			Desktop.getDesktop().mail(new URI(url));
		}
		catch (Throwable tt)
		{
			CLog.L.log(CLog.LL_ERR, "Problem when opening mail " + url, tt);
		}
	}
	
}
