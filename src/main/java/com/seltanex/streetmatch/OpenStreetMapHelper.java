package com.seltanex.streetmatch;

import com.seltanex.info.Log;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.util.GsonFactory;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Geometry here works on raw degrees as planar coordinates, with longitude as x and latitude as y;
 * only measureGpsToMeters converts to meters.
 */
public class OpenStreetMapHelper {
	
	private static String LOG_ID = "OpenStreetMapHelper";

	// radius, in degrees, of the circle around the sensor to which a polyline is chopped
	private static double HIGHLIGHT_DEGREE_RADIUS = 0.007;

	public static class OsmRoad {
		public long						id;

		public String				name;						// combination of ref tag and name tag
		public String				label;						// highway tag, or the name if there is none
		public int					speedLimit;

		public String				highwayType;
		public boolean				oneWay;

		public List<DtoGeoPosition>	geoPoints	= new ArrayList<>();
		public Map<String, String>	tags		= new HashMap<>();		// all of the tags in the OSM data for this way
	}

	public static class StreetMapHighlight {
		public DtoGeoPosition		nominalPosition;
		public OsmRoad				roadData;
		public List<DtoGeoPosition>	polylineToHighlight;
		public Color				highlightColor;
	}

	public static OsmRoad makeDeepCopy(OsmRoad road) {
		if(road == null) return null;

		// Round-tripping through JSON gives the copy its own geoPoints list and tags map, so edits
		// to the copy leave the source road untouched.
		OsmRoad result = GsonFactory.getDefaultInstance().fromJson( GsonFactory.getDefaultInstance().toJson(road), OsmRoad.class );

		return result;
	}

	// copy of the road with its points in reverse order
	public static OsmRoad makeReverseSegment(OsmRoad road) {
		OsmRoad result = new OsmRoad();

		// Negating the id lets callers tell a reversed segment from its source; an id of 0 stays 0
		// and loses that mark.
		result.id = -road.id;	// a negative id marks a reversed segment
		result.highwayType = road.highwayType;
		result.label = road.label;
		result.name = road.name;

		result.oneWay = road.oneWay;
		result.speedLimit = road.speedLimit;

		result.tags.putAll(road.tags);
		for(DtoGeoPosition pt : road.geoPoints)	result.geoPoints.add(0, pt);

		return result;
	}

