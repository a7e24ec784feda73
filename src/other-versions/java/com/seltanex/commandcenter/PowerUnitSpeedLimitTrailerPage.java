/*
 * Manages speed limit trailers through a Swing page: a scrollable list of unit components plus a
 * sidebar with four mode toggles (blank, normal, inactive workzone, active workzone), a speed
 * spinner and beacon checkbox per speed mode, and a notifications button. Selection reaches the
 * page through selectUnit and unselectUnit, which keep selectedUnits, publish a copy to
 * CommandCenter.selectedUnits and then refill the sidebar from the selected trailers. Mode toggles
 * queue a ConfigureSltAction at once through setSltMode, while spinner and beacon changes restart
 * a one-second one-shot timer whose handler queues one ConfigureSltAction for the current
 * selection. The selectionInProgress flag is raised while the sidebar is filled from unit state,
 * so the listeners do not send those programmatic changes back to the units. The remaining actions
 * (upgrades, manage, edit, position history, debug) each loop over the current selection.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinHorizontalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.GuiUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Unit manager page for speed limit trailers.
 */
public class PowerUnitSpeedLimitTrailerPage extends PowerUnitPage<PowerUnitSpeedLimitTrailer> implements UnitManagerUI, UnitManager
{

	private static final long serialVersionUID = 1;

	private static final String LOG_ID = "SpeedLimitTrailerPage";

	/**
	 * Panel inside the scroll pane that holds one list component per visible unit; created in
	 * createMainComponent and rebuilt by setVisibleUnits.
	 */
	private JPanel unitList;
	/**
	 * Set by activeTab and inactiveTab.
	 */
	private boolean pageIsActiveTab;

	/**
	 * Units in the order they were selected; selectUnit does not check for duplicates, so a unit
	 * selected twice appears twice and unselectUnit removes one occurrence.
	 */
	private final ArrayList<PowerUnitSpeedLimitTrailer> selectedUnits = new ArrayList<PowerUnitSpeedLimitTrailer>();

	/**
	 * Set by selectUnit and cleared only by clearLastSelectedEntry, so unselecting a unit leaves
	 * it here.
	 */
	private PowerUnitSpeedLimitTrailer lastSelectedUnit;

	/**
	 * The four mode toggles share one ButtonGroup in createSideBar, so at most one shows as
	 * selected.
	 */
	private JToggleButton blankButton;
	private JToggleButton normalButton;
	private JToggleButton inactiveButton;
	private JToggleButton activeButton;

	/**
	 * Each speed mode has its own model, read both by its timer handler and by setSltMode when
	 * that mode is chosen.
	 */
	private SpinnerNumberModel normalModel;
	private JSpinner       normalSpinner;

	private SpinnerNumberModel workzoneModel;
	private JSpinner       workzoneSpinner;

	private SpinnerNumberModel activeModel;
	private JSpinner       activeSpinner;

	private JButton notificationButton;

	private JCheckBox flashNormalButton;
	private JCheckBox flashBlankButton;
	private JCheckBox flashWorkzoneButton;
	private JCheckBox flashActiveButton;
	
	// One-shot timers so that a burst of spinner changes results in a single configuration action
	private final Timer normalSpinnerTimer = new Timer(1000, this::normalSpinnerTimerHandler);
	private final Timer workzoneSpinnerTimer = new Timer(1000, this::workzoneSpinnerTimerHandler);
	private final Timer activeSpinnerTimer = new Timer(1000, this::activeSpinnerTimerHandler);
	/**
	 * True while setButtonStateForUnitsWhichDependUponSelection copies unit state into the
	 * controls; every control listener checks it and does nothing while it is set.
	 */
	private boolean selectionInProgress;

	
	/**
	 * The timers are created with their fields; the constructor only makes them one-shot.
	 */
	@SuppressWarnings("unused")
	public PowerUnitSpeedLimitTrailerPage(CommandCenter cs, boolean messageView, LibrarianProtocol organizationlibrarian)
	{
		super(cs, messageView, organizationlibrarian);
		// Without this each timer would keep firing every second and queue the same configuration
		// again and again.
		normalSpinnerTimer.setRepeats(false);
		workzoneSpinnerTimer.setRepeats(false);
		activeSpinnerTimer.setRepeats(false);
	}

