/*
 * Turns Overpass query results into road records and does flat geometry on lists of
 * latitude/longitude points: clipping a road polyline to a circle around a sensor, finding
 * perpendicular foot points, distances and compass labels. parseOverpassResponse makes two passes
 * over the elements, so node elements may come before or after the ways that use them. Most
 * helpers treat longitude as x and latitude as y and measure in raw degrees.
 * distancePointToSegment and distancePointToPolyline instead return meters through the haversine
 * formula in measure. StreetMapHighlight and PolylineMatchingResult are plain holders;
 * matchPointWithPolyline fills the second apart from road and isOpposite.
 */
package com.seltanex.commandcenter;

import com.seltanex.smartzone.SourceMapData;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jxmapviewer.viewer.GeoPosition;

public class OpenStreetMapHelper
{
	/**
	 * Radius in degrees of the circle around a sensor, compared directly against flat degree
	 * distances, not meters.
	 */
	private static double HIGHLIGHT_DEGREE_RADIUS = 0.007;	//TODO fix fixed span ellipse
	
	
	public static class OsmRoad
	{
		public long id;
		public String name;
		public String label;
		public int speedLimit;
		public String highwayType;
		public boolean oneWay;
		public List<GeoPosition> geoPoints = new ArrayList<>();
		public Map<String, String> tags = new HashMap<>();
	}
	
	
	public static class StreetMapHighlight
	{
		public GeoPosition nominalPosition;
		public OsmRoad roadData;
		public List<GeoPosition> polylineToHighlight;
		public Color highlightColor;
		public Set<SourceMapData> sources = new HashSet<>();
	}
	
	
	
	
	/**
	 * The first pass stores each node's position by id, creates one OsmRoad per way and keeps that
	 * way's node-id array. The second pass fills geoPoints in the way's node order. Elements of
	 * any other type are ignored, and a way without tags keeps a null name and label and a speed
	 * limit of 0.
	 */
	public static List<OsmRoad> parseOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse opr)
	{
		List<OsmRoad> response = new ArrayList<>();
		
		Map<Long, GeoPosition> nodes = new HashMap<>();
		Map<Long, long[]> nodeLists = new HashMap<>();
		
		for(OpenStreetMapOverpassClient.OverpassElement e : opr.elements)
		{
			if("node".equals(e.type))
			{
				nodes.put(e.id, new GeoPosition(e.lat, e.lon));
			}
			else if("way".equals(e.type))
			{
				OsmRoad road = new OsmRoad();
				response.add(road);
				
				road.id = e.id;
				nodeLists.put(e.id, e.nodes);
				
				if(e.tags != null)
				{
					Object highway = e.tags.get("highway");
					road.name = "";
					// With ref "I 5" and name "Main St" the name becomes "I 5 Main St"; with only
					// a name it is that name; with neither it ends up null, replacing the empty
					// default.
					String s1 = e.tags.get("ref");
					String s2 = e.tags.get("name");
					if(s1 != null)
					{
						if(s2 != null)
						{
							road.name = s1 + " " + s2;
						}
						else
						{
							road.name = s1;
						}
					}
					else
					{
						road.name = s2;
					}
					// The label prefers the highway tag value, such as "residential", over the
					// road name.
					road.label = (highway != null) ? (String)highway : road.name;
					road.highwayType = e.tags.get("highway");
					
					String speedLimitString = e.tags.get("maxspeed");
					if(speedLimitString != null && speedLimitString.matches("\\d.*"))
					{
						// Takes the leading digits only, so "45 mph" gives 45. A value with no
						// leading digit, such as "none", leaves the speed limit unset.
						road.speedLimit = Integer.parseInt(speedLimitString.split("\\D")[0]);
					}
					
					// Only a literal "yes", in any case, sets oneWay; values such as "-1" or "no"
					// leave it false.
					if("yes".equalsIgnoreCase(e.tags.get("oneway")))
						road.oneWay = true;
					
					road.tags.putAll(e.tags);
				}
			}
		}
		
		for(OsmRoad road : response)
		{
			long[] roadNodes = nodeLists.get(road.id);
			if(roadNodes != null)
			{
				for(long nid : roadNodes)
				{
					road.geoPoints.add(nodes.get(nid));
				}
			}
		}
		
		return response;
	}
	
	
	
	/**
	 * Walks the polyline segment by segment and flips an inside flag at each crossing of the
	 * circle's edge. Crossing points are always added, and a segment's end point is added only
	 * while inside. An inside-to-outside segment yields one exit point. A segment that passes
	 * through the circle from outside yields its entry and exit points, and the flag ends outside
	 * again. Separate visits into the circle are joined into one list. The polyline needs at least
	 * one point, because the first next() is not guarded.
	 */
	public static List<GeoPosition> chopPolylineToSensorProximity(GeoPosition sensorPosition, List<GeoPosition> polyline)
	{
		List<GeoPosition> result = new ArrayList<>();
		
		Iterator<GeoPosition> iter = polyline.iterator();
		
		GeoPosition p2, p1 = iter.next();
		double d1 = distance(sensorPosition, p1);
		
		boolean isInside = d1 <= HIGHLIGHT_DEGREE_RADIUS;
		
		if(isInside)
		{
			result.add(p1);
		}
		
		while(iter.hasNext())
		{
			p2 = iter.next();
			// Coordinates are passed as x = longitude, y = latitude.
			List<Point2D> intersections = intersectCircleWithSegment(p1.getLongitude(), p1.getLatitude(), p2.getLongitude(), p2.getLatitude(),
				sensorPosition.getLongitude(), sensorPosition.getLatitude(), HIGHLIGHT_DEGREE_RADIUS);
	
			if(intersections.size() > 1)
			{
				// Puts the entry point before the exit point in the p1-to-p2 direction so the
				// result stays in path order.
				intersections = orderIntersectionsAlongSegment(new Point2D.Double(p1.getLongitude(), p1.getLatitude()), intersections);
			}
			
			for(int i = 0; i < intersections.size(); i++)
			{
				// Converts back: the point's y is latitude and its x is longitude.
				result.add(new GeoPosition(intersections.get(i).getY(), intersections.get(i).getX()));
				isInside = !isInside;
			}
			
			if(isInside)
			{
				result.add(p2);
			}
			
			p1 = p2;
		}
		
		return result;
	}
	
	
