/*
 * Shows a map window where a unit's position history can be stepped through with a slider, one
 * unit at a time picked from a dropdown. Each history passed to unitHistory is added to the
 * dropdown and selected, and selectUnit then resizes the slider and recenters the map on all of
 * that unit's parsed positions. On every map repaint the overlay painter takes the position at the
 * slider index from currentUnit and places the single shared HistoryWaypoint component there,
 * sized to the uncertainty circle. Until the first history arrives, historyWaypoint is null and
 * the painter draws nothing.
 */
package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.WaypointPainter;

public class UnitPositionHistoryDialog {
	/**
	 * Initial slider maximum and value before any unit is selected; selectUnit replaces the
	 * maximum with the unit's position count.
	 */
	private static final int MAX = 30;
	JFrame window;

	private final JXMapKit mapKit;
	
	MapBoxTileFactory mapTileFactory = new MapBoxTileFactory(MapBoxTileFactory.streetInfo); 
	MapBoxTileFactory satelliteTileFactory = new MapBoxTileFactory(MapBoxTileFactory.aerialInfo); 
	
	ArrayList<MsgPositionHistory> units = new ArrayList<MsgPositionHistory>();
	JSlider timeSlider;
	private final DefaultComboBoxModel<MyUnit> unitDropdownModel;
	private final JComboBox<MyUnit> unitDropdown;
	protected static final int ARROW_HEIGHT = 20;
	protected static final int ARROW_WIDTH = 16;
	private HistoryWaypoint historyWaypoint;
	private MyUnit currentUnit;
	
	public UnitPositionHistoryDialog() {
		window = new JFrame("Unit Position History");
		
		mapKit = new JXMapKit();
		window.add(mapKit, BorderLayout.CENTER);
		
		mapKit.setMiniMapVisible(false);
		mapKit.setDataProviderCreditShown(false);
		mapKit.setAddressLocationShown(false);
		mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
		mapKit.setTileFactory(mapTileFactory);

		mapKit.setZoomButtonsVisible(false);
		mapKit.setZoomSliderVisible(true);

		JXMapViewer map = mapKit.getMainMap();

		map.setLayout(null);
		map.setOverlayPainter(new MapOverlayPainter());

		MapMouseListener mouse_listener = new MapMouseListener();
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);
		
		map.addKeyListener(new MapKeyListener());

		Container toolbar = Box.createHorizontalBox();
		window.add(toolbar, BorderLayout.NORTH);
		
