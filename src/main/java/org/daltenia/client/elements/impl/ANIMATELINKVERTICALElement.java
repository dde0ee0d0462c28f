/*
 * Makes a vertical link toggle attributes of other page elements between "from" and "to" values,
 * mirroring a boolean that the server and the user can both change. Referred ids, attribute names,
 * from and to values are parallel CSV lists, matched by index, and attributes are read and written
 * by reflection through get/set methods. A user click goes through triggerServer into
 * processAction, which flips each attribute and reports the new boolean to the server. A server
 * value arrives via setValue and only sets a flag; notifyPageUpdate later compares it with the
 * current attribute values and flips them only when they disagree.
 */
package org.daltenia.client.elements.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;

public class ANIMATELINKVERTICALElement extends LINKVERTICALElement {

	boolean m_currentValue = false;
	String m_currentValueStr;
	
	String m_referredid;
	public void setReferredid(String referredid) {
		m_referredid  = referredid;
		
	}
	public String getReferredid() {
		return m_referredid;
	}
	String m_referredattribute;
	public void setReferredattribute(String referredattribute) {
		m_referredattribute  = referredattribute;
		
	}
	public String getReferredattribute() {
		return m_referredattribute;
	}
	String m_from;
	public void setFrom(String from) {
		m_from  = from;
		m_changeFrom = true;
	}
	public String getFrom() {
		return m_from;
	}

	String m_to;
	public void setTo(String to) {
		m_to  = to;
		m_changeTo = true;
	}
	public String getTo() {
		return m_to;
	}

	/**
	 * Forces the first decoded server value to count as a change even when it equals the default
	 * false, so the initial state gets synchronised.
	 */
	boolean m_firstSetValue = true;
	boolean m_value;
    boolean m_changeFrom;
    boolean m_changeTo;
    boolean m_changeValue;
    
	public void setValue ( String value ) 
	{
		if ( value == null )
		{
			return;
		}
		if ( m_lastServerValue.equals(value) == true )
		{
			return;
		}
		m_lastServerValue = value;
		boolean newValue = ValueManager.decodeBoolean(value, false);
		if ( m_value != newValue
		 || m_firstSetValue == true )
		{
			m_value = newValue;
			m_changeValue = true;
			m_firstSetValue = false;
		}
	}
	public String getValue ()
	{
		return "" + m_value;
	}
	
	/**
	 * Seeded with a non-null string so the equals check in setValue never runs on null.
	 */
	String m_lastServerValue = "inittini";

	
	@Override
	public void createComponent() {
		super.createComponent();
		// Registration makes the page call notifyPageUpdate, which is where server-driven changes
		// are applied.
		getPage().addNotifiedByPageUpdateElements(this);
	}
	
	@Override
	public void applyComponentData() {
		if ( m_changeFrom == true )
		{
			m_changeFrom = false;
			// A new from list resets the tracked state, so the element is treated as being in its
			// from position.
			m_currentValueStr = m_from;
		}
		super.applyComponentData();
	}

	@Override
	public void notifyPageUpdate()
	{
		if ( m_changeValue == true )
		{
			m_changeValue = false;
			String currentValueStr = buildCurrentValueString();
			// Flips only when the attributes disagree with the server value, e.g. value true while
			// the joined attributes still equal m_from; processAction(true) then skips reporting
			// back to the server.
			if ( m_value == true
			  && currentValueStr.equals( m_from ) == true ) 
		    {
			  processAction ( true );
		    }
			else if ( m_value == false
					&& currentValueStr.equals( m_to ) == true ) 
			{
				processAction ( true );
			}
		}
		super.notifyPageUpdate();
	}
	
	@Override
	protected void triggerServer() {
		processAction ( false );
	}

