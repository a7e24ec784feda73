/*
 * Static helpers that lay out and paint a map callout (a rounded box with a triangular pointer),
 * place that callout on the map, and do small geometry and position checks. calculatePreferredSize
 * grows the callout so it can hold the arrow tip. paintComponent pads the content by the same
 * rule, draws the shape and returns where the tip ended up. recalculateBounds moves the map
 * component so that its offset lands on a point such as one from geoToViewport.
 * findObstructionWedge sorts a point into the nine zones around a rectangle and turns corner
 * directions from angleToPoint into angle ranges, while the remaining methods reject unusable
 * coordinates and compare positions of three types within a fixed degree tolerance.
 */
package com.seltanex.smartzone;

import com.seltanex.commandcenter.MapComponentInterface;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.solarnet.messages.DtoGeoPosition;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.GpsPosition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * Drawing and geometry helpers shared by the SmartZone map components.
 */
public class SmartZoneMapDrawUtil {

    /**
     * Arrow coordinates are relative to the content's top-left corner. A negative coordinate adds
     * that many pixels before the content, and one beyond the content's size stretches the total
     * to reach it; anything in between leaves the size alone. For content 100x50 and an arrow at
     * (-20, 70) the result is 120x70.
     */
    public static Dimension calculatePreferredSize(JComponent contentComponent, int xArrow, int yArrow) {
        Dimension contentSize = contentComponent.getPreferredSize();

        int totwidth = contentSize.width;
        int totheight = contentSize.height;
        
        if(xArrow < 0) totwidth -= xArrow;
        else if(xArrow > contentSize.width) totwidth = xArrow;
        
        if(yArrow < 0) totheight -= yArrow;
        else if(yArrow > contentSize.height) totheight = yArrow;
        
        
        return new Dimension(totwidth, totheight);
    }

    
    /**
     * Draws the callout into g and returns the arrow tip in this component's coordinates, which
     * callers store as the position offset. mapComponent is not read. The box and the padding both
     * come from the content's preferred size, so that size must already be known.
     */
    public static Point paintComponent(Graphics2D g, JComponent mapComponent, JComponent contentComponent, boolean pinMode, boolean selected, int xArrow, int yArrow, Color statusColor) {
        
        Rectangle contentCurrentBounds = contentComponent.getBounds();
        Dimension contentSize = contentComponent.getPreferredSize();
        
        // Determine how much content padding the arrow will require, if any.
        
        int padleft = 0;
        int padtop = 0;
        int effectivex0 = xArrow;
        int effectivey0 = yArrow;
        
        // A negative arrow coordinate shifts the content right or down by that amount and moves
        // the tip to 0 on that axis, matching the extra space that calculatePreferredSize
        // reserves.
        if(xArrow < 0) {
            padleft = -xArrow;
            effectivex0 = 0;
        }
        if(yArrow < 0) {
            padtop = -yArrow;
            effectivey0 = 0;
        }
        
        // Bounds are reset only when they differ, so an ordinary repaint does not trigger
        // revalidate and another layout pass.
        if(contentCurrentBounds.x != padleft ||
           contentCurrentBounds.y != padtop ||
           contentCurrentBounds.width != contentSize.width ||
           contentCurrentBounds.height != contentSize.height)
        {
            contentComponent.setBounds(padleft, padtop, contentSize.width, contentSize.height);
            contentComponent.revalidate();
        }
        
        
        // The pointer's base sits on the content's centre rather than on the box edge; after the
        // union below, only the part of the triangle outside the box shows as a pointer.
        int xc = padleft + contentSize.width / 2;
        int yc = padtop + contentSize.height / 2;
        
        double dx = effectivex0 - xc;
        double dy = effectivey0 - yc;
        double dist = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
        
        // Compute the other two corners of the arrow's triangular base.
        // These are perpendicular offsets from the box's center.
        
        double perpOffset = 16;
        // (dy, -dx)/dist has length 1, so the base corners lie 16 px either side of the centre,
        // giving a 32 px wide base. For a tip straight above the centre (dx 0, dy -50) the corners
        // are (xc-16, yc) and (xc+16, yc).
        double x1 = xc + perpOffset * dy / dist;
        double y1 = yc - perpOffset * dx / dist;
        double x2 = xc - perpOffset * dy / dist;
        double y2 = yc + perpOffset * dx / dist;

        // Width and height are one less than the content so the stroked right and bottom edges
        // fall on pixels inside the component; 15 is the corner arc size.
        RoundRectangle2D.Double rect = new RoundRectangle2D.Double(padleft, padtop, contentSize.width - 1, contentSize.height - 1, 15, 15);
        Area area = new Area(rect);

        Polygon arrow = new Polygon();
        arrow.addPoint(effectivex0, effectivey0);
        arrow.addPoint((int) x1, (int) y1);
        arrow.addPoint((int) x2, (int) y2);

        // Merging the triangle into the box gives one outline, so a single fill and a single draw
        // cover box and pointer with no line across the pointer's base.
        Area arrowArea = new Area(arrow);
        arrowArea.subtract(area);
        area.add(arrowArea);
        

        // In pin mode an unselected callout is filled with the status colour darkened to two
        // thirds per channel at alpha 192; Color.GREEN (0,255,0) becomes (0,170,0,192). Without a
        // status colour, or outside pin mode, the fixed PowerUnit backgrounds are used.
        if(pinMode) {
            g.setColor(selected ? PowerUnit.SELECTED_BACKGROUND : (statusColor != null ?  new Color(2*statusColor.getRed()/3, 2*statusColor.getGreen()/3, 2*statusColor.getBlue()/3, 192) : PowerUnit.UNSELECTED_BACKGROUND));
        }
        else {
            g.setColor(selected ? PowerUnit.SELECTED_BACKGROUND : PowerUnit.UNSELECTED_BACKGROUND);
        }
        g.fill(area);
        g.setColor(selected ? PowerUnit.SELECTED_COLOR : (statusColor != null ? statusColor : PowerUnit.UNSELECTED_COLOR));
        g.setColor(selected ? PowerUnit.SELECTED_COLOR : PowerUnit.UNSELECTED_COLOR );
        g.draw(area);
        
        // The tip after clamping: 0 on any axis where the arrow was negative, otherwise the raw
        // arrow coordinate.
        return new Point(effectivex0, effectivey0);
    }
    
    
    /**
     * Moves the map component so that its anchor falls on geoPoint, which must be in the same
     * coordinates as the component's bounds, and keeps its current width and height. The content
     * is placed at the padding the arrow needs, by the same rule paintComponent applies.
     */
    public static void recalculateBounds(Point2D geoPoint, MapComponentInterface comp, Component contentComponent) {
        Component mapComponent = comp.asJComponent();
        Rectangle currentContainerBounds = mapComponent.getBounds();
        contentComponent.getBounds();
        Dimension contentSize = contentComponent.getPreferredSize();
        Point arrowPosition = comp.getArrowPosition();
        int geoToComponentOffsetX;
        int geoToComponentOffsetY;
        
        // If no arrow position exists yet, place the component centered a little
        // above the geoposition.
        
        int padleft = 0, padtop = 0;

        // Without an arrow, the anchor is the content's bottom centre plus 20 px, so a 100x50
        // content at geo point (gx, gy) spans x from gx-50 to gx+50 and y from gy-70 to gy-20. No
        // position offset is stored in this case.
        if(arrowPosition == null) {
            geoToComponentOffsetX = contentSize.width / 2;
            geoToComponentOffsetY = contentSize.height + 20;
            
        }
        else {
            // The clamped arrow tip becomes the anchor and is also stored as the position offset.
            geoToComponentOffsetX = arrowPosition.x;
            geoToComponentOffsetY = arrowPosition.y;
            
            if(geoToComponentOffsetX < 0) {
                padleft = -geoToComponentOffsetX;
                geoToComponentOffsetX = 0;
            }
            if(geoToComponentOffsetY < 0) {
                padtop = -geoToComponentOffsetY;
                geoToComponentOffsetY = 0;
            }
            
            comp.setPositionOffset(geoToComponentOffsetX, geoToComponentOffsetY);
        }
        
        contentComponent.setBounds(padleft, padtop, contentSize.width, contentSize.height);
        mapComponent.setBounds((int) geoPoint.getX() - geoToComponentOffsetX, (int) geoPoint.getY() - geoToComponentOffsetY, currentContainerBounds.width, currentContainerBounds.height);
    }


