/*
 * Lets a user place an incident marker on the SmartZone map, snap it to a nearby named street and
 * direction, and track whether its settings differ from the last saved payload. A position comes
 * from a one-click map capture started by startProcess, from the position text field, from another
 * unit's position or from saved data. setPosition then creates or removes the map component and
 * starts an Overpass street lookup on the IO thread pool. That lookup's result is moved to the
 * Swing event thread, fills the street selector and, through selectMatchingStreet, snaps the
 * position and sets the exit and escape vectors. Nearly every setter ends in detectChanges, which
 * compares the fields with initialState on the event thread and tells the map page when the
 * unsaved flag flips. The inner SmartZoneMapComponent reads the provider's fields and widgets to
 * draw the pin, its name and the short road stubs.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.smartzone.PolylineListener;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.streetmaphighlight.SpeedHighlightComponent;
import com.seltanex.solarnet.PartnerFeedInstancePayload;
import com.seltanex.ui.ColorDef;
import com.seltanex.ui.SteelCheckBox;
import com.seltanex.util.SvgIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jxmapviewer.viewer.GeoPosition;

/**
 * An incident is like a stationary unit, placed at a chosen position and
 * optionally matched to a nearby street and direction.
 */
public class PartnerFeedIncidentProvider implements PartnerFeedProvider {

	private static String LOG_ID = "PartnerFeedIncidentProvider";

	public static final String SPINNER_IMAGE_PATH = "images/loading-spinner.gif";



	/**
	 * user is stepping through phases
	 */
	// phase r: waiting for the user to pick a point on the map
	private static final int CURRENT_STEP_GET_POINTS = 0;

	// phase e: editing is allowed
	private static final int CURRENT_STEP_EDIT = 1;




	// current position on map, also shown in the position text field
	private GeoPosition nominalPosition;

	// name of this instance (as shown in the accordion pane header)
	private String instanceName;

	// last known unsaved-changes state (null until first checked)
	private Boolean hasUnsavedChanges;

	// flag to show an icon on the map (requires a selected position first)
	private boolean showAsUnitOnMap = true;

	// for an incident, will depend on context
	private boolean showOnMapOnlyDuringAlert;

	// closest street name to selected point
	private String matchingStreetName;

	// direction vector
	private GeoPosition exitVector;

	// whether the matched street is used in both directions
	private boolean bothDirections;

	// left hand normal of the exit vector
	private GeoPosition escapeVector = new GeoPosition(-1.0, 0.0);

	// get position from existing unit
	// null for none
	private String unitForPosition;


	// top level partner feed view component
	private PartnerFeedComponent parent;

	// main settings panel
	private JPanel guiPanel;


	// current step of position capture
	private int currentStep;


	/**
	 * Created at field initialization, so setPosition, the capture listener and the reconstructing
	 * constructor can write to it whether or not createGui has placed it yet.
	 */
	private JTextField nominalPositionTextField = new JTextField(30);
	/**
	 * Last text written to or accepted from the position field; focusLost compares against it so
	 * that only a real edit is parsed, and actionCanceled writes it back after startProcess
	 * blanked the field.
	 */
	private String nominalPositionTextCurrentValue = "";


	private JButton resetPositionButton;
	private JTextField sensorNameTextField;
	/**
	 * Name text last seen by the document listener; events that leave the text unchanged are
	 * filtered out before setSensorName runs.
	 */
	private String currentSensorNameText = "";

	// report on smart zone map
	// (created after first point selected)
	private SmartZoneMapComponent mapComponent;


	/**
	 * Built by the first showMessage call and added to the parent's panel, then reused; it stays
	 * null until a capture is started.
	 */
	private JPanel messagePanel = null;

	/**
	 * Its label mirrors parent.isSelected and is refreshed in setSelected.
	 */
	private JButton selectDeselectButton;


	/**
	 * Receives the outcome of the map capture that startProcess begins; only the first point of
	 * the polyline is used as the incident position.
	 */
	private class CaptureRouteListener implements PolylineListener {

		@Override
		public void setPolyline(List<GeoPosition> points) {
			Log.info(LOG_ID, "got polyline callback");
			// Moving to the edit step before setupComponents is what enables the name field.
			currentStep = CURRENT_STEP_EDIT;
			// messagePanel exists here because startProcess calls showMessage before it starts the
			// capture.
			messagePanel.setVisible(false);
			guiPanel.setVisible(true);
			// setPosition recreates the map component that startProcess removed and starts the
			// street lookup for the clicked point.
			setPosition(points.get(0));
			setupComponents();
		}


		@Override
		public void actionCanceled() {
			// Dropping the listener after a cancel leaves the step unchanged when no position is
			// kept, so a step still on point capture restarts capture if selection is turned on
			// again. A position kept from before a reset is edited and shown on the map again.
			routeListener = null;
			if ( nominalPosition != null ) {
				currentStep = CURRENT_STEP_EDIT;
				nominalPositionTextField.setText(nominalPositionTextCurrentValue);
				// startProcess removed the map component but left nominalPosition set, so a fresh
				// component is made and registered again under the parent id.
				mapComponent = new SmartZoneMapComponent();
				parent.getMapPage().addPartnerFeedMapComponent(parent.getId(), PartnerFeedIncidentProvider.this);
				setupComponents();
			}
			if ( messagePanel != null ) {
				messagePanel.setVisible(false);
			}
			guiPanel.setVisible(true);
			detectChanges();
		}


		@Override
		public void cancelWithError(Exception errorException) {
			// An error during capture is handled exactly like a user cancel.
			actionCanceled();	
		}

	}

	/**
	 * Set when a capture starts and cleared on cancel or on deselection while waiting for a point.
	 */
	private CaptureRouteListener routeListener;
	/**
	 * Index 0 is the "none" entry; the other entries are the friendly ids of the map page's units
	 * when the GUI was built.
	 */
	private JComboBox<String> unitForPositionSelector;

