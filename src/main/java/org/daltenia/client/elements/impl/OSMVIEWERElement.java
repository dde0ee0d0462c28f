/*
 * Shows a map in a page as a lazily built map kit, drawing the child track elements as lines or
 * filled regions and the child waypoint elements as painted markers, then reporting clicks and map
 * moves to the server. Zoom and centre arrive as strings through setters that raise change flags,
 * and applyComponentData pushes each flagged value to the kit once. After the kit exists, every
 * page update compares a summary of the waypoint children and rebuilds the overlay painter only
 * when it differs. The waypoint renderer stores where each marker was drawn, and the mouse
 * listeners use those rectangles for hover and click hits.
 */
package org.daltenia.client.elements.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltenia.client.controls.layout.IAlignableInsideRow;
import org.daltenia.client.controls.util.BackgroundPainter;
import org.daltenia.client.controls.util.DefaultMouseListener;
import org.daltenia.client.controls.util.DefaultMouseMotionListener;
import org.daltenia.client.elements.PageElement;
import org.daltenia.client.elements.PageElementColumn;
import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.jdesktop.swingx.mapviewer.WaypointPainter;
import org.jdesktop.swingx.mapviewer.WaypointRenderer;

/**
* Element to show a map view (using open street maps).
 * 
 */
public class OSMVIEWERElement extends PageElementColumn
{
	/**
	 * Line mode links consecutive track points with segments and puts an arrow on the last one,
	 * while region mode fills the polygon through all points.
	 */
	static final int MODE_LINE = 0;
	static final int MODE_REGION = 1;
	
	/**
	 * Pixel offset added to both ends of every line segment and to the arrow position; region
	 * polygons are filled without it.
	 */
	static final int TRACK_LINEDELTA = 5;
	
	/**
	 * The map kit, which also stores the vertical alignment used when it is laid out inside a row.
	 */
	public class MyKit extends JXMapKit implements IAlignableInsideRow
	{
		int i_rowalignmenty;
		
		/**
		 * Row alignment.
		 */
		public int getRowAlignmentY()
		{
			return i_rowalignmenty;
		}

		public void setRowAlignmentY( int value )
		{
			i_rowalignmenty = value;
		}
	}
	
	public class MyWaypointRenderer implements WaypointRenderer
	{
		/**
		 * Paints the marker through the page's background painter, adding a translucent overlay
		 * while it is hovered; on any failure it draws a small red cross instead.
		 */
		public boolean paintWaypoint( Graphics2D g, JXMapViewer mapViewer, Waypoint wp )
		{
			try
			{
				OSMVIEWERWAYPOINTElement wpe = m_waypointReference.get( wp );
				String bgpaint = wpe.getBgpaint();
				String postBgpaint = null;
				if ( wpe.isCurrentlySelected() )
					postBgpaint = "rectangle(0,0,100%,100%,#00000030)";
				Rectangle rect = new Rectangle( 0, 0, wpe.getWidthInt(), wpe.getHeightInt() );
				BackgroundPainter.paintBackground( m_kit, rect, g, getPage(), null, bgpaint, postBgpaint );
				// remember where the waypoint was drawn (relative to the map) for mouse hit detection
				Rectangle clipRect = g.getClipBounds();
				// Negating the clip origin gives back the offset the painter translated to, so the
				// stored rectangle holds the marker's position on the map, e.g. clip x of -140
				// gives x 140.
				Rectangle relRect = new Rectangle( clipRect.x * -1, clipRect.y * -1, rect.width, rect.height );
				wpe.setLastDrawnRectangle( relRect );
			}
			catch ( Throwable t )
			{
				g.setColor( Color.RED );
				g.drawLine( -5, -5, 5, 5 );
				g.drawLine( -5, 5, 5, -5 );
			}
			return true;

		}
	}

