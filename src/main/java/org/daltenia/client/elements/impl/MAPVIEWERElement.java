/*
 * Shows a map whose tiles come from a configured tile server instead of the parent viewer's
 * provider. The map properties arrive as strings and are decoded into zoom levels, tile size, a
 * base URL and a tile URL pattern. defineProviderForKit turns them into a TileFactoryInfo with its
 * own URL building and installs a DefaultTileFactory built from it on the inherited kit. It resets
 * both maps' zoom first, and it falls back to the OpenStreetMaps provider when any step fails.
 */
package org.daltenia.client.elements.impl;

import org.daltenia.client.util.log.CLog;
import org.daltenia.client.util.valuemgmt.ValueManager;
import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.mapviewer.DefaultTileFactory;
import org.jdesktop.swingx.mapviewer.TileFactory;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;

@SuppressWarnings("serial")
public class MAPVIEWERElement extends OSMVIEWERElement {
	
	int m_mapminimumzoomlevel = 1;
	int m_mapmaximumzoomlevel = 8;
	int m_maptotalmapzoom = 10;
	int m_maptilesize = 256;
	/**
	 * Prefix put directly before the expanded pattern, with no separator added, so it must end
	 * with whatever the server path needs.
	 */
	String m_mapbaseurl;
	/**
	 * These parameter names go to TileFactoryInfo, but the overridden getTileUrl does not use
	 * them.
	 */
	String m_mapurlparamx = "x";
	String m_mapurlparamy = "y";
	String m_mapurlparamz = "z";
	/**
	 * Placeholders {x}, {y}, {z}, {mzlmz} and {tmzmz} are replaced by the tile coordinates, the
	 * zoom and the two zoom differences.
	 */
	String m_maptileurlpattern = "{x}_{y}_{z}.jpg";
	
	public void setMapminimumzoomlevel(String value) { m_mapminimumzoomlevel = ValueManager.decodeInt(value, 0); }
	public String getMapminimumzoomlevel() { return "" + m_mapminimumzoomlevel; }
	public void setMapmaximumzoomlevel(String value) { m_mapmaximumzoomlevel = ValueManager.decodeInt(value, 0); }
	public String getMapmaximumzoomlevel() { return "" + m_mapmaximumzoomlevel; }
	public void setMaptotalmapzoom(String value) { m_maptotalmapzoom = ValueManager.decodeInt(value, 10); }
	public String getMaptotalmapzoom() { return "" + m_maptotalmapzoom; }
	public void setMaptilesize(String value) { m_maptilesize = ValueManager.decodeInt(value, 256); }
	public String getMaptilesize() { return "" + m_maptilesize; }
	public void setMapbaseurl(String value) { m_mapbaseurl = value; }
	public String getMapbaseurl() { return m_mapbaseurl; }
	public void setMapurlparamx(String value) { m_mapurlparamx = value; }
	public String getMapurlparamx() { return m_mapurlparamx; }
	public void setMapurlparamy(String value) { m_mapurlparamy = value; }
	public String getMapurlparamy() { return m_mapurlparamy; }
	public void setMapurlparamz(String value) { m_mapurlparamz = value; }
	public String getMapurlparamz() { return m_mapurlparamz; }
	public void setMaptileurlpattern(String value) { m_maptileurlpattern = value; }
	public String getMaptileurlpattern() { return m_maptileurlpattern; }
	
	protected void defineProviderForKit() {
		try
		{
			// The configured values are logged before use, so a wrong tile setup can be traced in
			// the log.
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_mapminimumzoomlevel: " + m_mapminimumzoomlevel);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_mapmaximumzoomlevel: " + m_mapmaximumzoomlevel);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_maptotalmapzoom: " + m_maptotalmapzoom);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_maptilesize: " + m_maptilesize);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_mapbaseurl: " + m_mapbaseurl);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_mapurlparamx: " + m_mapurlparamx);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_mapurlparamy: " + m_mapurlparamy);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_mapurlparamz: " + m_mapurlparamz);
			CLog.L.log(CLog.LL_INF, "OSM/MAPVIEWER: m_maptileurlpattern: " + m_maptileurlpattern);
			
			TileFactoryInfo info = new TileFactoryInfo(m_mapminimumzoomlevel, m_mapmaximumzoomlevel, m_maptotalmapzoom, m_maptilesize, true, true, m_mapbaseurl, m_mapurlparamx, m_mapurlparamy, m_mapurlparamz) {
		        // With maximum zoom 8 and total zoom 10, tile x=3, y=5, z=2 gives mzlmz 6 and
		        // tmzmz 8. The default pattern yields baseURL + "3_5_2.jpg"; placeholders not in
		        // the pattern are ignored.
		        public String getTileUrl(int x, int y, int z) {
		        	int mzlmz = m_mapmaximumzoomlevel - z; // maximumzoomlevel - zoom
		        	int tmzmz = m_maptotalmapzoom - z; // totalmapzoom - zoom
		        	String addon = m_maptileurlpattern;
		        	addon = addon.replace("{x}", "" + x);
		        	addon = addon.replace("{y}", "" + y);
		        	addon = addon.replace("{z}", "" + z);
		        	addon = addon.replace("{mzlmz}", "" + mzlmz);
		        	addon = addon.replace("{tmzmz}", "" + tmzmz);
		            return baseURL + addon;
		        }
		    };
			// The factory only asks info for tile URLs, so all server addressing lives in
			// getTileUrl above.
			TileFactory tileFactory = new DefaultTileFactory(info);
			// The kit and its mini map still stand at the zoom levels of the kit's first provider,
			// which the new factory may not have.
			m_kit.getMainMap().setZoom(info.getDefaultZoomLevel());
			m_kit.getMiniMap().setZoom(info.getDefaultZoomLevel());
			m_kit.setTileFactory(tileFactory);
		}
		catch (Throwable t)
		{
			// Errors from building the info or the factory, or from setting the zoom, all end here
			// after logging.
			CLog.L.log(CLog.LL_ERR, "Error occurred when creating TileFactory", t);
			// The OpenStreetMaps provider takes over only if the custom tile factory fails; set
			// before it, its zoom 11 would stay on the kit, beyond the custom factory's levels.
			m_kit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
		}
	}
	
}
