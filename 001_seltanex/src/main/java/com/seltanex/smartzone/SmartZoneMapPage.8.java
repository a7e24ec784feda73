package com.seltanex.smartzone;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.info.Log;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import javax.swing.JPanel;

import org.jxmapviewer.JXMapKit;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{

	/**
	 * Orders spans by min, then max, so the first element of a set has the lowest start and the
	 * last the highest start.
	 */
	private class Extent implements Comparable<Extent>
	{
		double min, max;

		public Extent( double min, double max )
		{
			this.min = min;
			this.max = max;
		}
		
		public double getMin()
		{
			return min;
		}
		
		public double getMax()
		{
			return max;
		}

		@Override
		public int compareTo( Extent o )
		{
			if( this.min < o.min )
				return -1;
			else if( this.min == o.min )
			{
				if( this.max < o.max )
					return -1;
				else if( this.max > o.max )
					return 1;
				else
					return 0;
			}
			else
			{
				return 1;
			}
		}

	}
	
	private static boolean debug = false;

	private Set<PowerUnit> visibleUnits = new HashSet<>();

	public JXMapKit mapKit;

	private List<RenderedLabel> renderedLabels = new ArrayList<>();
	private List<LabelGroup> labelGroups = new ArrayList<>();

	private AdjustmentInfo adjustmentInfo = new AdjustmentInfo();

	static int SLIDE_GAP;
	static int MOVE_GAP;
	public static int MOVE_X_POS;
	public static int MOVE_X_NEG;
	public static int MOVE_Y_POS;
	public static int MOVE_Y_NEG;

	List<Rectangle> qtCleanList = new ArrayList<>();
	List<Rectangle> qtCheckList = new ArrayList<>();
	
	
	/**
	 * Units that already have a rendered label are skipped; the others get fresh labels, quad-tree
	 * subdivision, and then final placement.
	 */
	private void placeUnitsWithNoStreetMatch()
	{
		if( debug )
			Log.info( "SmartZoneMapPage", "placing units without street match" );

		List<PowerUnit> unplacedUnits = new ArrayList<>();

		for( PowerUnit unit : visibleUnits )
		{
			boolean found = false;
			for( RenderedLabel rl : renderedLabels )
			{
				if( rl.unit == unit )
				{
					found = true;
					break;
				}
			}

			if( !found )
			{
				if( debug )
					Log.info( "SmartZoneMapPage", "checking unplaced unit " + unit.getUnitName() );
				unplacedUnits.add( unit );
			}
		}

		// Both quad-tree lists are cleared so that results from an earlier pass cannot leak into
		// this breakdown.
		qtCheckList.clear();
		qtCleanList.clear();
		
		List<RenderedLabel> unplacedUnitRl = new ArrayList<>();
		
		unplacedUnits.forEach( unplacedUnit -> unplacedUnitRl.add( new RenderedLabel( unplacedUnit ) ) );
		quadTreeBreakdown( unplacedUnitRl );

		placeRemainingUnits( unplacedUnits );
	}

	
	private boolean performOnePositionAdjustment()
	{
		if( debug )
			Log.info( "SmartZoneMapPage", "Adjust positions" );

		// The first call builds the label groups once; later calls resume from the state held in
		// adjustmentInfo, so this method is meant to be called repeatedly until it returns false.
		if( adjustmentInfo.remainingLabelGroups == null )
		{
			adjustmentInfo.remainingLabelGroups = new ArrayList<>();
			makeLabelGroupsForClustersAndDetermineMoveDirection();
			adjustmentInfo.remainingLabelGroups.addAll(labelGroups);
			adjustmentInfo.currentLabelGroup = null;
		}

		if( adjustmentInfo.currentLabelGroup == null )
		{
			if( adjustmentInfo.remainingLabelGroups.size() < 1 )
			{
				if( debug )
					Log.info( "SmartZoneMapPage", "done placing street map matches" );

				mapKit.getMainMap().repaint();

				return false;
			}

			adjustmentInfo.currentLabelGroup = adjustmentInfo.remainingLabelGroups.get( 0 );

			adjustmentInfo.labelsAsSpanningPolyline = orderLabelsAsPolyline( adjustmentInfo.currentLabelGroup );
			// A group with no polyline cannot be adjusted; it is dropped and true is returned so
			// the caller keeps iterating.
			if( adjustmentInfo.labelsAsSpanningPolyline.size() <= 0 )
			{
				adjustmentInfo.remainingLabelGroups.remove( adjustmentInfo.currentLabelGroup );
				adjustmentInfo.currentLabelGroup = null;
				return true;
			}

			adjustmentInfo.moveDir = adjustmentInfo.labelsAsSpanningPolyline.get( 0 ).moveDir;


			// The slide axis is perpendicular to the move axis; slideDir is 1 when the polyline's
			// last label lies before its first on that axis, otherwise -1.
			if(  adjustmentInfo.moveDir == MOVE_Y_NEG ||  adjustmentInfo.moveDir == MOVE_Y_POS )
			{
				adjustmentInfo.slideDir = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 )
						.getViewportPoint().getX() < adjustmentInfo.labelsAsSpanningPolyline.get( 0 ).getViewportPoint().getX() ? 1 : -1;
			}
			else
			{
				adjustmentInfo.slideDir = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 )
						.getViewportPoint().getY() < adjustmentInfo.labelsAsSpanningPolyline.get( 0 ).getViewportPoint().getY() ? 1 : -1;
			}

			adjustmentInfo.polylineIndex = 0;
			adjustmentInfo.polylineDirection = 0;
			adjustmentInfo.polylineLowIndex = 0;
			adjustmentInfo.polylineHighIndex = adjustmentInfo.labelsAsSpanningPolyline.size() - 1;

			// polylineDirection was just reset to 0, so this check always runs; it reverses the
			// walk when the polyline runs steeply against the move direction, i.e. the cross-axis
			// to major-axis ratio exceeds 0.35.
			if(adjustmentInfo.polylineDirection == 0)
			{
				//check to see if first to last polyline has a lot of deviation across
				//it's major axis.
				RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get( 0 );
				RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 );

				double dx = last.getViewportPoint().getX() - first.getViewportPoint().getX();
				double dy = last.getViewportPoint().getY() - first.getViewportPoint().getY();


				if( adjustmentInfo.moveDir == MOVE_X_POS )
				{
					if( dy != 0 )
					{
						if( ( Math.abs( dx ) / Math.abs( dy ) ) > 0.35 )
						{
							if( dx < 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}
				else if( adjustmentInfo.moveDir == MOVE_X_NEG )
				{
					if( dy != 0 )
					{
						if( ( Math.abs( dx ) / Math.abs( dy ) ) > 0.35 )
						{
							if( dx > 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}
				else if( adjustmentInfo.moveDir == MOVE_Y_POS )
				{
					if( dx != 0 )
					{
						if( ( Math.abs( dy ) / Math.abs( dx ) ) > 0.35 )
						{
							if( dy < 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}
				else if( adjustmentInfo.moveDir == MOVE_Y_NEG )
				{
					if( dx != 0 )
					{
						if( ( Math.abs( dy ) / Math.abs( dx ) ) > 0.35 )
						{
							if( dy > 0 )
							{
								adjustmentInfo.polylineDirection = -1;
							}
						}
					}

				}

			}


			if(adjustmentInfo.moveDir != MOVE_Y_POS &&  adjustmentInfo.moveDir != MOVE_Y_NEG)
			{
				int closeTop = closestTopObstruction( adjustmentInfo.currentLabelGroup, labelGroups );
				int closeBottom = closestBottomObstruction( adjustmentInfo.currentLabelGroup, labelGroups );

				// Obstructions 600 pixels or more away are treated as absent, so two distant ones
				// compare equal and leave wantDir at 0.
				if(closeTop >= 600)
					closeTop = Short.MAX_VALUE;

				if(closeBottom >= 600)
					closeBottom = Short.MAX_VALUE;


				RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get( 0 );
				RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 );

				double dy =  last.getViewportPoint().getY() - first.getViewportPoint().getY();

				int wantDir = 0;

				if( closeTop < closeBottom )
				{
					wantDir = -1;
				}

				if( closeBottom < closeTop )
				{
					wantDir = 1;
				}

				// With no preferred side and more than two labels, both ends are worked
				// alternately instead of one end first.
				if(wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2 && adjustmentInfo.polylineDirection == 0 )
				{
					adjustmentInfo.meetInTheMiddle = true;
					adjustmentInfo.polylineDirection = 1;
				}

				if( wantDir != 0 )
				{
					// The walk goes the same way as the polyline's own direction when that matches
					// the side with less room, so the end nearest the closer obstruction is
					// handled first.
					adjustmentInfo.polylineDirection = ( wantDir == Math.signum( dy ) ) ? 1 : -1;
				}
			}
			else
			{


				int closeLeft = closestLeftObstruction( adjustmentInfo.currentLabelGroup, labelGroups );
				int closeRight = closestRightObstruction( adjustmentInfo.currentLabelGroup, labelGroups );

				if(closeLeft >= 600)
					closeLeft = Short.MAX_VALUE;

				if(closeRight >= 600)
					closeRight = Short.MAX_VALUE;


				RenderedLabel first = adjustmentInfo.labelsAsSpanningPolyline.get( 0 );
				RenderedLabel last = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.labelsAsSpanningPolyline.size() - 1 );

				double dx = last.getViewportPoint().getX() - first.getViewportPoint().getX();

				int wantDir = 0;

				if( closeLeft < closeRight )
				{
					wantDir = -1;
				}

				if( closeRight < closeLeft )
				{
					wantDir = 1;
				}

				if(wantDir == 0 && adjustmentInfo.labelsAsSpanningPolyline.size() > 2  && adjustmentInfo.polylineDirection == 0 )
				{
					adjustmentInfo.meetInTheMiddle = true;
					adjustmentInfo.polylineDirection = 1;
				}

				if( wantDir != 0 )
				{
					adjustmentInfo.polylineDirection = ( wantDir == Math.signum( dx ) ) ? 1 : -1;
				}

			}
			
			// Any case still undecided, such as two labels with equal room, defaults to walking
			// forward.
			if(adjustmentInfo.polylineDirection == 0) //failsafe coin toss
			{
				adjustmentInfo.polylineDirection = 1;
			}

		}

		// label ortho movement that points toward closest leading space
		if( adjustmentInfo.polylineDirection > 0 )
			adjustmentInfo.polylineIndex = adjustmentInfo.polylineLowIndex + 1;
		else
			adjustmentInfo.polylineIndex = adjustmentInfo.polylineHighIndex - 1;


		// Once the index passes the other end the whole group is finished and dropped, and the
		// next call starts a new group.
		if( adjustmentInfo.polylineDirection > 0 && adjustmentInfo.polylineIndex > adjustmentInfo.polylineHighIndex
				|| adjustmentInfo.polylineDirection < 0 && adjustmentInfo.polylineIndex < adjustmentInfo.polylineLowIndex )
		{
			adjustmentInfo.remainingLabelGroups.remove( adjustmentInfo.currentLabelGroup );
			adjustmentInfo.currentLabelGroup = null;
			return true;
		}

		RenderedLabel myLabel = adjustmentInfo.labelsAsSpanningPolyline.get( adjustmentInfo.polylineIndex );

		NavigableSet<Extent> obstructions;
		if( adjustmentInfo.moveDir == MOVE_Y_NEG || adjustmentInfo.moveDir == MOVE_Y_POS )
		{
			obstructions = findVerticalObstructions( adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline );
		}
		else
		{
			obstructions = findHorizontalObstructions( adjustmentInfo.polylineIndex, adjustmentInfo.polylineDirection, adjustmentInfo.labelsAsSpanningPolyline );
		}

		if( debug )
			System.out.println( "obstructing extents=" + obstructions.size() );

		if( obstructions.size() > 0 )
		{


			if( adjustmentInfo.moveDir == MOVE_Y_NEG || adjustmentInfo.moveDir == MOVE_Y_POS )
			{


				double arrowx = myLabel.mapComponent.getArrowPosition().getX();
				double arrowy = myLabel.mapComponent.getArrowPosition().getY();

				double move_y;
				if( adjustmentInfo.moveDir == MOVE_Y_POS )
				{
					// For a positive move the label's top edge goes to the far side of the
					// highest-ending obstruction plus MOVE_GAP; e.g. e.max 120, MOVE_GAP 4,
					// bounds.y 100 gives move_y 24.
					Extent e = obstructions.descendingIterator().next();
					move_y = e.max + MOVE_GAP - myLabel.getBounds().getY();
				}
				else
				{
					Extent e = obstructions.iterator().next();
					// For a negative move the label's bottom edge lands MOVE_GAP before the
					// lowest-starting obstruction; e.g. e.min 200, gap 4, height 30, y 180 gives
					// move_y -14.
					move_y = e.min - MOVE_GAP - myLabel.getBounds().getHeight() - myLabel.getBounds().getY();
				}

				// The arrow position moves opposite to the intended shift, so the same move_y is
				// subtracted here and then added to the cached bounds below.
				myLabel.mapComponent.setArrowPosition( (int) arrowx, (int) ( arrowy - move_y ) );
				SmartZoneMapDrawUtil.recalculateBounds( myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent );
				Rectangle bounds = myLabel.getBounds();
				// The bounds are shifted by hand after recalculateBounds, so later overlap tests
				// in this pass see the moved label.
				bounds.y += move_y;

				int start;
				int end;
				int increment;
				
				if( adjustmentInfo.polylineDirection > 0 )
				{
					start = adjustmentInfo.polylineIndex - 1;
					end = -1;
					increment = -1;
				}
				else
				{
					start = adjustmentInfo.polylineIndex + 1;
					end = adjustmentInfo.labelsAsSpanningPolyline.size();
					increment = 1;
				}

				int slideDir = adjustmentInfo.polylineDirection > 0 ? adjustmentInfo.slideDir : -adjustmentInfo.slideDir;
				
				// Walks back toward the labels already handled, sliding each one that now sits too
				// close to the moved label; myLabel then becomes that neighbour, so the slide
				// cascades along the chain.
				for( int i = start; i != end; i += increment )
				{
					RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get( i );

					if( slideDir < 0 )
					{
						// A neighbour counts as too close when its far edge plus SLIDE_GAP reaches
						// the centre line of the label it follows.
						if( rl.getBounds().getX() + rl.getBounds().getWidth() + SLIDE_GAP >= myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 )
						{
							double move_x = myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 - SLIDE_GAP - rl.getBounds().getWidth()
									- rl.getBounds().getX();
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) ( arrowx - move_x ), (int) arrowy );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.x += move_x;
						

							myLabel = rl;
						}

					}
					else if( slideDir > 0 )
					{
						if( rl.getBounds().getX() - SLIDE_GAP <= myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 )
						{
							double move_x = rl.getBounds().getX() - SLIDE_GAP - ( myLabel.getBounds().getX() + myLabel.getBounds().getWidth() / 2.0 );
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) ( arrowx + move_x ), (int) arrowy );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.x -= move_x;						
							myLabel = rl;
						}
					}
				}
			}

			else
			{

				double arrowx = myLabel.mapComponent.getArrowPosition().getX();
				double arrowy = myLabel.mapComponent.getArrowPosition().getY();

				double move_x;
				if( adjustmentInfo.moveDir == MOVE_X_POS )
				{
					Extent e = obstructions.descendingIterator().next();
					move_x = e.max + MOVE_GAP - myLabel.getBounds().getX();
				}
				else
				{
					Extent e = obstructions.iterator().next();
					move_x = e.min - MOVE_GAP - myLabel.getBounds().getWidth() - myLabel.getBounds().getX();
				}

				myLabel.mapComponent.setArrowPosition( (int) ( arrowx - move_x ), (int) arrowy );
				SmartZoneMapDrawUtil.recalculateBounds( myLabel.getViewportPoint(), myLabel.mapComponent, myLabel.contentComponent );

				Rectangle bounds = myLabel.getBounds();
				bounds.x += move_x;

				int start;
				int end;
				int increment;
				
				if( adjustmentInfo.polylineDirection > 0 )
				{
					start = adjustmentInfo.polylineIndex - 1;
					end = -1;
					increment = -1;
				}
				else
				{
					start = adjustmentInfo.polylineIndex + 1;
					end = adjustmentInfo.labelsAsSpanningPolyline.size();
					increment = 1;
				}

				int slideDir = adjustmentInfo.polylineDirection > 0 ? adjustmentInfo.slideDir : -adjustmentInfo.slideDir;
				
				for( int i = start; i != end; i += increment )
				{
					RenderedLabel rl = adjustmentInfo.labelsAsSpanningPolyline.get( i );

					if( slideDir < 0 )
					{
						if( rl.getBounds().getY() + rl.getBounds().getHeight() + SLIDE_GAP >= myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 )
						{
							double move_y = myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 - SLIDE_GAP - rl.getBounds().getHeight()
									- rl.getBounds().getY();
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) arrowx, (int) ( arrowy - move_y ) );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.y += move_y;

							myLabel = rl;
						}

					}
					else if( slideDir > 0 )
					{
						if( rl.getBounds().getY() - SLIDE_GAP <= myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 )
						{
							double move_y = -( rl.getBounds().getY() - SLIDE_GAP - ( myLabel.getBounds().getY() + myLabel.getBounds().getHeight() / 2.0 ) );
							arrowx = rl.mapComponent.getArrowPosition().getX();
							arrowy = rl.mapComponent.getArrowPosition().getY();
							rl.mapComponent.setArrowPosition( (int) arrowx, (int) ( arrowy - move_y ) );
							SmartZoneMapDrawUtil.recalculateBounds( rl.getViewportPoint(), rl.mapComponent, rl.contentComponent );
							Rectangle bounds1 = rl.getBounds();
							bounds1.y -= move_y;

							myLabel = rl;
						}
					}
				}
			}

		}

		// Narrowing the range from the side just handled is what makes the group walk terminate.
		if( adjustmentInfo.polylineDirection > 0 )
			adjustmentInfo.polylineLowIndex++;
		else
			adjustmentInfo.polylineHighIndex--;

		// In meet-in-the-middle mode the direction flips after every label, so the two ends
		// alternate and the walk closes toward the centre.
		if(adjustmentInfo.meetInTheMiddle)
		{
			adjustmentInfo.polylineDirection = -adjustmentInfo.polylineDirection;
		}
		
		return true;
	}

	/**
	 * Returns the gap to the nearest other group that overlaps this one vertically and starts at
	 * or right of its left edge; Short.MAX_VALUE when there is none. The gap can be negative when
	 * groups overlap.
	 */
	Integer closestRightObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
		int min_x = lg.spanningRectangle.x;
		int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.y > max_y )
				continue;

			if( compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y )
				continue;

			if( compGroup.spanningRectangle.x < min_x )
			{
				continue;
			}

			if( compGroup.spanningRectangle.x - max_x < result )
			{
				result = (int) ( compGroup.spanningRectangle.x - max_x );
			}

		}

		return result;
	}

	/**
	 * Mirror of closestRightObstruction for groups starting at or left of this group's left edge,
	 * measured from their right edge.
	 */
	Integer closestLeftObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
		int min_x = lg.spanningRectangle.x;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.y > max_y )
				continue;

			if( compGroup.spanningRectangle.y + compGroup.spanningRectangle.height < min_y )
				continue;

			if( compGroup.spanningRectangle.x > min_x )
				continue;

			if( min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width < result )
			{
				result = (int) ( min_x - compGroup.spanningRectangle.x - compGroup.spanningRectangle.width );
			}

		}

		return result;
	}

	/**
	 * Gap downward to the nearest horizontally overlapping group whose top is at or below this
	 * group's top; Short.MAX_VALUE when none.
	 */
	Integer closestBottomObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int max_y = lg.spanningRectangle.y + lg.spanningRectangle.height;
		int min_x = lg.spanningRectangle.x;
		int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.x > max_x )
				continue;

			if( compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x )
				continue;

			if( compGroup.spanningRectangle.y < min_y )
				continue;

			if( compGroup.spanningRectangle.y - max_y < result )
			{
				result = (int) ( compGroup.spanningRectangle.y - max_y );
			}

		}

		return result;
	}

	/**
	 * Gap upward to the nearest horizontally overlapping group whose top is at or above this
	 * group's top; Short.MAX_VALUE when none.
	 */
	Integer closestTopObstruction( LabelGroup lg, List<LabelGroup> allGroups )
	{
		int result = Short.MAX_VALUE;

		int min_y = lg.spanningRectangle.y;
		int min_x = lg.spanningRectangle.x;
		int max_x = lg.spanningRectangle.x + lg.spanningRectangle.width;

		for( LabelGroup compGroup : allGroups )
		{
			if( compGroup == lg )
				continue;
			if( compGroup.spanningRectangle.x > max_x )
				continue;

			if( compGroup.spanningRectangle.x + compGroup.spanningRectangle.width < min_x )
				continue;

			if( compGroup.spanningRectangle.y > min_y )
			{
				continue;
			}

			if( min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height < result )
			{
				result = (int) ( min_y - compGroup.spanningRectangle.y - compGroup.spanningRectangle.height );
			}
		}
		return result;
	}

}