	/**
	 * Overlay painter that draws all tracks first, then the waypoints on top, then a centre cross
	 * while the mouse button is down.
	 */
	class MyWaypointPainter extends WaypointPainter<JXMapViewer>
	{
		protected void doPaint( Graphics2D gPaint, JXMapViewer mapViewer, int width, int height )
		{
			// tracks ------------------
			try
			{
				Graphics2D g = (Graphics2D) gPaint.create();

				Rectangle rect = m_kit.getMainMap().getViewportBounds();
				// geoToPixel returns whole-world pixel coordinates at the current zoom, so
				// shifting by the viewport origin places them on the visible map.
				g.translate( -rect.x, -rect.y );

				List<OSMVIEWERTRACKElement> tracks = findTracks();
				for ( OSMVIEWERTRACKElement track : tracks )
				{
					g.setColor( ValueManager.decodeColor( track.getColor() ) );
					g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					g.setStroke( new BasicStroke( track.getSizeInt() ) );

					int mode = MODE_LINE;
					if ( track.getAsregionBoolean() )
					{
						mode = MODE_REGION;
					}
					
					// Coordinates come as latitude/longitude pairs; an odd count drops the last
					// value, e.g. 5 numbers give 2 positions.
					GeoPosition[] gpTrack = new GeoPosition[track.getCoordinatesArray().length / 2];
					for ( int i = 0; i < track.getCoordinatesArray().length / 2; i++ )
					{
						gpTrack[i] = new GeoPosition( track.getCoordinatesArray()[i * 2], track.getCoordinatesArray()[i * 2 + 1] );
					}
					int lastX = -1;
					int lastY = -1;
					
					int counter = -1;
					int[] xs = new int[gpTrack.length];
					int[] ys = new int[gpTrack.length];
					
					for ( GeoPosition gp : gpTrack )
					{
						counter++;
						Point2D pt = m_kit.getMainMap().getTileFactory().geoToPixel( gp, m_kit.getMainMap().getZoom() );
						
						xs[counter] = (int) pt.getX();
						ys[counter] = (int) pt.getY();
						
						if ( mode == MODE_LINE )
						{
							if ( lastX != -1 && lastY != -1 )
							{
								int newX = (int) pt.getX();
								int newY = (int) pt.getY();
								g.drawLine( lastX + TRACK_LINEDELTA, lastY + TRACK_LINEDELTA, newX + TRACK_LINEDELTA, newY + TRACK_LINEDELTA );
								
								// Only the final segment gets an arrow, pointing along it in any
								// direction; two identical points leave the rotation at 0.
								if ( counter > 0 && counter == gpTrack.length - 1 )
								{
									// draw arrow
									
									double r = Math.atan2( newY - lastY, newX - lastX );
									// A 200x200 graphics centred on the end point keeps the
									// rotation local to the arrow without changing the track
									// graphics.
									Graphics2D g2 = (Graphics2D) g.create( newX - 100 + TRACK_LINEDELTA, newY - 100 + TRACK_LINEDELTA, 200, 200 );
									g2.setColor( g.getColor() );
									g2.translate( 100, 100 );
									g2.rotate( r );
									// Arrow half-size grows with the stroke width, e.g. size 2
									// gives round(3 + 3) = 6, a triangle 12 pixels wide.
									int w = (int) Math.round( 3.0 + (float)track.getSizeInt() * 1.5 );
									int[] polyX = new int[] {-w,w,-w};
									int[] polyY = new int[] {-w,0,w};
									g2.fillPolygon( polyX, polyY, 3 );
									g2.dispose();
								}
							}
							lastX = (int) pt.getX();
							lastY = (int) pt.getY();
						}
					}
					
					// A region needs at least two points; the arrays are filled for every point
					// whatever the mode, so they are used here unchanged.
					if ( mode == MODE_REGION && xs.length > 1 )
					{
						g.fillPolygon( xs, ys, xs.length );
					}
				}
				g.dispose();
			}
			catch ( Throwable t )
			{
				CLog.L.log( CLog.LL_INF, "Problem during track rendering", t );
			}
			
			// waypoints ------------------
			super.doPaint( gPaint, mapViewer, width, height );
			
			// cross ------------------
			if ( m_mouseIsDown )
			{
				gPaint.setColor( CROSS_COLOR );
				gPaint.drawLine( width / 2, 0, width / 2, height );
				gPaint.drawLine( 0, height / 2, width, height / 2 );
			}
		}
	}

