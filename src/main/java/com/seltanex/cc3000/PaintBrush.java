/*
 * Base for drawing tools on a 2D PictureElement grid: subclasses define draw for one point, and
 * drawLine stamps that point along a straight line.
 */
package com.seltanex.cc3000;

import com.seltanex.render.PictureElement;

public abstract class PaintBrush
{
	public abstract void draw(PictureElement[][] image, PictureElement color, int x, int y);

	public void drawLine(PictureElement[][] image, PictureElement color, int startx, int starty, int endx, int endy)
	{
		double length = Math.sqrt((startx - endx) * (startx - endx) + (starty - endy) * (starty - endy));
		// A zero-length line is a single point; interpolating would divide by zero.
		if (length == 0) {
			draw(image, color, startx, starty);
			return;
		}
		// The loop takes one step per unit of Euclidean length and blends the two endpoints. From
		// (0,0) to (3,4) the length is 5, and i=1 gives (round 0.6, round 0.8) = (1,1).
		for(double i = 0; i <= length; i++) {
			draw(image, color, 
				(int) Math.round((length - i) / length * startx + i / length * endx),
				(int) Math.round((length - i) / length * starty + i / length * endy));
		}
	}
}
