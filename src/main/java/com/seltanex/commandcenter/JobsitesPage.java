/*
 * Shows a scrollable list of jobsites, one JobsiteBox each, and holds local creates, edits and
 * deletes until the user commits or discards them. Server lists arrive through jobsites(), which
 * refills the title-sorted set under its lock and queues a rebuild of the boxes on the Swing event
 * thread. Editor results pass through handleNewJobsite and deletions through jobsiteDeleted. Each
 * records the message in a pending list and enables Commit and Discard. Commit sends one
 * MsgJobsiteList with every pending update and deleted ID, and Discard sends a query message. Both
 * clear the pending lists only when sending does not throw.
 */
package com.seltanex.commandcenter;

import static com.seltanex.gui.SmartzoneGuiConstants.buttonMedium;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonPositiveAction;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList.JobsiteMsg;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class JobsitesPage extends JPanel implements ControlCenterTab {

    private static final long serialVersionUID = 1L;

    private static final String LOG_ID = "JobsitesPage";

    JPanel listPanel;
    JScrollPane listScrollPane;

    /**
     * Titles are compared ignoring case, so the set keeps one entry per title in that sense.
     * Adding "North Lot" while "north lot" is present leaves the set unchanged, and remove() finds
     * an entry by title rather than by identity. A null title throws.
     */
    private final Comparator<JobsiteMsg> jobsiteComparator = (a, b) -> a.title.compareToIgnoreCase(b.title);
    /**
     * Filled from the message callbacks and read by processJobsites on the event thread;
     * jobsites(), clearJobsites() and processJobsites lock on this set while touching it.
     */
    private final TreeSet<JobsiteMsg> jobsites = new TreeSet<JobsiteMsg>(jobsiteComparator);

    private SmartzoneGuiConstants.JButtonNormal newJobsiteButton;
    private JButtonPositiveAction saveButton;
    private JButtonNegativeAction discardChangesButton;

    /**
     * Messages created or edited since the last commit or discard; each goes out whole as an
     * update on commit.
     */
    private final ArrayList<MsgJobsiteList.JobsiteMsg> changedJobsites = new ArrayList<>();
    /**
     * Jobsites removed since the last commit or discard. Commit sends only their IDs, and discard
     * uses the messages to build boxes again.
     */
    private final ArrayList<MsgJobsiteList.JobsiteMsg> deletedJobsites = new ArrayList<>();
    private final ArrayList<JobsiteBox> jobsiteBoxes = new ArrayList<>();
    /**
     * The boxes displayVisibleJobsites lays out, in this list's order; new and edited boxes are
     * appended at the end, not placed by title.
     */
    private final ArrayList<JobsiteBox> visibleJobsites = new ArrayList<>();
    /**
     * Lets commit and discard find the box for a pending message by jobsite ID to clear its
     * changed marker.
     */
    public final HashMap<String, JobsiteBox> jobsiteIdToBox = new HashMap<>();

    public JobsitesPage() {
        createGUI();
    }

    private void createGUI() {
        setLayout(new BorderLayout());

        //for Add button and Save button
        add(createTopBar(), BorderLayout.NORTH);

        listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));
        listPanel.setOpaque(true);
        listScrollPane = new JScrollPane(listPanel);
        listScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        listScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(listScrollPane);
    }

    private JComponent createTopBar() {
        Box panel = Box.createHorizontalBox();

        newJobsiteButton = new JButtonNormal(TR.get("New Jobsite"), buttonMedium);
        newJobsiteButton.addActionListener(a -> createNewJobsite());
        panel.add(newJobsiteButton);

        panel.add(Box.createHorizontalStrut(32));

        saveButton = new JButtonPositiveAction(TR.get("Commit"), buttonMedium);
        saveButton.addActionListener(a -> saveJobsites());
        // Commit and Discard start disabled and are enabled only by a local create, edit or
        // delete.
        saveButton.setEnabled(false);
        panel.add(saveButton);

        panel.add(Box.createHorizontalStrut(32));

        discardChangesButton = new JButtonNegativeAction(TR.get("Discard Changes"), buttonMedium);
        discardChangesButton.addActionListener(a -> discardJobsiteChanges());
        discardChangesButton.setEnabled(false);
        panel.add(discardChangesButton);

        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private void createNewJobsite() {
        // The editor receives fresh arrays of the current asset names, and its result comes back
        // through handleNewJobsite.
        new JobsiteEditorWindow(
                getSourceSensors(),
                getSourceMbs(),
                getSourceAbs(),
                getSourceRsts(),
                getSourceCameras(),
                null,
                this::handleNewJobsite,
                this
        );
    }

    /**
     * Called to update an existing JobsiteMsg.
     * Check if the title, description and assets are the same. If yes, make no changes.
     * If not, replace the existing JobsiteMsg with the new data.
     */
    public void jobsiteUpdated(JobsiteMsg msg, JobsiteBox prevBox, JobsiteMsg prevMsg) {
        // The title, the description and the asset arrays are compared, the arrays element by
        // element (two null arrays count as equal). An edit that changes none of them is logged.
        if (msg.title.equals(prevMsg.title) && msg.description.equals(prevMsg.description) &&
                Arrays.equals(msg.sensors, prevMsg.sensors) &&
                Arrays.equals(msg.messageBoards, prevMsg.messageBoards) &&
                Arrays.equals(msg.arrowBoards, prevMsg.arrowBoards) &&
                Arrays.equals(msg.rsts, prevMsg.rsts) &&
                Arrays.equals(msg.cameras, prevMsg.cameras))
        {
            Log.info(LOG_ID, "The assets are equivalent. No changes to be made.");
        } else {
            // The old message and box are dropped from every list before re-adding. The edited
            // jobsite then shows as a new box at the end of the list, and the old box leaves the
            // panel when handleNewJobsite rebuilds it.
            jobsites.remove(prevMsg);
            jobsiteBoxes.remove(prevBox);
            jobsiteIdToBox.remove(prevMsg.jobsiteID);
            visibleJobsites.remove(prevBox);
            changedJobsites.remove(prevMsg);

            Log.info(LOG_ID, "The message rules have changed. Updating the existing scenario: " + prevMsg.jobsiteID);
            // Keeping the old ID stops handleNewJobsite from generating a new one, so the commit
            // updates the same jobsite.
            msg.jobsiteID = prevMsg.jobsiteID;
            handleNewJobsite(msg);
        }
    }

    public void jobsiteDeleted(JobsiteBox box, JobsiteMsg msg) {
        listPanel.remove(box);
        listPanel.revalidate();
        listPanel.repaint();
        JScrollBar sbr = listScrollPane.getVerticalScrollBar();
        // After a removal the view jumps to the bottom of the list.
        sbr.setValue(sbr.getMaximum());

        // The message is kept, not only its ID, so that discard can build its box again.
        deletedJobsites.add(msg);
        changedJobsites.remove(msg);
        jobsites.remove(msg);
        jobsiteBoxes.remove(box);
        jobsiteIdToBox.remove(msg.jobsiteID);
        visibleJobsites.remove(box);
        displayVisibleJobsites(null);

        saveButton.setEnabled(true);
        discardChangesButton.setEnabled(true);
    }

    /* Called by a JobsiteEditorWindow when jobsite info is entered. Added here
     * and commited when save button is clicked.
     */
    void handleNewJobsite(JobsiteMsg msg) {
        // Only jobsites without an ID, i.e. new ones, get one: the account username, a colon and
        // the current time in milliseconds.
        if (msg.jobsiteID == null
                || msg.jobsiteID.isEmpty()) {
            msg.jobsiteID = CommandCenter.getSolarNetAccount().username + ":" + Long.toString(System.currentTimeMillis());
        }
        jobsites.add(msg);

        JobsiteBox box = new JobsiteBox(this, msg);
        // The box stays marked changed until a commit or discard clears it.
        box.setChanged(true);
        jobsiteBoxes.add(box);
        jobsiteIdToBox.put(msg.jobsiteID, box);
        visibleJobsites.add(box);
        changedJobsites.add(msg);
        // Redraws and scrolls so the new or edited box comes into view.
        displayVisibleJobsites(box);

        saveButton.setEnabled(true);
        discardChangesButton.setEnabled(true);
        showInfo("Don't forget to commit to save your changes.");
    }

    private void displayVisibleJobsites(JobsiteBox scrollTo) {
        // The panel is rebuilt from scratch on each call, so visibleJobsites is the only source of
        // what is shown.
        listPanel.removeAll();
        for (JobsiteBox c : visibleJobsites) {
            listPanel.add(c);
        }
        listPanel.revalidate();

        if (scrollTo != null) {
            // Deferred so it runs after revalidate's queued layout has given the box its real
            // bounds; before that the bounds would be empty or stale.
            SwingUtilities.invokeLater(() -> {
                scrollTo.scrollRectToVisible(scrollTo.getBounds());
            });
        }
    }

    private void saveJobsites() {
        MsgJobsiteList message = new MsgJobsiteList();

        //collect updated jobsites
        message.updates = new JobsiteMsg[changedJobsites.size()];
        message.deletes = new String[deletedJobsites.size()];

        // Every pending box is marked unchanged while the message is built, before the send is
        // tried.
        int i = 0;
        for (MsgJobsiteList.JobsiteMsg j : changedJobsites) {
            message.updates[i++] = j;
            JobsiteBox box = jobsiteIdToBox.get(j.jobsiteID);
            if (box != null) {
                box.setChanged(false);
            }
        }

        i = 0;
        for (MsgJobsiteList.JobsiteMsg j : deletedJobsites) {
            String s = j.jobsiteID;
            message.deletes[i++] = s;

            //Remove UI elements
            JobsiteBox box = jobsiteIdToBox.get(s);
            if (box != null) {
                box.getParent().remove(box);
            }
        }
        //Send message. If success, disable save and discard buttons. show success message.
        try {
            // The pending lists are cleared and the buttons disabled only when the send returns
            // normally. If it throws (Errors included), everything stays pending so Commit can be
            // pressed again.
            CommandCenter.sendControlMessage(message);
            changedJobsites.clear();
            deletedJobsites.clear();
            saveButton.setEnabled(false);
            discardChangesButton.setEnabled(false);
            showInfo("SmartZone jobsites updated.");
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, "Trying to save SmartZone jobsites: ", ex);
            showError("Error saving the SmartZone jobsites. Please contact support: " + ex.getMessage());
        }
    }

    //Undo and reload from server
    private void discardJobsiteChanges() {
        // Clears the changed marker on each box with a pending edit; the jobsites set itself is
        // not rolled back here.
        for (JobsiteMsg j : changedJobsites) {
            JobsiteBox box = jobsiteIdToBox.get(j.jobsiteID);
            if (box != null) {
                box.setChanged(false);
            }
        }
        // Each jobsite deleted since the last commit gets a new box registered under its ID and
        // appended to the visible list.
        for (JobsiteMsg j : deletedJobsites) {
            //Add UI element
            JobsiteBox box = new JobsiteBox(this, j);
            if (box != null) {
                jobsiteBoxes.add(box);
                jobsiteIdToBox.put(j.jobsiteID, box);
                visibleJobsites.add(box);
                box.setChanged(false);
            }
        }

        changedJobsites.clear();
        deletedJobsites.clear();

        // The query is sent after the pending lists are cleared; the buttons are disabled only if
        // the send does not throw.
        try {
            MsgJobsiteList msg = new MsgJobsiteList();
            msg.query = true;
            CommandCenter.sendControlMessage(msg);
            saveButton.setEnabled(false);
            discardChangesButton.setEnabled(false);
            showInfo("SmartZone Jobsite' changes have been discarded.");
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, "Trying to save SmartZone job sites: ", ex);
            showError("Error saving the SmartZone job sites. Please contact support: " + ex.getMessage());
        }
    }

    /**
     * Empties the set under its lock, then rebuilds on the event thread, which leaves the list
     * panel empty.
     */
    public void clearJobsites() {
        synchronized (jobsites) {
            jobsites.clear();
        }
        SwingUtilities.invokeLater(this::processJobsites);
    }

    /**
     * Called when receiving a jobsite message from SolarNet.
     */
    public void jobsites(MsgJobsiteList msg) {
        // Replaces the whole set under the lock so processJobsites never iterates a half-filled
        // set. Jobsites whose titles match ignoring case collapse to the first one added.
        synchronized (jobsites) {
            jobsites.clear();
            for (JobsiteMsg s : msg.jobsites) {
                jobsites.add(s);
            }
        }
        // Box building touches Swing components, so it is queued onto the event thread.
        SwingUtilities.invokeLater(this::processJobsites);
    }

    public TreeSet<JobsiteMsg> getJobsites() {
        return jobsites;
    }

    /**
     * Rebuilds the jobsite boxes from the current jobsites.
     */
    private void processJobsites() {
        // Throws away all boxes and makes a fresh, unchanged box per jobsite in case-insensitive
        // title order. The pending change and delete lists are left as they are.
        listPanel.removeAll();
        visibleJobsites.clear();
        jobsiteBoxes.clear();

        synchronized (jobsites) {
            for (JobsiteMsg j : jobsites) {
                JobsiteBox scenarioBox = new JobsiteBox(this, j);
                jobsiteBoxes.add(scenarioBox);
                visibleJobsites.add(scenarioBox);
            }
        }

        displayVisibleJobsites(null);
    }

    public void sources(MsgItsDataSources msg) {
        // With no sensors in the message, the name lists are left untouched.
        if (msg.sensors == null) {
            return;
        }

        // Sorts the message's own array in place, so names are appended alphabetically ignoring
        // case. Nothing is cleared first, so each call adds to the earlier names.
        Arrays.sort(msg.sensors, (a, b) -> a.name.compareToIgnoreCase(b.name));

        //collect data source names
        for (MsgItsDataSources.ItsSensor s : msg.sensors) {
            sourceSensors.add(s.name);
        }
    }

    /**
     * Inactive units are skipped. Each active unit's name goes into sourceSensors and also into
     * every type list whose class it is an instance of. HashMap iteration gives no set order.
     */
    public void sources(HashMap<String, PowerUnit> units) {
        for (Map.Entry<String, PowerUnit> unit : units.entrySet()) {
            if (!(unit.getValue().isActive())) {
                continue;
            }
            sourceSensors.add(unit.getValue().getUnitName());
            if (unit.getValue() instanceof PowerUnitMessageBoard) {
                sourceMbs.add(unit.getValue().getUnitName());
            }
            if (unit.getValue() instanceof PowerUnitArrowBoard) {
                sourceAbs.add(unit.getValue().getUnitName());
            }
            if (unit.getValue() instanceof PowerUnitRadarSpeedTrailer) {
                sourceRsts.add(unit.getValue().getUnitName());
            }
            if (unit.getValue() instanceof PowerUnitCamera) {
                sourceCameras.add(unit.getValue().getUnitName());
            }
        }
    }

    /**
     * Asset names offered to the editor; filled only by the sources() methods and never cleared.
     */
    ArrayList<String> sourceSensors = new ArrayList<>();
    ArrayList<String> sourceMbs = new ArrayList<>();
    ArrayList<String> sourceAbs = new ArrayList<>();
    ArrayList<String> sourceRsts = new ArrayList<>();
    ArrayList<String> sourceCameras = new ArrayList<>();

    public String[] getSourceSensors() {
        // Returns a new array each call, so callers cannot change the list through it.
        return sourceSensors.toArray(new String[sourceSensors.size()]);
    }

    public String[] getSourceMbs() {
        return sourceMbs.toArray(new String[sourceMbs.size()]);
    }

    public String[] getSourceAbs() {
        return sourceAbs.toArray(new String[sourceAbs.size()]);
    }

    public String[] getSourceRsts() {
        return sourceRsts.toArray(new String[sourceRsts.size()]);
    }

    public String[] getSourceCameras() {
        return sourceCameras.toArray(new String[sourceCameras.size()]);
    }

    /**
     * Switching to or from this tab triggers no work.
     */
    @Override
    public void activeTab() {

    }

    @Override
    public void inactiveTab() {

    }

    public void showInfo(String s) {
        // The popup is queued on the event thread, so callers on other threads can use it.
        SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.INFORMATION_MESSAGE));
    }

    public void showError(String s) {
        SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.ERROR_MESSAGE));
    }

    @Override
    public boolean hasUncommittedChanges() {
        // Commit is enabled by any create, edit or delete and disabled only after a commit or
        // discard whose send did not throw.
        return saveButton.isEnabled();
    }

}
