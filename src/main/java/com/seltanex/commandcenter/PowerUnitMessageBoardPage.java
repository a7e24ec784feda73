/*
 * Runs the unit management tab for message boards: it keeps the full list of boards (entries) and
 * the filtered, sorted subset on screen (visibleEntries), tracks which boards the user has
 * selected, and turns sidebar clicks into actions queued on CommandCenter.executionUnit. setUnits
 * or addNewUnitToInterface fill the lists and setVisibleUnits rebuilds the list panel from them.
 * Every change to the selection goes through select, selectUnit, selectAllUnits or clearSelection,
 * is copied into CommandCenter.selectedUnits, and then re-enables buttons and resizes the library
 * board. That size feeds the message, image and text editors opened through the MediaFetcher
 * methods. createMainComponent has to run before createSideBar, which reads the scroll pane it
 * builds.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.MessagePreviewPopup;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.librarian.Librarian;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgPositionHistory;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.ExtensionFilter;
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
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

/**
 * The Unit Management tab for message boards.
 *
 */
public final class PowerUnitMessageBoardPage extends PowerUnitPage<PowerUnitMessageBoard> implements ActionListener, MediaFetcher, UnitManagerUI {

	private static final long serialVersionUID = 1L;

	/**
	 * List model that reads straight from visibleEntries, so its size and elements follow whatever
	 * that list holds when it is queried.
	 */
	class EntryListModel implements ListModel<PowerUnitMessageBoard>
	{
		public ArrayList<ListDataListener> listeners = new ArrayList<>();

		@Override
		public void addListDataListener(ListDataListener l) {
			listeners.add(l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}

		@Override
		public int getSize() {
			return visibleEntries.size();
		}

		@Override
		public PowerUnitMessageBoard getElementAt(int index) {
			return visibleEntries.get(index);
		}
	}

	/**
	 * Shared cursor instances for pointer-over-unit feedback, created once for the whole class.
	 */
	private static final Cursor HAND_CURSOR = new Cursor(Cursor.HAND_CURSOR);
	private static final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);


	protected final static String LOG_ID = "POWER_PAGE";

	/**
	 * CardLayout keys for the two main views: the message library and the unit list.
	 */
	private final static String CARD_MESSAGES = "MESSAGES";
	private final static String CARD_LIST = "LIST";

	AbstractButton addGroupButton;
	AbstractButton groupsButton;
	AbstractButton blankButton;
	AbstractButton imButton;
	AbstractButton manageLibraryButton;

	JPanel mainPanel;

	JScrollPane unitListScrollPane;
	JPanel unitList;
	EntryListModel unitListModel;

	OperatingEnvironment env;
	Librarian librarian;
	/**
	 * Width and height of the board area given to the editors. resizeLibraryBoardToSelection
	 * writes them, possibly off the event thread, and the MediaFetcher methods read them when they
	 * open editors.
	 */
	volatile int boardWidth;
	volatile int boardHeight;
	LibrarianProtocol localLibrarian;

	DataSourcesListModel dataSourcesListModel = new SimulatedDataSourcesListModel();
	MessagePreviewPopup previewPopup;
	/** The dialog used to manage messages and content. */
	MessageManagementDialog messageManager;
	private JButton notificationButton;

	/**
	 * Previous shared selection, kept as a field of the page.
	 */
	private ArrayList<PowerUnit> lastPublicSelection;

	/**
	 * Anchor for shift-click range selection: the entry handled by the last click or by
	 * selectUnit. clearFilter and clearLastSelectedEntry reset it to null.
	 */
	PowerUnitMessageBoard lastSelectedEntry = null;


	public SpecialEffects specialEffects = new SpecialEffects();
	
	private JButton sensorLogButton;

	/**
	 * Units currently selected, in the order they were added. select keeps it free of duplicates
	 * and locks on it while changing it.
	 */
	private final ArrayList<PowerUnitMessageBoard> selectedUnits = new ArrayList<>();
	
	private class LocalLibraryHandler extends LibrarianPacketHandler {
	}

	/**
	 * The CommandCenter is also stored as the operating environment, so env is usable before
	 * setOperatingEnvironment is ever called.
	 */
	public PowerUnitMessageBoardPage(CommandCenter cs, LibrarianProtocol organizationlibrarian) {
		super(cs, true, organizationlibrarian);
		
		env = cs;

		previewPopup = new MessagePreviewPopup(CommandCenter.frame);

	}

	/**
	 * Linear search of all entries (not only the visible ones) by solarnetID while holding the
	 * entries lock. Returns null when nothing matches. id must not be null, since equals is called
	 * on it.
	 */
	public PowerUnit getUnitById(String id) {
		synchronized(entries) {
			for (PowerUnit e : entries) {
				if (id.equals(e.solarnetID))
					return e;
			}
		}

		return null;
	}

	@Override
	public void createMainComponent() {
		
		// The list model is created before the panel it feeds.
		unitListModel = new EntryListModel();
		
		mainComponent = new JPanel();

		// Two cards share the main area: CARD_LIST holds the scrolling unit list and CARD_MESSAGES
		// holds the library manager. The switchTo*View methods flip between them.
		mainPageCardLayout = new CardLayout();
		mainComponent.setLayout(mainPageCardLayout);
		
		unitList = new JPanel();
		unitList.setLayout(new BoxLayout(unitList, BoxLayout.PAGE_AXIS));
		unitList.setForeground(Color.WHITE);
		unitList.setBackground(new Color(32,32,32));
		unitList.setOpaque(true);

		unitListScrollPane = new JScrollPane(unitList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		unitListScrollPane.setPreferredSize(new Dimension(8000,8000));
		// A scroll step of 48 pixels matches the compact view; switchToNormalView raises it to 72.
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);
		
		mainComponent.add(unitListScrollPane, CARD_LIST);

		MessageManagementPage lm = CommandCenter.getLibraryManager();
		mainComponent.add(lm, CARD_MESSAGES);

	}