    /**
     * Returns the first visible child in child order, or null when comp is null or no child is
     * visible.
     */
    public static Component findVisibleChild(JComponent comp) {
        if(comp == null) return null;
        
        for(int i = 0; i < comp.getComponentCount(); i++) {
            Component child = comp.getComponent(i);
            
            if(child.isVisible()) return child;
        }
        
        return null;
    }

    
    /**
     * Null gives false; otherwise the coordinate check decides.
     */
    public static boolean positionIsDisplayable(GpsPosition gps) {
        if(gps != null && SmartZoneMapDrawUtil.positionIsDisplayable(gps.lat, gps.lon)) 
            return true;
        return false;
    }

    
    public static boolean positionIsDisplayable(GeoPosition pos) {
        if(pos != null && SmartZoneMapDrawUtil.positionIsDisplayable(pos.getLatitude(), pos.getLongitude())) 
            return true;
        return false;
    }

    
    /**
     * Rejects a coordinate below -400 on either axis and any point within 0.001 degrees of (0,0)
     * on both axes; every other value, however large, passes.
     */
    public static boolean positionIsDisplayable(double lat, double lon) {
        if(lat < -400 || lon < -400) return false;
        if(-0.001 < lat && lat < 0.001 &&
           -0.001 < lon && lon < 0.001)             // Both coordinates are near zero.
            return false;

        return true;
    }

    
    /**
     * Identify which of the nine zones in and around the rectangle the point x/y
     * falls in.  The zones are numbered thusly:
     * <pre>
     * +-+-+-+
     * |0|1|2|
     * +-+-+-+
     * |3|4|5|
     * +-+-+-+
     * |6|7|8|
     * +-+-+-+
     * </pre>
     * Zone 4 is the rectangle itself.
     */
    public static int findRegionAroundRectangle(double x, double y, Rectangle rect) {
        // Comparisons are strict, so a point exactly on an edge or corner falls in the middle
        // column or row, and the rectangle's own edges belong to zone 4. The value -1 is only a
        // starting value, because every branch assigns 0 to 8.
        int region = -1;
        double xmin = rect.getX();
        double xmax = xmin + rect.getWidth();
        double ymin = rect.getY();
        double ymax = ymin + rect.getHeight();

        if (x < xmin) {
            if (y < ymin) {
                region = 0;
            }
            else if (y > ymax) {
                region = 6;
            }
            else {
                region = 3;
            }
        }
        else if (x > xmax) {
            if (y < ymin) {
                region = 2;
            }
            else if (y > ymax) {
                region = 8;
            }
            else {
                region = 5;
            }
        }
        else {
            if (y < ymin) {
                region = 1;
            }
            else if (y > ymax) {
                region = 7;
            }
            else {
                region = 4;
            }
        }

        return region;
    }


