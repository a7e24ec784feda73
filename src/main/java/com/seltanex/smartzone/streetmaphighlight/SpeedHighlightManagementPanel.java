/*
 * Builds a Swing side panel for a map page that lists named highlight color maps and one highlight
 * component per visible host unit that carries a speed-sensor source. The data-message, sources
 * and units handlers each set a readiness flag, and processStreetMapHighlights rebuilds the sensor
 * list only once all three have arrived, applying any saved entry for a unit by its solarnet ID.
 * Route initializations go into a queue and run one at a time; the next one starts only after
 * actionComplete clears the current one. saveChanges writes master enable, color maps and entries
 * as JSON into preferences and records them as the saved baseline that handleUnsavedChangeStatus
 * compares against to enable the save button.
 */
package com.seltanex.smartzone.streetmaphighlight;

import com.google.gson.GsonBuilder;
import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.commandcenter.HighlightColorComponent;
import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData.SpeedHighlightColorMap;
import com.seltanex.protocols.solarnetcontrol.MsgSpeedHighlightData.SpeedHighlightEntryData;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.smartzone.SourceMapData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * Handles its own three buttons through actionPerformed, and rebuilds the color map list through
 * stateChange.
 */
public class SpeedHighlightManagementPanel extends JPanel implements ActionListener, StateChangeListener {
	private static String LOG_ID = "SpeedHighlightManagementPanel";

	/**
	 * Sorted by key, so maps are displayed alphabetically. A key can lag behind its component's
	 * identifier after a rename until stateChange re-keys the map. The key "" holds a newly added
	 * map that has no name yet.
	 */
	Map<String, HighlightColorComponent> colorMapsByName = new TreeMap<String, HighlightColorComponent>();
	/**
	 * One component per host unit, even when that unit hosts several speed sources. Components
	 * stay here after they are hidden, so a unit that reappears reuses its component.
	 */
	private Map<String, SpeedHighlightComponent> highlightsByUnitId = new TreeMap<String, SpeedHighlightComponent>();
	//data stored from message, but not yet applied
	private Map<String, SpeedHighlightEntryData> savedEntryBySolarnetId = new HashMap<String, SpeedHighlightEntryData>();
	/**
	 * Baseline of the last saved or loaded state. handleUnsavedChangeStatus compares color maps
	 * against it, and entries wait here until their unit's component exists.
	 */
	private Map<String, SpeedHighlightColorMap> savedColorMapsByName = new HashMap<String, SpeedHighlightColorMap>();

	private String currentOrganizationId;

	/**
	 * All three flags must be true before processStreetMapHighlights does anything, and
	 * organizationChange resets all three.
	 */
	private boolean haveDataMessage;
	private boolean haveSources;
	private boolean haveUnits;

	/**
	 * Child order matters: color map components sit just before addColorMapButton, and sensor
	 * components go just before the trailing vertical glue.
	 */
	private JComponent speedHighlightManagementContainer;
	JCheckBox enableHighlights = new JCheckBox();
	JScrollPane speedHighlightManagementScrollPane;
	Component speedHighlightsDisabledFiller;

	private JButton autoPopulateHighlightsButton;
	private JButton commitHighlightChangesButton;
	private JButton addColorMapButton;

	private boolean masterEnable;
	public SmartZoneMapPage mapPage;
	

	/**
	 * If bestTryAutoRoute is true it overrides routeType. Only routeType 2 uses startpoint and
	 * endPoint.
	 */
	public static class InitializationAction {
 		public boolean bestTryAutoRoute;
		public int routeType;
		public GeoPosition startpoint;
		public GeoPosition endPoint;
		public SpeedHighlightComponent  highlightComponent;		
	}
	
	/**
	 * FIFO queue of pending actions, guarded by synchronizing on the list itself; currentAction is
	 * non-null while an action is running.
	 */
	private List<InitializationAction> actionsToPerform = new ArrayList<InitializationAction>();
	private InitializationAction currentAction;
	
