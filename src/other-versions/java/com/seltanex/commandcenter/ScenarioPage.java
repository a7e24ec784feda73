package com.seltanex.commandcenter;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgExecutionRecord;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The SmartZone scenario editor lets the user add/remove scenarios, view
 * executed scenarios, change scenarios active status, and update scenarios.
 */
public final class ScenarioPage extends JPanel implements ControlCenterTab {
	private static final long serialVersionUID = 1L;

	private static final String LOG_ID = "ScenarioPage";

	// The list panel holds all the visible scenarios.
	JPanel listPanel;
	JScrollPane listScrollPane;

	// Compares scenario messages by their title, then by their ID.
	private final Comparator<MsgScenarioList.ScenarioMsg> scenarioComparator = (a, b) -> {
		int c = a.title.compareToIgnoreCase(b.title);
		return c != 0 ? c : a.scenarioID.compareTo(b.scenarioID);
	};

	// Compares scenario box gui components in a similar way as the comparator
	// above.
	private final Comparator<ScenarioBox> scenarioBoxComparator = (a, b) -> {
		return a.scenarioName.getText().compareToIgnoreCase(b.scenarioName.getText());
	};

	// all scenarios are stored here in this set, ordered by title
	private final TreeSet<MsgScenarioList.ScenarioMsg> scenarios = new TreeSet<>(scenarioComparator);

	// the button that allows the user to create a new scenario.
	private SmartzoneGuiConstants.JButtonNormal newScenarioButton;

	// the sources used by the scenario editor window, set through sources()
	private MsgItsDataSources itsDataSources;
	// Scenario statuses, returned by getStatuses().
	private MsgExecutionRecord executionRecords;

	private MsgJobsiteList jobsiteSources;

	public EmbededLibrarianProtocol solarnetLibrarianProtocol;

	CommandCenter cs;

	public boolean isBaseDemo = false;

	private final ArrayList<MsgScenarioList.ScenarioMsg> changedScenarios = new ArrayList<>();
	private final ArrayList<String> deletedScenarioIDs = new ArrayList<>();

	private final ArrayList<ScenarioBox> scenarioBoxes = new ArrayList<>();

	// visibleScenarios is kept sorted by the box comparator
	// then present to the listPanel to be drawn
	private final ArrayList<ScenarioBox> visibleScenarios = new ArrayList<>();

	// Used to easily find which scenario gui corresponds to a received execution
	// record.
	public final HashMap<String, ScenarioBox> scenarioIdToBox = new HashMap<>();

	// The save button is enabled when there are changes to scenarios and the user
	// adds, removes, or edits a scenario. When pressed, the changes are sent to
	// SmartZone.
	private SmartzoneGuiConstants.JButtonPositiveAction saveButton;

	// Button to toggle live status of scenarios
	private SmartzoneGuiConstants.JButtonPositiveAction liveStatusControl;

	public ScenarioPage(EmbededLibrarianProtocol solarnetLibrarianProtocol, CommandCenter cs) {
		this.solarnetLibrarianProtocol = solarnetLibrarianProtocol;
		this.cs = cs;
		createGUI();
	}