		// Orientation 0 is horizontal, with range 0..MAX and the thumb starting at MAX.
		timeSlider = new JSlider(0, 0, MAX, MAX);
		timeSlider.setMajorTickSpacing(10);
		timeSlider.setMinorTickSpacing(1);
		timeSlider.setSnapToTicks(true);
		timeSlider.setPaintTicks(true);
		toolbar.add(timeSlider);
		timeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				sliderMoved();
			}
		});
		
		unitDropdownModel = new DefaultComboBoxModel<>();
		unitDropdown = new JComboBox<>(unitDropdownModel);
		toolbar.add(unitDropdown);
		unitDropdown.setEditable(false);
		unitDropdown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Fires on every selection change, including the automatic one made when the first
				// unit is added to the empty model.
				selectUnit(unitDropdown.getItemAt(unitDropdown.getSelectedIndex()));
			}
		});
		
		window.setSize(800, 600);
	}

	protected void selectUnit(MyUnit selectedItem) {
		currentUnit = selectedItem;
		// The maximum is the position count, one past the last index; the painter clamps the
		// value, so with 5 positions both 4 and 5 show positions[4].
		timeSlider.setMaximum(currentUnit.history.positions.length);
		sliderMoved();
		
		// Parses every stored string so the map can be framed around the whole history, not just
		// the displayed point.
		ArrayList<GpsPosition> positions = new ArrayList<GpsPosition>();
		for(String position_text : currentUnit.history.positions)
			positions.add(GpsPosition.parseInfoDaemonVariable(position_text));
		recenterMap(calculateBoundingBox(positions));
	}

	protected void sliderMoved() {
		mapKit.getMainMap().repaint();
	}

	public void show() {
		window.setVisible(true);
		System.out.println("Should be showing!");
	}
	public void hide() {
		window.setVisible(false);
	}
	
	/**
	 * Only doPaint is overridden, so no waypoint set is drawn; the painter instead moves a Swing
	 * component that the map lays out absolutely because its layout is null.
	 */
	private final class MapOverlayPainter extends WaypointPainter<MapPage.SwingWaypoint> {
		@Override
		protected void doPaint(Graphics2D g, JXMapViewer map, int width, int height) {
			if(historyWaypoint == null)
				return;
			
			int current_zoom = map.getZoom();
			Rectangle viewport = map.getViewportBounds();

			String[] positions = currentUnit.history.positions;
			// Clamps the slider value so that the slider's top value, equal to the array length,
			// still maps to a valid index.
			GpsPosition position = GpsPosition.parseInfoDaemonVariable(positions[Math.min(timeSlider.getValue(), positions.length - 1)]);
			GeoPosition pos = new GeoPosition(position.lat, position.lon);
			Point2D gp_pt = map.getTileFactory().geoToPixel(pos, current_zoom);

			JComponent component = historyWaypoint;
			
			// Converts the uncertainty in meters to a latitude offset: 100 m gives about 9.0e-4
			// degrees, and values below 1 m count as 1 m.
			double degrees_longitude_per_meter = 9.009009e-6;
			double uncertainty_factor;
			uncertainty_factor = degrees_longitude_per_meter * Math.max(position.uncertainty, 1);
			uncertainty_factor = Math.min(uncertainty_factor, 5); // Cap at 5 latitude degrees.
			// North of 10 degrees the offset is negated, so the sample point moves south instead
			// of north.
			if(position.lat > 10) // Measure the offset towards the equator.
				uncertainty_factor = -uncertainty_factor;
			GeoPosition uncertainty_pos = new GeoPosition(position.lat + uncertainty_factor, position.lon);
			Point2D uncertainty_point = map.getTileFactory().geoToPixel(uncertainty_pos , current_zoom);

			// Calculate our size.
			int uncertainty_distance = Math.abs((int)uncertainty_point.getY() - (int)gp_pt.getY());
			// The component is a square at least 256 pixels wide, enough room for the date label,
			// and grows to fit the full uncertainty circle.
			int comp_width = Math.max(256, 2 * uncertainty_distance);
			int component_width = comp_width;
			int component_height = comp_width;
			// Screen coordinates are world pixels minus the viewport origin, shifted by half the
			// size so the position sits at the component's centre.
			int x = (int)gp_pt.getX() - viewport.x - component_width / 2;
			int y = (int)gp_pt.getY() - viewport.y - component_height / 2;
			historyWaypoint.setPosition(position);
			historyWaypoint.setUncertainty(2 * uncertainty_distance);
			
			Rectangle r = component.getBounds();
			component.setBounds(x, y, component_width, component_height);
			// Bounds are set on every paint, but a re-layout is requested only when the size
			// actually changed.
			if (r.width != component_width || r.height != component_height)
				component.revalidate();
		}
	}


	private final class MapKeyListener implements KeyListener {
		@Override
		public void keyPressed(KeyEvent event) {
		}
		@Override
		public void keyReleased(KeyEvent ev) {
			char c = ev.getKeyChar();
			JXMapViewer map = mapKit.getMainMap();

			// Acts on key release; '+' or '=' lowers the zoom number, which shows more detail, but
			// never below 1.
			if (('+' == c || '=' == c) && map.getZoom() > 1) {
				map.setZoom(map.getZoom() - 1);
			}
			// '-' raises the zoom number to show a wider area, up to 18.
			if ('-' == c && map.getZoom() < 18) {
				map.setZoom(map.getZoom() + 1);
			}
		}
		@Override
		public void keyTyped(KeyEvent event) {
		}
	}


	private final class MapMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener {
		@Override
		public void mouseWheelMoved(MouseWheelEvent ev) {
			int x = ev.getX();
			int y = ev.getY();
			JXMapViewer map = mapKit.getMainMap();
			// Negative rotation means scrolling up, which zooms in one level; scrolling down zooms
			// out one level with no recentering.
			int notches = ev.getWheelRotation();
			if (notches < 0) {
				if (map.getZoom() > 1) {
					Rectangle bounds = map.getBounds();
					// The new centre is halfway between the cursor and the view centre; with
					// bounds (0,0,800,600) and the cursor at (100,100) it is (250,200).
					Point new_center = new Point(((x + bounds.x + bounds.width/2) / 2), ((y + bounds.y + bounds.height/2) / 2));
					mapKit.setCenterPosition(pointToPosition(new_center));
					map.setZoom(map.getZoom() - 1);
				}
			} else {
				if (map.getZoom() < 18) {
					map.setZoom(map.getZoom() + 1);
				}
			}
		}

		@Override public void mouseDragged(MouseEvent event) { }
		@Override public void mouseMoved(MouseEvent event) { }
		@Override public void mouseClicked(MouseEvent event) { }
		@Override public void mouseEntered(MouseEvent event) { }
		@Override public void mouseExited(MouseEvent event) { }
		@Override public void mousePressed(MouseEvent event) { }
		@Override public void mouseReleased(MouseEvent event) { }
	}

	/**
	 * Translates the caller's Point in place by the viewport origin, turning view coordinates into
	 * world pixels before converting them to latitude and longitude.
	 */
	private GeoPosition pointToPosition(Point point) {
		
		JXMapViewer map = mapKit.getMainMap();
		Rectangle bounds = map.getViewportBounds();
		point.translate(bounds.x, bounds.y);
		return map.getTileFactory().pixelToGeo(point, map.getZoom());
	}

	public void unitHistory(MsgPositionHistory msg) {
		// The waypoint component is created and added to the map only once and is shared by all
		// units; the painter repositions it.
		if(historyWaypoint == null) {
			historyWaypoint = new HistoryWaypoint();
			mapKit.getMainMap().add(historyWaypoint);
		}
		units.add(msg);
		MyUnit myUnit = new MyUnit(msg);
		// Reverses the message's own array in place; it must happen before the unit is added or
		// selected, because either can trigger selectUnit, which reads the positions.
		Utilities.reverse(msg.positions);
		unitDropdownModel.addElement(myUnit);
		unitDropdown.setSelectedItem(myUnit);
	}

	/**
	 * Positions with latitude or longitude below -500, or exactly at (0,0), are skipped as
	 * invalid; if none remain, the returned box has all fields zero and a count of 0.
	 */
	private BoundingBox calculateBoundingBox(List<GpsPosition> positions) {
		BoundingBox box = new BoundingBox();

		if(positions.size() == 0)
			return box;
		
		double min_x = 1000;
		double min_y = 1000;
		double max_x = -1000;
		double max_y = -1000;
		
		// Latitude goes into x and longitude into y; for (10,20) and (12,25) the box is x=10,
		// y=20, width=2, height=5.
		for(GpsPosition u : positions) {
			double x = u.lat;
			double y = u.lon;

			if(x < -500 || y < -500 || x == 0 && y == 0)
				continue;

			min_x = Math.min(x, min_x);
			max_x = Math.max(x, max_x);

			min_y = Math.min(y, min_y);
			max_y = Math.max(y, max_y);
			
			// Counts every accepted position, including repeats of the same coordinates.
			box.unitsAccountedFor++;
			box.positionsSet.add(new GeoPosition(x, y));
		}

		if(box.unitsAccountedFor == 0)
			return box;
		
		box.x = min_x;
		box.y = min_y;
		box.width = max_x - min_x;
		box.height = max_y - min_y;
		
		return box;
	}

	void recenterMap(final BoundingBox box) {
		// The centre is computed even for an empty box, but it is applied only when at least one
		// position was counted.
		double center_lat = box.x + box.width / 2.0;
		double center_lon = box.y + box.height / 2.0;
		final GeoPosition pos = new GeoPosition(center_lat, center_lon);
		// Deferred to the Swing event thread so the map updates after the current event finishes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(box.unitsAccountedFor > 0) {
					mapKit.setCenterPosition(pos);
					if(box.unitsAccountedFor > 1) {
						// With several points the zoom is fitted to the set of points; with a
						// single point a fixed zoom of 3 is used.
						mapKit.getMainMap().setZoom(1); // Reset the zoom before calculateZoomFrom.
						mapKit.getMainMap().calculateZoomFrom(box.positionsSet);
					}
					else
						mapKit.setZoom(3);
				}
			}
		});

	}

	private static final class BoundingBox {
		public double x; // Really lat
		public double y; // Really long
		public double width;
		public double height;
		
		/**
		 * Number of accepted positions, not of units; recenterMap uses it to choose between no
		 * change, a fixed zoom and a fitted zoom.
		 */
		int unitsAccountedFor = 0;

		final HashSet<GeoPosition> positionsSet = new HashSet<GeoPosition>();

		@Override
		public String toString() {
			return "[" + width + "x" + height + "] @ (" + x + "," + y + ") (" + unitsAccountedFor + " units)";
		}

	}

	/**
	 * Dropdown entry pairing a received history with the asset looked up by its unit ID; the
	 * lookup may return null.
	 */
	private class MyUnit {
		private final MsgPositionHistory history;
		PowerUnit data;
		
		public MyUnit(MsgPositionHistory msg) {
			history = msg;
			data = CommandCenter.getAsset(msg.unitID);
		}
		
		@Override
		public String toString() {
			if(data != null)
				return data.unitData.id;
			else
				return "[unknown unit " + history.unitID + "]";
		}
	}
	
	
	/**
	 * The fixed 64-pixel size hints are not what decides the size on the map; the overlay painter
	 * sets the bounds directly each paint.
	 */
	public static class HistoryWaypoint extends JComponent {
		private static final long serialVersionUID = 1L;
		
		int uncertainty;
		GpsPosition position;
		
		public HistoryWaypoint() {
			setMinimumSize(new Dimension(64, 64));
			setPreferredSize(new Dimension(64, 64));
			setMaximumSize(new Dimension(64, 64));
		}
		
		public void setPosition(GpsPosition pos) {
			this.position = pos;
		}

		public void setUncertainty(int i) {
			this.uncertainty = i;
		}

		@Override
		protected void paintComponent(Graphics gr) {
			Graphics2D g = (Graphics2D) gr;
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int w = getWidth();
			int h = getHeight();
			// Formats the lock time as an ISO date followed by a 12-hour hour, the minutes and an
			// uppercase AM/PM marker.
			String date = String.format("%tF %tl:%tM %Tp", position.lockTime, position.lockTime, position.lockTime, position.lockTime);
			FontMetrics fm = g.getFontMetrics();
			int sw = fm.stringWidth(date);
			int sh = fm.getHeight();

			g.setColor(new Color(0, 0, 255, 96));
			// Draws a translucent circle of diameter uncertainty, centred in the component.
			g.fillArc((w-uncertainty)/2, (h-uncertainty)/2, uncertainty, uncertainty, 0, 360);
			
			
			int width = sw + 8;
			int height = sh + 4;
			int x_offset = (w - width) / 2;
			// Places the label so that the arrow tip, at y_offset + height + ARROW_HEIGHT, lands
			// exactly at h/2, the marked position.
			int y_offset = (h/2) - height - ARROW_HEIGHT;
			RoundRectangle2D.Double rect = new RoundRectangle2D.Double(x_offset, y_offset, width, height, 10, 10);

			Polygon arrow = new Polygon();
			arrow.addPoint(x_offset + (width / 2) - ARROW_WIDTH/2, y_offset + height);
			arrow.addPoint(x_offset + (width/2) + ARROW_WIDTH/2, y_offset +  height);
			arrow.addPoint(x_offset + (width/2),          y_offset +  height + ARROW_HEIGHT);

			// Merges the rounded box and the arrow into one shape so the outline is drawn without
			// a seam between them.
			Area area = new Area(rect);
			area.add(new Area(arrow));

			g.setColor(Color.blue);

			g.fill(area);
			g.setColor(Color.BLACK);
			g.draw(area);
			g.setColor(Color.WHITE);
			g.drawString(date, (w - sw + 4) / 2, y_offset + 3 + fm.getAscent());
		}
		
	}
}