	/**
	 * Central entry for a new position from the capture, the text field or a unit. A non-null
	 * position gets its text, a map component created once and registered with the map page, and a
	 * street lookup; null removes the component, so getNominalPosition and shouldShowUnit then
	 * report nothing. The previous street name and vectors are not cleared here; they change only
	 * when a lookup result arrives.
	 */
	private void setPosition(GeoPosition newPosition) {
		nominalPosition = newPosition;
		if ( nominalPosition != null ) {
			// GeoPosition's string form is what the field shows; storing the same string means a
			// later focusLost sees no edit.
			nominalPositionTextCurrentValue = ""+nominalPosition;			
			nominalPositionTextField.setText(nominalPositionTextCurrentValue);
			if ( mapComponent == null ) {
				mapComponent = new SmartZoneMapComponent();
				parent.getMapPage().addPartnerFeedMapComponent(parent.getId(), this);
			}
		}
		else if ( mapComponent != null ) {
			parent.getMapPage().removePartnerFeedMapComponent(parent.getId());
			mapComponent = null;
		}

		// The update is scheduled in both branches, so adding and removing the marker are both
		// redrawn.
		parent.getMapPage().scheduleMapUpdate(false);

		if ( nominalPosition != null ) {
			// The lookup is asynchronous; its matches arrive later on the event thread through
			// setMatchingRoads.
			streetLookup(nominalPosition);
		}
		detectChanges();
	}


	/**
	 * first construction
	 * @param parent
	 */
	public PartnerFeedIncidentProvider(PartnerFeedComponent parent) {

		// Nothing is set for a new instance, so currentStep stays at its default of 0, the
		// point-capture step, and the name field starts disabled.
		try {
			this.parent = parent;

			createGui();
			setupComponents();
			// Writing the fresh settings into initialState makes them the baseline, so a new
			// instance starts without the unsaved-changes warning; populateMessage reads the name
			// field, so createGui has to run first.
			populateMessage(initialState);
			detectChanges();
		}
		catch ( Exception e ) {
			Log.error(LOG_ID, "constructor error for new instance", e);
			// Logged here and rethrown, so the caller still sees the failure.
			throw e;
		}
	}



	/**
	 * reconstruction from saved data
	 * @param instanceData
	 */
	public PartnerFeedIncidentProvider(PartnerFeedComponent parent, PartnerFeedInstancePayload instanceData) {
		// The saved fields are copied before createGui because it reads unitForPosition,
		// matchingStreetName and instanceName to preset the unit selector, the current-street
		// label and the name field.
		try { 
			this.parent = parent;

			instanceName = instanceData.instanceName;
			if ( instanceData.showAsUnit != null ) {
				showAsUnitOnMap = instanceData.showAsUnit;
			}

			if ( instanceData.showOnlyWhenAlerting != null ) {
				showOnMapOnlyDuringAlert = instanceData.showOnlyWhenAlerting;
			}
			matchingStreetName = instanceData.streetName;
			if ( instanceData.exitVector != null ) {
				// Example: a saved exit vector of (0.0003, 0.0004) gives an escape vector of
				// (-0.0004, 0.0003).
				exitVector = new GeoPosition(instanceData.exitVector.getLatitude(),instanceData.exitVector.getLongitude());
				// left hand normal for drawing rectangle
				escapeVector = new GeoPosition(-exitVector.getLongitude(),exitVector.getLatitude());
			}
			bothDirections = instanceData.bothDirections;
			if ( instanceData.unitForPosition != null ) {
				unitForPosition = instanceData.unitForPosition;
			}


			createGui();

			// With a saved position the instance opens in the edit step with its marker
			// registered, and no street lookup runs, so the saved street name and vectors are kept
			// as loaded.
			if ( instanceData.nominalPosition != null ) {
				currentStep = CURRENT_STEP_EDIT;
				nominalPosition = new GeoPosition(instanceData.nominalPosition.getLatitude(),instanceData.nominalPosition.getLongitude());

				nominalPositionTextCurrentValue = ""+nominalPosition;			
				nominalPositionTextField.setText(nominalPositionTextCurrentValue);

				mapComponent = new SmartZoneMapComponent();
				parent.getMapPage().addPartnerFeedMapComponent(parent.getId(), this);
			}
			else {
				// Without a saved position the instance waits in the capture step, but no capture
				// is started here.
				currentStep = CURRENT_STEP_GET_POINTS;
			}

			setupComponents();


			// The saved payload replaces the default empty baseline, so a freshly loaded instance
			// shows no unsaved changes.
			setSavePointData(instanceData);
			detectChanges();
		}
		catch ( Exception e ) {
			Log.error(LOG_ID, "constructor error reconstituting a saved instance ", e);
			throw e;
		}

	}


	@Override
	public String getName() {
		// A null or empty name falls back to the parent's id, which is also the key used to
		// register the map component.
		if ( instanceName == null || instanceName.isEmpty() ) {
			return parent.getId();
		}
		return instanceName;
	}



	@Override
	public void makeInitialRequests() {
		// no requests for incidents

	}

	/**
	 * Set the saved state that current settings are compared against.
	 * Called from the reconstituting constructor.
	 * 
	 */
	@Override
	public void setSavePointData(PartnerFeedInstancePayload savedState) {
		// The check reruns at once, so the warning clears as soon as the new baseline matches the
		// current settings.
		initialState = savedState;
		detectChanges();
	}


	@Override
	public String getSensorId() {
		return parent.getId();
	}


	// -----------------------------------------------
	// carry over from model unit selection
	@Override
	public GeoPosition getNominalPosition() {
		// A position without a map component is reported as null, so a position kept during a
		// reset capture is hidden from the map until a point or cancel restores the component.
		return mapComponent != null ? nominalPosition : null;
	}

	// -----------------------------------------------
	// carry over from model unit selection
	@Override
	public GeoPosition getEscapeVector() {
		// Same gate as getNominalPosition, so the map never gets a direction for a marker that
		// isn't there.
		return mapComponent != null ? escapeVector : null;
	}

	// -----------------------------------------------
	// carry over from model unit selection
	@Override
	public AbstractMapComponent getSmartZoneMapComponent() {
		// Null whenever no position is set or a capture is waiting for a click.
		return mapComponent;
	}

	// -----------------------------------------------
	// carry over from model unit selection
	@Override
	public boolean isSelected() {
		// all legacy display in SmartZone map depends on this state
		// so do not use local setting
		return parent.isSelected();
	}




