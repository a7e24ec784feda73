package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNegativeAction;
import com.seltanex.gui.SmartzoneGuiConstants.JButtonNormal;
import com.seltanex.gui.TR;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Editor window for one organization-based jobsite (a JobsiteNode): its name and five lists of
 * assets picked from the current organization's assets. On OK it builds a new JobsiteNode, with
 * the assets added and removed since the given node in addedAssets and deletedAssets, and passes
 * it to the handler; the given node is not modified. Cancel only closes the window.
 */
public class JobsiteManagementEditorWindow {

	Consumer<JobsiteNode> handler;
	JobsiteManagementPage jobsitePage;

	//
	// GUI elements
	//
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
	private JTextArea nameInput;

	//
	// Source material: the assets of the current organization that can be assigned
	//
	public JobsiteAssetListItem[] sourceSensors;
	public JobsiteAssetListItem[] sourceMessageBoards;
	public JobsiteAssetListItem[] sourceArrowBoards;
	public JobsiteAssetListItem[] sourceRsts;
	public JobsiteAssetListItem[] sourceCameras;

	//
	// Data
	//
	private final ArrayList<JobsiteAssetListItem> sensors = new ArrayList<JobsiteAssetListItem>();
	private final ArrayList<JobsiteAssetListItem> messageBoards = new ArrayList<JobsiteAssetListItem>();
	private final ArrayList<JobsiteAssetListItem> arrowBoards = new ArrayList<JobsiteAssetListItem>();
	private final ArrayList<JobsiteAssetListItem> rsts = new ArrayList<JobsiteAssetListItem>();
	private final ArrayList<JobsiteAssetListItem> cameras = new ArrayList<JobsiteAssetListItem>();

	// The jobsite being edited; its lists are the base the added and removed assets are taken from.
	private final JobsiteNode currentJobsite;

	public JobsiteManagementEditorWindow(JobsiteAssetListItem[] sensors, JobsiteAssetListItem[] messageBoards,
	                                     JobsiteAssetListItem[] arrowBoards, JobsiteAssetListItem[] rsts,
	                                     JobsiteAssetListItem[] cameras, JobsiteNode currentJobsite,
	                                     Consumer<JobsiteNode> handler, JobsiteManagementPage jobsitePage) {
		this.handler = handler;
		this.jobsitePage = jobsitePage;

		sourceSensors       = sensors;
		sourceMessageBoards = messageBoards;
		sourceArrowBoards   = arrowBoards;
		sourceRsts          = rsts;
		sourceCameras       = cameras;

		this.currentJobsite = currentJobsite;

		createGUI();
		jobsite(currentJobsite);
	}

