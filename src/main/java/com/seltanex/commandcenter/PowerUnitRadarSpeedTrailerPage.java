/*
 * A Swing page that shows radar speed trailer units as a dark, vertically scrolling list, with a
 * side bar holding a control interface, action buttons and an action queue viewer. The selection
 * lives in selectedUnits; every change copies it to CommandCenter.selectedUnits and refreshes the
 * buttons and the control interface that depend on it. Bulk commands work on a snapshot from
 * getSelectedUnits, and most of them keep only units that are active and connected to the server.
 * Display actions go to CommandCenter.executionUnit. setUnits replaces the whole unit set between
 * settingUnits and settingUnitsCompleted.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.ExtensionFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;

/**
 * Acts as both the page and the UnitManager/UnitManagerUI handed to the control interface and the
 * action queue viewer, so those components call back into this object.
 */
public class PowerUnitRadarSpeedTrailerPage extends PowerUnitPage<PowerUnitRadarSpeedTrailer> implements UnitManagerUI, UnitManager
{
	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "RST";

	/**
	 * Selected units in selection order; selectUnit appends and unselectUnit removes one
	 * occurrence, and every snapshot taken from it is a fresh array.
	 */
	private final ArrayList<PowerUnitRadarSpeedTrailer> selectedUnits = new ArrayList<>();
	/**
	 * Set by selectUnit and cleared by clearLastSelectedEntry.
	 */
	private PowerUnitRadarSpeedTrailer lastSelectedUnit;
	private RadarSpeedTrailerControlInterface controlInterface;
	private JToggleButton libraryButton;
	private JButton notificationButton;
	private JPanel unitList;
	private JToggleButton blankButton;

	/**
	 * Passed to controlInterface.setUnits on each selection change, so a tab switch takes effect
	 * there only at the next selection change.
	 */
	private boolean pageIsActiveTab = false; 

	public PowerUnitRadarSpeedTrailerPage(CommandCenter cs)
	{
		super(cs, false, null);
		// Uses blankButton, notificationButton and controlInterface, so these must already exist
		// when the super constructor returns, or this call throws NullPointerException.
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
		unitListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// With the scroll bar always shown, the viewport keeps the same width whether or not the
		// list overflows.
		unitListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// A very large preferred size lets layouts that honour preferred sizes hand the list all
		// the room they have.
		unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
		// Each arrow click or wheel step scrolls 48 pixels.
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);