	/**
	 * Shows a preview of the message currently playing on the entry at the mouse position. The
	 * size and frame delay come from sign panel 0.
	 */
	public void showMessagePreview(PowerUnitMessageBoard entry) {
		try {
			// A preview already on screen is left alone rather than replaced.
			if (!previewPopup.currentlyPreviewing) {
				PowerUnitMessageBoard.SignPanelDescription desc = entry.getSignPanelDescription(0);
				Sequence current_message = entry.getCurrentlyPlayingMessage();
				// No preview when nothing is playing or when the playing sequence is titled
				// "_blank".
				if (current_message != null && !"_blank".equals(current_message.getTitle()))
					previewPopup.previewMessage(entry.getCurrentlyPlayingMessage(), MouseInfo.getPointerInfo().getLocation(), this, desc.boardWidth, desc.boardHeight, entry.fontManager, desc.frameDelay, entry);
			}
		} catch (Exception | Error e) {
			// Any Exception or Error here, including a null panel description, only produces a
			// warning, so hovering can never break the page.
			Log.warn(LOG_ID, "Couldn't display the message preview.");
		}
	}

	public void hideMessagePreview() {
		previewPopup.hide();
	}
	
	private CardLayout mainPageCardLayout;
	
	private JButton globalNotificationsButton;
	
