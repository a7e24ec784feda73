package com.seltanex.smartzone;

import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.OpenStreetMapHelper;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PartnerFeedIncidentProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.graphutil.GrahamScan;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointPainter;

/**
 * Map tab that positions unit, sensor, traffic-service and partner-feed components over a
 * JXMapViewer and paints routes, jobsite hulls and capture feedback on top of the tiles.
 */
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab {

	/**
	 * Runs on every map repaint, so each placed component is re-laid out and each polyline is
	 * rebuilt from geo positions at the current zoom; nothing is cached between paints.
	 */
	private final class MapOverlayPainter extends WaypointPainter<Waypoint> {

		private static final boolean DEBUG_SHOW_MATCHING_STREET 				= false;
		private static final boolean DEBUG_SHOW_LABEL_GROUP_POLYLINE 			= false;
		private static final boolean DEBUG_SHOW_QUADTREE 						= false;
		private static final boolean DEBUG_SHOW_NORMAL_FROM_HIGHLIGHT_TO_UNIT 	= false;

		/** Zoom rectangle colors. */
		private final Color ZOOM_BACKGROUND = new Color(0, 128, 0, 32);
		private final Color ZOOM_COLOR = new Color(0, 128, 0, 192);

		/** Selection rectangle colors. */
		private final Color SELECTION_BACKGROUND = new Color(0, 0, 255, 32);
		private final Color SELECTION_COLOR = new Color(0, 0, 255, 192);

		@Override
		protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {


			// figure out where in the viewport each of the points will be.
			int current_zoom = map.getZoom();
			Rectangle viewport = map.getViewportBounds();


			// draw the units and sensors.
			for(PowerUnit unit : visibleUnits) {

				AbstractMapComponent component = unit.getSmartZoneMapComponent();

				if(component != null && unit.getHost() == null ) {

					Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, current_zoom);

					Dimension size = component.getPreferredSize();
					int component_width = size.width; 
					int component_height = size.height;
					int x = (int)gp_pt.getX() - (int)viewport.x;
					int y = (int)gp_pt.getY() - (int)viewport.y;

					Point offset = component.getPositionOffset();
					if (offset != null) {
						x -= offset.x;
						y -= offset.y;
					} else {
						x -= component_width / 2;
						y -= component_height;
					}

					Rectangle r = component.getBounds();
					component.setBounds(x, y, component_width, component_height);

					if (r.width != component_width || r.height != component_height)
						component.repaint();
				}
				
			}
			for(SmartZoneSensorMapComponent sensor : visibleSensors.values()) {

				Point2D gp_pt = map.getTileFactory().geoToPixel(sensor.getGeoPosition(), current_zoom);

				JComponent component = sensor.getSmartZoneMapComponent();
				Dimension size = component.getPreferredSize();
				int component_width = size.width; 
				int component_height = size.height;
				int x = (int)gp_pt.getX() - (int)viewport.x;
				int y = (int)gp_pt.getY() - (int)viewport.y;

				Point offset = sensor.getSmartZoneMapComponent().getPositionOffset();
				if (offset != null) {
					x -= offset.x;
					y -= offset.y;
				} else {
					x -= component_width / 2;
					y -= component_height;
				}

				Rectangle r = component.getBounds();
				component.setBounds(x, y, component_width, component_height);

				if (r.width != component_width || r.height != component_height)
					component.repaint();
				
			}

			// draw traffic service stuff
			for(Component comp : trafficServiceInstanceContainer.getComponents()) {
				if(comp instanceof TrafficServiceComponent) {
					TrafficServiceComponent tsc = (TrafficServiceComponent)comp;

					if(tsc.getTrafficServiceProvider() != null &&
							tsc.getTrafficServiceProvider().shouldShowPolyline()) {
						///
						/////////   draw the polyline of the route
						///
						boolean isFirst = true;
						Path2D p2 = new Path2D.Double();
						Point2D lastPoint = null;
						Point2D thisPoint = null;
						for(GeoPosition gp : tsc.getRoutePolyLine()) {

							Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);
							p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
							// record it to draw the arrow
							lastPoint = thisPoint;
							thisPoint = p; // this will end up as the last one


							if(isFirst) {
								isFirst = false;
								p2.moveTo(p.getX(), p.getY());
							}
							else {
								p2.lineTo(p.getX(), p.getY());
							}
						}

						// draw the arrow at the last point.
						double dx = lastPoint.getX() - thisPoint.getX();
						double dy = lastPoint.getY() - thisPoint.getY();
						double l  = Math.hypot(dx, dy);
						double w = 12; // length of arrowhead in pixels
						// after pixel conversion the ends of the polyline might be close to each other. if they are,
						// we steal the arrow head distance from the earlier points in the line. if we've gone down the
						// whole line without getting further away than `w` pixels, then we don't use the full `w` pixels of length.
						for(int i = tsc.getRoutePolyLine().size() - 3; i >= 0 && l < w; i--) {
							Point2D p = map.getTileFactory().geoToPixel(tsc.getRoutePolyLine().get(i), current_zoom);
							p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
							dx = p.getX() - thisPoint.getX();
							dy = p.getY() - thisPoint.getY();
							l  = Math.hypot(dx, dy);
						}

						// If every earlier point is within 12 pixels, the arrow shrinks to that
						// distance. If l is still 0, w becomes 0 and the divisions below give NaN
						// coordinates.
						if(w > l) // use the most we can get, up to arrow length
							w = (int)l;

						double a = w * 0.7; // factor for arrowhead wingspan
						// (dx, dy)/l is the unit vector pointing back along the line. Stepping w
						// along it and a = 0.7*w across it either way gives the two wing tips. For
						// w = 12 the wings sit 12 px back and 8.4 px out on each side.
						p2.moveTo(thisPoint.getX() + w * dx / l + a * dy / l, thisPoint.getY() + w * dy / l - a * dx / l);
						p2.lineTo(thisPoint.getX(), thisPoint.getY());
						p2.lineTo(thisPoint.getX() + w * dx / l - a * dy / l, thisPoint.getY() + w * dy / l + a * dx / l);

						g.setColor(tsc.getHighlightColor());
						BasicStroke s = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
						// Stroking first and then filling the resulting Area makes the line and
						// arrowhead one solid shape of width 4, including round caps and joins.
						Area a2 = new Area(s.createStrokedShape(p2));

						//fill in the inside of the polyline
						g.draw(a2);
						g.fill(a2);
					} // endif provider exists

					/////// draw the unit
					if(tsc.getNominalPosition() != null) {
						// The unit's own component is placed even when the provider draws no
						// polyline; only a missing nominal position skips it.
						Point2D gp_pt = map.getTileFactory().geoToPixel(tsc.getNominalPosition(), current_zoom);

						JComponent component = tsc.getSmartZoneMapComponent();
						Dimension size = component.getPreferredSize();
						int component_width = size.width; 
						int component_height = size.height;
						int x = (int)gp_pt.getX() - (int)viewport.x;
						int y = (int)gp_pt.getY() - (int)viewport.y;

						Point offset = tsc.getSmartZoneMapComponent().getPositionOffset();
						if (offset != null) {
							x -= offset.x;
							y -= offset.y;
						} else {
							x -= component_width / 2;
							y -= component_height;
						}

						Rectangle r = component.getBounds();
						component.setBounds(x, y, component_width, component_height);

						if (r.width != component_width || r.height != component_height)
							component.repaint();					


					}
				}
			} // endfor traffic service provider display components

			
			///
			///////////    Partner feed displays
			///
			for(Component comp : partnerFeedInstanceContainer.getComponents()) {
				if(comp instanceof PartnerFeedComponent) {
					PartnerFeedComponent pfc = (PartnerFeedComponent)comp;
					if(pfc.getSmartZoneMapComponent() != null) {

						//draw the unit
						if((pfc.getPartnerFeedProvider().isSelected() ||
								pfc.getPartnerFeedProvider().shouldShowUnit()) && 
								pfc.getNominalPosition() != null) {
							Point2D gp_pt = map.getTileFactory().geoToPixel(pfc.getNominalPosition(), current_zoom);

							JComponent component = pfc.getSmartZoneMapComponent();
							Dimension size = component.getPreferredSize();
							int component_width = size.width; 
							int component_height = size.height;
							int x = (int)gp_pt.getX() - (int)viewport.x;
							int y = (int)gp_pt.getY() - (int)viewport.y;

							Point offset = pfc.getSmartZoneMapComponent().getPositionOffset();
							if (offset != null) {
								x -= offset.x;
								y -= offset.y;
							} else {
								x -= component_width / 2;
								y -= component_height;
							}

							Rectangle r = component.getBounds();
							component.setBounds(x, y, component_width, component_height);

							if (r.width != component_width || r.height != component_height)
								component.repaint();					


						}

						if(pfc.getPartnerFeedProvider().isSelected() ||
								pfc.getPartnerFeedProvider().shouldShowUnit()) {
							// draw the matching streets.
							Collection<OpenStreetMapHelper.PolylineMatchingResult> matchingRoads = ((PartnerFeedIncidentProvider.SmartZoneMapComponent)pfc.getSmartZoneMapComponent()).getMatchingRoads();
							for(OpenStreetMapHelper.PolylineMatchingResult r : matchingRoads) {

								List<GeoPosition> geopoints = r.polyline;
								// Matches without geometry are skipped, but a polyline with one
								// point still reaches the arrow code with a null lastPoint.
								if(geopoints == null)
									continue;

								////// now create and draw the polygon 
								boolean isFirst = true;
								Path2D p2 = new Path2D.Double();
								Point2D lastPoint = null;
								Point2D thisPoint = null;
								for(GeoPosition gp : geopoints) {

									Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);


									p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
									// record it to draw the arrow
									lastPoint = thisPoint;
									thisPoint = p; // this will end up as the last one


									if(isFirst) {
										isFirst = false;
										p2.moveTo(p.getX(), p.getY());
									}
									else {
										p2.lineTo(p.getX(), p.getY());
									}
								}

								// draw the arrow at the last point.
								double dx = lastPoint.getX() - thisPoint.getX();
								double dy = lastPoint.getY() - thisPoint.getY();
								double l  = Math.hypot(dx, dy);
								double w = 12; // length of arrowhead in pixels
								// after pixel conversion the ends of the polyline might be close to each other. if they are,
								// we steal the arrow head distance from the earlier points in the line. if we've gone down the
								// whole line without getting further away than `w` pixels, then we don't use the full `w` pixels of length.
								for(int i = geopoints.size() - 3; i >= 0 && l < w; i--) {
									Point2D p = map.getTileFactory().geoToPixel(geopoints.get(i), current_zoom);
									p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
									dx = p.getX() - thisPoint.getX();
									dy = p.getY() - thisPoint.getY();
									l  = Math.hypot(dx, dy);
								}

								if(w > l) // use the most we can get, up to arrow length
									w = (int)l;

								double a = w * 0.7; // factor for arrowhead wingspan
								p2.moveTo(thisPoint.getX() + w * dx / l + a * dy / l, thisPoint.getY() + w * dy / l - a * dx / l);
								p2.lineTo(thisPoint.getX(), thisPoint.getY());
								p2.lineTo(thisPoint.getX() + w * dx / l - a * dy / l, thisPoint.getY() + w * dy / l + a * dx / l);

								g.setColor(Color.BLUE);
								BasicStroke s = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
								Area a2 = new Area(s.createStrokedShape(p2));

								//fill in the inside of the polyline
								g.draw(a2);
								g.fill(a2);
							}
						}
					} // endif we have a map component
				} // endif instanceof PartnerFeedComponent
			}

			
			
			if(highlightJobsitesToggleButton.isSelected())
				paintJobsitesHighlighted(g, map);

			if(speedHighlightManagementPanel.isMasterEnable()) {

				for(Map.Entry<String, SpeedHighlightComponent> e : speedHighlightManagementPanel.getHighlightsByUnitId().entrySet()) {
					SpeedHighlightComponent comp = e.getValue();
					// An empty route is filtered out here. A one-point route passes this check,
					// yet it only fails in the arrow code if the highlight is selected.
					if(comp.isEnableHighlight() && comp.getRoute() != null && comp.getRoute().size() > 0 && comp.getHighlightColor() != null) {

						///////////////
						////   Render the polyline -- aka the Route.
						///////////////
						boolean isFirst = true;

						Path2D p2 = new Path2D.Double();
						Point2D lastPoint = null;
						Point2D thisPoint = null;
						for(GeoPosition gp : comp.getRoute()) {

							Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);
							p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
							// record it to draw the arrow
							lastPoint = thisPoint;
							thisPoint = p; // this will end up as the last one


							if(isFirst) {
								isFirst = false;
								p2.moveTo(p.getX(), p.getY());
							}
							else {
								p2.lineTo(p.getX(), p.getY());
							}
						}

						// Only the selected highlight gets a direction arrow, so an unselected
						// one-point route draws safely as a dot.
						if(comp.isSelected()) {
							// draw the arrow at the last point.
							double dx = lastPoint.getX() - thisPoint.getX();
							double dy = lastPoint.getY() - thisPoint.getY();
							double l  = Math.hypot(dx, dy);
							double w = 12; // length of arrowhead in pixels
							// after pixel conversion the ends of the polyline might be close to each other. if they are,
							// we steal the arrow head distance from the earlier points in the line. if we've gone down the
							// whole line without getting further away than `w` pixels, then we don't use the full `w` pixels of length.
							for(int i = comp.getRoute().size() - 3; i >= 0 && l < w; i--) {
								Point2D p = map.getTileFactory().geoToPixel(comp.getRoute().get(i), current_zoom);
								p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
								dx = p.getX() - thisPoint.getX();
								dy = p.getY() - thisPoint.getY();
								l  = Math.hypot(dx, dy);
							}

							if(w > l) // use the most we can get, up to arrow length
								w = (int)l;

							double a = w * 0.7; // factor for arrowhead wingspan
							p2.moveTo(thisPoint.getX() + w * dx / l + a * dy / l, thisPoint.getY() + w * dy / l - a * dx / l);
							p2.lineTo(thisPoint.getX(), thisPoint.getY());
							p2.lineTo(thisPoint.getX() + w * dx / l - a * dy / l, thisPoint.getY() + w * dy / l + a * dx / l);
						}

						g.setColor(comp.getHighlightColor());
						// The selected route is drawn thinner (5 vs 8), which keeps its arrowhead
						// readable over the wide band.
						BasicStroke s = new BasicStroke(comp.isSelected() ? 5.0f : 8.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
						Area a = new Area(s.createStrokedShape(p2));

						//fill in the inside of the polyline
						g.draw(a);
						g.fill(a);
					}

				}

			}

			///////////////////////
			///////////// draw selection and zoom rectangles
			///////////////////////
			if(selectionRectangle != null) {
				g.setColor(SELECTION_BACKGROUND);
				g.fillRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
				g.setColor(SELECTION_COLOR);
				g.drawRect(selectionRectangle.x, selectionRectangle.y, selectionRectangle.width, selectionRectangle.height);
			}

			if(zoomRectangle != null) {
				g.setColor(ZOOM_BACKGROUND);
				g.fillRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
				g.setColor(ZOOM_COLOR);
				g.drawRect(zoomRectangle.x, zoomRectangle.y, zoomRectangle.width, zoomRectangle.height);
			}




			////////// custom waypointing (capture mode 1: polyline capture)
			if(mouse_listener.getCaptureMode() == 1){


				// The click is stored in viewport coordinates and is only converted to a geo
				// position here, during paint, because that needs the current viewport offset and
				// zoom. It is cleared afterwards so each click is added once.
				if(newPointForPolyline != null) {
					newPointForPolyline.setLocation(newPointForPolyline.getX() + viewport.x,
							newPointForPolyline.getY() + viewport.y);
					GeoPosition p = mapKit.getMainMap().getTileFactory().pixelToGeo(newPointForPolyline, current_zoom);
					mouse_listener.addToPolyline(p);
					newPointForPolyline = null;
				}

				// The rubber-band segment from the last captured point to the cursor is drawn only
				// while at least one point exists and the mouse is over the map.
				if(mouse_listener.getCurrentPolyline().size() > 0 && currentMousePosition != null) {
					////// now create and draw the polygon 
					boolean isFirst = true;
					Path2D p2 = new Path2D.Double();
					Point2D lastPoint = null;
					for(GeoPosition gp : mouse_listener.getCurrentPolyline()) {

						Point2D p = map.getTileFactory().geoToPixel(gp, current_zoom);
						p.setLocation(p.getX() - viewport.x, p.getY() - viewport.y);
						// record it to draw the arrow
						lastPoint = p; // this will end up as the last one


						if(isFirst) {
							isFirst = false;
							p2.moveTo(p.getX(), p.getY());
						}
						else {
							p2.lineTo(p.getX(), p.getY());
						}
					}

					p2.lineTo(currentMousePosition.getX(), currentMousePosition.getY());

					double dx = lastPoint.getX() - currentMousePosition.getX();
					double dy = lastPoint.getY() - currentMousePosition.getY();
					// If the cursor sits exactly on the last point, l is 0 and the arrow
					// coordinates become NaN. Here the arrowhead has a fixed size, with no
					// shortening step.
					double l  = Math.hypot(dx, dy);
					double w = 12; // length of arrowhead in pixels
					// Unlike the route arrows, the wingspan here is a fixed 8 px rather than 0.7
					// of the length.
					double a = 8 ; // factor for arrowhead wingspan
					p2.moveTo(currentMousePosition.getX() + w * dx / l + a * dy / l, currentMousePosition.getY() + w * dy / l - a * dx / l);
					p2.lineTo(currentMousePosition.getX(), currentMousePosition.getY());
					p2.lineTo(currentMousePosition.getX() + w * dx / l - a * dy / l, currentMousePosition.getY() + w * dy / l + a * dx / l);

					g.setColor(Color.black);
					BasicStroke s = new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
					Area a2 = new Area(s.createStrokedShape(p2));
					g.draw(a2);
					g.fill(a2);
				}
			}

		}

	}
	
	private Set<PowerUnit> visibleUnits = new HashSet<>();
	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<>();

	/**
	 * Keyed by jobsite ID. jobsiteLocations must hold an entry for every visible jobsite ID,
	 * because painting iterates that set without a null check.
	 */
	private final HashMap<String,MsgJobsiteList.JobsiteMsg> visibleJobsites    = new HashMap<String,MsgJobsiteList.JobsiteMsg                                >();
	private final HashMap<String,Set<GeoPosition>> jobsiteLocations = new HashMap<String, Set<GeoPosition>>();
	
	
	private MapMouseListener mouse_listener = this.new MapMouseListener();
	private Point currentMousePosition = null;
	private Point newPointForPolyline = null;

	private JComponent trafficServiceInstanceContainer;

	private JComponent partnerFeedInstanceContainer;
	
	private Rectangle selectionRectangle;
	private Rectangle zoomRectangle;
	

	/**
	 * Guards visibleJobsites and jobsiteLocations together, so a paint never sees a jobsite
	 * without its location set.
	 */
	private final Object collectionProcessingLock = new Object();
	
	public JXMapKit mapKit;

	private JToggleButton highlightJobsitesToggleButton;

	private SpeedHighlightManagementPanel speedHighlightManagementPanel;

	/**
	 * Fills the convex hull of each jobsite's unit positions in translucent red and centres its
	 * title on the mean point of those positions.
	 */
	private void paintJobsitesHighlighted(Graphics2D g, JXMapViewer map) {
		// figure out where in the viewport each of the points will be.
		int current_zoom = map.getZoom();
		Rectangle viewport = map.getViewportBounds();

		synchronized(collectionProcessingLock) {
			for(MsgJobsiteList.JobsiteMsg j : visibleJobsites.values()) {
				List<Point2D> unitPoints = new ArrayList<Point2D>();
				int xCenter = 0;
				int yCenter = 0;
				// A jobsite with no entry in jobsiteLocations makes this get return null and the
				// loop throw.
				for(GeoPosition pos : jobsiteLocations.get(j.jobsiteID)) {
					Point2D gp_pt = map.getTileFactory().geoToPixel(pos, current_zoom);
					int x = (int)gp_pt.getX() - (int)viewport.x;
					int y = (int)gp_pt.getY() - (int)viewport.y;
					unitPoints.add(new Point2D.Double(x,y));
					xCenter += x;
					yCenter += y;
				}
				// A jobsite whose location set exists but is still empty is skipped, which also
				// avoids dividing by zero below.
				if(unitPoints.size() < 1) {
					// don't have a location yet
					continue;
				}

				// Integer mean of pixel positions. For example, points at x = 10 and x = 15 centre
				// at 12.
				xCenter /= unitPoints.size();
				yCenter /= unitPoints.size();
				Point2D[] unitPointsArray = new Point2D[unitPoints.size()];
				unitPointsArray = unitPoints.toArray(unitPointsArray);
				GrahamScan gs = new GrahamScan(unitPointsArray);
				// The hull never has more vertices than there are input points, so arrays of that
				// size always fit. i ends up as the hull size.
				int[] xpoints = new int[unitPoints.size()];
				int[] ypoints = new int[unitPoints.size()];
				int i = 0;
				for(Point2D p : gs.hull()) {
					xpoints[i] = (int)p.getX();
					ypoints[i] = (int)p.getY();
					i++;
				}
				Polygon p = new Polygon(xpoints, ypoints, i);
				g.setColor(new Color(1f, 0f, 0f, 0.5f));
				g.fillPolygon(p);


				// and draw the name in
				Rectangle2D labelRect = g.getFontMetrics().getStringBounds(j.title, g);
				double width = labelRect.getWidth() + 8;
				double height = labelRect.getHeight() + 8;
				g.setColor(Color.BLACK);
				// The label box is 8 px larger than the text in each dimension, which leaves 4 px
				// of padding on every side around the centre.
				g.fillRect(xCenter - (int)width / 2, yCenter - (int)height / 2, (int)width, (int)height);
				g.setColor(Color.WHITE);
				// drawString takes the baseline, so adding half the text height puts the text
				// roughly in the middle of the box.
				g.drawString(j.title, xCenter - (int)labelRect.getWidth() / 2, yCenter + (int)labelRect.getHeight() / 2);
			}
		}
	}

}
