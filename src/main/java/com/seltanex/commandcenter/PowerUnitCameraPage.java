/*
 * Shows camera units as a scrollable vertical list, filters them by the view settings and a search
 * string, tracks which cameras are selected, and turns side-bar and unit-menu actions into unit
 * updates sent through controlCenter. The full list is held in entries. filterUnits derives
 * visibleEntries from it, and setVisibleUnits rebuilds the panel from visibleEntries.
 * selectedUnits is changed only through selectUnit and unselectUnit, which also update the buttons
 * that need a selection. While the tab is active, a timer refreshes the visible cameras' bandwidth
 * and images every ten minutes.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;

public class PowerUnitCameraPage extends PowerUnitPage<PowerUnitCamera> implements UnitManager, UnitManagerUI {
	private static final long serialVersionUID = 1L;

	/**
	 * 1000 ms * 60 * 10 = 600000 ms, used as the refresh timer's delay.
	 */
	private static final int TEN_MINUTES = 1000 * 60 * 10;
	
	private static final String LOG_ID = "CAMERA_PAGE";

	private JScrollPane unitListScrollPane;

	private JButton notificationButton;
	private JButton configurationButton;
	
	private Timer refreshTimer;
	/**
	 * Holds the cameras in the order they were selected. It feeds getSelectedUnits,
	 * getSelectedCameras and the button enabling.
	 */
	private final ArrayList<PowerUnitCamera> selectedUnits = new ArrayList<PowerUnitCamera>();
	
	
	public PowerUnitCameraPage(CommandCenter cc) {
		super(cc, false, null);
		
		// This needs notificationButton to exist already, so the side bar must have been built
		// before this call.
		setButtonStateForUnitsWhichDependUponSelection();
	}
	
	@Override
	protected void createMainComponent() {
		
		// The list panel sits inside the scroll pane. Its preferred size of 8000 by 8000 lets the
		// page take all the space the layout offers.
		mainComponent = new JPanel();
		mainComponent.setLayout(new BoxLayout(mainComponent, BoxLayout.PAGE_AXIS));
		mainComponent.setForeground(Color.WHITE);
		mainComponent.setBackground(new Color(0x20, 0x20, 0x20));
		mainComponent.setOpaque(true);

		unitListScrollPane = new JScrollPane(mainComponent);
		unitListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		unitListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
		
		add(unitListScrollPane);
		
		// The timer is only created here. It starts in activeTab and stops in inactiveTab.
		refreshTimer = new Timer(TEN_MINUTES, new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				refreshCameraValues();
			}
		});
	}	
	
	@Override
	protected void createSideBar() {
		
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));

		AbstractButton current;

		// Notifications works on the whole selection, while Setup Camera below accepts exactly one
		// unit. Both show an alert instead of a dialog when the count does not fit.
		notificationButton = new JButton(TR.get("Notifications"));
		current = notificationButton;
		bar.add(current);
		current.setAlignmentX(.5f);
		current.setMaximumSize(new Dimension(1000,100));
		current.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
				PowerUnit[] selected_units = getSelectedUnits();
				if (selected_units.length > 0) {
					d.show(selected_units);
				} else {
					CommandCenter.alert(TR.get("You must select units to manage their notifications"));
				}
			}
		});



		// The configuration button exists only when App.hasThePower is set. Every later use of
		// configurationButton checks the same flag.
		if (App.hasThePower) {
			//configure button
			configurationButton = new JButton(TR.get("Setup Camera"));
			current = configurationButton;
			bar.add(current);
			current.setAlignmentX(.5f);
			current.setMaximumSize(new Dimension(1000,100));
			current.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					PowerUnit[] selected_units = getSelectedUnits();
					
					if (selected_units.length == 1) {

						CameraSetupDialog d = new CameraSetupDialog(CommandCenter.frame, controlCenter, (PowerUnitCamera)selected_units[0]);
						d.show(selected_units);
					} else {
						CommandCenter.alert(TR.get("You must select 1 unit to configure"));
					}
				}
			});

		}
		bar.add(Box.createVerticalGlue());

		sideBar = new JPanel();
		sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.LINE_AXIS));
		sideBar.add(bar);
		this.add(sideBar, BorderLayout.LINE_END);
	}
		
	@Override
	public void adaptToAccount(MsgUserAccount solarnetAccount) {

		// Only show some units
		if (!solarnetAccount.canConfigureUnit) {
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}
		
		topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
		topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
	}	
	
	
	@Override
	protected String getFilterText() {
		String text = searchField.getText();
		// The search field's placeholder text counts as an empty search.
		if (filterInstructions.equals(text))
			return "";
		else
			return text;
	}	
	
	@Override
	protected void filterUnits(String search) {
		
		// If we contain any upper case letters, do case sensitive search.
		boolean case_sensitive = !search.equals(search.toLowerCase());

		ArrayList<PowerUnitCamera> new_visible_entries = new ArrayList<PowerUnitCamera>();

		if (! "".equals(search)) {
			
			for (PowerUnitCamera entry : getViewFilteredEntries()) {
				if (case_sensitive) {
					if ((entry.unitData.id.indexOf(search) != -1) || 
						(entry.unitData.description != null && entry.unitData.description.indexOf(search) != -1) ) {
						new_visible_entries.add(entry);
					}
				} else {
					if ((entry.unitData.id.toLowerCase().indexOf(search) != -1) || 
						(entry.unitData.description != null && entry.unitData.description.toLowerCase().indexOf(search) != -1) ) {
						new_visible_entries.add(entry);
					}
				}
			}
		} else {
			// An empty search shows every entry the view filter lets through.
			new_visible_entries.addAll(getViewFilteredEntries());
		}

		visibleEntries.clear();
		visibleEntries.addAll(new_visible_entries);

		setVisibleUnits();

		// When a selection is required to act, select the units matching the search.
		if (CommandCenter.requireSelectionToAct) {
			if ("".equals(search)) {
				clearSelection();
			} else if (new_visible_entries.size() > 0) {
				clearSelection();
				for (PowerUnitCamera u : visibleEntries) {
					u.setSelected(true);
				}
			}
		}
	}
	
	private ArrayList<PowerUnitCamera> getViewFilteredEntries() {
		ArrayList<PowerUnitCamera> list = new ArrayList<PowerUnitCamera>();

		// Apply the view filter based on the view filter settings.
		for (PowerUnitCamera entry : entries) {
			// An entry is listed if it passes any of the three switches. For example, an active
			// deleted unit with only viewActiveUnits on is dropped, but it shows when
			// viewDeletedUnits is also on.
			if (viewActiveUnits && (entry.isActive() && (viewDeletedUnits || !entry.isDeleted()))) {
				list.add(entry);
			} else if (viewInactiveUnits && (!entry.isActive()) && (viewDeletedUnits || !entry.isDeleted())) {
				list.add(entry);
			} else if (viewDeletedUnits && entry.isDeleted()) {
				list.add(entry);
			}
		}

		return list;
	}	
	
	
	@Override
	public void activeTab() {
		refreshCameraValues();
		refreshTimer.start();
	}
	
	@Override
	public void inactiveTab() {
		refreshTimer.stop();
	}		
	
	public void refreshCameraValues() {
		for(PowerUnitCamera unit : visibleEntries) {
			// Bandwidth is refreshed for every visible unit, while images are fetched only for
			// units whose listDisplayMode is 1, the mode switchToNormalView sets.
			unit.getBandwidth();
			if(unit.listDisplayMode == 1) {
				unit.getImage(null, true, false, null);
			}
		}
	}
	
	@Override
	protected void setInterfaceForUnitView(boolean entering) {
		
		// Do nothing.
	}
	
	@Override
	protected final void setVisibleUnits() {
		// visibleEntries is sorted in place, then the panel is emptied and refilled in that order.
		// A copy of the list is published to CommandCenter.newlyViewedUnits.
		Collections.sort(visibleEntries);

		mainComponent.removeAll();

		for (PowerUnitCamera unit : visibleEntries) {
			mainComponent.add(unit.getListComponent());
		}
		
		mainComponent.revalidate();
		repaint();
		
		CommandCenter.newlyViewedUnits = new ArrayList<PowerUnit>(visibleEntries);
	}
	
	private void clearSelection() {
		// A copy is looped over so the loop stays valid if setSelected(false) removes the unit
		// from selectedUnits through unselectUnit.
		for (PowerUnitCamera unit : new ArrayList<PowerUnitCamera>(selectedUnits)) {
			unit.setSelected(false);
		}
	}
	
	public void selectUnit(PowerUnitCamera unit) {
		selectedUnits.add(unit);
		setButtonStateForUnitsWhichDependUponSelection();
	}

	public void unselectUnit(PowerUnitCamera unit) {
		selectedUnits.remove(unit);
		setButtonStateForUnitsWhichDependUponSelection();
	}	
	
	private void setButtonStateForUnitsWhichDependUponSelection() {
		boolean s = selectedUnits.size() > 0;

		notificationButton.setEnabled(s);
		if (App.hasThePower) {
			configurationButton.setEnabled(s);
		}
		
	}
	
	@Override
	public PowerUnit[] getSelectedUnits() {
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}	
	
	public PowerUnitCamera[] getSelectedCameras() {
		return selectedUnits.toArray(PowerUnitCamera.NULL_ARRAY);
	}
	
	@Override
	public void createUnit() {

		MsgOrganizationList.Organization[] org_list = null;
		// An organization list is passed only when the account may create organizations and the
		// organizations page exists. Otherwise the dialog gets null.
		if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
			org_list = controlCenter.organizationsPage.getOrganizationList();
		}

		NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, true, true, 4, org_list, CommandCenter.currentSolarNetOrganizationID);
		UnitData ud = d.getNewUnit();
		if (ud != null) {
			// The asset type is set to 4 whatever the dialog returned, so the new unit is a
			// camera.
			ud.assetType = 4;
			controlCenter.updateUnit(ud);
		}
	}
	
	@Override
	public void editUnit() {
		for(PowerUnit entry : getSelectedUnits()) {
			MsgOrganizationList.Organization[] org_list = null;
			if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
				org_list = controlCenter.organizationsPage.getOrganizationList();
			}
			System.out.println(org_list);
			System.out.println(entry.unitData.id);
			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true, true, false, true, org_list, CommandCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit();
			if (ud != null) {
				// Keeping the existing solarnetID makes the update apply to the unit being edited.
				// A dialog that returns null leaves that unit unchanged.
				ud.solarnetID = entry.unitData.solarnetID;
				ud.assetType = 4;
				controlCenter.updateUnit(ud);
			}
		}
	}

	@Override
	public void activateUnit() {
		for (PowerUnit u : getSelectedUnits()) {
			// Each update works on a copy of the unit's data, so the shown unit changes only once
			// controlCenter applies the update.
			UnitData ud = new UnitData(u.unitData);
			ud.active = true;
			controlCenter.updateUnit(ud);
		}
	}

	@Override
	public void deactivateUnit() {
		for (PowerUnit u : getSelectedUnits()) {
			UnitData ud = new UnitData(u.unitData);
			ud.active = false;
			controlCenter.updateUnit(ud);
		}
	}

	@Override
	public void deleteUnit() {
		for (PowerUnit u : getSelectedUnits()) {
			UnitData ud = new UnitData(u.unitData);
			// A deleted unit is also marked inactive, and undeleting makes it active again.
			ud.active = false;
			ud.deleted = true;
			controlCenter.updateUnit(ud);
		}
	}

	@Override
	public void undeleteUnit() {
		for (PowerUnit u : getSelectedUnits()) {
			UnitData ud = new UnitData(u.unitData);
			ud.active = true;
			ud.deleted = false;
			controlCenter.updateUnit(ud);
		}
	}	
	
	@Override
	public void manageUnit() {
		
		for(PowerUnitCamera u : getSelectedCameras()) {
			u.manageCamera();
		}
	}
	

	public void addUnitToInterface(PowerUnitCamera unit) {
		entries.add(unit);
		// Only entries and the panel are updated here. Callers such as setUnits then run
		// filterUnits to rebuild visibleEntries and the layout.
		mainComponent.add(unit.getListComponent());
	}
	
	public void setUnits(ArrayList<PowerUnitCamera> cameras) {
		Log.info(LOG_ID, "Setting units to %s", cameras);

		// The lists are emptied directly, without setSelected calls. The caller's list is sorted
		// in place before the units are added.
		entries.clear();
		visibleEntries.clear();
		mainComponent.removeAll();
		selectedUnits.clear();

		Collections.sort(cameras);

		for (PowerUnitCamera camera : cameras) {
			addUnitToInterface(camera);
		}
		
		// Reapplies the current search, so the new units show under the filter that was already
		// active.
		filterUnits(getFilterText());
	}

	@Override
	public void debugUnit() {
	}	
	
	@Override
	public void unitDataChanged() {

		filterUnits(getFilterText());
		repaint();
	}
	
	@Override
	public void queueDisplayAction(Sequence s) {
	}

	@Override
	public void queueDisplayAction(int arrowPattern) {
	}	
	
	@Override
	public void queueAction(MessageBoardAction action) {
	}
	
	@Override
	public void switchToCompactView() {
		for (PowerUnit entry : entries) {
			entry.setDisplayMode(0);
		}
	}

	@Override
	public void switchToMessageView() {
	}

	@Override
	public void switchToNormalView() {
		// The mode is set on all entries, but bandwidth and images are reloaded only for the
		// visible ones.
		for (PowerUnitCamera entry : entries) {
			entry.setDisplayMode(1);
		}

		// Refresh bandwidth and images of the visible entries now that they are in normal view.
		for(PowerUnitCamera unit : visibleEntries) {
			unit.getBandwidth();
			unit.getImage(null, true, true, null);
		}
	}
	
	@Override
	protected void selectAllUnits() {
		for (PowerUnitCamera u : visibleEntries) {
			u.setSelected(true);
		}
	}

	@Override
	protected void deselectAllUnits() {
		clearSelection();
	}	
	
	@Override
	protected void clearLastSelectedEntry() {
		return;
	}	
	
	@Override
	public boolean hasUncommittedChanges() {
		return false;
	}	
	
	@Override
	public boolean canUserCreateUnits() {
		return true;
	}
	
	@Override
	public boolean canEditUnits() {
		return true;
	}
	
	@Override
	public void setSmartZoneSensor() { }

	@Override
	public void deactivateSmartZoneSensor() { }
	
	@Override
	public void showUnitPositionHistory() { }
	
}
