package com.seltanex.smartzone;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.OpenStreetMapHelper;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab {
	private static boolean debug = false;

	private Set<PowerUnit>				visibleUnits		= new HashSet<PowerUnit>();
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<String, TrafficServiceProvider>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<String, PartnerFeedProvider>();
	private Map<String, SmartZoneSensorMapComponent>
	                                	visibleSensors      = new HashMap<String, SmartZoneSensorMapComponent>();

	private boolean streetMapQueryStarted;

	// Access to jxmaps
	public JXMapKit mapKit;

	private class Extent implements Comparable<Extent> {
		double min;
		double max;

		public Extent(double min, double max) {
			this.min = min;
			this.max = max;
		}

		public double getMin() {
			return min;
		}

		public double getMax() {
			return max;
		}

		/**
		 * Orders by min, then by max; two extents equal in both compare as 0 and the TreeSet keeps
		 * only one of them.
		 */
		public int compareTo(Extent o) {
			if(min < o.min) {
				return -1;
			} else if(min == o.min) {
				if(max < o.max) {
					return -1;
				} else if(max > o.max) {
					return +1;
				} else {
					return 0;
				}
			} else {
				return +1;
			}
		}

	}

	private class Extents {
		NavigableSet<Extent> extents;

		public Extents() {
			extents = new TreeSet<Extent>();
		}

		public NavigableSet<Extent> getNavigableSet() {
			return extents;
		}

		public void add(double min, double max) {
			add(new Extent(min,max));
		}

		public void add(Extent extent) {
			// Rejects inverted extents before any merging; an extent with min equal to max is
			// accepted as a single point.
			if(extent.getMin() > extent.getMax())
				throw new IllegalArgumentException("extent min > max " + extent.getMin() + " --> " + extent.getMax());

			boolean foundOverlappingExtent = false;

			// Note:  This step just makes the extent we're adding cover
			// the one that is already in the set.  It doesn't actually
			// put the new extent into the set!
			for(Iterator<Extent> iter = extents.iterator(); iter.hasNext(); ) {
				Extent e = iter.next();
				// Closed-interval overlap test: touching ends count, so [0,5] and [5,9] grow one
				// stored extent into [0,9] rather than adding a second one.
				if(extent.min <= e.max && extent.max >= e.min) {
					// Only the first overlapping extent found is widened; any other stored extents
					// it now reaches are joined by the merge pass below.
					if(extent.min < e.min) {
						e.min = extent.min;
					}
					if(extent.max > e.max) {
						e.max = extent.max;
					}
					foundOverlappingExtent = true;
					break;
				}
			}
			
			// The widened extent changes min and max inside the TreeSet without reinsertion; the
			// merge pass relies on the set still being in min order after that.
			if(foundOverlappingExtent) {
				/*
				 * Merge extents that now overlap into one.
				 */
				Iterator<Extent> iter = extents.iterator();
				Extent e1 = iter.next();
				while(iter.hasNext()) {
					Extent e2 = iter.next();
					// Extents whose min lies at or before the running max are folded into the
					// running extent, so [0,4], [3,8], [8,10] collapse into [0,10].
					if(e1.max >= e2.min) {
						if(e2.max > e1.max) {
							e1.max = e2.max;
						}
						iter.remove();
					} else {
						e1 = e2;
					}
				}
			} else {
				// Only a disjoint extent is inserted; an overlapping one is represented solely by
				// the stored extent it widened.
				extents.add(extent);
			}
		}
	}

	private class LabelGroup {
		private Set<RenderedLabel>	labelSet = new HashSet<RenderedLabel>();
		private Rectangle			spanningRectangle = null;
		private int moveDir;
		
		public LabelGroup(RenderedLabel initialLabel) {
			labelSet.add(initialLabel);
			spanningRectangle = new Rectangle(initialLabel.getBounds()); // makes copy
			moveDir = initialLabel.moveDir;
		}

		/**
		 * When onlyMatchSameMovementDir is set, labels with a different moveDir never join this
		 * group however they overlap.
		 */
		public boolean hasOverlap(RenderedLabel rl, boolean onlyMatchSameMovementDir) {
			if(onlyMatchSameMovementDir)
				if(rl.moveDir != moveDir)
					return false;

			// The spanning rectangle is a cheap rejection test; only if it intersects are the
			// member labels checked one by one, because the union can cover empty space between
			// members.
			if(!rl.getBounds().intersects(spanningRectangle))
				return false;
			for(RenderedLabel rl2: labelSet) {
				if(rl2.getBounds().intersects(rl.getBounds())) {
					return true;
				}
			}
			return false;
		}

		public void add(RenderedLabel rl) {
			labelSet.add(rl);
			// The spanning rectangle only ever grows; labels are never removed from a group.
			spanningRectangle = spanningRectangle.union(rl.getBounds());
		}

		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("(" + labelSet.size() + ")");
			labelSet.forEach(	rl -> result.append(" " + rl.description)	);
			result.append("   " + super.toString());
			return result.toString();
		}
	}

	public class GeoClusters {
		/**
		 * Distance is measured in raw degrees of latitude and longitude, so the same threshold
		 * covers a shorter east-west ground distance away from the equator.
		 */
		private double CLOSE_DISTANCE = 0.00003;
		private int MAX_LOOKUPS = 50;

		public class GeoCluster {
			public String id = UUID.randomUUID().toString();
			public GeoPosition nominalGeoPosition; 
			public List<RenderedLabel> labelList = new ArrayList<RenderedLabel>();
			public OpenStreetMapHelper.OsmRoad foundRoad;
			public boolean streetMapLookupStarted;
			public boolean streetMapLookupComplete;
			private double totalLatitude;
			private double totalLongitude;

			@Override
			public String toString() {
				String result = "";
				for(RenderedLabel rl : labelList) {
					if(rl.unit != null) {
						result += " " + rl.unit.getUnitName();
					}
					if(rl.sensor != null) {
						result += " " + rl.sensor.getName();
					}
				}
				return result;
			}

			/**
			 * nominalGeoPosition is the running mean of member positions; two labels at latitude
			 * 10.0 and 10.00002 give a cluster latitude of 10.00001.
			 */
			public void addToCluster(RenderedLabel rl) {
				labelList.add(rl);
				totalLatitude += rl.getGeoPosition().getLatitude();
				totalLongitude += rl.getGeoPosition().getLongitude();
				nominalGeoPosition = new GeoPosition(
						totalLatitude / labelList.size(),
						totalLongitude / labelList.size());
			}

			public void applyResult() {
				
			}
		}
		private Map<String,GeoCluster> geoClusters = new HashMap<String,GeoCluster>();
		private Map<String,GeoCluster> geoClusterBySolarnetId = new HashMap<String,GeoCluster>();
		private Map<String,GeoCluster> geoClusterBySensorName = new HashMap<String,GeoCluster>();

		public GeoClusters() {
		}

		/**
		 * Clears only the id map; the per-unit and per-sensor lookup maps keep their entries and
		 * may point at clusters no longer listed.
		 */
		public void clear() {
			geoClusters.clear();
		}

		public GeoCluster getClusterForUnit(String solarnetId) {
			return geoClusterBySolarnetId.get(solarnetId);
		}

		public GeoCluster getClusterForSensor(String sensorName) {
			return geoClusterBySensorName.get(sensorName);
		}

		public Set<Map.Entry<String, GeoCluster>> entrySet() {
			return geoClusters.entrySet();
		}

		public Collection<GeoCluster> values() {
			return geoClusters.values();
		}

		/*
		 * A rendered label is added to the geographic cluster it belongs in.
		 */
		public void add(RenderedLabel rl) {
			GeoCluster found = null;
			// The first cluster within CLOSE_DISTANCE wins, so the result depends on map iteration
			// order when a label is near several clusters.
			for(GeoCluster gc : geoClusters.values()) {
				if(Math.hypot(
						rl.getGeoPosition().getLatitude() - gc.nominalGeoPosition.getLatitude(),
						rl.getGeoPosition().getLongitude() - gc.nominalGeoPosition.getLongitude()) <= CLOSE_DISTANCE) // this isn't right for east/west.
				{
					found = gc;
					break;
				}
			}
			if(found != null) {
				// add to existing cluster
				found.addToCluster(rl);
			} else {
				// new cluster
				found = new GeoCluster();
				geoClusters.put(found.id, found);
				found.addToCluster(rl);
			}
			if(rl.unit != null) {
				// A unit or sensor seen again is remapped to the cluster of its latest add,
				// replacing the earlier mapping.
				geoClusterBySolarnetId.put(rl.unit.solarnetID,found);
			}
			if(rl.sensor != null) {
				geoClusterBySensorName.put(rl.sensor.getName(),found);
			}
		}

		/*
		 * Start the process to position the rendered labels near roads found by
		 * querying OpenStreetMap.
		 */
		public void startStreetMapLookup() {
			synchronized(geoClusters) {
				// Above MAX_LOOKUPS clusters, no street lookups are made and street matching is
				// marked complete at once.
				if(geoClusters.values().size() > MAX_LOOKUPS) {
					streetMatchingComplete = true;
				} else {
					List<GeoCluster> lookups = new ArrayList<GeoCluster>();
					geoClusters.values().forEach(
						gc -> {
							// The started flag keeps a cluster from being queried twice across
							// repeated calls.
							if(!gc.streetMapLookupStarted) {
								gc.streetMapLookupStarted = true;
								lookups.add(gc);
							}
						}
					);
					new StreetMapMatcher(lookups,SmartZoneMapPage.this);
				}
			}
		}

		/**
		 * Keeps clusters and their nominal positions while dropping labels and totals; the next
		 * add averages from zero, so the first new label sets the position again.
		 */
		public void reset() {
			for(GeoCluster gc : geoClusters.values()) {
				gc.labelList.clear();
				gc.totalLatitude = 0;
				gc.totalLongitude = 0;
			}
		}
	}

	private boolean streetMatchingComplete = false;
	private List<RenderedLabel> renderedLabels = new ArrayList<RenderedLabel>();
	private List<LabelGroup> labelGroups = new ArrayList<LabelGroup>();
	private GeoClusters geoClusters = new GeoClusters();

	private void streetMapQueries() {
		/*
		 * Ask for street info and collect other info for each visible unit and sensor.
		 */
		streetMapQueryStarted = true;
		JXMapViewer mapViewer = mapKit.getMainMap();
		int mapZoom = mapViewer.getZoom();
		Rectangle viewport = mapViewer.getViewportBounds();
		// Labels and cluster membership are rebuilt from scratch on each query so they match the
		// current zoom and viewport.
		renderedLabels.clear();
		geoClusters.reset();
		
		if(debug) {
			Log.info(SmartZoneMapPage.class.getSimpleName(),"zoom=" + mapZoom + "   viewport=" + viewport);
		}
		String mes = "visible units";
		for(Iterator<PowerUnit> iter = visibleUnits.iterator(); iter.hasNext(); ) {
			PowerUnit unit = iter.next();
			// Inactive units are skipped and never appear in any cluster.
			if(!unit.isActive())
				continue;

			if(!SmartZoneMapDrawUtil.positionIsDisplayable(unit.geoPosition))
				continue;

			mes += "\nsnid=" + unit.solarnetID + "   name=" + unit.getUnitName() + "   class=" + unit.getClass().getName();
			Point2D viewportPoint = SmartZoneMapDrawUtil.geoToViewport(unit.geoPosition, mapKit.getMainMap());

			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(unit.getSmartZoneMapComponent());
			// A missing content component is only logged; the following calls still use it.
			if(contentComponent == null) {
				Log.error(SmartZoneMapPage.class.getSimpleName(),"no content component on unit " + unit.solarnetID + "  " + unit.getUnitName() + "  " + unit.getHost());
			}
			SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, unit.getSmartZoneMapComponent(), contentComponent);

			// Converts the content bounds from map-component coordinates to map-panel coordinates
			// by adding the map component's own offset.
			Rectangle renderedLabelBounds = contentComponent.getBounds();
			Rectangle overallBounds = unit.getSmartZoneMapComponent().getBounds();
			renderedLabelBounds.x += overallBounds.x;
			renderedLabelBounds.y += overallBounds.y;

			RenderedLabel rl = new RenderedLabel(unit);
			geoClusters.add(rl);

		}

		mes += "\n\nvisible sensors";

		for(Map.Entry<String,SmartZoneSensorMapComponent> e : visibleSensors.entrySet()) {
			mes+= "\nname=" + e.getKey() + "  " + e.getValue();


			if(!SmartZoneMapDrawUtil.positionIsDisplayable(e.getValue().getGeoPosition()))
				continue;

			Point2D viewportPoint = SmartZoneMapDrawUtil.geoToViewport(e.getValue().getGeoPosition(), mapKit.getMainMap());
			Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(e.getValue().getSmartZoneMapComponent());
			if(contentComponent == null) {
				Log.error(SmartZoneMapPage.class.getSimpleName(),"no content component on unit " + e.getKey());
			}
			SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, e.getValue().getSmartZoneMapComponent(), contentComponent);
			Rectangle renderedLabelBounds = contentComponent.getBounds();
			Rectangle overallBounds = e.getValue().getSmartZoneMapComponent().getBounds();
			renderedLabelBounds.x += overallBounds.x;
			renderedLabelBounds.y += overallBounds.y;

			RenderedLabel rl = new RenderedLabel(e.getValue());
			geoClusters.add(rl);

		}

		if(debug) {
			Log.info(SmartZoneMapPage.class.getSimpleName(),"\n\n" + mes + "\n");
		}

		geoClusters.startStreetMapLookup();
		
	}

	private void setInitialPositions() {
		for(PowerUnit unit : visibleUnits) {
			AbstractMapComponent mapcomp = unit.getSmartZoneMapComponent();
			if(mapcomp != null && SmartZoneMapDrawUtil.positionIsDisplayable(unit.geoPosition)) {
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
				Dimension dim = contentComponent.getPreferredSize();
				// Default arrow sits centred horizontally, 20 pixels below the content, before any
				// road-based placement.
				mapcomp.setArrowPosition(dim.width/2,dim.height + 20);
			}
		}
		for(SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
			AbstractMapComponent mapcomp = sensor.getSmartZoneMapComponent();
			if(mapcomp != null && SmartZoneMapDrawUtil.positionIsDisplayable(sensor.getGeoPosition())) {
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
				Dimension dim = contentComponent.getPreferredSize();
				mapcomp.setArrowPosition(dim.width/2,dim.height + 20);
			}
		}

		for(TrafficServiceProvider tsp : trafficSensorComponentsById.values()) {
			AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();
			Component contentComponent = null;
			if(mapcomp != null) {
				contentComponent = SmartZoneMapDrawUtil.findVisibleChild(tsp.getSmartZoneMapComponent());
			}
			// Needs a visible content component, a displayable position and an escape vector;
			// otherwise the arrow keeps its earlier position.
			if(contentComponent != null && SmartZoneMapDrawUtil.positionIsDisplayable(tsp.getNominalPosition()) && tsp.getEscapeVector() != null) {
				Rectangle viewport = mapKit.getMainMap().getViewportBounds();
				Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(tsp.getNominalPosition(), mapKit.getMainMap().getZoom());
				double x = gp_pt.getX() - viewport.x;
				double y = gp_pt.getY() - viewport.y;
				Point2D viewportPoint = new Point2D.Double(x,y);
				Dimension size = contentComponent.getPreferredSize();
				GeoPosition preferredEscapeGeo = new GeoPosition(tsp.getNominalPosition().getLatitude() + tsp.getEscapeVector().getLatitude(), tsp.getNominalPosition().getLongitude() + tsp.getEscapeVector().getLongitude());
				Point2D preferredEscapePoint = mapKit.getMainMap().getTileFactory().geoToPixel(preferredEscapeGeo, mapKit.getMainMap().getZoom());
				preferredEscapePoint.setLocation(preferredEscapePoint.getX() - viewport.x, preferredEscapePoint.getY() - viewport.y);
				// Establish how much the vector from center of traffic icon to escape point goes out of bounds.  Then adjust it so that it will lie on the boundaries.
				double dxEscape = preferredEscapePoint.getX() - x;
				double dyEscape = preferredEscapePoint.getY() - y;
				double lengthEscape = Math.hypot(dxEscape, dyEscape);
				// Distance from the icon centre to the edge of the content along the escape
				// direction, taken as the smaller of the side and the top or bottom hit; for a
				// 100x40 content and direction (1,1), the width gives about 70.7 and the height
				// about 28.3, so 28.3 is used.
				double standoffLength = (lengthEscape / Math.abs(dxEscape)) * size.width / 2.0;
				double standoffLength2 = (lengthEscape / Math.abs(dyEscape)) * size.height / 2.0;
				if(standoffLength2 < standoffLength) {
					standoffLength = standoffLength2;
				}
				standoffLength += 20; // to account for size of arrow or push us away from center of traffic icon.
				double xcomp = (dxEscape / lengthEscape) * standoffLength;
				double ycomp = (dyEscape / lengthEscape) * standoffLength;
				// The offset is negated, placing the arrow on the side of the content opposite the
				// escape direction.
				double xArrow = -xcomp + size.width/2; // flipped around center...
				double yArrow = -ycomp + size.height/2;
				mapcomp.setArrowPosition((int)xArrow,(int) yArrow);
			}
		}


		for(PartnerFeedProvider pfp : partnerFeedComponentsById.values()) {
			AbstractMapComponent mapcomp = pfp.getSmartZoneMapComponent();
			Component contentComponent = null;
			if(mapcomp != null) {
				contentComponent = SmartZoneMapDrawUtil.findVisibleChild(pfp.getSmartZoneMapComponent());
			}
			if(contentComponent != null && SmartZoneMapDrawUtil.positionIsDisplayable(pfp.getNominalPosition()) && pfp.getEscapeVector() != null) {
				Rectangle viewport = mapKit.getMainMap().getViewportBounds();
				Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(pfp.getNominalPosition(), mapKit.getMainMap().getZoom());
				double x = gp_pt.getX() - viewport.x;
				double y = gp_pt.getY() - viewport.y;
				Point2D viewportPoint = new Point2D.Double(x,y);
				Dimension size = contentComponent.getPreferredSize();
				GeoPosition preferredEscapeGeo = new GeoPosition(pfp.getNominalPosition().getLatitude() + pfp.getEscapeVector().getLatitude(), pfp.getNominalPosition().getLongitude() + pfp.getEscapeVector().getLongitude());
				Point2D preferredEscapePoint = mapKit.getMainMap().getTileFactory().geoToPixel(preferredEscapeGeo, mapKit.getMainMap().getZoom());
				preferredEscapePoint.setLocation(preferredEscapePoint.getX() - viewport.x, preferredEscapePoint.getY() - viewport.y);
				// Establish how much the vector from center of the icon to escape point goes out of bounds.  Then adjust it so that it will lie on the boundaries.
				double dxEscape = preferredEscapePoint.getX() - x;
				double dyEscape = preferredEscapePoint.getY() - y;
				double lengthEscape = Math.hypot(dxEscape, dyEscape);
				// Same edge-distance calculation as for traffic sensors; for a 100x40 content and
				// direction (1,1), the smaller result is about 28.3.
				double standoffLength = (lengthEscape / Math.abs(dxEscape)) * size.width / 2.0;
				double standoffLength2 = (lengthEscape / Math.abs(dyEscape)) * size.height / 2.0;
				if(standoffLength2 < standoffLength) {
					standoffLength = standoffLength2;
				}
				standoffLength += 20; // to account for size of arrow or push us away from center of the icon.
				double xcomp = (dxEscape / lengthEscape) * standoffLength;
				double ycomp = (dyEscape / lengthEscape) * standoffLength;
				double xArrow = -xcomp + size.width/2; // flipped around center...
				double yArrow = -ycomp + size.height/2;
				mapcomp.setArrowPosition((int)xArrow,(int) yArrow);
			}
		}

		for(GeoClusters.GeoCluster gc : geoClusters.values()) {
			OpenStreetMapHelper.OsmRoad road = gc.foundRoad;
			if(debug) {
				System.out.println("gc " + gc.id + "  sz=" + gc.labelList.size() + "  road=" + road);
				gc.labelList.forEach(rl -> System.out.println("   rl=" + rl.description));
				System.out.flush();
				
			}
			// Clusters without a matched road keep their initial arrow positions.
			if(road == null)
				continue;
			for(RenderedLabel rl : gc.labelList) {
				AbstractMapComponent mapcomp = null;
				String name = null;
				if(rl.unit != null) {
					mapcomp = rl.unit.getSmartZoneMapComponent();
					name = rl.unit.getUnitName();
				}
				if(rl.sensor != null) {
					mapcomp = rl.sensor.getSmartZoneMapComponent();
					name = rl.sensor.getName();
				}

				if(mapcomp != null) {

					/* From the original geoposition of the label, find the point on the
					 * polyline closest to it: the normal point.
					 * --Determine the direction to get from the normal point to the label point.
					 * --Based on the size of the mapcomp and that direction, compute
					 *  a point on the edge of the bounding rectangle of the mapcomp in that
					 *  direction, and place the arrow there.
					 */

					GeoPosition normalPoint = OpenStreetMapHelper.normalPointOnPolyline(rl.getGeoPosition(), road.geoPoints);

					
					double orientationDx = rl.getGeoPosition().getLongitude() - normalPoint.getLongitude();
					// The direction from road to label uses raw degrees, longitude as x and
					// latitude as y.
					double orientationDy = rl.getGeoPosition().getLatitude() - normalPoint.getLatitude();
					double orientationLength = Math.hypot(orientationDx,orientationDy);
					
					// A label lying exactly on the road gives zero length here and a NaN
					// direction.
					orientationDx /= orientationLength;
					orientationDy /= orientationLength;

					Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);

					if(contentComponent == null) {
						Log.error(SmartZoneMapPage.class.getSimpleName(),"no content component on " + name);
						// Returns from the whole method, so remaining labels and clusters are not
						// positioned and adjustmentInfo is not reset.
						return;
					}
					
					Dimension size = contentComponent.getPreferredSize();
					double limitx = size.width/2 + 20;
					double limity = size.height/2 + 20;

					// Starts at the corner distance and then scales down to the first limit
					// exceeded, so the point lands on the content rectangle enlarged by 20 pixels
					// per side; for 100x40 content the limits are 70 and 40.
					double largestRadius = Math.hypot(limitx, limity);
					double xCenter = largestRadius * orientationDx;
					double yCenter = largestRadius * orientationDy;
					
					if(Math.abs(xCenter) > limitx) {
						double chopFactor = limitx / Math.abs(xCenter);
						xCenter *= chopFactor;
						yCenter *= chopFactor;
					} else if(Math.abs(yCenter) > limity) {
						double chopFactor = limity / Math.abs(yCenter);
						xCenter *= chopFactor;
						yCenter *= chopFactor;
					}
					
					// -1 times because the arrow points from center of the label back towards the center of the rl.
					// The orientation is from the center of renderedlabel to the road point.
					// so its the opposite of the arrow.
					double xArrow = -1 * xCenter + size.width/2;
					// Only x is negated; y keeps its sign because latitude grows upward while
					// screen y grows downward.
					double yArrow = yCenter + size.height/2;

					// compute the screen location of rl relative to the map panel.
					Point2D gp_pt = mapKit.getMainMap().getTileFactory().geoToPixel(rl.getGeoPosition(), mapKit.getMainMap().getZoom());
					Rectangle viewport = mapKit.getMainMap().getViewportBounds();
					double x = gp_pt.getX() - viewport.x;
					double y = gp_pt.getY() - viewport.y;
					Point2D viewportPoint = new Point2D.Double(x,y);

					mapcomp.setArrowPosition((int)xArrow, (int)yArrow);
					// Bounds are recalculated after the arrow moves so the map component stays
					// anchored at the label's own geoposition.
					SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
					contentComponent.repaint();
					mapcomp.repaint();
				}
			}
		}
		mapKit.getMainMap().repaint();
		// A fresh AdjustmentInfo drops any label adjustment state left over from the previous
		// layout.
		adjustmentInfo = new AdjustmentInfo();

	}	

	private class AdjustmentInfo {
		List<LabelGroup> remainingLabelGroups;
		LabelGroup currentLabelGroup;
		List<RenderedLabel> labelsAsSpanningPolyline;
		boolean meetInTheMiddle = false;
		int polylineLowIndex;
		int polylineHighIndex;
		int polylineDirection;
		int polylineIndex;
		int slideDir;
		int moveDir;
	}

	public double degrees(double radians) {
		// Converts radians to degrees; pi gives 180.
		return radians * 360.0 / 2 / Math.PI;
	}

	private AdjustmentInfo adjustmentInfo = new AdjustmentInfo();

	static int SLIDE_GAP;
	static int MOVE_GAP;

	//  X-AXIS
	public static int MOVE_X_POS;
	public static int MOVE_X_NEG;
	//  Y-AXIS
	public static int MOVE_Y_POS;
	public static int MOVE_Y_NEG;

}
