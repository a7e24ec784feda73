/*
 * Swing page that lists message-board units, tracks which of them the user has selected, and turns
 * sidebar button presses into actions queued on ControlCenter.executionUnit. It also answers
 * editor requests for sequences, images, text, effects and data sources by opening the matching
 * dialog or frame with this page's board size and font manager. The inherited entries list holds
 * every loaded unit, visibleEntries holds those shown, and selectedUnits holds the current
 * selection. Each change to the visible set or the selection is copied into
 * ControlCenter.newlyViewedUnits or ControlCenter.selectedUnits, which activeTab reads back when
 * the page is shown again. createMainComponent has to run before createSideBar, and the sidebar
 * must exist before activeTab or any selection change, because those use its buttons and
 * messageManager.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.MessagePreviewPopup;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.librarian.Librarian;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

/**
 * The page for Message Board units.
 */
public final class PowerUnitMessageBoardPage 
    extends PowerUnitPage<PowerUnitMessageBoard> 
    implements ActionListener, MediaFetcher, UnitManagerUI 
{
    private static final long serialVersionUID = 1L;

    /**
     * Cursor constants built once and shared by every instance of the page.
     */
    private static final 
    Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
    
    private static final 
    Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

    protected static final String LOG_ID = "POWER_PAGE";

    /**
     * Keys of the two cards in mainComponent's CardLayout: the message library view and the
     * scrolling unit list.
     */
    private static final String CARD_MESSAGES = "MESSAGES";
    private static final String CARD_LIST = "LIST";
    
    AbstractButton addGroupButton, groupsButton;
    AbstractButton blankButton, manageLibraryButton, imButton;
    javax.swing.JPanel mainPanel;
    
    javax.swing.JScrollPane unitListScrollPane;
    javax.swing.JPanel unitList;
    EntryListModel unitListModel;
    
    OperatingEnvironment env;
    Librarian librarian;
    
    /**
     * Board size used by every editor this page opens; it stays 0 until setLocalDimensions is
     * called.
     */
    int boardWidth, boardHeight;
    LibrarianProtocol localLibrarian;
    
    /**
     * One data-source model shared by the composition, dynamic-text and data-source chooser frames
     * opened from this page.
     */
    DataSourcesListModel dataSourcesListModel = new SimulatedDataSourcesListModel();
    MessagePreviewPopup previewPopup;
    MessageManagementDialog messageManager;

    private JButton notificationButton;

    private ArrayList<PowerUnit> lastPublicSelection;

    /**
     * Anchor for shift-click range selection; it is cleared by clearFilter and
     * clearLastSelectedEntry so a later range never starts from a unit that is no longer shown.
     */
    PowerUnitMessageBoard lastSelectedEntry = null;

    public SpecialEffects specialEffects = new SpecialEffects();
    
    /**
     * Posted with SwingUtilities.invokeLater so the unit list repaints again after events already
     * queued on the event thread have been handled.
     */
    private final Runnable listRepainter = new Runnable(){
        @Override
        public void run(){unitList.repaint();}
    };
    private javax.swing.JButton globalNotificationsButton;
    private JButton sensorLogButton;
    
    /**The units which are currently selected*/
    private final ArrayList<PowerUnitMessageBoard> selectedUnits = 
                                        new ArrayList<PowerUnitMessageBoard>();

    /**The control and shift modifier bits.*/
    private static final int META_KEY_MASK = InputEvent.CTRL_DOWN_MASK 
                                           | InputEvent.SHIFT_DOWN_MASK;
    
    /**
     * env starts as the ControlCenter itself and is replaced only if setOperatingEnvironment is
     * called later.
     */
    public PowerUnitMessageBoardPage(ControlCenter cs, LibrarianProtocol organizationlibrarian)
    {
        super(cs, true, organizationlibrarian);
        env = cs;
        previewPopup = new MessagePreviewPopup(ControlCenter.frame);
    }
    
    /**
     * Returns the first entry whose solarnetID equals id, or null if none does; id must not be
     * null because equals is called on it. The scan holds the entries lock so concurrent loads
     * cannot change the list mid-loop.
     */
    public PowerUnit getUnitById(String id)
    {
        synchronized(entries){
            for(PowerUnit unit : entries){
                if(id.equals(unit.solarnetID))
                    return unit;
            }
        }
        
        return null;
    }

    /**
     * Builds a card-layout panel with two cards: the unit list inside a scroll pane (CARD_LIST)
     * and the shared library manager (CARD_MESSAGES). The switchTo methods below choose which card
     * is shown.
     */
    @Override
    public void createMainComponent()
    {
        unitListModel = new EntryListModel();
        
        mainComponent = new javax.swing.JPanel();
        
        mainPageCardLayout = new java.awt.CardLayout();
        mainComponent.setLayout(mainPageCardLayout);
        
        unitList = new javax.swing.JPanel();
        unitList.setLayout(new javax.swing.BoxLayout(unitList, javax.swing.BoxLayout.PAGE_AXIS));
        unitList.setForeground(java.awt.Color.WHITE);
        unitList.setBackground(new Color(32, 32, 32));
        unitList.setOpaque(true);
        
        unitListScrollPane = new JScrollPane( unitList, 
                                                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                                                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The very large preferred size asks the enclosing layout for as much room as it can give.
        unitListScrollPane.setPreferredSize(new Dimension(8000, 8000));
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);
        mainComponent.add(unitListScrollPane, CARD_LIST);
        
        MessageManagementPage libraryManager = ControlCenter.getLibraryManager();
        mainComponent.add(libraryManager, CARD_MESSAGES);
    }

    /**
     * Shows a preview only when the popup is not already previewing and the unit has a current
     * message whose title is not "_blank". The preview uses the first sign panel's width, height
     * and frame delay and opens at the mouse pointer.
     */
    public void showMessagePreview(PowerUnitMessageBoard entry)
    {
        if ( !previewPopup.currentlyPreviewing ) {
            PowerUnitMessageBoard.SignPanelDescription desc = entry.getSignPanelDescription(0); //todo support multiple sign panels
            Sequence current_message = entry.getCurrentlyPlayingMessage();
            if ( current_message != null && !"_blank".equals(current_message.getTitle())) {
                previewPopup.previewMessage(entry.getCurrentlyPlayingMessage(), MouseInfo.getPointerInfo().getLocation(), this, desc.boardWidth, desc.boardHeight, entry.fontManager, desc.frameDelay, entry);
            }
        }
    }
    
    public void hideMessagePreview()
    {
        previewPopup.hide();
    }
    
    /**
     * Buttons that act on units start disabled and are switched on by
     * enableButtonsWhichRequireUnitsSelected once a selection exists. The Library toggle and the
     * message manager's visibility both start from the "Command Center Show Org Librarian"
     * preference, which actionPerformed updates.
     */
    @Override
    protected void createSideBar()
    {
        JPanel bar = new javax.swing.JPanel();
        bar.setLayout(new BoxLayout(bar,BoxLayout.PAGE_AXIS));
        
        AbstractButton blank = new JButton(TR.get("Blank Display Panel"));
        blankButton = blank;
        bar.add(blank);
        blank.addActionListener(this);
        blank.setAlignmentX(0.5f);
        blank.setMaximumSize(new Dimension(1000,100));
        blank.setEnabled(false);
        
        AbstractButton instantMessage = new JButton(TR.get("Instant Message"));
        imButton = instantMessage;
        bar.add(instantMessage);
        instantMessage.addActionListener(this);
        instantMessage.setAlignmentX(0.5f);
        instantMessage.setMaximumSize(new Dimension(1000,100));
        instantMessage.setEnabled(false);
        
        JButton clearOverride = new JButton(TR.get("Clear Override Message"));
        clearOverrideButton = clearOverride;
        bar.add(clearOverride);
        clearOverride.addActionListener(this);
        clearOverride.setAlignmentX(0.5f);
        clearOverride.setMaximumSize(new Dimension(1000,100));
        clearOverride.setEnabled(false);
        
        bar.add(Box.createVerticalStrut(16));
        
        AbstractButton library = new JToggleButton(TR.get("Library"));
        manageLibraryButton = library;
        bar.add(library);
        library.setSelected(ControlCenter.preferences.getBoolean("Command Center Show Org Librarian",false));
        library.addActionListener(this);
        library.setAlignmentX(0.5f);
        library.setMaximumSize(new Dimension(1000,100));
        
        bar.add(Box.createVerticalStrut(16));
        
        JButton allNotifications = new JButton(TR.get("All Units Notifications"));
        globalNotificationsButton = allNotifications;
        bar.add(allNotifications);
        allNotifications.addActionListener(this);
        allNotifications.setAlignmentX(0.5f);
        allNotifications.setMaximumSize(new Dimension(1000,100));
        allNotifications.setEnabled(true);

        bar.add(Box.createVerticalStrut(16));

        JButton perUnitNotifications = new JButton(TR.get("Per-Unit Notifications"));
        notificationButton = perUnitNotifications;
        bar.add(perUnitNotifications);
        perUnitNotifications.addActionListener(this);
        perUnitNotifications.setAlignmentX(0.5f);
        perUnitNotifications.setMaximumSize(new Dimension(1000,100));
        perUnitNotifications.setEnabled(false);
        
        bar.add(Box.createVerticalStrut(16));
        
        JButton diagnostics = new JButton(TR.get("Diagnostics"));
        sensorLogButton = diagnostics;
        bar.add(diagnostics);
        diagnostics.addActionListener(this);
        diagnostics.setAlignmentX(0.5f);
        diagnostics.setMaximumSize(new Dimension(1000,100));
        diagnostics.setEnabled(false);
        
        bar.add(Box.createVerticalGlue());
        
        JLabel label = new JLabel(TR.get("Action Queue"));
        label.setAlignmentX(0.5f);
        bar.add(label);        
        // The viewer receives unitListScrollPane, which only createMainComponent assigns, so that
        // method must already have run.
        bar.add(new ActionQueueViewer(this, unitListScrollPane));
        
        // Laid out along the line axis with the message manager first and the button column
        // second, then placed at the page's line-end edge.
        sideBar = new JPanel();
        sideBar.setLayout(new BoxLayout(sideBar,BoxLayout.LINE_AXIS));
        
        messageManager = new MessageManagementDialog(this, organizationLibrarian);
        messageManager.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK,2)));
        messageManager.setVisible(ControlCenter.preferences.getBoolean("Command Center Show Org Librarian",false));
        sideBar.add(messageManager);
        sideBar.add(bar);
        
        add(sideBar,BorderLayout.LINE_END);
    }
    
    public void setOperatingEnvironment(OperatingEnvironment env){
        this.env = env;
    }
    
    public void setLocalDimensions(int width, int height)
    {
        this.boardWidth = width;
        this.boardHeight = height;
    }

    /**
     * Stores the library and registers a LocalLibraryHandler as its listener.
     */
    public void setLocalLibrary(LibrarianProtocol library)
    {
        this.localLibrarian = library;
        library.addListener(new LocalLibraryHandler());
    }

    public void start()
    {
        
    }

    /**
     * Replaces the page's units with the given boards. The caller's list is sorted in place before
     * being added. Visible entries are all units when inactive units are being viewed, and only
     * active units otherwise. Each visible unit gets display mode 1 if the normal-view button is
     * selected and 0 if not, the same values the switchTo view methods use.
     */
    public void loadUnits(ArrayList<PowerUnitMessageBoard> message_boards)
    {
        Log.info( LOG_ID, "Setting units to %s", message_boards );
        
        // Both lists are cleared under the lock so no reader sees visibleEntries holding units
        // that entries no longer has.
        synchronized( entries ) {
            visibleEntries.clear();
            entries.clear();
        }         

        // Only logs active units whose height is between 1 and 19; nothing is filtered out.
        for ( PowerUnitMessageBoard b : message_boards ) {
            if ( b.unitData.active && b.unitData.boardHeight > 0 && b.unitData.boardHeight < 20 ) {
                Log.info( LOG_ID, "There's something fishy about %s's dimensions: %dx%d", b.unitData.id, b.unitData.boardWidth, b.unitData.boardHeight);
            }
        }

        Collections.sort(message_boards);
        
        synchronized (entries) {
            entries.addAll(message_boards);
            ArrayList<PowerUnitMessageBoard> activeEntries = getActiveEntries();
            
            if ( viewInactiveUnits ) {
                visibleEntries.addAll(entries);
            } else {
                visibleEntries.addAll(activeEntries);
            }

            // Publishes a copy of the new visible set so activeTab on other pages can pick it up.
            ControlCenter.newlyViewedUnits = new ArrayList<PowerUnit>( visibleEntries );
        }
        
        int mode = normalViewButton.isSelected() ? 1 : 0;
        for ( PowerUnit u : visibleEntries ) {
            u.setDisplayMode( mode );
        }

        clearFilter();
        
        repaint();
        unitList.repaint();
        // Repaints immediately and once more after pending events, so components laid out later
        // are drawn too.
        SwingUtilities.invokeLater(listRepainter);
    }

    /**
     * Appends the unit to entries without re-sorting it, then shows it if inactive units are being
     * viewed or the unit is active. setVisibleUnits sorts only visibleEntries and rebuilds the
     * list. Any exception is logged and not rethrown.
     */
    public void addNewUnitToInterface(final PowerUnitMessageBoard entry)
    {
        try{
            synchronized(entries){
                entries.add(entry);
            }
            
            if ( viewInactiveUnits ) {
                visibleEntries.add(entry);
            } else if ( entry.unitData.active ) {
                visibleEntries.add(entry);                
            }
            setVisibleUnits();
        } catch(Exception ex){
            Log.error(LOG_ID, ex);
        }
    }

    /**
     * Runs when the tab is shown. It first takes over the shared newly-viewed list, but only if
     * that list differs from the current view and holds at least one message board; it then sets
     * the shared list to null so the list is applied once. Next it re-applies the shared
     * selection, selecting each message board not already in selectedUnits. The buttons are
     * enabled only if at least one shared selected unit is visible here.
     */
    @Override
    public void activeTab()
    {        
        if ( ControlCenter.newlyViewedUnits != null && ! visibleEntries.equals( ControlCenter.newlyViewedUnits ) ) {
            boolean contains_mbs = false;
            for ( PowerUnit u : ControlCenter.newlyViewedUnits ) {
                if ( u instanceof PowerUnitMessageBoard ) {
                    contains_mbs = true;
                    break;
                }
            }
            
            if ( contains_mbs ) {
                visibleEntries.clear();
                for ( PowerUnit u : ControlCenter.newlyViewedUnits ) {
                    if ( u instanceof PowerUnitMessageBoard ) {
                        visibleEntries.add( (PowerUnitMessageBoard) u );
                    }
                }
                setVisibleUnits();
    
                ControlCenter.newlyViewedUnits = null;
            }
        }
        
        if( ControlCenter.selectedUnits != null ) {
            List<PowerUnit> selected = ControlCenter.selectedUnits;

            // Counts shared selected units that are also visible; a selection made on another page
            // of units not shown here leaves count at 0 and the buttons disabled.
            int count = 0;
            for ( PowerUnit u : selected ) {
                if ( visibleEntries.contains( u )  ) {
                    count++;
                }
            }
 
            // Note that selectUnit appends without checking for duplicates, so units already
            // selected are skipped here.
            for ( PowerUnit u : selected ) {
                if ( u instanceof PowerUnitMessageBoard && !selectedUnits.contains( u ) ) {
                    this.selectUnit( (PowerUnitMessageBoard) u );
                }
            }
        
            enableButtonsWhichRequireUnitsSelected(count > 0);
        }
        
        messageManager.setManagerUI(this);
    }

    /**
     * Hides the preview popup so it does not stay on screen after the user leaves the tab.
     */
    @Override
    public void inactiveTab(){
        Log.info(LOG_ID, "inactiveTab");
        previewPopup.hide();        
    }
    
    /**
     * The clear-override button does not follow the flag directly; it is recomputed from the
     * selected units' override messages.
     */
    private void enableButtonsWhichRequireUnitsSelected(boolean unitsAreSelected){
        imButton.setEnabled(unitsAreSelected);
        blankButton.setEnabled(unitsAreSelected);
        notificationButton.setEnabled(unitsAreSelected);
        sensorLogButton.setEnabled(unitsAreSelected);
        messageManager.enableButtonsWhichRequireUnitsSelected(unitsAreSelected);
        
        enableOverrideMessageClearIfAppropriate();
    }

    /**
     * Compares by identity, not equals, and returns -1 when the unit is not in the list.
     */
    private int findEntryIndex(PowerUnit entry, List<PowerUnitMessageBoard> list)
    {
        int count = list.size();
        for(int i = 0; i < count; i++){
            if(entry == list.get(i))
                return i;
        }
        
        return -1;
    }

    /**
     * Read-only list model over visibleEntries; the size and elements are read live, so there is
     * no separate copy to keep in step.
     */
    class EntryListModel implements ListModel<PowerUnitMessageBoard>
    {
        public ArrayList<ListDataListener> listeners = new ArrayList<ListDataListener>();
        
        public EntryListModel()
        {
        }    
                
        @Override
        public void addListDataListener(ListDataListener l)
        {
            listeners.add(l);
        }

        @Override
        public void removeListDataListener(ListDataListener l)
        {
            listeners.remove(l);
        }

        @Override
        public int getSize()
        {
            return visibleEntries.size();
        }

        @Override
        public PowerUnitMessageBoard getElementAt(int index)
        {
            return visibleEntries.get(index);
        }
        
    }

    /**
     * Returns the selected units in the order they were selected.
     */
    @Override
    public PowerUnit[] getSelectedUnits()
    {
        return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
    }

    /**
     * Handles a click that changes entry's selection, where m holds the input modifier bits. With
     * Ctrl held it returns at once, but the finally block still adds or removes entry. With Shift
     * held and an anchor other than entry, every unit in entries between the anchor and entry, in
     * compareTo order, is given the same state. The range includes the anchor and excludes entry,
     * and the early returns depend on entries being in compareTo order. For example, with entries
     * A,B,C,D, anchor A and a shift-click on D, the loop sets A, B and C and returns at D.
     */
    public void setSelected(final PowerUnitMessageBoard entry, final boolean selected, int m)
    {
        Log.info(LOG_ID, "setSelected(%s, %b, %d)",entry.id,selected,m);
        
        try{
            //Shift multi-select (no control)
            if((m & InputEvent.CTRL_DOWN_MASK) != 0){
                return;
            }

            if((m & InputEvent.SHIFT_DOWN_MASK) != 0){
                if(lastSelectedEntry != null && lastSelectedEntry != entry){
                    if(lastSelectedEntry.compareTo(entry) < 0){
                        // Range walk upward from the anchor: units before the anchor are skipped,
                        // and the loop returns on reaching entry or anything after it.
                        for(PowerUnitMessageBoard e : entries){
                            //skip the ones that haven't gotten there
                            if(lastSelectedEntry.compareTo(e) > 0){
                                continue;
                            }

                            //return when we've finished this section.
                            if(entry.compareTo(e) <= 0){
                                return;
                            }

                            //actually set the selected status
                            e.setSelected(selected);
                        }
                    } else {
                        // Range walk when entry comes first: units up to and including entry are
                        // skipped, and the loop returns on passing the anchor.
                        for(PowerUnitMessageBoard e : entries){
                            //skip the ones that haven't gotten there
                            if(entry.compareTo(e) >= 0){
                                continue;
                            }

                            //return when we've finished this section.
                            if(lastSelectedEntry.compareTo(e) < 0){
                                return;
                            }

                            //actually set the selected status
                            e.setSelected(selected);
                        }
                    }
                }
            } 
        } finally {
            if ( selected ) {
                selectedUnits.add( entry );
            } else {
                selectedUnits.remove( entry );
            }
            ControlCenter.selectedUnits = new ArrayList<PowerUnit>( selectedUnits );
        
            enableButtonsWhichRequireUnitsSelected(!selectedUnits.isEmpty());
            // entry becomes the anchor for the next shift-click.
            lastSelectedEntry = entry;
            System.out.println("The selected units are now: "+selectedUnits);
        }
    }

    /**
     * Sends each sidebar button to its handler by comparing the event source; most branches return
     * once handled.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        if(source == addGroupButton){
            alert("Not yet implemented.");
        }
        
        if(source == detailViewButton){
            alert("Not yet implemented.");
            return;
        }
        
        if(source == blankButton){
            queueDisplayAction(new BlankSequence());
            return;
        }
        
        if(source == imButton){
            if(getSelectedUnits().length == 0){
                alert(TR.get("You must select units to act upon."));
                return;
            }

            // Seeds the composition frame with a one-stage sequence holding an empty static
            // string. The requester ignores a null result and queues any other sequence for the
            // selected units, returning true in both cases.
            SequenceBuffer instantMessage = new SequenceBuffer("Instant Message");
            instantMessage.addStage(new Message(new StaticString("")),2000,0);
            
            new MessageCompositionFrame(this, boardWidth, boardHeight, 
                    dataSourcesListModel, ControlCenter.displayFontManager, 
                    new SequenceRequester() {
                @Override
                public boolean handleRequestedSequence(Sequence s)
                {
                    if ( s == null ) {
                        return true;
                    }
                    queueDisplayAction(s);
                    return true;
                }
            }, instantMessage, env);
            
            return;
        }
        
        // Saves the toggle state to the preference that createSideBar and setInterfaceForUnitView
        // read, so the library panel's visibility is kept across sessions and view switches.
        if (source == manageLibraryButton) {
            if ( manageLibraryButton.isSelected() ) {
                ControlCenter.preferences.putBoolean("Command Center Show Org Librarian", true);
                messageManager.setVisible(true);
                messageManager.manage();
            } else {
                ControlCenter.preferences.putBoolean("Command Center Show Org Librarian", false);
                messageManager.setVisible(false);
            }
            return;
        }
        
        if (source == clearOverrideButton) {
            PowerUnit[] units = getSelectedUnits();
            if(units.length == 0){
                alert(TR.get("You must select units to act upon."));
                return;
            }

            // The action gets the array of units selected at the moment of the click.
            queueAction( new ClearOverrideMessageAction( units ) );
            
            return;
        }

        if (source == notificationButton) {
            NotificationsDialog d = new NotificationsDialog(ControlCenter.frame, controlCenter);
            PowerUnit[] selected_units = getSelectedUnits();
            if ( selected_units.length > 0 ) {
                d.show(selected_units);
            } else {
                alert(TR.get("You must select units to manage their notifications"));
            }
            return;
        }
        
        if (source == globalNotificationsButton) {
            GlobalNotificationsDialog d = new GlobalNotificationsDialog(null, controlCenter);
            d.show();
        }
        
        // If any selected unit is an NTCIP unit, an alert is shown and nothing is queued, not even
        // for the other units; with no selection nothing happens.
        if (source == sensorLogButton) {
            PowerUnit[] selected_units = getSelectedUnits();
            for (PowerUnit u : selected_units)
                if (u.isNtcipUnit()) {
                    alert("Diagnostic logs are not supported on NTCIP units.");
                    return; //No diag log on NTCIP units.
                }

            if ( selected_units.length > 0 ) {
                queueAction( new FetchDiagnosticLogsAction( selected_units ) );
            }
            return;
        }
    }
    
    /**
     * Called with true when a unit-list card is shown and with false for the message card. When
     * disabling, four unit buttons are turned off explicitly, but the diagnostics button keeps its
     * current state; when enabling, the buttons follow the current selection.
     */
    @Override
    protected void setInterfaceForUnitView( boolean enabled) {
        manageLibraryButton.setEnabled( enabled );
        topBar.unitFunctionsButton.setEnabled( enabled );
        topBar.viewDropdown.setEnabled( enabled );
        selectAllButton.setEnabled( enabled );
        deselectAllButton.setEnabled( enabled );
        searchField.setEnabled ( enabled );
        clearSearchButton.setEnabled( enabled );
        messageManager.setVisible( enabled && ControlCenter.preferences.getBoolean("Command Center Show Org Librarian",false) );

        if ( enabled ) {
            this.enableButtonsWhichRequireUnitsSelected( getSelectedUnits().length > 0 );
        } else {
            blankButton.setEnabled( false );
            imButton.setEnabled( false );
            clearOverrideButton.setEnabled( false );
            notificationButton.setEnabled( false );
        }
    }

    /**
     * Builds a new list of active entries; loadUnits calls it while holding the entries lock.
     */
    private ArrayList<PowerUnitMessageBoard> getActiveEntries() {
        ArrayList<PowerUnitMessageBoard> list = new ArrayList<PowerUnitMessageBoard>();
        for ( PowerUnitMessageBoard entry : entries ) {
            if ( entry.isActive() ) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * Wrapper for the {@link #queueDisplayAction(Sequence, PowerUnit[])}.
     * @param s The sequence to be queued.
     */
    @Override
    public void queueDisplayAction(Sequence s) {
        this.queueDisplayAction(s,this.getSelectedUnits());
    }
    
    /**
     * Refuses an empty unit array. Otherwise it asks the user how to apply the sequence, telling
     * the dialog whether any unit's communicator uses scheduling. A choice of 0 cancels, 1 queues
     * a SetDisplayingMessageAction, and any other value queues a SetOverrideMessageAction.
     */
    public void queueDisplayAction(Sequence s, PowerUnit[] comms)
    {
        if(comms.length == 0){
            alert(TR.get("You must select units to act upon."));
            return;
        }

        boolean usingScheduling = false;
        for ( PowerUnit comm : comms ) {
            if ( comm.communicator.usingScheduling() ) {
                usingScheduling = true;
                break;
            }
        }

        final CommandCenterSetMessageDialog dialog = new CommandCenterSetMessageDialog(null);
        int ret = dialog.getChoice(usingScheduling);
        if(ret == 0){
            // cancel
            return;
        }
        if(ret == 1){
            // just display this
            queueAction( new SetDisplayingMessageAction(0, s, comms));
        } else {
            queueAction( new SetOverrideMessageAction(0, s, comms));
        }
    }
    
    /**
     * All actions from this page go to the one queue on ControlCenter.executionUnit.
     */
    @Override
    public void queueAction( MessageBoardAction action )
    {
        ControlCenter.executionUnit.queueAction(action);
    }
    
    private class LocalLibraryHandler extends LibrarianPacketHandler
    {
    }

    /**
     * Both sequence editors use this page's board size, shared data-source model and the
     * ControlCenter display font manager.
     */
    @Override
    public void getNewSequence( String prompt, final SequenceRequester r)
    {
        new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, ControlCenter.displayFontManager, r, env);
    }

    @Override
    public void getSequence(String prompt, SequenceRequester r, Sequence sequence)
    {
        new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, ControlCenter.displayFontManager, r, sequence, env);        
    }

    @Override
    public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, final AnnotationRequester r, final LineEffectsRequester ler)
    {
        AnnotationEditingDialog dialog = new AnnotationEditingDialog(ControlCenter.frame, this);
        dialog.editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
    }

    @Override
    public void getLineEffects(LineEffects defaults, LineEffectsRequester r)
    {
        LineEffectsDialog d = new LineEffectsDialog(null, this);
        d.editLineEffects(defaults,r);
    }

    @Override
    public void getScrollingText(final ScrollingTextRequester r, String top, String scroll, String bottom, int pps)
    {
        ScrollingTextDialog d = new ScrollingTextDialog(ControlCenter.frame, this, ControlCenter.displayFontManager, boardWidth, r, top, scroll, bottom, pps);
        d.show();
    }

    @Override
    public void getLibrarySequence(String prompt, SequenceRequester r)
    {
        messageManager.chooseMessage(prompt,r);
    }

    public void getStaticString(String prompt, final TextRequester r)
    {
        
    }

    @Override
    public void getMultiString(String prompt, final TextRequester r)
    {        
    }

    /**
     * JOptionPane.showInputDialog returns null when the user cancels, so the requester must accept
     * null text.
     */
    @Override
    public void getString(String text, final TextRequester r, String defaultText)
    {
        r.handleText(JOptionPane.showInputDialog(null, text, defaultText));
    }
    
    @Override
    public void getString(JComponent parent, String text, final TextRequester r, String defaultText)
    {
        r.handleText(JOptionPane.showInputDialog(parent, text, defaultText));
    }

    @Override
    public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c)
    {
        
    }

    @Override
    public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r)
    {
        
    }

    /**
     * Picks an editor type from the board size: 2 when the width is over 100 or the height over
     * 80, else 1 when the width is over 60 or the height over 40, else 0. For example, 96x32 gives
     * 1, 120x40 gives 2 and 48x16 gives 0. A null image opens a blank editor at board size;
     * otherwise the given image is edited.
     */
    @Override
    public void getImage(String prompt, final ImageRequester r, Image image)
    {
        int type = 0;
        
        if ( boardWidth > 100 || boardHeight > 80 ) {
            type = 2;
        } else if ( boardWidth > 60 || boardHeight > 40 ) {
            type = 1;
        }
        
        if(image == null){
            new ImageEditingFrame(this, r, true, type, ControlCenter.displayFontManager, boardWidth, boardHeight, false);    
        } else {
            new ImageEditingFrame(this, r, type, ControlCenter.displayFontManager, image);
        }
    }

    @Override
    public void getDynamicString(String prompt, final TextRequester r, String ds)
    {
        new DynamicTextEditorFrame(this, r, dataSourcesListModel, boardWidth, 
                boardHeight, ControlCenter.displayFontManager, ds);
    }

    @Override
    public void chooseDataSource(String prompt, final DataSourceRequester r, DataSource ds)
    {
        new DataSourceChooserFrame(this, dataSourcesListModel, r, ds);
    }


    @Override
    public void getLongString(String prompt, final TextRequester r)
    {
                
    }

    @Override
    public void getTextAreaBlock( String prompt )
    {
    }

    @Override
    public void showText(String s)
    {
        ControlCenter.info(s);
    }

    /**
     * The options are passed as {negative, positive}, so the positive button is index 1, which
     * equals NO_OPTION. Picking positive calls chosenOK; picking negative (0) or closing the
     * dialog (-1) calls chosenCancel.
     */
    @Override
    public void presentChoice(String text, String positive, String negative, final ChoiceRequester r)
    {
        if(JOptionPane.showOptionDialog(null, 
           text,
           TR.get("Choose"), 
           JOptionPane.YES_NO_OPTION, 
           JOptionPane.QUESTION_MESSAGE,
           null, new String[]{negative,positive},null) 
            != JOptionPane.NO_OPTION){
            r.chosenCancel();
        } else {
            r.chosenOK();
        }
    }
    
    @Override
    public void showTemporaryText(String s)
    {
        ControlCenter.info(s);
    }
    
    /**
     * Always returns -1 and shows no progress display.
     */
    @Override
    public int initializeProgressDisplay(String progressLabel, int steps)
    {
        return -1;
    }
    
    @Override
    public void displayProgress(int progressValue)
    {
        
    }

    @Override
    public void clearProgress(int progressID)
    {
        
    }

    @Override
    public void clearProgress()
    {
        
    }
    
    @Override
    public boolean useTooltips()
    {
        return true;
    }
    
    @Override
    public boolean framed(){
        return true;
    }

    /**
     * The parameters shadow the page's board fields, so the sizes come from the arguments, not
     * from setLocalDimensions.
     */
    @Override
    public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing)
    {
        ControlCenter.getPixelDisplaySizes(boardWidth, boardHeight, sizes, editing);
    }
    
    @Override
    public void askToSetOverrideSchedule( String title, boolean impliedOverrideDesired )
    {
      
    }    
    
    /**
     * Modal error dialog centred on this page; used for every validation message here.
     */
    public void alert( String text )
    { 
        JOptionPane.showMessageDialog( this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE );
    }

    /**
     * True only when an active unit is currently playing a message with exactly this title;
     * messageTitle must not be null.
     */
    public boolean isMessageInUse(String messageTitle)
    {
        for(PowerUnitMessageBoard entry : entries){
            if(entry.isActive() && entry.getCurrentlyPlayingMessage() != null && messageTitle.equals(entry.getCurrentlyPlayingMessage().getTitle()))
                return true;
        }
        
        return false;
    }

    /**
     * Queues the new message for every unit, active or not, whose current message has the given
     * title. Unlike queueDisplayAction, it asks no question and has no empty check, so with no
     * matches the action gets an empty array.
     */
    public void loadOntoMessageBoardsPlaying(String nowPlayingTitle, Sequence message)
    {
        ArrayList<PowerUnit> units = new ArrayList<PowerUnit>();
        
        for ( PowerUnitMessageBoard entry : entries ) {
            Sequence s = entry.getCurrentlyPlayingMessage();
            if(s != null && nowPlayingTitle.equals(s.getTitle())){
                units.add(entry);
            }
        }
        
        queueAction( new SetDisplayingMessageAction(0, message, units.toArray(new PowerUnit[units.size()]))  );
    }

    /**
     * Users who cannot configure units are limited to viewing active units, and the unit-functions
     * button and view dropdown are hidden. The Instant Message button follows the message-creation
     * permission separately.
     */
    @Override
    public void adaptToAccount( MsgUserAccount solarnetAccount )
    {
        Log.info(LOG_ID,"the user "+solarnetAccount.username+" "+(solarnetAccount.canConfigureUnit ? "can":"cannot")+" configure units.");
        if ( ! solarnetAccount.canConfigureUnit ) { 
            viewActiveUnits = 
                    true;
            viewInactiveUnits = false;
            viewDeletedUnits = false;
        }
        
        topBar.unitFunctionsButton.setVisible( solarnetAccount.canConfigureUnit );
        topBar.viewDropdown.setVisible( solarnetAccount.canConfigureUnit );
        
        imButton.setVisible(solarnetAccount.canCreateMessages);
        
        messageManager.adaptToAccount(solarnetAccount);
    }

    /**
     * Enables Clear Override Message when some selected unit is also a NetworkConnectClient whose
     * overrideMessage is anything other than the empty string, including null.
     */
    private void enableOverrideMessageClearIfAppropriate() {
        boolean overrideInUse = false;
        for(PowerUnitMessageBoard entry: selectedUnits){
            if (entry instanceof NetworkConnectClient)
                if (!"".equals(entry.overrideMessage)){
                    overrideInUse = true;
                    break;
                }
        }
        clearOverrideButton.setEnabled( overrideInUse );        
    }

    /**
     * Called when a unit's transient data changes, so the clear-override button follows override
     * messages set or cleared on the units.
     */
    public void unitTransientDataChanged()
    {
        this.enableOverrideMessageClearIfAppropriate();
    }

    @Override
    public void queueDisplayAction(int arrowPattern){ }

    /**
     * An organization list is offered only when the account may create organizations and the
     * organizations page exists; otherwise the dialog gets null. A null result from the dialog
     * means nothing is created.
     */
    @Override
    public void createUnit() 
    {
        MsgOrganizationList.Organization[] org_list = null;
        if ( controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null )
            org_list = controlCenter.organizationsPage.getOrganizationList();
        
        NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, true, true, 0, org_list, ControlCenter.currentSolarNetOrganizationID);
        UnitData unit = d.getNewUnit();
        
        if ( unit != null ) {
            ControlCenter.createNewUnit(unit);
        }
    }
    
    /**
     * Opens one edit dialog per selected unit, one after the other. An accepted edit keeps the
     * unit's solarnetID and has assetType set to 0 before being sent to controlCenter.updateUnit.
     */
    @Override
    public void editUnit() 
    {
        PowerUnit[] entries = getSelectedUnits();
        
        for ( PowerUnit entry : entries ) {
            MsgOrganizationList.Organization[] org_list = null;
            if ( controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null )
                org_list = controlCenter.organizationsPage.getOrganizationList();
            
            NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, entry.unitData, true, true, true, false, org_list,  ControlCenter.currentSolarNetOrganizationID);
            UnitData ud = d.getNewUnit();
            
            if ( ud != null ) {
                ud.solarnetID = entry.unitData.solarnetID;
                ud.assetType = 0;
                controlCenter.updateUnit( ud );
            }
        }
    }

    /**
     * Each selected unit is checked on its own, so a mixed selection can show one alert per unit
     * that is inactive or not connected.
     */
    @Override
    public void manageUnit() 
    {
        PowerUnit[] entries = getSelectedUnits();
        
        for ( PowerUnit entry : entries ) {
            if ( entry.isActive() ) {
                if ( entry.isServerConnectedToUnit() ) {
                    controlCenter.manageCmsUnit(entry.unitData,true);
                } else {
                    alert(TR.get("The server is not currently connected to the unit."));
                }
            } else {
                alert(TR.get("You may not manage deactivated units."));
            }
        }
    }

    /**
     * Inactive units are skipped without any message.
     */
    @Override
    public void debugUnit() 
    {
        PowerUnit[] entries = getSelectedUnits();
        
        for ( PowerUnit entry : entries ) {
            if ( entry.isActive() ) {
                ControlCenter.debugUnit(entry);
            }
        }
    }

    /**
     * Sends one position-history query per selected unit. A send failure is logged and the loop
     * continues, and the dialog opens whatever the outcome.
     */
    @Override
    public void showUnitPositionHistory() 
    {
        PowerUnit[] entries = getSelectedUnits();
        
        for ( PowerUnit entry : entries ) {
            MsgPositionHistory msg = new MsgPositionHistory();
            msg.query = true;
            msg.unitID = entry.unitData.solarnetID;
            
            try {
                this.controlCenter.solarnetControlProtocol.sendMessage(msg);
            } catch ( Exception ex ) {
                Log.error( LOG_ID, ex);
            }
        }
        ControlCenter.showUnitPositionHistoryDialog();
    }

    public MessageManagementDialog getMessageManager() {
        return messageManager;
    }

    /**
     * Sorts visibleEntries, rebuilds the list panel from each unit's list component, and publishes
     * a copy of the visible set for other pages.
     */
    @Override
    protected final void setVisibleUnits() {
        Collections.sort(visibleEntries);
        unitList.removeAll();
        for ( PowerUnit unit : visibleEntries ) {
            unitList.add( unit.getListComponent() );
        }
        unitList.revalidate();
        repaint();
        
        ControlCenter.newlyViewedUnits = new ArrayList<PowerUnit>(visibleEntries);
    }
    
    /**
     * Loops over a copy, so the loop is not affected if unit.setSelected changes selectedUnits.
     */
    private void clearSelection() {
        for ( PowerUnit unit : new ArrayList<PowerUnit>( selectedUnits ) ) {
            unit.setSelected(false);
        }
        selectedUnits.clear();
        ControlCenter.selectedUnits = new ArrayList<PowerUnit>( selectedUnits );
        enableButtonsWhichRequireUnitsSelected(false);
    }
    
    /**
     * Also drops the shift-click anchor, since the anchor may no longer be among the units shown.
     */
    @Override
    public void clearFilter() {
        super.clearFilter();
        lastSelectedEntry = null;
    }
    
    /**
     * Compact view sets display mode 0 on every entry, not just visible ones, and uses a 48-pixel
     * scroll step; normal view below uses mode 1 and a 72-pixel step.
     */
    @Override
    public void switchToCompactView() {
        for ( PowerUnit entry : entries ) {
            entry.setDisplayMode(0);
        }
        setVisibleUnits();
        mainPageCardLayout.show( mainComponent, CARD_LIST );
        this.setInterfaceForUnitView(true);
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);
    }
    
    @Override
    public void switchToNormalView() {
        for ( PowerUnit entry : entries ) {
            entry.setDisplayMode(1);
        }
        setVisibleUnits();
        mainPageCardLayout.show( mainComponent, CARD_LIST );
        this.setInterfaceForUnitView(true);
        unitListScrollPane.getVerticalScrollBar().setUnitIncrement(72);
    }
    
    @Override
    public void switchToMessageView() {
        mainPageCardLayout.show( mainComponent, CARD_MESSAGES );
        this.setInterfaceForUnitView(false);
    }

    /**
     * Replaces the selection with exactly the visible units; clearing first keeps duplicates out.
     * Buttons are enabled only if at least one unit is visible.
     */
    @Override
    protected void selectAllUnits() {
        selectedUnits.clear();
        for ( PowerUnit u : visibleEntries ) {
            u.setSelected(true);
            selectedUnits.add( (PowerUnitMessageBoard)u );
        }
        ControlCenter.selectedUnits = new ArrayList<PowerUnit>( selectedUnits );
        this.enableButtonsWhichRequireUnitsSelected(!visibleEntries.isEmpty());   
    }

    @Override
    protected void deselectAllUnits() {
        this.clearSelection();
    }

    @Override
    protected void clearLastSelectedEntry() {
        lastSelectedEntry = null;
    }
    
    /**
     * Records the unit as selected and as the shift-click anchor without calling its setSelected,
     * and always enables the selection-dependent buttons.
     */
    public void selectUnit( PowerUnitMessageBoard unit ) {
        selectedUnits.add( unit );
        ControlCenter.selectedUnits = new ArrayList<PowerUnit>( selectedUnits );
        lastSelectedEntry = unit;
        this.enableButtonsWhichRequireUnitsSelected(true);
    }
    
    private CardLayout mainPageCardLayout;
}
