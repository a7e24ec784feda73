package com.seltanex.smartzone;

import com.google.gson.Gson;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.ControlCenterTab;
import com.seltanex.commandcenter.MapTilerFactory;
import com.seltanex.commandcenter.PartnerFeedComponent;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.TrafficServiceComponent;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgPartnerFeed;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightManagementPanel;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.GsonFactory;
import com.seltanex.util.Utilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.jxmapviewer.JXMapKit;
import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;

public class SmartZoneMapPage extends JPanel implements ActionListener, ControlCenterTab {
	
	/** When set, serialized control messages are logged before sending. */
	private static boolean debug = false;
	
	//The currently selected organization.
	private String currentOrganizationId;
	
	/** Power units that have been drawn on the map. */
	private Set<PowerUnit> visibleUnits = new HashSet<PowerUnit>(); 
	/** Sensors that have been drawn on the map */
	private Map<String, SmartZoneSensorMapComponent> visibleSensors = new HashMap<String, SmartZoneSensorMapComponent>();
	/** Whether the street map query has been started. */
	private boolean streetMapQueryStarted = false;
	/** Coordinates to redraw the units in case they were moved from their original locations by SmartZone. */
	private Map<String, Point> powerUnitHints = new HashMap<String, Point>();
	/** Coordinates to redraw the units in case they were moved from their original locations by SmartZone. */
	private Map<String, Point> sensorViewHints  = new HashMap<String, Point>();
	/** Power units and sensors that are selected at any one time. */
	ArrayList<Object> selectedEntries = new ArrayList<Object>(64);
	/** The Java Swing component that displays the map. */
	public JXMapKit mapKit;
	DefaultTileFactory mapTileFactory = new MapTilerFactory(MapTilerFactory.streetInfo);
	DefaultTileFactory satelliteTileFactory = new MapTilerFactory(MapTilerFactory.aerialInfo);
	/** The button that displays the map in a web browser. */
	private JButton mapInBrowserButton;
	/** Button that marks the relevant jobsites on the map.*/
	private JButton selectJobsitesButton;
	/** Zooms in on the map. */
	private JButton zoomInButton;
	/** Zooms out on the map. */
	private JButton zoomOutButton;
	/** Button used to clear location hints. */
	private JButton clearLocationHintsButton;
	/** Button that adds a new traffic service instance */
	private JButton addTrafficServiceInstanceButton;
	/** Button that commits changes to current traffic service instances */
	private JButton commitTrafficServiceChangesButton;
	/** Button that adds a new Partner Feed instance */
	private JButton addPartnerFeedInstanceButton;
	/** Button that commits changes to current Partner Feed instances */
	private JButton commitPartnerFeedChangesButton;
	/** Highlights jobsites on the map. */
	private JToggleButton highlightJobsitesToggleButton;
	/** Shows all the units on the map even if they are not near jobsites. */
	private JToggleButton showAllUnitsToggleButton;
	/** Show speed coloring on the map. */
	private JToggleButton highlightSpeedsToggleButton;
	private JToggleButton trafficServiceManagerToggleButton;
	private JToggleButton partnerFeedManagerToggleButton ;
	private JComponent trafficServiceManagementPane;
	private JComponent partnerFeedManagementPane;

	/** Toggles the easy speed recoloring UI. */
	private SpeedHighlightManagementPanel speedHighlightManagementPanel;
	/** Listens to mouse, mouse wheel and mouse movement events on the map. */
	private MapMouseListener mouse_listener = new MapMouseListener();
	/** Place where all the traffic service component are put once instances exist*/
	private JComponent trafficServiceInstanceContainer;
	/** Place where all the partner feed component are put once instances exist*/
	private JComponent partnerFeedInstanceContainer;
	
	/**
	 * Class to listen and filter for key events on the map.
	 */
	private final class MapKeyListener implements KeyListener {
	
		@Override
		public void keyPressed(KeyEvent ev) {
			
			// Don't care.
			
		}
	
	
		@Override
		public void keyReleased(KeyEvent ev) {
	
			char c = ev.getKeyChar();
			JXMapViewer map = mapKit.getMainMap();
			
			// In JXMapViewer a lower zoom number is closer in, so '+' (or '=', its unshifted key)
			// decrements; 1 is the closest level this handler allows.
			if(('+' == c || '=' == c) && map.getZoom() > 1) map.setZoom(map.getZoom() - 1);
			// '-' zooms out by raising the zoom number, stopping at 18 as the farthest level this
			// handler allows.
			if(('-' == c) && map.getZoom() < 18) map.setZoom(map.getZoom() + 1);
			
		}
	
	
		@Override
		public void keyTyped(KeyEvent ev) {
	
			// Don't care.
			
		}
		
	}
	