	/**
	 * Null actions are ignored, so the result of applyMessageToUnit can be passed in directly.
	 * Each add attempts to start work at once.
	 */
	private void addAction(InitializationAction action) {
		if (action != null) {
			synchronized (actionsToPerform) {
				actionsToPerform.add(action);
			}
			performAction();
		}
	}
	
	/**
	 * Takes the queue head under the lock, then dispatches it after releasing the lock. When
	 * nothing is running and nothing is queued, the auto-populate button is re-enabled on the
	 * event thread.
	 */
	private void performAction() {
		InitializationAction actionToStart = null;
		synchronized (actionsToPerform) {
			if (currentAction == null  &&  actionsToPerform.size() > 0) {
				currentAction = actionsToPerform.get(0);
				actionsToPerform.remove(0);
				actionToStart = currentAction;				
			}
			else if (currentAction == null  &&  actionsToPerform.size() < 1) {
				SwingUtilities.invokeLater( () -> autoPopulateHighlightsButton.setEnabled(true ));
			}
		}
		if (actionToStart != null) {
			// route types: 2 = manual, 1 = auto
			if (currentAction.bestTryAutoRoute)
				currentAction.highlightComponent.bestTryAutoRoute( this );
			else if (currentAction.routeType == 2)
				currentAction.highlightComponent.manualRouteSetup( currentAction.startpoint, currentAction.endPoint, this );
			else if (currentAction.routeType == 1)
				currentAction.highlightComponent.autoRouteSetup( this );
		}
	}
	
	/**
	 * Clearing currentAction is what lets the next queued action start; until this is called,
	 * every later action waits.
	 */
	public void actionComplete() {
		synchronized (actionsToPerform) {
			currentAction = null;
		}
		performAction();
	}
	
