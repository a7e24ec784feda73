package com.seltanex.smartzone;

import com.google.gson.Gson;
import com.seltanex.commandcenter.AbstractMapComponent;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.PartnerFeedProvider;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceProvider;
import com.seltanex.gui.ListSelectionDialog;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList.JobsiteMsg;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;

@SuppressWarnings("serial")
public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab
{
    private String currentOrganizationId;

	private HashMap<String, PowerUnit> allUnitsBySolarnetId = new HashMap<>();
    private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<String, SmartZoneSensorMapComponent>();

    private Map<String, Point> powerUnitHints = new HashMap<String, Point>();
    private Map<String, Point> sensorViewHints = new HashMap<String, Point>();

	ArrayList<Object> selectedEntries = new ArrayList<Object>(64);

	private final HashMap<String, JobsiteMsg> allJobsites = new HashMap<String, JobsiteMsg>();
	private final HashMap<String, JobsiteMsg> visibleJobsites = new HashMap<String, JobsiteMsg>();

	public JXMapKit mapKit;

	private JButton  mapInBrowserButton;

	private MapMouseListener mouse_listener = new MapMouseListener();
	private Point currentMousePosition = null;
	private Point newPointForPolyline = null;

	private boolean streetMatchingComplete = false;
	
	private Rectangle selectionRectangle;
	private Rectangle zoomRectangle;

	public boolean selectionInProgress;

    /*!
     * Returns a list of all power units whose position lies
     * inside a given rectangle
     */
    private ArrayList<PowerUnit> getUnitsInRectangle(Rectangle r)
    {
        final JXMapViewer map = mapKit.getMainMap();
        Rectangle map_bounds = map.getViewportBounds();
        
        ArrayList<PowerUnit> entries = new ArrayList<PowerUnit>();
        for (PowerUnit unit : allUnitsBySolarnetId.values()) {
            // Subtracting the viewport origin turns world pixels into the same coordinates as
            // mouse events.
            Point2D gp_pt = map.getTileFactory().geoToPixel(unit.geoPosition, map.getZoom());
            Point pt = new Point( (int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
            if (r.contains(pt)) { entries.add(unit); }
        }
        return entries;
    }

    private ArrayList<SmartZoneSensorMapComponent> getSensorsInRectangle(Rectangle r)
    {
        final JXMapViewer map = mapKit.getMainMap();
        Rectangle map_bounds = map.getViewportBounds();
        
        ArrayList<SmartZoneSensorMapComponent> entries = new ArrayList<>();
        for (SmartZoneSensorMapComponent sensor : visibleSensors.values()) {
            Point2D gp_pt = map.getTileFactory().geoToPixel(sensor.getGeoPosition(), map.getZoom());
            Point pt = new Point( (int)gp_pt.getX() - map_bounds.x, (int)gp_pt.getY() - map_bounds.y);
            if (r.contains(pt)) { entries.add(sensor); }
        }
        return entries;
    }
    
	private final class MapKeyListener implements KeyListener
	{
		@Override
		public void keyPressed(KeyEvent ev)
		{
		}

		@Override
		public void keyReleased(KeyEvent ev)
		{
			char c = ev.getKeyChar();
			JXMapViewer map = mapKit.getMainMap();

			// In JXMapViewer a lower zoom number shows more detail, so '+' decrements and '-'
			// increments; levels are kept within 1 to 18.
			if(('+' == c || '=' == c) && map.getZoom() > 1)
				map.setZoom(map.getZoom() - 1);
			if('-' == c && map.getZoom() < 18)
				map.setZoom(map.getZoom() + 1);
		}

		@Override
		public void keyTyped(KeyEvent ev)
		{}
	}

	private final class MapMouseListener implements MouseListener, MouseMotionListener, MouseWheelListener
	{
	    private static final int CAPTURE_MODE_POLYLINE = 1;
	    private int captureMode = 0;
	    private int captureSize = 0;
	    private List<GeoPosition> capturePoints = new ArrayList<GeoPosition>();
	    private PolylineListener polylineListener;
	    
	    public int getCaptureMode() { return captureMode; }
	    public int getCaptureSize() { return captureSize; }
	    
	    public void setPolylineListener(PolylineListener listener) { polylineListener = listener; }
	    public PolylineListener getPolylineListener() { return polylineListener; }
	    
	    /**
	     * Starting a new capture cancels any listener still waiting, so only one polyline capture
	     * is active at a time.
	     */
	    public void capturePolyline(int numPoints, PolylineListener callback) {
		if (polylineListener != null) {
		    polylineListener.actionCanceled();
		    polylineListener = null;
		}
		    
		captureMode = CAPTURE_MODE_POLYLINE;
		captureSize = numPoints;
		capturePoints.clear();
		this.polylineListener = callback;
	    }

	    public void cancelCapturePolyline() {
		this.polylineListener = null;
		captureMode = 0;
		captureSize = 0;
		capturePoints.clear();
	    }

	    /**
	     * Only cancels if the given listener is the one currently waiting, so a stale caller
	     * cannot cancel another capture.
	     */
	    public void cancelCapturePolyline(PolylineListener listenerToCancel) {
		if (listenerToCancel != null && listenerToCancel == polylineListener) {
		    polylineListener.actionCanceled();
		    polylineListener = null;
		    cancelCapturePolyline();
		}
	    }
	    
	    public List<GeoPosition> getCurrentPolyline() { return capturePoints; }
	    /**
	     * Once captureSize points are collected, capture state is reset before the listener is
	     * called, so the callback may start a new capture; the listener is required to be non-null
	     * here.
	     */
	    public void addToPolyline(GeoPosition gp) {
		capturePoints.add(gp);
		// A captureSize of zero or less completes the polyline on the first point.
		if (capturePoints.size() >= captureSize) {
		    List<GeoPosition> p2 = capturePoints;
		    capturePoints = new ArrayList<GeoPosition>();
		    captureSize = 0;
		    captureMode = 0;
		    polylineListener.setPolyline(p2);
		    polylineListener = null;
		}
	    }
	    
	    Point startingPoint;

		@Override
		public void mousePressed(MouseEvent ev)
		{
			// left button with shift or control starts a rectangle
			if(ev.getButton() == MouseEvent.BUTTON1)
			{
				if(ev.isShiftDown())
				{
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();
				}
				else if(ev.isControlDown())
				{
					startingPoint = ev.getPoint();
					mapKit.getMainMap().setPanEnabled(false);
					mapKit.getMainMap().repaint();
				}
			}
			// other buttons cancel any rectangle in progress
			else
			{
				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev)
		{
			// Only a press that began a shift or control rectangle sets startingPoint, so other
			// releases are ignored.
			if(startingPoint == null) return;

			int button = ev.getButton();
			if(button == MouseEvent.BUTTON1)
			{
				Point end_point = ev.getPoint();
				// Rectangle.add grows the box to include the end point, so dragging in any
				// direction gives a positive width and height.
				Rectangle final_selection = new Rectangle(startingPoint);
				final_selection.add(end_point);
			
				// shift-click selects units, adds to selection
				if(ev.isShiftDown())
				{
					// The flag stays true only while selection changes are applied, letting
					// listeners tell bulk selection from single changes.
					selectionInProgress = true;
					selectAllComponentsInRectangle(final_selection);
					selectionInProgress = false;
				}
				// control-drag zooms to the units in the rectangle
				else if(ev.isControlDown())
				{
					// Control-drag zooms to the power units inside the rectangle; sensors are not
					// included.
					BoundingBox bbox = calculateBoundingBox(getUnitsInRectangle(final_selection));
					recenterMap(bbox);
				}

				startingPoint = null;
				selectionRectangle = null;
				zoomRectangle = null;
			
				// Panning was disabled on press so the drag draws a rectangle instead of moving
				// the map.
				mapKit.getMainMap().setPanEnabled(true);
				mapKit.getMainMap().repaint();
				
				setStateOfButtonsWhichRequireUnitsSelected();
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev)
		{
			if(startingPoint == null) return;

			// rectangle of current selection on screen
			Rectangle current_selection = new Rectangle(startingPoint);
			current_selection.add(ev.getPoint());
			
			// shift-drag means select units, display selection rectangle
			if(ev.isShiftDown())
			{
				selectionRectangle = current_selection;
				ev.consume();
			}
			else if(ev.isControlDown())
			{
				zoomRectangle = current_selection;
				ev.consume();
			}

			mapKit.getMainMap().repaint();
		}

		@Override
		public void mouseClicked(MouseEvent ev)
		{
			// In polyline capture mode a click only records a point for the next repaint;
			// selection and zoom handling are skipped.
			if (mouse_listener.getCaptureMode() == 1) {
			    newPointForPolyline = ev.getPoint();
			    repaint();
			    return;
			}

			// single click selects nothing, unselects all
			int click_count = ev.getClickCount();
			if(click_count == 1)
			{
				selectionInProgress = true;
				deselectAllComponents();
				selectionInProgress = false;

				mapKit.getMainMap().repaint();
				setStateOfButtonsWhichRequireUnitsSelected();
			}
			// double click means double zoom
			else if(click_count == 2)
			{
				JXMapViewer map = mapKit.getMainMap();
				mapKit.setCenterPosition(pointToPosition(ev.getPoint()));
				// Double click centres on the clicked point and goes one level more detailed.
				map.setZoom(map.getZoom() - 1);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{}

		@Override
		public void mouseExited(MouseEvent e)
		{}

		@Override
		public void mouseMoved(MouseEvent ev)
		{
			// The rubber-band line is only tracked once the polyline has a first point.
			if (mouse_listener.getCaptureMode() == 1 && mouse_listener.getCurrentPolyline().size() > 0) {
			    currentMousePosition = ev.getPoint();
			    repaint();
			}
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent ev)
		{
		    int x = ev.getX();
		    int y = ev.getY();
		    JXMapViewer map = mapKit.getMainMap();
		    int notches = ev.getWheelRotation();
		    if (notches < 0) {
			if (map.getZoom() > 1) {
			    // Zoom in, moving the map center halfway toward the
			    // point under the cursor.
			    Rectangle bounds = map.getBounds();
			    // Averages the cursor with the component centre; e.g. cursor x 100 on a 400-wide
			    // map at x 0 gives (100 + 200) / 2 = 150.
			    Point new_center = new Point((x + bounds.x+(bounds.width/2))/2, (y + bounds.y+(bounds.height/2))/2);
			    mapKit.setCenterPosition(pointToPosition(new_center));
			    map.setZoom(map.getZoom() - 1);
			    repositionComponents();
			}
		    } else {
			if (map.getZoom() < 18) {
			    // Zoom out without re-centering.
			    map.setZoom(map.getZoom() + 1);
			    repositionComponents();
			}
		    }
		}	
	}

	private void selectAllComponentsInRectangle(Rectangle r)
	{
		for(PowerUnit unit : getUnitsInRectangle(r))
		    unit.setSelected(true);

		for(SmartZoneSensorMapComponent sensor : getSensorsInRectangle(r))
		    sensor.setSelected(true);
	}

	private void deselectAllComponents()
	{
		for(PowerUnit unit : allUnitsBySolarnetId.values())
		    unit.setSelected(false);

		for(SmartZoneSensorMapComponent sensor : visibleSensors.values())
		    sensor.setSelected(false);
	}

	private void setPinModeAllComponents(boolean isPinMode) {
	    for(PowerUnit unit : allUnitsBySolarnetId.values()) {
		if (unit.getSmartZoneMapComponent() != null) {
		    unit.getSmartZoneMapComponent().setPinMode(isPinMode);
		}
	    }

	    for(SmartZoneSensorMapComponent sensor : visibleSensors.values())
		sensor.getSmartZoneMapComponent().setPinMode(isPinMode);
	    
	}

	private GeoPosition pointToPosition( Point point)
	{
		final JXMapViewer map = mapKit.getMainMap();
		Rectangle bounds = map.getViewportBounds();
		// Translates the caller's Point in place, so callers must pass a Point they no longer
		// need; the result is a map pixel, not a viewport pixel.
		point.translate(bounds.x, bounds.y);
		return map.getTileFactory().pixelToGeo(point, map.getZoom());
	}

	private void centerOnRectangle(Rectangle rectangle)
	{
		GeoPosition center_point = pointToPosition(new Point(rectangle.x + rectangle.width/2, rectangle.y + rectangle.height/2));
		
		// The corners go into a set so a zero-size rectangle collapses to one position.
		HashSet<GeoPosition> set = new HashSet<GeoPosition>();
		GeoPosition upper_left = pointToPosition(new Point(rectangle.x, rectangle.y));
		set.add(upper_left);
		GeoPosition bottom_right = pointToPosition(new Point(rectangle.x+rectangle.width, rectangle.y+rectangle.height));
		set.add(bottom_right);
		
		mapKit.setCenterPosition(center_point);
		// Resetting to the most detailed level first lets calculateZoomFrom step outward until
		// both corners fit.
		mapKit.getMainMap().setZoom(1);
		mapKit.getMainMap().calculateZoomFrom(set);
	}

	public void alert(String text)
	{
		JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}
	
	public void unitDataChanged()
	{
		// update map elements
		repaint();
	}


	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		mapKit.getMainMap().repaint();
	}

	private void setStateOfButtonsWhichRequireUnitsSelected()
	{
		// Selection state is read from selectedEntries, not from the units' own selected flags.
		boolean unitsAreSelected = (selectedEntries.size() > 0);
		mapInBrowserButton.setEnabled(unitsAreSelected);
	}

	private void selectJobsites()
	{
		// Present a multi-select dialog listing all available jobsites
		ListSelectionDialog dialog = new ListSelectionDialog();
		String[] selections = dialog.getSelection("Select jobsites to view (Ctrl or Shift for multiple)", "Done",
			allJobsites.values()
				.stream()
                .map(j -> j.title)
                .toArray(i->new String[i]),
            visibleJobsites.values()
            	.stream()
            	.map(j -> j.title)
            	.collect( Collectors.toSet() ));

		if (selections != null)
			filterJobsites(Stream.of(selections).collect(Collectors.toList()));
	}

	/**
	 * Titles not found among allJobsites are dropped; if none remain, every jobsite is shown and
	 * the saved selection is removed.
	 */
	private void filterJobsites(List<String> selections)
	{
		// Clear the old jobsite list
		visibleJobsites.clear();
	
		// Build a set of selected jobsites
		Set<String> validSelections = new HashSet<String>();
		for (String s : selections)
		{
			JobsiteMsg js = findJobsiteByTitle(s);
			if (js != null)
			{
				validSelections.add(js.title);
				// Jobsites are keyed by ID but matched by title, so with duplicate titles only the
				// first match is used.
				visibleJobsites.put(js.jobsiteID, js);
			}
		}

		// Note that for some reason, no jobsite is like all jobsites, so we special-case it here.
		if (validSelections.isEmpty())
		{
			// nothing selected means show everything
			visibleJobsites.putAll(allJobsites);
			CommandCenter.preferences.remove("SmartZone Map Selected Jobsites");
		}
		else
		{
			// save the selected jobsites to preferences. 
			String jobsiteSelectionsPreferenceValue = new Gson().toJson(validSelections.toArray(new String[validSelections.size()]));
			CommandCenter.preferences.put("SmartZone Map Selected Jobsites", jobsiteSelectionsPreferenceValue);
		}
	}

	private void initializeVisibleJobsites()
	{
		visibleJobsites.clear();
		String preferenceString = CommandCenter.preferences.get("SmartZone Map Selected Jobsites", "");

		String[] selectionsFromPreferences = new String[0];
		// An empty preference means no saved selection, which filterJobsites treats as showing all
		// jobsites.
		if (!"".equals(preferenceString))
			selectionsFromPreferences = new Gson().fromJson(preferenceString, String[].class);
		filterJobsites(Arrays.asList(selectionsFromPreferences));
	}

	private JobsiteMsg findJobsiteByTitle(String title)
	{
		for (JobsiteMsg js : allJobsites.values())
			if (js.title.equals(title))
				return js;
		return null;
	}

    public class PositionHintJson
    {
	public String type;
	public String name;
	public int arrowX;
	public int arrowY;

	public PositionHintJson(String type, String name, int arrowX, int arrowY)
	{
	    this.type = type;
	    this.name = name;
	    this.arrowX = arrowX;
	    this.arrowY = arrowY;
	}
    };
    
    private static String POSITION_HINT_PREFERENCE_KEY;

    private void readLocationHints()
	{
		powerUnitHints.clear();
		sensorViewHints.clear();
		
		// Hints are stored per organization by appending the organization ID to the key.
		String preferenceString = CommandCenter.preferences.get(POSITION_HINT_PREFERENCE_KEY+":"+currentOrganizationId, "");
		if (!"".equals(preferenceString)) {
			PositionHintJson[] jsonObject = new Gson().fromJson(preferenceString, PositionHintJson[].class);
			if (jsonObject != null) {
				for (PositionHintJson ph : jsonObject) {
					// Type "U" marks power unit hints and "S" sensor hints; other types are
					// ignored.
					if ("U".equalsIgnoreCase(ph.type))
						powerUnitHints.put(ph.name, new Point(ph.arrowX, ph.arrowY));
					else if ("S".equalsIgnoreCase(ph.type))
						sensorViewHints.put(ph.name, new Point(ph.arrowX, ph.arrowY));
				}
			}
		}
	}

    private void saveLocationHints()
    {
	List<PositionHintJson> hints = new ArrayList<>();

	for (Map.Entry<String, Point> e : powerUnitHints.entrySet())
			hints.add(new PositionHintJson("U", e.getKey(), e.getValue().x, e.getValue().y));
	for (Map.Entry<String, Point> e : sensorViewHints.entrySet())
			hints.add(new PositionHintJson("S", e.getKey(), e.getValue().x, e.getValue().y));

	// Writes all hints of both kinds at once, replacing the stored value for this organization.
	CommandCenter.preferences.put(POSITION_HINT_PREFERENCE_KEY+":"+currentOrganizationId, new Gson().toJson(hints.toArray()));
    }
    
    public void addSensorLocationHint(String name, Point arrowPosition) {
	sensorViewHints.put(name, arrowPosition);
	saveLocationHints();
	repositionComponents();
    }

    public void addPowerUnitLocationHint(String name, Point arrowPosition) {
	powerUnitHints.put(name, arrowPosition);
	saveLocationHints();
	repositionComponents();
    }

    /*!
     * Recomputes the label positions; always runs on the event dispatch thread
     */
    private void repositionComponents()
    {
	// Calls from other threads are re-posted to the event dispatch thread because this moves Swing
	// components.
	if (!SwingUtilities.isEventDispatchThread()) {
	    SwingUtilities.invokeLater(this::repositionComponents);
	    return;
	}
	setInitialPositions();
	if (streetMatchingComplete) {
	    // Loops as long as an adjustment pass reports that it moved something.
	    while (performOnePositionAdjustment()) {}
	}
	applyLocationHints();
	if (streetMatchingComplete) {
	    placeUnitsWithNoStreetMatch();
	}
    }

    /**
     * Wraps one map label with exactly one of unit, sensor, tsp or pfp set, giving a common way to
     * read its position and bounds.
     */
    private class RenderedLabel
    {
	public PowerUnit unit;
	public SmartZoneSensorMapComponent sensor;
	public AbstractMapComponent mapComponent;
	public TrafficServiceProvider tsp;
	public PartnerFeedProvider pfp;
	public Component contentComponent;
	public int moveDir;
	public String description;

	public boolean unmatchedUnit;

	public RenderedLabel(PowerUnit unit)
	{
	    this.unit = unit;
	    this.mapComponent = unit.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = unit.getUnitName();
	}
	
	public RenderedLabel(SmartZoneSensorMapComponent sensor)
	{
	    this.sensor = sensor;
	    this.mapComponent = sensor.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = sensor.getName();
	}

	public RenderedLabel(TrafficServiceProvider tsp)
	{
	    this.tsp = tsp;
	    this.mapComponent = tsp.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = tsp.getSmartZoneMapComponent().getName();
	}
	
	public RenderedLabel(PartnerFeedProvider pfp)
	{
	    this.pfp = pfp;
	    this.mapComponent = pfp.getSmartZoneMapComponent();
	    this.contentComponent = SmartZoneMapDrawUtil.findVisibleChild(mapComponent);
	    this.description = pfp.getSmartZoneMapComponent().getName();
	}
	
	public GeoPosition getGeoPosition() {
	    if (unit != null) return unit.geoPosition;
	    else if (sensor != null) return sensor.getGeoPosition();
	    else if (tsp != null) return tsp.getNominalPosition();
	    else if (pfp != null) return pfp.getNominalPosition();
	    else throw new IllegalStateException("RenderedLabel "+description+" has no underlying unit");
	}

	/**
	 * The visible child's bounds are relative to the map component, so adding the component's
	 * origin gives bounds in map coordinates.
	 */
	public Rectangle getBounds() {
	    final Rectangle mcb = mapComponent.getBounds();
	    final Rectangle ccb = contentComponent.getBounds();
	    return new Rectangle((int)(mcb.getX() + ccb.getX()),
			  (int)(mcb.getY() + ccb.getY()),
			  (int)ccb.getWidth(), (int)ccb.getHeight());
	}

	/**
	 * Returns the label's geographic position in viewport pixels at the current zoom.
	 */
	public Point2D getViewportPoint()
	{
	    Rectangle viewport = mapKit.getMainMap().getViewportBounds();
	    Point2D pixelPoint = mapKit.getMainMap().getTileFactory().geoToPixel(getGeoPosition(),
										 mapKit.getMainMap().getZoom());
	    return new Point2D.Double( pixelPoint.getX() - viewport.getX(),
		                       pixelPoint.getY() - viewport.getY());
	}
    }
}