	/**
	 * Builds the right-hand button column and the message manager panel beside it.
	 * Selection-dependent buttons start disabled until enableButtonsWhichRequireUnitsSelected
	 * turns them on.
	 */
	@Override
	protected void createSideBar()
	{
		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.PAGE_AXIS));

		// Display Controls
		
		AbstractButton blankDisplayButton = blankButton = new JButton(TR.get("Blank Display Panel"));
		bar.add(blankDisplayButton);		
		blankDisplayButton.addActionListener(this);
		blankDisplayButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		blankDisplayButton.setMaximumSize(new Dimension(1000,100));
		blankDisplayButton.setEnabled(false);		

		AbstractButton instantMessageButton = imButton = new JButton(TR.get("Instant Message"));
		bar.add(instantMessageButton);
		instantMessageButton.addActionListener(this);
		instantMessageButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		instantMessageButton.setMaximumSize(new Dimension(1000,100));
		instantMessageButton.setEnabled(false);

		JButton clearOverrideMessageButton = clearOverrideButton = new JButton(TR.get("Clear Override Message"));
		bar.add(clearOverrideMessageButton);
		clearOverrideMessageButton.addActionListener(this);
		clearOverrideMessageButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		clearOverrideMessageButton.setMaximumSize(new Dimension(1000,100));
		clearOverrideMessageButton.setEnabled(false);

		bar.add(Box.createVerticalStrut(16));
		
		// Special Actions

		JButton fontsetButtonLocal = setFontsetButton = new JButton(TR.get("Set Fontset"));
		bar.add(fontsetButtonLocal);
		// Fontset and adaptive blanking use method references instead of this, so actionPerformed
		// never sees them.
		fontsetButtonLocal.addActionListener(this::setFontsetButtonPressed);
		fontsetButtonLocal.setAlignmentX(JButton.CENTER_ALIGNMENT);
		fontsetButtonLocal.setMaximumSize(new Dimension(1000,100));
		fontsetButtonLocal.setEnabled(false);
		
		JButton adaptiveBlankingButtonLocal = setAdaptiveBlankingButton = new JButton(TR.get("Set Adaptive Blanking"));
		bar.add(adaptiveBlankingButtonLocal);
		adaptiveBlankingButtonLocal.addActionListener(this::setAdaptiveBlankingButtonPressed);
		adaptiveBlankingButtonLocal.setAlignmentX(JButton.CENTER_ALIGNMENT);
		adaptiveBlankingButtonLocal.setMaximumSize(new Dimension(1000,100));
		adaptiveBlankingButtonLocal.setEnabled(false);
		
		bar.add(Box.createVerticalStrut(16));
		
		// Message Management Dialog

		AbstractButton libraryToggleButton = manageLibraryButton = new JToggleButton(TR.get("Library"));
		bar.add(libraryToggleButton);
		// The library toggle and the visibility of messageManager both start from the same stored
		// preference, so the two begin in agreement.
		libraryToggleButton.setSelected(CommandCenter.preferences.getBoolean("Command Center Show Org Librarian", false));
		libraryToggleButton.addActionListener(this);
		libraryToggleButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		libraryToggleButton.setMaximumSize(new Dimension(1000,100));

		bar.add(Box.createVerticalStrut(16));
		
		// Notifications dialogs
		
		JButton allUnitsNotificationsButton = globalNotificationsButton = new JButton(TR.get("All Units Notifications"));
		bar.add(allUnitsNotificationsButton);
		allUnitsNotificationsButton.addActionListener(this);
		allUnitsNotificationsButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		allUnitsNotificationsButton.setMaximumSize(new Dimension(1000,100));
		allUnitsNotificationsButton.setEnabled(true);  // Enabled without a selection, since it applies to all units.
		
		bar.add(Box.createVerticalStrut(16));
		
		JButton perUnitNotificationsButton = notificationButton = new JButton(TR.get("Per-Unit Notifications"));
		bar.add(perUnitNotificationsButton);
		perUnitNotificationsButton.addActionListener(this);
		perUnitNotificationsButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		perUnitNotificationsButton.setMaximumSize(new Dimension(1000,100));
		perUnitNotificationsButton.setEnabled(false);
		
		bar.add(Box.createVerticalStrut(16));
		
		JButton diagnosticsButton = sensorLogButton = new JButton(TR.get("Diagnostics"));
		bar.add(diagnosticsButton);
		diagnosticsButton.addActionListener(this);
		diagnosticsButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		diagnosticsButton.setMaximumSize(new Dimension(1000,100));
		diagnosticsButton.setEnabled(false);
		

		bar.add(Box.createVerticalGlue());

		JLabel label = new JLabel(TR.get("Action Queue"));
		label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		bar.add(label);
		// The viewer receives unitListScrollPane, which createMainComponent creates, so that
		// method must already have run for it to be non-null.
		bar.add(new ActionQueueViewer(this, unitListScrollPane));

		sideBar = new JPanel();
		sideBar.setLayout(new BoxLayout(sideBar, BoxLayout.LINE_AXIS));

		// The message manager is placed to the left of the button column inside sideBar, and the
		// whole sidebar sits at the LINE_END of the page.
		messageManager = new MessageManagementDialog(this, organizationLibrarian);
		messageManager.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createRaisedBevelBorder(),
						BorderFactory.createLoweredBevelBorder()),
				BorderFactory.createLineBorder(Color.BLACK, 2)));
		messageManager.setVisible(CommandCenter.preferences.getBoolean("Command Center Show Org Librarian", false));
		sideBar.add(messageManager);
		sideBar.add(bar);
		add(sideBar, BorderLayout.LINE_END);

	}

	public void setOperatingEnvironment(OperatingEnvironment env) {
		this.env = env;
	}

	/**
	 * Registers an empty packet handler on the given library, which is stored as localLibrarian.
	 */
	public void setLocalLibrary(LibrarianProtocol library) {
		localLibrarian = library;

		library.addListener(new LocalLibraryHandler());
	}
	
	public void start() {
	}

	/**
	 * Replaces every unit on the page. Both lists are cleared under the entries lock, the caller's
	 * list is sorted in place and copied in, and the visible list is rebuilt from it. settingUnits
	 * is called first and settingUnitsCompleted is always posted at the end, even when something
	 * throws.
	 */
	public void setUnits(ArrayList<PowerUnitMessageBoard> message_boards) {
		settingUnits();
		try {
			Log.info(LOG_ID, "Setting units to %s", message_boards);
			synchronized (entries) {
				visibleEntries.clear();
				entries.clear();
			}
	
			for (PowerUnitMessageBoard b : message_boards) {
				// Only a log line: active boards with a height from 1 to 19 are reported, but they
				// are still added.
				if (b.unitData.active && b.unitData.boardHeight > 0 && b.unitData.boardHeight < 20) {
					Log.info(LOG_ID, "There's something fishy about %s's dimensions: %dx%d", b.unitData.id, b.unitData.boardWidth, b.unitData.boardHeight);
				}
			}
			Collections.sort(message_boards);
	
			synchronized (entries) {
				entries.addAll(message_boards);
	
				ArrayList<PowerUnitMessageBoard> activeEntries = getActiveEntries();
	
				// With viewInactiveUnits set, every entry is shown. Otherwise only entries whose
				// isActive is true are shown.
				if (viewInactiveUnits) {
					// ensure that we display all of the inactive units
					visibleEntries.addAll(entries);
				} else {
					// default to displaying only active units
					visibleEntries.addAll(activeEntries);
				}
	
				// Publishes the new visible set so that activeTab on this or another page can pick
				// it up.
				CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
			}
	
			// The display mode is applied on the event thread. Because invokeLater runs tasks in
			// order, this task runs before the settingUnitsCompleted task posted in the finally
			// block.
			SwingUtilities.invokeLater(() -> {
				// 1 is the normal display mode, 0 the compact one
				int mode = normalViewButton.isSelected() ? 1 : 0;
				for (PowerUnitMessageBoard u : visibleEntries) {
					u.setDisplayMode(mode);
				}
			});
		} finally {
			// Let's notify the host that we're done adding units.
			SwingUtilities.invokeLater(this::settingUnitsCompleted);
		}

	}

	/**
	 * Adds one unit. It is made visible when inactive units are being viewed or when its unitData
	 * is active, and setVisibleUnits then re-sorts and rebuilds the panel. Failures are logged,
	 * not thrown.
	 */
	public void addNewUnitToInterface(PowerUnitMessageBoard entry) {
		try {
			synchronized (entries) {
				entries.add(entry);
			}
	
			if (viewInactiveUnits) {
				// ensure that we display all of the inactive units
				visibleEntries.add(entry);
			} else if (entry.unitData.active) {
				// default to displaying only active units
				visibleEntries.add(entry);
			}
	
			setVisibleUnits();
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}

	/**
	 * Runs when the tab becomes current. It restores a pending visible set and the shared
	 * selection, then hands the message manager to this page.
	 */
	@Override
	public void activeTab() {

		// The shared list is only applied when it differs from what is shown and holds at least
		// one message board; non-board units in it are dropped. It is set to null only after it
		// has been applied.
		if (CommandCenter.newlyViewedUnits != null && !visibleEntries.equals(CommandCenter.newlyViewedUnits)) {
			// We can't simply restore them, as they may be from another type of unit!
			boolean contains_mbs = false;
			for (PowerUnit u : CommandCenter.newlyViewedUnits) {
				if (u instanceof PowerUnitMessageBoard) {
					contains_mbs = true;
					break;
				}
			}
			if (contains_mbs) {
				visibleEntries.clear();
				for (PowerUnit u : CommandCenter.newlyViewedUnits) {
					if (u instanceof PowerUnitMessageBoard) {
						visibleEntries.add((PowerUnitMessageBoard) u);
					}
				}
				setVisibleUnits();

				CommandCenter.newlyViewedUnits = null;
			}
		}

		// Each message board in the shared selection is added through selectUnit, which also moves
		// the shift anchor. selectionChanged then updates the buttons and the board size once.
		if (CommandCenter.selectedUnits != null) {
			List<PowerUnit> selected = CommandCenter.selectedUnits;
			int count = 0;
			for (PowerUnit u : selected) {
				if (visibleEntries.contains(u))
					count++;
			}
			for (PowerUnit u : selected) {
				if (u instanceof PowerUnitMessageBoard)
					selectUnit((PowerUnitMessageBoard) u);
			}
			selectionChanged();
		}
		
		messageManager.setManagerUI(this);

	}

	@Override
	public void inactiveTab() {
		Log.info(LOG_ID, "inactiveTab");
		previewPopup.hide();
	}

	/**
	 * Central switch for buttons that need a selection. The clear-override button is the
	 * exception: its state comes from enableOverrideMessageClearIfAppropriate, which checks
	 * whether any selected unit has an override message.
	 */
	private void enableButtonsWhichRequireUnitsSelected(boolean unitsAreSelected)
	{
		imButton.setEnabled(unitsAreSelected);
		blankButton.setEnabled(unitsAreSelected);

		//Notifications
		notificationButton.setEnabled(unitsAreSelected);
		
		// Diagnostic logs
		sensorLogButton.setEnabled(unitsAreSelected);

		messageManager.enableButtonsWhichRequireUnitsSelected(unitsAreSelected);
		

		enableOverrideMessageClearIfAppropriate();
		
		setFontsetButton.setEnabled(unitsAreSelected);
		setAdaptiveBlankingButton.setEnabled(unitsAreSelected);
	}

	/**
	 * Identity search (==, not equals). Returns the position, or -1 when the entry is not in the
	 * list.
	 */
	private int findEntryIndex(PowerUnit entry, List<PowerUnitMessageBoard> list) {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			if (entry == list.get(i)) {
				return i;
			}
		}
		return -1;// UNKNOWN
	}

	@Override
	public PowerUnit[] getSelectedUnits() {
		// Returns a new array snapshot, so callers may iterate it while the selection changes.
		return selectedUnits.toArray(PowerUnit.NULL_ARRAY);
	}

	/**
	 * Updates the selection based on a click on one of the unit list cells.
	 *
	 * @param entry
	 *            The entry which had been clicked on.
	 * @param isSelected
	 *            It's now selected. Or not.
	 * @param modifiers
	 *            The input event modifiers of the click.
	 */
	public void setSelected(PowerUnitMessageBoard entry, boolean isSelected, int modifiers) {
		// Three cases. Ctrl toggles just the clicked entry. A plain click makes the clicked entry
		// the only selected visible entry. Shift extends from lastSelectedEntry. The finally block
		// always publishes the selection and moves the anchor to the clicked entry.
		Log.debug(LOG_ID, "setSelected(%s, %b, %d)", entry.id, isSelected, modifiers);
		try {
			if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0) {
				// The ctrl key is pressed
				select(entry, isSelected);
			} else if ((modifiers & InputEvent.SHIFT_DOWN_MASK) == 0) {
				// Select the one entry (active or inactive)
				for (PowerUnitMessageBoard e : visibleEntries) {
					// Plain click: every other visible entry is deselected. The clicked one takes
					// isSelected only when it was also the last one clicked; otherwise it is
					// forced on. Entries that are not visible are not touched.
					if (entry != e) {
						select(e, false);
					} else {
						if (lastSelectedEntry == entry)
							select(e, isSelected);
						else
							select(e, true);
					}
				}
			} else {
				// Shift selects a range of visible entries.
				if (lastSelectedEntry == null)
					select(entry, isSelected);
				else if (lastSelectedEntry != entry)
				{
					// Forward range, ordered by compareTo. With visible A,B,C,D,E, anchor B and
					// click on D: A is skipped, B and C get isSelected, and D gets isSelected and
					// ends the loop.
					if (lastSelectedEntry.compareTo(entry) < 0) {
						// Things should be selected FORWARDS
						for (PowerUnitMessageBoard e : visibleEntries) {
							if (lastSelectedEntry.compareTo(e) > 0)
								continue;
	
							if (entry.compareTo(e) <= 0) {
								select(e, isSelected);
								break;
							}
							select(e, isSelected);
						}
					} else {
						// Filling backwards
						for (PowerUnitMessageBoard e : visibleEntries) {
							// Backward range. With anchor D and click on B: A is skipped, B (the
							// clicked entry) is forced on, C gets isSelected, and D gets
							// isSelected and ends the loop.
							if (entry.compareTo(e) > 0)
								continue;
							if (lastSelectedEntry.compareTo(e) <= 0) {
								select(e, isSelected);
								break;
							}
							if (e == entry)
								select(e, true);
							else
								select(e, isSelected);
						}
					}
				}
			}
		}
		finally
		{
			// A copy is published, so later changes to selectedUnits do not leak into the shared
			// list.
			CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
			selectionChanged();
			lastSelectedEntry = entry;
			Log.debug(LOG_ID, "The selected units are now: " + selectedUnits);	
		}
		
		
	}

	/**
	 * Follows every selection change. Errors are logged so a failed resize cannot stop selection
	 * handling.
	 */
	private void selectionChanged()
	{
		try 
		{
			enableButtonsWhichRequireUnitsSelected(!selectedUnits.isEmpty());
			resizeLibraryBoardToSelection();
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
	}
	
	/**
	 * Picks one board size for the library editors. It uses the selected units, or all visible
	 * units when none are selected, and considers only active ones. The first usable width or
	 * height is taken as is. Later widths above 20 and heights above 9 can only lower it. Example:
	 * widths 96, 15, 64 give 96, then 15 is ignored, then min(96, 64) = 64.
	 */
	private void resizeLibraryBoardToSelection() {
		int width = -1;
		int height = -1;
		for (PowerUnitMessageBoard unit : ((selectedUnits != null && selectedUnits.size() > 0) ? selectedUnits : visibleEntries)) {
			if (!unit.isActive())
				continue;
			
			PowerUnitMessageBoard.SignPanelDescription d = unit.getSignPanelDescription(0);
			// A panel reporting exactly 27 wide by 48 high is left out, as is a missing panel
			// description.
			if (d != null && (d.boardWidth != 27 || d.boardHeight != 48)) {
				if (width > 0) {
					if (d.boardWidth > 20) {
						width = Math.min(width, d.boardWidth);
					}
				} else
					width = d.boardWidth;
				
				if (height > 0) {
					if (d.boardHeight > 9) {
						height = Math.min(height,  d.boardHeight);
					}
				} else
					height = d.boardHeight;
			}
		}
		
		
		System.out.println("Calculated temporary board size to " + width + "x" + height);
		
		// When no unit produced a positive width and height, 48x27 is used and an error is logged.
		// Either way the chosen size goes to the message manager.
		if (width > 0 && height > 0) {
			this.boardHeight = height;
			this.boardWidth = width;
		} else {
			Log.error(LOG_ID, "Cannot calculate a board height and width from units! (%d, %d)", width, height);
			width = 48;
			boardWidth = 48;
			height = 27;
			boardHeight = 27;
			
		}
		System.out.println("    Setting temporary board size to " + width +"x" + height);
		messageManager.setTemporaryDisplaySize(width, height);
	}
	
	/**
	 * Changes the unit's own flag and the page list together. Adding an entry that is already
	 * selected does nothing, and removing one that is not selected does nothing.
	 */
	private void select(PowerUnitMessageBoard e, boolean isSelected)
	{
		e.setSelected(isSelected);
		synchronized (selectedUnits) {
			if (isSelected) {
				if (!selectedUnits.contains(e))
				{
					selectedUnits.add(e);
				}
			} else {
				selectedUnits.remove(e);
			}
		}
	}


	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Sidebar buttons are told apart by the identity of the event source.
		Object source = ev.getSource();

		if(source == addGroupButton)
		{
			alert("Not yet implemented.");
		}

		if(source == detailViewButton)
		{
			alert("Not yet implemented.");
			return;
		}

		// Blanking goes through queueDisplayAction, so the user still picks a temporary or
		// override message for the blank sequence.
		if(source == blankButton)
		{
			queueDisplayAction(new BlankSequence());
			return;
		}

		if(source == imButton)
		{
			if(getSelectedUnits().length == 0)
			{
				alert(TR.get("You must select units to act upon."));
				return;
			}

			// The composer starts from a one-stage sequence holding an empty static string. The
			// editor is sized to the current boardWidth and boardHeight.
			SequenceBuffer s = new SequenceBuffer("Instant Message");
			s.addStage(new Message(new StaticString("")), 2000, 0);

			new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester()
			{
				@Override
				public boolean handleRequestedSequence(Sequence s)
				{
					// A null sequence means the composer was closed without a result, so nothing
					// is queued. Both paths return true.
					if(s == null)
					{
						return true;
					}
					queueDisplayAction(s);

					return true;
				}
			}, s, env);

			return;
		}

		if(source == manageLibraryButton)
		{
			// The toggle state is saved to preferences so the library panel keeps its visibility
			// on the next start, then the panel is shown and refreshed or hidden.
			if(manageLibraryButton.isSelected())
			{
				CommandCenter.preferences.putBoolean("Command Center Show Org Librarian", true);
				messageManager.setVisible(true);
				messageManager.manage();
			}
			else
			{
				CommandCenter.preferences.putBoolean("Command Center Show Org Librarian", false);
				messageManager.setVisible(false);
			}
			return;
		}
		
		if(source == clearOverrideButton)
		{
			PowerUnit[] units = getSelectedUnits();
			if(units.length == 0)
			{
				alert(TR.get("You must select units to act upon."));
				return;
			}

			// Clearing works on every selected unit, whether or not each one has an override
			// message set.
			queueAction(new ClearOverrideMessageAction(units));
			return;
		}
		
		if (source == notificationButton) {
			// The dialog is built before the selection is checked, but it is shown only when at
			// least one unit is selected.
			NotificationsDialog d = new NotificationsDialog(
					CommandCenter.frame, controlCenter);
			PowerUnit[] selected_units = getSelectedUnits();
			if (selected_units.length > 0) {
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
		
		if (source == sensorLogButton) {
			// An empty selection queues nothing and shows no alert.
			PowerUnit[] selected_units = getSelectedUnits();
			
			/*
			 * Diagnostic logs can't be fetched from NTCIP units, so a selection
			 * containing any NTCIP unit is refused outright.
			 */
			for (PowerUnit u : selected_units) {
				if (u.isNtcipUnit()) {
					alert("Diagnostic logs are not supported on NTCIP units.");
					return;
				}
			}
			
			if (selected_units.length > 0) {
				queueAction(new FetchDiagnosticLogsAction(selected_units));
			}
			
		}
	}
	
	/**
	 * Both dialogs are created on first use and reused after that, anchored to their buttons.
	 */
	private SetFontsetDialog setFontsetDialog = null;
	private SetAdaptiveBlankingDialog setAdaptiveBlankingDialog = null;
	private JButton setFontsetButton;
	private JButton setAdaptiveBlankingButton;
	private void setFontsetButtonPressed(ActionEvent ev) {
		if (setFontsetDialog == null) setFontsetDialog = new SetFontsetDialog(this, setFontsetButton);
		setFontsetDialog.show(getSelectedUnits());
	}
	private void setAdaptiveBlankingButtonPressed(ActionEvent ev) {
		if (setAdaptiveBlankingDialog == null) setAdaptiveBlankingDialog = new SetAdaptiveBlankingDialog(this, setAdaptiveBlankingButton);
		setAdaptiveBlankingDialog.show(getSelectedUnits());
	}

	/**
	 * Enables the list controls in unit view and disables them in message view. The library panel
	 * is visible only in unit view and only when the preference is on.
	 */
	@Override
	protected void setInterfaceForUnitView(boolean unitView)
	{
		manageLibraryButton.setEnabled(unitView);
		
		topBar.unitFunctionsButton.setEnabled(unitView);
		topBar.viewDropdown.setEnabled(unitView);
		selectAllButton.setEnabled(unitView);
		deselectAllButton.setEnabled(unitView);
		searchField.setEnabled(unitView);
		clearSearchButton.setEnabled(unitView);

		messageManager.setVisible(unitView && CommandCenter.preferences.getBoolean("Command Center Show Org Librarian", false));

		// Buttons used to toggle enablement of options which should only be available
		// if a unit is selected
		if (unitView)
			enableButtonsWhichRequireUnitsSelected(getSelectedUnits().length > 0);
		else {
			// transition to message view
			blankButton.setEnabled(false);
			imButton.setEnabled(false);
			clearOverrideButton.setEnabled(false);
			notificationButton.setEnabled(false);
		}
	}

	/**
	 * Reads entries without taking a lock of its own. setUnits calls it while holding the entries
	 * lock.
	 */
	private ArrayList<PowerUnitMessageBoard> getActiveEntries() {
		ArrayList<PowerUnitMessageBoard> list = new ArrayList<>();
		for (PowerUnitMessageBoard entry : entries) {
			if (entry.isActive())
				list.add(entry);
		}
		return list;
	}

	@Override
	public void queueDisplayAction(Sequence s) {
		queueDisplayAction(s, getSelectedUnits());
	}

	/**
	 * Refuses an empty target list. Otherwise it asks whether to send a temporary or an override
	 * message. If any target uses scheduling, the dialog is told so. If any target is an NTCIP
	 * unit, the override option is turned off.
	 */
	public void queueDisplayAction(Sequence s, PowerUnit[] comms) {
		if(comms.length == 0)
		{
			alert(TR.get("You must select units to act upon."));
			return;
		}
		
		// See if we are using scheduling or not.
		boolean usingScheduling = false;
		boolean allowOverride = true;
		for (PowerUnit comm : comms) {
			if (comm.communicator.usingScheduling())
				usingScheduling = true;
			if (comm.isNtcipUnit())
				allowOverride = false;
		}
		CommandCenterSetMessageDialog dialog = new CommandCenterSetMessageDialog(null, allowOverride, true);
		// The result maps as follows: 0 cancels, 1 queues a SetDisplayingMessageAction, and any
		// other value queues a SetOverrideMessageAction.
		int ret = dialog.getChoice(usingScheduling);
		// 0: cancelled, 1: temporary message, otherwise: override message
		if (ret == 0) {
			return;
		} else if (ret == 1) {
			queueAction(new SetDisplayingMessageAction(0, s, comms));
		} else {
			queueAction(new SetOverrideMessageAction(0, s, comms));
		}
	}

	@Override
	public void queueAction(MessageBoardAction action) {
		// Every action from this page goes to the shared execution unit, which runs them in queue
		// order.
		CommandCenter.executionUnit.queueAction(action);
	}

	
	// ####################################################
	// #
	// # MediaFetcher methods
	// #
	// ####################################################

	@Override
	public void getNewSequence(String prompt, SequenceRequester r) {
		// All composition editors use the board size last computed from the selection.
		new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, CommandCenter.displayFontManager, r, env);
	}

	@Override
	public void getSequence(String prompt, SequenceRequester r, Sequence sequence) {
		new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, CommandCenter.displayFontManager, r, sequence, env);
	}

	@Override
	public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects, AnnotationRequester r, LineEffectsRequester ler) {
		AnnotationEditingDialog d = new AnnotationEditingDialog(CommandCenter.frame, this);
		d.editAnnotations(messageAnnotations, pageAnnotations, lineEffects, r, ler);
	}

	@Override
	public void getLineEffects(LineEffects defaults, LineEffectsRequester r) {
		LineEffectsDialog d = new LineEffectsDialog(null, this);
		d.editLineEffects(defaults, r);
	}

	@Override
	public void getScrollingText(ScrollingTextRequester r, String top, String scroll, String bottom, int pps) {
		ScrollingTextDialog d = new ScrollingTextDialog(CommandCenter.frame, this, CommandCenter.displayFontManager, boardWidth, r, top, scroll, bottom, pps);
		d.show();
	}

	@Override
	public void getLibrarySequence(String prompt, SequenceRequester r) {
		messageManager.chooseMessage(prompt, r);
	}

	public void getStaticString(String prompt, TextRequester r) {
	}

	@Override
	public void getMultiString(String prompt, TextRequester r) {
	}

	@Override
	public void getString(String prompt, TextRequester r, String text)
	{
		// showInputDialog returns null when the user cancels, and that null is passed on to the
		// requester.
		r.handleText(JOptionPane.showInputDialog(null, prompt, text));
	}

	/**
	 * @param parent The parent component onto which the dialog will be centered.
	 * @param prompt The prompt to show.
	 * @param r The TextRequester to which the text should be sent.
	 * @param text The initial text.
	 */
	@Override
	public void getString(JComponent parent, String prompt, TextRequester r, String text) {
		r.handleText(JOptionPane.showInputDialog(parent, prompt, text));
	}

	@Override
	public void manageSchedules(int interfaceType, Set<Schedule> schedules, Calendar c) {

	}

	@Override
	public void getSchedule(int interfaceType, Schedule schedule, Calendar c, ScheduleRequester r) {

	}

	/**
	 * The editor type starts at 0 and becomes 1 when the board is wider than 60 or taller than 40.
	 */
	@Override
	public void getImage(String prompt, ImageRequester r, Image image) {
		int type = 0;
		if (boardWidth <= 60 && boardHeight <= 40) {
			if (boardWidth > 100 || boardHeight > 80)
				type = 2;
		} else
			type = 1;

		// A null image opens an editor for a new image at the current board size; otherwise the
		// given image is edited.
		if (image == null)
			new ImageEditingFrame(this, r, true, type, CommandCenter.displayFontManager, boardWidth, boardHeight, false);
		else
			new ImageEditingFrame(this, r, type, CommandCenter.displayFontManager, image);
	}

	@Override
	public void getDynamicString(String prompt, TextRequester r, String ds) {
		new DynamicTextEditorFrame(this, env, r, dataSourcesListModel, boardWidth, boardHeight, CommandCenter.displayFontManager, ds);
	}

	@Override
	public void chooseDataSource(String prompt, DataSourceRequester r, DataSource ds) {
		new DataSourceChooserFrame(this, dataSourcesListModel, r, ds);
	}

	@Override
	public void getLongString(String prompt, TextRequester r) {
	}

	@Override
	public void getTextAreaBlock(String prompt) {

	}

	@Override
	public void showText(String text) {
		CommandCenter.info(text);
	}

	@Override
	public void presentChoice(String prompt, String ok, String cancel, ChoiceRequester r) {
		int result = JOptionPane.showOptionDialog(null, prompt, TR.get("Choose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {
			cancel, ok
		}, null);
		// The options are given as {cancel, ok}, so index 0 is cancel. Closing the dialog returns
		// -1, which counts as cancel.
		if(result == 0 || result == JOptionPane.CLOSED_OPTION)
		{
			r.chosenCancel();
		}
		else
		{
			r.chosenOK();
		}
	}

	@Override
	public void showTemporaryText(String text) {
		CommandCenter.info(text);
	}

	@Override
	public int initializeProgressDisplay(String label, int max) {
		// Returns -1 as the progress id; the progress methods below do nothing.
		return -1;
	}

	@Override
	public void displayProgress(int progress) {

	}

	@Override
	public void clearProgress(int progressID) {

	}

	@Override
	public void clearProgress() {
	}

	@Override
	public boolean useTooltips() {
		return true;
	}

	@Override
	public boolean framed() {
		return true;
	}

	@Override
	public void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing) {
		CommandCenter.getPixelDisplaySizes(boardWidth, boardHeight, sizes, editing);
	}

	@Override
	public void askToSetOverrideSchedule(String sequenceTitle, boolean initateProgressDisplay) {

	}

	@Override
	public void alert(String text) {
		JOptionPane.showMessageDialog(this, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public void info(String title, String text) {
		JOptionPane.showMessageDialog(this, text, TR.get(title), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * True when any active entry is currently playing a sequence with this exact title.
	 * messageTitle must not be null.
	 */
	public boolean isMessageInUse(String messageTitle)
	{
		for(PowerUnitMessageBoard entry : entries)
		{
			if(entry.isActive() && entry.getCurrentlyPlayingMessage() != null && messageTitle.equals(entry.getCurrentlyPlayingMessage().getTitle()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Collects every entry, active or not, whose playing sequence has the given title, and queues
	 * one action that sets the new message on all of them. The action is queued even when no entry
	 * matches.
	 */
	public void loadOntoMessageBoardsPlaying(String nowPlayingTitle, Sequence message)
	{
		ArrayList<PowerUnit> units = new ArrayList<PowerUnit>();
		for(PowerUnitMessageBoard entry : entries)
		{
			Sequence s = entry.getCurrentlyPlayingMessage();
			if(s != null && nowPlayingTitle.equals(s.getTitle()))
			{
				units.add(entry);
			}
		}
		queueAction(new SetDisplayingMessageAction(0, message, units.toArray(new PowerUnit[units.size()])));
	}

	/**
	 * Users without configure rights are pinned to the active-units view and lose the unit
	 * functions and view menus. The instant message button follows canCreateMessages.
	 */
	@Override
	public void adaptToAccount(MsgUserAccount solarnetAccount) {
		
		Log.info(LOG_ID, "the user " + solarnetAccount.username + " " + (solarnetAccount.canConfigureUnit ? "can" : "cannot") + " configure units.");
		
		if (!solarnetAccount.canConfigureUnit) {
			viewActiveUnits = true;
			viewInactiveUnits = false;
			viewDeletedUnits = false;
		}
		topBar.unitFunctionsButton.setVisible(solarnetAccount.canConfigureUnit);
		topBar.viewDropdown.setVisible(solarnetAccount.canConfigureUnit);
		
		imButton.setVisible(solarnetAccount.canCreateMessages);

		messageManager.adaptToAccount(solarnetAccount);
		
	}
	
	/**
	 * Enables clear-override only when a selected unit is a NetworkConnectClient with a non-null,
	 * non-empty overrideMessage. Other selected units are ignored.
	 */
	private void enableOverrideMessageClearIfAppropriate() {
		boolean overrideInUse = false;
		for (PowerUnitMessageBoard entry : selectedUnits)
			if (entry instanceof NetworkConnectClient && entry.overrideMessage != null && !"".equals(entry.overrideMessage)) {
				overrideInUse = true;
				break;
			}
		clearOverrideButton.setEnabled(overrideInUse);
	}

	/**
	 * Unit state can change without any change to the selection, so the clear-override check is
	 * run again here.
	 */
	public void unitTransientDataChanged() {

		enableOverrideMessageClearIfAppropriate();
		
	}

	@Override
	public void queueDisplayAction(int arrowPattern) {
		
	}

	@Override
	public void createUnit() {
		MsgOrganizationList.Organization[] org_list = null;
		// Organizations are offered only to accounts that may create them and only when the
		// organizations page exists; otherwise null is passed.
		if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
			// We have to pass the list of potential organizations.
			org_list = controlCenter.organizationsPage.getOrganizationList();
		}
		NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, true, true, 0, org_list, CommandCenter.currentSolarNetOrganizationID);
		UnitData unit = d.getNewUnit();
		// A null result means the dialog was cancelled. assetType 0 is set before the unit is sent
		// for creation.
		if (unit != null) {
			// Mark the new unit as a message board
			unit.assetType = 0;
			CommandCenter.createNewUnit(unit);
		}
	}

	/**
	 * Edits the currently-selected units.
	 */
	@Override
	public void editUnit() {
		// Opens one modal edit dialog per selected unit, in turn. The existing solarnetID is
		// copied onto the result so the update is applied to the same unit.
		for (PowerUnit entry : getSelectedUnits()) 
		{
			PowerUnit unit = entry;

			MsgOrganizationList.Organization[] org_list = null;
			if (controlCenter.solarnetAccount.canCreateOrganizations && controlCenter.organizationsPage != null) {
				// We have to pass the list of potential organizations.
				org_list = controlCenter.organizationsPage.getOrganizationList();
			}
			NewCmsUnitDialog d = new NewCmsUnitDialog(CommandCenter.frame, unit.unitData, true, true, true, false, org_list, CommandCenter.currentSolarNetOrganizationID);
			UnitData ud = d.getNewUnit();
			if (ud != null) {
				ud.solarnetID = unit.unitData.solarnetID;
				ud.assetType = 0; // Need to make sure we've identified this correctly
				controlCenter.updateUnit(ud);
			}
		}
	}

	@Override
	public void manageUnit() {
		// manage each of the currently-selected units
		for (PowerUnit entry : getSelectedUnits()) {
			// Each unit is checked on its own, so a mixed selection can produce several alerts as
			// well as several management windows.
			if (entry.isActive())
				if (entry.isServerConnectedToUnit())
					controlCenter.manageCmsUnit(entry.unitData, true);
				else
					alert(TR.get("The server is not currently connected to the unit."));
			else
				alert(TR.get("You may not manage deactivated units."));
		}
	}

	@Override
	public void debugUnit() {
		// debug each of the currently-selected units
		for (PowerUnit entry : getSelectedUnits()) {
			// Only active units are debugged.
			if (entry.isActive())
				CommandCenter.debugUnit(entry);
		}
	}

	@Override
	public void goConnectionless() {
		// Only active, server-connected units not yet on the connectionless protocol are passed
		// on. goNotConnectionless calls the same handler; the two differ only in which units pass
		// the filter.
		Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.filter(entry -> entry.unitData.useConnectionlessProtocol == false)
			.forEach(CommandCenter::handleConnectionlessProtocol);
	}

	@Override
	public void goNotConnectionless() {
		Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.filter(entry -> entry.unitData.useConnectionlessProtocol == true)
			.forEach(CommandCenter::handleConnectionlessProtocol);
	}

	@Override
	public void upgradeToInhouseRelease() {
		// Upgrades each active, server-connected selected unit with no file given, passing true
		// for both flags.
		Arrays.stream(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.forEach(entry -> {
					MessageBoardUpgrader.upgradeUnit(controlCenter, entry, null, true, true);
				});
	}

	@Override
	public void applyUpgrade() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] {"stu"}));
		// The chooser opens in the last upgrade directory, or the working directory the first
		// time, and only .stu files are offered.
		chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("Upgrade Directory", ".")));

		int ret = chooser.showOpenDialog(controlCenter.mainFrame);
		if (ret == JFileChooser.APPROVE_OPTION) {
			// The directory is saved only when the user confirms a file.
			CommandCenter.preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
			File upgradeFile = chooser.getSelectedFile();

			Arrays.stream(getSelectedUnits())
				.filter(PowerUnit::isActive)
				.filter(PowerUnit::isServerConnectedToUnit)
				.forEach(entry -> {
					MessageBoardUpgrader.upgradeUnit(controlCenter, entry, upgradeFile, false, true);
				});
		}
	}

	@Override
	public void showUnitPositionHistory() {
		// Sends one position history query per selected unit. A failed send is logged and the loop
		// goes on, and the history dialog opens whatever the outcome.
		for (PowerUnit entry : getSelectedUnits()) {
			MsgPositionHistory msg = new MsgPositionHistory();
			msg.query = true;
			msg.unitID = entry.unitData.solarnetID;
			try {
				controlCenter.solarnetControlProtocol.sendMessage(msg);
			} catch(Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}
		CommandCenter.showUnitPositionHistoryDialog();
	}

	public MessageManagementDialog getMessageManager() {
		return messageManager;
	}

	/**
	 * Re-sorts visibleEntries, rebuilds the panel with each unit's list component in that order,
	 * and publishes the visible set. The sort also sets the order that shift-range selection walks
	 * through.
	 */
	@Override
	protected final void setVisibleUnits()
	{
		Log.info(LOG_ID, "PowerUnitMessageBoardPage.setVisibleUnits()");
		
		Collections.sort(visibleEntries);
		unitList.removeAll();
		
		Log.info(LOG_ID, "PowerUnitMessageBoardPage.setVisibleUnits: units removed");
		
		// this is, we assume, always going to be a JPanel
		for(PowerUnit unit : visibleEntries)
		{
			unitList.add(unit.getListComponent());
		}

		Log.info(LOG_ID, "PowerUnitMessageBoardPage.setVisibleUnits: units allocated");
		
		unitList.revalidate();
		
		repaint();

		Log.info(LOG_ID, "PowerUnitMessageBoardPage.setVisibleUnits: revalidated");

		CommandCenter.newlyViewedUnits = new ArrayList<>(visibleEntries);
		
		Log.info(LOG_ID, "PowerUnitMessageBoardPage.setVisibleUnits: done");
		
	}

	private void clearSelection()
	{
		// The loop runs over a copy, so the list is not changed while it is being iterated.
		for (PowerUnit unit : new ArrayList<>(selectedUnits)) {
			unit.setSelected(false);
		}
		selectedUnits.clear();
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		enableButtonsWhichRequireUnitsSelected(false);
	}

	/**
	 * Dropping the anchor means the next shift-click acts like a single click.
	 */
	@Override
	public void clearFilter()
	{
		super.clearFilter();
		lastSelectedEntry = null;
	}

	private final Runnable listRepainter = new Runnable()
	{
		@Override
		public void run() {
			unitList.repaint();
		}
	};

	private final static int META_KEY_MASK = 192;

	/**
	 * The display mode is set on every entry, including hidden ones, so units keep the mode when
	 * they become visible. The scroll step goes back to 48.
	 */
	@Override
	public void switchToCompactView() {
		for (PowerUnitMessageBoard entry : entries)
			entry.setDisplayMode(0);
		setVisibleUnits();
		mainPageCardLayout.show(mainComponent, CARD_LIST);
		setInterfaceForUnitView(true);
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(48);
	}

	@Override
	public void switchToNormalView() {
		for (PowerUnitMessageBoard entry : entries)
			entry.setDisplayMode(1);
		setVisibleUnits();
		mainPageCardLayout.show(mainComponent, CARD_LIST);
		setInterfaceForUnitView(true);
		// A scroll step of 72 pixels for the taller normal-view rows.
		unitListScrollPane.getVerticalScrollBar().setUnitIncrement(72);
	}

	/**
	 * Only the card and the button states change; the unit lists are not touched.
	 */
	@Override
	public void switchToMessageView() {
		mainPageCardLayout.show(mainComponent, CARD_MESSAGES);
		setInterfaceForUnitView(false);
	}

	/**
	 * Replaces the selection with exactly the visible entries. Hidden units that were selected
	 * before are dropped from the list.
	 */
	@Override
	protected void selectAllUnits() {
		selectedUnits.clear();
		for (PowerUnit u : visibleEntries) {
			u.setSelected(true);
			if (!selectedUnits.contains(u))
				selectedUnits.add((PowerUnitMessageBoard) u);
		}
		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		enableButtonsWhichRequireUnitsSelected(!visibleEntries.isEmpty());
	}

	@Override
	protected void deselectAllUnits() {
		clearSelection();
	}

	@Override
	protected void clearLastSelectedEntry() {
		lastSelectedEntry = null;
	}

	/**
	 * Adds the unit to the page list, publishes a copy, and makes it the shift anchor. The unit's
	 * own selected flag is not changed here.
	 */
	public void selectUnit(PowerUnitMessageBoard unit) {
		if (!selectedUnits.contains(unit))
			selectedUnits.add(unit);

		CommandCenter.selectedUnits = new ArrayList<>(selectedUnits);
		lastSelectedEntry = unit;
		enableButtonsWhichRequireUnitsSelected(true);
	}

	/**
	 * The lists are cleared under the lock, and the Swing panel is cleared on the event thread,
	 * either directly or by posting the call.
	 */
	public void clearAssets() {
		synchronized (entries) {
			visibleEntries.clear();
			entries.clear();
		}
		if (SwingUtilities.isEventDispatchThread())
			unitList.removeAll();
		else
			SwingUtilities.invokeLater(unitList::removeAll);
	}

	@Override
	public boolean canEditUnits() {
		return true;
	}

	@Override
	public boolean canUserCreateUnits() {
		return true;
	}

	/**
	 * Sends one message listing the solarnetIDs of the active, server-connected selected units.
	 * When none qualify, nothing is sent. Send errors are logged.
	 */
	@Override
	public void setSmartZoneSensor() {
		// Tell all those units that they are to also be used as smart zone sensors
		MsgItsDataSources msg = new MsgItsDataSources();
		PowerUnit[] units = Stream.of(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.toArray(PowerUnit[]::new);
		int len = units.length;
		if (len > 0) {
			msg.addList = new String[units.length];
			for (int i = 0; i < len; i++) {
				PowerUnit u = units[i];
				msg.addList[i] = u.solarnetID;
			}
			try {
				CommandCenter.sendControlMessage(msg);
			} catch (Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

	@Override
	public void deactivateSmartZoneSensor() {
		// Tell all those units that they are to no longer be used as smart zone sensors
		MsgItsDataSources msg = new MsgItsDataSources();
		// Same filtering as setSmartZoneSensor, but the IDs go into nativeSensorRemoveList instead
		// of addList.
		PowerUnit[] units = Stream.of(getSelectedUnits())
			.filter(PowerUnit::isActive)
			.filter(PowerUnit::isServerConnectedToUnit)
			.toArray(PowerUnit[]::new);
		int len = units.length;
		if (len > 0) {
			msg.nativeSensorRemoveList = new String[units.length];
			for (int i = 0; i < len; i++) {
				PowerUnit u = units[i];
				msg.nativeSensorRemoveList[i] = u.solarnetID;
			}
			try {
				CommandCenter.sendControlMessage(msg);
			} catch (Exception|Error ex) {
				Log.error(LOG_ID, ex);
			}
		}
	}

	/**
	 * The page keeps no pending edits, so there is never anything to save.
	 */
	@Override
	public boolean hasUncommittedChanges() {
		return false;
	}

}