	/** Accumulates the bounding boxes */
	private GeoClusters geoClusters = new GeoClusters();
	
	/**
	 * Build the map.
	 */
	private void createMap() {
			
		mapKit = new JXMapKit();
		add(mapKit, BorderLayout.CENTER);
		
		mapKit.setDefaultProvider(JXMapKit.DefaultProviders.OpenStreetMaps);
		mapKit.setTileFactory(mapTileFactory);
		mapKit.setMiniMapVisible(false);
		mapKit.setDataProviderCreditShown(false);
		mapKit.setAddressLocationShown(false);
		mapKit.setZoomButtonsVisible(false);
		mapKit.setZoomSliderVisible(false);
		
		JXMapViewer map = mapKit.getMainMap();
		// Panning the map fires this listener so the drawn components can follow the new viewport.
		map.addPropertyChangeListener("centerPosition", mapViewportMoveListener);
		
		// Eliminate zooming with the mouse wheel.
		if(map.getMouseWheelListeners() != null) {
			
			for(MouseWheelListener l : map.getMouseWheelListeners()) {
				
				map.removeMouseWheelListener(l);
				
			}
			
		}
		
		// A null layout lets sensor and unit components be placed at absolute pixel positions on
		// the map.
		map.setLayout(null);
		map.setOverlayPainter(new MapOverlayPainter());
			
		map.addMouseListener(mouse_listener);
		map.addMouseMotionListener(mouse_listener);
		map.addMouseWheelListener(mouse_listener);

		map.addKeyListener(new MapKeyListener());
		
	}
	
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		
		Object source = ev.getSource();
		
