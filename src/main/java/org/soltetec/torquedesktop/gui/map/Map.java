/*
 * Wraps a JXMapKit that shows tiles and one arrow waypoint following a requested position and
 * bearing. Callers set the target with setMapPosition and setBearing; each tick moves the shown
 * position and bearing one step toward it, moves the arrow and recentres the map, so tick must be
 * called repeatedly for the view to converge. createMap builds the kit with a tile factory shared
 * by all maps, and the constructor then puts its arrow painter on the main map in place of the
 * overlay set there.
 */
package org.soltetec.torquedesktop.gui.map;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;

import org.jdesktop.swingx.JXMapKit;
import org.jdesktop.swingx.JXMapViewer;
import org.jdesktop.swingx.mapviewer.DefaultTileFactory;
import org.jdesktop.swingx.mapviewer.GeoPosition;
import org.jdesktop.swingx.mapviewer.TileFactoryInfo;
import org.jdesktop.swingx.mapviewer.Waypoint;
import org.jdesktop.swingx.mapviewer.WaypointPainter;
import org.soltetec.torquedesktop.IOTools;
import org.soltetec.torquedesktop.settings.Settings;

public class Map {
	/**
	 * Static, so every Map shares one tile factory, built on the first createMap.
	 */
	private static DefaultTileFactory tf = null;
	private static TileFactoryInfo info;
	private JXMapKit mapKit;
	private RotatableWaypoint waypoint;
	double tickLat=0;
	double tickLon=0;
	double tickBearing=0;
	/**
	 * Each tick turns by a ninth of the remaining bearing gap.
	 */
	private double turnRate = 3*3;
	private double reqLon=0;
	private double reqLat=0;
	private double reqBearing=0;
	
	public Map(JXMapKit mapKit) {
		this.mapKit = mapKit;
		waypoint = new RotatableWaypoint();
		Vector<Waypoint> v = new Vector<Waypoint>();
		v.add(waypoint);
		CustomOverlayPainter painter = new CustomOverlayPainter();
		try {
			// If the arrow fails to load, the painter draws nothing for the waypoint.
			painter.arrow = ImageIO.read(IOTools.load("resource:/arrow.png"));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		painter.setWaypoints(new HashSet(v));
		mapKit.getMainMap().setOverlayPainter(painter);
	}
	
	
	
	public JXMapKit getMapKit() {
		return mapKit;
	}



	public static final Map createMap() {
		final JXMapKit mapKit = new JXMapKit();		
		
		CustomOverlay overlay = new CustomOverlay(mapKit.getMainMap());
		overlay.setDensityPlot(false);
		mapKit.getMainMap().setOverlayPainter(overlay);
				
				
		if (tf==null) {
			// Zoom runs from 0 to 16 in inverted form, and the URL sends 16 minus the zoom, so
			// zoom 9 asks the server for level 7. The base URL comes from the tileServer setting.
			info = new TileFactoryInfo(0, 16, 16, 256, true, true, // tile size is 256 and x/y orientation is normal
					Settings.getInstance().getSetting("tileServer", "http://tile.openstreetmap.org"),
					"x", "y", "z") {
				
				@Override
				public String getTileUrl(int x, int y, int zoom) {
					return this.baseURL + "/" + (16 - zoom) + "/" + x + "/" + y + ".png";
				}
			};
			tf = new DefaultTileFactory(info);
		}

		mapKit.setTileFactory(tf);
		mapKit.setZoom(9);

		// In the inverted scheme, zoom 15 asks for server level 1, a wide overview.
		mapKit.getMiniMap().setZoom(15);
		mapKit.setBorder(BorderFactory.createEmptyBorder());	
		return new Map(mapKit);
		
	
		
	}
	
	
	public void tick() {

		// The gaps are taken before any snap; after a snap the checks below find no gap left, so
		// no step is taken.
		double diffLat = Math.abs(reqLat-tickLat);
		double diffLon = Math.abs(reqLon-tickLon);

		// A jump of more than 2 degrees in either coordinate moves position and bearing at once,
		// with no animation.
		if (diffLat>2 || diffLon>2) {
			// Instant update
			tickLon = reqLon;
			tickLat = reqLat;
			tickBearing = reqBearing;
		}
		
		// Position
		if (Math.abs(tickLat-reqLat)>0.0001) {
			if (tickLat<reqLat) {
				// Each step closes a tenth of the gap, so a gap of 0.01 becomes 0.009; stepping
				// stops once within 0.0001 degrees, without landing exactly.
				tickLat += diffLat/10;	
			} else {
				tickLat -= diffLat/10;	
			}
		}
		if (Math.abs(tickLon-reqLon)>0.0001) {
			
						
			if (tickLon<reqLon) {
				tickLon += diffLon/10;	
			} else {
				tickLon -= diffLon/10;	
			}
		}

		
		
		if (tickBearing!=reqBearing) {  
		
			double bearingDif = tickBearing-reqBearing;
			// Shown 350 and requested 10 give a difference of 340, so the shown bearing becomes
			// -10, and the arrow then turns 20/9, about 2.2 degrees, toward 10.
			if (bearingDif>180) {
				tickBearing-=360;
			} else if (bearingDif<-180) {
				tickBearing+=360;
			}
			// Measured after the wrap, so it is the short way round.
			double dif = Math.abs(tickBearing-reqBearing);
			
			// Within 1 degree the bearing snaps to the request, so it matches exactly and the
			// outer check stops.
			if (Math.abs(tickBearing-reqBearing)>=1) {
				if (tickBearing<reqBearing) {
					tickBearing += dif/turnRate;	
				}  else {
					tickBearing -= dif/turnRate;	
				} 
			
			} else {
				tickBearing = reqBearing;	
			}

		}

		// After a wrap the bearing may lie outside 0 to 360, as -10 does, which draws the same as
		// 350.
		GeoPosition pos = new GeoPosition(tickLat, tickLon);
		
		waypoint.setPosition(pos);
		
		waypoint.setBearing(tickBearing);
		// Recentring each tick keeps the arrow in the middle of the view.
		mapKit.setCenterPosition(pos);
		updateWaypoint();
		
	}

	public void setMapPosition(double lat, double lon) {
		this.reqLon = lon;
		this.reqLat = lat;
	}
	
	public void setBearing(double bearing) {
		reqBearing = bearing;
	}
	
	/**
	 * Called at the end of each tick and does nothing.
	 */
	public void updateWaypoint() {
	}
	public class CustomOverlayPainter extends WaypointPainter implements PropertyChangeListener {

		private BufferedImage arrow;



	    /**
	     * The arrow is drawn centred on the graphics origin and turned with it; a positive bearing
	     * turns it clockwise on screen.
	     */
	    protected void paintWaypoint(Waypoint waypoint, JXMapViewer map, Graphics2D g) {
			if (arrow != null) {
				// Bearing in degrees converted to radians
		    	g.rotate(((RotatableWaypoint)waypoint).getBearing() * 0.0174532925, 0, 0);
				g.drawImage(arrow, -arrow.getWidth()/2, -arrow.getHeight()/2, null);
			}
	    }

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Repaints the whole kit, both maps included.
			mapKit.repaint();
			
		}
	}
	
	
	/**
	 * A waypoint with a bearing in degrees, read by the painter to rotate the arrow.
	 */
	public class RotatableWaypoint extends Waypoint {

		
		private double bearing = 0;



		public double getBearing() {
			return bearing;
		}

		public void setBearing(double bearing) {
			this.bearing = bearing;
		}

	}
}
