/*
 * Shows the current organization's jobsites as a Swing page where the user can create, edit and
 * delete jobsites and move assets between them. All changes are staged locally until the user
 * commits or discards them. setJobsiteStructure loads a root node into the name-ordered jobsites
 * set, processJobsites builds one box per jobsite, and displayVisibleJobsites filters those boxes
 * into the list. Edits from the boxes arrive through jobsiteUpdated and jobsiteDeleted, which fill
 * the changed and deleted jobsite lists and the added and deleted asset lists, and enable Commit
 * and Discard. Commit runs on the I/O thread pool: it sends organization and unit messages, waits
 * on a WaitLock for every registered response handler, deletes jobsites only if nothing failed,
 * then reports and reloads the organization.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Implements ControlCenterTab; hasUncommittedChanges reports pending edits by reading the enabled
 * state of the Commit button.
 */
@SuppressWarnings({"rawtypes", "serial" })
public class JobsiteManagementPage extends JPanel implements ControlCenterTab
{
	private static final long serialVersionUID = 1L;
	private final static String LOG_ID = "JobsiteManagementPage";

	// Joins the current organization's name and the typed name of a new jobsite, so typing "North"
	// under "Main" gives "Main-North".
	private final String MASTER_SUB_NAME_SEPARATOR = "-";

	JPanel listPanel;
	JScrollPane listScrollPane;

	// Orders jobsites by name ignoring case; two jobsites whose names differ only in case compare
	// as equal, and the TreeSet keeps only the first one added.
	private final Comparator<JobsiteNode> jobsiteComparator = (a, b) -> a.name.compareToIgnoreCase(b.name);
	// Jobsites get put into a TreeSet for ordering.
	// When displayed they get put into the list
	private final TreeSet<JobsiteNode> jobsites = new TreeSet<JobsiteNode>(jobsiteComparator);

	private SmartzoneGuiConstants.JButtonNormal newJobsiteButton;
	private SmartzoneGuiConstants.JButtonPositiveAction saveButton;
	private SmartzoneGuiConstants.JButtonPositiveAction discardButton;
	private SmartzoneGuiConstants.JButtonPositiveAction backToMasterOrgButton;

	// Set in setJobsiteStructure when the loaded root is itself a sub-organization; createTopBar
	// reads it to disable New Jobsite.
	public boolean currentOrganizationIsJobsite;
	// Copied from the root node's canReturnToParent and only read when the top bar is built, so a
	// Leave Jobsite button exists only after setJobsiteStructure has rebuilt the bar.
	private boolean userCanReturnToMaster;
	private AbstractButton showAllButton;
	private AbstractButton showEnabledButton;

	private Box topBarPanel;

	// These may contain new jobsites which have not yet been committed to SolarNet.
	private final ArrayList<JobsiteNode> changedJobsites = new ArrayList<JobsiteNode>(); // may contain added jobsites
	// Nodes removed from the view; at commit they are renamed, disabled and sent as updates, but
	// only when every earlier request in the same commit succeeded.
	private final ArrayList<JobsiteNode> deletedJobsites = new ArrayList<JobsiteNode>();

	// One box per node in jobsites, rebuilt by processJobsites and extended by handleNewJobsite.
	private final ArrayList<JobsiteManagementBox> jobsiteBoxes = new ArrayList<JobsiteManagementBox>();

	// Boxes that may be shown; displayVisibleJobsites still hides disabled ones unless
	// viewAllJobsites is true.
	private final ArrayList<JobsiteManagementBox> visibleJobsites = new ArrayList<JobsiteManagementBox>();

	// Filled only by handleNewJobsite and keyed by node id, which is null for a jobsite not yet
	// created on the server.
	public final HashMap<String, JobsiteManagementBox> jobsiteIdToBox = new HashMap<String, JobsiteManagementBox>();

	public final HashMap<String, UnitData> assetsAsUnitData = new HashMap<String, UnitData>();

	// Pending asset additions and removals.
	public ArrayList<JobsiteAssetListItem> addedAssets = new ArrayList<JobsiteAssetListItem>();
	// Page-wide pending asset moves, merged from each edited node in handleNewJobsite, sent by
	// handleJobsiteAssets at commit, and cleared after commit or discard.
	public ArrayList<JobsiteAssetListItem> deletedAssets = new ArrayList<JobsiteAssetListItem>();

	// Toggled by the All and Enabled buttons; false shows only enabled jobsites.
	private boolean viewAllJobsites = false;

	private MsgUserAccount currentAccount;

	// Root of the loaded structure: its asset lists are the pool returned by the getSource
	// methods, its org supplies default flags for new jobsites, and its parent is the target of
	// Leave Jobsite.
	JobsiteNode rootNode;

