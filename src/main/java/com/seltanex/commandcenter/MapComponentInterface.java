package com.seltanex.commandcenter;

import java.awt.Point;

import javax.swing.JComponent;

/**
 * The geometry a map marker shares with the map drawing helpers: the marker is a bubble whose
 * arrow tip points at the geographic position of what it shows.
 */
public interface MapComponentInterface
{
	/** The Swing component that is added to the map. */
	public JComponent asJComponent();

	/**
	 * The arrow tip relative to the top left corner of the marker's content box, or null when
	 * the marker has no arrow (then it sits centred above its position).
	 */
	public Point getArrowPosition();

	public void setArrowPosition(int x, int y);

	/**
	 * Where the geographic position falls inside the component, in component coordinates, or
	 * null when not known yet.
	 */
	public Point getPositionOffset();

	public void setPositionOffset(int x, int y);
}
