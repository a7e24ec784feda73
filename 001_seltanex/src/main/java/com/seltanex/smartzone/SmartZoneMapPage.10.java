package com.seltanex.smartzone;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{

	private static boolean debug = false;
	//map of all units, indexed by the Solarnet ID of each unit.
	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<String, PowerUnit>();

	//map of traffic sensors, indexed by ID.
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<String, TrafficServiceProvider>();

	//map of partner feeds, indexed by the ID of each feed provider.
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<String, PartnerFeedProvider>();

	//map of all visible sensors.
	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<String, SmartZoneSensorMapComponent>();

	//map of hints for locations of power units.
	private Map<String, Point> powerUnitHints = new HashMap<String, Point>();

	//map of hints for locations of sensor groups.
	private Map<String, Point> sensorViewHints = new HashMap<String, Point>();

	//list of map items that have been laid out on the map.
	private java.util.List<RenderedLabel> renderedLabels = new ArrayList<>();

	List<Rectangle> qtCleanList = new ArrayList<Rectangle>();





	/** Move a rendered item to a free space that's closest to the given point and can contain the given rectangle */
	private void moveToFreeSpace(Point2D p, RenderedLabel rl, Rectangle dest) {
		int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), p.getY(), dest);
		double xnew = rl.getViewportPoint().getX();
		double ynew = rl.getViewportPoint().getY();
		switch(region) {
		case 0:
			xnew = dest.getX();
			ynew = dest.getY();
			qtCleanList.remove(dest);
			// These are the leftover strip to the right of the label in its top row and the
			// full-width block below it, so the two pieces never overlap.
			addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 1:
			ynew = dest.getY();
			qtCleanList.remove(dest);
			// The label would start left of dest if centred on p's x, so it is clamped to the left
			// edge and only a right-hand strip is left.
			if (p.getX() - rl.getBounds().getWidth()/2 < dest.getX()) {
				xnew = dest.getX();
				addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else if (p.getX() + rl.getBounds().getWidth()/2 > dest.getX() + dest.getWidth()) {
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				addToCleanList(dest.getX(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else {
				// The label is centred on p's x, which leaves a free strip on each side of it in
				// the top row. For example, dest at x=100 with width 200, a label 40 wide and
				// p.x=180 gives xnew=160, and the strips are 100..160 and 200..300.
				xnew = p.getX() - rl.getBounds().getWidth()/2;
				addToCleanList(dest.getX(), dest.getY(), xnew - dest.getX(), rl.getBounds().getHeight());
				addToCleanList(xnew+rl.getBounds().getWidth(), dest.getY(), dest.getX() + dest.getWidth() - (xnew+rl.getBounds().getWidth()), rl.getBounds().getHeight());
			}
			// Every branch of this case also frees the full-width block below the label's row.
			addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 2:
			xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
			ynew = dest.getY();
			qtCleanList.remove(dest);
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 3:
			xnew = dest.getX();
			qtCleanList.remove(dest);
			// This mirrors region 1 on the vertical axis, clamping or centring on p's y inside a
			// column as wide as the label.
			if (p.getY() - rl.getBounds().getHeight()/2 < dest.getY()) {
				ynew = dest.getY();
				addToCleanList(dest.getX(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else if (p.getY() + rl.getBounds().getHeight()/2 > dest.getY() + dest.getHeight()) {
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else {
				ynew = p.getY() - rl.getBounds().getHeight()/2;
				addToCleanList(dest.getX(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
				addToCleanList(dest.getX(), ynew+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - ynew - rl.getBounds().getHeight());
			}
			// Every branch of this case frees everything to the right of the label's column.
			addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), dest.getHeight());
			break;
		case 5:
			xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
			qtCleanList.remove(dest);
			if (p.getY() - rl.getBounds().getHeight()/2 < dest.getY()) {
				ynew = dest.getY();
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY()+rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else if (p.getY() + rl.getBounds().getHeight()/2 > dest.getY() + dest.getHeight()) {
				ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			} else {
				ynew = p.getY() - rl.getBounds().getHeight()/2;
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), dest.getY(), rl.getBounds().getWidth(), ynew - dest.getY());
				addToCleanList(dest.getX() + dest.getWidth() - rl.getBounds().getWidth(), ynew + rl.getBounds().getHeight(), rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - ynew - rl.getBounds().getHeight());
			}
			// The column is on the right edge here, so the free block is on the left.
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth()-rl.getBounds().getWidth(), dest.getHeight());
			break;
		case 6:
			xnew = dest.getX();
			ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
			qtCleanList.remove(dest);
			addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 7:
			ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
			qtCleanList.remove(dest);
			if (p.getX() - rl.getBounds().getWidth()/2 < dest.getX()) {
				xnew = dest.getX();
				addToCleanList(dest.getX()+rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else if (p.getX() + rl.getBounds().getWidth()/2 > dest.getX() + dest.getWidth()) {
				xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
				addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			} else {
				xnew = p.getX() - rl.getBounds().getWidth()/2;
				addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), xnew - dest.getX(), rl.getBounds().getHeight());
				addToCleanList(xnew+rl.getBounds().getWidth(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getX() + dest.getWidth() - (xnew+rl.getBounds().getWidth()), rl.getBounds().getHeight());
			}
			// The label sits on the bottom row, so the full-width block above it stays free.
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			break;
		case 8:
			xnew = dest.getX() + dest.getWidth() - rl.getBounds().getWidth();
			ynew = dest.getY() + dest.getHeight() - rl.getBounds().getHeight();
			qtCleanList.remove(dest);
			addToCleanList(dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight()-rl.getBounds().getHeight());
			addToCleanList(dest.getX(), dest.getY() + dest.getHeight() - rl.getBounds().getHeight(), dest.getWidth()-rl.getBounds().getWidth(), rl.getBounds().getHeight());
			break;
		default:
			// Any region without a case, including 4, is logged and then thrown. The label is left
			// unmoved, but dest has not been removed from the list.
			Log.error("SmartZoneMapPage", "unexpected region " + region);
			throw new RuntimeException("unexpected region " + region);
		}

		// The arrow offset is the anchor point minus the label's new top-left corner, so the arrow
		// keeps pointing at p after the move; for example, p at (250, 140) and a label placed at
		// (200, 100) gives an offset of (50, 40).
		rl.mapComponent.setArrowPosition((int)(p.getX() - xnew), (int)(p.getY() - ynew));
		SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), rl.mapComponent, rl.contentComponent);
	}





	/** find the closest free space in the quadtree */
	private Rectangle findClosestFreeSpace(Point2D p, Rectangle r) {
		// This starts as a large sentinel, so the first candidate that fits and is accepted
		// replaces it.
		double dist = 100000000;
		Rectangle result = null;
		for (Rectangle r2: qtCleanList) {
			// Rectangles too small to hold the label are skipped before any distance is computed.
			if (r2.getWidth() < r.getWidth() || r2.getHeight() < r.getHeight()) continue;
			int region = SmartZoneMapDrawUtil.findRegionAroundRectangle(p.getX(), r.getY(), r2);
			// A region with no case keeps this value, which is larger than the starting best, so
			// such rectangles are never chosen.
			double d2 = 1000000000;
			switch(region) {
			case 0:
				d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() - p.getY());
				break;
			case 1:
				d2 = r2.getY() - p.getY();
				break;
			case 2:
				d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - r2.getY());
				break;
			case 3:
				d2 = r2.getX() - p.getX();
				break;
			case 5:
				d2 = p.getX() - (r2.getX() + r2.getWidth());
				break;
			case 6:
				d2 = Math.hypot(r2.getX() - p.getX(), r2.getY() + r2.getHeight() - p.getY());
				break;
			case 7:
				d2 = p.getY() - (r2.getY() + r2.getHeight());
				break;
			case 8:
				d2 = Math.hypot(p.getX() - (r2.getX() + r2.getWidth()), p.getY() - (r2.getY() + r2.getHeight()));
				break;
			}
			// Candidates closer than 20 are rejected, so a label is never placed right on top of
			// its own anchor point.
			if (d2 < dist && d2 >= 20.0) {
				dist = d2;
				result = r2;
			}
		}
		return result;
	}




	/**
	 * Returns true if rl's bounds intersect any other rendered label. Identity comparison skips rl
	 * itself, so this works whether or not rl is already in the list.
	 */
	private boolean hasOverlap(RenderedLabel rl) {
		for (RenderedLabel rl2: renderedLabels) {
			if (rl2 == rl) continue;
			if (rl2.getBounds().intersects(rl.getBounds())) return true;
		}
		return false;
	}





	/**
	 * Applies stored arrow offsets. Power unit hints are matched only by Solarnet ID. Sensor hints
	 * are tried against visible sensors first, then traffic sensors, then partner feeds, and the
	 * first match wins. Hints whose key matches nothing are ignored.
	 */
	private void applyLocationHints() {
		for (Map.Entry<String, Point> e: powerUnitHints.entrySet()) {
			PowerUnit unit = allUnitsBySolarnetId.get(e.getKey());

			if(debug) Log.info("SmartZoneMapPage", "unit hint " + e.getKey() + " " + (unit != null ? unit.getUnitName() : "null") + e.getValue());

			if (unit != null) {
				unit.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
			}
		}
		for (Map.Entry<String, Point> e: sensorViewHints.entrySet()) {
			SmartZoneSensorMapComponent sensor = visibleSensors.get(e.getKey());
			if(debug) Log.info("SmartZoneMapPage", "sensor hint " + e.getKey() + " " + (sensor != null ? sensor.getName() : "null") + e.getValue());
			boolean found = false;
			if (sensor != null) {
				found = true;
				sensor.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
			}
			if (!found) {
				TrafficServiceProvider tsp = trafficSensorComponentsById.get(e.getKey());
				if (tsp != null) {
					found = true;
					tsp.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
					// Bounds are recalculated only when this provider already has a rendered
					// label. Otherwise only the arrow position is stored.
					RenderedLabel foundrl = null;
					for (RenderedLabel rl: renderedLabels) {
						if (rl.tsp == tsp) { foundrl = rl; break; }
					}
					if (foundrl != null) {
						System.out.println("\n\nfoundrl=" + foundrl + "\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), tsp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
			if (!found) {
				PartnerFeedProvider pfp = partnerFeedComponentsById.get(e.getKey());
				if (pfp != null) {
					found = true;
					pfp.getSmartZoneMapComponent().setArrowPosition((int)e.getValue().getX(), (int)e.getValue().getY());
					RenderedLabel foundrl = null;
					for (RenderedLabel rl: renderedLabels) {
						if (rl.pfp == pfp) { foundrl = rl; break; }
					}
					if (foundrl != null) {
						System.out.println("\n\nfoundrl=" + foundrl + "\n\n");
						SmartZoneMapDrawUtil.recalculateBounds(foundrl.getViewportPoint(), pfp.getSmartZoneMapComponent(), foundrl.contentComponent);
					}
				}
			}
		}

	}




	@Override
	public boolean hasUncommittedChanges() {
		// This page never holds edits that need saving, so it always reports no uncommitted
		// changes.
		return false;
	}
}
