package com.seltanex.gui;

/**
 * Told when an on-screen keyboard needs part of itself, or all of itself, drawn again (for
 * displays that are not repainted by Swing, such as the framebuffer console).
 */
public interface RepaintListener
{
	/** The area x, y, width, height (keyboard coordinates) must be repainted. */
	public void repaintRequested(int x, int y, int width, int height);

	/** The whole keyboard must be repainted. */
	public void repaintRequested();
}
