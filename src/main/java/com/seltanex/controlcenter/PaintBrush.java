/*
 * Base for brushes that paint a PictureElement at one point; drawLine stamps the brush along a
 * straight line at interpolated points.
 */
package com.seltanex.controlcenter;

import com.seltanex.render.PictureElement;

abstract public class PaintBrush {
	
	public abstract void draw(PictureElement[][] image, PictureElement color, int x, int y);
	
	public void drawLine(PictureElement[][] image, PictureElement color, int x1, int y1, int x2, int y2) {
		double length = Math.sqrt( (x1 - x2)*(x1 - x2) + (y1 - y2)*(y1 - y2) );
		// a zero-length line is a single point
		if (length == 0) {
			draw(image, color, x1, y1);
			return;
		}
		// Samples at each whole step of the length and rounds, so (0,0) to (3,4), length 5, draws
		// (0,0),(1,1),(1,2),(2,2),(2,3),(3,4).
		for(double i = 0; i <= length; i++) {
			draw(image, color, (int)Math.round( ((length-i)/length) * x1 + (i/length) * x2), (int)Math.round( ((length-i)/length) * y1 + (i/length) * y2));	
		}
	}

}
