/*
 * Shows arrow board units in one scrolling column and tracks which of them are selected. It turns
 * side-bar buttons and the pattern selector into queued pattern actions or unit-data updates.
 * setUnits fills entries, the inherited filtering fills visibleEntries, and setVisibleUnits
 * rebuilds the panel from them on the Swing event thread. selectUnit and unselectUnit keep
 * selectedUnits current and refresh which controls are enabled. Each command works on the snapshot
 * from getSelectedUnits. Pattern changes go to CommandCenter.executionUnit after the operator
 * confirms. Unit edits go to controlCenter.updateUnit as UnitData built from the unit's data.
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
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/** The page of arrow board entries, also includes most of the controls.
 */
public final class PowerUnitArrowBoardPage extends PowerUnitPage<PowerUnitArrowBoard> implements UnitManagerUI, UnitManager {
    private static final long serialVersionUID = 1L;
    private static final String LOG_ID = "ARROW_PAGE";

    private JButton notificationButton;
    private ArrowBoardPatternSelector patternSelector;

    private JPanel unitList;
    private JScrollPane unitListScrollPane;
    /**
     * Kept in selection order. ArrayList allows the same unit twice, and remove drops only the
     * first match.
     */
    private final ArrayList<PowerUnitArrowBoard> selectedUnits = new ArrayList<>();

    private JButton blankButton;
    private JToggleButton libraryButton;

    private PowerUnitArrowBoard lastSelectedUnit;

    public PowerUnitArrowBoardPage(CommandCenter cc) {
        super(cc, false, null);
        // With an empty selection this disables the blank and notification buttons and passes 0 to
        // the pattern selector. It skips the account lookup because the && stops early. Those
        // buttons must already exist, since the method calls them directly.
        setButtonStateForUnitsWhichDependUponSelection();
    }