	/**
	 * Nodes are collected in a first pass and attached to ways in a second, so a way can list
	 * nodes that appear after it in the response. A node id missing from the response adds a null
	 * point.
	 */
	public static List<OsmRoad> parseOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse opr) {
		List<OsmRoad> response = new ArrayList<>();
		Map<Long, DtoGeoPosition> nodes = new HashMap<>();
		Map<Long, long[]> nodeLists = new HashMap<>();

		for(OpenStreetMapOverpassClient.OverpassElement e : opr.elements) {
			if("node".equals(e.type)) {
				nodes.put(e.id, new DtoGeoPosition(e.id, e.lat, e.lon));
			} else if("way".equals(e.type)) {
				OsmRoad road = new OsmRoad();
				response.add(road);
				road.id = e.id;
				nodeLists.put(e.id, e.nodes);
				if(e.tags != null) {
					Object highwayTag = e.tags.get("highway");
					// If the way has tags but neither ref nor name, name ends up null; with no
					// tags at all, name, label and highwayType stay null.
					road.name = "";
					String refTag = e.tags.get("ref");
					String nameTag = e.tags.get("name");
					if(refTag != null) {
						if(nameTag != null) road.name = refTag + " " + nameTag;
						else road.name = refTag;
					} else road.name = nameTag;
					if(highwayTag != null) road.label = (String)highwayTag;
					else road.label = road.name;
					
					road.highwayType = e.tags.get("highway");
					String speedLimitString = e.tags.get("maxspeed");
					if(speedLimitString != null && speedLimitString.matches("\\d.*")) {
						// Keeps the leading digits only, so "50 mph" gives 50 with the unit
						// dropped; a value starting with a non-digit, such as "none", leaves the
						// speed limit unset.
						road.speedLimit = Integer.parseInt(speedLimitString.split("\\D")[0]);
					}
					// Only "yes" sets oneWay; other oneway values, such as "-1", leave it false.
					if("yes".equalsIgnoreCase(e.tags.get("oneway"))) road.oneWay = true;
					road.tags.putAll(e.tags);
				}
			}
		}

		// populate the way's nodes
		for(OsmRoad road : response) {
			long[] roadNodes = nodeLists.get(road.id);

			if(roadNodes != null) {
				for(long nid : roadNodes) road.geoPoints.add(nodes.get(nid));
			}
		}

		return response;
	}

	/**
	 * The polyline must have at least one point, or iter.next() throws. The result holds the parts
	 * inside the circle in order; separate passes through the circle are joined into one list with
	 * no break between them.
	 */
	public static List<DtoGeoPosition> chopPolylineToSensorProximity(DtoGeoPosition sensorPosition, List<DtoGeoPosition> polyline) {
		List<DtoGeoPosition> result = new ArrayList<>();

		Iterator<DtoGeoPosition> iter = polyline.iterator();

		boolean isInside;
		DtoGeoPosition p1;
		DtoGeoPosition p2 = null;

		// isInside tracks whether the current position along the polyline is within the circle around the sensor
		p1 = iter.next();
		double d1 = distance(sensorPosition, p1);
		isInside = d1 <= HIGHLIGHT_DEGREE_RADIUS;
		if(isInside) result.add(p1);

		while (iter.hasNext()) {
			// update current segment's endpoints
			p2 = iter.next();

			// get intersections with circle surrounding the sensor
			List<Point2D> intersections = intersectCircleWithSegment(p1.getLongitude(), p1.getLatitude(), p2.getLongitude(), p2.getLatitude(), sensorPosition.getLongitude(), 
					sensorPosition.getLatitude(), HIGHLIGHT_DEGREE_RADIUS);

			// Crossings must be taken in travel order from p1, because each one toggles isInside
			// and the order of the added points follows the order of the crossings.
			if(intersections.size() > 1) intersections = orderIntersectionsAlongSegment(new Point2D.Double(p1.getLongitude(), p1.getLatitude()), intersections);

			for(int i = 0; i < intersections.size(); i++) {
				// each intersection either enters or leaves the circle
				result.add(new DtoGeoPosition(intersections.get(i).getY(), intersections.get(i).getX()));
				// A segment entering and leaving the circle gives two crossings and returns
				// isInside to its starting value. A crossing that lands exactly on a vertex can be
				// found on both adjoining segments and toggle the flag twice.
				isInside = !isInside;
			}
			// if the segment ends inside, add its end point
			if(isInside) result.add(p2);
			p1 = p2;
		}

		return result;
	}

	/**
	 * Plain Euclidean distance in degrees, matching the degree radius; it does not account for
	 * longitude degrees shrinking with latitude.
	 */
	private static double distance(DtoGeoPosition p1, DtoGeoPosition p2) {
		return Math.hypot(p1.getLatitude() - p2.getLatitude(), p1.getLongitude() - p2.getLongitude());
	}

	private static List<Point2D> orderIntersectionsAlongSegment(Point2D p1, List<Point2D> intersections) {
		if(intersections.size() < 2) return intersections;

		// measure distance to 0 and to 1, order appropriately
		double d1 = Math.hypot(intersections.get(0).getX() - p1.getX(), intersections.get(0).getY() - p1.getY());
		double d2 = Math.hypot(intersections.get(1).getX() - p1.getX(), intersections.get(1).getY() - p1.getY());

		if(d2 > d1) return intersections;

		List<Point2D> result = new ArrayList<>(2);
		result.add(intersections.get(1));
		result.add(intersections.get(0));

		return result;

	}

	/**
	 * Swapping axes when the segment is steeper than 45 degrees keeps the slope dy/dx at or below
	 * 1 in size, so a vertical segment never divides by zero. A zero-length segment still gives
	 * 0/0, which is NaN.
	 */
	private static List<Point2D> intersectCircleWithSegment(double x1, double y1, double x2, double y2, double xc, double yc, double r) {
		List<Point2D> result = new ArrayList<>();

		// flip needed for when slope is undefined, and it's simplest to check
		// the change in the y values for this.
		double dx = x2 - x1;
		double dy = y2 - y1;
		boolean isflipped = false;
		if(Math.abs(dy) > Math.abs(dx)) {
			// flip the x and y for both endpoints and the circle
			isflipped = true;
			double temp = x1; x1 = y1; y1 = temp;
			temp = x2; x2 = y2; y2 = temp;
			temp = xc; xc = yc; yc = temp;

			temp = dx; dx = dy; dy = temp;
		}

		Point2D[] intersections = intersectCircleWithLine(x1, y1, dy / dx, xc, yc, r);

		// filter out those outside of the segment's bounding box
		for(Point2D p : intersections) {
			// The hits lie on the line, so the box's x-span alone decides, and the zero-height
			// box of a horizontal segment still works.
			Rectangle2D.Double rect = new Rectangle2D.Double(dx > 0.0 ? x1 : x2, dy > 0.0 ? y1 : y2, Math.abs(dx), Math.abs(dy));
			if(p.getX() >= rect.getMinX() && p.getX() <= rect.getMaxX()) {
				result.add(p);
			}
		}

		// resolve flipped x's and y's
		if(isflipped) {
			for(Point2D p : result) {
				// Undoes the earlier axis swap so the caller receives points as (longitude,
				// latitude).
				p.setLocation(p.getY(), p.getX());
			}
		}

		return result;
	}

	/**
	  Finds the points of intersection between a line and a circle.
	  (note that this is for a line, not a segment)

	  @param x1 x-coordinate of first point that determines line
	  @param y1 y-coordinate of first point that determines line
	  @param m slope of line
	  @param xc x-coordinate of the center of the circle
	  @param yc y-coordinate of the center of the circle
	  @param r radius of the circle
	 */
	private static Point2D[] intersectCircleWithLine(double x1, double y1, double m, double xc, double yc, double r) {
		Point2D[] result = new Point2D[0];

		// solving for line:circle intersection
		double a = (Math.pow(m, 2) + 1);
		// These come from putting y = y1 + m(x - x1) into (x - xc)^2 + (y - yc)^2 = r^2, which
		// gives a*x^2 + b*x + c = 0.
		double b = 2 * (m * (y1 - m*x1 - yc) - xc);
		double c = Math.pow(y1 - m*x1 - yc, 2) - Math.pow(r, 2) + Math.pow(xc, 2);

		double radicalTerm = Math.pow(b, 2) - 4*a*c;

		// A tangent line, where the discriminant is exactly zero, is treated as a miss and returns
		// no points.
		if(radicalTerm > 0) {
			result = new Point2D[2];
			double x, y;

			// solution 1
			x = (-b - Math.sqrt(radicalTerm)) / (2 * a);
			y = y1 + m*(x - x1);

			result[0] = new Point2D.Double(x, y);

			// solution 2
			x = (-b + Math.sqrt(radicalTerm)) / (2 * a);
			y = y1 + m*(x - x1);

			result[1] = new Point2D.Double(x, y);
		}

		return result;
	}

	/**
	  Find the normal distance from a line segment point.

	  @param xs A point on a line
	  @param ys A point on a line
	  @param xe A point on a line
	  @param ye A point on a line
	  @param xp Point distance from line
	  @param yp Point distance from line

	  @return The distance between the normal of the point on the line segment in meters.
	*/
	public static double distancePointToSegment(double xs, double ys, double xe, double ye, double xp, double yp) {
		double l = Math.hypot(xe - xs, ye - ys);
		double dx = (xe-xs) / l;
		double dy = (ye-ys) / l;

		// dx and dy are unit length, so the divisor is 1 and d is the projection length in
		// degrees, which compares directly with l. The projection is then clamped to the segment's
		// end points.
		double d = (xp*dx - xs*dx + yp*dy - ys*dy)/(Math.pow(dx, 2) + Math.pow(dy, 2));

		double xn;
		double yn;

		if (d <= 0) {
			xn = xs;
			yn = ys;
		} else if (d >= l) {
			xn = xe;
			yn = ye;
		} else {
			xn = xs + dx*d;
			yn = ys + dy*d;
		}
		// Result is in meters, measured from the point to its nearest point on the segment.
		return measureGpsToMeters(yp, xp, yn, xn);
	}
	
	private static double measureGpsToMeters(double lat1, double lon1, double lat2, double lon2) {  // generally used geo measurement function
	    // Haversine formula using the equatorial radius in km. For example, 0.001 degrees of
	    // latitude comes to about 111 m.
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

	private static class NormalIntersectingSolution {
		public DtoGeoPosition	normalPoint;
		public double			distanceFromStartPoint;
	}

	/**
	  Project a point onto a line segment.

	  @param xs A point on a line
	  @param ys A point on a line
	  @param xe A point on a line
	  @param ye A point on a line
	  @param xp Point distance from line
	  @param yp Point distance from line

	  @return The projection's position along the segment, with the projected point, which is null if the perpendicular intersects outside of the end points of the line segment.
	*/
	public static NormalIntersectingSolution normalPointOnSegment(double xs, double ys, double xe, double ye, double xp, double yp) {
		NormalIntersectingSolution result = new NormalIntersectingSolution();

		double dx = xe-xs;
		double dy = ye-ys;

		// Here dx and dy are not unit length, so d is a fraction of the segment: 0 at the start
		// and 1 at the end. The 0.001 margin accepts points just beyond the ends.
		double d = (dy*yp - dy*ys - dx*xs + dx*xp)/(Math.pow(dx, 2) + Math.pow(dy, 2));

		result.distanceFromStartPoint = d;

		if(d >= -0.001 && d <= 1.001) {
			double xn = xs + dx*d;
			double yn = ys + dy*d;

			result.normalPoint = new DtoGeoPosition(yn, xn);
		}

		return result;
	}

	public static double distancePointToPolyline(DtoGeoPosition point, List<DtoGeoPosition> polyline) {
		Double dist = null;
		DtoGeoPosition sp = null;

		for(DtoGeoPosition gp : polyline) {
			if(sp != null) {
				double d = distancePointToSegment(sp.getLongitude(), sp.getLatitude(), gp.getLongitude(), gp.getLatitude(), point.getLongitude(), point.getLatitude());
				if(dist == null || d < dist) {
					dist = d;
				}
			}

			sp = gp;
		}

		// Throws NullPointerException on unboxing when the polyline has fewer than two points.
		return dist;
	}

	public static class PolylineMatchingResult {
		public List<DtoGeoPosition> polyline;
		public DtoGeoPosition referencePoint;
		public DtoGeoPosition normalPoint;
		public DtoGeoPosition exitVector;
		public double distance;
		public double distanceInMeters;
		public int segmentIndex;
		public double distanceFromStartPoint;		// position of the normal point along the matching segment
		public OsmRoad road;
	}

	public static PolylineMatchingResult matchPointWithPolyline(DtoGeoPosition point, List<DtoGeoPosition> polyline) {
		DtoGeoPosition normalPoint = null;
		Double dist = null;
		DtoGeoPosition sp = null;
		DtoGeoPosition exitVector = null;
		double d1 = 0.0;
		int segmentIndex = 0;

		int matchingSegmentIndex = -1;
		double matchingSegmentDistanceFromStartPoint = 0.0;

		double dm = 0.0;
		for(DtoGeoPosition gp : polyline) {
			if(sp != null) {
				NormalIntersectingSolution nis = normalPointOnSegment(sp.getLongitude(), sp.getLatitude(), gp.getLongitude(), gp.getLatitude(), point.getLongitude(), point.getLatitude());

				DtoGeoPosition np = nis.normalPoint;

				// Tests the previous segment's d1: a point past the end of one segment and before
				// the start of the next (outside a bend) snaps to the corner.
				if(np == null && d1 > 1) {
					// test if we extend the ends
					if(nis.distanceFromStartPoint < 0) {
						// use the sp
						np = sp;
						nis.distanceFromStartPoint = 0.0;
					}
				}

				d1 = nis.distanceFromStartPoint;
				if(np != null) {
					// Nearness is compared in degrees; distanceInMeters is computed only for the
					// best match found.
					double d = Math.hypot(np.getLongitude() - point.getLongitude(), np.getLatitude() - point.getLatitude());
					if(dist == null || d < dist) {
						dist = d;
						normalPoint = np;
						// Holds the direction of the matching segment as (dLat, dLon), for use
						// with classifyDirection.
						exitVector = new DtoGeoPosition(gp.getLatitude() - sp.getLatitude(), gp.getLongitude() - sp.getLongitude());
						matchingSegmentIndex = segmentIndex;
						matchingSegmentDistanceFromStartPoint = nis.distanceFromStartPoint;
						dm = measureGpsToMeters(np.getLatitude(), np.getLongitude(), point.getLatitude(), point.getLongitude());
					}
				}

				++segmentIndex;
			}

			sp = gp;
		}

		// Stays null if the point projects within no segment.
		PolylineMatchingResult result = null;
		if(normalPoint != null) {
			result = new PolylineMatchingResult();
			result.polyline = polyline;
			result.referencePoint = point;
			result.exitVector = exitVector;
			result.normalPoint = normalPoint;
			result.distance = dist;
			result.distanceInMeters = dm;
			result.distanceFromStartPoint = matchingSegmentDistanceFromStartPoint;
			result.segmentIndex = matchingSegmentIndex;
		}

		return result;
	}

	private static final String[] directionStrings = {"E","NE","N","NW","W","SW","S","SE"};

	// use GPS vector direction to find best fit among E,NE,N,NW,W,SW,S,SE
	// not very accurate, because of distortion from GPS coordinate system
	public static String classifyDirection(DtoGeoPosition vector) {
		double magnitude = Math.hypot(vector.getLatitude(), vector.getLongitude());
		double dx = vector.getLongitude() / magnitude;
		// This is the angle from east, turning counterclockwise, in the range 0 to 2*pi. Rounding
		// to the nearest eighth can give 8 just below a full turn, which wraps to E. For example,
		// (dLat 1, dLon 1) gives pi/4, which is region 1, NE.
		double angle = Math.acos(dx);
		if(vector.getLatitude() < 0) angle = 2*Math.PI - angle;

		int region = (int)Math.round(angle / (Math.PI/4));
		if(region > 7) region = 0;

		return directionStrings[region];
	}

	public static String oppositeDirection(String direction) {
		if("E".equals(direction)) return "W";
		if("NE".equals(direction)) return "SW";
		if("N".equals(direction)) return "S";
		if("NW".equals(direction)) return "SE";

		if("W".equals(direction)) return "E";
		if("SW".equals(direction)) return "NE";
		if("S".equals(direction)) return "N";
		if("SE".equals(direction)) return "NW";

		return "";
	}

	private static int findRegion(String dir) {
		for(int i=0; i<directionStrings.length; ++i) {
			if(directionStrings[i].equals(dir)) return i;
		}
		throw new RuntimeException("invalid direction string \"" + dir + "\"");
	}

	public static boolean directionsAreClose(String dir1, String dir2) {
		int r1 = findRegion(dir1);
		int r2 = findRegion(dir2);

		// Index distance wraps around, so E (0) and SE (7) count as close. Strings not in
		// the table throw.
		int diff = Math.abs(r2-r1);
		return Math.min(diff, directionStrings.length - diff) < 2;
	}

	public static DtoGeoPosition normalPointOnPolyline(DtoGeoPosition point, List<DtoGeoPosition> polyline) {
		DtoGeoPosition result = null;
		Double dist = null;
		DtoGeoPosition sp = null;

		double d1 = 0.0;
		for(DtoGeoPosition gp : polyline) {
			if(sp != null) {
				NormalIntersectingSolution nis = normalPointOnSegment(sp.getLongitude(), sp.getLatitude(), gp.getLongitude(), gp.getLatitude(), point.getLongitude(), point.getLatitude());

				DtoGeoPosition np = nis.normalPoint;

				// Tests the previous segment's d1 because d1 is only assigned further down.
				if(np == null && d1 > 1) {
					// test if we extend the ends
					if(nis.distanceFromStartPoint < 0) {
						// use the sp
						np = sp;
					}
				}

				d1 = nis.distanceFromStartPoint;
				if(np != null) {
					double d = Math.hypot(np.getLongitude() - point.getLongitude(), np.getLatitude() - point.getLatitude());
					if(dist == null || d < dist) {
						dist = d;
						result = np;
					}
				}
			}

			sp = gp;
		}

		return result;
	}

	public static double dotproduct(double x1, double y1, double x2, double y2) {
		double mag1 = Math.hypot(x1, y1);
		double mag2 = Math.hypot(x2, y2);

		// Cosine of the angle between the two vectors; a zero-length vector gives NaN.
		return x1/mag1*x2/mag2 + y1/mag1*y2/mag2;
	}


	public static boolean doStreetNamesMatch(String name1, OsmRoad r) {
		String name2 = r.name;

		if(name1 == null || name2 == null) {
			Log.debug(LOG_ID, "can't do name check, name1=" + name1 + "  this=" + name2);

			// without names, only roads tagged as bridges match
			if(r.tags.get("bridge") != null) return true;
			else return false;
		}

		// Containment runs both ways, so "Main" matches "Main St". An empty name2 matches any
		// name1.
		if(		name1.contains(name2) || 
				name2.contains(name1)) {
			return true;
		}

		// finally check if maybe some terms appear that are shared between the names
		String[] referenceParts = name1.split(";");
		String[] theseParts = name2.split(";");

		int matches = 0;
		for(String s : referenceParts) {
			s = s.trim();
			if(s.length() < 2) continue;
			for(String s2 : theseParts) {
				s2 = s2.trim();
				if(s2.length() < 2) continue;
				if(		s.contains(s2) ||
						s2.contains(s)) {
					++matches;
				}
			}
		}

		if(matches < 1) {
			Log.debug(LOG_ID, "    skipping name mismatch name1=" + name1 + "  this=" + name2);
			return false;
		}

		return true;
	}

}
