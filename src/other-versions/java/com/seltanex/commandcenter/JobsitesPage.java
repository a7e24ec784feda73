/*
 * Shows jobsites as a scrollable list of boxes and holds local changes until Commit sends them.
 * The server's list arrives through jobsites(MsgJobsiteList), is stored in a title-ordered set,
 * and is rebuilt into boxes on the Swing thread. New and edited jobsites come back from
 * JobsiteEditorWindow through handleNewJobsite and are queued as updates; deletions are queued by
 * ID. saveJobsites sends both queues in one MsgJobsiteList and clears them only if sending
 * succeeds. The sources methods collect the asset names that the editor offers.
 */
package com.seltanex.commandcenter;

import static com.seltanex.gui.SmartzoneGuiConstants.buttonMedium;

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

/**
 * The UI page for managing SmartZone jobsites.  When creating a new jobsite, the user selects which of their
 * assets belong to that job site.
 */
public class JobsitesPage extends JPanel implements ControlCenterTab {
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "JobsitesPage";
	JPanel listPanel;
	JScrollPane listScrollPane;
	/**
	 * Orders by title ignoring case, and the TreeSet also uses it for equality, so "North" and
	 * "north" count as the same jobsite for add and remove.
	 */
	private final Comparator<JobsiteMsg> jobsiteComparator = (a,b) -> { return a.title.compareToIgnoreCase(b.title); };
	/**
	 * jobsites() hands the rebuild to the Swing thread, so filling and reading this set are both
	 * done while holding its lock.
	 */
	private final TreeSet<JobsiteMsg> jobsites = new TreeSet<JobsiteMsg>(jobsiteComparator);
    
	private JButtonNormal newJobsiteButton;
	private JButtonPositiveAction saveButton;
	
    /**
     * Pending work for the next Commit: full messages for new or edited jobsites, and IDs of
     * deleted ones.
     */
    private final ArrayList<JobsiteMsg> changedJobsites = new ArrayList<JobsiteMsg>();
    private final ArrayList<String> deletedJobsites = new ArrayList<String>();
    
    /**
     * visibleJobsites is exactly what displayVisibleJobsites draws, in list order.
     */
    private final ArrayList<JobsiteBox> jobsiteBoxes = new ArrayList<JobsiteBox>();
    private final ArrayList<JobsiteBox> visibleJobsites = new ArrayList<JobsiteBox>();
    /**
     * Used by saveJobsites to find the box for a queued ID.
     */
    public final HashMap<String, JobsiteBox> jobsiteIdToBox = new HashMap<>();
    
	public JobsitesPage() {
		createGUI();
	}
	
	private void createGUI() {
		setLayout(new BorderLayout());
		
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
		// Stays disabled until an add, edit or delete queues something, and is disabled again
		// after a successful send.
		saveButton.setEnabled(false);
		panel.add(saveButton);
		
		panel.add(Box.createHorizontalGlue());
		
		return panel;
	}
	
	private void createNewJobsite() {
	    // A null jobsite opens the editor in create mode; the source arrays are copies taken now,
	    // so names added later are not offered in this window.
	    new JobsiteEditorWindow(getSourceSensors(), getSourceMbs(), getSourceAbs(), getSourceRsts(), getSourceCameras(), null, this::handleNewJobsite, this);
	}
	
    /**
     * Replaces a jobsite only when its title, description or an asset list differs; an edit that
     * changes none of them is logged and discarded.
     */
    public void jobsiteUpdated(JobsiteMsg msg, JobsiteBox prevBox, JobsiteMsg prevMsg) {
        // Arrays.equals is order-sensitive, so the same assets in a different order count as a
        // change; the creation date is not compared.
        if(msg.title.equals(prevMsg.title) && msg.description.equals(prevMsg.description) &&
              Arrays.equals(msg.sensors, prevMsg.sensors) && Arrays.equals(msg.messageBoards, prevMsg.messageBoards) &&
              Arrays.equals(msg.arrowBoards, prevMsg.arrowBoards) && Arrays.equals(msg.rsts, prevMsg.rsts) &&   
                  Arrays.equals(msg.cameras, prevMsg.cameras))
        {
            Log.info(LOG_ID, "The assets are equivalent. No changes to be made.");
        }
        else
        {
            // The set removes by title through its comparator, while the lists remove by equals.
            jobsites.remove(prevMsg);
            jobsiteBoxes.remove(prevBox);
            jobsiteIdToBox.remove(prevMsg.jobsiteID);
            visibleJobsites.remove(prevBox);
            changedJobsites.remove(prevMsg);
            
            Log.info(LOG_ID, "The message rules have changed. Updating the existing scenario: " + prevMsg.jobsiteID);
            
            // Copying the previous ID keeps handleNewJobsite from generating a new one, so the
            // send updates the existing jobsite rather than creating another.
            msg.jobsiteID = prevMsg.jobsiteID;
            handleNewJobsite(msg);
        }
    }
	