		if(source == mapInBrowserButton) {
			
			// Sensors carry a GeoPosition rather than a GpsPosition, so one is built from their
			// latitude and longitude with a fixed third value of 0.1.
			List<GpsPosition> positions = new ArrayList<GpsPosition>();
			for (Object e  :selectedEntries) {
				if (e instanceof PowerUnit) {
					positions.add(((PowerUnit) e).position);
				}
				else if(e instanceof SmartZoneSensorMapComponent) {
					// getGeoPosition is called twice per sensor; both calls are expected to return
					// the same point.
					positions.add(new GpsPosition(((SmartZoneSensorMapComponent) e).getGeoPosition().getLatitude(), ((SmartZoneSensorMapComponent) e).getGeoPosition().getLongitude(),0.1));
				}
			}
			
			// One browser tab is opened per selected entry; a failure for one entry is logged and
			// alerted but does not stop the rest.
			for(GpsPosition p : positions) {
				try {
					// The old info format is split on ", " expecting latitude first and longitude
					// second; a shorter result throws and is caught below.
					String[] data = p.toOldInfoVariableFormat().split(", ");
					StringBuffer url = new StringBuffer();
			        url.append("http://maps.google.com/maps?q=");
			        url.append(Utilities.formatGpsReadingForGoogle(data[0], true));
			        url.append('+');
			        url.append(Utilities.formatGpsReadingForGoogle(data[1], false));
			        Desktop.getDesktop().browse(new URI(url.toString()));
				} catch(Exception | Error ex) {
					Log.error("SmartZoneMapPage", ex);
					CommandCenter.alert("Unable to map unit in browser: " + ex);
				}
			}
			
		} else if(source == highlightJobsitesToggleButton) {

			CommandCenter.preferences.putBoolean("SmartZone Map Highlight Jobsites", highlightJobsitesToggleButton.isSelected());

			processJobsites();
			revalidate();
			repaint();
			
		} else if(source == showAllUnitsToggleButton) {
		
			CommandCenter.preferences.putBoolean("SmartZone Map Show All Units", showAllUnitsToggleButton.isSelected());

			// Turning "Show All Units" off resets the street map query flag and drops accumulated
			// clusters, so the next processJobsites pass rebuilds them from the jobsite-limited
			// set.
			if(showAllUnitsToggleButton.isSelected() == false) {
			
				streetMapQueryStarted = false;
				geoClusters.clear();
				
			}

			processJobsites();
			repositionComponents();
			revalidate();
			repaint();
			
		} else if(source == highlightSpeedsToggleButton) {
			
			// The speed highlight state is saved per organization by appending the current
			// organization id to the key.
			CommandCenter.preferences.putBoolean("SmartZone Map Highlight Speeds"+ currentOrganizationId, highlightSpeedsToggleButton.isSelected());

			speedHighlightManagementPanel.setVisible(highlightSpeedsToggleButton.isSelected());
			
			revalidate();
			repaint();

		}else if(source == trafficServiceManagerToggleButton) {
			
			CommandCenter.preferences.putBoolean("SmartZone Map Traffic Service Manager Toggle Button", trafficServiceManagerToggleButton.isSelected());

			trafficServiceManagementPane.setVisible(trafficServiceManagerToggleButton.isSelected());
			
			revalidate();
			repaint();
			
		}else if(source == partnerFeedManagerToggleButton) {
			
			CommandCenter.preferences.putBoolean("SmartZone Map Partner Feed Manager Toggle Button", partnerFeedManagerToggleButton.isSelected());

			partnerFeedManagementPane.setVisible(partnerFeedManagerToggleButton.isSelected());
			
			revalidate();
			repaint();
			
		} else if(source == selectJobsitesButton) {

			// Jobsites are selected first so processJobsites and the recenter work from the new
			// selection.
			selectJobsites();
			processJobsites();
			recenterMap();
			
		} else if(source == zoomInButton) {
			
			int zoom = mapKit.getMainMap().getZoom();
			// Lower zoom numbers are closer in for JXMapViewer, so "Zoom In" subtracts one; no
			// bounds are checked here, unlike the key handler.
			mapKit.setZoom(zoom - 1);
			
			repositionComponents();
			
		} else if(source == zoomOutButton) {

			int zoom = mapKit.getMainMap().getZoom();
			// "Zoom Out" raises the zoom number; no upper bound is checked here.
			mapKit.setZoom(zoom + 1);
			
			repositionComponents();

		} else if(source == clearLocationHintsButton) {
			
			// Deferred to the event thread; both hint maps are emptied before saving so the stored
			// hints are cleared too, then components go back to their unhinted positions.
			SwingUtilities.invokeLater(() -> {
				
				powerUnitHints.clear();
				sensorViewHints.clear();
				saveLocationHints();
				repositionComponents();
				
			});
			
		}else if(source == addTrafficServiceInstanceButton) {
			
			// The new component is added and selected later on the event thread, so it is not yet
			// present if the container is read in the same event.
			SwingUtilities.invokeLater(() -> {
				
				TrafficServiceComponent trafficServiceComponent = new TrafficServiceComponent(this);
				
				trafficServiceInstanceContainer.add(trafficServiceComponent);
				this.setSelectedTrafficServiceComponent(trafficServiceComponent);
			
			});
			
		} else if(source == commitTrafficServiceChangesButton) {
			MsgTrafficServiceSensor sensorMessage = new MsgTrafficServiceSensor();
			List<TrafficServiceSensorPayload> updates = new ArrayList<>();
			
			// Only TrafficServiceComponent children are collected; every one is sent on each
			// commit, not just changed ones, and an empty container sends an empty update array.
			for(Component c: trafficServiceInstanceContainer.getComponents()) {
				
				if(c instanceof TrafficServiceComponent) {
					TrafficServiceComponent tsc = (TrafficServiceComponent) c;
					updates.add(tsc.toMessage());
				}
			}
			
			sensorMessage.updates = updates.toArray(new TrafficServiceSensorPayload[0]);
			
			if(debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE\n"+g.toJson(sensorMessage));
			}
			try
			{
				// A failed send is only logged; the user gets no alert and the components keep
				// their unsent state.
				CommandCenter.sendControlMessage(sensorMessage);
			} catch (IOException e)
			{
				Log.error("SmartZoneMapPage", "error saving", e);
			}	
			
			
		} else if(source == addPartnerFeedInstanceButton) {
			
			SwingUtilities.invokeLater(() -> {
				
				PartnerFeedComponent partnerFeedComponent = new PartnerFeedComponent(this);
				
				partnerFeedInstanceContainer.add(partnerFeedComponent);
				this.setSelectedPartnerFeedComponent(partnerFeedComponent);
			
			});
			
		} else if(source == commitPartnerFeedChangesButton) {
			
			MsgPartnerFeed partnerMessage = new MsgPartnerFeed();
			List<PartnerFeedInstancePayload> updates = new ArrayList<>();
			
			// Only PartnerFeedComponent children are collected; all of them are sent together, and
			// an empty container sends an empty update array.
			for(Component c: partnerFeedInstanceContainer.getComponents()) {
				
				if(c instanceof PartnerFeedComponent) {
					
					PartnerFeedComponent pfc = (PartnerFeedComponent) c;
					updates.add(pfc.toMessage());
				}
			}
			
			partnerMessage.updates = updates.toArray(new PartnerFeedInstancePayload[0]);
			
			if(debug) {
				Gson g = GsonFactory.getDefaultInstance(true);
				Log.info("SZMP", "\n\nSERIALIZE PartnerFeed\n"+g.toJson(partnerMessage));
			}
			try
			{
				// A failed send is only logged, with no alert shown to the user.
				CommandCenter.sendControlMessage(partnerMessage);
			} catch (IOException e)
			{
				Log.error("SmartZoneMapPage", "error saving", e);
			}	

		}
		
	}
	
	
	/**
	 * Creates the traffic service management panel.
	 * @return The new traffic service panel.
	 */
	private JComponent createTrafficServicePanel() {
		
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		final int maxWidth = 1000;
		final int maxHeight = 50;

		AbstractButton current;
		
		addTrafficServiceInstanceButton = new JButton(TR.get("Add Traffic Service Sensor"));
		bar.add(current = addTrafficServiceInstanceButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);

		
		commitTrafficServiceChangesButton = new JButton(TR.get("Commit Traffic Service Changes"));
		bar.add(current = commitTrafficServiceChangesButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);
	
		trafficServiceInstanceContainer = new JPanel();
		// The 18 pixel right inset leaves room for the vertical scroll bar, since horizontal
		// scrolling is turned off.
		trafficServiceInstanceContainer.setBorder(BorderFactory.createEmptyBorder(1,1,1,18));
		trafficServiceInstanceContainer.setLayout(new BoxLayout(trafficServiceInstanceContainer, BoxLayout.PAGE_AXIS));
		JScrollPane scrollPane = new JScrollPane(trafficServiceInstanceContainer);
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		//Speeds up vertical scrolling
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		bar.add(scrollPane);
	
		return bar;
		
	}