	private void processAction ( boolean internalCall ) {
		if ( m_referredid == null )
		{
			return;
		}
		String [] referredIds = ValueManager.decodeStraightCSV(m_referredid);
		String [] referredAttributes = ValueManager.decodeStraightCSV(m_referredattribute);
		String [] froms = ValueManager.decodeStraightCSV(m_from);
		String [] tos = ValueManager.decodeStraightCSV(m_to);
		for ( int i=0; i<referredIds.length; i++ )
		{
			try
			{
				PageElement pe = findPageElementById(referredIds[i]);
				String fromValue = froms[i];
				String toValue = tos[i];
				// A missing getter or a null result counts as the from value, so the first toggle
				// moves that element to its to value.
				String actualValue = getAttributeValue ( pe, referredAttributes[i]);
				if ( actualValue == null )
				{
					actualValue = fromValue;
				}
				if ( fromValue.equals(actualValue) == true )
				{
					setAttributeValue ( pe, referredAttributes[i], toValue );
					// Holds the whole to CSV, not just entry i, so it can be compared with m_from
					// below.
					m_currentValueStr = m_to;
				}
				else
				{
					setAttributeValue ( pe, referredAttributes[i], fromValue );
					m_currentValueStr = m_from;
				}
				pe.applyComponentData();
			}
			catch ( Throwable t )
			{
				CLog.L.log(CLog.LL_ERR, "Error during processing of ANIMATEICON", t );
			}
		}
		m_currentValue = m_currentValue == true ? false : true;
		getPage().getOutsideContainer();
		// The boolean is derived from the last element processed: ending on the from list means
		// false, anything else true.
		if ( m_currentValueStr.equals(m_from) )
		{
			m_value = false;
		}
		else
		{
			m_value = true;
		}
		// Only user clicks are reported, and m_lastServerValue is updated so the echo of this
		// value in setValue is ignored.
		if ( internalCall == false )
		{
			registerDirtyInformation(getId(), "" + m_value );
			m_lastServerValue = "" + m_value;
			boolean flushServer = ValueManager.decodeBoolean ( m_flush, false );
			if ( flushServer == true )
			{
				getPage().callServer ( this, getId() + ".action", "invoke" );
			}
		}
	}
	
	private String getAttributeValue ( PageElement pe, String attribute )
	{
		try
		{
			// The getter name is "get" plus the attribute with its first character passed through
			// toUpperCaseId; any reflection failure is logged and yields null.
			String methodName = "get" + ValueManager.toUpperCaseId(attribute.substring(0,1)) + attribute.substring(1);
			Method m = pe.getClass().getMethod(methodName);
			return (String) m.invoke(pe, new String[0]);
		}
		catch ( Throwable t )
		{
			CLog.L.log(CLog.LL_ERR, "", t);
			return null;
		}
	}
	private void setAttributeValue ( PageElement pe, String attribute, String value)
	{
		try
		{
			CLog.L.log(CLog.LL_INF, "Setting attribute " + attribute + " with " + value );
			String methodName = "set" + ValueManager.toUpperCaseId(attribute.substring(0,1)) + attribute.substring(1);
			Method m = pe.getClass().getMethod( methodName, String.class);
			m.invoke(pe, new String[] { value });
		}
		catch ( Throwable t )
		{
			CLog.L.log(CLog.LL_ERR, "", t);
		}
	}
	
	/**
	 * Joins the current attribute values, with missing ones replaced by the from entry at the same
	 * index, into one CSV string for comparison with m_from and m_to.
	 */
	private String buildCurrentValueString () {
		String [] referredIds = ValueManager.decodeStraightCSV(m_referredid);
		String [] referredAttributes = ValueManager.decodeStraightCSV(m_referredattribute);
		List<String> values = new ArrayList<String>();
		for ( int i=0; i<referredIds.length; i++ )
		{
			PageElement pe = findPageElementById(referredIds[i]);
			String value = getAttributeValue(pe, referredAttributes[i] );
			if ( value == null && m_from != null )
			{
				String [] froms = ValueManager.decodeStraightCSV(m_from);
				value = i < froms.length ? froms[i] : null;
			}
			values.add ( value );
		}
		return ValueManager.encodeCSV(values);
	}
}
