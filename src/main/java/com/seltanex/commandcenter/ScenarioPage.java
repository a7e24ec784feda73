/*
 * Keeps a sorted set of scenario messages from the server and shows one box per scenario in a
 * scrolling column. Local edits wait in pending lists until the user commits or discards them.
 * Server pushes arrive through scenarios, executionRecords, sources, jobsites and snapshots. List
 * rebuilds are deferred to the Swing event thread through processScenarios. New, edited and
 * deleted scenarios go into changedScenarios and deletedScenarios, which saveScenarios packs into
 * one MsgScenarioList message. The enabled state of the Commit button doubles as the
 * pending-changes flag that hasUncommittedChanges reports, and popups go through AlertPopup, which
 * skips an alert while one of its dialogs is open.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioSnapshot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * The scenarios set is what rebuilds start from; the box lists and map are derived from it and
 * hold what is currently displayed.
 */
public final class ScenarioPage extends JPanel implements ControlCenterTab
{
	private static final long serialVersionUID = 1L;
	
	private static final String LOG_ID = "ScenarioPage";

	JPanel listPanel;
	JScrollPane listScrollPane;
	
	/**
	 * Orders by title ignoring case, then by ID, so "Pump" and "pump" both stay in the set as long
	 * as their IDs differ; a message with the same title and ID as an existing entry counts as a
	 * duplicate and is not added.
	 */
	private final Comparator<MsgScenarioList.ScenarioMsg>scenarioComparator = (MsgScenarioList.ScenarioMsg a, MsgScenarioList.ScenarioMsg b) -> { int c = a.title.compareToIgnoreCase(b.title); return c != 0 ? c : a.scenarioID.compareTo(b.scenarioID); };
	/**
	 * Sorts boxes by their label text alone; List.sort is stable, so boxes with equal titles keep
	 * their insertion order.
	 */
	private final Comparator<ScenarioBox>scenarioBoxComparator = (ScenarioBox a, ScenarioBox b) -> { return a.scenarioName.getText().compareToIgnoreCase(b.scenarioName.getText()); };
	
	/**
	 * Replaced wholesale by scenarios(...) and emptied by clearScenarios; every processScenarios
	 * call builds boxes from it.
	 */
	private final TreeSet<MsgScenarioList.ScenarioMsg>scenarios = new TreeSet<>(scenarioComparator);	
	
	private SmartzoneGuiConstants.JButtonNormal newScenarioButton;
	
	/**
	 * Last lists pushed by sources and jobsites, handed to the editor by createNewScenario; both
	 * stay null until the first such message arrives.
	 */
	private MsgItsDataSources itsDataSources;
	private MsgExecutionRecord executionRecords;
	private MsgJobsiteList jobsiteSources;
	
	CommandCenter cs;

	/**
	 * Recomputed by scenarios(...) each time a list arrives from the server.
	 */
	public boolean isBaseDemo = false;
	
	/**
	 * Edits and deletions not yet sent; entries are matched against boxes and against each other
	 * by scenarioID.
	 */
	private final ArrayList<MsgScenarioList.ScenarioMsg>changedScenarios = new ArrayList<>();
	private final ArrayList<MsgScenarioList.ScenarioMsg>deletedScenarios = new ArrayList<>();
	/**
	 * scenarioBoxes holds every box built for the current set, visibleScenarios the ones placed in
	 * listPanel in display order, and scenarioIdToBox finds a box by ID for commits, discards and
	 * execution records.
	 */
	private final ArrayList<ScenarioBox>scenarioBoxes = new ArrayList<>();
	private final ArrayList<ScenarioBox>visibleScenarios = new ArrayList<>();
	public final HashMap<String, ScenarioBox> scenarioIdToBox = new HashMap<>();

	private SmartzoneGuiConstants.JButtonPositiveAction saveButton;
	private SmartzoneGuiConstants.JButtonPositiveAction liveStatusControl;
	private SmartzoneGuiConstants.JButtonNegativeAction discardChangesButton;
	
