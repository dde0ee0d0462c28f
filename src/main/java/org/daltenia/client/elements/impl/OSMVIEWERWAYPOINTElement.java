/*
 * Holds one map marker's position, size, background paint and tooltip, plus state set while
 * drawing and hovering: the last drawn rectangle and the selection mark. It has no Swing
 * component; the map element draws it, tests hits against its rectangle and calls reactOnClicked
 * on a click.
 */
package org.daltenia.client.elements.impl;

import java.awt.Component;
import java.awt.Rectangle;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * POJO for waypoint data.
 * 
 *
 */
public class OSMVIEWERWAYPOINTElement extends PageElement
{
	double m_longitude = 0;
	public void setLongitude( String value )
	{
		// An unreadable value falls back to 0.0, placing the marker on the zero meridian.
		m_longitude = ValueManager.decodeDouble( value, 0.0 );
		m_changeCenter = true;
	}
	public String getLongitude()
	{
		return "" + m_longitude;
	}
	public double getLongitideAsDouble()
	{
		return m_longitude;
	}
	
	double m_latitude = 0;
	public void setLatitude( String value )
	{
		m_latitude = ValueManager.decodeDouble( value, 0.0 );
		m_changeCenter = true;
	}
	public String getLatitude()
	{
		return "" + m_latitude;
	}
	public double getLatitideAsDouble()
	{
		return m_latitude;
	}
	
	String m_text = null;
	public void setText( String value )
	{
		m_text = value;
	}
	public String getText()
	{
		return m_text;
	}
	
	int m_width = 20;
	public void setWidth( String value )
	{
		// Width and height are the marker's pixel size, used for painting and hit testing, with 20
		// as the fallback.
		m_width = ValueManager.decodeInt( value, 20 );
	}
	public String getWidth()
	{
		return "" + m_width;
	}
	public int getWidthInt()
	{
		return m_width;
	}
	
	int m_height = 20;
	public void setHeight( String value )
	{
		m_height = ValueManager.decodeInt( value, 20 );
	}
	public String getHeight()
	{
		return "" + m_height;
	}
	public int getHeightInt()
	{
		return m_height;
	}
	
	String m_bgpaint;
	
	String m_tooltip;
	
	boolean m_changeCenter = true;

	/**
	 * Null until the marker is first painted, so hit tests skip it before then.
	 */
	Rectangle m_lastDrawnRectangle;

	boolean m_currentlySelected;

	public Rectangle getLastDrawnRectangle()
	{
		return m_lastDrawnRectangle;
	}

	public void setLastDrawnRectangle( Rectangle lastDrawnRectangle )
	{
		m_lastDrawnRectangle = lastDrawnRectangle;
	}

	public boolean isCurrentlySelected()
	{
		return m_currentlySelected;
	}

	public void setCurrentlySelected( boolean currentlySelected )
	{
		m_currentlySelected = currentlySelected;
	}
	
	@Override
	public void setTooltip( String value )
	{
		m_tooltip = value;
	}
	@Override
	public String getTooltip()
	{
		return m_tooltip;
	}

	@Override
	public void createComponent()
	{
		// does not exist as it must be element of OSMVIEWERElement
	}

	@Override
	public Component getComponent()
	{
		// does not exist as it must be element of OSMVIEWERElement
		return null;
	}

	@Override
	public void invalidateLayoutSizeBuffer()
	{
		// no size here
	}

	/**
	 * Summary: if this changes, a notify page update shall be executed.
	 */
	public String createSummary()
	{
		// Covers position and background paint only, so changing size, text or tooltip alone does
		// not make the map rebuild its waypoints.
		return m_longitude + "/" + m_latitude + "/" + getBgpaint();
	}
	
	
	/**
	 * Action triggered by clicking the waypoint.
	 */
	public void reactOnClicked()
	{
		// Sends the fixed action invoke under this element's id.
		getPage().callServer( this, this.getId() + ".action", "invoke" );
	}
	
}