    /**
     * Find the range of angles, seen from the point x/y, that the rectangle covers.
     * The zones around the rectangle are numbered as in findRegionAroundRectangle.
     * Returns a start/end angle pair, or two pairs for zone 3 where the range wraps
     * around zero, or null if the point is inside the rectangle.
     */
    public static double[] findObstructionWedge(double x, double y, Rectangle rect) {
        // The zone is found with the same tests as findRegionAroundRectangle.
        int region = -1;
        double xmin = rect.getX();
        double xmax = xmin + rect.getWidth();
        double ymin = rect.getY();
        double ymax = ymin + rect.getHeight();

        if (x < xmin) {
            if (y < ymin) {
                region = 0;
            }
            else if (y > ymax) {
                region = 6;
            }
            else {
                region = 3;
            }
        }
        else if (x > xmax) {
            if (y < ymin) {
                region = 2;
            }
            else if (y > ymax) {
                region = 8;
            }
            else {
                region = 5;
            }
        }
        else {
            if (y < ymin) {
                region = 1;
            }
            else if (y > ymax) {
                region = 7;
            }
            else {
                region = 4;
            }
        }

        if (region == -1) {
            throw new RuntimeException();
        }
        else if (region == 4) {
            return null;
        }
        else {
            double ang1;
            double ang2;

            // Each pair runs from the corner seen at the smaller angle to the corner seen at the
            // larger one; these are the two corners that bound the rectangle's outline as seen
            // from that zone. For zone 0 they are the top-right and bottom-left corners.
            switch (region) {
                case 0:
                    ang1 = angleToPoint(xmax - x, ymin - y);
                    ang2 = angleToPoint(xmin - x, ymax - y);
                    break;
                case 1:
                    ang1 = angleToPoint(xmax - x, ymin - y);
                    ang2 = angleToPoint(xmin - x, ymin - y);
                    break;
                case 2:
                    ang1 = angleToPoint(xmax - x, ymax - y);
                    ang2 = angleToPoint(xmin - x, ymin - y);
                    break;
                // From the left side the top-left corner lies near 2*PI and the bottom-left near
                // 0, so the range crosses zero and is split in two. For point (0,5) and a rect
                // spanning x 10..20 and y 0..10, top-left gives about 5.82 and bottom-left about
                // 0.46, so {0, 0.46, 5.82, 2*PI} is returned.
                case 3: {
                        double ang11 = angleToPoint(xmin - x, ymin - y);
                        double ang21 = angleToPoint(xmin - x, ymax - y);
                        return new double[] { 0, ang21, ang11, Math.PI * 2 };
                    }
                // Seen from the right the range passes through PI. For point (30,5) and the same
                // rect, bottom-right gives about 2.68 and top-right about 3.61.
                case 5:
                    ang1 = angleToPoint(xmax - x, ymax - y);
                    ang2 = angleToPoint(xmax - x, ymin - y);
                    break;
                case 6:
                    ang1 = angleToPoint(xmin - x, ymin - y);
                    ang2 = angleToPoint(xmax - x, ymax - y);
                    break;
                case 7:
                    ang1 = angleToPoint(xmin - x, ymax - y);
                    ang2 = angleToPoint(xmax - x, ymax - y);
                    break;
                case 8:
                    ang1 = angleToPoint(xmin - x, ymax - y);
                    ang2 = angleToPoint(xmax - x, ymin - y);
                    break;
                default:
                    return null;
            }

            return new double[] { ang1, ang2 };
        }
    }

    
    /**
     * Compute the angle to the point x, y from the origin, such that 0 is to the
     * EAST and the angle increases towards positive y. The returned angle is never
     * negative.
     */
    public static double angleToPoint(double x, double y) {
        // Folding y to its absolute value puts the vector in the upper half, where its angle to
        // the x axis is 0..PI. A negative y is then mirrored to 2*PI minus that angle, so the
        // result lies in [0, 2*PI). For (0,-1), acos(0) = PI/2 is mirrored to 3*PI/2. With screen
        // y growing downward, the angle grows clockwise on screen.
        double ang = angleBetweenVectors(x, Math.abs(y), 1, 0);

        if (y < 0) {
            ang = 2 * Math.PI - ang;
        }

        return ang;
    }