	//Used to collect the status of update methods
	private WaitLock collectAllResponsesLock = null;
	// True while a batch of requests is still being sent, so early responses do not finish the lock
	private volatile boolean sendingRequests = false;
	// Outstanding response handlers, used as a concurrent identity set; each handler removes
	// itself on reply, so the size left after waiting is the number of requests that got no
	// status.
	private final Map<AugmentedRunnable<MsgResponse>, AugmentedRunnable<MsgResponse>> responseHandlers = new ConcurrentHashMap<AugmentedRunnable<MsgResponse>, AugmentedRunnable<MsgResponse>>();
	//only errors will be added to this queue
	Queue<String> responseInfoMessages = new ConcurrentLinkedQueue<String>();

	// Created lazily by showSpinner and dropped by hideSpinner, so each spinner starts from a new
	// panel.
	private JPanel messagePanel;

	public JobsiteManagementPage()
	{
		// Read before createGUI because createTopBar uses the account to decide whether New
		// Jobsite may be enabled.
		currentAccount = CommandCenter.getSolarNetAccount();
		createGUI();
	}

	// Puts the top bar in the north slot and the scrolling jobsite list in the center, the default
	// BorderLayout slot.
	private void createGUI()
	{
		this.setLayout(new BorderLayout());

		createTopBar();
		this.add(topBarPanel, BorderLayout.NORTH);

		// The jobsite list goes in a scroll pane
		listPanel = new JPanel();
		// Stacks jobsite boxes vertically, one under another.
		listPanel.setLayout(new BoxLayout(listPanel,BoxLayout.PAGE_AXIS));
		listPanel.setOpaque(true);

		listScrollPane = new JScrollPane(listPanel);
		listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		this.add(listScrollPane);
	}

	// Builds the button row; it runs at construction, when both organization flags are still
	// false, and again in setJobsiteStructure so the buttons match the loaded structure.
	private JComponent createTopBar() {
		Box panel = Box.createHorizontalBox();

		// With no account the user is treated as unable to create jobsites.
		boolean canAdd = currentAccount != null ? currentAccount.canCreateAccounts : false;
		newJobsiteButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("New Jobsite"),
																   SmartzoneGuiConstants.buttonMedium);
		{

			newJobsiteButton.addActionListener(a -> {
				createNewJobsite();
			});
			// New Jobsite needs account permission and a current organization that is not itself a
			// jobsite; the tooltip wording then names which case applies.
			newJobsiteButton.setEnabled(canAdd && !currentOrganizationIsJobsite);
			if(!newJobsiteButton.isEnabled()) {
				newJobsiteButton.setToolTipText("The user does not have the necessary organization-permissions to create a jobsite" + (currentOrganizationIsJobsite?" at this level.":"."));
			}
			panel.add(newJobsiteButton);
			panel.add(Box.createHorizontalStrut(32));
		}

		saveButton = new SmartzoneGuiConstants.JButtonPositiveAction(TR.get("Commit"),
																	  SmartzoneGuiConstants.buttonMedium);

		saveButton.addActionListener(a -> saveJobsites());
		// Commit and Discard start disabled; staging methods enable them, and commit or discard
		// disables them again.
		saveButton.setEnabled(false);
		panel.add(saveButton);
		panel.add(Box.createHorizontalStrut(32));

		discardButton = new SmartzoneGuiConstants.JButtonPositiveAction(TR.get("Discard Changes"),
																		 SmartzoneGuiConstants.buttonMedium);
		discardButton.addActionListener(a->discardJobsitesCharges());
		discardButton.setEnabled(false);
		panel.add(discardButton);

		// Leave Jobsite switches to the root's parent organization, so it is only built when
		// setJobsiteStructure allowed a return.
		if(userCanReturnToMaster) {
			backToMasterOrgButton = new SmartzoneGuiConstants.JButtonPositiveAction(TR.get("Leave Jobsite"),
																					 SmartzoneGuiConstants.buttonMedium);
			backToMasterOrgButton.setToolTipText("Switch back to the organization this jobsite is associated to");
			backToMasterOrgButton.addActionListener(a -> {
				CommandCenter.getCommandCenter().switchOrganization(rootNode.parent.id, rootNode.parent.name);
			});
			backToMasterOrgButton.setEnabled(userCanReturnToMaster);
			panel.add(backToMasterOrgButton);

		}

		panel.add(Box.createHorizontalGlue());

		// The group keeps All and Enabled exclusive; Enabled starts selected to match
		// viewAllJobsites being false.
		ButtonGroup view = new ButtonGroup();

