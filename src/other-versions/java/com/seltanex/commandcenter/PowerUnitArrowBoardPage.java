/*
 * Shows arrow-board units as a vertical, scrollable list, with a side bar holding a blank-display
 * button, a pattern-selector toggle whose state is saved in preferences, a notifications button
 * and an action-queue viewer. Selection lives in selectedUnits and changes only through selectUnit
 * and unselectUnit; each change re-enables the side-bar buttons and passes the pattern selector a
 * lamp count. Setting a pattern asks for confirmation and then queues a SetArrowPatternAction on
 * CommandCenter.executionUnit. Unit-management actions build a new UnitData for each selected
 * unit, set its flags and hand it to controlCenter.updateUnit. setUnits refills the entries, while
 * setVisibleUnits rebuilds the list components on the event thread.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.ArrowBoardPatterns;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public final class PowerUnitArrowBoardPage extends PowerUnitPage<PowerUnitArrowBoard> implements UnitManagerUI, UnitManager
{
    private static final long serialVersionUID = 1L;
    private static final String LOG_ID = "ARROW_PAGE";
    
    /**
     * Kept in the order units were selected. It is read by getSelectedUnits, and every action on
     * the page works from that snapshot.
     */
    private final ArrayList<PowerUnitArrowBoard> selectedUnits = new ArrayList<>();
    private ArrowBoardPatternSelector patternSelector;
    
    private JButton blankButton;
    
    private JButton notificationButton;
    private JToggleButton libraryButton;
    /**
     * Set by selectUnit. unselectUnit does not clear it, so it can still point to a unit that is
     * no longer selected.
     */
    private PowerUnitArrowBoard lastSelectedUnit;

    private JPanel unitList;
    private JScrollPane unitListScrollPane;

    public PowerUnitArrowBoardPage(CommandCenter cc)
    {
        super(cc, false, null);
        // Reads blankButton, notificationButton and patternSelector, so these must already exist
        // once super(...) returns. With no selection the account check is skipped, so no account
        // is needed at this point.
        setButtonStateForUnitsWhichDependUponSelection();
    }
    
    @Override
    public void createMainComponent()
    {
        unitList = new JPanel();
        unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
        unitList.setForeground(Color.WHITE);
        unitList.setBackground(new Color(32,32,32));
        unitList.setOpaque(true);
        
        // The field keeps the scroll pane so the view switches below can change its scroll
        // increment.
        JScrollPane sp = unitListScrollPane = new JScrollPane(unitList);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // The oversized preferred size makes the scroll pane take as much space as its container's
        // layout allows.
        sp.setPreferredSize(new Dimension(8000,8000));
        // 48 is the same step that switchToCompactView sets, so the first view scrolls like
        // compact mode.
        sp.getVerticalScrollBar().setUnitIncrement(48);

        this.mainComponent = sp;
    }
    
    @Override
    protected void createSideBar()
    {
        JPanel bar;
        bar = new JPanel();
        bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));
        
        JButton button = blankButton = new JButton(TR.get("Blank Display Panel"));
        bar.add(button);
        button.setAlignmentX(Component.CENTER_ALIGNMENT);
        button.setMaximumSize(new Dimension(1000, 100));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // 12 is used as an index into ArrowBoardPatterns.PATTERN_NAMES. It goes through
                // the same confirmation and queueing path as any other pattern.
                queueDisplayAction(12);
            }
        });
        
        
        bar.add(Box.createVerticalStrut(16));
        JToggleButton toggleButton = libraryButton = new JToggleButton(TR.get("Arrow Patterns"));
        bar.add(toggleButton);
        // This preference key is also written by the listener below and read at 148, so the toggle
        // and the selector's visibility start out matching.
        toggleButton.setSelected(CommandCenter.preferences.getBoolean("Command Center Show Pattern Selector", false));
        toggleButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        toggleButton.setMaximumSize(new Dimension(1000, 100));
        toggleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if(libraryButton.isSelected()) {
                    CommandCenter.preferences.putBoolean("Command Center Show Pattern Selector", true);
                    patternSelector.setVisible(true);
                } else {
                    CommandCenter.preferences.putBoolean("Command Center Show Pattern Selector", false);
                    patternSelector.setVisible(false);
                }
            }
        });
        
        bar.add(Box.createVerticalStrut(16));
        JButton notificationButton = this.notificationButton = new JButton(TR.get("Notifications"));
        bar.add(notificationButton);
        notificationButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        notificationButton.setMaximumSize(new Dimension(1000, 100));
        notificationButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
                PowerUnit[] selected_units =  getSelectedUnits();
                if(selected_units.length>0) {
                    d.show(selected_units);
                } else {
                    CommandCenter.alert(TR.get("You must select units to manage their notifications"));
                }
            }
        });
        
        
        bar.add(Box.createVerticalGlue());
        
        JLabel label = new JLabel(TR.get("Action Queue"));
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        bar.add(label);
        // The viewer gets mainComponent, so createMainComponent must have run before this method
        // or it receives null.
        ActionQueueViewer aqv = new ActionQueueViewer(this, mainComponent);
        bar.add(aqv);
        
        sideBar = new JPanel();
        // The selector is added first, so it appears to the left of the button column when the
        // toggle shows it.
        sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.LINE_AXIS));
        
        patternSelector = new ArrowBoardPatternSelector();
        patternSelector.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createCompoundBorder(
                                        BorderFactory.createRaisedBevelBorder(),
                                        BorderFactory.createLoweredBevelBorder()),
                        BorderFactory.createLineBorder(Color.BLACK, 2)));
        patternSelector.setVisible(CommandCenter.preferences.getBoolean("Command Center Show Pattern Selector", false));
        sideBar.add(patternSelector);
        sideBar.add(bar);
    }
    
    @Override
    public void activeTab()
    {
        // Points the shared pattern selector at this page whenever the tab becomes active, so its
        // buttons act on this page's selection.
        patternSelector.setUnitManagerUI(this); 
    }
    
    @Override
    public void adaptToAccount(MsgUserAccount solarnetAccount)
    {
        // Users who cannot configure units are limited to active units, and the controls for
        // changing views or unit functions are hidden.
        if(!solarnetAccount.canConfigureUnit) {
            viewActiveUnits = true;
            viewInactiveUnits = false;
            viewDeletedUnits = false;
        }
        topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
        topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
    }
    
    public void addUnitToInterface(PowerUnitArrowBoard unit)
    {
        entries.add(unit);
    }
    
    /**
     * Sorts the caller's list in place. It only fills entries; list components are added later by
     * setVisibleUnits. The selection is emptied without calling setSelected(false) on the units,
     * and the button states are not refreshed here.
     */
    public void setUnits(ArrayList<PowerUnitArrowBoard> arrow_boards)
    {
        Log.info(LOG_ID, "Setting Arrow Board units to %s", arrow_boards);
        settingUnits();
        try
        {
            entries.clear();
            visibleEntries.clear();
            unitList.removeAll();
            selectedUnits.clear();
            Collections.sort(arrow_boards);
            for (PowerUnitArrowBoard arrowBoard : arrow_boards)
            {
                addUnitToInterface(arrowBoard);
            }
        }
        finally
        {
            // settingUnitsCompleted is posted in finally, so the settingUnits bracket is closed
            // even if the rebuild throws.
            SwingUtilities.invokeLater(this::settingUnitsCompleted);
        }
    }

    @Override
    protected final void setVisibleUnits()
    {
        // Runs later on the event thread. It sorts visibleEntries in place and then records a new
        // list copied from them as CommandCenter.newlyViewedUnits.
        SwingUtilities.invokeLater(() ->
        {
            Collections.sort(visibleEntries);
            unitList.removeAll();
            for (PowerUnitArrowBoard unit : visibleEntries)
            {
                unitList.add(unit.getListComponent());
            }
            unitList.revalidate();
            PowerUnitArrowBoardPage.this.repaint();
            CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
        });
    }
    
    private void clearSelection()
    {
        // Loops over a copy so that selectedUnits can change during the loop, for example if
        // deselecting a unit removes it through unselectUnit.
        for (PowerUnit unit : new ArrayList<>(selectedUnits))
            unit.setSelected(false);
    }

    @Override
    public void queueDisplayAction(Sequence s)
    {
        // Arrow boards take only pattern numbers, so queueing a Sequence always throws.
        throw new UnsupportedOperationException(
                        "Can't queue message board messages on an arrowboard.");
    }
    
    @Override
    public void queueDisplayAction(int arrowPattern)
    {
       queueDisplayAction(arrowPattern, getSelectedUnits());
    }
    
    @Override
    public void queueAction(MessageBoardAction action)
    {
        CommandCenter.executionUnit.queueAction(action);
    }

    public void selectUnit(PowerUnitArrowBoard unit)
    {
        // There is no duplicate check. Selecting a unit twice adds it twice, and unselectUnit
        // removes only the first match.
        selectedUnits.add(unit);
        this.lastSelectedUnit = unit;
        setButtonStateForUnitsWhichDependUponSelection();
    }

    public void unselectUnit(PowerUnitArrowBoard unit)
    {
        selectedUnits.remove(unit);
        setButtonStateForUnitsWhichDependUponSelection();
    }

    private void setButtonStateForUnitsWhichDependUponSelection()
    {
        boolean hasSelection = (selectedUnits.size() > 0);
        blankButton.setEnabled(hasSelection);
        notificationButton.setEnabled(hasSelection);
        
        // The lamp count starts at 25 and drops to 15 if any selected board reports 15. For
        // example, boards with 25 and 15 lamps give 15. Passing 0 turns off the selector's
        // selection-dependent buttons when nothing is selected or the account cannot change
        // patterns.
        if (hasSelection && CommandCenter.getSolarNetAccount().canChangeArrowboardPatterns)
        {
            int lamp_count = 25;
            for(PowerUnitArrowBoard arrowBoard : selectedUnits) {
                if(arrowBoard.unitData.lampCount==15) {
                    lamp_count = 15;
                }
            }
            patternSelector.enableButtonsWhichDependUponSelection(lamp_count);
        }
        else
        {
            patternSelector.enableButtonsWhichDependUponSelection(0);
        }
    }
    
    @Override
    public PowerUnit[] getSelectedUnits()
    {
        // Returns a new array, so callers can loop over it while the selection changes.
        return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
    }
    
    /**
     * The parameter hides the field of the same name. Units that are not arrow boards are dropped
     * before anything is queued. An arrowPattern outside PATTERN_NAMES throws before the dialog
     * opens.
     */
    public void queueDisplayAction(int arrowPattern, PowerUnit[] selectedUnits)
    {
        ArrayList<PowerUnit> units = new ArrayList<PowerUnit>();
        for(PowerUnit u:selectedUnits) {
            if(u instanceof PowerUnitArrowBoard) {
                units.add(u);
            }
        }
        if(units.size() == 0) {
            CommandCenter.alert(TR.get("You must select at least one arrowboard in order to set the pattern."));
            return;
        }
        String[] options = { "Yes", "No" };
        int result = JOptionPane.showOptionDialog(PowerUnitArrowBoardPage.this,
                        TR.get("Are you sure that you would like to set the selected Arrow Boards to ") + 
                        ArrowBoardPatterns.PATTERN_NAMES[arrowPattern] + '?',
                        "Confirm Pattern", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
        // "No" (options[1]) is the default. Only 0 ("Yes") queues the action; "No" or closing the
        // dialog (-1) does nothing. The log shows the unfiltered array, but the action gets only
        // the arrow boards.
        if(result==0) {
            Log.info(LOG_ID, "Queueing display action for pattern %s on %s", ArrowBoardPatterns.PATTERN_NAMES[arrowPattern], Arrays.toString(selectedUnits));
            SetArrowPatternAction action = new SetArrowPatternAction(units.toArray(PowerUnit.NULL_ARRAY), arrowPattern);
            CommandCenter.executionUnit.queueAction(action);
        }
    }
    
    
    // Unit Manager UI
    @Override public void createUnit() { }

    @Override
    public void editUnit()
    {
        // Opens one modal dialog per selected unit in turn. The organization list is supplied only
        // when the account can create organizations and the organizations page exists.
        PowerUnit[] entries = getSelectedUnits();
        for (PowerUnit entry : entries)
        {
            MsgOrganizationList.Organization[] org_list = null;
            if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null)
                org_list = controlCenter.organizationsPage.getOrganizationList();
            
            NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true, true, false, true,
                            org_list, CommandCenter.currentSolarNetOrganizationID);
            
            UnitData ud = d.getNewUnit();
            // A null result means the dialog was cancelled. Otherwise the edited unit keeps the
            // original solarnetID and gets assetType 2 before the update is sent.
            if(ud!=null) {
                ud.solarnetID = entry.unitData.solarnetID;
                ud.assetType = 2;
                controlCenter.updateUnit(ud);
            }
        }
    }

    @Override
    public void activateUnit()
    {
        for(PowerUnit u:getSelectedUnits()) {
            // Only the active flag changes; the new UnitData is sent through
            // controlCenter.updateUnit for each selected unit.
            UnitData ud = new UnitData(u.unitData);
            ud.active = true;
            controlCenter.updateUnit(ud);
        }
        
    }

    @Override
    public void deactivateUnit()
    {
        for(PowerUnit u:getSelectedUnits()) {
            UnitData ud = new UnitData(u.unitData);
            ud.active = false;
            controlCenter.updateUnit(ud);
        }
    }

    @Override
    public void deleteUnit()
    {
        for(PowerUnit u:getSelectedUnits()) {
            UnitData ud = new UnitData(u.unitData);
            // Deleting also deactivates, and undeleting below reactivates, so a deleted unit never
            // stays marked active.
            ud.active = false;
            ud.deleted = true;
            controlCenter.updateUnit(ud);
        }
    }

    @Override
    public void undeleteUnit()
    {
        for(PowerUnit u:getSelectedUnits()) {
            UnitData ud = new UnitData(u.unitData);
            ud.active = true;
            ud.deleted = false;
            controlCenter.updateUnit(ud);
        }
    }

    @Override public void manageUnit() { }
    @Override public void debugUnit() { }

    @Override
    public void showUnitPositionHistory()
    {
        PowerUnit[] entries = getSelectedUnits();
        for (PowerUnit entry : entries)
        {
            // Sends one position-history query per selected unit. A failed send is logged and the
            // loop goes on, and the dialog opens even if every send failed or nothing was
            // selected.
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

    @Override public void upgradeToInhouseRelease()  {}
    @Override public void applyUpgrade()  {}

    @Override
    public void unitDataChanged()
    {
        // Reapplies the current filter text so that changed unit data can move units into or out
        // of the visible list.
        filterUnits(getFilterText());
        repaint();
    }

    @Override protected void setInterfaceForUnitView(boolean unit_view) {}

    @Override
    public void switchToCompactView()
    {
        // Applies to every entry, not just the visible ones. Mode 0 goes with a scroll step of 48,
        // and normal mode (1) uses 72.
        for (PowerUnit entry : entries)
            entry.setDisplayMode(0);
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);
    }

    @Override public void switchToMessageView() { }
    
    @Override
    public void switchToNormalView()
    {
        // Trigger the switch to the normal view for all units.
        for (PowerUnit entry : entries)
            entry.setDisplayMode(1);
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(72);
    }

    @Override
    protected void selectAllUnits()
    {
        // Selects only the entries that pass the current filter, and each unit's setSelected call
        // updates the selection.
        for (PowerUnitArrowBoard u : visibleEntries)
            u.setSelected(true);
    }

    @Override protected void deselectAllUnits() { clearSelection(); }

    @Override protected void clearLastSelectedEntry() { }
    
    public void patternChangesEnabled(boolean canChangeArrowboardPatterns)
    {
        // Hiding the selector does not change the stored preference. Re-enabling leaves the
        // selector's visibility as it is until the toggle is clicked.
        if(!canChangeArrowboardPatterns) {
            patternSelector.setVisible(false);
        }
        libraryButton.setEnabled(canChangeArrowboardPatterns);
    }
    
    public void clearAssets()
    {
        // Each list is locked on its own while it is cleared; all three are not locked together.
        synchronized(selectedUnits) { selectedUnits.clear(); }
        synchronized(entries) { entries.clear(); }
        synchronized(visibleEntries) { visibleEntries.clear(); }
        
        // Swing components are changed only on the event thread, either right away or through a
        // posted task.
        if(SwingUtilities.isEventDispatchThread()) {
            unitList.removeAll();
        } else {
            SwingUtilities.invokeLater(unitList::removeAll);
        }
    }

    @Override
    public boolean canEditUnits()
    {
        return true;
    }

    /**
     * Creation is not offered on this page, which matches the empty createUnit above.
     */
    @Override
    public boolean canUserCreateUnits()
    {
        return false;
    }
}
