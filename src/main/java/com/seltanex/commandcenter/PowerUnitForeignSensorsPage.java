/*
 * Shows foreign sensor units as a scrollable vertical list with a blank side bar. It keeps the
 * page's selection and publishes a copy of it to CommandCenter.selectedUnits on each change.
 * Create, edit and delete actions build UnitData with asset type 7 and pass it on for creation or
 * update. manageUnit opens each selected sensor's web page. setUnits wraps the rebuild of entries
 * in settingUnits and settingUnitsCompleted.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class PowerUnitForeignSensorsPage extends PowerUnitPage<PowerUnitForeignSensor> implements UnitManager, UnitManagerUI {
	private static final long serialVersionUID = 1L;
	
	private static final String LOG_ID = "PowerUnitForeignSensorsPage";

	private JPanel unitList;
	
	/**
	 * The sensors in the order they were selected. Each change is copied into
	 * CommandCenter.selectedUnits so that other code sees the same selection.
	 */
	private final ArrayList<PowerUnitForeignSensor> selectedUnits = new ArrayList<PowerUnitForeignSensor>();

	private boolean selectionInProgress = false;
	
	public PowerUnitForeignSensorsPage(CommandCenter cc, boolean messageView, LibrarianProtocol organizationlibrarian) {
		super(cc, messageView, organizationlibrarian);
		
	}
	
	public void setUnits(ArrayList<PowerUnitForeignSensor> units) {
		Log.info(LOG_ID, "Setting foreign sensors to %s", units);
		
		// settingUnitsCompleted sits in a finally block, so it runs even if clearing or adding the
		// units throws.
		settingUnits();
		
		try {
			entries.clear();
			visibleEntries.clear();
			unitList.removeAll();
			selectedUnits.clear();
	
			// Sorts the caller's list in place, so the units are added in their natural order.
			Collections.sort(units);
	
			for (PowerUnitForeignSensor sensor : units) {
				addUnitToInterface(sensor);
			}
		} finally {
			settingUnitsCompleted();
		}
	}	
	
	public void addUnitToInterface(PowerUnitForeignSensor unit) {
		entries.add(unit);

		// Each added unit triggers its own revalidate and repaint.
		unitList.add(unit.getListComponent());
		
		unitList.revalidate();

		repaint();
	}
	
	public void selectUnit(PowerUnitForeignSensor unit) {
		selectedUnits.add(unit);
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		setButtonStateForUnitsWhichDependUponSelection();
	}

	public void unselectUnit(PowerUnitForeignSensor unit) {
		selectedUnits.remove(unit);
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		setButtonStateForUnitsWhichDependUponSelection();
	}	
	
	private void clearSelection() {
		// Loops over a copy in case setSelected(false) removes the unit through unselectUnit. The
		// published list is then refreshed from whatever remains.
		for (PowerUnit unit : new ArrayList<PowerUnit>(selectedUnits)) {
			unit.setSelected(false);
		}
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
	}
	
	@Override
	public void queueDisplayAction(Sequence s) { }

	@Override
	public void queueDisplayAction(int arrowPattern) { }	
	
	@Override
	public PowerUnit[] getSelectedUnits() {
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}
	
	public PowerUnitForeignSensor[] getSelectedForeignSensors() {
		return selectedUnits.toArray(PowerUnitForeignSensor.NULL_ARRAY);
	}
	
	
	@Override
	public void queueAction(MessageBoardAction action) {
	}
	
	@Override
	public void createUnit() {
		
		MsgOrganizationList.Organization[] org_list = null;
		if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
			org_list = controlCenter.organizationsPage.getOrganizationList();
		}

		// The new unit goes to CommandCenter.createNewUnit rather than to
		// controlCenter.updateUnit, the call edits use.
		NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, true, true, 7, org_list, CommandCenter.currentSolarNetOrganizationID);
		UnitData ud = d.getNewUnit();
		if (ud != null) {
			ud.assetType = 7;
			// This assumes the dialog returns a non-null foreignSensorApi. For that API name, in
			// any letter case, a fixed dashboard URL is set as the sensor's web page.
			if (ud.foreignSensorApi.equalsIgnoreCase("iNode / SMATS-device API")) {
				ud.foreignSensorWebPageUrl = "http://sensors.example/dashboard/main/map";
			}
			CommandCenter.createNewUnit(ud);
			unitList.revalidate();
			repaint();
		}
	}
	
	@Override
	public void editUnit() {
		for (PowerUnit entry : getSelectedUnits()) {
			MsgOrganizationList.Organization[] org_list = null;
			if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
				org_list = controlCenter.organizationsPage.getOrganizationList();
			}
			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true, true, false, true, org_list, CommandCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit();
			if (ud != null) {
				ud.solarnetID = entry.unitData.solarnetID;
				ud.assetType = 7;
				// With the constant first, a null API value skips the URL step instead of failing.
				if ("iNode / SMATS-device API".equalsIgnoreCase(ud.foreignSensorApi)) {
					ud.foreignSensorWebPageUrl = "http://sensors.example/dashboard/main/map";
				}
				controlCenter.updateUnit(ud);
				unitList.revalidate();
				repaint();
			}
		}
	}	
	
	@Override
	public void activateUnit() {
	}

	@Override
	public void deactivateUnit() {
	}

	@Override
	public void deleteUnit() {
		// Deleting also deactivates. The update is built from a copy of each unit's data.
		for (PowerUnit u : getSelectedUnits()) {
			UnitData ud = new UnitData(u.unitData);
			ud.active = false;
			ud.deleted = true;
			controlCenter.updateUnit(ud);
		}
		unitList.revalidate();
		repaint();
	}

	@Override
	public void undeleteUnit() {
	}	
	
	@Override
	public void manageUnit() {
		for(PowerUnitForeignSensor u : getSelectedForeignSensors()) {
			u.openForeignSensorWebsitePage();
		}
	}
	
	
	@Override
	public void debugUnit() {
		for (PowerUnit entry : getSelectedUnits()) {
			// Inactive units are skipped when debugging.
			if (entry.isActive()) {
				CommandCenter.debugUnit(entry);
			}
		}
	}

	@Override
	public void showUnitPositionHistory() {
	}
	
	@Override
	public void goConnectionless() {}
	
	@Override
	public void bulkMoveToNewOrg() {}

	@Override
	protected void createSideBar() {
		// Blank sidebar.
		sideBar = new JPanel();
	}

	@Override
	protected void createMainComponent() {
		
		unitList = new JPanel();
		unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
		unitList.setForeground(Color.WHITE);
		unitList.setBackground(new Color(0x20, 0x20, 0x20));
		unitList.setOpaque(true);

		JScrollPane unitListScrollPane = new JScrollPane(unitList);
		unitListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		unitListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
		// One scroll step moves 12 * 4 = 48 pixels. Here mainComponent is the scroll pane itself,
		// not the list panel.
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(12*4);

		mainComponent = unitListScrollPane;
	}

	@Override
	public void adaptToAccount(MsgUserAccount solarnetAccount) {
		
		// Only show some units
		if (!solarnetAccount.canConfigureUnit) {
			// Without permission to configure units, only active units can be viewed, and the view
			// controls are hidden.
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}
		
		topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
		topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
	}	
	
	@Override
	protected void setInterfaceForUnitView(boolean entering) {
		
		// Nothing to do.
	}

	@Override
	protected void setVisibleUnits() {
		Collections.sort(visibleEntries);

		unitList.removeAll();

		for (PowerUnit unit : visibleEntries) {
			unitList.add(unit.getListComponent());
		}
		
		unitList.revalidate();
		repaint();
		
		// Publishes a copy of the sorted visible list to CommandCenter.newlyViewedUnits.
		CommandCenter.newlyViewedUnits = new ArrayList<PowerUnit>(visibleEntries);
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
		for (PowerUnit entry : entries) {
			entry.setDisplayMode(1);
		}
	}

	@Override
	protected void selectAllUnits() {
		for (PowerUnit u : visibleEntries) {
			u.setSelected(true);
		}
	}

	@Override
	protected void deselectAllUnits() {
		clearSelection();
	}

	@Override
	protected void clearLastSelectedEntry() {
	}
	
	private void setButtonStateForUnitsWhichDependUponSelection() {
		PowerUnitForeignSensor[] units = getSelectedForeignSensors();
		
		// The flag is set for the duration of this call. The invokeLater reset clears it on a
		// later turn of the Swing event queue, after events already queued have run.
		selectionInProgress = true;
		
		try {
			if (units.length > 0) {
			} else {
			}
			
			
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		} finally {
			SwingUtilities.invokeLater(() ->selectionInProgress = false);
		}			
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
}