    /**
     * Compute the angle between two vectors. The return value is always in the range
     * 0 to Math.PI.
     */
    public static double angleBetweenVectors(double x1, double y1, double x2, double y2) {
        // This is acos of the normalised dot product. A zero-length vector makes this 0/0, so the
        // result is NaN.
        double cos = (x1 * x2 + y1 * y2) / (Math.sqrt(x1 * x1 + y1 * y1) * Math.sqrt(x2 * x2 + y2 * y2));
        return Math.acos(cos);
    }


    public static GeoPosition toGeoPosition(DtoGeoPosition pos) {
        return (pos != null) ? new GeoPosition(pos.getLatitude(), pos.getLongitude()) : null;
    }


    /**
     * Converts to world pixels at the map's current zoom and subtracts the viewport origin, giving
     * coordinates relative to the visible part of the map. The result changes whenever the map
     * pans or zooms.
     */
    public static Point2D geoToViewport(GeoPosition geo, JXMapViewer map) {
        Point2D gp_pt = map.getTileFactory().geoToPixel(geo, map.getZoom());
        Rectangle viewport = map.getViewportBounds();
        return new Point2D.Double(gp_pt.getX() - viewport.x, gp_pt.getY() - viewport.y);
    }
    
    
    /**
     * Tolerance in degrees, applied separately to latitude and to longitude.
     */
    private static double AROUND_100_FEET = .00025;