//TODO measure in meters
	private static double distance(GeoPosition p1, GeoPosition p2)
	{
		// Flat distance in degrees, with a degree of longitude counted the same as a degree of
		// latitude.
		return Math.hypot(p1.getLatitude() - p2.getLatitude(), p1.getLongitude() - p2.getLongitude());
	}
	
	
	
	/**
	 * Checks only the first two entries and swaps them unless the second is strictly farther from
	 * p1, so ties are swapped.
	 */
	private static List<Point2D> orderIntersectionsAlongSegment(Point2D p1, List<Point2D> intersections)
	{
		if(intersections.size() < 2)
			return intersections;
			
		double d1 = Math.hypot(intersections.get(0).getX() - p1.getX(), intersections.get(0).getY() - p1.getY());
		double d2 = Math.hypot(intersections.get(1).getX() - p1.getX(), intersections.get(1).getY() - p1.getY());
		
		if(d2 > d1)
		{
			return intersections;
		}
		else
		{
			List<Point2D> result = new ArrayList<>(2);
			
			result.add(intersections.get(1));
			result.add(intersections.get(0));
			
			return result;
		}
	}
	
	
	/**
	 * Returns zero to two points where the circle meets the segment, in the caller's original
	 * axes.
	 */
	private static List<Point2D> intersectCircleWithSegment(double x1, double y1, double x2, double y2, double xc, double yc, double r)
	{
		List<Point2D> result = new ArrayList<>();
		double dx = (x2-x1), dy = (y2-y1);
		boolean isflipped = false;
		
		// steep segments are handled with swapped axes so the slope stays finite
		if(Math.abs(dy) > Math.abs(dx))
		{
			isflipped = true;
			
			double temp = x1;
			x1 = y1;
			y1 = temp;
			temp = x2;
			x2 = y2;
			y2 = temp;
			temp = xc;
			xc = yc;
			yc = temp;
			temp = dx;
			dx = dy;
			dy = temp;
		}
		
		// After the swap |dx| >= |dy|, so a vertical segment becomes slope 0. A zero-length
		// segment gives 0/0 = NaN, which makes the discriminant test fail, so no points are
		// returned.
		Point2D[] intersections = intersectCircleWithLine(x1, y1, (dy/dx), xc, yc, r);
		
		for(Point2D p : intersections)
		{
			// The bounding box of the segment filters the infinite-line hits down to those on the
			// segment. The hits lie on the line, so the box's x-span alone decides, and a flat box
			// still works.
			Rectangle2D.Double rect = new Rectangle2D.Double((dx>0) ? x1 : x2, ((dy>0) ? y1 : y2), Math.abs(dx), Math.abs(dy));
			if(p.getX() >= rect.getMinX() && p.getX() <= rect.getMaxX())
			{
				result.add(p);
			}
		}
		
		// Swaps the coordinates of each kept point back in place.
		if(isflipped)
		{
			for(Point2D p : result)
			{
				p.setLocation(p.getY(), p.getX());
			}
		}
		
		return result;
	}
	
	
	// solves the quadratic for the line y = y1 + m * (x - x1) against the circle around (xc, yc)
	private static Point2D[] intersectCircleWithLine(double x1, double y1, double m, double xc, double yc, double r)
	{
		Point2D[] result = new Point2D[0];
		
		// Substituting y into (x-xc)^2 + (y-yc)^2 = r^2 with k = y1 - m*x1 - yc gives (m^2+1)x^2 +
		// 2(mk - xc)x + k^2 + xc^2 - r^2 = 0.
		double a = Math.pow(m, 2) + 1;
		double b = 2 * (m * (y1 - m * x1 - yc) - xc);
		double c = Math.pow(y1 - m * x1 - yc, 2) - Math.pow(r, 2) + Math.pow(xc, 2);
		double radicalTerm = Math.pow(b, 2) - 4 * a * c;
		
		// A tangent line or a miss gives an empty array, so touching the circle counts as no
		// crossing; because a > 0, result[0] has the smaller x.
		if(radicalTerm > 0)
		{
			result = new Point2D[2];
			double x = (-b - Math.sqrt(radicalTerm)) / (2 * a);
			double y = y1 + m * (x - x1);
			result[0] = new Point2D.Double(x, y);
			
			x = (-b + Math.sqrt(radicalTerm)) / (2 * a);
			y = y1 + m * (x - x1);
			result[1] = new Point2D.Double(x, y);
		}
		
		return result;
	}
	
	
	
	
	
	
	/**
	 * Projects the point onto the segment along its unit direction; d is the projection length in
	 * degrees, since the denominator is 1 for a unit vector. d is clamped to the segment's ends,
	 * and the distance to that point is returned in meters.
	 */
	public static double distancePointToSegment(double xs, double ys, double xe, double ye, double xp, double yp)
	{
		double xn, yn;
		double l = Math.hypot(xe - xs, ye - ys);

		double dx = (xe - xs) / l;
		double dy = (ye - ys) / l;

		double d = (xp * dx - xs * dx + yp * dy - ys * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));

		if(d <= 0) {
		    xn = xs;
		    yn = ys;
		} else if(d >= l) {
		    xn = xe;
		    yn = ye;
		} else {
		    xn = xs + dx * d;
		    yn = ys + dy * d;
		}
		
		// measure takes latitude before longitude, so the y values go first.
		return measure(yp, xp, yn, xn);
	}
	
	
	
	/**
	 * Haversine great-circle distance on a sphere of radius 6378.137 km, returned in meters; one
	 * degree of latitude gives about 111,320 m.
	 */
	private static double measure(double lat1, double lon1, double lat2, double lon2)
	{  // generally used geo measurement function
	    double R = 6378.137; // Radius of earth in KM
	    double dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180;
	    double dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180;
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
	    Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
	    Math.sin(dLon/2) * Math.sin(dLon/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double d = R * c;
	    return d * 1000; // meters
	}
	
	
	
	/**
	 * Uses the same projection as distancePointToSegment, but returns null when the foot point
	 * falls beyond either end instead of clamping.
	 */
	public static GeoPosition normalPointOnSegment(double xs, double ys, double xe, double ye, double xp, double yp)
	{
		GeoPosition result = null;
		double xn, yn;
		double l = Math.hypot(xe - xs, ye - ys);

		double dx = (xe - xs) / l;
		double dy = (ye - ys) / l;

		double d = (xp * dx - xs * dx + yp * dy - ys * dy) / (Math.pow(dx, 2) + Math.pow(dy, 2));
		
		if(d >= 0 && d <= l)
		{
			xn = xs + dx * d;
		    yn = ys + dy * d;
			
			result = new GeoPosition(yn, xn);
		}
		
		return result;
	}
	
	
	/**
	 * Minimum over all segments, in meters.
	 */
	public static double distancePointToPolyline(GeoPosition point, List<GeoPosition> polyline)
	{
		Double dist = null;
		GeoPosition sp = null;
		
		for(GeoPosition gp : polyline)
		{
			if(sp != null)
			{
				double d = distancePointToSegment(sp.getLongitude(), sp.getLatitude(), gp.getLongitude(), gp.getLatitude(), point.getLongitude(), point.getLatitude());
				if(dist == null || d < dist)
					dist = d;
			}
			sp = gp;
		}
		
		return dist;
	}
	
	
	
	
	/**
	 * distance here is a flat distance in degrees, and segmentIndex i means the segment from
	 * polyline[i] to polyline[i+1].
	 */
	public static class PolylineMatchingResult
	{
		public List<GeoPosition> polyline;
		public GeoPosition referencePoint;
		public GeoPosition exitVector;
		public GeoPosition normalPoint;
		public double distance;
		
		public int segmentIndex;
		public OsmRoad road;
		public boolean isOpposite;
	}
	
	
	
	
	/**
	 * Keeps the nearest perpendicular foot point among segments whose foot point lies within the
	 * segment. exitVector is the latitude/longitude difference from that foot point to the
	 * segment's end, so it points along the polyline's direction. Returns null when no segment has
	 * such a foot point.
	 */
	public static PolylineMatchingResult matchPointWithPolyline(GeoPosition point, List<GeoPosition> polyline)
	{
		GeoPosition normalPoint = null;
		Double dist = null;
		GeoPosition sp = null;
		GeoPosition exitVector = null;
		
		Integer resultIndex = null;
		int segmentIndex = 0;
		
		for(GeoPosition gp : polyline)
		{
			if(sp != null)
			{
				GeoPosition np = normalPointOnSegment(sp.getLongitude(), sp.getLatitude(), gp.getLongitude(), gp.getLatitude(), point.getLongitude(), point.getLatitude());
				if(np != null)
				{
					double d = Math.hypot(np.getLongitude()-point.getLongitude(), np.getLatitude()-point.getLatitude());
					
					if(dist == null || d < dist)
					{
						dist = d;
						normalPoint = np;
						resultIndex = segmentIndex;
						exitVector = new GeoPosition(gp.getLatitude() - np.getLatitude(), gp.getLongitude() - np.getLongitude());
					}
				}
				
				segmentIndex++;
			}
			sp = gp;
		}
		
		PolylineMatchingResult result = null;
		
		if(normalPoint != null)
		{
			result = new PolylineMatchingResult();
			
			result.polyline = polyline;
			result.referencePoint = point;
			result.exitVector = exitVector;
			result.normalPoint = normalPoint;
			result.distance = dist;
			result.segmentIndex = resultIndex;
		}
		
		return result;
	}
	
	
	
	
	
	
	// angle is measured counterclockwise from east and split into eight 45 degree sectors
	
	public static String classifyDirection(GeoPosition vector)
	{
		double magnitude = Math.hypot(vector.getLatitude(), vector.getLongitude());
		
		double dx = vector.getLongitude() / magnitude;
		
		double angle = Math.acos(dx); //pi-0 //180-0
		
		if(vector.getLatitude() < 0)
			angle = 2*Math.PI - angle;
			
		int region = (int) Math.round(angle/(Math.PI/4));
		
		if(region > 7)
			region = 0;
		
		String[] rets = {"E", "NE", "N", "NW", "W", "SW", "S", "SE"};
		
		return rets[region];
	}
	
	
	
	/**
	 * Any string other than the eight labels maps to an empty string.
	 */
	public static String oppositeDirection(String direction)
	{
		if("E".equals(direction))
			return "W";
		else if("NE".equals(direction))
			return "SW";
		else if("N".equals(direction))
			return "S";
		else if("NW".equals(direction))
			return "SE";
		else if("W".equals(direction))
			return "E";
		else if("SW".equals(direction))
			return "NE";
		else if("S".equals(direction))
			return "N";
		else if("SE".equals(direction))
			return "NW";
		else
			return "";
	}
	
	
	/**
	 * Does the same nearest-foot-point scan as matchPointWithPolyline but returns only the point,
	 * or null.
	 */
	public static GeoPosition normalPointOnPolyline(GeoPosition point, List<GeoPosition> polyline)
	{
		GeoPosition result = null;
		
		Double dist = null;
		
		GeoPosition sp = null;
		
		for(GeoPosition gp : polyline)
		{
			if(sp != null)
			{
				GeoPosition np = normalPointOnSegment(sp.getLongitude(), sp.getLatitude(), gp.getLongitude(), gp.getLatitude(), point.getLongitude(), point.getLatitude());
				if(np != null)
				{
					double d = Math.hypot(np.getLongitude()-point.getLongitude(), np.getLatitude()-point.getLatitude());
					
					if(dist == null || d < dist)
					{
						dist = d;
						result = np;
					}
				}
			}
			sp = gp;
		}
		
		return result;
	}
}
