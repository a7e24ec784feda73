/*
 * Builds a Swing window for creating or editing a jobsite: a title, a description, a creation
 * date, and five asset columns (sensors, message boards, arrow boards, RSTs, cameras). The
 * constructor builds the GUI first and then, if it was given an existing jobsite, fills the fields
 * and asset rows through jobsite(). Each "+" button offers the matching source array in a list
 * dialog and adds a row for a non-empty choice, while addAssetComponent and deleteAsset keep each
 * column's rows and its backing ArrayList in step. OK checks the title against the jobsites page,
 * builds a new JobsiteMsg, disposes the window and hands the message to the handler; Cancel only
 * disposes the window.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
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
	 * Receives the built JobsiteMsg after a successful OK; nothing here calls it on Cancel.
	 */
	Consumer<MsgJobsiteList.JobsiteMsg> handler;
	/**
	 * Supplies the existing jobsites whose titles the new title must not duplicate.
	 */
	JobsitesPage jobsitePage;

	//
	// GUI elements: containers, scroll panes, text editors, etc...
	//
	private Container sensorPane;
	/**
	 * Holds the five asset scroll panes in one row of five equal grid cells.
	 */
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
	/**
	 * Starts out showing the time the GUI was built; jobsite() replaces it with the edited
	 * jobsite's date.
	 */
	private JLabel creationDateField;
	JLabel dateCreated;
	/**
	 * Milliseconds since the epoch; this value is copied into the returned message.
	 */
	long creationDate;

	//
	// Source material
	//
	public String[] sourceSensors;
	/**
	 * These arrays are read each time a "+" button is pressed, so reassigning them after
	 * construction changes the later choices.
	 */
	public String[] sourceMessageBoards;
	public String[] sourceArrowBoards;
	public String[] sourceRsts;
	public String[] sourceCameras;

	//
	// Data
	//
	private final ArrayList<String> sensors = new ArrayList<String>();
	/**
	 * Each list holds the names shown in its column, in the order they were added. Nothing here
	 * rejects a name that is already in the list.
	 */
	private final ArrayList<String> messageBoards = new ArrayList<String>();
	private final ArrayList<String> arrowBoards = new ArrayList<String>();
	private final ArrayList<String> rsts = new ArrayList<String>();
	private final ArrayList<String> cameras = new ArrayList<String>();
	
	// There are two possible cases: We edit an existing jobsite object, or we create
	// a new one. To keep things simple, the public function
	// jobsite(JobsiteMsg) is for when we're editing, and we instantiate
	// this object with a null currentJobsite if we're creating one.
	private final JobsiteMsg currentJobsite;

	//
	// === ctor =====================================================================
	//
	public JobsiteEditorWindow(String[] sensors, String[] messageBoards, String[] arrowBoards,
	                           String[] rsts, String[] cameras, JobsiteMsg currentJobsite, 
	                           Consumer<JobsiteMsg> handler, JobsitesPage jobsitePage) {

		this.handler = handler;
		this.jobsitePage = jobsitePage;

		// The arrays are stored by reference, not copied.
		sourceSensors      = sensors;
		sourceMessageBoards   = messageBoards;
		sourceArrowBoards  = arrowBoards;
		sourceRsts         = rsts;
		sourceCameras      = cameras;
		
		
		this.currentJobsite = currentJobsite;

		// createGUI must run before jobsite(), because jobsite() writes into the text areas and
		// panes that createGUI creates.
		createGUI();
		// A null jobsite means a new one is being created, so the fields stay blank and the date
		// stays at the current time.
		if (currentJobsite != null) {
			jobsite(currentJobsite);
		}

	}

	//
	// === function createGUI =======================================================
	//
	public void createGUI() {

		window = new JFrame(TR.get("Jobsite Editor"));
		Container mainPane = window.getContentPane();
		mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));

		//
		// Title
		//
		Box title_pane = Box.createHorizontalBox();
		mainPane.add(title_pane);
		title_pane.add(new JLabel(TR.get("Title:") + " "));
		titleInput = new JTextArea();
		title_pane.add(titleInput);

		//
		// Description
		//
		Box description_pane = Box.createHorizontalBox();
		mainPane.add(description_pane);
		description_pane.add(new JLabel(TR.get("Description:") + " "));
		descInput = new JTextArea();
		description_pane.add(descInput);

		//
		// Creation date
		//
		Box date_created_pane = Box.createHorizontalBox();
		mainPane.add(date_created_pane);
		// This is the default creation date for a new jobsite; an edited jobsite overwrites it
		// with its stored date.
		creationDate = System.currentTimeMillis();
		creationDateField = new JLabel(TR.get("Jobsite Creation Date: ") + new Date(creationDate));
		date_created_pane.add(creationDateField);

		//
		// Assets
		//
		assetsPane = new Container();
		assetsPane.setLayout(new GridLayout(1, 5));
		mainPane.add(assetsPane);

		//
		// Sensors
		//
		sensorPane = Box.createVerticalBox();
		sensorScrollPane = new JScrollPane(sensorPane);
		// The oversized preferred size makes each column ask for more room than the window has, so
		// the layouts stretch the asset row to fill the spare space.
		sensorScrollPane.setPreferredSize(new Dimension(10000, 10000));
		sensorScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Keeping the vertical bar always visible keeps the column width steady as rows are added.
		sensorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sensorScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Sensors")));
		assetsPane.add(sensorScrollPane);

		// The button is the first child of the vertical box, so every asset row added later
		// appears below it.
		JButtonNormal button = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
		button.setToolTipText("Add a Sensor to this jobsite");
		sensorPane.add(button);
		// Each column's listener passes that column's own source array, list, pane and scroll
		// pane, so the shared addAsset code only touches that column.
		button.addActionListener(e -> {
			addAsset("Select a Sensor", sourceSensors, sensors, sensorPane, sensorScrollPane);
		});

		//
		// Message Boards
		//
		mbPane = Box.createVerticalBox();
		mbScrollPane = new JScrollPane(mbPane);
		mbScrollPane.setPreferredSize(new Dimension(10000, 10000));
		mbScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mbScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		mbScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Message Boards")));
		assetsPane.add(mbScrollPane);

		button = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonLarge);
		button.setToolTipText("Add a Message Board to this jobsite");
		mbPane.add(button);
		button.addActionListener(e -> {
			addAsset("Select a Message Board", sourceMessageBoards, messageBoards, mbPane, mbScrollPane);
		});

		//
		// Arrow Boards
		//
		abPane = Box.createVerticalBox();
		abScrollPane = new JScrollPane(abPane);
		abScrollPane.setPreferredSize(new Dimension(10000, 10000));
		abScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		abScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		abScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Arrow Boards")));
		assetsPane.add(abScrollPane);

		button = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
		button.setToolTipText("Add an Arrow Board to this jobsite");
		abPane.add(button);
		button.addActionListener(e -> {
			addAsset("Select an Arrow Board", sourceArrowBoards, arrowBoards, abPane, abScrollPane);
		});

		//
		// RSTs
		//
		rstPane = Box.createVerticalBox();
		rstScrollPane = new JScrollPane(rstPane);
		rstScrollPane.setPreferredSize(new Dimension(10000, 10000));
		rstScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		rstScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		rstScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("RSTs")));
		assetsPane.add(rstScrollPane);

		button = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
		button.setToolTipText("Add an RST to this jobsite");
		rstPane.add(button);
		button.addActionListener(e -> {
			addAsset("Select an RST", sourceRsts, rsts, rstPane, rstScrollPane);
		});

		//
		// Cameras
		//
		cameraPane = Box.createVerticalBox();
		cameraScrollPane = new JScrollPane(cameraPane);
		cameraScrollPane.setPreferredSize(new Dimension(10000, 10000));
		cameraScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		cameraScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		cameraScrollPane.setBorder(BorderFactory.createTitledBorder(TR.get("Cameras")));
		assetsPane.add(cameraScrollPane);

		button = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
		button.setToolTipText("Add a Camera to this jobsite");
		cameraPane.add(button);
		button.addActionListener(e -> {
			addAsset("Select a Camera", sourceCameras, cameras, cameraPane, cameraScrollPane);
		});

		//
		// Footers
		//
		Box footer = Box.createHorizontalBox();
		mainPane.add(footer);
		footer.add(Box.createHorizontalGlue());
		
		JButtonNegativeAction cancelButton = new JButtonNegativeAction(TR.get("Cancel"), SmartzoneGuiConstants.buttonLarge);
		// Cancel discards the entered data without calling the handler.
		cancelButton.addActionListener(e -> { window.dispose(); });
		footer.add(cancelButton);
		footer.add(Box.createHorizontalStrut(16));
		
		JButtonNormal okButton = new JButtonNormal(TR.get("OK"), SmartzoneGuiConstants.buttonLarge);
		// The window stays open if returnJobsite rejects the title.
		okButton.addActionListener(e -> { returnJobsite(); });
		footer.add(okButton);

		window.setSize(new Dimension(1280, 640));
		window.setVisible(true);
		// The window is moved to the mouse pointer after it is shown.
		window.setLocation(MouseInfo.getPointerInfo().getLocation());
		
	}

	/*** Asset control functions ***/

	//
	// === function addAsset ========================================================
	//
	private void addAsset(String text, String[] sources, ArrayList<String> currentList, Container container, JScrollPane scrollPane) {
		ListDialog<String>dialog = new ListDialog<String>(true);
		String selection = dialog.getSelection(text, "Add", sources, null);
		// A null or empty selection adds nothing.
		if(!(selection==null || selection.isEmpty())) {
			addAssetComponent(selection, currentList, container, scrollPane);
		}
	}

	//
	// === function addAssetComponent ===============================================
	//
	private void addAssetComponent(String name, ArrayList<String> currentList, Container container, JScrollPane scrollPane) {

		//
		// Create the component (sensor, MB, etc) for this asset and add it to the editor
		//
		JPanel line = new JPanel();
		// A horizontal, left-aligned panel lines each row up against the left edge of the column.
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		line.setAlignmentX(Component.LEFT_ALIGNMENT);

		JButtonNegativeAction delete = new JButtonNegativeAction("X", SmartzoneGuiConstants.buttonSmall);
		// The lambda captures this row's name and panel, so a click removes exactly this panel and
		// one list entry equal to its name.
		delete.addActionListener(e -> {
			deleteAsset(currentList, container, name, line);
		});
		delete.setToolTipText("Remove this asset from the jobsite.");
		line.add(delete);

		JLabel label = new JLabel(name);
		label.setToolTipText(name);
		line.add(label);

		// The list and the container are updated together, so returnJobsite sees exactly the rows
		// on screen.
		currentList.add(name);
		container.add(line);
		// The window is already visible, so revalidate and repaint are needed for the new row to
		// be laid out and drawn.
		container.revalidate();
		container.repaint();

		//
		// Scroll the list to the bottom
		//
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JScrollBar bar = scrollPane.getVerticalScrollBar();
				bar.setValue(bar.getMaximum());
			}
		});
	}

	//
	// === function deleteAsset =====================================================
	//
	private void deleteAsset(ArrayList<String> currentList, Container container, String asset, JPanel line) {
		// ArrayList.remove(Object) drops the first equal entry. For example, with ["A","B","A"],
		// deleting the third row gives ["B","A"]: the count and contents still match the rows, but
		// the order may not.
		currentList.remove(asset);
		container.remove(line);
		container.revalidate();
		container.repaint();
	}

	//
	// === function validateJobsiteTitle ===========================================
	//
	private boolean validateJobsiteTitle() {

		// The jobsite must have a non-empty title that isn't a duplicate of 
		// an existing title, except for the current jobsite.

		boolean titleIsValid = true;
		// The title is trimmed, so a title of only spaces counts as empty.
		String title = titleInput.getText().trim();

		if (title.length() < 1) {
			titleIsValid = false;
		}
		else {
			for (var j : jobsitePage.getJobsites()) {
				// The check compares objects by reference, so the edited jobsite is skipped only
				// if getJobsites returns that same object. The title match is exact and
				// case-sensitive: an input of " Main St " matches an existing "Main St", but "main
				// st" does not.
				if (j != currentJobsite && j.title.equals(title)) {
					titleIsValid = false;
				}
			}
		}

		return titleIsValid;

	}
	
	//
	// === function returnJobsite =====================================================
	//
	private void returnJobsite() {

		// On a bad title the user is alerted and the window stays open with everything entered
		// still in place.
		if (!validateJobsiteTitle()) {
			CommandCenter.alert("Please enter a unique title for this jobsite.");
			return;
		}

		// A new message is built even when editing, so currentJobsite itself is never modified.
		MsgJobsiteList.JobsiteMsg jobsite = new MsgJobsiteList.JobsiteMsg();
		jobsite.title = titleInput.getText().trim();
		jobsite.description = descInput.getText().trim();
		jobsite.dateCreated = creationDate;
		
		// Each list is copied into an array of its exact size, in display order; an empty column
		// becomes an empty array, not null.
		jobsite.sensors = sensors.toArray(new String[sensors.size()]);
		jobsite.messageBoards = messageBoards.toArray(new String[messageBoards.size()]);
		jobsite.arrowBoards = arrowBoards.toArray(new String[arrowBoards.size()]);
		jobsite.rsts = rsts.toArray(new String[rsts.size()]);
		jobsite.cameras = cameras.toArray(new String[cameras.size()]);
		

		// The window is disposed before the handler runs.
		window.dispose();
		handler.accept(jobsite);
	}

	//
	// === function jobsite =====================================================
	//
	public void jobsite(MsgJobsiteList.JobsiteMsg jobsite) {
		
		// Titles and dates are replaced, but asset rows are appended to the current lists, so a
		// second call would add every asset again.
		titleInput.setText(jobsite.title);
		descInput.setText(jobsite.description);
		// The stored creation date is kept, so editing a jobsite preserves its original date.
		creationDate = jobsite.dateCreated;
		creationDateField.setText(TR.get("Jobsite Creation Date: ") + new Date(jobsite.dateCreated));

		// A null asset array is skipped and leaves that column empty.
		if (jobsite.sensors != null) {
			for (String id : jobsite.sensors)
				addAssetComponent(id, sensors, sensorPane, sensorScrollPane);
		}

		if (jobsite.messageBoards != null) {
			for (String id : jobsite.messageBoards)
				addAssetComponent(id, messageBoards, mbPane, mbScrollPane);
		}

		if (jobsite.arrowBoards != null) {
			for (String id : jobsite.arrowBoards)
				addAssetComponent(id, arrowBoards, abPane, abScrollPane);
		}

		if (jobsite.rsts != null) {
			for (String id : jobsite.rsts)
				addAssetComponent(id, rsts, rstPane, rstScrollPane);
		}

		if (jobsite.cameras != null) {
			for (String id : jobsite.cameras)
				addAssetComponent(id, cameras, cameraPane, cameraScrollPane);
		}

		// The asset grid is revalidated so the rows added above are laid out.
		assetsPane.revalidate();
	}

}