	private void createGUI() {
		setLayout(new BorderLayout());
		add(createTopBar(), BorderLayout.NORTH);
		// this attach the drawn entries in the visibleScenarios list in order to this
		// panel.
		listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));
		listPanel.setOpaque(true);
		listScrollPane = new JScrollPane(listPanel);
		listScrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		listScrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		add(listScrollPane);

	}

	private JComponent createTopBar() {
		final Box panel = Box.createHorizontalBox();
		newScenarioButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("New Scenario"),
				SmartzoneGuiConstants.buttonMedium);
		newScenarioButton.addActionListener(a -> {
			createNewScenario();
		});
		panel.add(newScenarioButton);
		panel.add(Box.createHorizontalStrut(32));
		saveButton = new SmartzoneGuiConstants.JButtonPositiveAction(TR.get("Commit"),
				SmartzoneGuiConstants.buttonMedium);
		saveButton.addActionListener(a -> {
			saveScenarios();
		});
		// Disabled until a scenario is added, edited or deleted.
		saveButton.setEnabled(false);
		panel.add(saveButton);

		panel.add(Box.createHorizontalGlue());

		liveStatusControl = new SmartzoneGuiConstants.JButtonPositiveAction(TR.get("Disable Live Status"),
				SmartzoneGuiConstants.buttonMedium);
		liveStatusControl.setSelected(true);
		liveStatusControl.addActionListener(a -> {
			// Selected means live status is currently on. The button text names the action the
			// next press will perform.
			if (liveStatusControl.isSelected()) {
				liveStatusControl.setText("Enable Live Status");
				for (ScenarioBox box : scenarioBoxes) {
					if (box.liveStatus.isSelected()) {
						box.liveStatusOn = false;
						box.liveStatus.setSelected(false);
						// Turning live status off redraws each box with its last known record.
						box.updateGui(box.lastExecutionRecord);
					}
				}
				liveStatusControl.setSelected(false);
			} else {
				liveStatusControl.setText("Disable Live Status");
				for (ScenarioBox box : scenarioBoxes) {
					if (box.active.isSelected()) {
						box.liveStatusOn = true;
						box.liveStatus.setSelected(true);
						// Turning live status back on only affects active scenarios, and each box
						// is redrawn with no record until a new one arrives.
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

	/**
	 * Save the scenarios to SmartZone via a MsgScenarioList message. This is called
	 * when pressing the save button.
	 */
	private void saveScenarios() {
		MsgScenarioList message = new MsgScenarioList();
		// The arrays are sized exactly to the pending lists, so every slot is filled by the loops
		// below.
		message.updates = new MsgScenarioList.ScenarioMsg[changedScenarios.size()];
		message.deletes = new String[deletedScenarioIDs.size()];

		int i = 0;
		for (MsgScenarioList.ScenarioMsg s : changedScenarios) {
			message.updates[i++] = s;
			ScenarioBox box = scenarioIdToBox.get(s.scenarioID);
			if (box != null) {
				box.setChanged(false);
			}
		}

		i = 0;
		for (String s : deletedScenarioIDs) {
			message.deletes[i++] = s;
			ScenarioBox box = scenarioIdToBox.get(s);
			if (box != null) {
				// A deleted box is taken out of whatever container currently holds it.
				box.getParent().remove(box);
			}
		}

		// The pending lists are cleared only once the message is sent, so a failed send keeps
		// them for the next commit.
		try {
			CommandCenter.sendControlMessage(message);
			changedScenarios.clear();
			deletedScenarioIDs.clear();
			saveButton.setEnabled(false);
			showInfo("SmartZone scenarios updated.");
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, "Trying to save SmartZone scenarios: ", ex);
			showError("Error saving the SmartZone scenarios. Please contact support: " + ex.getMessage());
		}
	}

	/**
	 * ControlCenterTab implementation
	 */
	@Override
	public void activeTab() {
	}

	@Override
	public void inactiveTab() {
	}

	/**
	 * Pressing the new scenario button will bring up an editor window for the user
	 * to create a scenario.
	 */
	private void createNewScenario() {
		// A null scenario opens the editor for a new scenario, and the result comes back through
		// handleNewScenario.
		new ScenarioEditorWindow(itsDataSources, null, this::handleNewScenario, this, jobsiteSources,
				solarnetLibrarianProtocol, cs);
	}

	/**
	 * When the new scenario editor window boils its result down to the scenario
	 * message, this method is given the result message. This method stores the
	 * message away, notes the change, and visually displays the new scenario.
	 * finally it enables the save button
	 */
	void handleNewScenario(MsgScenarioList.ScenarioMsg msg) {
		if (msg.scenarioID == null || msg.scenarioID.isEmpty()) {
			// Scenarios without an ID get "<username>:<current millis>". Two scenarios created by
			// one account in the same millisecond would get the same ID.
			msg.scenarioID = CommandCenter.getSolarNetAccount().username + ":" + Long.toString(System.currentTimeMillis());
		}

		scenarios.add(msg);
		ScenarioBox box = new ScenarioBox(this, msg);
		box.setChanged(true);
		scenarioBoxes.add(box);
		scenarioIdToBox.put(msg.scenarioID, box);

		// The box is shown immediately and marked changed, but it reaches SmartZone only on
		// commit.
		visibleScenarios.add(box);
		changedScenarios.add(msg);

		displayVisibleScenarios(box);
		saveButton.setEnabled(true);
		showInfo("Don't forget to commit to save your changes.");
	}

	/**
	 * Update a scenario with new information. I'm just removing the old scenario
	 * and performing a "new scenario" with this message.
	 */
	public void scenarioUpdated(MsgScenarioList.ScenarioMsg msg, ScenarioBox prevBox) {
		MsgScenarioList.ScenarioMsg prevMsg = prevBox.getPrevMsg();

		// The scenario is only rebuilt when its title, rules, active flag, precedence or jobsite
		// differ from the previous message.
		if (!msg.title.equals(prevMsg.title) || !Arrays.equals(msg.rules, prevMsg.rules) || msg.active != prevMsg.active
				|| msg.currentPrecedence != prevMsg.currentPrecedence || !Objects.equals(msg.jobsiteTitle, prevMsg.jobsiteTitle)) {
			// The scenario set is ordered by title ignoring case, then by ID, so this removes the
			// entry with prevMsg's title and ID.
			scenarios.remove(prevMsg);
			scenarioBoxes.remove(prevBox);
			scenarioIdToBox.remove(prevMsg.scenarioID);
			visibleScenarios.remove(prevBox);
			changedScenarios.remove(prevMsg);
			// The old ID is kept so the commit sends this as an update of the existing scenario
			// instead of a new one.
			msg.scenarioID = prevMsg.scenarioID;
			handleNewScenario(msg);
		}
	}

	/**
	 * Remove the given msg from everything.
	 */
	public void scenarioDeleted(ScenarioBox box, MsgScenarioList.ScenarioMsg msg) {
		deletedScenarioIDs.add(msg.scenarioID);
		changedScenarios.removeIf(s -> s.scenarioID.equals(msg.scenarioID));
		scenarios.remove(msg);
		scenarioBoxes.remove(box);
		scenarioIdToBox.remove(msg.scenarioID);
		visibleScenarios.remove(box);

		// A deletion only queues the ID. The server learns of it on commit.
		displayVisibleScenarios(null);
		saveButton.setEnabled(true);
	}

	/**
	 * Display all the visibleScenarioBoxes in their order at once.
	 */
	private void displayVisibleScenarios(ScenarioBox scrollTo) {
		listPanel.removeAll();
		// Sorting by the displayed name keeps the panel in title order after every add, edit or
		// delete.
		visibleScenarios.sort(scenarioBoxComparator);
		for (ScenarioBox c : visibleScenarios) {
			listPanel.add(c);
		}
		listPanel.revalidate();

		if (scrollTo != null) {
			// Deferred because the box's bounds are only valid after the layout requested by
			// revalidate has run.
			SwingUtilities.invokeLater(() -> {
				scrollTo.scrollRectToVisible(scrollTo.getBounds());
			});
		}

		listPanel.repaint();
	}

	/**
	 * This is called with scenario messages that come from SmartZone
	 */
	public void scenarios(MsgScenarioList msg) {
		final String currentOrg = CommandCenter.currentSolarNetOrganizationID;
		// The current organization is compared with one fixed organization ID. When it matches,
		// creating scenarios and toggling live status are disabled.
		if (currentOrg.equals("5c12d452e3274056f3ce16df")) {
			Log.info(LOG_ID, "Registered that the current organization is the base demo organization.");
			isBaseDemo = true;
		} else {
			isBaseDemo = false;
		}
		if (isBaseDemo) {
			newScenarioButton.setEnabled(false);

			newScenarioButton.setToolTipText(
					"The original SmartZone Demo cannot be modified. Please create a new SmartZone Demo from the Organization menu for an editable SmartZone Demo");

			liveStatusControl.setEnabled(false);
			liveStatusControl.setToolTipText("The SmartZone Demo active status cannot be changed.");
		} else {
			newScenarioButton.setEnabled(true);
			newScenarioButton.setToolTipText(null);

			liveStatusControl.setEnabled(true);
			liveStatusControl.setToolTipText(null);
		}

		// The local set is replaced wholesale by the server's list. The boxes are rebuilt later on
		// the Swing event thread.
		scenarios.clear();
		for (MsgScenarioList.ScenarioMsg s : msg.scenarios) {
			scenarios.add(s);
		}
		SwingUtilities.invokeLater(this::processScenarios);
	}

	/**
	 * This is called with execution messages that come from SmartZone.
	 */
	public void executionRecords(MsgExecutionRecord msg) {
		// Records whose scenario ID has no box are ignored.
		ScenarioBox box = scenarioIdToBox.get(msg.executionRecord.scenarioID);
		if (box != null) {
			box.updateGui(msg.executionRecord);
		}
	}

	/**
	 * Stores the ITS data sources.
	 */
	public void sources(MsgItsDataSources msg) {
		this.itsDataSources = msg;
	}

	/**
	 * Stores the jobsite list.
	 */
	public void jobsites(MsgJobsiteList msg) {
		this.jobsiteSources = msg;
	}

	/**
	 * Process the list of scenarios.
	 */
	private void processScenarios() {
		listPanel.removeAll();

		visibleScenarios.clear();
		scenarioBoxes.clear();
		for (MsgScenarioList.ScenarioMsg s : scenarios) {
			ScenarioBox scenarioBox = new ScenarioBox(this, s);
			scenarioBoxes.add(scenarioBox);
			// This map is not cleared on a rebuild, so entries are overwritten by ID and those for
			// IDs no longer listed remain.
			scenarioIdToBox.put(s.scenarioID, scenarioBox);
			visibleScenarios.add(scenarioBox);
		}

		displayVisibleScenarios(null);
	}

	public MsgItsDataSources getSources() {
		return itsDataSources;
	}

	public MsgExecutionRecord getStatuses() {
		return executionRecords;
	}

	public MsgJobsiteList getJobsites() {
		return jobsiteSources;
	}

	public void showInfo(String s) {
		SwingUtilities.invokeLater(new AlertPopup(s, JOptionPane.INFORMATION_MESSAGE));
	}

	public void showError(String s) {
		SwingUtilities.invokeLater(new AlertPopup(s, JOptionPane.ERROR_MESSAGE));
	}

	private static volatile boolean alertInProgress = false;
	private static final Object ALERT_LOCK = new Object();

	/**
	 * Dialog text shown later on the Swing event thread. Any type other than error or warning is
	 * titled "Info".
	 */
	static class AlertPopup implements Runnable {
		final String text;
		final int type;
		final String title;

		public AlertPopup(String text, int type) {
			this.text = text;
			this.type = type;

			switch (type) {
			case JOptionPane.ERROR_MESSAGE:
				title = "Error";
				break;
			case JOptionPane.WARNING_MESSAGE:
				title = "Warning";
				break;
			default:
				title = "Info";
				break;
			}
		}

		@Override
		public void run() {

			boolean ours = false;

			// The check and the set happen under one lock so that only one popup run claims the
			// flag and shows a dialog. A run that finds the flag already set shows nothing, so its
			// message is dropped rather than queued.
			synchronized (ALERT_LOCK) {
				if (!alertInProgress) {
					ours = true;
					alertInProgress = true;
				}
			}

			if (ours) {
				// Texts longer than 60 characters go into a word-wrapping, read-only text area in
				// a 400x100 scroll pane, so a long server error message cannot stretch the dialog.
				if (text.length() > 60) {
					JTextArea a = new JTextArea(text);
					a.setEditable(false);
					a.setLineWrap(true);
					a.setWrapStyleWord(true);
					JScrollPane s = new JScrollPane(a);
					s.setPreferredSize(new Dimension(400, 100));

					JOptionPane.showMessageDialog(CommandCenter.frame, s, TR.get(title), type);
				} else {
					JOptionPane.showMessageDialog(CommandCenter.frame, text, TR.get(title), type);
				}
			}

			synchronized (ALERT_LOCK) {
				alertInProgress = false;
			}
		}

	}

}