    /**
     * Removes the box at once and queues the ID; the server learns of the deletion only at the
     * next Commit.
     */
    public void jobsiteDeleted(JobsiteBox box, JobsiteMsg msg) {
		listPanel.remove(box);
		listPanel.revalidate();
		listPanel.repaint();

		// Scrolls to the bottom of the list.
		JScrollBar sbr = listScrollPane.getVerticalScrollBar();
		sbr.setValue(sbr.getMaximum());
		
		deletedJobsites.add(msg.jobsiteID);
		
		jobsites.remove(msg);
		jobsiteBoxes.remove(box);
        jobsiteIdToBox.remove(msg.jobsiteID);
		
		visibleJobsites.remove(box);
		displayVisibleJobsites(null);
		
		saveButton.setEnabled(true);
	}
    
    void handleNewJobsite(JobsiteMsg msg) {

        // A missing ID is built from the account username, a colon and the current milliseconds,
        // so two jobsites made by one user in the same millisecond would share an ID.
        if(msg.jobsiteID == null || msg.jobsiteID.isEmpty()){
            msg.jobsiteID = CommandCenter.getSolarNetAccount().username + ":" + Long.toString(System.currentTimeMillis());
        }
        // Ignored by the set if a jobsite with the same title, ignoring case, is already there,
        // though the box and queue entries below are still added.
        jobsites.add(msg);
        
        JobsiteBox box = new JobsiteBox(this, msg);
        // Marks the box as pending until a successful Commit clears the flag.
        box.setChanged(true);
        jobsiteBoxes.add(box);
        jobsiteIdToBox.put(msg.jobsiteID, box);
        
        visibleJobsites.add(box);
        
        changedJobsites.add(msg);
        
        displayVisibleJobsites(box);
        
        saveButton.setEnabled(true);
        
        showInfo("Don't forget to commit to save your changes.");
    }
    
    /**
     * Rebuilds the whole list from visibleJobsites; a non-null argument is scrolled into view
     * afterwards.
     */
    private void displayVisibleJobsites(JobsiteBox scrollTo) {
        listPanel.removeAll();
        
        for (JobsiteBox c : visibleJobsites) {
            listPanel.add(c);
        }
        
        listPanel.revalidate();
        
        if (scrollTo != null) {
            // Make this new element visible
            // Wait until the revalidate() and repaint() will be run before moving the Scroll Down.
            // SwingUtilities.invokeLater lets the Scroll Down be run after revalidate() and repaint().
            SwingUtilities.invokeLater(() -> {
                scrollTo.scrollRectToVisible(scrollTo.getBounds());
            });
        }
    }
	