	/**
	 * One query message is sent per selected unit; a failed send is logged and the loop goes on,
	 * and the dialog opens afterwards even if sends failed or nothing was selected.
	 */
	public void showUnitPositionHistory()
	{
		PowerUnit entries[] = getSelectedUnits();

		for (PowerUnit entry : entries) {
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
	 * Only active, server-connected units not yet using the connectionless protocol reach the
	 * handler; goNotConnectionless calls the same handler and differs only in this last filter.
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
	 * Each active, server-connected selected unit is handed to MessageBoardUpgrader with no
	 * upgrade file; inactive or unreachable units are skipped silently.
	 */
	public void upgradeToInhouseRelease()
	{
		Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.forEach(entry -> MessageBoardUpgrader.upgradeUnit(controlCenter, entry, null, true, true));				
	}
	
	/**
	 * The chooser opens in the directory saved under "Upgrade Directory", or "." the first time,
	 * and shows only .stu files; cancelling does nothing.
	 */
	public void applyUpgrade()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] { "stu" }));
		chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Upgrade Directory", ".")));

		int ret = chooser.showOpenDialog(controlCenter.mainFrame);

		if (ret == JFileChooser.APPROVE_OPTION) {
			// The directory is saved before any upgrade starts, so the next chooser opens there
			// even if an upgrade fails.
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
		// Each mode gets a full-width toggle followed by a horizontal row holding its spinner and
		// beacon checkbox; every control starts disabled until a selection enables it.
		sideBar = Box.createVerticalBox();

		Container c = sideBar;
		AbstractButton current;
		JSpinner spinner;

		// Makes the four mode toggles mutually exclusive.
		ButtonGroup bg = new ButtonGroup();
		
		c.add(blankButton = new JToggleButton(TR.get("Turn Off Display")));
		(current = blankButton).setAlignmentX(0.5F);
		// The large maximum width lets the vertical box stretch each button to the sidebar's
		// width.
		current.setMaximumSize(new Dimension(1000, 100));
		current.setEnabled(false);
		current.addActionListener((e) -> {
			if (!selectionInProgress) {
				setSltMode("blank");
			}
		});
		bg.add((AbstractButton) current);
		
		Box line = Box.createHorizontalBox();
		c.add(line);

		{
			// Blank mode has no speed, so horizontal glue takes the spinner's place and pushes the
			// checkbox to the right.
			line.add(Box.createHorizontalGlue());

			(current = flashBlankButton = new JCheckBox(TR.get("Beacons"))).addActionListener((event) -> {
				// Unlike the other beacon boxes this one queues its action at once, with speed 0
				// and without going through a timer.
				if (!selectionInProgress)
					queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "blank", 0, flashBlankButton.isSelected()));
			});
			current.setEnabled(false);
			line.add(current);
			line.add(new ThinHorizontalStrut(2));
		}
			
		c.add(Box.createVerticalStrut(16));
		
		c.add(normalButton = new JToggleButton(TR.get("Normal Speed Limit")));
		(current = normalButton).setAlignmentX(0.5F);
		current.setMaximumSize(new Dimension(1000, 100));
		current.setEnabled(false);
		current.addActionListener((e) -> {
			if (!selectionInProgress) {
				setSltMode("normal");
			}
		});
		bg.add((AbstractButton) current);
		
		line = Box.createHorizontalBox();
		c.add(line);

		{
			// Starts at 65 and moves in steps of 5 between 5 and 155, so one up-arrow click from
			// 65 gives 70.
			normalModel = new SpinnerNumberModel(65, 5, 155, 5);

			// Each change restarts the timer: clicks at 0, 0.3 and 0.6 seconds taking 65 to 80
			// queue one action with 80 at about 1.6 seconds.
			normalModel.addChangeListener((event) -> {
				if (!selectionInProgress) {
					normalSpinnerTimer.restart();
				}
			});

			(spinner = normalSpinner = new JSpinner(normalModel)).setEditor(new JSpinner.NumberEditor(normalSpinner, "##0"));
			GuiUtils.limitMaximumHeightToPreferred(spinner);
			line.add(spinner);
			spinner.setEnabled(false);
		}
		
		{
			(current = flashNormalButton = new JCheckBox(TR.get("Beacons"))).addActionListener((event) -> {
				// Restarting the speed timer instead of queuing directly means a beacon change and
				// a speed change made close together are sent as one action, since the handler
				// reads both.
				if (!selectionInProgress)
					normalSpinnerTimer.restart();
			});
			current.setEnabled(false);
			line.add(current);
			line.add(new ThinHorizontalStrut(2));
		}

		c.add(Box.createVerticalStrut(16));
		
		c.add(inactiveButton = new JToggleButton(TR.get("Inactive Workzone Limit")));
		(current = inactiveButton).setAlignmentX(0.5F);
		current.setMaximumSize(new Dimension(1000, 100));
		current.setEnabled(false);
		current.addActionListener((e) -> {
			if (!selectionInProgress) {
				setSltMode("workzone");
			}
		});
		bg.add((AbstractButton) current);
		
		line = Box.createHorizontalBox();
		c.add(line);

		{
			// Starts at 45 with the same 5 to 155 range and step as the normal model.
			workzoneModel = new SpinnerNumberModel(45, 5, 155, 5);

			workzoneModel.addChangeListener((event) -> {
				if (!selectionInProgress) {
					workzoneSpinnerTimer.restart();
				}
			});

			(spinner = workzoneSpinner = new JSpinner(workzoneModel)).setEditor(new JSpinner.NumberEditor(workzoneSpinner, "##0"));
			GuiUtils.limitMaximumHeightToPreferred(spinner);
			line.add(spinner);
			spinner.setEnabled(false);
		}
		
		{
			(current = flashWorkzoneButton = new JCheckBox(TR.get("Beacons"))).addActionListener((event) -> {
				if (!selectionInProgress)
					workzoneSpinnerTimer.restart();
			});
			current.setEnabled(false);
			line.add(current);
			line.add(new ThinHorizontalStrut(2));
		}
		
		c.add(Box.createVerticalStrut(16));
		
		c.add(activeButton = new JToggleButton(TR.get("Active Workzone Limit")));
		(current = activeButton).setAlignmentX(0.5F);
		current.setMaximumSize(new Dimension(1000, 100));
		current.setEnabled(false);
		current.addActionListener((e) -> {
			if (!selectionInProgress) {
				setSltMode("active");
			}
		});
		bg.add((AbstractButton) current);
		
		line = Box.createHorizontalBox();
		c.add(line);

		{
			// Starts at 35 with the same 5 to 155 range and step as the other models.
			activeModel = new SpinnerNumberModel(35, 5, 155, 5);

			activeModel.addChangeListener((event) -> {
				if (!selectionInProgress) {
					activeSpinnerTimer.restart();
				}
			});

			(spinner = activeSpinner = new JSpinner(activeModel)).setEditor(new JSpinner.NumberEditor(activeSpinner, "##0"));
			GuiUtils.limitMaximumHeightToPreferred(spinner);
			line.add(spinner);
			spinner.setEnabled(false);
		}
		
		{
			(current = flashActiveButton = new JCheckBox(TR.get("Beacons"))).addActionListener((event) -> {
				if (!selectionInProgress)
					activeSpinnerTimer.restart();
			});
			current.setEnabled(false);
			line.add(current);
			line.add(new ThinHorizontalStrut(2));
		}
		c.add(Box.createVerticalStrut(32));

		c.add(notificationButton = new JButton(TR.get("Notifications")));
		(current = notificationButton).setAlignmentX(0.5F);
		current.setMaximumSize(new Dimension(1000, 100));
		current.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// The dialog is built before the selection is checked; with nothing selected an
				// alert appears instead and the dialog is never shown.
				NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
				PowerUnit[] selected_units = getSelectedUnits();
				if (selected_units.length > 0) {
					d.show(selected_units);
				}
				else {
					CommandCenter.alert(TR.get("You must select units to manage their notifications"));
				}
			}
		});
		current.setEnabled(false);

		// Glue pushes the action queue label and viewer to the bottom of the sidebar.
		c.add(Box.createVerticalGlue());

		JLabel label = new JLabel(TR.get("Action Queue"));
		c.add(label);
		label.setAlignmentX(0.5F);
		c.add(new ActionQueueViewer(this, unitList));
	}

	/**
	 * The event argument is ignored, which lets flushSpinnerTimers call this with null; the action
	 * goes to the trailers selected at the moment it runs.
	 */
	private void normalSpinnerTimerHandler(ActionEvent ev)
	{
		System.out.println("normal spinner!");
		queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "normal", normalModel.getNumber().intValue(), flashNormalButton.isSelected()));
	}

	private void workzoneSpinnerTimerHandler(ActionEvent ev)
	{
		System.out.println("workzone spinner!");
		queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "workzone", workzoneModel.getNumber().intValue(), flashWorkzoneButton.isSelected()));
	}

	private void activeSpinnerTimerHandler(ActionEvent ev)
	{
		System.out.println("active spinner!");
		queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "active", activeModel.getNumber().intValue(), flashActiveButton.isSelected()));
	}

	/**
	 * Any mode other than "blank", "normal" or "workzone" falls through to the active branch and
	 * uses the active speed; blank always sends speed 0. Exceptions and errors are logged here
	 * rather than passed up into the Swing listener.
	 */
	private void setSltMode(String mode)
	{
		Log.info(LOG_ID, "setSltMode(%s)", mode);
		try
		{
			if ("blank".equals(mode))
				queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, 0, flashBlankButton.isSelected()));
			else if ("normal".equals(mode))
				queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, normalModel.getNumber().intValue(), flashNormalButton.isSelected()));
			else if ("workzone".equals(mode))
				queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, workzoneModel.getNumber().intValue(), flashWorkzoneButton.isSelected()));
			else
				queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, activeModel.getNumber().intValue(), flashActiveButton.isSelected()));
		}
		catch(Exception|Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Builds a dark vertical list inside a scroll pane that never scrolls sideways and scrolls 48
	 * pixels per step.
	 */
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
		unitListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Asks for far more room than is available so the scroll pane takes as much space as the
		// enclosing layout allows.
		unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);

		mainComponent = unitListScrollPane;
	}

	public void activeTab()
	{
		pageIsActiveTab = true;
	}

	public void inactiveTab()
	{
		pageIsActiveTab = false;
	}

	/**
	 * Inactive units are skipped without any message.
	 */
	public void debugUnit()
	{
		PowerUnit entries[] = getSelectedUnits();

		for (PowerUnit entry : entries) {
			if (entry.isActive()) {
				CommandCenter.debugUnit(entry);
			}
		}
	}

	/**
	 * Alerts are per unit, so selecting three offline units shows three alerts.
	 */
	public void manageUnit()
	{
		PowerUnit entries[] = getSelectedUnits();

		for (PowerUnit entry : entries) {
			if (entry.isActive()) {
				if (entry.isServerConnectedToUnit()) {
					controlCenter.manageCmsUnit(entry.unitData, true);
				}
				else {
					CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
				}
			}
			else {
				CommandCenter.alert(TR.get("You may not manage deactivated units."));
			}
		}
	}

	/**
	 * A dialog opens for each selected unit in turn; a cancelled dialog returns null and that unit
	 * is left unchanged. The organization list is offered only when the account may create
	 * organizations and the organizations page exists.
	 */
	public void editUnit()
	{
		PowerUnit entries[] = getSelectedUnits();

		for (PowerUnit entry : entries) {
			MsgOrganizationList.Organization org_list[] = null;

			if (controlCenter.solarnetAccount.canCreateOrganizations && (controlCenter.organizationsPage != null)) {
				org_list = controlCenter.organizationsPage.getOrganizationList();
			}

			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true, true, true, false, org_list, CommandCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit();

			if (ud != null) {
				// The edited data carries the original unit's SolarNet ID and asset type 0 into
				// updateUnit.
				ud.solarnetID = entry.unitData.solarnetID;
				ud.assetType = 0;

				controlCenter.updateUnit(ud);
			}
		}
	}

	/**
	 * Pending timer changes are flushed first so they reach the old selection, then the shared
	 * selection gets a fresh copy so later changes to selectedUnits do not alter it, and the
	 * sidebar is refilled.
	 */
	public void selectUnit(PowerUnitSpeedLimitTrailer unit)
	{
		flushSpinnerTimers();
		selectedUnits.add(unit);
		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
		lastSelectedUnit = unit;
		setButtonStateForUnitsWhichDependUponSelection();
	}

	/**
	 * Same order as selectUnit; lastSelectedUnit is left as it was even if it is the unit removed.
	 */
	public void unselectUnit(PowerUnitSpeedLimitTrailer unit)
	{
		flushSpinnerTimers();
		selectedUnits.remove(unit);
		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
		setButtonStateForUnitsWhichDependUponSelection();
	}

	// Sends any pending spinner or beacon change to the units selected when it was made.
	private void flushSpinnerTimers()
	{
		// The timer is stopped before its handler is called so it cannot fire again afterwards and
		// queue the same change twice.
		if (normalSpinnerTimer.isRunning()) {
			normalSpinnerTimer.stop();
			normalSpinnerTimerHandler(null);
		}
		if (workzoneSpinnerTimer.isRunning()) {
			workzoneSpinnerTimer.stop();
			workzoneSpinnerTimerHandler(null);
		}
		if (activeSpinnerTimer.isRunning()) {
			activeSpinnerTimer.stop();
			activeSpinnerTimerHandler(null);
		}
	}

	/**
	 * Iterates over a copy so the loop is unaffected if setSelected changes selectedUnits while it
	 * runs, then publishes the list as it stands afterwards.
	 */
	private void clearSelection()
	{
		for (PowerUnit unit : new ArrayList<PowerUnit>(selectedUnits)) {
			unit.setSelected(false);
		}

		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
	}

	/**
	 * Mode toggles change only when every selected trailer reports the same mode; otherwise the
	 * previous toggle stays selected. Speeds and beacon states are overwritten on each pass, so
	 * the last trailer wins: trailers with normal speeds 55 then 65 leave the spinner at 65, and a
	 * speed of zero or less leaves its spinner unchanged. With nothing selected only the enabled
	 * states change and the controls keep their old values.
	 */
	private void setButtonStateForUnitsWhichDependUponSelection()
	{
		PowerUnitSpeedLimitTrailer units[] = getSelectedSpeedLimitTrailers();
		// Raised before any control is touched so the change and action listeners fired by the
		// updates below are ignored.
		selectionInProgress = true;
		try
		{
			if (units.length > 0) {
				String mode = null;
				boolean flash_blank = false;
				boolean flash_normal = false;
				boolean flash_workzone = false;
				boolean flash_active = false;
				int normal_speed = -1;
				int workzone_speed = -1;
				int active_speed = -1;
				boolean agree = true;
				for(PowerUnitSpeedLimitTrailer u : units)
				{
					if(mode == null)
						mode = u.getSltMode();
					else if(!mode.equals(u.getSltMode()))
						agree = false;
					normal_speed = u.getNormalRoadSpeed();
					workzone_speed = u.getInactiveWorkzoneSpeed();
					active_speed = u.getActiveWorkzoneSpeed();
					flash_blank = u.getFlashOnBlank();
					flash_normal = u.getFlashOnNormal();
					flash_workzone = u.getFlashOnWorkzone();
					flash_active = u.getFlashOnActive();
				}
				
				if(agree)
				{
					blankButton.setSelected("blank".equals(mode));
					normalButton.setSelected("normal".equals(mode));
					inactiveButton.setSelected("workzone".equals(mode));
					activeButton.setSelected("active".equals(mode));
				}
				
				if (normal_speed > 0)
					normalModel.setValue(normal_speed);
				if (workzone_speed > 0)
					workzoneModel.setValue(workzone_speed);
				if (active_speed > 0)
					activeModel.setValue(active_speed);
				
				flashBlankButton.setSelected(flash_blank);
				flashNormalButton.setSelected(flash_normal);
				flashWorkzoneButton.setSelected(flash_workzone);
				flashActiveButton.setSelected(flash_active);
			}

			notificationButton.setEnabled(units.length > 0);
			
			blankButton.setEnabled(units.length > 0);
			normalButton.setEnabled(units.length > 0);
			normalSpinner.setEnabled(units.length > 0);
			inactiveButton.setEnabled(units.length > 0);
			workzoneSpinner.setEnabled(units.length > 0);
			activeButton.setEnabled(units.length > 0);
			activeSpinner.setEnabled(units.length > 0);
			flashBlankButton.setEnabled(units.length > 0);
			flashNormalButton.setEnabled(units.length > 0);
			flashWorkzoneButton.setEnabled(units.length > 0);
			flashActiveButton.setEnabled(units.length > 0);
		}
		finally
		{
			// Cleared later so that listeners fired by the updates above are still ignored
			SwingUtilities.invokeLater(() -> selectionInProgress = false);
		}
	}

	/**
	 * Offers the organization list under the same rule as editUnit; a cancelled dialog creates
	 * nothing.
	 */
	public void createUnit()
	{
		MsgOrganizationList.Organization org_list[] = null;

		if (controlCenter.solarnetAccount.canCreateOrganizations && (controlCenter.organizationsPage != null)) {
			org_list = controlCenter.organizationsPage.getOrganizationList();
		}

		NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, true, true, 0, org_list, CommandCenter.currentSolarNetOrganizationID);
		UnitData unit = d.getNewUnit();

		if (unit != null) {
			CommandCenter.createNewUnit(unit);
		}
	}

	/**
	 * Accounts that cannot configure units are limited to viewing active units and lose the unit
	 * functions button and view dropdown; for other accounts the view flags are left as they were.
	 */
	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		if (!solarnetAccount.canConfigureUnit) {
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}

		topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
		topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
	}

	@Override
	protected void setInterfaceForUnitView(boolean view)
	{
	}

	@Override
	public PowerUnit[] getSelectedUnits()
	{
		// Returns the selected units in selection order.
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}

	public PowerUnitSpeedLimitTrailer[] getSelectedSpeedLimitTrailers()
	{
		return selectedUnits.toArray(PowerUnitSpeedLimitTrailer.NULL_ARRAY);
	}

	@Override
	protected void setVisibleUnits()
	{
		// Sorts visibleEntries in place, so its order stays sorted after this call.
		Collections.sort(visibleEntries);
		unitList.removeAll();

		for (PowerUnit unit : visibleEntries)
			unitList.add(unit.getListComponent());

		// Needed after removeAll and add so the panel lays out its new rows.
		unitList.revalidate();
		repaint();

		// Publishes a copy so later changes to visibleEntries do not alter it.
		CommandCenter.newlyViewedUnits = new ArrayList<PowerUnit>(visibleEntries);
	}

	@Override
	public void switchToCompactView()
	{
		// Applies to every entry, visible or not; mode 0 is used for compact and mode 1 for normal
		// view.
		for (PowerUnit entry : entries) {
			entry.setDisplayMode(0);
		}
	}

	@Override
	public void switchToMessageView()
	{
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
		// Only visible entries are selected; hidden ones keep their current state.
		for (PowerUnit u : visibleEntries)
			u.setSelected(true);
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
		// Goes straight to the execution unit, the same queue that queueAction uses.
		CommandCenter.executionUnit.queueAction(new SetDisplayingMessageAction(0, s, getSelectedUnits()));
	}

	@Override
	public void queueDisplayAction(int arrowPattern)
	{
		// Arrow patterns are only logged on this page; nothing is queued.
		Log.warn(LOG_ID, "something has called queueDisplayAction(%d)", arrowPattern);
	}

	@Override
	public void queueAction(MessageBoardAction action)
	{
		CommandCenter.executionUnit.queueAction(action);
	}

	@Override
	public boolean canEditUnits()
	{
		return true;
	}

	@Override
	public boolean canUserCreateUnits()
	{
		return true;
	}

	public void addUnitToInterface(PowerUnitSpeedLimitTrailer unit)
	{
		// Adds to entries only; the unit does not appear on screen until it is placed in
		// visibleEntries and setVisibleUnits runs.
		entries.add(unit);
	}

	public void setUnits(ArrayList<PowerUnitSpeedLimitTrailer> slts)
	{
		// Replaces every unit and clears the selection; the caller's list is sorted in place.
		Log.info(LOG_ID, "Setting RST units to %s", slts);

		settingUnits();

		try
		{
			entries.clear();
			visibleEntries.clear();
			unitList.removeAll();
			selectedUnits.clear();

			Collections.sort(slts);

			for(PowerUnitSpeedLimitTrailer slt : slts)
				addUnitToInterface(slt);
		}
		finally
		{
			// In a finally block so settingUnitsCompleted runs even if clearing or adding throws,
			// keeping it paired with settingUnits.
			settingUnitsCompleted();
		}
	}
}