	/**
	 * Treats a press and release at nearly the same spot as a click, either on a waypoint or on
	 * the map.
	 */
	class MyMouseListener extends DefaultMouseListener
	{
		// deltas for the click
		int i_lastClickX = -1;
		int i_lastClickY = -1;
		
		public void mousePressed( MouseEvent e )
		{
			// store the exact position of the mouse down and mouse up. Only if they are identical, we will react on it
			i_lastClickX = e.getPoint().x;
			i_lastClickY = e.getPoint().y;
			// draw the cross
			m_mouseIsDown = true;
			// Repaints so the painter draws the centre cross while m_mouseIsDown is set.
			m_kit.repaint();
		}

		/**
		 * Click on map: a waypoint at the clicked point is invoked, otherwise the clicked position is passed to server.
		 */
		public void mouseReleased( MouseEvent e )
		{
			// refresh the repainting of the cross
			if ( m_mouseIsDown )
				m_kit.repaint();
			m_mouseIsDown = false;

			// just react on mouse up, if it is same position as the mouse down
			if ( Math.abs( i_lastClickX - e.getPoint().x ) > 1 )
				return;
			// Up to one pixel of movement still counts as a click, e.g. press at (100,50) and
			// release at (101,51); a release at (102,50) is treated as a drag and ignored.
			if ( Math.abs( i_lastClickY - e.getPoint().y ) > 1 )
				return;

			OSMVIEWERWAYPOINTElement wppe = findElementAtPoint( e.getPoint() );
			if ( wppe != null )
			{
				wppe.reactOnClicked();
				return;
			}
			// nothing found, so pass the clicked position to server
			GeoPosition gp = m_kit.getMainMap().convertPointToGeoPosition( e.getPoint() );
			// Only reached when no stored marker rectangle contains the point.
			passGeoPositionToServer( gp );
		}
	}

	class MyMouseMotionListener extends DefaultMouseMotionListener
	{
		/**
		 * Starts true so that the first move over empty map repaints once.
		 */
		boolean i_lastFoundOne = true;
		public void mouseMoved( MouseEvent e )
		{
			Point ep = e.getPoint();
			boolean foundOne = false;
			for ( OSMVIEWERWAYPOINTElement wppe : m_waypointReference.values() )
			{
				wppe.setCurrentlySelected( false );
				// Every hover pass clears all selections before testing the point again, so at
				// most one waypoint ends up selected.
				m_kit.getMainMap().setToolTipText( null );
			}
			OSMVIEWERWAYPOINTElement selWppe = findElementAtPoint( ep );
			if ( selWppe != null )
			{
				m_kit.getMainMap().setCursor( CURSOR_HAND );
				if ( !selWppe.isCurrentlySelected() )
				{
					selWppe.setCurrentlySelected( true );
					m_kit.getMainMap().setToolTipText( selWppe.getTooltip() );
					// Repaints only when the hovered waypoint changes, not on each move within the
					// same marker.
					m_kit.repaint();
				}
				foundOne = true;
			}
			if ( !foundOne )
			{
				m_kit.getMainMap().setCursor( CURSOR_DEFAULT );
				if ( i_lastFoundOne != foundOne )
					m_kit.repaint();
			}
			i_lastFoundOne = foundOne;
		}
		
		public void mouseDragged( MouseEvent e )
		{
			// Sends the geographic position of the kit's centre while dragging, so the server-side
			// form follows the visible map.
			Point p = new Point( m_kit.getWidth() / 2, m_kit.getHeight() / 2 );
			GeoPosition gps = m_kit.getMainMap().convertPointToGeoPosition( p );
			transferCurrentCenterPositionToServer( gps );
		}
	}
	