		mainComponent = unitListScrollPane;
	}


	/**
	 * Sends one query per selected unit, active or not; a failed send is logged and the loop goes
	 * on, and the dialog opens even when nothing was sent.
	 */
	public void showUnitPositionHistory()
	{
		// Ask the server for position history.
		PowerUnit[] entries = getSelectedUnits();

		for (PowerUnit entry : entries)
		{
			MsgPositionHistory msg = new MsgPositionHistory();
			msg.query = true;
			msg.unitID = entry.unitData.solarnetID;

			try
			{
				controlCenter.solarnetControlProtocol.sendMessage(msg);
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}

		CommandCenter.showUnitPositionHistoryDialog();
	}

	/**
	 * The same handler is used by goNotConnectionless; the filter on useConnectionlessProtocol
	 * decides which units reach it, so a unit already in the target mode is skipped.
	 */
	public void goConnectionless()
	{
		Arrays.stream(getSelectedUnits())
		.filter(PowerUnit::isActive)
		.filter(PowerUnit::isServerConnectedToUnit)
		.filter(entry -> !entry.unitData.useConnectionlessProtocol)
		.forEach(CommandCenter::handleConnectionlessProtocol);
	}

	public void goNotConnectionless()
	{
		Arrays.stream(getSelectedUnits())
		.filter(PowerUnit::isActive)
		.filter(PowerUnit::isServerConnectedToUnit)
		.filter(entry -> entry.unitData.useConnectionlessProtocol)
		.forEach(CommandCenter::handleConnectionlessProtocol);
	}

	/**
	 * Passes no upgrade file, unlike applyUpgrade, which passes the chosen file and false.
	 */
	public void upgradeToInhouseRelease()
	{
		Arrays.stream(getSelectedUnits())
		.filter(PowerUnit::isActive)
		.filter(PowerUnit::isServerConnectedToUnit)
		.forEach(entry -> MessageBoardUpgrader.upgradeUnit(controlCenter, entry, null, true, true));
	}

	public void applyUpgrade()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] { "stu" }));
		// Starts in the last directory used, or "." (the working directory) the first time.
		chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Upgrade Directory", ".")));
		int ret = chooser.showOpenDialog(controlCenter.mainFrame);

		// If the user cancels, no preference is saved and no unit is touched.
		if (ret == JFileChooser.APPROVE_OPTION)
		{
			CommandCenter.preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
			File upgradeFile = chooser.getSelectedFile();

			Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.forEach(entry -> MessageBoardUpgrader.upgradeUnit(controlCenter, entry, upgradeFile, false, true));
		}
	}


	@Override
	protected void createSideBar()
	{
		sideBar = Box.createHorizontalBox();

		controlInterface = new RadarSpeedTrailerControlInterface();
		sideBar.add(controlInterface);
		// Both the interface visibility and libraryButton read the same preference with the same
		// default, so they start out matching.
		controlInterface.setVisible(CommandCenter.preferences.getBoolean("Command Center Show RST Interface", false));
		controlInterface.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
		Container bar = Box.createVerticalBox();
		sideBar.add(bar);

		AbstractButton button;

		blankButton = new JToggleButton(TR.get("Turn Off Radar & Display"));
		bar.add(button = blankButton);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The wide maximum size lets the vertical box stretch each button to the column width.
		button.setMaximumSize(new Dimension(1000, 100));
		// Stays disabled until something is selected;
		// setButtonStateForUnitsWhichDependUponSelection enables it.
		button.setEnabled(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				// Queues a blank sequence for whatever is selected at the moment of the click.
				queueDisplayAction(new BlankSequence());
			}
		});

		bar.add(Box.createVerticalStrut(16));

		libraryButton = new JToggleButton(TR.get("Display Settings"));
		bar.add(button = libraryButton);
		libraryButton.setSelected(CommandCenter.preferences.getBoolean("Command Center Show RST Interface", false));
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(1000, 100));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event)
			{
				if (libraryButton.isSelected())
				{
					CommandCenter.preferences.putBoolean("Command Center Show RST Interface", true);
					controlInterface.setVisible(true);
				}
				else
				{
					CommandCenter.preferences.putBoolean("Command Center Show RST Interface", false);
					controlInterface.setVisible(false);
				}
			}});

		bar.add(Box.createVerticalStrut(16));

		notificationButton = new JButton(TR.get("Notifications"));
		bar.add(button = notificationButton);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.setMaximumSize(new Dimension(1000, 100));
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// The dialog is built before the selection is checked, but it is shown only when
				// at least one unit is selected.
				NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
				PowerUnit[] selected_units = getSelectedUnits();

				if (selected_units.length > 0)
				{
					d.show(selected_units);
				}
				else
				{
					CommandCenter.alert(TR.get("You must select units to manage their notifications"));
				}
			}
		});

		// The glue pushes the action queue label and viewer to the bottom of the column.
		bar.add(Box.createVerticalGlue());

		JLabel label = new JLabel(TR.get("Action Queue"));
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		bar.add(label);
		bar.add(new ActionQueueViewer(this, unitList));
	}

	public void activeTab()
	{
		pageIsActiveTab  = true; 
		// Points the shared control interface back at this page whenever the tab becomes active.
		controlInterface.setUI(this);
	}

	public void inactiveTab()
	{
		pageIsActiveTab = false;
	}

	public void debugUnit()
	{
		PowerUnit[] entries = getSelectedUnits();

		for (PowerUnit entry : entries)
		{
			if (entry.isActive())
			{
				CommandCenter.debugUnit(entry);
			}
		}
	}

	public void createUnit()
	{
		MsgOrganizationList.Organization[] org_list = null; 

		// The organization list is offered only when the account may create organizations and the
		// organizations page exists; otherwise the dialog gets null.
		if (controlCenter.solarnetAccount.canCreateOrganizations)
		{
			if (controlCenter.organizationsPage != null)
			{
				org_list = controlCenter.organizationsPage.getOrganizationList();
			}
		}

		NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame,true,true,0, org_list, CommandCenter.currentSolarNetOrganizationID); 
		UnitData unit = d.getNewUnit(); 

		// A null result from the dialog creates nothing.
		if ( unit != null)
		{
			CommandCenter.createNewUnit(unit);
		}		
	}

	public void editUnit()
	{
		PowerUnit[] entries = getSelectedUnits();

		// Opens one edit dialog per selected unit in turn, with no active or connection filter.
		for (PowerUnit entry : entries)
		{
			MsgOrganizationList.Organization[] org_list = null; 

			if (controlCenter.solarnetAccount.canCreateOrganizations)
			{
				if (controlCenter.organizationsPage != null)
				{
					org_list = controlCenter.organizationsPage.getOrganizationList();
				}
			}

			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true, true, true, false, org_list, CommandCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit(); 
			if (ud != null)
			{
				// The edited data keeps the original solarnetID so the update goes to the same
				// unit, and assetType is always set to 0.
				ud.solarnetID = entry.unitData.solarnetID; 
				ud.assetType = 0;

				controlCenter.updateUnit(ud);
			}
		}
	}

	public void manageUnit()
	{
		PowerUnit[] entries = getSelectedUnits();

		// Each unit that fails a check raises its own alert, so a mixed selection can produce
		// several alerts.
		for (PowerUnit entry : entries)
		{
			if (entry.isActive())
			{
				if (entry.isServerConnectedToUnit())
				{
					controlCenter.manageCmsUnit(entry.unitData, true);
				}
				else
				{
					CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
				}
			}
			else
			{
				CommandCenter.alert(TR.get("You may not manage deactivated units."));
			}
		}
	}

	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		// Without configure permission the view is limited to active units, and the controls that
		// could change that are hidden below.
		if (!solarnetAccount.canConfigureUnit)
		{
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}

		topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
		topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
	}

	@Override
	protected void setInterfaceForUnitView(boolean value)
	{
		// Do nothing.
	}

	public void selectUnit(PowerUnitRadarSpeedTrailer unit)
	{
		selectedUnits.add(unit);
		// Assigns a new copy, so later changes to selectedUnits here do not change the shared
		// list.
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		lastSelectedUnit = unit;
		setButtonStateForUnitsWhichDependUponSelection();
	}


	private void setButtonStateForUnitsWhichDependUponSelection()
	{
		PowerUnit[] units = getSelectedUnits();
		blankButton.setEnabled(units.length > 0);
		notificationButton.setEnabled(units.length > 0);
		// Hands the control interface a typed array of the current selection along with the
		// active-tab flag.
		controlInterface.setUnits(selectedUnits.toArray(PowerUnitRadarSpeedTrailer.NULL_ARRAY), pageIsActiveTab );
	}


	public void unselectUnit(PowerUnitRadarSpeedTrailer unit)
	{
		selectedUnits.remove(unit);
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		setButtonStateForUnitsWhichDependUponSelection();
	}


	private void clearSelection()
	{
		// Iterating a copy keeps the loop valid if setSelected changes selectedUnits along the
		// way.
		for (PowerUnit unit : new ArrayList<>(selectedUnits))
		{
			unit.setSelected(false);
		}

		// The shared list is refreshed from whatever selectedUnits holds after the setSelected
		// calls.
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
	}


	@Override
	public PowerUnit[] getSelectedUnits()
	{
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}


	@Override
	protected void setVisibleUnits()
	{
		// Sorts visibleEntries in place by natural order before rebuilding the panel.
		Collections.sort(visibleEntries);
		unitList.removeAll();

		for (PowerUnit unit : visibleEntries)
		{
			unitList.add(unit.getListComponent());
		}

		// revalidate is needed after removeAll and add so the BoxLayout lays the new children out
		// again.
		unitList.revalidate();
		repaint();
		CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
	}

	@Override
	public void switchToCompactView()
	{
		for (PowerUnit entry : entries)
		{
			// Mode 0 is the compact view and mode 1 the normal view; the change applies to all
			// entries, including hidden ones.
			entry.setDisplayMode(0);
		}
	}

	@Override
	public void switchToMessageView()
	{
		// Do nothing.
	}

	@Override
	public void switchToNormalView()
	{
		for (PowerUnit entry : entries)
		{
			entry.setDisplayMode(1);
		}
	}


	@Override
	protected void selectAllUnits()
	{
		// Only visible entries are selected; units filtered out of the view stay as they are.
		for (PowerUnit u : visibleEntries) {
			u.setSelected(true);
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
	public void queueDisplayAction(Sequence s)
	{
		// The selection is captured when the action is queued, so selecting other units later does
		// not change its targets.
		CommandCenter.executionUnit.queueAction(new SetDisplayingMessageAction(0, s, getSelectedUnits()));
	}


	@Override
	public void queueDisplayAction(int arrowPattern)
	{
		// Arrow patterns are not supported on this page; the call is only logged as a warning.
		Log.warn(LOG_ID, "something has called queueDisplayAction(%d)", arrowPattern);
	}


	@Override
	public void queueAction(MessageBoardAction action)
	{
		CommandCenter.executionUnit.queueAction(action);
	}

	/**
	 * Adds a single RST unit to the list of units in memory displayed to the user.
	 * NOTE: This does not make any calls to the server.
	 * @param unit - the unit to add.
	 */
	public void addUnitToInterface(PowerUnitRadarSpeedTrailer unit)
	{
		// Adds to entries only; visibleEntries and the panel are left unchanged.
		entries.add(unit);
	}

	/**
	 * Clear out existing RST units and repopulate them from the given list.
	 * NOTE: This does not make any calls to the server.
	 * @param rsts - list of units to display in the UI
	 */
	public void setUnits(ArrayList<PowerUnitRadarSpeedTrailer> rsts)
	{
		Log.info(LOG_ID, "Setting RST units to %s", rsts);

		// settingUnitsCompleted runs in the finally block, so the pair stays balanced even if the
		// clearing or sorting throws.
		settingUnits();
		try
		{
			entries.clear();
			visibleEntries.clear();
			unitList.removeAll();
			selectedUnits.clear();
			// Sorts the caller's list in place, so the caller sees the new order.
			Collections.sort(rsts);

			for (PowerUnitRadarSpeedTrailer unit : rsts)
			{
				addUnitToInterface(unit);
			}
		}
		finally
		{
			settingUnitsCompleted();
		}
	}

	public boolean canEditUnits()
	{
		// Always true on this page, whatever the account permissions.
		return true;
	}

	public boolean canUserCreateUnits()
	{
		// Always true on this page; createUnit still checks canCreateOrganizations on its own.
		return true;
	}
}