	/**
	 * Uses each component's identifier rather than its map key, so a rename shows up here before
	 * stateChange re-keys the map.
	 */
	public Stream<String> getColorMapNames() {
		return colorMapsByName.values().stream()
				.map( (hcc) -> hcc.getColorMapIdentifier() );
	}

	
	/**
	 * Returns a new TreeMap with the same components, so adding or removing keys in it does not
	 * change the panel's own map.
	 */
	public Map<String, HighlightColorComponent> getColorMaps() {
		Map<String, HighlightColorComponent> result = new TreeMap<String, HighlightColorComponent>();
		for (Entry<String, HighlightColorComponent> e: colorMapsByName.entrySet()) {
			result.put(e.getKey(), e.getValue());
		}
		return result;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, SpeedHighlightComponent> getHighlightsByUnitId() {
		return highlightsByUnitId;
	}
	
	/**
	 * Does nothing when the organization is unchanged, and throws NullPointerException on a null
	 * ID. Otherwise it wipes all maps, flags and baselines and re-seeds the default map. The
	 * default map is not put back into the container here; the next rebuild re-inserts it.
	 */
	public void organizationChange(String newOrganizationId) {
		if (! newOrganizationId.equals(currentOrganizationId)) {
			currentOrganizationId = newOrganizationId;
			colorMapsByName.clear();
			highlightsByUnitId.clear();
			masterEnable = true;
			enableHighlights.setSelected(masterEnable);
			savedEntryBySolarnetId.clear();
			savedColorMapsByName.clear();
			
			haveDataMessage = false;
			haveSources = false;
			haveUnits = false;

			HighlightColorComponent	defaultMap = HighlightColorComponent.getDefaultInstance( this );
			// Stored under the literal key "default", which is also the name remove() reassigns
			// sensors to.
			colorMapsByName.put("default", defaultMap);
			savedColorMapsByName.put(defaultMap.getColorMapIdentifier(), defaultMap.toMessageElement());
			
			// getComponents returns an array, so removing children during the loop does not
			// disturb the iteration.
			for (Component comp: speedHighlightManagementContainer.getComponents()) {
				if (comp instanceof HighlightColorComponent
						||  comp instanceof SpeedHighlightComponent) {
					speedHighlightManagementContainer.remove(comp);
				}
			}
			revalidate();
			repaint();
			
			setSpeedHighlightComponentVisibility();
		}
	}

	/**
	 * Only detaches the components from the display; colorMapsByName and highlightsByUnitId keep
	 * their contents.
	 */
	public void clear() {
		for (Component comp: speedHighlightManagementContainer.getComponents()) {
			if (comp instanceof HighlightColorComponent
					||  comp instanceof SpeedHighlightComponent) {
				speedHighlightManagementContainer.remove(comp);
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * Only records that sources have arrived; processStreetMapHighlights reads the actual sources
	 * from mapPage.
	 */
	public void handleSourcesMessage(MsgItsDataSources msg) {
		haveSources = true;
	}
	
	public void handleUnitsMessage(Collection<PowerUnit> entries) {
		haveUnits = true;
	}

	// transform JSON structure from SpeedHighlightDataMessage into panel-internal structures
	public void handleSpeedHighlightDataMessage( MsgSpeedHighlightData msg) {
		// Set even when msg is null, so a null message still counts as received and lets the build
		// proceed with defaults.
		haveDataMessage = true;
		if (msg != null) {
			masterEnable = msg.masterEnable;
			enableHighlights.setSelected(masterEnable);

			if (msg.colorMaps != null) {
				// Color maps are applied later on the event thread, while entries below are
				// handled at once on the calling thread.
				SwingUtilities.invokeLater(
						() -> {
							for (SpeedHighlightColorMap colorMapData: msg.colorMaps) {
								savedColorMapsByName.put(colorMapData.name, colorMapData);

								Map<Integer, Color> colorMap = new HashMap<Integer, Color>();
								for (MsgSpeedHighlightData.SpeedHighlightColorMapEntry colorMapEntry: colorMapData.entries) {
									// For example, an entry with value 30 and color (255,0,0)
									// becomes 30 → red; an entry without a color maps its value to
									// null.
									int value = colorMapEntry.value;
									Color color = null;
									if (colorMapEntry.color != null)
										color = new Color(colorMapEntry.color.red, colorMapEntry.color.green, colorMapEntry.color.blue);
									colorMap.put(value, color);
								}

								HighlightColorComponent hcc = new HighlightColorComponent( this );
								hcc.setColorMapIdentifier(colorMapData.name);
								hcc.setColorMap(colorMap);
								colorMapsByName.put(hcc.getColorMapIdentifier(), hcc);								
							}
							stateChange( null );  //initial update of screen structure is done in the stateChange handler
						}
						);
			}

			if (msg.entries != null) {
				for (SpeedHighlightEntryData e: msg.entries) {
					// Stored even when no component exists yet; processStreetMapHighlights applies
					// it when that unit's component is created.
					savedEntryBySolarnetId.put(e.unitSolarnetId, e);
					SpeedHighlightComponent	shc = highlightsByUnitId.get( e.unitSolarnetId );
					if (shc != null)
						addAction( shc.applyMessageToUnit( e ) );
				}
			}
		}
	}

	public boolean isMasterEnable() {
		return masterEnable;
	}

	/**
	 * Stacks from top to bottom: title, enable row, disabled-state glue, auto-populate and save
	 * buttons, separator, and a scroll pane holding the color maps and sensors.
	 */
	public SpeedHighlightManagementPanel(SmartZoneMapPage mapPage) {
		this.mapPage = mapPage;

		int maxWidth = 1000;
		int maxHeight = 50;
		JLabel label = null;
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		setBorder(BorderFactory.createLineBorder(Color.BLACK,1));

		label = new JLabel("Speed Highlight Manager");
		label.setAlignmentX(0.5f);
		add(label);

		GridBagLayout layout = new GridBagLayout();
		// Caps the height at the preferred height so the vertical BoxLayout does not stretch the
		// checkbox row.
		JPanel controls = new JPanel() {
			public Dimension getMaximumSize() {
				return new Dimension(Short.MAX_VALUE, super.getPreferredSize().height);
			}
		};
		controls.setLayout(layout);
		GridBagConstraints c;

		//row one: enable
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.LINE_START;
		enableHighlights.addActionListener( new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Toggling also saves at once, so any other pending edits are persisted along with
				// the new enable state.
				masterEnable = enableHighlights.isSelected();
				setSpeedHighlightComponentVisibility();
				saveChanges();
			}
		});
		controls.add(enableHighlights, c);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		label = new JLabel("Enable Highlights");
		controls.add(label, c);

		add(controls);

		// Shown only while highlights are disabled; it takes the spare height so the header stays
		// at the top.
		speedHighlightsDisabledFiller = Box.createVerticalGlue();
		add(speedHighlightsDisabledFiller);
		
		AbstractButton current = null;
		
		//Init Highlights Button
		autoPopulateHighlightsButton = new JButton(TR.get("Auto Populate Highlights"));
		current = autoPopulateHighlightsButton;
		add(current);
		current.addActionListener(this);
		current.setAlignmentX(0.5f);
		current.setMaximumSize(new Dimension(maxWidth,maxHeight));
		current.setEnabled(true);

		//Apply Button
		commitHighlightChangesButton = new JButton(TR.get("Save Highlight Changes"));
		current = commitHighlightChangesButton;
		add(current);
		current.addActionListener(this);
		current.setAlignmentX(0.5f);
		current.setMaximumSize(new Dimension(maxWidth,maxHeight));
		current.setEnabled(true);

		//Line Separator
		add(new JSeparator(SwingConstants.HORIZONTAL) {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = 10;
				return d;
			}
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			}
		});


		speedHighlightManagementContainer = new JPanel();
		speedHighlightManagementContainer.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 18));

		speedHighlightManagementContainer.setLayout(new BoxLayout(speedHighlightManagementContainer,BoxLayout.PAGE_AXIS));

		label = new JLabel("Highlight Color Maps");
		label.setAlignmentX(0.5f);
		speedHighlightManagementContainer.add(label);

		// default maps are always there
		if (colorMapsByName.size() < 1) {
			HighlightColorComponent	defaultColorMap = HighlightColorComponent.getDefaultInstance( this );
			colorMapsByName.put(defaultColorMap.getColorMapIdentifier(), defaultColorMap);
		}

		for (HighlightColorComponent cc: colorMapsByName.values())
			speedHighlightManagementContainer.add(cc);

		speedHighlightManagementContainer.add(Box.createVerticalStrut(5));

		//Add Color Map Button
		addColorMapButton = new JButton(TR.get("Add Color Map"));
		current = addColorMapButton;
		speedHighlightManagementContainer.add(current);
		current.addActionListener(this);
		current.setAlignmentX(0.5f);
		current.setMaximumSize(new Dimension(maxWidth,maxHeight));
		current.setEnabled(true);
		//Line Separator
		speedHighlightManagementContainer.add(new JSeparator(SwingConstants.HORIZONTAL) {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = 10;
				return d;
			}
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			}
		});
		//Line Separator 2
		speedHighlightManagementContainer.add(new JSeparator(SwingConstants.HORIZONTAL) {
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = 10;
				return d;
			}
			public Dimension getMaximumSize() {
				return super.getPreferredSize();
			}
		});

		Component spacer = Box.createVerticalStrut(10);
		speedHighlightManagementContainer.add(spacer);

		label = new JLabel("Speed Sensors");
		label.setAlignmentX(0.5f);
		speedHighlightManagementContainer.add(label);

		//spacer at the bottom to push the buttons and map controls up.
		speedHighlightManagementContainer.add(Box.createVerticalGlue());
		
		speedHighlightManagementScrollPane = new JScrollPane(speedHighlightManagementContainer);
		speedHighlightManagementScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(speedHighlightManagementScrollPane);

		setSpeedHighlightComponentVisibility();
	}
	
	/**
	 * Reposts itself to the event thread when called from any other thread, because it changes
	 * Swing visibility.
	 */
	private void setSpeedHighlightComponentVisibility() {
		if (! SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater( () -> setSpeedHighlightComponentVisibility() );
			return;
		}
		boolean enabled = enableHighlights.isSelected();
		autoPopulateHighlightsButton.setVisible(enabled);
		commitHighlightChangesButton.setVisible(enabled);
		speedHighlightManagementScrollPane.setVisible(enabled);
		speedHighlightsDisabledFiller.setVisible(! enabled);
		
		revalidate();
		repaint();
	}

	public void processStreetMapHighlights() {
		if (haveDataMessage && haveUnits && haveSources) {
			// Stays 0 if addColorMapButton is never found.
			int insertPoint = 0;
			
			//remove any existing color map components; they are re-added in current order
			for (int i=0; i<speedHighlightManagementContainer.getComponentCount();) {
				Component comp = speedHighlightManagementContainer.getComponent(i);
				if (comp instanceof HighlightColorComponent) {
					speedHighlightManagementContainer.remove(i);
				}
				else if (comp == addColorMapButton) {
					insertPoint = i;
					break;
				}
				else 
					i++;
			}

			for (Entry<String, HighlightColorComponent> e: colorMapsByName.entrySet())
				speedHighlightManagementContainer.add(e.getValue(), insertPoint++);

			//close out unused components
			for (SpeedHighlightComponent comp: highlightsByUnitId.values())
				comp.setInUse(false);

			Map<String, SourceMapData> sourcesByCompositeId = mapPage.getSourcesByCompositeId();
			for (Entry<String, SourceMapData> e: sourcesByCompositeId.entrySet()) {
				String compositeId = e.getKey();
				SourceMapData smd = e.getValue();
				//filter for only speed sensors
				if (smd.getSource().readingType == 0) {
					//filter for sources whose host unit is visible on the map
					boolean isVisible = e.getValue().getHostUnit() != null  &&  mapPage.getVisibleUnits().contains(smd.getHostUnit());
					// Sources whose host unit is null or not visible are skipped, and that unit's
					// component ends up hidden.
					if (isVisible) {
						//has this source appeared before?
						SpeedHighlightComponent comp = highlightsByUnitId.get(smd.getHostUnit().solarnetID);
						if (comp == null) {
							int elements = speedHighlightManagementContainer.getComponentCount();
							comp = new SpeedHighlightComponent(this, smd);
							highlightsByUnitId.put(smd.getHostUnit().solarnetID, comp);
							// elements - 1 places the new component just ahead of the trailing
							// glue.
							speedHighlightManagementContainer.add(comp, elements - 1);	//add just before the spacer at the end

							MsgSpeedHighlightData.SpeedHighlightEntryData data = savedEntryBySolarnetId.get(smd.getHostUnit().solarnetID);
							if (data != null) {
								// A saved entry is applied through the action queue, so its route
								// setup runs after any earlier actions.
								addAction( comp.applyMessageToUnit( data ) );
							}
							else {
								//mark as whatever was already saved or stored via defaults
								MsgSpeedHighlightData.SpeedHighlightEntryData saved = comp.toMessageEntryData();
								savedEntryBySolarnetId.put(comp.getSolarnetId(), saved);
								
								comp.setSavedData(saved);
							}
						}
						else {
							comp.addSource(smd);
						}
						comp.setInUse(true);
					}
				}
			}

			//remove any now unused components from display
			for (Component component: speedHighlightManagementContainer.getComponents()) {
				if (component instanceof SpeedHighlightComponent) {
					SpeedHighlightComponent	hc = (SpeedHighlightComponent) component;
					if (! hc.isInUse())
						speedHighlightManagementContainer.remove(hc);
				}
			}
		}
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		
		// Disables the button while it queues work; performAction turns it back on once the queue
		// drains.
		if (source == autoPopulateHighlightsButton) {
			SwingUtilities.invokeLater( () -> {			
				autoPopulateHighlightsButton.setEnabled( false );
	 			for (Component c: speedHighlightManagementContainer.getComponents()) {
					if (c instanceof SpeedHighlightComponent) {
						SpeedHighlightComponent hc = (SpeedHighlightComponent) c;
						// Example: type 1 with a route of one point is queued, type 1 with two
						// points is skipped, and type 0 is always queued, but only for components
						// with highlighting enabled.
						if (hc.isEnableHighlight()) {
							// route select types: 1 = auto, 0 = best try
							if ((hc.getRouteSelectType() == 1  && 
									(hc.getRoute() == null  ||  hc.getRoute().size() < 2))
									||
									hc.getRouteSelectType() == 0) {

								InitializationAction	ia = new InitializationAction();
								ia.bestTryAutoRoute = true;
								ia.highlightComponent = hc;
								addAction( ia );
							}
						}
					}
				}
	 			//re-enables the button when there is nothing to do
	 			performAction();
			});
		}
		else if (source == commitHighlightChangesButton) {
			saveChanges();
		}
		else if (source == addColorMapButton) {
			// Unlike processStreetMapHighlights, this scan does not stop at the button.
			// insertPoint ends as the button's index after the maps before it are removed.
			SwingUtilities.invokeLater( () -> {			
				//remove existing components due to new ordering (default is first)
				int insertPoint = 0;
				for (int i=0; i<speedHighlightManagementContainer.getComponentCount();) {
					Component c = speedHighlightManagementContainer.getComponent(i);
					if (c == addColorMapButton)
						insertPoint = i;
					if (c instanceof HighlightColorComponent) {
						speedHighlightManagementContainer.remove(c);
					}
					else
						i++;
				}

				//empty name until value is filled in
				colorMapsByName.put("", new HighlightColorComponent( this ));

				for (HighlightColorComponent hcc: colorMapsByName.values())
					speedHighlightManagementContainer.add(hcc, insertPoint++);

				revalidate();
				repaint();
			});
		}
	}


	/**
	 * Runs on the calling thread. It builds the message from every map and every unit component,
	 * hidden ones included, and resets both baselines to what was written.
	 */
	public void saveChanges() {
		MsgSpeedHighlightData msg = new MsgSpeedHighlightData();
		msg.masterEnable = masterEnable;

		List<SpeedHighlightColorMap> colorMapList = new ArrayList<SpeedHighlightColorMap>();
		for (HighlightColorComponent hcc: colorMapsByName.values()) {
			SpeedHighlightColorMap shcm = hcc.toMessageElement();
			colorMapList.add(shcm);
			savedColorMapsByName.put(hcc.getColorMapIdentifier(), shcm);
		}
		msg.colorMaps = colorMapList.toArray(new SpeedHighlightColorMap[0]);

		List<SpeedHighlightEntryData> entryList = new ArrayList<SpeedHighlightEntryData>();
		for (Entry<String, SpeedHighlightComponent> e: highlightsByUnitId.entrySet()) {
			SpeedHighlightEntryData ed = e.getValue().toMessageEntryData();
			entryList.add(ed);
			savedEntryBySolarnetId.put(e.getValue().getSolarnetId(), ed);
			// Gives each sensor component the entry just saved, so it can compare against it when
			// reporting unsaved changes.
			e.getValue().checkComponentForChange(ed);
		}
		msg.entries = entryList.toArray(new SpeedHighlightEntryData[0]);

		String messageJson = new GsonBuilder().setPrettyPrinting().create().toJson(msg);
		// Keyed by CommandCenter.currentSolarNetOrganizationID, not by this panel's
		// currentOrganizationId field.
		String prefKey = new StringBuilder("SmartZone Map Highlight Speeds Data Message - ").append(CommandCenter.currentSolarNetOrganizationID).toString();
		CommandCenter.preferences.put(prefKey, messageJson);
		
		handleUnsavedChangeStatus();
	}

	/**
	 * Re-keys colorMapsByName by each component's current identifier and redisplays the maps in
	 * that order. handleUnsavedChangeStatus posts its check after this queued rebuild, so the
	 * check sees the re-keyed map.
	 */
	public void stateChange(Object source) {
		SwingUtilities.invokeLater( () -> {
			//remove from display and put back in new order
			int insertPoint = 0;
			for (int i=0; i<speedHighlightManagementContainer.getComponentCount();) {
				Component c = speedHighlightManagementContainer.getComponent(i);
				if (c == addColorMapButton)
					insertPoint = i;
				if (c instanceof HighlightColorComponent) {					
					speedHighlightManagementContainer.remove(c);
				}
				else
					i++;
			}

			//put back in alpha order by ColorMapIdentifier
			TreeMap<String, HighlightColorComponent> sortedColorMap = new TreeMap<String, HighlightColorComponent>();
			String oldName = null;
			String newName = null;
			for (Entry<String, HighlightColorComponent> e: colorMapsByName.entrySet()) {
				// Example: the key "" with identifier "fast" sets oldName "" and newName "fast".
				// If several keys differ, only the last one found is passed on to the sensors.
				if (!e.getKey().equals(e.getValue().getColorMapIdentifier())) {
					oldName = e.getKey();
					newName = e.getValue().getColorMapIdentifier();
				}
				// Components that share an identifier collapse into one entry here, with the last
				// one winning.
				sortedColorMap.put(e.getValue().getColorMapIdentifier(), e.getValue());
			}
			colorMapsByName = sortedColorMap;

			for (HighlightColorComponent hcc: colorMapsByName.values())
				speedHighlightManagementContainer.add(hcc, insertPoint++);

			//refresh combo boxes
			for (SpeedHighlightComponent shc: highlightsByUnitId.values()) {
				if (newName != null)
					shc.resetColormapComboBox(oldName, newName);
				shc.determineHighlightColor();
			}
			revalidate();
			repaint();
			mapPage.mapKit.getMainMap().repaint();
		});
		handleUnsavedChangeStatus();
	}

	/**
	 * Returns true only when no current key equals newValue. Keys can lag behind identifiers until
	 * stateChange runs.
	 */
	public boolean isNameChangeValid(String newValue) {
		HighlightColorComponent hcc = colorMapsByName.get(newValue);
		if (hcc == null)
			return true;
		else
			return false;
	}

	/**
	 * Throws ClassCastException for anything that is not a HighlightColorComponent.
	 */
	public void remove(Object item) {
		HighlightColorComponent hcc = (HighlightColorComponent) item;

		//remove from display
		for (Component comp: speedHighlightManagementContainer.getComponents()) {
			if (hcc == comp)
				speedHighlightManagementContainer.remove(comp);
		}

		String removedName = hcc.getColorMapIdentifier();
		// A null identifier maps to "", the key used for a new unnamed map.
		if (removedName == null)
			removedName = "";

		colorMapsByName.remove(removedName);

		for (SpeedHighlightComponent shc: highlightsByUnitId.values()) {
			// Sensors using the removed map are switched to "default".
			shc.resetColormapComboBox(removedName, "default");
			shc.determineHighlightColor();
		}

		revalidate();
		repaint();
		mapPage.mapKit.getMainMap().repaint();
		
		handleUnsavedChangeStatus();
	}

	/**
	 * Runs on the event thread and re-posts the button update. Flags each color map against its
	 * baseline, counts baseline names that no longer exist as deleted maps, and checks every
	 * sensor component.
	 */
	public void handleUnsavedChangeStatus() {
		SwingUtilities.invokeLater(()->
		{
			synchronized(this) {
				boolean uncommitedChanges = false;

				Set<String> savedColorMapNames = new HashSet<String>();
				savedColorMapNames.addAll(savedColorMapsByName.keySet());
				for (HighlightColorComponent hcc: colorMapsByName.values()) {
					savedColorMapNames.remove(hcc.getColorMapIdentifier());

					if (hcc.detectChanges(savedColorMapsByName.get(hcc.getColorMapIdentifier()))) {
						hcc.setUnsavedChangeStatus(true);
						uncommitedChanges = true;
					}
					else 
						hcc.setUnsavedChangeStatus(false);
				}
				// A name that is still in the baseline but absent from the current maps means a
				// map was removed or renamed since the last save.
				if (! savedColorMapNames.isEmpty())
					uncommitedChanges = true;

				for (SpeedHighlightComponent shc: highlightsByUnitId.values()) {
					if (shc.isUnsavedChangeStatus())
						uncommitedChanges = true;
				}
				boolean buttonEnabled = uncommitedChanges;
				SwingUtilities.invokeLater(()-> commitHighlightChangesButton.setEnabled(buttonEnabled));
			}
		}
		);
	}
}