	public void createGUI() {

		window = new JFrame(TR.get("Jobsite Editor"));
		Container mainPane = window.getContentPane();
		mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));

		//
		// Name
		//
		Box name_pane = Box.createHorizontalBox();
		mainPane.add(name_pane);
		name_pane.add(new JLabel(TR.get("Name:") + " "));
		nameInput = new JTextArea();
		name_pane.add(nameInput);

		//
		// Assets, one column each, in the order of the jobsite card
		//
		assetsPane = new Container();
		assetsPane.setLayout(new GridLayout(1, 5));
		mainPane.add(assetsPane);

		mbPane = Box.createVerticalBox();
		mbScrollPane = createColumn(mbPane, "Message Boards", "Select a Message Board", "Add a Message Board to this jobsite",
		                            () -> sourceMessageBoards, messageBoards);

		abPane = Box.createVerticalBox();
		abScrollPane = createColumn(abPane, "Arrow Boards", "Select an Arrow Board", "Add an Arrow Board to this jobsite",
		                            () -> sourceArrowBoards, arrowBoards);

		rstPane = Box.createVerticalBox();
		rstScrollPane = createColumn(rstPane, "RSTs", "Select an RST", "Add an RST to this jobsite",
		                             () -> sourceRsts, rsts);

		cameraPane = Box.createVerticalBox();
		cameraScrollPane = createColumn(cameraPane, "Cameras", "Select a Camera", "Add a Camera to this jobsite",
		                                () -> sourceCameras, cameras);

		sensorPane = Box.createVerticalBox();
		sensorScrollPane = createColumn(sensorPane, "Other Assets", "Select an Asset", "Add an asset to this jobsite",
		                                () -> sourceSensors, sensors);

		//
		// Footer
		//
		Box footer = Box.createHorizontalBox();
		mainPane.add(footer);
		footer.add(Box.createHorizontalGlue());

		JButtonNegativeAction cancelButton = new JButtonNegativeAction(TR.get("Cancel"), SmartzoneGuiConstants.buttonLarge);
		cancelButton.addActionListener(e -> { window.dispose(); });
		footer.add(cancelButton);
		footer.add(Box.createHorizontalStrut(16));

		JButtonNormal okButton = new JButtonNormal(TR.get("OK"), SmartzoneGuiConstants.buttonLarge);
		okButton.addActionListener(e -> { returnJobsite(); });
		footer.add(okButton);

		window.setSize(new Dimension(1280, 640));
		window.setVisible(true);
		window.setLocation(MouseInfo.getPointerInfo().getLocation());
	}

	private JScrollPane createColumn(Container pane, String title, String selectText, String tooltip,
	                                 java.util.function.Supplier<JobsiteAssetListItem[]> sources,
	                                 ArrayList<JobsiteAssetListItem> currentList) {
		JScrollPane scrollPane = new JScrollPane(pane);
		scrollPane.setPreferredSize(new Dimension(10000, 10000));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setBorder(BorderFactory.createTitledBorder(TR.get(title)));
		assetsPane.add(scrollPane);

		JButtonNormal button = new JButtonNormal(TR.get("+"), SmartzoneGuiConstants.buttonMedium);
		button.setToolTipText(tooltip);
		pane.add(button);
		button.addActionListener(e -> {
			addAsset(selectText, sources.get(), currentList, pane, scrollPane);
		});
		return scrollPane;
	}

	/*** Asset control functions ***/

	private void addAsset(String text, JobsiteAssetListItem[] sources, ArrayList<JobsiteAssetListItem> currentList,
	                      Container container, JScrollPane scrollPane) {
		// Only assets not already in this jobsite are offered.
		List<JobsiteAssetListItem> choices = new ArrayList<JobsiteAssetListItem>();
		if (sources != null) {
			for (JobsiteAssetListItem s : sources) {
				if (!currentList.contains(s))
					choices.add(s);
			}
		}

		ListDialog<JobsiteAssetListItem> dialog = new ListDialog<JobsiteAssetListItem>(true);
		JobsiteAssetListItem selection = dialog.getSelection(text, "Add",
		                                   choices.toArray(new JobsiteAssetListItem[choices.size()]), null);
		if (selection == null)
			return;

		// An asset that was in this jobsite when the editor opened may come back; any other asset
		// must not already be used by a jobsite of the organization.
		if (!isInCurrentJobsite(selection) && !jobsitePage.checkAssetAvailability(selection)) {
			CommandCenter.alert(selection.name + " " + TR.get("is already assigned to a jobsite."));
			return;
		}

		addAssetComponent(selection, currentList, container, scrollPane);
	}

	private boolean isInCurrentJobsite(JobsiteAssetListItem item) {
		return currentJobsite.messageBoards.contains(item) || currentJobsite.arrowBoards.contains(item)
		       || currentJobsite.rsts.contains(item) || currentJobsite.cameras.contains(item)
		       || currentJobsite.sensors.contains(item);
	}

	private void addAssetComponent(JobsiteAssetListItem item, ArrayList<JobsiteAssetListItem> currentList,
	                               Container container, JScrollPane scrollPane) {
		JPanel line = new JPanel();
		line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
		line.setAlignmentX(Component.LEFT_ALIGNMENT);

		JButtonNegativeAction delete = new JButtonNegativeAction("X", SmartzoneGuiConstants.buttonSmall);
		delete.addActionListener(e -> {
			deleteAsset(currentList, container, item, line);
		});
		delete.setToolTipText("Remove this asset from the jobsite.");
		line.add(delete);

		JLabel label = new JLabel(item.toString());
		label.setToolTipText(item.toString());
		line.add(label);

		currentList.add(item);
		container.add(line);
		container.revalidate();
		container.repaint();

		SwingUtilities.invokeLater(() -> {
			JScrollBar bar = scrollPane.getVerticalScrollBar();
			bar.setValue(bar.getMaximum());
		});
	}

	private void deleteAsset(ArrayList<JobsiteAssetListItem> currentList, Container container,
	                         JobsiteAssetListItem item, JPanel line) {
		currentList.remove(item);
		container.remove(line);
		container.revalidate();
		container.repaint();
	}

	/**
	 * The name must not be blank and must differ from the other jobsites' names.
	 */
	private boolean validateJobsiteName(String name) {
		if (name.length() < 1)
			return false;

		for (JobsiteManagementBox box : jobsitePage.jobsiteIdToBox.values()) {
			if (box.getName() != null && box.getName().equalsIgnoreCase(name)
			    && !box.getName().equalsIgnoreCase(currentJobsite.name)) {
				return false;
			}
		}
		return true;
	}

	private void returnJobsite() {
		String name = nameInput.getText().trim();
		if (!validateJobsiteName(name)) {
			CommandCenter.alert("Please enter a unique name for this jobsite.");
			return;
		}

		// A new node is always built; id and enabled state are carried over by the page.
		JobsiteNode jobsite = new JobsiteNode();
		jobsite.org = currentJobsite.org;
		jobsite.name = name;
		jobsite.displayLogAutoDownloadConfiguration = currentJobsite.displayLogAutoDownloadConfiguration;

		jobsite.messageBoards.addAll(messageBoards);
		jobsite.arrowBoards.addAll(arrowBoards);
		jobsite.rsts.addAll(rsts);
		jobsite.cameras.addAll(cameras);
		jobsite.sensors.addAll(sensors);

		collectChanges(currentJobsite.messageBoards, messageBoards, jobsite);
		collectChanges(currentJobsite.arrowBoards, arrowBoards, jobsite);
		collectChanges(currentJobsite.rsts, rsts, jobsite);
		collectChanges(currentJobsite.cameras, cameras, jobsite);
		collectChanges(currentJobsite.sensors, sensors, jobsite);

		window.dispose();
		handler.accept(jobsite);
	}

	// Assets in the edited list but not in the original are added; the reverse are removed.
	private void collectChanges(List<JobsiteAssetListItem> original, List<JobsiteAssetListItem> edited, JobsiteNode jobsite) {
		for (JobsiteAssetListItem item : edited) {
			if (!original.contains(item))
				jobsite.addedAssets.add(item);
		}
		for (JobsiteAssetListItem item : original) {
			if (!edited.contains(item))
				jobsite.deletedAssets.add(item);
		}
	}

	/**
	 * Loads the given jobsite's name and assets into the editor.
	 */
	public void jobsite(JobsiteNode jobsite) {
		nameInput.setText(jobsite.name);

		for (JobsiteAssetListItem item : jobsite.messageBoards)
			addAssetComponent(item, messageBoards, mbPane, mbScrollPane);
		for (JobsiteAssetListItem item : jobsite.arrowBoards)
			addAssetComponent(item, arrowBoards, abPane, abScrollPane);
		for (JobsiteAssetListItem item : jobsite.rsts)
			addAssetComponent(item, rsts, rstPane, rstScrollPane);
		for (JobsiteAssetListItem item : jobsite.cameras)
			addAssetComponent(item, cameras, cameraPane, cameraScrollPane);
		for (JobsiteAssetListItem item : jobsite.sensors)
			addAssetComponent(item, sensors, sensorPane, sensorScrollPane);

		assetsPane.revalidate();
	}
}
