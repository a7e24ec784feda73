package com.seltanex.smartzone;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.OpenStreetMapHelper;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.info.Log;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
	private Map<String, TrafficServiceProvider> trafficSensorComponentsById = new HashMap<>();
	private Map<String, PartnerFeedProvider> partnerFeedComponentsById = new HashMap<>();
	public JXMapKit mapKit;

	
	private static BoundingBox northAmericaDefaultZoom = new BoundingBox();

	static
	{
		northAmericaDefaultZoom.addLocations(
		new GeoPosition(21.82, -127.47),
		new GeoPosition(49.87, -61.51));
	}
	
	private static int MAX_UNITS_FOR_STREET_MAP_QUERY = 50;
	private static String POSITION_HINT_PREFERENCE_KEY = "SmartZone Map Position Hints";


	private List<RenderedLabel> renderedLabels = new ArrayList<>();
	
	private List<LabelGroup> labelGroups = new ArrayList<>();

	private GeoClusters geoClusters = new GeoClusters();
	
	static int SLIDE_GAP = 15;
	static int MOVE_GAP = 10;
	public static int MOVE_X_POS = 0;
	public static int MOVE_X_NEG = 1;
	public static int MOVE_Y_POS = 2;
	public static int MOVE_Y_NEG = 3;
	
	/**
	 * Collects the vertical extents of the labels that overlap the reference label horizontally,
	 * iterating in the given direction (1 or -1) up to the reference index. Overlapping extents
	 * are merged.
	 */
	NavigableSet<Extent> findVerticalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
	{
	  TreeSet<Extent> extents = new TreeSet<>();
		Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
		int start = (dir > 0) ? 0 : labels.size() - 1;
		// Walks from one end of the list toward referenceIndex and stops there, so only labels on
		// one side of the reference are collected: dir 1 scans 0..referenceIndex-1, dir -1 scans
		// from the last index down to referenceIndex+1. dir must be exactly 1 or -1, otherwise the
		// loop can step past referenceIndex.
		for (int i = start; i != referenceIndex; i += dir)
		{
			Rectangle bounds2 = labels.get(i).getBounds();
			// Edges that only touch are not an overlap: a label starting exactly at the
			// reference's right edge is skipped.
			if ((bounds2.getX() >= (referenceBounds.getX() + referenceBounds.getWidth())) ||
					(bounds2.getX() + bounds2.getWidth() <= referenceBounds.getX()))
			{
				// no x overlap
				continue;
				
			}
			double min = bounds2.getY();
			double max = min + bounds2.getHeight();
			boolean foundOverlappingExtent = false;
			Iterator<Extent> iter = extents.iterator();
			while (iter.hasNext())
			{
				Extent e = iter.next();
				// Extents that touch (max equal to another min) count as overlapping and are
				// merged. Only the first matching extent is widened, so a new label that bridges
				// two stored extents leaves them as two entries.
				if ((min <= e.max) && (max >= e.min))
				{
					// The extent is widened in place while it sits in the TreeSet, which is
					// ordered by min; lowering min here can leave the set out of order for later
					// lookups.
					if (min < e.min)
					{
						e.min = min;
					}
					if (max > e.max)
					{
						e.max = max;
					}
					foundOverlappingExtent = true;
					break;
				}
			}
			if ( ! foundOverlappingExtent)
			{
				extents.add(new Extent(min, max));
			}
		}
		return extents;
	}

		/**
		 * Mirror of findVerticalObstructions: collects the horizontal extents of labels that
		 * overlap the reference vertically, and the merging is left to Extents.
		 */
		NavigableSet<Extent> findHorizontalObstructions(int referenceIndex, int dir, List<RenderedLabel> labels)
		{
		  Extents extents = new Extents();
			Rectangle referenceBounds = labels.get(referenceIndex).getBounds();
			int start = (dir > 0) ? 0 : labels.size() - 1;
			for (int i = start; i != referenceIndex; i += dir)
			{
				Rectangle bounds2 = labels.get(i).getBounds();
				if ((bounds2.getY() >= (referenceBounds.getY() + referenceBounds.getHeight())) ||
						(bounds2.getY() + bounds2.getHeight() <= referenceBounds.getY()))
				{
					// no y overlap
					continue;
					
				}
				double min = bounds2.getX();
				double max = min + bounds2.getWidth();
				extents.add(min, max);
			}
			return extents.getNavigableSet();
		}
	
	private class Extent implements Comparable<Extent>
	{
		double min;
		double max;
		
		public Extent(double min, double max) 
		{ 
		  this.min = min;
		  this.max = max;
		}
		
		public double getMin() { return min; }
		public double getMax() { return max; }

		/**
		 * Orders by min and then by max, so two extents with equal min and max compare as equal
		 * and a TreeSet keeps only one of them.
		 */
		@Override
		public int compareTo(Extent o) 
		{
			if (min < o.min) 
				return -1;
			if (min == o.min) 
			{
				if (max < o.max) 
					return -1;
				if (max > o.max) 
					return 1;
				return 0;
			}
			return 1;
		}
	}

	private static boolean debug = false;


	/**
	 * Rebuilds renderedLabels from scratch on every call: cluster labels that lie on a found road,
	 * then the traffic sensors, then the partner feeds. Each label gets a move direction along the
	 * dominant axis of the vector from its anchor point to the centre of its bounds.
	 */
	private void makeLabelGroupsForClustersAndDetermineMoveDirection() 
	{
		if (debug)
		  Log.info("SmartZoneMapPage", "Make Label Groups");
		renderedLabels = new ArrayList<>();
		labelGroups = new ArrayList<>();
		for (GeoClusters.GeoCluster gc : geoClusters.values())
		{
			OpenStreetMapHelper.OsmRoad road = gc.foundRoad;
			// Clusters with no matched road contribute no labels here.
			if (road == null)
				continue;
			for (RenderedLabel rl : gc.labelList)
			{
				AbstractMapComponent mapcomp = null;
				if ( rl.unit != null )
				{
				  if (!rl.unit.isActive() || !SmartZoneMapDrawUtil.positionIsDisplayable(rl.unit.geoPosition)) 
				  {
					continue;
				  }
				  mapcomp = rl.unit.getSmartZoneMapComponent(); // fix this with a base class
				  

				}
				if ( rl.sensor != null )
				{
				  if (!SmartZoneMapDrawUtil.positionIsDisplayable(rl.sensor.getGeoPosition())) 
				  {
					continue;
				  }
				  mapcomp = rl.sensor.getSmartZoneMapComponent(); // fix this with a base class
				}


					
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapcomp);
				// Bounds are recalculated before getBounds is read, so the direction is worked out
				// from the current layout.
				SmartZoneMapDrawUtil.recalculateBounds(viewportPoint, mapcomp, contentComponent);
				Rectangle renderedLabelBounds = rl.getBounds();
				// recalculate move direction
				double xc = renderedLabelBounds.getX() + renderedLabelBounds.getWidth() / 2d;
				double yc = renderedLabelBounds.getY() + renderedLabelBounds.getHeight() / 2d;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				// When |yvec| equals |xvec|, for example a label centred on its anchor, the x axis
				// wins, and a zero xvec gives MOVE_X_NEG.
				if (Math.abs(yvec) > Math.abs(xvec))
				{
					if (yvec > 0)
						moveDir = MOVE_Y_POS;
					else
						moveDir = MOVE_Y_NEG;
				}
				else
				{
					if (xvec > 0)
						moveDir = MOVE_X_POS;
					else
						moveDir = MOVE_X_NEG;
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
			}
		}


		// add sensors
		for ( TrafficServiceProvider tsp : trafficSensorComponentsById.values() )
		{
				AbstractMapComponent mapcomp = tsp.getSmartZoneMapComponent();

				if ( !tsp.shouldShowUnit() ) continue;
				RenderedLabel rl = new RenderedLabel(tsp);
					
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild( mapcomp );
				SmartZoneMapDrawUtil.recalculateBounds( viewportPoint, mapcomp, contentComponent );
				Rectangle renderedLabelBounds = rl.getBounds();
				// recalculate move direction
				double xc = renderedLabelBounds.getX() + renderedLabelBounds.getWidth() / 2d;
				double yc = renderedLabelBounds.getY() + renderedLabelBounds.getHeight() / 2d;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if (Math.abs(yvec) > Math.abs(xvec))
				{
					if (yvec > 0)
						moveDir = MOVE_Y_POS;
					else
						moveDir = MOVE_Y_NEG;
				}
				else
				{
					if (xvec > 0)
						moveDir = MOVE_X_POS;
					else
						moveDir = MOVE_X_NEG;
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
			}

		// add partnerfeeds
		for ( PartnerFeedProvider pfp : partnerFeedComponentsById.values() )
		{
				AbstractMapComponent mapcomp = pfp.getSmartZoneMapComponent();

				if ( !pfp.shouldShowUnit() ) continue;
				RenderedLabel rl = new RenderedLabel(pfp);
					
				Point2D viewportPoint = rl.getViewportPoint();
				Component contentComponent = SmartZoneMapDrawUtil.findVisibleChild( mapcomp );
				SmartZoneMapDrawUtil.recalculateBounds( viewportPoint, mapcomp, contentComponent );
				Rectangle renderedLabelBounds = rl.getBounds();
				// recalculate move direction
				double xc = renderedLabelBounds.getX() + renderedLabelBounds.getWidth() / 2d;
				double yc = renderedLabelBounds.getY() + renderedLabelBounds.getHeight() / 2d;
				double xvec = xc - viewportPoint.getX();
				double yvec = yc - viewportPoint.getY();
				int moveDir;
				if (Math.abs(yvec) > Math.abs(xvec))
				{
					if (yvec > 0)
						moveDir = MOVE_Y_POS;
					else
						moveDir = MOVE_Y_NEG;
				}
				else
				{
					if (xvec > 0)
						moveDir = MOVE_X_POS;
					else
						moveDir = MOVE_X_NEG;
				}
				rl.moveDir = moveDir;

				renderedLabels.add(rl);
			}



		// The first grouping only merges labels that share a move direction.
		makeLabelGroups(true);
	}

	/**
	 * Groups labels that overlap. A label that overlaps several groups joins them all into one new
	 * group, so the groups remain disjoint.
	 */
	private void makeLabelGroups(boolean onlyMatchSameMovementDir)
	{
		labelGroups.clear();
		for (RenderedLabel rl: renderedLabels)
		{
		  ArrayList<LabelGroup> matchingGroups = new ArrayList<>();
			for (LabelGroup g : labelGroups)
			{
				if (g.hasOverlap(rl, onlyMatchSameMovementDir))
				{
					matchingGroups.add(g);
				}
			}
			if (matchingGroups.size() == 1)
			{
				matchingGroups.get(0).add(rl);
			}
			else if ((matchingGroups.size() > 1))
			{
				// merge all matching groups into a new group
				LabelGroup lg = new LabelGroup(rl);
				// The matched groups are removed while matchingGroups, not labelGroups, is being
				// iterated, so no concurrent modification occurs.
				matchingGroups.forEach(lg2 -> { 
					lg2.labelSet.forEach(rl2 -> lg.add(rl2)); 
					labelGroups.remove(lg2); });
				labelGroups.add(lg);
			}
			else
			{
				labelGroups.add(new LabelGroup(rl));
			}
		}
		if (debug)
		{
			showLabelGroups();
		}
	}

	private void showLabelGroups()
	{
		StringBuffer mes = new StringBuffer("Label Groups:");
		for (LabelGroup lg : labelGroups)
		{
			mes.append("\n"+lg);
		}
		Log.info("SmartZoneMapPage", "\n\n\n" + mes +"\n");
	}

	private List<Point2D> makeSpanningPolyline(LabelGroup lg)
	{
		// given a single label group, try to order it sequentially
		List<Point2D> points = new ArrayList<>();
		orderLabelsAsPolyline(lg).forEach(l ->points.add(l.getViewportPoint()));
		return points;
	}

	/**
	 * Greedy chain: start from the closest pair, then keep attaching the nearest remaining label
	 * to whichever end is closer. Returns an empty list for groups with fewer than two labels.
	 */
	private List<RenderedLabel> orderLabelsAsPolyline(LabelGroup lg)
	{
	  List<RenderedLabel> labels = new ArrayList<>();
		if (lg.labelSet.size() < 2)
			return labels;
		final class Temp
		{
			public RenderedLabel rl1;
			public RenderedLabel rl2;
			public RenderedLabel rl3;
			public RenderedLabel rl4;
			/**
			 * 100000000 is a sentinel larger than any viewport distance. If every distance exceeds
			 * it, rl3 keeps its previous value and the loop can add a label twice.
			 */
			public double mindist = 100000000;
			public List<RenderedLabel> remainingItems = new ArrayList<>();
		};
		Temp temp = new Temp();
		
		// start with the closest pair of labels
		lg.labelSet.forEach(startCandidate -> lg.labelSet.forEach(endCandidate -> 
		{
			if (endCandidate != startCandidate)
			{
				double d = Math.hypot(
						endCandidate.getViewportPoint().getX() - startCandidate.getViewportPoint().getX(),
								endCandidate.getViewportPoint().getY() - startCandidate.getViewportPoint().getY());
				if (d < temp.mindist)
				{
					temp.mindist = d;
					temp.rl1 = startCandidate;
					temp.rl2 = endCandidate;
				}
			}
		}));
		labels.add(temp.rl1);
		labels.add(temp.rl2);
		lg.labelSet.forEach(rl -> 
		{
			if ((rl != temp.rl1) && (rl != temp.rl2))
				temp.remainingItems.add(rl);
		});

		// expand the poly line from either end until all points are exhausted
		while (temp.remainingItems.size() > 0)
		{
			temp.mindist = 100000000;
			
			temp.remainingItems.forEach(rl ->
			{
				double dist = Math.hypot(temp.rl1.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl1.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl1;
					temp.rl4 = rl;
				}
				dist = Math.hypot(temp.rl2.getViewportPoint().getX() - rl.getViewportPoint().getX(),
						temp.rl2.getViewportPoint().getY() - rl.getViewportPoint().getY());
				if (dist < temp.mindist)
				{
					temp.mindist = dist;
					temp.rl3 = temp.rl2;
					temp.rl4 = rl;
				}

			});
			// rl3 is tested against rl1 first; when both ends are the same label object, the new
			// label goes at the front.
			if (temp.rl3 == temp.rl1)
			{
				labels.add(0, temp.rl4);
				temp.rl1 = temp.rl4;
			}
			else if (temp.rl3 == temp.rl2)
			{
				labels.add(temp.rl4);
				temp.rl2 = temp.rl4;
			}
			temp.remainingItems.remove(temp.rl4);
		}
		return labels;
	}
	
	List<Rectangle> qtCleanList = new ArrayList<Rectangle>();
	List<Rectangle> qtCheckList = new ArrayList<Rectangle>();

	private static final int SMALLEST_WIDTH_TO_SPLIT = 120;
	public static final int MIN_FREE_SIZE_TO_ADD = 30;

	/**
	 * Splits the viewport into quadrants and keeps splitting any that hold a label's bounds or
	 * anchor, or another label's anchor. Conflict-free quadrants go to qtCleanList. Both lists are
	 * fields and are not cleared here.
	 */
	private void quadTreeBreakdown(List<RenderedLabel> otherLabels)
	{
		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		// Positions are in viewport coordinates, so the origin is reset to 0,0.
		viewport.x = 0;
		viewport.y = 0;

		splitRectangle(viewport);
		while (checkRectangle(otherLabels))
		{
		}
	}

	private void splitRectangle(Rectangle rect)
	{
		double w = rect.getWidth() / 2;
		double h = rect.getHeight() / 2;
		
		// Quadrants narrower than 120 pixels are dropped rather than split. A 1000-pixel viewport
		// gives 500, then 250, then 125 wide quadrants, and 125 is split no further, so the loop
		// ends.
		if (w < SMALLEST_WIDTH_TO_SPLIT)
			return;

		qtCheckList.add(new Rectangle((int)rect.getX(), (int)rect.getY(), (int)w, (int)h));
		qtCheckList.add(new Rectangle((int)(rect.getX() + w), (int)rect.getY(), (int)w, (int)h));
		qtCheckList.add(new Rectangle((int)rect.getX(), (int)(rect.getY() + h), (int)w, (int)h));
		qtCheckList.add(new Rectangle((int)(rect.getX() + w), (int)(rect.getY() + h), (int)w, (int)h));
	}

	private boolean checkRectangle(List<RenderedLabel> otherLabels)
	{
		if (qtCheckList.size() < 1)
			return false; // stop the while

		Iterator<Rectangle> iter = qtCheckList.iterator();
		while (iter.hasNext())
		{
			Rectangle r = iter.next();
			// The rectangle is removed before it is checked; splitRectangle then appends its
			// children, and the iterator is restarted because the list changed.
			iter.remove();
			boolean foundConflict = false;
			for (RenderedLabel l : renderedLabels)
			{
				if (l.getBounds().intersects(r) || r.contains(l.getViewportPoint()))
				{
					foundConflict = true;
					splitRectangle(r);
					iter = qtCheckList.iterator();
					break;
				}
			}
			if ( ! foundConflict )
			{
				for ( RenderedLabel rl : otherLabels )
				{
					if ( r.contains(rl.getViewportPoint()) )
					{
						foundConflict = true;
						splitRectangle(r);
						iter = qtCheckList.iterator();
						break;
					}
				}
			}

				

			if (!foundConflict)
			{
				qtCleanList.add(r);
			}
		}
		// Always returns true after one pass. The caller's loop stops only once the check list is
		// empty.
		return true;
	}

	/**
	 * Adds the units that no road matched as labels, then regroups without the move-direction
	 * rule. Only unmatched units that share a group with at least one other label, and whose
	 * position is on screen, are moved into free space.
	 */
	private void placeRemainingUnits(List<PowerUnit> unplacedUnits)
	{
		for (PowerUnit u : unplacedUnits)
		{
			RenderedLabel rl = new RenderedLabel(u);
			rl.unmatchedUnit = true;
			SmartZoneMapDrawUtil.recalculateBounds(rl.getViewportPoint(), u.getSmartZoneMapComponent(), SmartZoneMapDrawUtil.findVisibleChild(u.getSmartZoneMapComponent()));
			renderedLabels.add(rl);
		}
		if (debug)
		{
			System.out.println("groups with unplaced labels");
			System.out.flush();
		}
		makeLabelGroups(false);
		Rectangle viewport = mapKit.getMainMap().getViewportBounds();
		viewport.x = 0;
		viewport.y = 0;
		for (LabelGroup lg : labelGroups)
		{
			if (lg.labelSet.size() < 2)
				continue;
			for (RenderedLabel rl : lg.labelSet)
			{
				if ( !rl.unmatchedUnit )
					continue;
				// Visibility is tested by projecting the geographic position, not the cached
				// viewport point.
				Point2D vp = SmartZoneMapDrawUtil.geoToViewport(rl.getGeoPosition(), mapKit.getMainMap());
				if (!viewport.contains(vp))
					continue;
				
				Rectangle r = findClosestFreeSpace(rl.getViewportPoint(), rl.getBounds());
				if (r != null)
					moveToFreeSpace(rl.getViewportPoint(), rl, r);
			}
		}
	}

	// Only adds free rectangles that are at least the minimum size in both dimensions.
	private void addToCleanList(double x, double y, double w, double h)
	{
		// Anything under 30 pixels in either dimension is discarded, for example a 200x29 strip.
		if ((w < MIN_FREE_SIZE_TO_ADD) || (h < MIN_FREE_SIZE_TO_ADD))
			return;
		qtCleanList.add(new Rectangle((int)x, (int)y, (int)w, (int)h));
	}

}