    @Override
    public void createMainComponent() {
        unitList = new JPanel();
        unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
        unitList.setForeground(Color.WHITE);
        unitList.setBackground(new Color(32, 32, 32));
        unitList.setOpaque(true);
        unitListScrollPane = new JScrollPane(unitList);
        unitListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        unitListScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // The very large preferred size asks the layout for as much room as it will give the list.
        unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
        // 48 pixels is the same scroll step that switchToCompactView sets; switchToNormalView sets
        // 72 for the taller rows.
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);  // FIXME: ugly -- pixels
        mainComponent = unitListScrollPane;
    }

    @Override
    protected void createSideBar() {
        JPanel bar;
        {
            bar = new JPanel();
            bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));


            AbstractButton current;

            current = blankButton = new JButton(TR.get("Blank Display Panel"));
            bar.add(current);
            current.setAlignmentX(0.5f);
            current.setMaximumSize(new Dimension(1000,100));
            current.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Goes through queueDisplayAction(int), so the operator must still confirm and
                    // only arrow boards in the selection get the blank pattern.
                    queueDisplayAction(12); // blank pattern
                }
            });


            bar.add(Box.createVerticalStrut(16));

            current = libraryButton = new JToggleButton(TR.get("Arrow Patterns"));
            bar.add(current);
            // Reads the same preference key as the selector's visibility, so on creation the
            // toggle state and the panel agree.
            current.setSelected(CommandCenter.preferences.getBoolean("Command Center Show Pattern Selector", false));

            current.setAlignmentX(0.5f);
            current.setMaximumSize(new Dimension(1000,100));
            current.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Saves the choice every time it is toggled, so a page built later starts with
                    // the same selector visibility.
                    if (libraryButton.isSelected()) {
                        CommandCenter.preferences.putBoolean("Command Center Show Pattern Selector", true);
                        patternSelector.setVisible(true);
                    } else {
                        CommandCenter.preferences.putBoolean("Command Center Show Pattern Selector", false);
                        patternSelector.setVisible(false);
                    }
                }
            });


            bar.add(Box.createVerticalStrut(16));

            current = notificationButton = new JButton(TR.get("Notifications"));
            bar.add(current);
            current.setAlignmentX(0.5f);
            current.setMaximumSize(new Dimension(1000,100));
            current.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // The dialog is built every time, but it is shown only when at least one unit
                    // is selected; otherwise the operator gets an alert.
                    NotificationsDialog d = new NotificationsDialog(CommandCenter.frame, controlCenter);
                    PowerUnit[] selected_units = getSelectedUnits();
                    if (selected_units.length > 0) {
                        d.show(selected_units);
                    } else {
                        CommandCenter.alert(TR.get("You must select units to manage their notifications"));
                    }
                }
            });


            bar.add(Box.createVerticalGlue());

            {
                JLabel label = new JLabel(TR.get("Action Queue"));
                label.setAlignmentX(0.5f);
                bar.add(label);
            }

            // The viewer gets mainComponent, so createMainComponent must have run first or it
            // receives null.
            bar.add(new ActionQueueViewer(this, mainComponent));
        }
        sideBar = new JPanel();
        // LINE_AXIS puts the pattern selector beside the button column, in the order they are
        // added below.
        sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.LINE_AXIS));
        {
            patternSelector = new ArrowBoardPatternSelector();

            // For now, show a 2-pixel wide black line around the pattern selector to distinguish it from the sidebar.
            patternSelector.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK,2)));
            patternSelector.setVisible(CommandCenter.preferences.getBoolean("Command Center Show Pattern Selector", false));


            sideBar.add(patternSelector);
            sideBar.add(bar);
        }
    }

    @Override
    public void activeTab() {
        // Points the pattern selector back at this page whenever the tab becomes active, so its
        // pattern requests reach queueDisplayAction here.
        patternSelector.setUnitManagerUI(this);
    }

    @Override
    public void adaptToAccount(MsgUserAccount solarnetAccount) {
        // Accounts that cannot configure units are forced to the active-only view. They also lose
        // the unit-functions button and the view dropdown.
        if (!solarnetAccount.canConfigureUnit) { // FIXME: lighter weight way of doing this
            viewActiveUnits = true;
            viewInactiveUnits = false;
            viewDeletedUnits = false;
        }
        topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
        topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
    }

    public void addUnitToInterface(PowerUnitArrowBoard unit) {
        entries.add(unit);
    }

    /**
     * Replaces every unit and clears the selection, but does not fill the panel itself; the
     * visible list is rebuilt later through setVisibleUnits. The finally block queues
     * settingUnitsCompleted on the event thread even if sorting throws.
     */
    public void setUnits(ArrayList<PowerUnitArrowBoard> arrow_boards) {
        Log.info(LOG_ID,"Setting Arrow Board units to %s", arrow_boards);
        settingUnits();
        try {
            entries.clear();
            visibleEntries.clear();
            unitList.removeAll();
            selectedUnits.clear();
            // Sorts the caller's list in place, using PowerUnitArrowBoard's natural order.
            Collections.sort(arrow_boards);
            for (PowerUnitArrowBoard unit : arrow_boards)
                addUnitToInterface(unit);     // All arrow board units are added to entries.
        } finally {
            SwingUtilities.invokeLater(this::settingUnitsCompleted);
        }
    }

    @Override
    protected final void setVisibleUnits() {
        // The whole rebuild runs on the event thread, which makes it safe to call from any thread.
        // newlyViewedUnits receives its own copy of the sorted visible list.
        SwingUtilities.invokeLater(()-> {
            Collections.sort(visibleEntries);
            unitList.removeAll();
            for (PowerUnitArrowBoard unit : visibleEntries)
                unitList.add(unit.getListComponent());

            unitList.revalidate();
            repaint();
            CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
        });
    }

    private void clearSelection() {
        // Looping over a copy keeps the iteration valid if deselecting a unit removes it from
        // selectedUnits during the loop.
        for (PowerUnit unit : new ArrayList<>(selectedUnits)) { // safe copy (concurrency)
            unit.setSelected(false);
        }
    }

    @Override
    public void queueDisplayAction (Sequence s) {
        // Arrow boards take only pattern indices, so any Sequence-based request fails at once.
        throw new UnsupportedOperationException("Can't queue message board messages on an arrowboard.");
    }

    @Override
    public void queueDisplayAction(int arrowPattern) {
        queueDisplayAction(arrowPattern, getSelectedUnits());
    }

    @Override
    public void queueAction(MessageBoardAction action) {
        CommandCenter.executionUnit.queueAction(action);
    }

    public void selectUnit(PowerUnitArrowBoard unit) {
        selectedUnits.add(unit);
        lastSelectedUnit = unit;
        setButtonStateForUnitsWhichDependUponSelection();
    }

    public void unselectUnit(PowerUnitArrowBoard unit) {
        selectedUnits.remove(unit);
        setButtonStateForUnitsWhichDependUponSelection();
    }

    private void setButtonStateForUnitsWhichDependUponSelection() {
        boolean hasSelection = (selectedUnits.size() > 0);
        blankButton          .setEnabled(hasSelection);
        notificationButton   .setEnabled(hasSelection);
        if(hasSelection && CommandCenter.getSolarNetAccount().canChangeArrowboardPatterns) {
            // Starts from 25 lamps and drops to 15 if any selected board has 15 lamps. For
            // example, one 25-lamp and one 15-lamp board give 15, while only 25-lamp boards give
            // 25. The selector gets 0 when nothing is selected or the account cannot change
            // patterns.
            int lamp_count = 25;
            for(PowerUnitArrowBoard ab : selectedUnits) {
                if(ab.unitData.lampCount == 15) {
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
    public PowerUnit[] getSelectedUnits() {
        // Copies the selection into a PowerUnit array in selection order, so callers loop over a
        // snapshot rather than the live list.
        return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
    }

    /**
     * The parameter hides the field of the same name. Non-arrow-board units are dropped, and if
     * none remain the operator is alerted and nothing is queued. arrowPattern must be a valid
     * index into PATTERN_NAMES, or the name lookup throws before the dialog opens.
     */
    public void queueDisplayAction(int arrowPattern, PowerUnit[] selectedUnits) {
        ArrayList<PowerUnit> units = new ArrayList<PowerUnit>();
        for (PowerUnit u: selectedUnits)
            if (u instanceof PowerUnitArrowBoard)
                units.add(u);
        if (units.size() == 0) {
            CommandCenter.alert(TR.get("You must select at least one arrowboard in order to set the pattern."));
            return;
        }

        // Ask the operator for confirmation.
        String[] options = {"Yes", "No"};
        // "No" is the default button. Closing the dialog returns CLOSED_OPTION, which is not
        // YES_OPTION, so it also cancels.
        int confirm_action = JOptionPane.showOptionDialog(this,
                TR.get("Are you sure that you would like to set the selected Arrow Boards to ") + ArrowBoardPatterns.PATTERN_NAMES[arrowPattern] + "?",
                "Confirm Pattern",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);

        if(confirm_action != JOptionPane.YES_OPTION) {
            return;
        }

        // Logs the array as passed in, which may still include units the filter dropped.
        Log.info(LOG_ID,"Queueing display action for pattern %s on %s", ArrowBoardPatterns.PATTERN_NAMES[arrowPattern], Arrays.toString(selectedUnits));

        // Only the filtered arrow boards go into the queued action.
        SetArrowPatternAction action = new SetArrowPatternAction(units.toArray(PowerUnit.NULL_ARRAY), arrowPattern);
        CommandCenter.executionUnit.queueAction(action);
    }

    @Override
    public void createUnit() {
    }

    /** Opens an edit dialog for each selected unit and saves
     * the result as arrow board unit data.
     */
    @Override
    public void editUnit() {
        PowerUnit[] entries = getSelectedUnits();
        for(PowerUnit entry : entries)
        {
            MsgOrganizationList.Organization[] org_list = null;
            // The organization list is offered only when the account may create organizations and
            // the organizations page exists; otherwise the dialog gets null.
            if(controlCenter.solarnetAccount.canCreateOrganizations && 
                controlCenter.organizationsPage != null)
            {
                org_list = controlCenter.organizationsPage.getOrganizationList();
            }

            NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, entry.unitData, true,true,false, true, org_list, CommandCenter.currentSolarNetOrganizationID);
            UnitData ud = d.getNewUnit();
            // A null result means the operator cancelled this unit's dialog. The loop moves on to
            // the next selected unit.
            if(ud != null) {
                // The solarnet ID is copied back so the update targets the same unit, whatever the
                // dialog returned.
                ud.solarnetID = entry.unitData.solarnetID;
                ud.assetType = 2; // arrow board
                controlCenter.updateUnit(ud);
            }
        }
    }

    @Override
    public boolean canEditUnits() {
        return true; /// FIXME: Do we need additional privileges for this?
    }

    @Override
    public void activateUnit() {
        for(PowerUnit u : getSelectedUnits()) {
            // Changes a new UnitData built from the unit's data instead of the unit's own object,
            // then hands it to updateUnit.
            UnitData ud = new UnitData(u.unitData);
            ud.active = true;
            controlCenter.updateUnit(ud);
        }
    }

    @Override
    public void deactivateUnit() {
        for(PowerUnit u : getSelectedUnits()) {
            UnitData ud = new UnitData(u.unitData);
            ud.active = false;
            controlCenter.updateUnit(ud);
        }
    }

    @Override
    public void deleteUnit() {
        for(PowerUnit u : getSelectedUnits()) {
            // Deleting also deactivates, and undeleting below reactivates, so a deleted unit is
            // never left marked active by these methods.
            UnitData ud = new UnitData(u.unitData);
            ud.active = false;
            ud.deleted = true;
            controlCenter.updateUnit(ud);
        }
    }

    @Override
    public void undeleteUnit() {
        for(PowerUnit u : getSelectedUnits()) {
            UnitData ud = new UnitData(u.unitData);
            ud.active = true;
            ud.deleted = false;
            controlCenter.updateUnit(ud);
        }
    }

    @Override
    public void manageUnit() {
    }

    @Override
    public void debugUnit() {
        PowerUnit[] entries = getSelectedUnits();
        for(PowerUnit entry : entries)
        {
            // Inactive units in the selection are skipped without any message.
            if(entry.isActive()) {
                CommandCenter.debugUnit(entry);
            }
        }
    }

    @Override
    public void showUnitPositionHistory() {
        PowerUnit[] entries = getSelectedUnits();
        for(PowerUnit entry : entries)
        {
            // Sends one position-history query per selected unit. A failed send is logged and the
            // loop continues with the next unit.
            MsgPositionHistory msg = new MsgPositionHistory();
            msg.query = true;
            msg.unitID = entry.unitData.solarnetID;
            try {
                controlCenter.solarnetControlProtocol.sendMessage(msg);
            } catch (Exception ex) {
                Log.error(LOG_ID,ex);
            }
        }
        // The history dialog opens even if some or all queries failed to send.
        CommandCenter.showUnitPositionHistoryDialog();
    }

    @Override
    public void upgradeToInhouseRelease() {
    }

    @Override
    public void applyUpgrade() {
    }

    @Override
    public boolean hasUncommittedChanges() {
        return false;
    }

    @Override
    public void unitDataChanged() {
        // Runs the current filter text again, so changed unit data can move units into or out of
        // the visible list.
        filterUnits(getFilterText());
        repaint();
    }

    @Override
    protected void setInterfaceForUnitView(boolean unitView) {
    }

    @Override
    public void switchToCompactView() {
        // Sets the mode on every entry, hidden ones included, so units keep the mode when a filter
        // shows them again.
        for(PowerUnit entry : entries) {
            entry.setDisplayMode(0); // compact
        }
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);
    }

    @Override
    public void switchToMessageView() {
    }

    @Override
    public void switchToNormalView() {
        for(PowerUnit entry : entries) {
            entry.setDisplayMode(1); // normal
        }
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(72);
    }

    @Override
    protected void selectAllUnits() {
        // Selects only the units the current filter shows; hidden units keep their selection
        // state.
        for(PowerUnitArrowBoard u : visibleEntries) {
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


    public void patternChangesEnabled(boolean canChangeArrowboardPatterns) {
        // Hides the selector without changing the stored preference or the toggle's selected
        // state; only the toggle is disabled.
        if(!canChangeArrowboardPatterns) {
            patternSelector.setVisible(false);
        }
        libraryButton.setEnabled(canChangeArrowboardPatterns);
    }

    /**
     * Removes all units and the selection from the page.
     */
    public void clearAssets()
    {
        // Each list is locked and cleared on its own. The panel is cleared on the event thread, at
        // once if already there, otherwise by queuing it.
        synchronized (selectedUnits){ selectedUnits.clear(); }
        synchronized (entries) { entries.clear(); }
        synchronized (visibleEntries) { visibleEntries.clear(); }
        if(SwingUtilities.isEventDispatchThread()) {
            unitList.removeAll();
        } else {
            SwingUtilities.invokeLater(unitList::removeAll);
        }
    }

    @Override
    public boolean canUserCreateUnits() {
        // Units cannot be created from this page, which matches createUnit doing nothing.
        return false;
    }

    @Override
    public void setSmartZoneSensor() {
    }

    @Override
    public void deactivateSmartZoneSensor() {
    }
}
