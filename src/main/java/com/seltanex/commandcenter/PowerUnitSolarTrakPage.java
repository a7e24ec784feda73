/*
 * Lists SolarTrak units in a scrolling panel and tracks their selection, mirroring every selection
 * change into CommandCenter.selectedUnits as a fresh copy. setUnits resets the entries, the
 * visible list, the panel and the selection, sorts the incoming units and appends each to entries
 * through addUnitToInterface. setVisibleUnits rebuilds the panel from the sorted visibleEntries.
 * Most unit actions from the UnitManager interfaces are empty here; manageUnit opens each selected
 * unit's web page and debugUnit debugs the active ones.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianProtocol;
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

public class PowerUnitSolarTrakPage extends PowerUnitPage<PowerUnitSolarTrak> implements UnitManager, UnitManagerUI
{
    private static final long serialVersionUID = 1L;
    private static final String LOG_ID = "PowerUnitSolarTrakPage";
    
    private JPanel unitList;
    private final ArrayList<PowerUnitSolarTrak> selectedUnits = new ArrayList<>();
    /**
     * Set true while the button state is recomputed and cleared by a task queued on the event
     * thread, so it stays true until the events queued before that task are handled.
     */
    private boolean selectionInProgress=false;

    public PowerUnitSolarTrakPage(CommandCenter cs,  boolean messageView, LibrarianProtocol organizationlibrarian)
    {
	super(cs, messageView, organizationlibrarian);
    }
    
    public void setUnits(ArrayList<PowerUnitSolarTrak> units)
    {
	Log.info(LOG_ID, "Setting SolarTrak units to %s", units);
	settingUnits();
	try
	{
	    // The lists are cleared here without locking on entries.
	    entries.clear();
	    visibleEntries.clear();
	    unitList.removeAll();
	    // The selection is dropped along with the old units, and an empty copy is published so
	    // CommandCenter does not keep them selected.
	    selectedUnits.clear();
	    CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
	    Collections.sort(units);
	    for(PowerUnitSolarTrak a: units)
	    {
		// addUnitToInterface only appends to entries, so this loop leaves visibleEntries and the
		// panel as they were cleared above.
		addUnitToInterface(a);
	    }
	} finally
	{
	    // settingUnitsCompleted runs directly on this thread, even if a step above throws.
	    settingUnitsCompleted();
	}
    }
    
    public void addUnitToInterface(PowerUnitSolarTrak unit) {
	entries.add(unit);
    }

    public void selectUnit(PowerUnitSolarTrak unit)
    {
	selectedUnits.add(unit);
	// Each change publishes a fresh copy, so CommandCenter's list never shares storage with
	// selectedUnits.
	CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
	setButtonStateForUnitsWhichDependUponSelection();
    }
    
    public void unselectUnit(PowerUnitSolarTrak unit)
    {
	selectedUnits.remove(unit);
	CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);
	setButtonStateForUnitsWhichDependUponSelection();
    }

    
    /** This function deselects every currently selected unit. */
    private void clearSelection()
    {
	// Iterates a copy so the loop is unaffected if selectedUnits changes during deselection; the
	// copy published afterwards holds whatever remains.
	for(PowerUnit unit: new ArrayList<>(selectedUnits))
	{
	    unit.setSelected(false);
	}
	CommandCenter.selectedUnits = new ArrayList<PowerUnit>(selectedUnits);

    }

    @Override
    public void queueDisplayAction(Sequence s)
    {
    }

    @Override
    public void queueDisplayAction(int arrowPattern)
    {
    }

    @Override
    public PowerUnit[] getSelectedUnits()
    {
	return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
    }

    public PowerUnitSolarTrak[] getSelectedSolarTraks() {
	return selectedUnits.toArray(PowerUnitSolarTrak.NULL_ARRAY);
    }
    
    @Override
    public void queueAction(MessageBoardAction action)
    {
    }

    @Override
    public void createUnit()
    {
    }

    @Override
    public void editUnit()
    {
    }

    @Override
    public void activateUnit()
    {
    }

    @Override
    public void deactivateUnit()
    {
    }

    @Override
    public void deleteUnit()
    {
    }

    @Override
    public void undeleteUnit()
    {
    }

    @Override
    public void manageUnit()
    {
	// Opens the web page of every selected unit, in selection order.
	for(PowerUnitSolarTrak u: getSelectedSolarTraks()) {
	    u.openSolarTrakWebsitePage();
	}
    }

    @Override
    public void debugUnit()
    {
	PowerUnit[] entries = getSelectedUnits();
	for (PowerUnit entry : entries)
	{
	    if (entry.isActive())
		CommandCenter.debugUnit(entry);
	}
    }

    @Override
    public void showUnitPositionHistory()
    {
	// Not implemented.
    }

    @Override
    public void goConnectionless()
    {
	// Not implemented. 
	
    }

    @Override
    public void bulkMoveToNewOrg()
    {
	// Not implemented.
	
    }

    
    @Override
    public boolean canEditUnits()
    {
	return false;
    }

    @Override
    public boolean canUserCreateUnits()
    {
	return true;
    }

    @Override
    protected void createSideBar()
    {
	sideBar = new JPanel();
	// Not used for SolarTrak page.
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
	unitListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	unitListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
	// Each scroll step moves 48 pixels, and the scroll pane itself, not the inner panel, becomes
	// mainComponent.
	unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);
	
	mainComponent = unitListScrollPane;
    }

    @Override
    public void adaptToAccount(MsgUserAccount solarnetAccount)
    {
	// Without configure rights only active units are viewed and the unit functions button and view
	// dropdown are hidden; with them the view flags are left as they are.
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
	// Not used with SolarTrak
    }

    @Override
    protected void setVisibleUnits()
    {
	// Sorted by natural order before the panel is rebuilt; the published copy keeps later list
	// changes out of CommandCenter.
	Collections.sort(visibleEntries);
	
	unitList.removeAll();
	for (PowerUnit unit : visibleEntries)
	    unitList.add(unit.getListComponent());
	unitList.revalidate();
	repaint();
	CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
    }

    @Override
    public void switchToCompactView()
    {
	// Covers hidden entries too, so they already have the mode when shown.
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
	// Only visible units are set; hidden entries keep their state.
	for(PowerUnit u: visibleEntries)
	{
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
    }
    
    private void setButtonStateForUnitsWhichDependUponSelection()
    {
	PowerUnitSolarTrak[] units = getSelectedSolarTraks();
	
	// The flag is raised before the work and lowered on the event thread after the events already
	// queued; an Error or Exception is logged, not rethrown.
	selectionInProgress=true;
	try
	{
	    if(units.length>0)
	    {
	    }
	}
	catch(Error e)
	{
	    Log.error(LOG_ID,e);
	}
	catch(Exception e)
	{
	    Log.error(LOG_ID,e);
	}
	finally
	{
	    SwingUtilities.invokeLater(()->{selectionInProgress=false;});
	}

    }
}
