/*
 * Builds a Swing window for creating or editing one jobsite, with title and description fields, a
 * creation-date label and five scrollable columns of asset names. Each column has a "+" button
 * that offers names from a source array passed in. A picked name is appended to that column's list
 * and shown as a row with a remove button. On OK the title is checked against the page's jobsites,
 * a new JobsiteMsg is built from the fields and lists, the window closes and the handler receives
 * the message. When a jobsite is passed in, its values and assets are loaded after the window is
 * built.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList.JobsiteMsg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class JobsiteEditorWindow {
	/**
	 * Receives the built JobsiteMsg from returnJobsite, and only once the title passes validation;
	 * Cancel never calls it.
	 */
	Consumer<JobsiteMsg> handler;
	/**
	 * Read only for its jobsite set, to check that the title is unique.
	 */
	JobsitesPage jobsitePage;

	private Container sensorPane;
	private Container assetsPane;
	private Container mbPane;
	private Container abPane;
	private Container rstPane;
	private Container cameraPane;
	private JScrollPane sensorScrollPane;
	private JScrollPane mbScrollPane;
	private JScrollPane abScrollPane;
	private JScrollPane rstScrollPane;
	private JScrollPane cameraScrollPane;

	private JFrame window;
	private JTextArea titleInput;
	private JTextArea descInput;
	private JLabel creationDateField;
	JLabel dateCreated;
	/**
	 * Holds the moment createGUI ran unless jobsite() overwrites it with the edited jobsite's
	 * date; returnJobsite copies it unchanged into the result.
	 */
	long creationDate;

	/**
	 * The choices offered by each column's dialog; the button lambdas read these fields at click
	 * time, so reassigning one changes what later clicks offer.
	 */
	public String[] sourceSensors;
	public String[] sourceMessageBoards;
	public String[] sourceArrowBoards;
	public String[] sourceRsts;
	public String[] sourceCameras;

	/**
	 * Names picked per column, in the order added; nothing stops the same name being added twice,
	 * and deleteAsset then removes only the first equal entry.
	 */
	private final ArrayList<String> sensors = new ArrayList<>();
	private final ArrayList<String> messageBoards = new ArrayList<>();
	private final ArrayList<String> arrowBoards = new ArrayList<>();
	private final ArrayList<String> rsts = new ArrayList<>();
	private final ArrayList<String> cameras = new ArrayList<>();

	/** The jobsite being edited, or null when creating one. */
	private final JobsiteMsg currentJobsite;

	/**
	 * createGUI must run before jobsite(), because jobsite() writes into the text areas, label and
	 * panes that createGUI creates.
	 */
	public JobsiteEditorWindow(String[] sensors, String[] mbs, String[] abs, String[] rsts,String[] cameras, JobsiteMsg jobsite, Consumer<JobsiteMsg> handler, JobsitesPage jobsitePage) {
	    this.handler = handler;
	    this.jobsitePage = jobsitePage;
	    
	    sourceSensors = sensors;
	    sourceMessageBoards = mbs;
	    sourceArrowBoards = abs;
	    sourceRsts = rsts;
	    sourceCameras = cameras;
	    this.currentJobsite = jobsite;
	    
	    createGUI();
	    
	    if (jobsite != null) {
	        jobsite(jobsite);
	    }
	}

	public void createGUI() {
		window = new JFrame(TR.get("Jobsite Editor"));
		Container mainPane = window.getContentPane();
		mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
		
		Box title_pane = Box.createHorizontalBox();
		mainPane.add(title_pane);
		title_pane.add(new JLabel(TR.get("Title:") + " "));
		titleInput = new JTextArea();
		title_pane.add(titleInput);

		Box description_pane = Box.createHorizontalBox();
		mainPane.add(description_pane);
		description_pane.add(new JLabel(TR.get("Description:") + " "));
		descInput = new JTextArea();
		description_pane.add(descInput);
		
		Box date_created_pane = Box.createHorizontalBox();
		mainPane.add(date_created_pane);
        // A new jobsite is dated to when its window opened, not to when OK is pressed.
        creationDate = System.currentTimeMillis();
  		creationDateField = new JLabel(TR.get("Jobsite Creation Date: ") + new Date(creationDate));
		date_created_pane.add(creationDateField);
		
		assetsPane = new Container();
		// One row of five equal cells gives the sensor, message board, arrow board, RST and camera
		// columns, in the order they are added below.
		assetsPane.setLayout(new GridLayout(1,5));
		mainPane.add(assetsPane);
		
		sensorPane = Box.createVerticalBox();
		sensorScrollPane = new JScrollPane(sensorPane);
		sensorScrollPane.setPreferredSize(new Dimension(10000, 10000));
		sensorScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sensorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sensorScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Sensors")));
  		assetsPane.add(sensorScrollPane);
  		
  		// Add to the Asset Pane
  		JButtonNormal b = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
		b.setToolTipText("Add a Sensor to this jobsite");
		// The "+" button is the column's first child, so every asset row added later sits below
		// it.
		sensorPane.add(b);
		b.addActionListener(a -> addAsset("Select a Sensor", sourceSensors, sensors, sensorPane, sensorScrollPane));
		
		mbPane = Box.createVerticalBox();
		mbScrollPane = new JScrollPane(mbPane);
		mbScrollPane.setPreferredSize(new Dimension(10000, 10000));
		mbScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mbScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		mbScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Message Boards")));
		assetsPane.add(mbScrollPane);
	
		// Add to the Asset Pane
		b = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
		b.setToolTipText("Add a Message Board to this jobsite");
		mbPane.add(b);
		b.addActionListener(a -> addAsset("Select a Message Board", sourceMessageBoards, messageBoards, mbPane, mbScrollPane));
		
		abPane = Box.createVerticalBox();
		abScrollPane = new JScrollPane(abPane);
		abScrollPane.setPreferredSize(new Dimension(10000, 10000));
		abScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		abScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		abScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Arrow Boards")));
		assetsPane.add(abScrollPane);

		// Add to the Asset Pane
		b = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
		b.setToolTipText("Add an Arrow Board to this jobsite");
		abPane.add(b);
		b.addActionListener(a -> addAsset("Select an Arrow Board", sourceArrowBoards, arrowBoards, abPane, abScrollPane));
		
		rstPane = Box.createVerticalBox();
		rstScrollPane = new JScrollPane(rstPane);
		rstScrollPane.setPreferredSize(new Dimension(10000, 10000));
		rstScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		rstScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		rstScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("RSTs")));
  		assetsPane.add(rstScrollPane);

		// Add to the Asset Pane
  		b = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
		b.setToolTipText("Add an RST to this jobsite");
		rstPane.add(b);
		b.addActionListener(a -> addAsset("Select an RST", sourceRsts, rsts, rstPane, rstScrollPane));
		
		cameraPane = Box.createVerticalBox();
		cameraScrollPane = new JScrollPane(cameraPane);
		cameraScrollPane.setPreferredSize(new Dimension(10000, 10000));
		cameraScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		cameraScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		cameraScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Cameras")));
  		assetsPane.add(cameraScrollPane);

		// Add to the Asset Pane
  		b = new SmartzoneGuiConstants.JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
		b.setToolTipText("Add a Camera to this jobsite");
		cameraPane.add(b);
		b.addActionListener(a -> addAsset("Select a Camera", sourceCameras, cameras, cameraPane, cameraScrollPane));
		
		Box footer = Box.createHorizontalBox();
  		mainPane.add(footer);
		footer.add(Box.createHorizontalGlue());
		JButtonNegativeAction cancelButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Cancel"), SmartzoneGuiConstants.buttonLarge);
		// Closing without calling the handler discards every edit made in the window.
		cancelButton.addActionListener(a -> {
			window.dispose();
		});
		footer.add(cancelButton);
		
		footer.add(Box.createHorizontalStrut(16));
		
		JButtonNormal okButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("OK"), SmartzoneGuiConstants.buttonLarge);
		okButton.addActionListener(a -> {
			returnJobsite();
		});
		footer.add(okButton);
		
		window.setSize(new Dimension(1280,640));
  		
		window.setVisible(true);
		// The window's top-left corner is placed at the mouse pointer, after it has been made
		// visible.
		window.setLocation(MouseInfo.getPointerInfo().getLocation());
	}
	
	/**
	 * Shows a selection dialog over the given sources; a null or empty selection is treated as
	 * cancel and leaves the list and column unchanged.
	 */
	private void addAsset(String text, String[] sources, ArrayList<String> currentList, Container c, JScrollPane sp) {
		ListDialog<String> dialog = new ListDialog<String>(true);
		String selection = dialog.getSelection(text, "Add", sources, null);
		if (selection == null || selection.isEmpty()) return;
		addAssetComponent(selection, currentList, c, sp);
	}
	
	/**
	 * Used both for user picks and for loading an existing jobsite, so each call appends the name
	 * to the list as well as adding a row. The delete lambda captures this row and name, so
	 * removing it affects exactly this row.
	 */
	private void addAssetComponent(String name, ArrayList<String> currentList, Container c, JScrollPane sp) {
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		line.setAlignmentX(Component.LEFT_ALIGNMENT);
		JButtonNegativeAction delete = new SmartzoneGuiConstants.JButtonNegativeAction("X", SmartzoneGuiConstants.buttonSmall);
		delete.addActionListener(a -> deleteAsset(currentList, c, name, line));
		delete.setToolTipText("Remove this asset from the jobsite.");
		line.add(delete);
		JLabel l = new JLabel(name);
		l.setToolTipText(name);
		line.add(l);
		currentList.add(name);
		c.add(line);
		c.revalidate();
		c.repaint();
		// Deferred so it runs after the revalidate layout, when the scroll bar's maximum already
		// includes the new row.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JScrollBar sbr = sp.getVerticalScrollBar();
				sbr.setValue(sbr.getMaximum());
			}
		});
	}
	
	private void deleteAsset(ArrayList<String> currentList, Container c, String se, JPanel line) {
		currentList.remove(se);
		c.remove(line);
		c.revalidate();
		c.repaint();
	}
	
	/**
	 * Rejects a blank title or one that exactly matches any other jobsite known to the page,
	 * compared after trimming.
	 */
	private boolean validateJobsiteTitle() {
	    String title = titleInput.getText().trim();
	    
	    if (title.length() < 1) {
	        return false;
	    }
	    
	    // The jobsite being edited is also in this set; it alone may keep its own title.
	    for (JobsiteMsg j : jobsitePage.getJobsites()) {
	        // The edited jobsite is skipped by reference, so editing "North" may keep "North",
	        // while a new jobsite titled "North" is rejected; equals is case-sensitive, so "north"
	        // passes this check.
	        if (j != currentJobsite && j.title.equals(title)) {
	            return false;
	        }
	    }
	    
	    return true;
	}
	
	/**
	 * On a rejected title, an alert is shown and the window stays open with its contents intact.
	 */
	private void returnJobsite() {
	    if (!validateJobsiteTitle()) {
	        CommandCenter.alert("Please enter a unique title for this jobsite.");
	        return;
	    }
	    
	    // No jobsiteID is set here; the page's handler assigns a new one or copies the previous
	    // one.
	    JobsiteMsg jobsite = new JobsiteMsg();
	    jobsite.title = titleInput.getText().trim();
	    jobsite.description = descInput.getText().trim();
	    jobsite.dateCreated = creationDate;
	    
	    // Each asset list becomes a fresh array, so the message does not change if the lists
	    // change afterwards.
	    jobsite.sensors = sensors.toArray(new String[sensors.size()]);
	    jobsite.messageBoards = messageBoards.toArray(new String[messageBoards.size()]);
	    jobsite.arrowBoards = arrowBoards.toArray(new String[arrowBoards.size()]);
	    jobsite.rsts = rsts.toArray(new String[rsts.size()]);
	    jobsite.cameras = cameras.toArray(new String[cameras.size()]);
	    
	    // The window closes before the handler runs.
	    window.dispose();
	    
	    handler.accept(jobsite);
	}
	
	/**
	 * Loads a jobsite's title, description, date and assets into the window. Rows are added
	 * through addAssetComponent, which also appends to the lists, so a second call doubles every
	 * asset; a null asset array is skipped.
	 */
	public void jobsite(JobsiteMsg jobsite) {
        titleInput.setText(jobsite.title);
        descInput.setText(jobsite.description);
        creationDate = jobsite.dateCreated;
        creationDateField.setText(TR.get("Jobsite Creation Date: ") + new Date(jobsite.dateCreated));
        
        if (jobsite.sensors != null) {
            for (String id : jobsite.sensors) {
                addAssetComponent(id, sensors, sensorPane, sensorScrollPane);
            }
        }

        if (jobsite.messageBoards != null) {
            for (String id : jobsite.messageBoards) {
                addAssetComponent(id, messageBoards, mbPane, mbScrollPane);
            }
        }
        
        if (jobsite.arrowBoards != null) {
            for (String id : jobsite.arrowBoards) {
                addAssetComponent(id, arrowBoards, abPane, abScrollPane);
            }
        }
        
        if (jobsite.rsts != null) {
            for (String id : jobsite.rsts) {
                addAssetComponent(id, rsts, rstPane, rstScrollPane);
            }
        }
        
        if (jobsite.cameras != null) {
            for (String id : jobsite.cameras) {
                addAssetComponent(id, cameras, cameraPane, cameraScrollPane);
            }
        }
        
        assetsPane.revalidate();
	}
}