	/**
	 * Edges are inclusive, so a 20-pixel wide marker accepts 21 columns; waypoints not yet drawn
	 * have no rectangle and are skipped, and where markers overlap the first match in map
	 * iteration order wins.
	 */
	private OSMVIEWERWAYPOINTElement findElementAtPoint( Point ep )
	{
		for ( OSMVIEWERWAYPOINTElement wppe : m_waypointReference.values() )
		{
			Rectangle wppeRect = wppe.getLastDrawnRectangle();
			if ( wppeRect != null )
			{
				if ( ep.x >= wppeRect.x && ep.x <= wppeRect.x + wppeRect.width )
				{
					if ( ep.y >= wppeRect.y && ep.y <= wppeRect.y + wppeRect.height )
					{
						return wppe;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Colour of the centre cross, decoded once when the element is created.
	 */
	Color CROSS_COLOR = ValueManager.decodeColor( "#00000030" );

	int m_osmzoom = 5;

	public void setOsmzoom( String value )
	{
		// An unreadable value falls back to zoom 5; the flag makes the next applyComponentData
		// push it to the kit.
		m_osmzoom = ValueManager.decodeInt( value, 5 );
		m_changeOsmzoom = true;
	}

	public String getOsmzoom()
	{
		return "" + m_osmzoom;
	}

	double m_longitude = 0;

	public void setLongitude( String value )
	{
		m_longitude = ValueManager.decodeDouble( value, 0.0 );
		m_changeCenter = true;
	}

	public String getLongitude()
	{
		return "" + m_longitude;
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

	/**
	 * Both flags start true so that the first applyComponentData sets zoom and centre even if no
	 * setter was called, which gives (0,0) by default.
	 */
	boolean m_changeCenter = true;

	boolean m_changeOsmzoom = true;

	MyKit m_kit;

	/**
	 * Links each map waypoint to the element holding its size, paint, tooltip, selection and drawn
	 * rectangle; rebuilt together with the waypoint set.
	 */
	Map<Waypoint, OSMVIEWERWAYPOINTElement> m_waypointReference = new HashMap<Waypoint, OSMVIEWERWAYPOINTElement>();

	/**
	 * Shared between the mouse listener that sets it and the painter that draws the cross.
	 */
	boolean m_mouseIsDown = false;

	public OSMVIEWERElement()
	{

	}

	@Override
	public void createComponent()
	{
		// no component creation here - we show delayed construction (when the component is needed)
	}

	/**
	 * This method is called when kit is really needed (either by making them part of page or by returning them).
	 */
	protected void createComponentLately()
	{
		// Makes repeated calls from getComponent and applyComponentData create only one kit.
		if ( m_kit != null )
			return;
		m_kit = new MyKit();
		defineProviderForKit();
		m_kit.setDataProviderCreditShown( true );
		m_kit.setDataProviderCreditShown( true );
		m_kit.getMainMap().addMouseListener( new MyMouseListener() );
		m_kit.getMainMap().addMouseMotionListener( new MyMouseMotionListener() );

		m_kit.setFocusable( false );
		m_kit.getMainMap().setFocusable( false );

		// Registered last, so page update notifications, which use m_kit, only start once the kit
		// exists.
		getPage().addNotifiedByPageUpdateElements( this );
	}

	protected void defineProviderForKit()
	{
		m_kit.setDefaultProvider( JXMapKit.DefaultProviders.OpenStreetMaps );
	}

	@Override
	public Component getComponent()
	{
		createComponentLately();
		return m_kit;
	}

	@Override
	public void applyComponentData()
	{
		createComponentLately();
		super.applyComponentData();

		// Clearing the flag before applying means a failing setZoom is logged and not retried
		// until the zoom is set again.
		if ( m_changeOsmzoom )
		{
			m_changeOsmzoom = false;
			try
			{
				CLog.L.log( CLog.LL_INF, "OSM/MAPVIEWER: setting osmzoom: " + m_osmzoom );
				m_kit.setZoom( m_osmzoom );
			}
			catch ( Throwable t )
			{
				CLog.L.log( CLog.LL_WAR, "Problem in OSM/MAPVIEWER", t );
			}
		}

		if ( m_changeCenter )
		{
			m_changeCenter = false;
			try
			{
				CLog.L.log( CLog.LL_INF, "OSM/MAPVIEWER: setting latitude/longitude: " + m_latitude + "/" + m_longitude );
				m_kit.setCenterPosition( new GeoPosition( m_latitude, m_longitude ) );
			}
			catch ( Throwable t )
			{
				CLog.L.log( CLog.LL_WAR, "Problem in OSM/MAPVIEWER", t );
			}
		}
	}

	/** -------------------------------------------------------------
	 * Manage the dynamic painting and selection marks
	 */

	@Override
	public void notifyPageUpdate()
	{
		super.notifyPageUpdate();
		manageWayPoints();
		manageTracks();

	}

	private void manageTracks()
	{

	}

	String m_lastWaypointSummary = "";

	String m_lastTrackSummary = "";

	private void manageWayPoints()
	{
		// The concatenated child summaries act as a fingerprint, so positions or paint that have
		// not changed keep the current painter.
		StringBuffer sb = new StringBuffer();
		for ( PageElement child : getChildren() )
		{
			if ( child instanceof OSMVIEWERWAYPOINTElement )
			{
				OSMVIEWERWAYPOINTElement wpe = (OSMVIEWERWAYPOINTElement) child;
				sb.append( wpe.createSummary() );
			}
		}
		if ( sb.toString().equals( m_lastWaypointSummary ) )
			return;
		m_lastWaypointSummary = sb.toString();

		Set<Waypoint> waypoints = new HashSet<Waypoint>();
		// Map and set are rebuilt together, so hit testing and rendering see the same waypoints.
		m_waypointReference.clear();
		for ( PageElement child : getChildren() )
		{
			if ( child instanceof OSMVIEWERWAYPOINTElement )
			{
				OSMVIEWERWAYPOINTElement wpe = (OSMVIEWERWAYPOINTElement) child;
				Waypoint wp = new Waypoint( wpe.getLatitideAsDouble(), wpe.getLongitideAsDouble() );
				waypoints.add( wp );
				m_waypointReference.put( wp, wpe );
			}
		}

		MyWaypointPainter painter = new MyWaypointPainter();
		painter.setWaypoints( waypoints );
		painter.setRenderer( new MyWaypointRenderer() );
		// Installs a new painter each time, which also carries the track drawing done in doPaint.
		m_kit.getMainMap().setOverlayPainter( painter );
	}


	/**
	 * We update the forms longitude and latitude fields. This update is passed to server side where the application can react to it.
	 */
	private void transferCurrentCenterPositionToServer( GeoPosition gps )
	{
		// Stored as dirty values under the element id, e.g. keys "map1.longitude" and
		// "map1.latitude" for id map1.
		registerDirtyInformation( this.getId() + ".longitude", "" + gps.getLongitude() );
		registerDirtyInformation( this.getId() + ".latitude", "" + gps.getLatitude() );
	}

	/**
	 * System action for selected position at map.
	 */
	public void passGeoPositionToServer( GeoPosition gp )
	{
		// Sends the action text as latitude before longitude, e.g. osmviewerselection(48.1,11.5).
		getPage().callServer( this, this.getId() + ".action", "osmviewerselection(" + gp.getLatitude() + "," + gp.getLongitude() + ")" );
	}
	
	/**
	 * Read again on every paint, so track children need no rebuild step.
	 */
	private List<OSMVIEWERTRACKElement> findTracks()
	{
		List<OSMVIEWERTRACKElement> result = new ArrayList<OSMVIEWERTRACKElement>();
		for ( PageElement child : getChildren() )
		{
			if ( child instanceof OSMVIEWERTRACKElement )
				result.add( (OSMVIEWERTRACKElement)child );
		}
		return result;
	}
}
