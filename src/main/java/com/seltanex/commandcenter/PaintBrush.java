package com.seltanex.commandcenter;

import com.seltanex.render.PictureElement;

public abstract class PaintBrush {
	
	public abstract void draw(PictureElement[][] data, PictureElement brushColor, int x, int y);
	
	public void drawLine(PictureElement[][] data, PictureElement brushColor, int x1, int y1, int x2, int y2) {
		// Euclidean length; one point is drawn per unit of length, so (0,0) to (3,4) gives h=5 and
		// six points.
		double h = Math.sqrt((x1 - x2)*(x1 - x2)+
				             (y1 - y2)*(y1 - y2));
		if (h == 0) {
			// a zero-length line is a single point
			this.draw(data, brushColor, x1, y1);
			return;
		}
		for(double i = 0; i<=h; i+=1) {
			// Linear interpolation from start to end, rounded to the nearest pixel; the end point
			// is reached only when h is a whole number.
			this.draw(data, brushColor, (int)Math.round(((h-i)/h)*x1+(i/h)*x2), (int)Math.round(((h-i)/h)*y1+(i/h)*y2) );
		}
	}
}
