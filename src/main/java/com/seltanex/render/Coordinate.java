/*
 * An immutable integer x/y pair, with a helper that copies a raw List of Coordinate objects into
 * an array.
 */
package com.seltanex.render;

import java.util.List;

public final class Coordinate {

	public final int x, y;

	public Coordinate(int x_coord, int y_coord) {
		x = x_coord;
		y = y_coord;
	}

	public static Coordinate[] convertListToArray(List l) {
		Coordinate pixels[] = new Coordinate[l.size()];
		for (int i = 0; i < l.size(); i++) {
			pixels[i] = (Coordinate) (l.get(i));
		}
		return pixels;
	}
}