	/**
	 * {@inheritDoc}
	 *
	 * This should create but not have populated components all displayed in single create
	 * and setup phases. Can be called more than once but does nothing after first call.
	 *
	 * prereqs: For the most basic build, this is called before anything else.
	 *
	 *
	 * Assumes ready to make a default gui.
	 *
	 */
	@Override
	public Component createGui() {
		// Repeat calls return the panel already built, so the widgets and their listeners are
		// created only once.
		if ( guiPanel != null ) {
			return guiPanel;
		}


		final GridBagLayout layout = new GridBagLayout(); 
		guiPanel = new JPanel(layout);


		// gridy starts at GridBagConstraints.RELATIVE, which is -1, so the first increment puts
		// the warning on row 0; each later section takes the next row from this shared counter,
		// and sections with their own constraints copy gridy from it with a pre-increment to keep
		// rows in order.
		final GridBagConstraints constraints = new GridBagConstraints();

		// ----------------------------------------
		// label on top to warn user there are unsaved changes
		unsavedChangeWarning = new JPanel();
		unsavedChangeWarning.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel unsavedChangeWarningLabel = new JLabel("\u2757 unsaved changes");
		unsavedChangeWarningLabel.setFont  (unsavedChangeWarningLabel.getFont().deriveFont(24.0f) );
		unsavedChangeWarningLabel.setForeground(Color.RED);
		unsavedChangeWarning.add(unsavedChangeWarningLabel);

		// Hidden until detectChanges finds a difference from the baseline.
		unsavedChangeWarning.setVisible(false);

		// this needs to be kept up to date
		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 3;
		constraints.anchor =  GridBagConstraints.CENTER;
		guiPanel.add(unsavedChangeWarning, constraints);


		// ----------------------------------------
		selectDeselectButton = new JButton(parent.isSelected() ? "deselect" : "select");
		selectDeselectButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selection is held by the parent; setSelected refreshes the label of this button.
				parent.setSelected(!parent.isSelected());
			}});


		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 3;
		constraints.anchor =  GridBagConstraints.CENTER;
		guiPanel.add(selectDeselectButton, constraints);






		// ----------------------------------------
		SeparatorTitled positionSeparator = new SeparatorTitled("position");
		GridBagConstraints separatorConstraints = new GridBagConstraints();
		// The pre-increment advances the shared counter too, so the next section does not land on
		// the separator's row.
		separatorConstraints.gridy = ++constraints.gridy;
		separatorConstraints.gridx = 0;
		separatorConstraints.gridwidth = 3;
		separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
		guiPanel.add(positionSeparator, separatorConstraints);






		// ----------------------------------------
		final Map<String, PowerUnit> allUnitsByFriendlyId = parent.getMapPage().getAllUnitsByFriendlyId();

		GridBagConstraints selectorConstraints = new GridBagConstraints();
		selectorConstraints.gridy = ++constraints.gridy;
		selectorConstraints.gridx = 0;
		selectorConstraints.gridwidth = 3;
		selectorConstraints.fill = GridBagConstraints.HORIZONTAL;
		selectorConstraints.anchor = GridBagConstraints.WEST;

		List<String> unitList = new ArrayList<>();
		// "none" stands for no source unit and is kept at index 0.
		unitList.add("none");
		unitList.addAll(allUnitsByFriendlyId.keySet());
		unitForPositionSelector = new JComboBox<String>(unitList.toArray(new String[unitList.size()]));
		unitForPositionSelector.setSelectedIndex(0);


		// restore the previously chosen unit, if any
		for ( int i=1; i<unitForPositionSelector.getItemCount(); i++ ) {
			// Starts at 1 to skip "none"; a null unitForPosition matches nothing, so "none" stays
			// selected.
			if ( unitForPositionSelector.getItemAt(i).equals(unitForPosition) ) {
				unitForPositionSelector.setSelectedIndex(i);
			}
		}


		unitForPositionSelector.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String selectedUnitForPosition = (String)unitForPositionSelector.getSelectedItem();
				PowerUnit unit = parent.getMapPage().getAllUnitsByFriendlyId().get(selectedUnitForPosition);
				// A missing unit or one whose position can't be displayed resets the choice to
				// "none"; picking "none" also ends here unless some unit has that friendly id.
				if ( unit == null || !SmartZoneMapDrawUtil.positionIsDisplayable(unit.geoPosition) ) {
					unitForPositionSelector.setSelectedIndex(0);
					// Only the link to the unit is cleared; the position already set stays.
					unitForPosition = null;
					detectChanges();
				}
				else {
					unitForPosition = selectedUnitForPosition;
					// setPosition starts a street lookup for the unit's position, and the
					// automatic street match can then move nominalPosition to the road's nearest
					// point.
					setPosition(unit.geoPosition);
				}

			}
		});

		final JPanel selectorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		guiPanel.add(selectorPanel, selectorConstraints);

		JLabel unitLabel = new JLabel("Get Position From Unit ");
		selectorPanel.add(unitLabel);
		selectorPanel.add(unitForPositionSelector);





		// ----------------------------------------
		JLabel label;
		label = new JLabel("Nominal Position");

		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.LINE_START;
		guiPanel.add(label,constraints);

		nominalPositionTextField.setToolTipText("Enter position as latitude, longitude");
		constraints.gridy++;
		guiPanel.add(nominalPositionTextField,constraints);
		nominalPositionTextField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent evt) {

				// Only an edited text is parsed; leaving the field unchanged just rechecks the
				// unsaved state.
				if ( !nominalPositionTextCurrentValue.equals(nominalPositionTextField.getText()) ) {
					nominalPositionTextCurrentValue = nominalPositionTextField.getText();
					GeoPosition pos = null;
					try {
						pos = TrafficServiceComponent.parseGeoPositionString(nominalPositionTextCurrentValue);
					}
					catch ( Exception ex ) {
						// On a parse failure pos stays null, so the setPosition below clears the
						// position and removes the marker.
						JOptionPane.showInternalMessageDialog(parent.getMapPage().mapKit.getMainMap(), "Could not get latitude, longitude from input");						
					}
					setPosition(pos);
				}

				detectChanges();
			}

			@Override
			public void focusGained(FocusEvent evt) {
			}
		});


		// ----------------------------------------
		resetPositionButton = new JButton();
		resetPositionButton.setText("Reset Position");
		resetPositionButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Resetting starts a fresh one-click capture; the old position stays stored until
				// a new point arrives or the capture is cancelled.
				startProcess();
			}


		});


		final GridBagConstraints resetConstraints = new GridBagConstraints();

		resetConstraints.gridy = ++constraints.gridy;
		resetConstraints.gridx = 0;
		resetConstraints.gridwidth = 3;
		resetConstraints.anchor =  GridBagConstraints.CENTER;
		guiPanel.add(resetPositionButton, resetConstraints);



		// ----------------------------------------


		SeparatorTitled streetSeparator = new SeparatorTitled("street matching");
		GridBagConstraints streetSeparatorConstraints = new GridBagConstraints();
		streetSeparatorConstraints.gridy = ++constraints.gridy;
		streetSeparatorConstraints.gridx = 0;
		streetSeparatorConstraints.gridwidth = 3;
		streetSeparatorConstraints.fill = GridBagConstraints.HORIZONTAL;
		guiPanel.add(streetSeparator, streetSeparatorConstraints);






		// SMART ROAD MATCH SELECTION
		GridBagConstraints streetSelectorConstraints = new GridBagConstraints();
		streetSelectorConstraints.gridy = ++constraints.gridy;
		streetSelectorConstraints.gridx = 0;
		streetSelectorConstraints.gridwidth = 3;
		streetSelectorConstraints.fill = GridBagConstraints.HORIZONTAL;
		streetSelectorConstraints.anchor = GridBagConstraints.WEST;

		// Hidden until the first lookup result, when setMatchingRoads shows it and hides the
		// current-street panel.
		streetSnapSelectorPanel = new JPanel();
		streetSnapSelectorPanel.setLayout(new BoxLayout(streetSnapSelectorPanel, BoxLayout.PAGE_AXIS));


		guiPanel.add(streetSnapSelectorPanel, streetSelectorConstraints);

		JLabel selectStreetLabel = new JLabel("Select a street and direction");
		selectStreetLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		streetSnapSelectorPanel.add(selectStreetLabel);













		List<String> streetList = new ArrayList<>();
		// Placeholder until setMatchingRoads refills the selector.
		streetList.add("none available");
		streetSnapSelector = new JComboBox<String>(streetList.toArray(new String[streetList.size()]));
		streetSnapSelector.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent arg0) {

				// Entries map to results through streetMatchesByName, which setMatchingRoads fills
				// before it shows this panel; a placeholder or null selection finds no result, and
				// selectMatchingStreet then clears the street name.
				String selectStreet = (String)streetSnapSelector.getSelectedItem();
				OpenStreetMapHelper.PolylineMatchingResult match = streetMatchesByName.get(selectStreet);

				selectMatchingStreet(selectStreet, match);

			}
		});


		streetSnapSelector.setAlignmentX(Component.LEFT_ALIGNMENT);
		streetSnapSelectorPanel.add(streetSnapSelector);

		streetSnapSelectorPanel.setVisible(false);


		// -------------------------------------------------------------
		GridBagConstraints currentSelectionConstraints = new GridBagConstraints();
		currentSelectionConstraints.gridy = ++constraints.gridy;
		currentSelectionConstraints.gridx = 0;
		currentSelectionConstraints.gridwidth = 3;
		currentSelectionConstraints.fill = GridBagConstraints.HORIZONTAL;
		currentSelectionConstraints.anchor = GridBagConstraints.WEST;

		// Shows the saved or selected street while no lookup result has arrived; setMatchingRoads
		// hides it.
		streetMatchCurrentSelectionPanel = new JPanel();
		streetMatchCurrentSelectionPanel.setLayout(new BoxLayout(streetMatchCurrentSelectionPanel, BoxLayout.PAGE_AXIS));


		guiPanel.add(streetMatchCurrentSelectionPanel, currentSelectionConstraints);

		JLabel currentStreetLabel = new JLabel("Current street (reset position to change)");
		currentStreetLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		streetMatchCurrentSelectionPanel.add(currentStreetLabel);


		streetMatchCurrentSelectionLabel = new JLabel();
		if ( matchingStreetName != null ) {
			streetMatchCurrentSelectionLabel.setText(matchingStreetName);
		}
		else {
			streetMatchCurrentSelectionLabel.setText("no street selected (reset position to find nearby streets)");
		}
		streetMatchCurrentSelectionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		streetMatchCurrentSelectionPanel.add(streetMatchCurrentSelectionLabel);





		// ----------------------------------------
		SeparatorTitled displaySeparator = new SeparatorTitled("display");
		GridBagConstraints displaySeparatorConstraints = new GridBagConstraints();
		displaySeparatorConstraints.gridy = ++constraints.gridy;
		displaySeparatorConstraints.gridx = 0;
		displaySeparatorConstraints.gridwidth = 3;
		displaySeparatorConstraints.fill = GridBagConstraints.HORIZONTAL;
		guiPanel.add(displaySeparator, displaySeparatorConstraints);







		// ----------------------------------------

		label = new JLabel("Name");

		constraints.gridy++;
		constraints.anchor = GridBagConstraints.LINE_START;
		guiPanel.add(label, constraints);

		sensorNameTextField = new JTextField(30);
		constraints.gridy++;
		guiPanel.add(sensorNameTextField, constraints);

		// A restored name also goes through setSensorName, which turns a blank name into null.
		if ( instanceName != null ) {
			sensorNameTextField.setText(instanceName);
			currentSensorNameText = sensorNameTextField.getText();
			setSensorName(currentSensorNameText);
		}


		// Runs on every document change, so instanceName and the pin's label follow the typing.
		sensorNameTextField.getDocument().addDocumentListener((SpeedHighlightComponent.SimpleDocumentListener) e -> {
			if ( !currentSensorNameText.equals(sensorNameTextField.getText()) ) {
				currentSensorNameText = sensorNameTextField.getText();
				setSensorName(currentSensorNameText);
			}
		});


		// ----------------------------------------
		SteelCheckBox showOnMapCheckBox = new SteelCheckBox("Show on map");
		showOnMapCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The change is applied in a later event-thread pass; setShowAsUnitOnMap then
				// refreshes all partner feed map components.
				SwingUtilities.invokeLater(() -> {
					setShowAsUnitOnMap(showOnMapCheckBox.isSelected());
				});
			}});
		showOnMapCheckBox.setSelected(showAsUnitOnMap);
		showOnMapCheckBox.setColored(true);
		showOnMapCheckBox.setSelectedColor(ColorDef.GREEN);

		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.LINE_START;
		guiPanel.add(showOnMapCheckBox, constraints);




		return guiPanel;
	}

	/**
	 * The pin label gets the raw text, blank included, while instanceName is stored as null when
	 * blank, so getName falls back to the parent id and settingsHaveChanged treats a blank name as
	 * unset.
	 */
	public void setSensorName(String newSensorName) {
		instanceName = newSensorName;
		if ( mapComponent != null ) {
			mapComponent.setSensorName(instanceName);
		}

		if ( instanceName != null && instanceName.trim().isEmpty() ) {
			instanceName = null;
		}

		detectChanges();
	}


	/**
	 * Refreshing the map components lets the map reread shouldShowUnit.
	 */
	public void setShowAsUnitOnMap(boolean showSensorOnMap) {
		showAsUnitOnMap = showSensorOnMap;
		parent.getMapPage().refreshPartnerFeedMapComponents();
		detectChanges();
	}



	/**
	 * setup child components which depend on current step and state changes
	 */
	private void setupComponents() {
		// Reset stays available in both steps; the name can be edited only once the step is past
		// point capture.
		resetPositionButton.setEnabled(true);
		sensorNameTextField.setEnabled(currentStep > CURRENT_STEP_GET_POINTS);
	}

	/**
	 * Starts a one-click position capture: blanks the field but keeps nominalPosition, selects the
	 * parent if needed, removes the marker so the map sees no position, and swaps the settings
	 * panel for the capture message. The result comes back through
	 * CaptureRouteListener.setPolyline or actionCanceled.
	 */
	@Override
	public void startProcess() {
		currentStep = CURRENT_STEP_GET_POINTS;
		nominalPositionTextField.setText("");

		if ( !parent.isSelected() ) {
			parent.setSelected(true);
		}

		if ( mapComponent != null ) {
			parent.getMapPage().removePartnerFeedMapComponent(parent.getId());
			mapComponent = null;
		}

		showMessage("The mouse is capturing.\n\nClick a point on the map.");

		setupComponents();

		// this will capture a polyline
		// when user clicks over the map, it ends immediately
		routeListener = new CaptureRouteListener();
		parent.getMapPage().mouseCapturePolyline(1,routeListener);				
		parent.getMapPage().repaint();
		// nominalPosition is unchanged here, so this check reports a change only if other settings
		// already differed.
		detectChanges();
	}

	/**
	 * Keeps this view in step with the parent's selection. Only in the capture step does it change
	 * behaviour: deselecting cancels the mouse capture and drops the listener, selecting starts a
	 * new capture. In the edit step only the button label and enabled states are refreshed.
	 */
	@Override
	public void setSelected() {

		selectDeselectButton.setText(parent.isSelected() ? "deselect" : "select");
		setupComponents();

		if ( currentStep == CURRENT_STEP_GET_POINTS ) {
			if ( !parent.isSelected() ) {
				// turn off route capture mode
				parent.getMapPage().cancelMouseCapture();
				routeListener = null;
			}
			else {
				startProcess();
			}
		}
	}






	/**
	 * SmartZone map component
	 *
	 */
	public class SmartZoneMapComponent extends AbstractMapComponent {

		private static final long serialVersionUID = 1L;
		private JLabel idLabel = new JLabel();
		/**
		 * Arrow point set by the map page through setArrowPosition; it is passed to the draw
		 * utility for painting and sizing and saved as a location hint.
		 */
		private int xArrow;
		private int yArrow;
		/**
		 * Written on each paint from the point the draw utility returns, and read back through
		 * getPositionOffset.
		 */
		private int xOffset;
		private int yOffset;
		protected JLabel pinIconLabel;
		protected JLabel sensorNameLabel;
		/**
		 * Empty panel below the name that getSubComponentContainer hands to callers for extra
		 * content.
		 */
		private JComponent pinSubComponent;



		/**
		 * Short polylines from the nominal position along the exit vector,
		 * plus the reverse direction when both directions apply.
		 */
		public Collection<OpenStreetMapHelper.PolylineMatchingResult> getMatchingRoads() {

			// An empty list is returned until a street is matched and a position and exit vector
			// exist, so no road stubs are drawn before then.
			Collection<OpenStreetMapHelper.PolylineMatchingResult> matches = new ArrayList<>();

			if ( matchingStreetName == null ||
					matchingStreetName.trim().length() <=0 ||
					nominalPosition == null ||
					exitVector == null ) { 
				return matches;
			}


			OpenStreetMapHelper.PolylineMatchingResult pmr = new OpenStreetMapHelper.PolylineMatchingResult();
			List<GeoPosition> polyline = new ArrayList<>();
			polyline.add(nominalPosition);
			// Example: with nominalPosition (52.0, 4.0) and an exit vector scaled to (0.0003,
			// 0.0004), the stub ends at (52.0003, 4.0004); only the polyline field of the result
			// is set.
			polyline.add(new GeoPosition(nominalPosition.getLatitude()+exitVector.getLatitude(), nominalPosition.getLongitude()+exitVector.getLongitude()));
			pmr.polyline = polyline;
			matches.add(pmr);

			// locate other direction
			if ( bothDirections ) {
				pmr = new OpenStreetMapHelper.PolylineMatchingResult();
				polyline = new ArrayList<>();
				polyline.add(nominalPosition);
				// The reverse stub from the same example ends at (51.9997, 3.9996).
				polyline.add(new GeoPosition(nominalPosition.getLatitude()-exitVector.getLatitude(), nominalPosition.getLongitude()-exitVector.getLongitude()));
				pmr.polyline = polyline;
				matches.add(pmr);
			}

			return matches;
		}



		public SmartZoneMapComponent( ) {
			// The children are built on the event thread; when constructed elsewhere the setup is
			// deferred, so the labels stay null until it runs.
			Runnable setup = () -> {
				createChildren();
				setPinMode(true);
			};

			if ( SwingUtilities.isEventDispatchThread() ) {
				setup.run();
			}
			else {
				javax.swing.SwingUtilities.invokeLater(setup);
			}
		}


		public void setLogoImage() {
			// this will always set an icon, regardless of selection state			
			pinIconLabel.setIcon(PartnerFeedIncidentProvider.this.getIcon());
			repaint();

		}




		// -----------------------------------------------
		@Override
		public void setPinMode(boolean isPinMode) {
			// The detail panel is an empty JPanel from createChildren, so all visible content is
			// in the pin panel.
			this.pinMode = isPinMode;
			pinContentPanel.setVisible(pinMode);
			detailContentPanel.setVisible(!pinMode);

			revalidate();
			repaint();
		}


		// -----------------------------------------------
		@Override
		public void setSelected(boolean isSelected) {
			// instead of using this state, we set state in owning object and so we can remove
			// graphics for unselected unit
			parent.setSelected(isSelected);
		}

		// -----------------------------------------------
		@Override
		public boolean isPinMode() {
			// not meaningful. caller might have toggled while selected. it is not a useful distinction
			return false;
		}


		// -----------------------------------------------
		/**
		 * The selected state. Do not confuse this with isActive.
		 */
		@Override
		public boolean isSelected() {
			return parent.isSelected();
		}

		// -----------------------------------------------
		@Override
		public boolean isActive() {
			// Always active, so getPreferredSize depends only on whether the content panel exists.
			return true;
		}



		@Override
		public boolean isMouseCapturing() {
			return parent.getMapPage().isMouseCapturing();
		}

		public void setSensorName(String name) {
			sensorNameLabel.setText(name);
			idLabel.setText(name);
		}


		// -----------------------------------------------
		/**
		 * Initialize sub components.
		 */
		protected void createChildren() {
			// One handler serves both the click and the drag events of the pin panel.
			MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);

			pinContentPanel = new JPanel();
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			pinContentPanel.addMouseListener(mouseHandler);
			pinContentPanel.addMouseMotionListener(mouseHandler);

			addPinView(pinContentPanel);
			this.add(pinContentPanel);


			detailContentPanel = new JPanel();
		}



		private void addPinView(Container container) {
			JLabel label; 

			// The pin uses a 100-pixel version of the same icon that getIcon returns at 30 pixels.
			pinIconLabel = label = new JLabel(SvgIcon.getIcon("images/at-work.svg",100,null));
			label.setAlignmentX(CENTER_ALIGNMENT);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
			container.add(label);


			// The initial label comes from the name field that createGui made; both constructors
			// call createGui before any map component exists.
			sensorNameLabel = label = new JLabel(sensorNameTextField.getText());
			label.setAlignmentX(CENTER_ALIGNMENT);	
			// pin always has light text
			label.setForeground(Color.WHITE);
			container.add(label);



			pinSubComponent = new JPanel();
			pinSubComponent.setLayout(new BoxLayout(pinSubComponent, BoxLayout.PAGE_AXIS));
			pinSubComponent.setOpaque(false);
			container.add(pinSubComponent);
		}





		@Override
		public JComponent getSubComponentContainer() {
			return pinSubComponent;
		}

		// -----------------------------------------------
		@Override
		public void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D)graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			JComponent childComponent = pinMode ? pinContentPanel : detailContentPanel;


			// The draw utility paints the chosen panel with its arrow and returns where the
			// content's origin ended up; storing it as the position offset lets the map read it
			// through getPositionOffset.
			Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, isSelected(), xArrow, yArrow, Color.GREEN);
			this.setPositionOffset(effectiveZeroPoint.x, effectiveZeroPoint.y);
		}


		// -----------------------------------------------
		@Override
		public Dimension getPreferredSize() {

			JComponent content = pinMode ? pinContentPanel : detailContentPanel;

			// no size for empty parts
			return isActive() && content != null ? SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow) : PowerUnit.TINY;
		}

		@Override
		public Point getPositionOffset() {
			return new Point(xOffset, yOffset);
		}

		@Override
		public void setPositionOffset(int x, int y) {
			xOffset = x;
			yOffset = y;
		}


		@Override
		public Point getArrowPosition() {
			return new Point(xArrow, yArrow);
		}


		@Override
		public void setArrowPosition(int x, int y) {
			xArrow = x;
			yArrow = y;
		}

		@Override
		public void savePositionHint() {
			// The current arrow point is stored under the parent's id, the same key the map
			// component is registered with.
			parent.getMapPage().addSensorLocationHint(parent.getId(), new Point(xArrow, yArrow));
		}


	}




	/**
	 * Copies the current settings into msg. Position, exit vector, street and unit are written
	 * only when set, so on a fresh payload they stay null and on a reused one keep their earlier
	 * values.
	 */
	@Override
	public void populateMessage(PartnerFeedInstancePayload msg) {

		// Same key the static block registers with the provider factory.
		msg.providerName = "Incident";
		if ( nominalPosition != null ) {
			msg.nominalPosition = new PartnerFeedInstancePayload.PFIPGeoPosition(nominalPosition.getLatitude(),nominalPosition.getLongitude());
		}
		// Read from the text field rather than instanceName, then blank turned into null, matching
		// what setSensorName stores.
		msg.instanceName = sensorNameTextField.getText();
		if ( msg.instanceName != null && msg.instanceName.trim().isEmpty() ) {
			msg.instanceName = null;
		}
		msg.showAsUnit = showAsUnitOnMap;
		msg.showOnlyWhenAlerting = showOnMapOnlyDuringAlert;
		if ( exitVector != null ) {
			msg.exitVector = new PartnerFeedInstancePayload.PFIPGeoPosition(exitVector.getLatitude(),exitVector.getLongitude());
		}
		if ( matchingStreetName != null ) {
			msg.streetName = matchingStreetName;
		}
		msg.bothDirections = bothDirections;
		if ( unitForPosition != null ) {
			msg.unitForPosition = unitForPosition;
		}
	}



	/**
	 * Baseline for settingsHaveChanged; the first constructor fills it through populateMessage and
	 * setSavePointData replaces it.
	 */
	private PartnerFeedInstancePayload initialState = new PartnerFeedInstancePayload();
	/**
	 * Lookup results ordered by ascending distance through the TreeMap; null while a lookup is
	 * pending, and emptied when a street is chosen.
	 */
	private Map<Double, OpenStreetMapHelper.PolylineMatchingResult> matchingRoads;
	/**
	 * Maps each selector entry's text to its match; insertion order is the order shown in the
	 * selector.
	 */
	private Map<String, OpenStreetMapHelper.PolylineMatchingResult> streetMatchesByName;



	// gui
	private JPanel streetSnapSelectorPanel;

	private JPanel streetMatchCurrentSelectionPanel;
	private JLabel streetMatchCurrentSelectionLabel;

	private JComboBox<String> streetSnapSelector;
	private JPanel unsavedChangeWarning;





	static {
		// Runs once when the class loads, making "Incident" available to the provider factory.
		PartnerFeedProviderFactory.registerProvider("Incident", PartnerFeedIncidentProvider.class);
	}


	/**
	 * Deferred to the event thread, so callers on any thread can use it and it runs after their
	 * pending updates. The map page is notified only on the first check, when hasUnsavedChanges is
	 * still null, or when the flag flips; two edits in a row that both leave changes notify it
	 * once.
	 */
	private void detectChanges() {
		SwingUtilities.invokeLater(() -> {

			boolean changeStatus = settingsHaveChanged();
			unsavedChangeWarning.setVisible(changeStatus);

			// Comparing unboxed values avoids a Boolean identity check.
			if ( hasUnsavedChanges == null || hasUnsavedChanges != changeStatus ) {
				hasUnsavedChanges = changeStatus;
				parent.getMapPage().checkPartnerFeedUnsavedChanges();					
			}

		});
	}




	/**
	 * Compares position, name, street, unit, show-on-map and both-directions with the baseline;
	 * the exit vector and the show-only-during-alert flag are not compared, and positions use the
	 * draw utility's equivalence test rather than exact equality.
	 */
	private boolean settingsHaveChanged() {


		if ( !SmartZoneMapDrawUtil.positionsAreEquivalent(nominalPosition, initialState.nominalPosition) ) {
			return true;
		}

		// Null-safe string equality: both null counts as equal, exactly one null counts as a
		// change.
		if ( instanceName != null || initialState.instanceName != null  ) {
			if ( instanceName == null || initialState.instanceName == null  ) {
				return true;
			}
			else if ( !instanceName.equals(initialState.instanceName) ) {
				return true;
			}
		}

		if ( matchingStreetName != null || initialState.streetName != null  ) {
			if ( matchingStreetName == null || initialState.streetName == null  ) {
				return true;
			}
			else if ( !matchingStreetName.equals(initialState.streetName) ) {
				return true;
			}
		}

		if ( unitForPosition != null || initialState.unitForPosition != null  ) {
			if ( unitForPosition == null || initialState.unitForPosition == null  ) {
				return true;
			}
			else if ( !unitForPosition.equals(initialState.unitForPosition) ) {
				return true;
			}
		}


		// A baseline without showAsUnit counts as false, so a true current value is a change; a
		// fresh instance avoids this because populateMessage already wrote true into its baseline.
		if ( initialState.showAsUnit == null ) {
			if ( showAsUnitOnMap ) {
				return true;
			}
		}
		else if ( showAsUnitOnMap != initialState.showAsUnit ) {
			return true;
		}


		if ( bothDirections != initialState.bothDirections ) {
			return true;
		}

		return false;
	}



	/**
	 * Replace gui by showing a multiline message with a cancel button.
	 * 
	 * @param content message to show along with cancel button included
	 */
	private void showMessage(String content) {
		Dimension preferredSize = null;

		// Created once and added to the parent's panel; removeAll below clears the previous
		// message and button.
		if ( messagePanel == null ) {
			messagePanel = new JPanel();
			messagePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			messagePanel.setForeground(Color.black);

			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
			parent.getGuiPanel().add(messagePanel);
		}

		if ( guiPanel != null ) {
			// The message panel takes the settings panel's sizes so swapping them keeps the layout
			// in place.
			messagePanel.setMinimumSize(guiPanel.getMinimumSize());
			messagePanel.setMaximumSize(guiPanel.getMaximumSize());
			preferredSize = guiPanel.getPreferredSize();
			messagePanel.setPreferredSize(preferredSize);
			guiPanel.setVisible(false);
		}

		messagePanel.removeAll();

		JTextArea textArea;
		if ( preferredSize == null ) {
			textArea = new JTextArea(1, 30);
		}
		else {
			// calculate a useable default
			int charWidth = 20;
			textArea = new JTextArea(1, charWidth);
			// Columns grow from 20 until the text area is at least as wide as the hidden settings
			// panel or reaches 50; one fewer is then used, so if 34 columns first fits the width
			// the area gets 33, and hitting the cap gives 49.
			while ( charWidth < 50 && textArea.getPreferredSize().getWidth() < preferredSize.getWidth() ) {						
				charWidth++;
				textArea = new JTextArea(1, charWidth);
			}
			textArea = new JTextArea(1, charWidth-1);					
		}
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.append(content);
		textArea.setMaximumSize(new Dimension(Short.MAX_VALUE,Short.MAX_VALUE));
		messagePanel.add(textArea);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Cancel ends a capture still running and puts the settings panel back.
				if ( parent.getMapPage().isMouseCapturing() ) {
					parent.getMapPage().cancelMouseCapture();
				}

				messagePanel.setVisible(false);
				guiPanel.setVisible(true);
			}
		});
		messagePanel.add(cancelButton);
		messagePanel.add(Box.createVerticalGlue());

		messagePanel.setVisible(true);
		messagePanel.revalidate();
		messagePanel.repaint();

	}

	@Override
	public boolean shouldShowUnit() {
		// The marker must exist as well as the show-on-map setting, so a position is never shown
		// while a capture is waiting.
		if ( mapComponent == null ) {
			return false;	
		}
		return showAsUnitOnMap;
	}




	@Override
	public Icon getIcon() {
		// Small icon used for headers and by setLogoImage; the pin itself uses 100 pixels.
		return SvgIcon.getIcon("images/at-work.svg",30,null);
	}



	@Override
	public boolean hasUnsavedChanges() {
		// Returns the flag last stored by detectChanges' event-thread task.
		return hasUnsavedChanges;
	}




	/**
	 * Rebuilds streetMatchesByName and the selector from a lookup result and swaps the
	 * current-street panel for the selector. Each road gives an entry for its classified
	 * direction; a two-way road with direction D and opposite O adds "O name" with a reversed exit
	 * vector at the same normal point, and "D/O (both ways) name" that reuses the forward match.
	 */
	private void setMatchingRoads(Collection<OpenStreetMapHelper.PolylineMatchingResult> items) {
		streetMatchesByName = new LinkedHashMap<>();


		streetMatchCurrentSelectionPanel.setVisible(false);
		streetSnapSelectorPanel.setVisible(true);


		// With no roads the street match is cleared and bothDirections goes back to true.
		if ( items == null || items.size() < 1 ) {
			streetSnapSelector.removeAllItems();

			matchingStreetName = null;
			exitVector = null;
			bothDirections = true;

			streetSnapSelector.addItem("no matching streets found");


			streetSnapSelector.repaint();
		}
		else {
			// loop over result sorted by distance			
			for ( OpenStreetMapHelper.PolylineMatchingResult pmr : matchingRoads.values() ) {
				String direction = OpenStreetMapHelper.classifyDirection(pmr.exitVector);
				// Entries with the same text keep the first one's place in the map but hold the
				// later match.
				String name  = direction + " " + pmr.road.name;
				streetMatchesByName.put(name, pmr);

				if ( !pmr.road.oneWay ) {
					name  = OpenStreetMapHelper.oppositeDirection(direction) + " " + pmr.road.name;

					OpenStreetMapHelper.PolylineMatchingResult reverseMatch = new OpenStreetMapHelper.PolylineMatchingResult();
					reverseMatch.normalPoint = pmr.normalPoint;
					reverseMatch.exitVector = new GeoPosition(-pmr.exitVector.getLatitude(), -pmr.exitVector.getLongitude());
					streetMatchesByName.put(name, reverseMatch);

					name  = direction + "/" + OpenStreetMapHelper.oppositeDirection(direction) +" (both ways) " + pmr.road.name;
					streetMatchesByName.put(name, pmr);						
				}



				// JComboBox fires its action listeners when a refill changes the selected item, so
				// selectMatchingStreet runs for the first entry, the nearest road in its own
				// direction, without a user choice.
				streetSnapSelector.removeAllItems();
				for ( String n : streetMatchesByName.keySet()) {
					streetSnapSelector.addItem(n);
				}

				streetSnapSelector.repaint();

			}
		}

		detectChanges();
	}






	/**
	 * Applies a chosen entry. A null name or match clears only the street name; position, vectors
	 * and bothDirections keep their values.
	 */
	private void selectMatchingStreet(String name, OpenStreetMapHelper.PolylineMatchingResult item) {

		if ( name != null && item != null ) {
			matchingStreetName = name;
			// Both-ways is read back from the entry text, so setMatchingRoads must keep this
			// marker in the names it builds.
			bothDirections = matchingStreetName.contains(" (both ways) ");
			// The position snaps to the road's nearest point and is set directly rather than
			// through setPosition, so no new lookup starts and the map component is not recreated.
			nominalPosition = item.normalPoint;
			nominalPositionTextCurrentValue = ""+nominalPosition;
			nominalPositionTextField.setText(nominalPositionTextCurrentValue);

			// Emptied here, while streetMatchesByName still holds the entries, so the selector
			// keeps working.
			matchingRoads = new TreeMap<Double, OpenStreetMapHelper.PolylineMatchingResult>();

			exitVector = item.exitVector;	
			// The escape vector comes from the raw exit vector: (0.003, 0.004) gives (-0.004,
			// 0.003).
			escapeVector = new GeoPosition(-exitVector.getLongitude(), exitVector.getLatitude());
			// scale the exit vector to a fixed short length
			double magnitude = Math.hypot(exitVector.getLatitude(), exitVector.getLongitude());
			// Example: (0.003, 0.004) has magnitude 0.005 and becomes (0.0003, 0.0004), a length
			// of 0.0005 degrees used for the road stubs.
			exitVector = new GeoPosition(exitVector.getLatitude() / magnitude * 0.0005, exitVector.getLongitude() / magnitude * 0.0005);
		}
		else {
			matchingStreetName = null;			
		}

		detectChanges();
		// Redraws the map so the new stubs and snapped position show.
		parent.getMapPage().scheduleMapUpdate(false, true);

	}


	private void streetLookup(GeoPosition pos) {


		// Null marks a lookup in progress; a failed lookup leaves it null.
		matchingRoads = null;

		OpenStreetMapOverpassClient.OverpassResponseListener listener = new OpenStreetMapOverpassClient.OverpassResponseListener() {
			@Override
			public void setOverpassResponse(OpenStreetMapOverpassClient.OverpassResponse response) {
				if ( !SwingUtilities.isEventDispatchThread() ) {
					SwingUtilities.invokeLater(() -> setOverpassResponse(response));
					return;
				}
				try {
					List<OpenStreetMapHelper.OsmRoad> roads = OpenStreetMapHelper.parseOverpassResponse(response);
					Map<Double, OpenStreetMapHelper.PolylineMatchingResult> sortedRoads = new TreeMap<>();

					for ( OpenStreetMapHelper.OsmRoad road : roads ) {
						// Unnamed ways are skipped, since entries are labelled by road name.
						if ( road.name == null ) {
							continue;
						}
						// Matches against the pos passed to this lookup, even if the position has
						// changed since.
						OpenStreetMapHelper.PolylineMatchingResult result = OpenStreetMapHelper.matchPointWithPolyline(pos, road.geoPoints);
						if ( result != null ) {
							// TreeMap keys must be unique, so equal distances are bumped: two
							// roads at 0.0012 are stored at 0.0012 and 0.0013, a third at 0.0014.
							for (  ;  sortedRoads.get(result.distance) != null; result.distance += .0001 );

							result.road = road;
							sortedRoads.put(result.distance,result);
						}
						else {
							Log.warn(LOG_ID, "could not match "+pos + " with "+road.geoPoints + "  name="+road.name);
						}
					}


					matchingRoads = sortedRoads;
					// Fills the selector, which then auto-selects the nearest entry.
					setMatchingRoads(matchingRoads != null ? matchingRoads.values() : null);


					if ( matchingRoads != null ) {
						String mes = "Found roads";
						for ( Map.Entry<Double, OpenStreetMapHelper.PolylineMatchingResult> e : sortedRoads.entrySet()) {
							String direction = OpenStreetMapHelper.classifyDirection(e.getValue().exitVector) + " ";
							mes += "\nd="+e.getKey() + "   "+e.getValue().road.speedLimit + "  " + e.getValue().road.highwayType + " " + direction +e.getValue().road.name;
							if ( e.getValue().road.oneWay ) {
								mes += " (one way)";
							}
						}

						Log.info(LOG_ID, "\n\n\n"+mes + "\n");
						Log.info(LOG_ID, ""+streetMatchesByName.keySet());
					}
					else {
						Log.info(LOG_ID, "\n\n\nNO MATCHING ROADS\n\n");
					}

				}
				catch ( Exception e ) {
					Log.error(LOG_ID, "processing streetmatch", e);
				}
			}

			@Override
			public void setOverpassError(Exception errorException) {
				// Errors are only logged; the selector keeps its previous entries.
				Log.error(LOG_ID, "There was an error searching streetmaps", errorException);
			}
		};

		double lat = pos.getLatitude();
		double lon = pos.getLongitude();
		// Overpass QL asking for JSON with a 25-second server timeout: every way within 90 metres
		// of the point, plus the nodes those ways reference through the ">" recursion.
		String queryString = "[out:json][timeout:25];(way(around:90,"+lat+","+lon+");>;);out;";
		OpenStreetMapOverpassClient overpassClient = new OpenStreetMapOverpassClient(listener, queryString);
		// The lookup runs on the IO thread pool. The response callback passes itself to the Swing
		// event thread before it updates the fields and components through setMatchingRoads.
		CommandCenter.ioThreadPool.submit(overpassClient);
	}
}
