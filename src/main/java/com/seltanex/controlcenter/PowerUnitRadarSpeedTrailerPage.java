/*
 * Shows radar speed trailer units as a vertically scrolling dark list, beside a side bar with a
 * display-settings control interface, action buttons and an action queue viewer. The page keeps
 * the current selection in selectedUnits. Each change copies that list into
 * ControlCenter.selectedUnits and calls setButtonStateForUnitsWhichDependUponSelection, which
 * enables the buttons and passes the selection to the control interface. Display commands are
 * queued on ControlCenter.executionUnit for whichever units are selected when the command is
 * queued. setUnits replaces every listed unit, clears the selection, sorts the units and reapplies
 * the current filter.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

public class PowerUnitRadarSpeedTrailerPage extends PowerUnitPage<PowerUnitRadarSpeedTrailer>  implements UnitManagerUI, UnitManager
{
	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "RST";

	/**
	 * Selected units in the order they were selected; getSelectedUnits and the control interface
	 * both read from this list.
	 */
	private final ArrayList<PowerUnitRadarSpeedTrailer> selectedUnits = new ArrayList<>();
	private PowerUnitRadarSpeedTrailer lastSelectedUnit;

	private RadarSpeedTrailerControlInterface controlInterface;

	private JToggleButton libraryButton; // An odd name, but it goes with blankButton
	private JButton notificationButton;

	private JPanel unitList;

	private JToggleButton blankButton;
	
	/**
	 * Set by activeTab and inactiveTab, and passed to the control interface with every selection
	 * update.
	 */
	private boolean pageIsActiveTab = false;

	public PowerUnitRadarSpeedTrailerPage(ControlCenter cs)
	{
		super(cs, false, null);
		// The call dereferences blankButton, notificationButton and controlInterface, so these
		// must already exist when it runs.
		setButtonStateForUnitsWhichDependUponSelection();
	}

	@Override
	protected void createMainComponent()
	{
		unitList = new JPanel();
		unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
		unitList.setForeground(Color.WHITE);
		unitList.setBackground(new Color(32, 32, 32));
		unitList.setOpaque(true);

		JScrollPane unitListScrollPane = new JScrollPane(unitList);
		unitListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		unitListScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// A very large preferred size lets the scroll pane take whatever room its container gives
		// it.
		unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
		// Each scroll-arrow step moves the list by 48 pixels.
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);

		mainComponent = unitListScrollPane;
	}

	@Override
	public void showUnitPositionHistory()
	{// RST doesn't allow this.
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void createSideBar()
	{
		sideBar = Box.createHorizontalBox();

		controlInterface = new RadarSpeedTrailerControlInterface();
		sideBar.add(controlInterface);
		// Starts hidden unless the stored preference says otherwise; the Display Settings toggle
		// reads the same key, so the two start in agreement.
		controlInterface.setVisible(ControlCenter.preferences.getBoolean("Command Center Show RST Interface", false));
		controlInterface.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));

		Container bar = Box.createVerticalBox();
		sideBar.add(bar);

		AbstractButton currentButton = blankButton = new JToggleButton(TR.get("Turn Off Radar & Display"));
		bar.add(currentButton);
		currentButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		currentButton.setMaximumSize(new Dimension(1000, 100));
		// Disabled until at least one unit is selected; the selection-update method turns it back
		// on.
		currentButton.setEnabled(false);
		currentButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Queues a blank sequence for every selected unit through queueDisplayAction.
				queueDisplayAction(new BlankSequence());
			}
		});

		bar.add(Box.createVerticalStrut(16));

		currentButton = libraryButton = new JToggleButton(TR.get("Display Settings"));
		bar.add(currentButton);
		currentButton.setSelected(ControlCenter.preferences.getBoolean("Command Center Show RST Interface", false));
		currentButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		currentButton.setMaximumSize(new Dimension(1000, 100));
		currentButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Stores the choice under the same preference key before showing or hiding the
				// panel, so the next session starts the same way.
				if (libraryButton.isSelected()) {
					ControlCenter.preferences.putBoolean("Command Center Show RST Interface", true);
					controlInterface.setVisible(true);
				}
				else {
					ControlCenter.preferences.putBoolean("Command Center Show RST Interface", false);
					controlInterface.setVisible(false);
				}
			}

		});

		bar.add(Box.createVerticalStrut(16));

		currentButton = notificationButton = new JButton(TR.get("Notifications"));
		bar.add(currentButton);
		currentButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		currentButton.setMaximumSize(new Dimension(1000, 100));
		currentButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				NotificationsDialog d = new NotificationsDialog(ControlCenter.frame, controlCenter);
				PowerUnit[] selected_units = getSelectedUnits();
				// With no selection an alert is shown and the dialog is never displayed.
				if (selected_units.length > 0) {
					d.show(selected_units);
				}
				else {
					ControlCenter.alert(TR.get("You must select units to manage their notifications"));
				}
			}

		});

		// ----- Action Queue Viewer
		bar.add(Box.createVerticalGlue());
		JLabel label = new JLabel(TR.get("Action Queue"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		bar.add(label);
		// Takes unitList, which createMainComponent builds.
		bar.add(new ActionQueueViewer(this, unitList));
	}

	@Override
	public void activeTab()
	{
		pageIsActiveTab = true;
		// Points the shared control interface at this page while it is the active tab.
		controlInterface.setUI(this);
	}

	@Override
	public void inactiveTab()
	{
		pageIsActiveTab = false;
	}

	@Override
	public void debugUnit()
	{
		PowerUnit entries[] = getSelectedUnits();
		for (PowerUnit entry : entries) {
			// Deactivated units in the selection are skipped.
			if (entry.isActive()) ControlCenter.debugUnit((PowerUnit) entry);
		}
	}

	@Override
	public void createUnit()
	{
		MsgOrganizationList.Organization[] org_list = null;
		// The organization list is passed only when the account may create organizations and the
		// organizations page exists; otherwise the dialog receives null.
		if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) org_list = controlCenter.organizationsPage.getOrganizationList();
		NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, true, true, 0, org_list, ControlCenter.currentSolarNetOrganizationID);
		UnitData unit = d.getNewUnit();
		if (unit != null) {
			ControlCenter.createNewUnit(unit);
		}
	}

	@Override
	public void editUnit()
	{
		PowerUnit[] entries = getSelectedUnits();
		for (PowerUnit entry : entries) {
			MsgOrganizationList.Organization[] org_list = null;
			if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) org_list = controlCenter.organizationsPage.getOrganizationList();

			NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, entry.unitData, true, true, true, false, org_list, ControlCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit();
			if (ud != null) {
				// Copies the existing solarnetID onto the edited data and forces asset type 0
				// before sending the update.
				ud.solarnetID = entry.unitData.solarnetID;
				ud.assetType = 0;
				controlCenter.updateUnit(ud);
			}
		}
	}

	@Override
	public void manageUnit()
	{
		PowerUnit[] entries = getSelectedUnits();
		for (PowerUnit entry : entries) {
			// Checks each unit on its own, so selecting three units of which two are deactivated
			// shows two alerts and manages the third.
			if (entry.isActive()) {
				if (entry.isServerConnectedToUnit()) {
					controlCenter.manageCmsUnit(entry.unitData, true);
				}
				else {
					ControlCenter.alert(TR.get("The server is not currently connected to the unit."));
				}
			}
			else {
				ControlCenter.alert(TR.get("You may not manage deactivated units."));
			}
		}
	}

	@Override
	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		// Accounts that cannot configure units are limited to the active-units view.
		if (!solarnetAccount.canConfigureUnit) {
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}

		topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
		topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
	}

	@Override
	protected void setInterfaceForUnitView(boolean unitView)
	{}

	public void selectUnit(PowerUnitRadarSpeedTrailer unit)
	{
		selectedUnits.add(unit);
		// Publishes a new copy, so later changes to selectedUnits do not alter the global list.
		ControlCenter.selectedUnits = new ArrayList<>(selectedUnits);
		// Only selectUnit sets this field; clearLastSelectedEntry resets it to null.
		lastSelectedUnit = unit;
		setButtonStateForUnitsWhichDependUponSelection();
	}

	private void setButtonStateForUnitsWhichDependUponSelection()
	{
		PowerUnit[] units = getSelectedUnits();
		blankButton.setEnabled(units.length > 0);
		notificationButton.setEnabled(units.length > 0);
		// Sends a typed array of the selection together with the active-tab flag.
		controlInterface.setUnits(selectedUnits.toArray(PowerUnitRadarSpeedTrailer.NULL_ARRAY), pageIsActiveTab);
	}

	public void unselectUnit(PowerUnitRadarSpeedTrailer unit)
	{
		selectedUnits.remove(unit);
		ControlCenter.selectedUnits = new ArrayList<>(selectedUnits);
		setButtonStateForUnitsWhichDependUponSelection();
	}

	private void clearSelection()
	{
		// Loops over a copy so the loop is unaffected if unselecting a unit changes selectedUnits.
		for (PowerUnit unit : new ArrayList<>(selectedUnits)) {
			unit.setSelected(false);
		}
		ControlCenter.selectedUnits = new ArrayList<>(selectedUnits);
	}

	@Override
	public PowerUnit[] getSelectedUnits()
	{
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}

	@Override
	protected void setVisibleUnits()
	{
		// Sorts by the units' natural order, then rebuilds the panel's children from scratch in
		// that order.
		Collections.sort(visibleEntries);
		unitList.removeAll();

		for (PowerUnit entry : visibleEntries) {
			unitList.add(entry.getListComponent());
		}

		// revalidate lays out the new children; without it the old list could stay on screen.
		unitList.revalidate();
		repaint();
		// Publishes a copy of the visible entries after the rebuild.
		ControlCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
	}

	@Override
	public void switchToCompactView()
	{
		for (PowerUnit entry : entries) {
			// Applies to all entries, including those hidden by the filter.
			entry.setDisplayMode(0);
		}
	}

	@Override
	public void switchToMessageView()
	{ // RST doesn't allow this.
	}

	@Override
	public void switchToNormalView()
	{
		for (PowerUnit entry : entries) {
			entry.setDisplayMode(1);
		}
	}

	@Override
	protected void selectAllUnits()
	{
		for (PowerUnit unit : visibleEntries) {
			unit.setSelected(true);
		}
	}

	@Override
	protected void deselectAllUnits()
	{
		clearSelection();
	}

	@Override
	protected void clearLastSelectedEntry()
	{
		lastSelectedUnit = null;
	}

	@Override
	public void queueDisplayAction(Sequence sequence)
	{
		// The selection is captured now, so units selected after queueing are not affected by this
		// action.
		ControlCenter.executionUnit.queueAction(new SetDisplayingMessageAction(0, sequence, getSelectedUnits()));
	}

	@Override
	public void queueDisplayAction(int arrowPattern)
	{
		// Arrow patterns are not supported on this page; the call only logs a warning.
		Log.warn(LOG_ID, "something has called queueDisplayAction(%d)", arrowPattern);
	}

	@Override
	public void queueAction(MessageBoardAction action)
	{
		ControlCenter.executionUnit.queueAction(action);
	}

	public void addUnitToInterface(PowerUnitRadarSpeedTrailer unit)
	{
		// Adds to entries and the panel but not to visibleEntries; setUnits fills those afterwards
		// by refiltering.
		entries.add(unit);
		unitList.add(unit.getListComponent());
	}

	/**
	 * Replaces all units shown on this page and clears the selection.
	 * 
	 * @param rsts
	 */
	public void setUnits(ArrayList<PowerUnitRadarSpeedTrailer> rsts)
	{
		Log.info(LOG_ID, "Setting RST units to %s", rsts);

		// All three collections are cleared first, so repeated calls do not duplicate units.
		entries.clear();
		visibleEntries.clear();
		unitList.removeAll();

		selectedUnits.clear();

		// Sorts the caller's list in place, so the panel is built in sorted order.
		Collections.sort(rsts);

		for (PowerUnitRadarSpeedTrailer rst : rsts) {
			addUnitToInterface(rst);
		}
		
		// Reapplies the current filter text so visibleEntries and the panel match the new units.
		filterUnits(getFilterText());

	}
}
