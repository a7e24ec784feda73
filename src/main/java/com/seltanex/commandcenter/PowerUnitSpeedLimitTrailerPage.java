/*
 * Shows speed limit trailer units as a scrolling list next to a side bar of controls, and turns
 * clicks on those controls into ConfigureSltAction objects queued on CommandCenter.executionUnit
 * for every selected trailer. selectUnit and unselectUnit keep selectedUnits and the copy in
 * CommandCenter.selectedUnits up to date, then reload the side bar from the selected trailers.
 * While the side bar is being reloaded, the selectionInProgress flag stops those widget updates
 * from queueing actions. Changes to a speed spinner or a beacon box are debounced by one-shot
 * one-second timers. Any pending timer is flushed before the selection changes, so the edit goes
 * to the units it was made for.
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
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class PowerUnitSpeedLimitTrailerPage extends PowerUnitPage<PowerUnitSpeedLimitTrailer> implements UnitManagerUI, UnitManager
{	
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "SpeedLimitTrailerPage";
	private JPanel unitList;
	private boolean pageIsActiveTab;
	/**
	 * Units in the order they were selected; every selected-unit query and every queued action
	 * reads this list.
	 */
	private final ArrayList<PowerUnitSpeedLimitTrailer> selectedUnits = new ArrayList<PowerUnitSpeedLimitTrailer>();
	private PowerUnitSpeedLimitTrailer lastSelectedUnit;
	private JToggleButton blankButton;
	private JToggleButton normalButton;
	private JToggleButton inactiveButton;
	private JToggleButton activeButton;
	private SpinnerNumberModel normalModel;
	private JSpinner normalSpinner;
	private SpinnerNumberModel workzoneModel;
	private JSpinner workzoneSpinner;
	private SpinnerNumberModel activeModel;
	private JSpinner activeSpinner;
	private JButton notificationButton;
	private JCheckBox flashNormalButton;
	private JCheckBox flashBlankButton;
	private JCheckBox flashWorkzoneButton;
	private JCheckBox flashActiveButton;
	
	/**
	 * Each timer is set to fire once in the constructor, and every spinner or beacon change
	 * restarts it. For example, three clicks on the up arrow within a second (65, 70, 75, 80) send
	 * a single configure with 80, one second after the last click.
	 */
	private final Timer normalSpinnerTimer = new Timer(1000, this::normalSpinnerTimerHandler);
	private final Timer workzoneSpinnerTimer = new Timer(1000, this::workzoneSpinnerTimerHandler);
	private final Timer activeSpinnerTimer = new Timer(1000, this::activeSpinnerTimerHandler);
	
	/**
	 * True while setButtonStateForUnitsWhichDependUponSelection pushes unit values into the
	 * widgets; every listener on the side bar checks it so that programmatic changes don't queue
	 * actions.
	 */
	private boolean selectionInProgress;
	
	public PowerUnitSpeedLimitTrailerPage(CommandCenter cs, boolean ticker_view, 
			LibrarianProtocol organizationlibrarian)
	{
		super(cs, ticker_view, organizationlibrarian);
		
		normalSpinnerTimer.setRepeats(false);
		workzoneSpinnerTimer.setRepeats(false);
		activeSpinnerTimer.setRepeats(false);
		
	}

	@Override
	public void showUnitPositionHistory()
	{
		// One position-history query goes out per selected unit. A failed send is logged and the
		// loop continues, and the dialog opens even when nothing was sent.
		for (PowerUnit entry : getSelectedUnits()) {
			MsgPositionHistory msg = new MsgPositionHistory();
			msg.query = true;
			msg.unitID = entry.unitData.solarnetID; 
			try {
				controlCenter.solarnetControlProtocol.sendMessage(msg);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
		CommandCenter.showUnitPositionHistoryDialog();
	}

	@Override
	public void goConnectionless()
	{
		// Only active, server-connected units that don't yet use the connectionless protocol are
		// passed on. goNotConnectionless calls the same handler and differs only in this last
		// filter.
		Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.filter(entry-> ! entry.unitData.useConnectionlessProtocol)
			.forEach(CommandCenter::handleConnectionlessProtocol);
	}

	@Override
	public void goNotConnectionless()
	{
		Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.filter(entry-> entry.unitData.useConnectionlessProtocol)
			.forEach(CommandCenter::handleConnectionlessProtocol);
	}

	@Override
	public void upgradeToInhouseRelease()
	{
		// Passes no file, so the upgrade source is whatever MessageBoardUpgrader picks when given
		// null together with the true flag.
		Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.forEach(entry-> MessageBoardUpgrader.upgradeUnit(controlCenter, entry, null, true, true));
	}

	@Override
	public void applyUpgrade()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] { "stu" }));
		// Starts in the directory remembered under "Upgrade Directory", or the working directory
		// the first time. A cancelled dialog changes nothing.
		chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Upgrade Directory", ".")));
		int ret = chooser.showOpenDialog(controlCenter.mainFrame);
		if (ret == JFileChooser.APPROVE_OPTION) {
			CommandCenter.preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
			File upgradeFile = chooser.getSelectedFile();

			Arrays.stream(getSelectedUnits())
				.filter(PowerUnit::isActive)
				.filter(PowerUnit::isServerConnectedToUnit)
				.forEach(entry-> MessageBoardUpgrader.upgradeUnit(controlCenter, entry, upgradeFile, false, true));
		}
	}
	
	@Override
	protected void createSideBar()
	{
		sideBar = Box.createVerticalBox();
		// The group makes the four mode toggles mutually exclusive. All controls start disabled
		// and are enabled once a unit is selected.
		ButtonGroup bg = new ButtonGroup();
		blankButton = new JToggleButton(TR.get("Turn Off Display"));
		sideBar.add(blankButton);
		blankButton.setAlignmentX(0.5f);
		blankButton.setMaximumSize(new Dimension(1000,100));
		blankButton.setEnabled(false);
		blankButton.addActionListener(e -> { if(!selectionInProgress) setSltMode("blank"); });
		bg.add(blankButton);
		
		Box line = Box.createHorizontalBox();
		sideBar.add(line);
		line.add(Box.createHorizontalGlue());
		flashBlankButton = new JCheckBox(TR.get("Beacons"));
		line.add(flashBlankButton);
		flashBlankButton.addActionListener(ev -> {
			// Unlike the other beacon boxes, this one queues its configure at once with speed 0
			// and is not debounced.
			if(!selectionInProgress) queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "blank", 0, flashBlankButton.isSelected()));
		});
		flashBlankButton.setEnabled(false);
		line.add(new ThinHorizontalStrut(2));
		
		sideBar.add(Box.createVerticalStrut(16));
		
		normalButton = new JToggleButton(TR.get("Normal Speed Limit"));
		sideBar.add(normalButton);
		normalButton.setAlignmentX(0.5f);
		normalButton.setMaximumSize(new Dimension(1000,100));
		normalButton.setEnabled(false);
		normalButton.addActionListener(e -> { if(!selectionInProgress) setSltMode("normal"); });
		bg.add(normalButton);
		
		line = Box.createHorizontalBox();
		sideBar.add(line);
		// Spinners use steps of 5 between 5 and 155. The starting values 65, 45 and 35 show only
		// until a selection loads real unit speeds.
		normalModel = new SpinnerNumberModel(65,5,155,5);
		normalModel.addChangeListener(ev -> { if(!selectionInProgress) normalSpinnerTimer.restart(); });
		normalSpinner = new JSpinner(normalModel);
		line.add(normalSpinner);
		// The "##0" pattern shows whole numbers without grouping separators.
		normalSpinner.setEditor(new JSpinner.NumberEditor(normalSpinner,"##0"));
		GuiUtils.limitMaximumHeightToPreferred(normalSpinner);
		normalSpinner.setEnabled(false);
		flashNormalButton = new JCheckBox(TR.get("Beacons"));
		line.add(flashNormalButton);
		flashNormalButton.addActionListener(ev -> {
			if(!selectionInProgress) normalSpinnerTimer.restart();
		});
		flashNormalButton.setEnabled(false);
		line.add(new ThinHorizontalStrut(2));
		
		sideBar.add(Box.createVerticalStrut(16));
		
		inactiveButton = new JToggleButton(TR.get("Inactive Workzone Limit"));
		sideBar.add(inactiveButton);
		inactiveButton.setAlignmentX(0.5f);
		inactiveButton.setMaximumSize(new Dimension(1000,100));
		inactiveButton.setEnabled(false);
		inactiveButton.addActionListener(e -> { if(!selectionInProgress) setSltMode("workzone"); });
		bg.add(inactiveButton);
		
		line = Box.createHorizontalBox();
		sideBar.add(line);
		workzoneModel = new SpinnerNumberModel(45,5,155,5);
		workzoneModel.addChangeListener(ev -> { if(!selectionInProgress) workzoneSpinnerTimer.restart(); });
		workzoneSpinner = new JSpinner(workzoneModel);
		line.add(workzoneSpinner);
		workzoneSpinner.setEditor(new JSpinner.NumberEditor(workzoneSpinner,"##0"));
		GuiUtils.limitMaximumHeightToPreferred(workzoneSpinner);
		workzoneSpinner.setEnabled(false);
		flashWorkzoneButton = new JCheckBox(TR.get("Beacons"));
		line.add(flashWorkzoneButton);
		flashWorkzoneButton.addActionListener(ev -> {
			if(!selectionInProgress) workzoneSpinnerTimer.restart();
		});
		flashWorkzoneButton.setEnabled(false);
		line.add(new ThinHorizontalStrut(2));
		
		sideBar.add(Box.createVerticalStrut(16));
		
		activeButton = new JToggleButton(TR.get("Active Workzone Limit"));
		sideBar.add(activeButton);
		activeButton.setAlignmentX(0.5f);
		activeButton.setMaximumSize(new Dimension(1000,100));
		activeButton.setEnabled(false);
		activeButton.addActionListener(e -> { if(!selectionInProgress) setSltMode("active"); });
		bg.add(activeButton);
		
		line = Box.createHorizontalBox();
		sideBar.add(line);
		activeModel = new SpinnerNumberModel(35,5,155,5);
		activeModel.addChangeListener(ev -> { if(!selectionInProgress) activeSpinnerTimer.restart(); });
		activeSpinner = new JSpinner(activeModel);
		line.add(activeSpinner);
		activeSpinner.setEditor(new JSpinner.NumberEditor(activeSpinner,"##0"));
		GuiUtils.limitMaximumHeightToPreferred(activeSpinner);
		activeSpinner.setEnabled(false);
		flashActiveButton = new JCheckBox(TR.get("Beacons"));
		line.add(flashActiveButton);
		flashActiveButton.addActionListener(ev -> {
			if(!selectionInProgress) activeSpinnerTimer.restart();
		});
		flashActiveButton.setEnabled(false);
		line.add(new ThinHorizontalStrut(2));
		
		sideBar.add(Box.createVerticalStrut(32));
		
		notificationButton = new JButton(TR.get("Notifications"));
		sideBar.add(notificationButton);
		notificationButton.setAlignmentX(.5f);
		notificationButton.setMaximumSize(new Dimension(1000, 100));
		notificationButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				// The dialog is built before the selection is checked. With nothing selected the
				// user only gets an alert.
				NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
				
				PowerUnit[] selected_units = getSelectedUnits();
				
				if (selected_units.length > 0)
					d.show(selected_units);
				else {
					CommandCenter.alert(TR.get("You must select units to manage their notifications"));
				}
			}
		});
		notificationButton.setEnabled(false);
		
		sideBar.add(Box.createVerticalGlue());
		
		JLabel label = new JLabel(TR.get("Action Queue"));
		label.setAlignmentX(.5f);
		sideBar.add(label);
		
		// The viewer receives unitList as it is at this moment, so it is non-null only if
		// createMainComponent has already run.
		sideBar.add(new ActionQueueViewer(this, unitList));
	}
	
	/**
	 * Reads the selection and widget values when the timer fires, not when the spinner changed;
	 * flushPendingSpinnerTimers relies on this to send the edit before the selection moves.
	 */
	private void normalSpinnerTimerHandler(ActionEvent ev) {
		System.out.println("normal spinner!");
		queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "normal", normalModel.getNumber().intValue(), flashNormalButton.isSelected()));
	}
	
	private void workzoneSpinnerTimerHandler(ActionEvent ev) {
		System.out.println("workzone spinner!");
		queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "workzone", workzoneModel.getNumber().intValue(), flashWorkzoneButton.isSelected()));
	}

	private void activeSpinnerTimerHandler(ActionEvent ev) {
		System.out.println("active spinner!");
		queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), false, "active", activeModel.getNumber().intValue(), flashActiveButton.isSelected()));
	}

	/**
	 * Mode buttons pass true as the second argument, while the debounced spinner and beacon paths
	 * pass false. Any mode other than blank, normal or workzone takes the active branch and its
	 * speed.
	 */
	private void setSltMode(String mode) {
		Log.info(LOG_ID, "setSltMode(%s)", mode);
		try {
			if("blank".equals(mode)) queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, 0, flashBlankButton.isSelected()));
			else if("normal".equals(mode)) queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, normalModel.getNumber().intValue(), flashNormalButton.isSelected()));
			else if("workzone".equals(mode)) queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, workzoneModel.getNumber().intValue(), flashWorkzoneButton.isSelected()));
			else queueAction(new ConfigureSltAction(getSelectedSpeedLimitTrailers(), true, mode, activeModel.getNumber().intValue(), flashActiveButton.isSelected()));
		} catch(Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	@Override
	protected void createMainComponent()
	{
		unitList = new JPanel();
		unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
		unitList.setForeground(Color.WHITE);
		unitList.setBackground(new Color(32,32,32));
		unitList.setOpaque(true);

		JScrollPane unitListScrollPane = new JScrollPane(unitList);
		unitListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		unitListScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The very large preferred size lets the scroll pane take all the space the layout offers.
		// The increment makes each scroll step move 48 pixels.
		unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);

		mainComponent = unitListScrollPane;
	
	}
	
	@Override
	public void activeTab()
	{
		pageIsActiveTab = true;
	}

	@Override
	public void inactiveTab()
	{
		pageIsActiveTab = false;
	}

	@Override
	public void debugUnit()
	{
		for (PowerUnit entry : getSelectedUnits()) {
			if (entry.isActive())
				CommandCenter.debugUnit(entry);
		}
	}

	@Override
	public void manageUnit()
	{
		for (PowerUnit entry : getSelectedUnits()) {
			if (entry.isActive())
				if (entry.isServerConnectedToUnit()) {
					// Each unit is checked on its own, so selecting several unusable units shows
					// one alert per unit.
					controlCenter.manageCmsUnit(entry.unitData, true);
				} else {
					CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
				}
			else
				CommandCenter.alert(TR.get("You may not manage deactivated units."));
		}
	}

	@Override
	public void editUnit()
	{
		for (PowerUnit entry : getSelectedUnits()) {
			MsgOrganizationList.Organization[] org_list = null;
			// The organization list is offered only to accounts that may create organizations and
			// only when the organizations page exists; otherwise the dialog gets null.
			if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
				org_list = controlCenter.organizationsPage.getOrganizationList();
			}
			// A dialog opens for each selected unit in turn. A cancelled dialog (null result)
			// skips that unit only.
			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true, true, true, false, org_list, CommandCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit();
			if (ud != null) {
				// The edited unit keeps the original server ID so the update targets the same
				// record, and its asset type is always set to 0.
				ud.solarnetID = entry.unitData.solarnetID;
				ud.assetType = 0;
				controlCenter.updateUnit(ud);
			}
		}
	}
	
	/**
	 * Sends any pending debounced configure at once, while the selection and widgets still hold
	 * the values the user set.
	 */
	private void flushPendingSpinnerTimers()
	{
		// Each running timer is stopped before its handler is called directly, so the configure is
		// sent once now and not again when the timer would have fired.
		if (normalSpinnerTimer.isRunning()) { normalSpinnerTimer.stop(); normalSpinnerTimerHandler(null); }
		if (workzoneSpinnerTimer.isRunning()) { workzoneSpinnerTimer.stop(); workzoneSpinnerTimerHandler(null); }
		if (activeSpinnerTimer.isRunning()) { activeSpinnerTimer.stop(); activeSpinnerTimerHandler(null); }
	}
	
	public void selectUnit(PowerUnitSpeedLimitTrailer unit)
	{
		flushPendingSpinnerTimers();
		selectedUnits.add(unit);
		// CommandCenter gets a new copy of the list, so later changes to selectedUnits don't show
		// up in it until the next assignment.
		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
		lastSelectedUnit = unit;
		setButtonStateForUnitsWhichDependUponSelection();
	}

	public void unselectUnit(PowerUnitSpeedLimitTrailer unit)
	{
		flushPendingSpinnerTimers();
		selectedUnits.remove(unit);
		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
		setButtonStateForUnitsWhichDependUponSelection();
	}
	
	private void clearSelection()
	{
		// Loops over a snapshot, so changes to selectedUnits made while units are being deselected
		// don't disturb the loop.
		for (PowerUnit unit : new ArrayList<PowerUnit>(selectedUnits)) {
			unit.setSelected(false);
		}
		CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
	}
	
	private void setButtonStateForUnitsWhichDependUponSelection()
	{
		PowerUnitSpeedLimitTrailer[] units = getSelectedSpeedLimitTrailers();

		selectionInProgress = true;
		try {
			if(units.length > 0) {
				
				String mode = null;
				boolean agree = true;
				boolean flash_blank = false;
				boolean flash_normal = false;
				boolean flash_workzone = false;
				boolean flash_active = false;
				int normal_speed = -1;
				int workzone_speed = -1;
				int active_speed = -1;
				
				// Mode agreement is checked across all trailers, but speeds and beacon flags are
				// overwritten on each pass, so the last selected trailer's values are shown. For
				// example, two trailers in normal and active modes leave the toggles as they were,
				// while the spinners show the second trailer's speeds.
				for(PowerUnitSpeedLimitTrailer u : units) {
					
					if(mode == null) mode = u.getSltMode();
					else if(!mode.equals(u.getSltMode())) agree = false;
					
					normal_speed = u.getNormalRoadSpeed();
					workzone_speed = u.getInactiveWorkzoneSpeed();
					active_speed = u.getActiveWorkzoneSpeed();
					
					flash_blank = u.getFlashOnBlank();
					flash_normal = u.getFlashOnNormal();
					flash_workzone = u.getFlashOnWorkzone();
					flash_active = u.getFlashOnActive();
				}
				
				if(agree) {
					blankButton.setSelected("blank".equals(mode));
					normalButton.setSelected("normal".equals(mode));
					inactiveButton.setSelected("workzone".equals(mode));
					activeButton.setSelected("active".equals(mode));
				}

				// Speeds of zero or less leave the spinner at its current value.
				if(normal_speed > 0) normalModel.setValue(normal_speed);
				if(workzone_speed > 0) workzoneModel.setValue(workzone_speed);
				if(active_speed > 0) activeModel.setValue(active_speed);
				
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
		} finally {
			// Clearing the flag is deferred until after the events already queued, so any event
			// raised by the updates above still finds it set.
			SwingUtilities.invokeLater(() -> selectionInProgress = false);
		}
	}	

	@Override
	public void createUnit()
	{
		MsgOrganizationList.Organization[] org_list = null;
		if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
			org_list = controlCenter.organizationsPage.getOrganizationList();
		}
		NewCmsUnitDialog d =
				new NewCmsUnitDialog(CommandCenter.frame, true, true, 0, org_list, CommandCenter.currentSolarNetOrganizationID);
		UnitData unit = d.getNewUnit();
		if (unit != null) {
			CommandCenter.createNewUnit(unit);
		}
	}

	@Override
	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		if (!solarnetAccount.canConfigureUnit) {
			// Accounts that can't configure units see only active units, and the controls for unit
			// functions and view choice are hidden.
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}
	
		topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
		topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
	}

	@Override
	protected void setInterfaceForUnitView(boolean u)
	{
	}

	@Override
	public PowerUnit[] getSelectedUnits()
	{
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}
	
	public PowerUnitSpeedLimitTrailer[] getSelectedSpeedLimitTrailers() {
		return selectedUnits.toArray(PowerUnitSpeedLimitTrailer.NULL_ARRAY);
	}

	@Override
	protected void setVisibleUnits()
	{
		// The list panel is rebuilt in sorted order. revalidate is needed after removeAll and add
		// so the layout picks up the new children.
		Collections.sort(visibleEntries);
		unitList.removeAll();
		for (PowerUnit unit : visibleEntries) {
			unitList.add(unit.getListComponent());
		}
		unitList.revalidate();
		repaint();
		CommandCenter.newlyViewedUnits = new ArrayList<PowerUnit>(visibleEntries);
	}

	@Override
	public void switchToCompactView()
	{
		// Changes every entry, not only the visible ones. Compact view passes 0 and normal view
		// passes 1.
		for (PowerUnit entry : entries) {
			entry.setDisplayMode(0);
		}
	}

	@Override
	public void switchToMessageView()
	{
		// Not supported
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
		// Only units currently shown are selected; entries filtered out of view stay unselected.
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
		CommandCenter.executionUnit.queueAction(new SetDisplayingMessageAction(0, s, getSelectedUnits()));
	}
	
	@Override
	public void queueDisplayAction(int arrowPattern) {
		// This overload only logs a warning and queues nothing.
		Log.warn(LOG_ID, "something has called queueDisplayAction(%d)", arrowPattern);
	}

	@Override
	public void setSmartZoneSensor()
	{
		// Not supported
	}

	@Override
	public void deactivateSmartZoneSensor()
	{
		// Not supported
	}

	@Override
	public void queueAction(MessageBoardAction action)
	{
		CommandCenter.executionUnit.queueAction(action);
	}

	public void addUnitToInterface(PowerUnitSpeedLimitTrailer unit)
	{
		entries.add(unit);
	}

	public void setUnits(final ArrayList<PowerUnitSpeedLimitTrailer> slts)
	{
		Log.info(LOG_ID, "Setting RST units to %s", slts);
		// settingUnitsCompleted sits in finally, so it runs even if clearing or adding throws. The
		// caller's list is sorted in place, and the selection is dropped without deselecting each
		// unit.
		settingUnits();
		try {
			entries.clear();
			visibleEntries.clear();
			unitList.removeAll();
			selectedUnits.clear();
			
			Collections.sort(slts);
			for (PowerUnitSpeedLimitTrailer unit : slts) {
				addUnitToInterface(unit);
			}
		} finally {
			settingUnitsCompleted();
		}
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
}