    private void saveJobsites() {
        MsgJobsiteList message = new MsgJobsiteList();
        
        // Each array is sized to its queue, so an empty queue sends an empty array, not null.
        message.updates = new JobsiteMsg[changedJobsites.size()];
        message.deletes = new String[deletedJobsites.size()];
        
        int i = 0;
        
        for (JobsiteMsg j : changedJobsites) {
            message.updates[i++] = j;
        }
        
        i = 0;
        for (String s : deletedJobsites) {
            message.deletes[i++] = s;

            // Remove any box still shown for a deleted jobsite.
            JobsiteBox box = jobsiteIdToBox.get(s);
            if (box != null) {
                // Detaches the box from whatever container holds it.
                box.getParent().remove(box);
            }
        }
        
        // The queues are cleared only after the send, so if sendControlMessage throws, those edits
        // are retried by a later Commit, and the Commit button stays enabled.
        try {
            CommandCenter.sendControlMessage(message);
            // Only jobsites still in the map lose their pending mark.
            for (JobsiteMsg j : changedJobsites) {
                JobsiteBox box = jobsiteIdToBox.get(j.jobsiteID);
                if (box != null) {
                    box.setChanged(false);
                }
            }
            changedJobsites.clear();
            deletedJobsites.clear();
            saveButton.setEnabled(false);
            showInfo("SmartZone jobsites updated.");
        } catch (Exception | Error ex) {
            Log.error(LOG_ID, "Trying to save SmartZone jobsites: ", ex);
            showError("Error saving the SmartZone jobsites. Please contact support: " + ex.getMessage());
        }
    }
	
	/**
	 * Replaces the whole set with the server's list; the boxes are rebuilt later on the Swing
	 * thread.
	 */
	public void jobsites(MsgJobsiteList msg) {
		synchronized(jobsites) {
			jobsites.clear();
			for (JobsiteMsg s : msg.jobsites) {
				this.jobsites.add(s);
			}
		}
		
		SwingUtilities.invokeLater(this::processJobsites);
	}
	
	public TreeSet<JobsiteMsg> getJobsites() {
	    return jobsites;
	}
	
	/**
	 * Rebuilds a box for every stored jobsite, none marked as changed, in the set's title order.
	 */
	private void processJobsites() {
	    listPanel.removeAll();
	    
	    visibleJobsites.clear();
	    jobsiteBoxes.clear();
	    
        synchronized(jobsites) {
        	for (JobsiteMsg j : jobsites) {
        		JobsiteBox scenarioBox = new JobsiteBox(this, j);
        		jobsiteBoxes.add(scenarioBox);
        		visibleJobsites.add(scenarioBox);
            }
         }
	    
        displayVisibleJobsites(null);
	}
	
	// Adds the ITS sensor names, sorted by name, to the sensor sources.
	public void sources(MsgItsDataSources msg) {
		// The check is on msg.sensors, the array that gets sorted and read.
		if (msg.sensors != null) {
			// Sorts msg.sensors in place, so the caller's array is reordered too.
			Arrays.sort(msg.sensors, (a, b) -> a.name.compareToIgnoreCase(b.name));
			for (MsgItsDataSources.ItsSensor s : msg.sensors) {
				// Names are appended, so each call adds its sensors again after any already held.
				sourceSensors.add(s.name);
			}
		}
	}

	// Adds every active unit to the sensor sources and to the list matching its unit type.
    public void sources(HashMap<String, PowerUnit> units) {
        for (Map.Entry<String, PowerUnit> unit : units.entrySet()) {
            // Inactive units are skipped. Every active unit is listed as a sensor, and also in
            // each type list it matches, so a message board appears under both sensors and message
            // boards.
            if(!unit.getValue().isActive()) continue;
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
     * Accumulated source names; the getters below return a new array copy each time.
     */
    ArrayList<String> sourceSensors = new ArrayList<String>();
    ArrayList<String> sourceMbs = new ArrayList<String>();
    ArrayList<String> sourceAbs = new ArrayList<String>();
    ArrayList<String> sourceRsts = new ArrayList<String>();
    ArrayList<String> sourceCameras = new ArrayList<String>();
    
    public String[] getSourceSensors() {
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
    
	@Override
	public void activeTab() {
		// Nothing we need to do on tab activation.		
	}

	@Override
	public void inactiveTab() {
		// Nothing we need to do on tab deactivation.
	}

    /**
     * Displays an info popup on the UI thread.
     */
    public void showInfo(String s) {
        // The popup is queued on the Swing thread, so this may be called from any thread.
        SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.INFORMATION_MESSAGE));
    }

    /**
     * Displays an error popup on the UI thread.
     */
    public void showError(String s) {
        SwingUtilities.invokeLater(new ScenarioPage.AlertPopup(s, JOptionPane.ERROR_MESSAGE));
    }
}
