package com.seltanex.gui;

/**
 * Extra drawing operations of graphics contexts that draw straight into a frame buffer (fbpeer's
 * FBGraphics). Code checks for this interface and falls back to plain java.awt.Graphics calls.
 */
public interface LowLevelGraphics
{
	/**
	 * Draws text wrapped to width pixels, breaking at whitespace where it can and always at a
	 * newline; y is the baseline of the first line.
	 */
	public void drawMultiLineString(String string, int x, int y, int width);

	/**
	 * Draws buffer[row][column] (width x height intensities) as squares of pixelSize, pixelOffset
	 * apart, starting at x, y, in the current colour scaled by each intensity.
	 */
	public void drawMonochromePixelImage(int x, int y, int[][] buffer, int width, int height, int pixelSize, int pixelOffset, int pixelPadding);
}