		showAllButton = new JToggleButton(TR.get("All"));
		showAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev)
			{
				viewAllJobsites = true;
				displayVisibleJobsites(null);
			}
		});

		panel.add(showAllButton);
		view.add(showAllButton);

		showEnabledButton = new JToggleButton(TR.get("Enabled"));
		showEnabledButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ev)
			{
				viewAllJobsites = false;
				displayVisibleJobsites(null);
			}
		});
		showEnabledButton.setSelected(true);
		panel.add(showEnabledButton);
		view.add(showEnabledButton);

		topBarPanel = panel;

		return panel;
	}

	// Asks for a jobsite name and creates it on the server straight away instead of staging it.
	// While Commit is enabled an alert is shown and inputValue stays null, so the loop ends and
	// nothing is created. A blank entry such as "   " alerts and asks again, and Cancel returns
	// null and ends the loop.
	private void createNewJobsite()
	{
		String inputValue = null;
		do {
			if (!saveButton.isEnabled()) {
				inputValue = JOptionPane.showInputDialog(null,
														 "Enter the name of the new Jobsite:                                          ",
														 "New Jobsite", JOptionPane.QUESTION_MESSAGE);
			} else {
				CommandCenter.alert("A new Jobsite cannot be created if there are any \npending changes that need to be commited.\nEither commit the chances using the \"Commit\" button, or discard them using the \"Discard Changes\" button.");
			}

			if(inputValue != null && "".equals(inputValue.trim())) {
				//invalid input
				CommandCenter.alert("The value entered was not valid. Please try again.");
			}
		} while (inputValue != null && "".equals(inputValue.trim()));

		if (inputValue != null) {
			showSpinner("Creating New Jobsite");

			JobsiteNode newJs = new JobsiteNode();
			// A null id makes the message a creation request rather than an update.
			newJs.id = null;
			newJs.name = CommandCenter.currentSolarNetOrganizationName + MASTER_SUB_NAME_SEPARATOR + inputValue;
			newJs.enabled = true;

			List<JobsiteNode> newJobsites = new ArrayList<JobsiteNode>();
			newJobsites.add(newJs);

			// The request is sent and awaited on the I/O pool so the event thread is not blocked
			// while the lock waits.
			CommandCenter.ioThreadPool.submit(()->{
				collectAllResponsesLock = new WaitLock();
				responseHandlers.clear();
				responseInfoMessages.clear();

				updateOrganizations(newJobsites); // created under the current organization

				// Waits only if some handler is still outstanding; finish is then called so the
				// lock is released even after a timed-out wait.
				if(responseHandlers.size() > 0)
					collectAllResponsesLock.waitUntilFinished(10000);

				collectAllResponsesLock.finish();
				collectAllResponsesLock = null;

				SwingUtilities.invokeLater(() -> {

					hideSpinner();

					String message = "SmartZone jobsite created.";
					// Any failure reason or unanswered handler turns the message into an error;
					// for example, one request with no reply leaves one handler and adds the "did
					// not return a status" line.
					if(responseInfoMessages.size() > 0 || responseHandlers.size() > 0) {
						//some responses didn't succeed
						message = "Error creating jobsite...";
						String m;
						while((m = responseInfoMessages.poll()) != null){
							message += "\n\n\u2022 " + m;
						}
						if(responseHandlers.size() > 0)
							message += "\n\n\u2022 some operations did not return a status";
					}
					// In case these weren't reset by responses
					responseHandlers.clear();
					responseInfoMessages.clear();

					showInfo(message);
					// Reloading the organization is what brings the newly created jobsite into the
					// list.
					CommandCenter.getCommandCenter().switchOrganization(CommandCenter.currentSolarNetOrganizationID, CommandCenter.currentSolarNetOrganizationName);
				});
			});
		}

	}

	/**
	 * Replaces the previous jobsite entry with the updated node, if its assets,
	 * name or display log configuration changed.
	 * @param node
	 * @param prevBox
	 * @param prevNode
	 */
	public void jobsiteUpdated(JobsiteNode node, JobsiteManagementBox prevBox, JobsiteNode prevNode) {
		// Nothing is staged when the assets, the name and the display-log setting are all
		// unchanged. Otherwise the old node and box are removed from every collection, and the
		// edited node is re-added as a changed jobsite.
		if(	node.sensors.equals(prevNode.sensors) &&
				node.messageBoards.equals(prevNode.messageBoards) &&
				node.arrowBoards.equals(prevNode.arrowBoards) &&
				node.rsts.equals(prevNode.rsts) &&
				node.cameras.equals(prevNode.cameras) &&
				node.name.equals(prevNode.name) &&
				Utilities.safeEquals(node.displayLogAutoDownloadConfiguration, prevNode.displayLogAutoDownloadConfiguration))
		{
			//no changes, no need to create a new box for this
			Log.info(LOG_ID, "The assets and the name are equivalent. No changes to be made.");

		} else {
			jobsites.remove(prevNode);
			jobsiteBoxes.remove(prevBox);
			jobsiteIdToBox.remove(prevNode.id);
			visibleJobsites.remove(prevBox);
			changedJobsites.remove(prevNode);

			// Carries over identity and enabled state, so the commit updates the same
			// organization; a null id stays null and leads to creation.
			node.id = prevNode.id; // may be null for a new jobsite
			node.enabled = prevNode.enabled;

			handleNewJobsite(node);
		}
	}

	/**
	 * Marks a jobsite for deletion.
	 *
	 * - remove jobsite from list displayed on page
	 * - add all assets to deleted assets list
	 * - remove from the jobsite lists
	 *
	 * @param node
	 */
	public void jobsiteDeleted(JobsiteManagementBox box, JobsiteNode node) {
		// Removes the box at once; the node itself is kept for the commit.
		listPanel.remove(box);
		listPanel.revalidate();
		listPanel.repaint();

		JScrollBar sbr = listScrollPane.getVerticalScrollBar();
		// Jumps the list to the bottom after the removal.
		sbr.setValue(sbr.getMaximum());

		// All of the node's assets, including its pending additions and removals, go to the page's
		// deleted list so the commit returns them to the current organization.
		deletedAssets.addAll(node.sensors);
		deletedAssets.addAll(node.messageBoards);
		deletedAssets.addAll(node.arrowBoards);
		deletedAssets.addAll(node.rsts);
		deletedAssets.addAll(node.cameras);
		deletedAssets.addAll(node.addedAssets);
		deletedAssets.addAll(node.deletedAssets);

		jobsites.remove(node);
		jobsiteBoxes.remove(box);
		jobsiteIdToBox.remove(node.id);
		visibleJobsites.remove(box);

		// Kept here until commit, when finalizeJobsiteDeleted prepares it; Discard puts it back
		// into jobsites.
		deletedJobsites.add(node);

		saveButton.setEnabled(true);
		discardButton.setEnabled(true);
	}

	/**
	 * Renames and disables a deleted jobsite and clears its assets, before it is sent to SolarNet.
	 *
	 * @param node
	 */
	private void finalizeJobsiteDeleted(JobsiteNode node) {
		// Called only from saveJobsites, once all earlier requests succeeded. The name gets a
		// suffix with the pattern dd-MMM-yy, so "Main-North" becomes "Main-North - deleted
		// [dd-MMM-yy]" with today's date filled in. The node is also disabled and emptied of all
		// assets.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd-MMM-yy");
		LocalDateTime now = LocalDateTime.now();

		node.name = node.name + " - deleted [" + dtf.format(now) + "]";
		node.enabled = false;

		node.sensors.clear();
		node.messageBoards.clear();
		node.arrowBoards.clear();
		node.rsts.clear();
		node.cameras.clear();

		node.addedAssets.clear();
		node.deletedAssets.clear();
	}

	// Stages a node as changed: it adds the node and a box marked as changed, reconciles the
	// node's asset moves with the page's pending lists, updates the available pool and shows the
	// box.
	void handleNewJobsite(JobsiteNode node) {
		jobsites.add(node);

		// Now prepare to display on screen.
		JobsiteManagementBox box = new JobsiteManagementBox(this, node);
		box.setChanged(true);

		jobsiteBoxes.add(box);
		jobsiteIdToBox.put(node.id, box);

		visibleJobsites.add(box);
		changedJobsites.add(node);

		// Assign the node's added and removed assets to this jobsite.
		for(JobsiteAssetListItem li : node.addedAssets) {
			if(li.unitData != null) {
				// A unit with no organization yet takes this node's id, which is still null for a
				// new jobsite.
				if(li.unitData.solarnetOrganization == null) {
					li.unitData.solarnetOrganization = node.id;
				}
			}

			// handleJobsiteAssets groups sensor reassignments by this id.
			li.jobsiteOrganizationId = node.id;

			// Adding an asset that was pending deletion cancels that deletion (matched by equals);
			// the next loop does the reverse for removals.
			if(deletedAssets != null && deletedAssets.size() > 0) {
				if(deletedAssets.contains(li)) {
					deletedAssets.remove(li);
				}
			}
		}

		for(JobsiteAssetListItem li : node.deletedAssets) {
			li.jobsiteOrganizationId = node.id;

			if(addedAssets != null && addedAssets.size() > 0) {
				if(addedAssets.contains(li)) {
					addedAssets.remove(li);
				}
			}
		}
		// Appended only after reconciliation, so cancelled moves are not sent twice in opposite
		// directions.
		addedAssets.addAll(node.addedAssets);
		deletedAssets.addAll(node.deletedAssets);

		updateCurrentAvailableSources(node);

		// Redisplays the list and scrolls to the new box.
		displayVisibleJobsites(box);

		saveButton.setEnabled(true);
		discardButton.setEnabled(true);
		showInfo("Don't forget to commit to save your changes.");
	}

	// Keeps the root's pool of available assets in step with this node: added assets leave the
	// pool (add is false, so they are only removed) and deleted assets return to it. The pool list
	// is chosen from unitData.assetType, with mbType "radartrailer" going to rsts; items without
	// unitData but with an ITS sensor use the sensors pool, and other asset types are skipped.
	private void updateCurrentAvailableSources(JobsiteNode node) {
		if(node.addedAssets != null && node.addedAssets.size() > 0 ) {
			for(JobsiteAssetListItem item : node.addedAssets) {
				if(item.unitData != null) {
					switch(item.unitData.assetType) {
					case 0 : // message board or radar trailer
						if(!"".equals(item.unitData.mbType) && "radartrailer".equals(item.unitData.mbType)) {
							updateCurrentAvailableSourcesByType(false, rootNode.rsts, item);
						} else {
							updateCurrentAvailableSourcesByType(false, rootNode.messageBoards, item);
						}
						break;
					case 2 : // arrow board
						updateCurrentAvailableSourcesByType(false, rootNode.arrowBoards, item);
						break;
					case 4 : // camera
						updateCurrentAvailableSourcesByType(false, rootNode.cameras, item);
						break;
					}
				} else {
					if(item.itsSensor != null) {
						updateCurrentAvailableSourcesByType(false, rootNode.sensors, item);
					}
				}
			}
		}

		if(node.deletedAssets != null && node.deletedAssets.size() > 0) {
			for(JobsiteAssetListItem item : node.deletedAssets) {
				if(item.unitData != null) {
					switch(item.unitData.assetType) {
					case 0 : // message board or radar trailer
						if(!"".equals(item.unitData.mbType) && "radartrailer".equals(item.unitData.mbType)) {
							updateCurrentAvailableSourcesByType(true, rootNode.rsts, item);
						} else {
							updateCurrentAvailableSourcesByType(true, rootNode.messageBoards, item);
						}
						break;
					case 2 : // arrow board
						updateCurrentAvailableSourcesByType(true, rootNode.arrowBoards, item);
						break;
					case 4 : // camera
						updateCurrentAvailableSourcesByType(true, rootNode.cameras, item);
						break;
					}
				} else {
					if(item.itsSensor != null) {
						updateCurrentAvailableSourcesByType(true, rootNode.sensors, item);
					}
				}
			}
		}

	}

	// Matches by name only and removes the last matching entry, then appends item if add is true;
	// e.g. [A, B] with an item named B and add true gives [A, item].
	private void updateCurrentAvailableSourcesByType(boolean add, List<JobsiteAssetListItem> sourcesList,	JobsiteAssetListItem item) {
		JobsiteAssetListItem itemToDelete = null;
		for(JobsiteAssetListItem sItem : sourcesList) {
			if(sItem.name.equals(item.name)) {
				itemToDelete = sItem;
			}
		}
		if(itemToDelete != null) {
			sourcesList.remove(itemToDelete);
		}
		if(add) {
			sourcesList.add(item);
		}
	}

	// Rebuilds the list panel from visibleJobsites, keeping only enabled boxes unless All is
	// selected.
	private void displayVisibleJobsites(JobsiteManagementBox scrollTo) {
		synchronized(listPanel) {
			listPanel.removeAll();
			synchronized(visibleJobsites) {
				for(JobsiteManagementBox c : visibleJobsites) {
					if(viewAllJobsites || c.enabled) {
						listPanel.add(c);
					}
				}
			}
			listPanel.revalidate();
			if(scrollTo != null) {
				// Scrolling is queued for a later event so it runs after the revalidation has
				// given the box its bounds.
				SwingUtilities.invokeLater(() -> {
					scrollTo.scrollRectToVisible(scrollTo.getBounds());
				});
			}
		}
	}

	// Commits everything staged: organization updates first, then asset moves, then deletions in a
	// second round that depends on the first round having no errors.
	private void saveJobsites() {
		showSpinner("Saving Changes");

		CommandCenter.ioThreadPool.submit(()->{
			collectAllResponsesLock = new WaitLock();
			responseHandlers.clear();
			responseInfoMessages.clear();

			// While true, a handler that empties responseHandlers does not finish the lock, so a
			// fast reply cannot end the wait before later requests are registered.
			sendingRequests = true;
			if(changedJobsites != null && changedJobsites.size() > 0) {
				updateOrganizations(changedJobsites);
			}

			// Unit and sensor reassignments are sent after the organization updates.
			handleJobsiteAssets();
			sendingRequests = false;

			int missingResponses = 0;
			// Wait for outstanding responses
			if(responseHandlers.size() > 0)
				collectAllResponsesLock.waitUntilFinished(10000);

			collectAllResponsesLock.finish();
			collectAllResponsesLock = null;

			// Handlers still registered after the wait are counted as missing responses.
			missingResponses+=responseHandlers.size();
			responseHandlers.clear();

			String additionalWarningMessage = null;
			// A failure reason or a missing response in the first round blocks all deletions and
			// adds a warning instead.
			if(deletedJobsites != null && deletedJobsites.size() > 0) {
				// Jobsites are only deleted if everything before succeeded
				if(responseInfoMessages.size() > 0 || missingResponses > 0) {
					additionalWarningMessage = "jobsites will not be deleted since errors were encountered";
				} else {
					// Second round with a fresh lock, awaited the same way as the first.
					collectAllResponsesLock = new WaitLock();
					sendingRequests = true;

					for(JobsiteNode deletedOrg : deletedJobsites) {
						finalizeJobsiteDeleted(deletedOrg);
					}
					updateOrganizations(deletedJobsites);
					sendingRequests = false;

					if(responseHandlers.size() > 0) {
						collectAllResponsesLock.waitUntilFinished(10000);
					}

					collectAllResponsesLock.finish();
					collectAllResponsesLock = null;

					missingResponses+=responseHandlers.size();
					responseHandlers.clear();
				}
			}

			// Pending lists are cleared whether or not errors occurred; the reload below shows the
			// server's state.
			addedAssets.clear();
			deletedAssets.clear();
			changedJobsites.clear();
			deletedJobsites.clear();

			// Effectively final copies so the lambda for the event thread can read them.
			String additionalWarningMessageFinal = additionalWarningMessage;
			int missingResponsesFinal = missingResponses;
			SwingUtilities.invokeLater(() -> {
				saveButton.setEnabled(false);
				discardButton.setEnabled(false);

				hideSpinner();

				String message = "SmartZone jobsites updated.";
				if(responseInfoMessages.size() > 0 || missingResponsesFinal > 0) {
					//some responses didn't succeed
					message = "SmartZone jobsites updated with some errors...";
					String m;
					while((m = responseInfoMessages.poll()) != null){
						message += "\n\n\u2022 " + m;
					}
					if(missingResponsesFinal > 0)
						message += "\n\n\u2022 some operations did not return a status";

					if(additionalWarningMessageFinal != null)
						message += "\n\n\u2022 " + additionalWarningMessageFinal;
				}

				responseInfoMessages.clear(); // just in case

				showInfo(message);

				CommandCenter.getCommandCenter().switchOrganization(CommandCenter.currentSolarNetOrganizationID, CommandCenter.currentSolarNetOrganizationName);
			});
		});
	}

	/**
	 * Hides the jobsite list and top bar, and shows a spinner icon with a message instead.
	 */
	private void showSpinner(String message) {
		// The panel copies the list panel's sizes so it takes up similar space while the list and
		// top bar are hidden.
		if(messagePanel == null) {
			messagePanel = new JPanel();
			messagePanel.setBorder(new EmptyBorder(10,10,10,10));
			messagePanel.setForeground(Color.black);
			messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.PAGE_AXIS));
			this.add(messagePanel);
		}

		SwingUtilities.invokeLater(() -> {
			Dimension min = listPanel.getMinimumSize();
			Dimension pref = listPanel.getPreferredSize();
			Dimension max = listPanel.getMaximumSize();
			messagePanel.setMinimumSize(min);
			messagePanel.setMaximumSize(max);
			messagePanel.setPreferredSize(pref);

			messagePanel.removeAll();
			JLabel spinner = new JLabel(EasyIcon.getIcon("images/loading-spinner.gif"));
			spinner.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			messagePanel.add(spinner);

			JLabel label = new JLabel(message);
			label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			messagePanel.add(label);

			listScrollPane.setVisible(false);
			topBarPanel.setVisible(false);
			messagePanel.setVisible(true);

			this.revalidate();
			this.repaint();
		});
	}

	private void addSpinnerMessage(String message) {
		SwingUtilities.invokeLater(() -> {
			JLabel label = new JLabel(message);
			label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			messagePanel.add(label);
		});
	}

	// Restores the top bar and the list, then drops the panel so the next showSpinner builds a new
	// one.
	private void hideSpinner() {
		SwingUtilities.invokeLater(() -> {
			messagePanel.setVisible(false);

			topBarPanel.setVisible(true);
			listScrollPane.setVisible(true);

			this.remove(messagePanel);
			messagePanel.removeAll();

			messagePanel = null;
		});
	}

	/**
	 * Removes any jobsites and assets that have been changed and not saved.
	 * Restores previous state.
	 */
	private void discardJobsitesCharges() {
		// discard all changes made to jobsites
		if(deletedJobsites.size() > 0) {
			// Puts deleted nodes back into jobsites, clears every pending list, and reloads the
			// organization so local edits are replaced by the server's state.
			synchronized(jobsites) {
				jobsites.addAll(deletedJobsites);
			}
		}

		addedAssets.clear();
		deletedAssets.clear();
		changedJobsites.clear();
		deletedJobsites.clear();

		CommandCenter.getCommandCenter().switchOrganization(CommandCenter.currentSolarNetOrganizationID, CommandCenter.currentSolarNetOrganizationName);

		saveButton.setEnabled(false);
		discardButton.setEnabled(false);

		showInfo("Jobsite changes discarded.");
	}

	/**
	 * Sends a create/update request to SolarNet for each of the given jobsites.
	 */
	public void updateOrganizations(List<JobsiteNode> changed)
	{
		// Sends one create-or-update message per node, reusing the same message object and
		// refilling all its fields before each send. The master organization is always the current
		// one. A node without its own org, such as a new jobsite, takes the enterprise, NTCIP and
		// plan flags from the root. Each send registers a response handler, and an exception logs
		// the error and stops the remaining sends.
		try {

			MsgCreateOrganization msg = new MsgCreateOrganization();
			for (JobsiteNode n : changed){
				msg.id = n.id;
				msg.name = n.name;
				msg.enabled = n.enabled;
				msg.masterOrganizationId = CommandCenter.currentSolarNetOrganizationID;

				if (n.org != null)
				{
					msg.enterprise = n.org.enterprise;
					msg.ntcip = n.org.ntcip;
					msg.smartzoneEnabled = n.org.smartzone;
					msg.smartzonePlan = n.org.smartzonePlan;
				}
				else
				{
					msg.enterprise = rootNode.org.enterprise;
					msg.ntcip = rootNode.org.ntcip;
					msg.smartzoneEnabled = rootNode.org.smartzone;
					msg.smartzonePlan = rootNode.org.smartzonePlan;
				}

				msg.displayLogAutoDownloadConfiguration = n.displayLogAutoDownloadConfiguration;

				CommandCenter.sendControlMessage(msg, addGenericResponseHandler());
			}
		}
		catch(Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}

	// Registered before sending so even an immediate reply finds it. On reply it records any
	// failure reason, removes itself, and finishes the lock once no batch is being sent and no
	// handlers remain.
	private AugmentedRunnable<MsgResponse> addGenericResponseHandler() {
		AugmentedRunnable<MsgResponse> handler = new AugmentedRunnable<MsgResponse>() {
			@Override
			public void run(MsgResponse r) {
				if(!r.success) {
					responseInfoMessages.add(r.reason);
				}
				responseHandlers.remove(this);
				if(!sendingRequests && responseHandlers.size() < 1)
					collectAllResponsesLock.finish();
			}
		};
		responseHandlers.put(handler, handler);
		return handler;
	}

	// Deleted units are moved back to the current organization, and added units keep the
	// organization set in handleNewJobsite; each unit message is awaited through a response
	// handler.
	private void handleJobsiteAssets() {
		// Assets removed from jobsites go back to the current organization
		for(JobsiteAssetListItem asset : deletedAssets) {
			if(asset.unitData != null) {
				asset.unitData.solarnetOrganization = CommandCenter.currentSolarNetOrganizationID;
				CommandCenter.sendControlMessage(new MsgCreateUnit(null, asset.unitData), addGenericResponseHandler());
			}
		}

		for(JobsiteAssetListItem asset : addedAssets) {
			if(asset.unitData != null) {
				CommandCenter.sendControlMessage(new MsgCreateUnit(null, asset.unitData), addGenericResponseHandler());
			}
		}

		// Added sensors, grouped by the jobsite they are assigned to
		Map<String, List<String>> sensorReassignmentsByOrgId = new HashMap<String, List<String>>();

		// Groups added sensor ids by their target jobsite, e.g. s1 and s2 to J1 and s3 to J2 give
		// two messages. These messages have no response handler, so they are not counted among
		// awaited responses, and a send failure is only logged.
		for(JobsiteAssetListItem asset : addedAssets) {
			String sensorIdPrefix = null;
			String targetOrg = null;
			if(asset.itsSensor != null) {
				sensorIdPrefix = asset.itsSensor.id;
				targetOrg = asset.jobsiteOrganizationId;
			}
			if(sensorIdPrefix != null) {
				List<String> sensorList = sensorReassignmentsByOrgId.get(targetOrg);
				if(sensorList == null) {
					sensorList = new ArrayList<String>();
					sensorReassignmentsByOrgId.put(targetOrg, sensorList);
				}
				sensorList.add(sensorIdPrefix);
			}
		}
		for(Map.Entry<String,List<String>> e : sensorReassignmentsByOrgId.entrySet()) {
			MsgItsDataSources sensorReq = new MsgItsDataSources();
			sensorReq.orgID = e.getKey();
			sensorReq.sensorReassignList = e.getValue().toArray(new String[0]);
			try {
				CommandCenter.sendControlMessage(sensorReq);
			} catch (IOException ex) {
				Log.error(LOG_ID, "Trying to send request: ", ex);
			}
		}

		// Removed sensors go back to the current organization
		List<String> sensorReassignments = new ArrayList<String>(); 
		// Sensors removed from jobsites are sent back to the current organization in a single
		// message.
		for(JobsiteAssetListItem asset : deletedAssets) {
			if(asset.itsSensor != null) {
				sensorReassignments.add(asset.itsSensor.id);
			}
		}
		if(sensorReassignments.size() > 0) {
			MsgItsDataSources sensorReq = new MsgItsDataSources();
			sensorReq.orgID = CommandCenter.currentSolarNetOrganizationID;
			sensorReq.sensorReassignList = sensorReassignments.toArray(new String[0]);
			try {
				CommandCenter.sendControlMessage(sensorReq);
			} catch (IOException ex) {
				Log.error(LOG_ID, "Trying to send request: ", ex);
			}
		}

	}

	// Empties the set and rebuilds the display, leaving an empty list.
	public void clearJobsites() {
		synchronized(jobsites) {
			jobsites.clear();
		}

		processJobsites();

	}

	/**
	 * This takes the jobsite structure and rebuilds the jobsites from it.
	 *
	 * @param jobsiteStructureRootNode
	 */
	public void setJobsiteStructure(JobsiteNode jobsiteStructureRootNode) {

		// A sub-organization root is shown as the only jobsite; otherwise its children are listed.
		synchronized(jobsites) {
			jobsites.clear();
		
			rootNode = jobsiteStructureRootNode;

			if (rootNode.isSubOrg)
			{
				jobsites.add(rootNode);
				currentOrganizationIsJobsite = true;
				userCanReturnToMaster = rootNode.canReturnToParent;
			}
			else
			{
				jobsites.addAll(rootNode.children);
				currentOrganizationIsJobsite = false;
				userCanReturnToMaster = false;
			}
		}

		// The top bar is rebuilt on the event thread so the New Jobsite and Leave Jobsite buttons
		// reflect the flags set above.
		SwingUtilities.invokeLater(() -> {
			processJobsites();
			
			if(topBarPanel != null)
				this.remove(topBarPanel);
			createTopBar();
			this.add(topBarPanel, BorderLayout.NORTH);
			this.revalidate();
			this.repaint();
		});

	}

	// Clears the panel and box lists, then creates one box per jobsite in name order and displays
	// them; jobsiteIdToBox is not filled here.
	private void processJobsites() {

		synchronized(listPanel)
		{
			listPanel.removeAll();
		}
		synchronized(visibleJobsites)
		{
			visibleJobsites.clear();
		}
		synchronized(jobsiteBoxes)
		{
			jobsiteBoxes.clear();
		}


		synchronized(jobsites) {
			// Create a box for every jobsite.
			for(JobsiteNode j : jobsites) {
				JobsiteManagementBox scenarioBox = new JobsiteManagementBox(this, j);
				synchronized(jobsiteBoxes)
				{
					jobsiteBoxes.add(scenarioBox);
				}
				synchronized(visibleJobsites)
				{
					visibleJobsites.add(scenarioBox);
				}
			}
		}

		displayVisibleJobsites(null);
	}
	
	// Returns arrays copied from the root's pool of assets still free to assign, which
	// updateCurrentAvailableSources keeps current.
	public JobsiteAssetListItem[] getSourceSensors() {
		return rootNode.sensors.toArray(new JobsiteAssetListItem[rootNode.sensors.size()]);
	}
	
	public JobsiteAssetListItem[] getSourceMbs() {
		return rootNode.messageBoards.toArray(new JobsiteAssetListItem[rootNode.messageBoards.size()]);
	}
	public JobsiteAssetListItem[] getSourceAbs() {
		return rootNode.arrowBoards.toArray(new JobsiteAssetListItem[rootNode.arrowBoards.size()]);
	}
	public JobsiteAssetListItem[] getSourceRsts() {
		return rootNode.rsts.toArray(new JobsiteAssetListItem[rootNode.rsts.size()]);
	}
	public JobsiteAssetListItem[] getSourceCameras() {
		return rootNode.cameras.toArray(new JobsiteAssetListItem[rootNode.cameras.size()]);
	}

	@Override
	public void activeTab() {
		// Nothing to do
	}

	@Override
	public void inactiveTab() {
		 // Nothing to do
	}

	@Override
	public boolean hasUncommittedChanges() {
		// Commit is enabled exactly while staged changes exist.
		return saveButton.isEnabled();
	}

	// A quick one-off for use in this object
	public void showInfo(String s) {
		// The popup is queued on the event thread, so it can be called from the I/O pool.
		SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.INFORMATION_MESSAGE));
	}

	// A quick one-off for use in this object
	public void showError(String s) {
		SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.ERROR_MESSAGE));
	}

	public MsgUserAccount getCurrentAccount() {
		return currentAccount;
	}

	/**
	 * Check all jobsites of current user to see if the asset is already used 
	 * @param asset
	 * @return
	 */
	public boolean checkAssetAvailability(JobsiteAssetListItem asset) {
		// Returns false if any jobsite already holds a message board, arrow board, RST or camera
		// with the same name; sensors are not checked. For example, a camera named "C1" on any
		// jobsite makes "C1" unavailable.
		boolean retValue = true;

		if(jobsites != null && jobsites.size() > 0) {
			for(JobsiteNode s : jobsites) {
				ArrayList<JobsiteAssetListItem> tempAssets = new ArrayList<JobsiteAssetListItem>();
				if(s.messageBoards != null) tempAssets.addAll(s.messageBoards);
				if(s.arrowBoards != null) tempAssets.addAll(s.arrowBoards);
				if(s.rsts != null) tempAssets.addAll(s.rsts);
				if(s.cameras != null) tempAssets.addAll(s.cameras);
				for(JobsiteAssetListItem a : tempAssets) {
					if(a.name.equals(asset.name)) {
						retValue = false;
					}
				}
			}
		}

		return retValue;
	}
}
