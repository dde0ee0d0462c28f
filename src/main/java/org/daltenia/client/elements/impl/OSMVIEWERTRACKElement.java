package org.daltenia.client.elements.impl;

import java.awt.Component;

import org.daltenia.client.elements.PageElement;
import org.daltenia.client.util.valuemgmt.ValueManager;

/**
 * POJO for data of a track.
 * 
 */
public class OSMVIEWERTRACKElement extends PageElement
{
	String m_color = "#00000080";
	public void setColor( String value )
	{
		m_color = value;
	}
	public String getColor()
	{
		return m_color;
	}
	
	String m_coordinates;
	/**
	 * value is csv string with lat1,log1,lat2,log2,.....
	 */
	public void setCoordinates( String value )
	{
		// Each entry that cannot be decoded becomes 0.0; if parsing fails as a whole, the array is
		// left empty and nothing is drawn.
		m_coordinates = value;
		try
		{
			String[] cols = ValueManager.decodeCSV( m_coordinates );
			m_coordinatesArray = new double[cols.length];
			int counter = -1;
			for ( String col : cols )
			{
				counter++;
				m_coordinatesArray[counter] = ValueManager.decodeDouble( col, 0.0 );
			}
		}
		catch ( Throwable t )
		{
			m_coordinatesArray = new double[0];
		}
	}
	public String getCoordinates()
	{
		return m_coordinates;
	}
	
	double[] m_coordinatesArray = new double[0];
	public double[] getCoordinatesArray()
	{
		return m_coordinatesArray;
	}
	
	/**
	 * Starts at 1, but an undecodable value passed to setSize gives 2.
	 */
	int m_size = 1;
	public void setSize( String value )
	{
		m_size = ValueManager.decodeInt( value, 2 );
	}
	public String getSize()
	{
		return "" + m_size;
	}
	public int getSizeInt()
	{
		return m_size;
	}
	
	boolean m_asregion = false;
	public void setAsregion( String value )
	{
		m_asregion = ValueManager.decodeBoolean( value, false );
	}
	public String getAsregion()
	{
		return "" + m_asregion;
	}
	public boolean getAsregionBoolean()
	{
		return m_asregion;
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
		// The region flag is not part of the summary, and values are joined without separators.
		return m_color + m_coordinates + m_size;
	}
}