	public ScenarioEditorWindow editor;
	
	/**
	 * The librarian protocol argument is not stored; createNewScenario fetches one from
	 * CommandCenter when opening the editor.
	 */
	public ScenarioPage(EmbededLibrarianProtocol solarnetLibrarianProtocol, CommandCenter cs)
	{
		this.cs = cs;
		
		createGUI();
	}

	@SuppressWarnings("boxing")
	private void createGUI()
	{
		setLayout(new BorderLayout());
		add(createTopBar(), BorderLayout.NORTH);
	
		listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));
		listPanel.setOpaque(true);
		
		listScrollPane = new JScrollPane(listPanel);
		listScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		listScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Scrolls 32 pixels per unit step instead of the small default.
		listScrollPane.getVerticalScrollBar().setUnitIncrement(16*2);
		
		add(listScrollPane);
	}

	@SuppressWarnings("boxing")
	private JComponent createTopBar()
	{
		Box panel = Box.createHorizontalBox();
		
		newScenarioButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("New Scenario"), SmartzoneGuiConstants.buttonMedium);
		newScenarioButton.addActionListener((ActionEvent a) -> { createNewScenario(); });
		
		panel.add(newScenarioButton);
		panel.add(Box.createHorizontalStrut(16*2));
		
		saveButton = new SmartzoneGuiConstants.JButtonPositiveAction(TR.get("Commit"), SmartzoneGuiConstants.buttonMedium);
		saveButton.addActionListener((ActionEvent a) -> { saveScenarios(); });
		
		// Commit and Discard start disabled; only handleNewScenario and scenarioDeleted enable
		// them.
		saveButton.setEnabled(false);
		panel.add(saveButton);
		
		panel.add(Box.createHorizontalStrut(16*2));
		
		discardChangesButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Discard Changes"), SmartzoneGuiConstants.buttonMedium);
		discardChangesButton.addActionListener((ActionEvent a) -> { dischardScenariosChanges(); });
		
		discardChangesButton.setEnabled(false);
		panel.add(discardChangesButton);
		
		panel.add(Box.createHorizontalGlue());
		
		liveStatusControl = new SmartzoneGuiConstants.JButtonPositiveAction(TR.get("Disable Live Status"), SmartzoneGuiConstants.buttonMedium);
		// The selected state serves as the toggle flag: selected means live status is on and the
		// label offers to disable it. The handler flips the flag itself after updating the boxes.
		liveStatusControl.setSelected(true);
		liveStatusControl.addActionListener(a ->
		{
			// Turning off affects only boxes currently showing live status, which are redrawn from
			// their last execution record; turning on affects only boxes whose active check is
			// selected, which are redrawn with null.
			if(liveStatusControl.isSelected())
			{
				liveStatusControl.setText("Enable Live Status");
				for(ScenarioBox box : scenarioBoxes)
				{
					if(box.liveStatus.isSelected())
					{
						box.liveStatusOn = false;
						box.liveStatus.setSelected(false);
						box.updateGui(box.lastExecutionRecord);
					}
				}
				liveStatusControl.setSelected(false);
			}
			else
			{
				liveStatusControl.setText("Disable Live Status");
				for(ScenarioBox box : scenarioBoxes)
				{
					if(box.active.isSelected())
					{
						box.liveStatusOn = true;
						box.liveStatus.setSelected(true);
						box.updateGui(null);
					}
				}
				liveStatusControl.setSelected(true);
			}
			panel.revalidate();
			panel.repaint();
		});
		
		panel.add(liveStatusControl);
		panel.add(Box.createHorizontalGlue());
		
		return panel;
	}

	private void saveScenarios()
	{
		// Arrays are sized exactly to the pending lists; updates carry whole messages, deletes
		// only the IDs.
		MsgScenarioList message = new MsgScenarioList();
		message.updates = new MsgScenarioList.ScenarioMsg[changedScenarios.size()];
		message.deletes = new String[deletedScenarios.size()];
		
		int i = 0;
		for(MsgScenarioList.ScenarioMsg s : changedScenarios)
		{
			message.updates[i++] = s;
			// Boxes are found by ID; when none is mapped, only the message is sent.
			ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
			if(box!=null)
			{
				box.setChanged(false);
			}
		}
		
		i = 0;
		for(MsgScenarioList.ScenarioMsg s : deletedScenarios)
		{
			message.deletes[i++] = s.scenarioID;
			ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
			if(box!=null)
			{
				box.getParent().remove(box);
			}
		}
		
		// The pending lists are cleared only once the message is sent; if sending fails, they
		// are kept for the next commit and the buttons stay enabled.
		try
		{
			CommandCenter.sendControlMessage(message);
			changedScenarios.clear();
			deletedScenarios.clear();
			saveButton.setEnabled(false);
			discardChangesButton.setEnabled(false);
			showInfo("SmartZone scenarios updated.");
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, "Trying to save SmartZone scenarios: ", ex);
			showError("Error saving the SmartZone scenarios. Please contact support: " + ex.getMessage());
		}
	}

	/**
	 * Clears the changed marker on edited boxes and rebuilds boxes for deleted scenarios before
	 * dropping both pending lists. Unlike saveScenarios, the lists are cleared before sending, so
	 * they are gone even if the query fails.
	 */
	private void dischardScenariosChanges()
	{
		for(MsgScenarioList.ScenarioMsg s : changedScenarios)
		{
			ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
			if(box!=null)
			{
				box.setChanged(false);
			}
		}
		for(MsgScenarioList.ScenarioMsg s : deletedScenarios)
		{
			ScenarioBox box = new ScenarioBox(this, s);
			if(box!=null)
			{
				scenarioBoxes.add(box);
				scenarioIdToBox.put(s.scenarioID, box);
				visibleScenarios.add(box);
				
				box.setChanged(false);
			}
		}
		
		changedScenarios.clear();
		deletedScenarios.clear();
		
		try
		{
			// Ask the server for the current list so the page is rebuilt from it
			MsgScenarioList msg = new MsgScenarioList();
			msg.query = true;
			CommandCenter.sendControlMessage(msg);
			
			saveButton.setEnabled(false);
			discardChangesButton.setEnabled(false);
			showInfo("SmartZone scenarios' changes have been discarded.");
		}
		catch(Exception | Error ex)
		{
			Log.error(LOG_ID, "Trying to save SmartZone scenarios: ", ex);
			showError("Error saving the SmartZone scenarios. Please contact support: " + ex.getMessage());
		}
	}

	@Override
	public void activeTab()
	{
		// Replays the newest execution record held by CommandCenter, so the matching box shows
		// current status whenever the tab is shown.
		if(CommandCenter.mostRecentSmartZoneExecutionRecord!=null)
			executionRecords(CommandCenter.mostRecentSmartZoneExecutionRecord);
	}

	@Override
	public void inactiveTab()
	{
	}

	private void createNewScenario()
	{
		// The window is kept in editor so snapshots can be forwarded to it, and handleNewScenario
		// is passed in as its callback.
		editor = new ScenarioEditorWindow(itsDataSources, null, this::handleNewScenario, this, jobsiteSources, CommandCenter.getSolarnetLibrarianProtocol(), cs);	
	}

	/**
	 * Serves both brand-new scenarios and, through scenarioUpdated, edited ones. A missing ID
	 * becomes the account username, a colon and the current milliseconds, e.g. user "jo" at 1000
	 * ms gives "jo:1000". The message then goes into the set, the pending list and all three box
	 * collections, and the list is redrawn scrolled to its box.
	 */
	void handleNewScenario(MsgScenarioList.ScenarioMsg msg)
	{
		if(msg.scenarioID==null || msg.scenarioID.isEmpty())
		{
			msg.scenarioID = CommandCenter.getSolarNetAccount().username + ":" + Long.toString(System.currentTimeMillis());
		}
		scenarios.add(msg);
		ScenarioBox box = new ScenarioBox(this, msg);
		box.setChanged(true);
		scenarioBoxes.add(box);
		scenarioIdToBox.put(msg.scenarioID, box);
		visibleScenarios.add(box);
	
		changedScenarios.add(msg);
		
		displayVisibleScenarios(box);
		
		saveButton.setEnabled(true);
		discardChangesButton.setEnabled(true);
		
		showInfo("Don't forget to commit to save your changes.");
	}
	
	/**
	 * msg.title must be non-null, as equals is called on it. When none of the compared fields
	 * differ, nothing is recorded.
	 */
	public void scenarioUpdated(MsgScenarioList.ScenarioMsg msg, ScenarioBox prevbox)
	{
		// A replacement box is built only when the title, rules (element-wise via Arrays.equals),
		// active flag, precedence or jobsite differ from the previous message.
		MsgScenarioList.ScenarioMsg prevMsg = prevbox.getPrevMsg();
		if(!msg.title.equals(prevMsg.title) || !Arrays.equals(msg.rules, prevMsg.rules) || msg.active!=prevMsg.active
				|| msg.currentPrecedence!=prevMsg.currentPrecedence || !Objects.equals(msg.jobsiteTitle, prevMsg.jobsiteTitle))
		{
			// The old message must leave the TreeSet before the new one is added, because the set
			// orders by title ignoring case, then by ID, and finds the old entry by its title and ID.
			scenarios.remove(prevMsg);
			scenarioBoxes.remove(prevbox);
			scenarioIdToBox.remove(prevMsg.scenarioID);
			visibleScenarios.remove(prevbox);
			changedScenarios.remove(prevMsg);
			
			// The new message takes the old ID so handleNewScenario keeps it instead of generating
			// one, and the map and pending list key it as before.
			msg.scenarioID = prevMsg.scenarioID;
			handleNewScenario(msg);
		}
	}
	
	public void scenarioDeleted(ScenarioBox box, MsgScenarioList.ScenarioMsg msg)
	{
		// Pending edits are dropped by ID rather than by object, so a changed message for the same
		// scenario is removed even if it is another instance; a scenario created and then deleted
		// before a commit still goes into deletes.
		deletedScenarios.add(msg);
		changedScenarios.removeIf(s -> s.scenarioID.equals(msg.scenarioID));
		
		scenarios.remove(msg);
		scenarioBoxes.remove(box);
		scenarioIdToBox.remove(msg.scenarioID);
		visibleScenarios.remove(box);
		
		displayVisibleScenarios(null);
		
		saveButton.setEnabled(true);
		discardChangesButton.setEnabled(true);
	}
	
	/**
	 * The scroll is deferred with invokeLater so it runs after revalidate has laid out the new
	 * box; before that its bounds may not be set.
	 */
	private void displayVisibleScenarios(ScenarioBox scrollTo)
	{
		listPanel.removeAll();

		visibleScenarios.sort(scenarioBoxComparator);
		
		for(ScenarioBox c : visibleScenarios)
			listPanel.add(c);
		
		listPanel.revalidate();
		
		if(scrollTo!=null)
		{
			SwingUtilities.invokeLater(() -> { scrollTo.scrollRectToVisible(scrollTo.getBounds()); });
		}
		
		listPanel.repaint();
	}

	public void clearScenarios()
	{
		Log.info(LOG_ID, "ScenarioPage.clearScenarios");
		// Only the set is emptied; pending edits stay, and the deferred rebuild leaves an empty
		// list.
		scenarios.clear();
		SwingUtilities.invokeLater(this::processScenarios);
		Log.info(LOG_ID, "ScenarioPage.clearScenarios return");
	}

	/**
	 * Visits every condition of every rule and renames sources whose ID is in the map with a
	 * different name, skipping null rules, sources and IDs. For example, with the map holding "s1"
	 * to "Gate", a condition whose source "s1" is named "Door" becomes "Gate". A rebuild is
	 * scheduled only when some name changed.
	 */
	public void sensorNamesPossiblyChanged(Map<String, String> sensorNamesById)
	{
		boolean foundChanges = false;
		if ( scenarios != null )
		{
			for ( MsgScenarioList.ScenarioMsg sm : scenarios )
			{
				if ( sm.rules == null )
					continue;
				
				for ( MsgScenarioList.ScenarioRule rule : sm.rules )
				{
					if ( rule.sources == null )
						continue;
					
					for ( MsgScenarioList.ScenarioCondition sc : rule.sources )
					{
						if ( sc.source == null || sc.source.sourceID == null )
							continue;
						
						String newName = sensorNamesById.get(sc.source.sourceID);
						if ( newName != null && !newName.equals(sc.source.name) )
						{
							foundChanges = true;
							sc.source.name = newName;
						}
					}
				}
			}
		}
		
		if ( foundChanges )
		{
			SwingUtilities.invokeLater(this::processScenarios);
		}
	}
	
	public void scenarios(MsgScenarioList msg)
	{
		Log.info(LOG_ID, "JPS ScenarioPage.scenarios");
		String currentOrg = CommandCenter.currentSolarNetOrganizationID;
		// When the current organization ID equals this fixed value, New Scenario and the
		// live-status toggle are disabled with explanatory tooltips; otherwise both are re-enabled
		// and their tooltips cleared. currentOrg must be non-null.
		if(currentOrg.equals("5c12d452e3274056f3ce16df"))
		{
			Log.info(LOG_ID, "Registered that the current organization is the base demo organization.");
			isBaseDemo = true;
		}
		else
		{
			isBaseDemo = false;
		}
		
		if(isBaseDemo)
		{
			newScenarioButton.setEnabled(false);
			newScenarioButton.setToolTipText("The original SmartZone Demo cannot be modified. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");
			liveStatusControl.setEnabled(false);
			liveStatusControl.setToolTipText("The SmartZone Demo active status cannot be changed.");
		}
		else
		{
			newScenarioButton.setEnabled(true);
			newScenarioButton.setToolTipText(null);
			liveStatusControl.setEnabled(true);
			liveStatusControl.setToolTipText(null);
		}
		scenarios.clear();
		// Entries with the same title and ID collapse into one because of the set's comparator.
		for(MsgScenarioList.ScenarioMsg s : msg.scenarios)
		{
			scenarios.add(s);
		}
		
		SwingUtilities.invokeLater(this::processScenarios);
		
		Log.info(LOG_ID, "JPS ScenarioPage.scenarios return");
	}
	
	public void executionRecords(MsgExecutionRecord msg)
	{
		// Records for a scenario with no mapped box are ignored.
		ScenarioBox box = scenarioIdToBox.get(msg.executionRecord.scenarioID);
		if(box!=null)
		{
			box.updateGui(msg.executionRecord);
		}
	}
	
	public void sources(MsgItsDataSources msg)
	{
		this.itsDataSources = msg;
	}

	public void jobsites(MsgJobsiteList msg)
	{
		jobsiteSources = msg;
	}
	
	public void snapshots(MsgScenarioSnapshot msg)
	{
		// Snapshots go only to the most recently opened editor, and are dropped before any editor
		// exists.
		if ( editor != null) 
			editor.acceptSnapshots(msg);
	}
	
	/**
	 * Runs on the event thread, always scheduled through invokeLater. It discards all boxes and
	 * builds a fresh one for each scenario in the set. Boxes whose ID is still pending are
	 * re-marked as changed, so local edits stay flagged across a server refresh. Map entries are
	 * overwritten per ID rather than cleared, and the newest execution record is replayed so the
	 * new boxes receive it.
	 */
	private void processScenarios()
	{
		listPanel.removeAll();
		
		visibleScenarios.clear();
		scenarioBoxes.clear();
		
		Set<String>changedScenarioIdSet = changedScenarios.stream().map(e -> e.scenarioID).collect(Collectors.toSet());
		for(MsgScenarioList.ScenarioMsg s : scenarios)
		{
			ScenarioBox scenarioBox = new ScenarioBox(this, s);
			if(changedScenarioIdSet.contains(s.scenarioID))
			{
				scenarioBox.setChanged(true);
			}
			scenarioBoxes.add(scenarioBox);
			scenarioIdToBox.put(s.scenarioID, scenarioBox);
			visibleScenarios.add(scenarioBox);
		}
		
		displayVisibleScenarios(null);
		
		if(CommandCenter.mostRecentSmartZoneExecutionRecord!=null)
			executionRecords(CommandCenter.mostRecentSmartZoneExecutionRecord);
	}
	
	public MsgItsDataSources getSources() { return this.itsDataSources; }
	public MsgExecutionRecord getStatuses() { return this.executionRecords; }
	public MsgJobsiteList getJobsites() { return this.jobsiteSources; }
	
	/**
	 * Both post an AlertPopup to the event queue, so they may be called from any thread and return
	 * before the dialog appears.
	 */
	public void showInfo( String s ) { SwingUtilities.invokeLater( new AlertPopup(s, JOptionPane.INFORMATION_MESSAGE) ); }
	public void showError( String s ) { SwingUtilities.invokeLater( new AlertPopup(s, JOptionPane.ERROR_MESSAGE) ); }
	
	/**
	 * Shared by every page and popup; reads and writes happen under ALERT_LOCK.
	 */
	private static volatile boolean alertInProgress = false;
	private static final Object ALERT_LOCK = new Object();
	
	/**
	 * The title follows the message type: ERROR gives "Error", WARNING gives "Warning", anything
	 * else "Info", translated through TR when shown.
	 */
	static class AlertPopup implements Runnable 
	{
		final String text;
		final int type;
		final String title;
		
		public AlertPopup( String s, int type )
		{
			this.text = s;
			this.type = type;
			
			switch ( type )
			{
				case JOptionPane.ERROR_MESSAGE:
					this.title = "Error";
					break;
				case JOptionPane.WARNING_MESSAGE:
					this.title = "Warning";
					break;
				default:
					this.title = "Info";
			}
		}

		@Override
		public void run()
		{
			boolean ours = false;
			
			// Only one alert is shown at a time; others are dropped
			synchronized (ALERT_LOCK)
			{
				if( !alertInProgress )
				{
					ours = true;
					alertInProgress = true;
				}
			}
			
			if( ours )
			{
				// Texts over 60 characters go into a wrapped read-only text area in a 400 by 100
				// scroll pane, so a long error message cannot stretch the dialog.
				if ( text.length() > 60 )
				{
					JTextArea a = new JTextArea(text);
					a.setEditable(false);
					a.setLineWrap(true);
					a.setWrapStyleWord(true);
					JScrollPane s = new JScrollPane(a);
					s.setPreferredSize(new Dimension(400, 100));
					// showMessageDialog blocks until the dialog is closed, so the flag stays set
					// while it is open.
					JOptionPane.showMessageDialog(CommandCenter.frame, s, TR.get(title), type);			
				}
				else
				{
					JOptionPane.showMessageDialog(CommandCenter.frame, text, TR.get(title), type);
				}
			}

			synchronized (ALERT_LOCK)
			{
				alertInProgress = false;
			}
		}
	}

	@Override
	public boolean hasUncommittedChanges()
	{
		// True from the first new, edited or deleted scenario until a successful commit or a
		// discard whose query was sent.
		return saveButton.isEnabled();
	}
}
