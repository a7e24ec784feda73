/*
 * Shows solar comm sensor units as a scrolling vertical list, with a side bar holding a
 * Notifications button, and tracks which of them the user has selected. setUnits and
 * addUnitToInterface fill the shared entries list and copy the units that pass the active/inactive
 * view flag into visibleEntries. setVisibleUnits then sorts that list and rebuilds the panel from
 * each unit's list component. setSelected applies plain, Ctrl and Shift selection through select,
 * publishes a copy of selectedUnits to CommandCenter, and enables the Notifications button only
 * while something is selected. Actions on the selection (position history, debug, manage,
 * notifications) read it through getSelectedUnits.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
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
import javax.swing.SwingUtilities;

public class PowerUnitSolarCommSensorPage extends PowerUnitPage<PowerUnitSolarCommSensor> implements ActionListener
{
    private static final long serialVersionUID = 1L;
    private static final String LOG_ID = "SC_SENSOR_PAGE";

    /**
     * Selection kept in the order units were selected; select() keeps it free of duplicates and
     * locks on it, while selectUnit and unselectUnit change it directly.
     */
    private final ArrayList<PowerUnitSolarCommSensor> selectedUnits = new ArrayList<PowerUnitSolarCommSensor>();
    
    /**
     * Created in createSideBar; every method that enables or disables it needs createSideBar to
     * have run first.
     */
    private JButton notificationButton;
    

    /**
     * Anchor for Shift-click ranges and for the toggle on a repeated plain click; it is set to the
     * clicked entry at the end of every setSelected call.
     */
    PowerUnitSolarCommSensor lastSelectedEntry = null;

    private JScrollPane unitListScrollPane;

    public PowerUnitSolarCommSensorPage(CommandCenter cs,  boolean messageView, LibrarianProtocol organizationlibrarian)
    {
	super(cs, messageView, organizationlibrarian);
	// The selection starts empty, so this leaves the Notifications button disabled; it
	// dereferences notificationButton, so createSideBar must already have run. The single-argument
	// constructor skips this step.
	setButtonStateForUnitsWhichDependUponSelection();
    }
    
    public PowerUnitSolarCommSensorPage(CommandCenter cc)
    {
	super(cc, false, null);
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

    @Override
    public void showUnitPositionHistory()
    {
	PowerUnit[] entries = getSelectedUnits();
	for (PowerUnit entry : entries)
	{
	    // Request the position history of each selected unit.
	    MsgPositionHistory msg = new MsgPositionHistory();
	    // Each unit gets its own query message keyed by its solarnet ID; a failed send is logged
	    // and the loop goes on to the next unit, and the dialog is shown either way.
	    msg.query = true;
	    msg.unitID = entry.unitData.solarnetID;
	    
	    try {
		controlCenter.solarnetControlProtocol.sendMessage(msg);
	    }catch(Exception ex) {
		Log.error(LOG_ID, ex);
	    }
	}
	
	// Here we are just showing the map dialog.

	CommandCenter.showUnitPositionHistoryDialog();
    }

    @Override
    protected void createMainComponent()
    {
	mainComponent = new JPanel();
	mainComponent.setLayout(new BoxLayout(mainComponent, BoxLayout.PAGE_AXIS));
	mainComponent.setForeground(Color.WHITE);
	mainComponent.setBackground(new Color(32,32,32));
	mainComponent.setOpaque(true);
	
	// The list panel is wrapped in a scroll pane that never scrolls sideways, so rows are fitted
	// to the width; the 8000 by 8000 preferred size makes the pane ask for as much room as the
	// page layout will give.
	unitListScrollPane = new JScrollPane(mainComponent);
	unitListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	unitListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
	

	add(unitListScrollPane);
    }

    @Override
    public void debugUnit()
    {
	PowerUnit[] entries = getSelectedUnits();
	for (PowerUnit entry : entries)
	{
	    // Inactive selected units are skipped.
	    if (entry.isActive())
		CommandCenter.debugUnit(entry);
	}
    }

    
    public PowerUnitSolarCommSensor[] getSelectedSensors() {
	return selectedUnits.toArray(PowerUnitSolarCommSensor.NULL_ARRAY);
    }

    
    @Override
    public void manageUnit()
    {
	// Only the first selected sensor is managed, and index 0 is read directly, so this needs at
	// least one selected sensor.
	getSelectedSensors()[0].manageSensor();
    }

    @Override
    public void editUnit()
    {
    }

    @Override
    public void createUnit()
    {
    }

    
    @Override
    public void adaptToAccount(MsgUserAccount solarnetAccount)
    {
	Log.info(LOG_ID, "the user "+solarnetAccount.username+" "+(solarnetAccount.canConfigureUnit?"can":"cannot")+" configure units.");
	// An account that cannot configure units is held to the active-units view and has the unit
	// functions button and view dropdown hidden; an account that can configure keeps its current
	// view flags.
	if(!solarnetAccount.canConfigureUnit)
	{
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
	topBar.unitFunctionsButton.setEnabled(u);
	topBar.viewDropdown.setEnabled(u);
	selectAllButton.setEnabled(u);
	deselectAllButton.setEnabled(u);
	searchField.setEnabled(u);
	clearSearchButton.setEnabled(u);

	// When the controls are re-enabled, the Notifications button follows the selection rather than
	// simply turning on; when they are disabled it is always off.
	if (u)
	    enableButtonsWhichRequireUnitsSelected(getSelectedUnits().length > 0);
	else
	{
		notificationButton.setEnabled(false);
	}
    }

    @Override
    public PowerUnit[] getSelectedUnits()
    {
	return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
    }

    @Override
    protected void setVisibleUnits()
    {
	// Sorting by the units' natural order here is what lets setSelected's Shift range walk
	// visibleEntries with compareTo.
	Collections.sort(visibleEntries);
	
	mainComponent.removeAll();
	for (PowerUnitSolarCommSensor unit : visibleEntries)
	{
	    mainComponent.add(unit.getListComponent());
	}
	mainComponent.revalidate();
	repaint();
	// A copy is published so later changes to visibleEntries do not show through in CommandCenter.
	CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
    }

    @Override
    public void switchToCompactView()
    {
	// Applies to every entry, including hidden ones, so filtered-out units already have the mode
	// when they reappear.
	for (PowerUnit entry : entries)
	    entry.setDisplayMode(PowerUnit.UnitUIDisplayMode.COMPACT);
    }

    @Override
    public void switchToMessageView()
    {
    // TEMPORARY this is not done for units
    }

    @Override
    public void switchToNormalView()
    {
	for (PowerUnit entry : entries)
	    entry.setDisplayMode(PowerUnit.UnitUIDisplayMode.NORMAL);
    }

    @Override
    protected void selectAllUnits()
    {
	for(PowerUnitSolarCommSensor u: visibleEntries)
	{
	    // Only visible units are set; this method does not touch selectedUnits itself.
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
	lastSelectedEntry = null;
    }
    
    
    public void clearAssets()
    {
	// Both lists are cleared under the entries lock, the same lock that setUnits and
	// addUnitToInterface take.
	synchronized(entries) {
	    visibleEntries.clear();
	    entries.clear();
	}
    }
    
    public void addUnitToInterface(PowerUnitSolarCommSensor entry) {
	try {
	    synchronized(entries)
	    {
		entries.add(entry);
	    }
    
	    // Inactive units are only shown when they are being viewed.
	    if(viewInactiveUnits)
	    {
		visibleEntries.add(entry);
	    }
	    else
	    {
		if(entry.unitData.active)
		    visibleEntries.add(entry);
	    }
    
	    // The whole list is re-sorted and the panel rebuilt after every single add, so adding n
	    // units one by one rebuilds it n times; any exception, including one from the rebuild, is
	    // logged and not rethrown.
	    setVisibleUnits();
	} catch(Exception ex) {
	    Log.error(LOG_ID, ex);
	}
    }
    
    private ArrayList<PowerUnitSolarCommSensor> getActiveEntries() {
	ArrayList<PowerUnitSolarCommSensor> list = new ArrayList<>();
	// Takes no lock itself; setUnits calls it while already holding the entries lock.
	for (PowerUnitSolarCommSensor entry : entries)
	{
	    if (entry.isActive())
		list.add(entry);
	}
	return list;
    }
    
    
    public void setUnits(ArrayList<PowerUnitSolarCommSensor> units)
    {
	// settingUnits is paired with settingUnitsCompleted in the finally block, so the pair
	// completes even when a step throws.
	settingUnits();
	try
	{
	    Log.info(LOG_ID, "Setting units to %s", units);
	    // First we clear the previous entries.
	    synchronized(entries)
	    {
		visibleEntries.clear();
		entries.clear();
	    }
	
	    // Now we add the provided unit entries to the master list.
	
	    Collections.sort(units);
	    synchronized(entries)
	    {
		// The caller's list was just sorted in place, so entries keeps that order. When inactive
		// units are viewed every entry is shown, otherwise only those whose isActive() is true;
		// viewDeletedUnits is not consulted here.
		entries.addAll(units);
		// Here we mimic the logic from filters.
		ArrayList<PowerUnitSolarCommSensor> activeEntries = getActiveEntries();
		
		if(viewInactiveUnits)
		{
		    visibleEntries.addAll(entries);
		}
		else
		{
		    visibleEntries.addAll(activeEntries);
		}
		
		CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
	    }
	
	    // Display modes are set later on the event thread from the normal-view toggle; since
	    // invokeLater runs tasks in the order queued, this runs before the settingUnitsCompleted
	    // task queued in the finally block.
	    SwingUtilities.invokeLater(() -> 
	    {
		int mode = normalViewButton.isSelected() ? PowerUnit.UnitUIDisplayMode.NORMAL: PowerUnit.UnitUIDisplayMode.COMPACT;
		for(PowerUnit u: visibleEntries)
		    u.setDisplayMode(mode);
	    });
	    // The current filter text is then applied to the new list.
	    filterUnits(getFilterText());
	} finally
	{
	    SwingUtilities.invokeLater(this::settingUnitsCompleted);
	}
    }
    
    @Override 
    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();
	// Only events from the Notifications button are handled; with nothing selected an alert is
	// shown instead of the dialog.
	if (source == notificationButton)
	{
	    NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
	    PowerUnit[] selected_units = getSelectedUnits();
	    if(selected_units.length > 0)
		d.show(selected_units);
	    else
		alert(TR.get("You must select units to manage their notifications"));
	    return;
	}
	
    }
    
    @Override
    protected void createSideBar()
    {
	JPanel bar = new JPanel();
	bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
	
	AbstractButton button; 
	
        button = notificationButton = new JButton(TR.get("Notifications"));
	bar.add(button);
	// Centred alignment and a wide maximum size let the button stretch to the bar's width in the
	// vertical BoxLayout, and the glue added below keeps it at the top.
	button.setAlignmentX(0.5f);
	button.setMaximumSize(new Dimension(1000, 100));
	button.addActionListener(new ActionListener()
	{
	    @Override
	    public void actionPerformed(ActionEvent arg0)
	    {
		NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
		PowerUnit[] selected_units = getSelectedUnits();
		if(selected_units.length > 0)
		    d.show(selected_units);
		else
		    CommandCenter.alert(TR.get("You must select units to manage their notifications"));
	    }
	});
		
	bar.add(Box.createVerticalGlue());

	sideBar = new JPanel();
	sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.LINE_AXIS));
	
	sideBar.add(bar);
	add(sideBar, BorderLayout.LINE_END);
    }


    
    /** This function deselects every currently selected unit. */
    private void clearSelection()
    {
	// Iterates a copy so the loop is unaffected if selectedUnits changes while units are being
	// deselected.
	for(PowerUnitSolarCommSensor unit: new ArrayList<>(selectedUnits))
	{
	    unit.setSelected(false);
	}
    }

    public void selectUnit(PowerUnitSolarCommSensor unit)
    {
	// Unlike select, this adds without a duplicate check and without the selectedUnits lock.
	selectedUnits.add(unit);
	setButtonStateForUnitsWhichDependUponSelection();
    }
    
    public void unselectUnit(PowerUnitSolarCommSensor unit)
    {
	selectedUnits.remove(unit);
	setButtonStateForUnitsWhichDependUponSelection();
    }

    
    /**
     * Enables Notifications exactly when at least one unit is selected;
     * enableButtonsWhichRequireUnitsSelected does the same with a flag passed in.
     */
    private void setButtonStateForUnitsWhichDependUponSelection()
    {
	boolean s = selectedUnits.size() > 0;
	
	notificationButton.setEnabled(s);
    }

    private void select(PowerUnitSolarCommSensor e, boolean isSelected)
    {
	// The unit's own state is set first, then selectedUnits is updated under its lock: adding is
	// skipped if the unit is already present, and removing an absent unit does nothing.
	e.setSelected(isSelected);
	synchronized(selectedUnits) {
	    if(isSelected) {
		if(!selectedUnits.contains(e))
		    selectedUnits.add(e);
	    } else
		selectedUnits.remove(e);
	}
    }

    /** This function selects the unit entry depending upon what modifiers are active.
     * 
     * @param entry The entry that was clicked by the user.
     * @param isSelected Indicates that the entry is going to be selected.
     * @param modifiers
     */
    public void setSelected(PowerUnitSolarCommSensor entry, boolean isSelected, int modifiers)
    {
	Log.info(LOG_ID, "setSelected(%s, %b, %d)", entry.id, isSelected, modifiers);
	try
	{
	    // Ctrl is checked first, so with Ctrl and Shift both held only the clicked unit changes.
	    if((modifiers & java.awt.event.MouseEvent.CTRL_DOWN_MASK) != 0)
	    {
	    // special select. ignore everything else.
		select(entry, isSelected);
		return;
	    }
	
	    // Plain click: every other visible unit is deselected. The clicked unit takes isSelected
	    // only when it was also the last one clicked, so clicking it again can deselect it; a
	    // first click on it always selects it.
	    if((modifiers & java.awt.event.MouseEvent.SHIFT_DOWN_MASK) == 0)
	    {
		// Clear everything else
		for(PowerUnitSolarCommSensor e: visibleEntries)
		{
		    if(entry == e)
		    {
			if(lastSelectedEntry == entry)
			    select(e, isSelected);
			else
			    select(e, true);
		    }
		    else
		    {
			select(e, false);
		    }
		}
		return;
	    }
	
	    // Shift-click fills the range between the anchor and the clicked unit by compareTo order.
	    // With no earlier click, lastSelectedEntry is null, so only the clicked unit is set; the
	    // finally block still runs.
	    if(lastSelectedEntry == null)
	    {
		select(entry, isSelected);
		return;
	    }
	    // Shift-clicking the anchor itself changes nothing.
	    if(lastSelectedEntry != entry)
	    {
		// The range is inclusive at both ends. Example: visible A, B, C, D, E, anchor B,
		// Shift-click D: A is skipped because B compares greater, B and C are set, D compares
		// equal to the endpoint so it is set and the loop stops, leaving B to D.
		if(lastSelectedEntry.compareTo(entry) < 0)
		{ 
		    // We are moving down the list so lastSelectedEntry is before entry
		    for(PowerUnitSolarCommSensor e: visibleEntries)
		    {
			if(lastSelectedEntry.compareTo(e) > 0) continue; // we have not made it to the last item yet.
			if(entry.compareTo(e) <= 0)
			{
			    // we have arrived at the endpoint
			    select(e, isSelected);
			    break;
			}
			else
			    select(e, isSelected);
		    }
		}
		else
		{
		    // We are moving up the list so entry is before lastSelectedEntry
		    for(PowerUnitSolarCommSensor e: visibleEntries)
		    {
			// In the upward walk the clicked entry is always selected, even when isSelected is
			// false, while the rest of the range takes isSelected.
			if(entry.compareTo(e) > 0) continue; // we have not made it to the last item yet.
			if(lastSelectedEntry.compareTo(e) <= 0)
			{
			    // we have arrived at the endpoint
			    select(e, isSelected);
			    break;
			}
			else
			{
			    if(e == entry)
				select(e, true);
			    else
				select(e, isSelected);
			}
		    }
		}
	    }
	} finally
	{
	    // Runs on every path, including the early returns: it publishes a copy of the selection,
	    // updates the button and moves the anchor to the clicked entry.
	    CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
	    enableButtonsWhichRequireUnitsSelected(!selectedUnits.isEmpty());
	    lastSelectedEntry = entry;
	    System.out.println("The selected units are now: " + selectedUnits);
	}

    }

private void enableButtonsWhichRequireUnitsSelected(boolean unitsAreSelected)
{
	notificationButton.setEnabled(unitsAreSelected);
}
    
}
