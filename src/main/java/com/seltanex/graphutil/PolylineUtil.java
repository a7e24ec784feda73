package com.seltanex.graphutil;

import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Geometry on polylines of geographic positions, treating latitude and longitude as plane
 * coordinates (good enough over the length of a road section).
 */
public class PolylineUtil
{
	private PolylineUtil()
	{
	}

	/**
	 * The point at the given percentage of the polyline's length (0 = its start, 100 = its end;
	 * values outside are clamped), and the direction of the polyline there.
	 *
	 * @return {position, direction}; the direction is a unit vector (latitude, longitude) along
	 *         the segment holding the position
	 */
	public static GeoPosition[] calculatePositionAndDirection(List<GeoPosition> polyline, int percent)
	{
		if (polyline == null || polyline.size() < 2)
			throw new IllegalArgumentException("a polyline needs at least two points");
		double fraction = Math.max(0, Math.min(100, percent)) / 100.0;

		double total = 0;
		for (int i = 1; i < polyline.size(); i++)
			total += distance(polyline.get(i - 1), polyline.get(i));
		double wanted = total * fraction;

		double walked = 0;
		for (int i = 1; i < polyline.size(); i++) {
			GeoPosition a = polyline.get(i - 1);
			GeoPosition b = polyline.get(i);
			double length = distance(a, b);
			if (length == 0)
				continue;
			if (walked + length >= wanted || i == polyline.size() - 1) {
				double t = Math.max(0, Math.min(1, (wanted - walked) / length));
				GeoPosition position = new GeoPosition(a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
				                                       a.getLongitude() + t * (b.getLongitude() - a.getLongitude()));
				GeoPosition direction = new GeoPosition((b.getLatitude() - a.getLatitude()) / length,
				                                        (b.getLongitude() - a.getLongitude()) / length);
				return new GeoPosition[] {position, direction};
			}
			walked += length;
		}
		// Every segment has zero length: all points are the same.
		return new GeoPosition[] {polyline.get(0), new GeoPosition(0, 0)};
	}

	private static double distance(GeoPosition a, GeoPosition b)
	{
		return Math.hypot(b.getLatitude() - a.getLatitude(), b.getLongitude() - a.getLongitude());
	}
}