    /**
     * Two nulls are equivalent; one null is not. Each argument must be a GeoPosition,
     * TSSPGeoPosition or PFIPGeoPosition, in any mix, and any other type throws
     * IllegalArgumentException.
     */
    public static boolean positionsAreEquivalent(Object position1, Object position2) {
        if(position1 == null && position2 == null)
            return true;
        if(position1 == null || position2 == null)
            return false;

        double lat1, lon1;
        double lat2, lon2;
        
        if(position1 instanceof GeoPosition) {
            lat1 = ((GeoPosition)position1).getLatitude();
            lon1 = ((GeoPosition)position1).getLongitude();
        }
        else if(position1 instanceof TrafficServiceSensorPayload.TSSPGeoPosition) {
            lat1 = ((TrafficServiceSensorPayload.TSSPGeoPosition)position1).getLatitude();
            lon1 = ((TrafficServiceSensorPayload.TSSPGeoPosition)position1).getLongitude();
        }
        else if(position1 instanceof PartnerFeedInstancePayload.PFIPGeoPosition) {
            lat1 = ((PartnerFeedInstancePayload.PFIPGeoPosition)position1).getLatitude();
            lon1 = ((PartnerFeedInstancePayload.PFIPGeoPosition)position1).getLongitude();
        }
        else {
            throw new IllegalArgumentException();
        }
        
        if(position2 instanceof GeoPosition) {
            lat2 = ((GeoPosition)position2).getLatitude();
            lon2 = ((GeoPosition)position2).getLongitude();
        }
        else if(position2 instanceof TrafficServiceSensorPayload.TSSPGeoPosition) {
            lat2 = ((TrafficServiceSensorPayload.TSSPGeoPosition)position2).getLatitude();
            lon2 = ((TrafficServiceSensorPayload.TSSPGeoPosition)position2).getLongitude();
        }
        else if(position2 instanceof PartnerFeedInstancePayload.PFIPGeoPosition) {
            lat2 = ((PartnerFeedInstancePayload.PFIPGeoPosition)position2).getLatitude();
            lon2 = ((PartnerFeedInstancePayload.PFIPGeoPosition)position2).getLongitude();
        }
        else {
            throw new IllegalArgumentException();
        }
        
        // The test is a box, not a distance, and differences equal to the tolerance still match.
        // Latitude off by 0.0002 and longitude by 0.0003 gives false, because 0.0003 exceeds
        // 0.00025.
        if(Math.abs(lat1 - lat2) <= AROUND_100_FEET && Math.abs(lon1 - lon2) <= AROUND_100_FEET) {
            return true;
        }
        
        return false;
    }


}