private JComponent createPartnerFeedPanel() {
		
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		final int maxWidth = 1000;
		final int maxHeight = 50;

		AbstractButton current;
		
		addPartnerFeedInstanceButton = new JButton(TR.get("Add Partner Feed Alert"));
		bar.add(current = addPartnerFeedInstanceButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);

		
		commitPartnerFeedChangesButton = new JButton(TR.get("Commit Partner Feed Changes"));
		bar.add(current = commitPartnerFeedChangesButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.setEnabled(true);
	
		partnerFeedInstanceContainer = new JPanel();
		partnerFeedInstanceContainer.setBorder(BorderFactory.createEmptyBorder(1,1,1,18));
		partnerFeedInstanceContainer.setLayout(new BoxLayout(partnerFeedInstanceContainer, BoxLayout.PAGE_AXIS));
		JScrollPane scrollPane = new JScrollPane(partnerFeedInstanceContainer);
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		//Speeds up vertical scrolling
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		bar.add(scrollPane);
	
		return bar;
		
	}

	/**
	 * Build the side bar panel for the map.
	 * 
	 * @return The new side bar panel for all the map components.
	 */
	private JComponent createSideBar() {
		
		final int maxWidth = 1000;
		final int maxHeight = 50;

		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
		bar.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
	
		AbstractButton current;
		
		mapInBrowserButton = new JButton(TR.get("Map In Web Browser"));
		bar.add(current = mapInBrowserButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		// Disabled until something is selected, since with no selection it would open nothing.
		current.setEnabled(false);
		
		bar.add(Box.createVerticalStrut(16));
		
		highlightSpeedsToggleButton = new JToggleButton(TR.get("Speed Highlights"));
		bar.add(current = highlightSpeedsToggleButton);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Speeds" + currentOrganizationId, true));
		// This second read overrides the organization-specific value read just above, so the
		// toggle starts from the key without the organization suffix, while the action handler
		// saves under the suffixed key.
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Speeds", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
	
		if(CommandCenter.trafficServiceUserInterfaceEnabled) {
			
			trafficServiceManagerToggleButton = new JToggleButton(TR.get("Traffic Service\nManager"));
			bar.add(current = trafficServiceManagerToggleButton);
			current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Traffic Service Manager Toggle Button", false));
			// The traffic service pane must already exist before the side bar is built, since its
			// visibility is set from the saved toggle state here.
			trafficServiceManagementPane.setVisible(current.isSelected());
			current.addActionListener(this);
			current.setAlignmentX(Component.CENTER_ALIGNMENT);
			current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		}
		
		partnerFeedManagerToggleButton = new JToggleButton(TR.get("Waze Alert\nManager"));
		bar.add(current = partnerFeedManagerToggleButton);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Partner Feed Manager Toggle Button", false));
		// The partner feed pane must already exist before this point, as with the traffic service
		// pane; unlike that pane, this toggle is added whether or not the traffic service UI is
		// enabled.
		partnerFeedManagementPane.setVisible(current.isSelected());
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		
		
	
		highlightJobsitesToggleButton = new JToggleButton(TR.get("Highlight Jobsites"));
		bar.add(current = highlightJobsitesToggleButton);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Highlight Jobsites", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		selectJobsitesButton = new JButton(TR.get("Select Jobsites"));
		bar.add(current = selectJobsitesButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		showAllUnitsToggleButton = new JToggleButton(TR.get("Show All Units"));
		bar.add(current = showAllUnitsToggleButton);
		current.setSelected(CommandCenter.preferences.getBoolean("SmartZone Map Show All Units", true));
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		clearLocationHintsButton = new JButton(TR.get("Clear Location Hints"));
		bar.add(current = clearLocationHintsButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(Box.createVerticalStrut(32));
		
		ButtonGroup mapTypeBG = new ButtonGroup();
		
		JToggleButton mapTypeButton;
		
		bar.add(mapTypeButton = new JToggleButton(TR.get("Map")));
		mapTypeBG.add(mapTypeButton);
		mapTypeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		mapTypeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Swapping the tile factory can move the view, so the center and zoom are captured
				// first and restored afterwards.
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(mapTileFactory);
				mapKit.setCenterPosition(pos);
				mapKit.setZoom(zoom);
			}
		});
		mapTypeButton.setSelected(true);
		mapTypeButton.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(mapTypeButton = new JToggleButton(TR.get("Satellite")));
		mapTypeBG.add(mapTypeButton);
		mapTypeButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		mapTypeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Same as the street map button: the center and zoom are saved before switching to
				// aerial tiles and put back afterwards.
				GeoPosition pos = mapKit.getCenterPosition();
				int zoom = mapKit.getMainMap().getZoom();
				mapKit.setTileFactory(satelliteTileFactory);
				mapKit.setCenterPosition(pos);
				mapKit.setZoom(zoom);
			}
		});
		mapTypeButton.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(Box.createVerticalStrut(32));
		
		zoomInButton = new JButton(TR.get("Zoom In"));
		bar.add(current = zoomInButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(current = new JButton(TR.get("Recenter")));
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		current.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				recenterMap();
			}
		});
		
		zoomOutButton = new JButton(TR.get("Zoom Out"));
		bar.add(current = zoomOutButton);
		current.addActionListener(this);
		current.setAlignmentX(Component.CENTER_ALIGNMENT);
		current.setMaximumSize(new Dimension(maxWidth, maxHeight));
		
		bar.add(Box.createVerticalGlue());
		
		return bar;
	
	}
	

	/**
	 * Recenters the map on the visible units and the displayable visible sensors.
	 */
	private void recenterMap() {

		// The box starts from the visible power units; sensors are added only when some are
		// visible, and any position SmartZoneMapDrawUtil cannot display is skipped so it cannot
		// stretch the view.
		BoundingBox zoomBox = calculateBoundingBox(visibleUnits);
		
		if (visibleSensors.size() > 0)
			zoomBox.addLocations(visibleSensors.values().stream()
					.map(s->s.getGeoPosition())
					.filter(pos->SmartZoneMapDrawUtil.positionIsDisplayable(pos))
					.toArray(i->new GeoPosition[i]));
		
		recenterMap(zoomBox);

	}
	
}
