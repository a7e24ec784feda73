package com.seltanex.commandcenter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Default mouse handling of a map marker; markers subclass it to handle double clicks their own
 * way and call the super method for everything else.
 * <ul>
 * <li>Releasing the left button on the marker (without dragging it) toggles its selection, so a
 * subclass that handles a click itself swallows the release. A double click switches between the
 * pin view and the detail view.</li>
 * <li>Dragging a marker that has an arrow moves its bubble while the arrow tip stays on the
 * position; the new place is stored with {@link AbstractMapComponent#savePositionHint()}.</li>
 * <li>While the marker says the map is capturing the mouse, every event goes on to the map.</li>
 * </ul>
 * Inactive markers ignore the mouse.
 */
public class MapComponentMouseHandler extends MouseInputAdapter
{
	protected final AbstractMapComponent component;

	private Point dragStart;
	private Point arrowAtDragStart;
	private boolean dragged;

	public MapComponentMouseHandler(AbstractMapComponent component)
	{
		this.component = component;
	}

	/**
	 * Passes the event on to the map (the marker's parent) when the map captures the mouse.
	 *
	 * @return true if the event was passed on
	 */
	protected boolean forwardIfCapturing(MouseEvent ev)
	{
		if (!component.isMouseCapturing())
			return false;
		Component parent = component.getParent();
		if (parent != null) {
			MouseEvent converted = SwingUtilities.convertMouseEvent(ev.getComponent(), ev, parent);
			parent.dispatchEvent(converted);
		}
		ev.consume();
		return true;
	}

	@Override
	public void mouseClicked(MouseEvent ev)
	{
		if (forwardIfCapturing(ev))
			return;
		if (!component.isActive() || ev.getButton() != MouseEvent.BUTTON1)
			return;
		if (ev.getClickCount() == 2) {
			component.setPinMode(!component.isPinMode());
			repaintMap();
			ev.consume();
		}
	}

	private void repaintMap()
	{
		component.repaint();
		Component parent = component.getParent();
		if (parent != null)
			parent.repaint();
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
		if (forwardIfCapturing(ev))
			return;
		dragged = false;
		dragStart = null;
		arrowAtDragStart = null;
		if (!component.isActive() || !SwingUtilities.isLeftMouseButton(ev))
			return;
		Point arrow = component.getArrowPosition();
		if (arrow == null)
			return;
		dragStart = SwingUtilities.convertPoint(ev.getComponent(), ev.getPoint(), component.getParent() != null ? component.getParent() : component);
		arrowAtDragStart = new Point(arrow);
	}

	@Override
	public void mouseDragged(MouseEvent ev)
	{
		if (forwardIfCapturing(ev))
			return;
		if (dragStart == null)
			return;
		Point p = SwingUtilities.convertPoint(ev.getComponent(), ev.getPoint(), component.getParent() != null ? component.getParent() : component);
		int dx = p.x - dragStart.x;
		int dy = p.y - dragStart.y;
		// A few pixels of jitter during a click do not count as dragging.
		if (!dragged && Math.abs(dx) + Math.abs(dy) < 4)
			return;
		// The bubble follows the mouse; the arrow tip stays on the position, so relative to the
		// bubble it moves the other way.
		component.setArrowPosition(arrowAtDragStart.x - dx, arrowAtDragStart.y - dy);
		dragged = true;
		component.revalidate();
		component.repaint();
		if (component.getParent() != null)
			component.getParent().repaint();
		ev.consume();
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
		if (forwardIfCapturing(ev))
			return;
		if (dragged) {
			component.savePositionHint();
		} else if (component.isActive() && ev.getButton() == MouseEvent.BUTTON1 && ev.getClickCount() <= 1) {
			component.setSelected(!component.isSelected());
			repaintMap();
		}
		dragStart = null;
		arrowAtDragStart = null;
		dragged = false;
	}

	@Override
	public void mouseMoved(MouseEvent ev)
	{
		forwardIfCapturing(ev);
	}
}
