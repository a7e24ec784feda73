package com.seltanex.graphutil;

import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * The convex hull of a set of points by Graham's scan. {@link #hull()} gives the hull's corners
 * in counter-clockwise order (in a y-up coordinate system), starting at the lowest point;
 * collinear points on the edges are left out.
 */
public class GrahamScan
{
	private final List<Point2D> hull = new ArrayList<>();

	public GrahamScan(Point2D[] points)
	{
		int n = points.length;
		if (n == 0)
			return;
		Point2D[] a = Arrays.copyOf(points, n);

		// The lowest point (smallest y, then smallest x) is surely on the hull.
		int lowest = 0;
		for (int i = 1; i < n; i++) {
			if (a[i].getY() < a[lowest].getY() || (a[i].getY() == a[lowest].getY() && a[i].getX() < a[lowest].getX()))
				lowest = i;
		}
		Point2D p0 = a[lowest];
		a[lowest] = a[0];
		a[0] = p0;

		// The others by the angle they make with p0, nearer first when the angle is equal.
		Arrays.sort(a, 1, n, (p, q) -> {
			int c = Double.compare(Math.atan2(p.getY() - p0.getY(), p.getX() - p0.getX()),
			                       Math.atan2(q.getY() - p0.getY(), q.getX() - p0.getX()));
			if (c != 0)
				return c;
			return Double.compare(p0.distanceSq(p), p0.distanceSq(q));
		});

		Deque<Point2D> stack = new ArrayDeque<>();
		stack.push(p0);
		for (int i = 1; i < n; i++) {
			Point2D p = a[i];
			if (p.equals(p0))
				continue;
			while (stack.size() >= 2) {
				Point2D top = stack.pop();
				Point2D below = stack.peek();
				if (ccw(below, top, p) > 0) {
					stack.push(top);
					break;
				}
			}
			stack.push(p);
		}
		// The stack holds the hull with its last corner on top.
		List<Point2D> corners = new ArrayList<>(stack);
		for (int i = corners.size() - 1; i >= 0; i--)
			hull.add(corners.get(i));
	}

	/** > 0 when a, b, c turn counter-clockwise, < 0 clockwise, 0 when collinear. */
	private static double ccw(Point2D a, Point2D b, Point2D c)
	{
		return (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
	}

	/** The corners of the hull; never more than the number of input points. */
	public Iterable<Point2D> hull()
	{
		return hull;
	}
}
