package com.seltanex.smartzone;

import com.seltanex.commandcenter.CommandCenter;
import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgSmartZoneDemo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * Dialog for resetting, deleting and creating demo organizations; server replies arrive through
 * demoReset, demoDeleted, demoCreated and demoStatus.
 */
public class SmartZoneDemoManager extends JDialog {

	private static final long serialVersionUID = 1L;
	private final String LOG_ID = "SmartZoneDemoCreator";
	JFrame parent;

	MsgOrganizationList.Organization[] organizations;
	String[] sortedOrgNames = new String[0];

	/** Test fn. */
	public static void main(String[] args) {
		// Passing null organizations leaves the drop-down empty.
		new SmartZoneDemoManager(null, null);
	}


	HashMap<String, String> name_to_org_id = new HashMap<>();
	JTextArea statusLabel;
	JComboBox<String> orgList;
	JTextField newDemoNameField;


	/**
	 * Constructor
	 * 
	 * @param f JFrame as parent
	 */
	public SmartZoneDemoManager(JFrame f, MsgOrganizationList.Organization[] organizations) {
		super();
		parent = f;
		this.organizations = organizations;

		if (organizations != null) {
			ArrayList<String> organizationNames = new ArrayList<>();
			for (MsgOrganizationList.Organization o : organizations) {
				// Only enabled organizations whose name contains the demo marker are listed,
				// excluding the one named exactly "SmartZone Demo".
				if (o.enabled && o.name.contains("SmartZone Demo") && !o.name.equals("SmartZone Demo")) {
					organizationNames.add(o.name);
					// Names serve as keys, so two listed organizations with the same name keep
					// only the later id.
					name_to_org_id.put(o.name, o.id);
				}
			}
			Collections.sort(organizationNames);
			sortedOrgNames = organizationNames.toArray(new String[organizationNames.size()]);
		}

		createGui();
	}


	/** Put GUI creation in separate method. Keeps it separate from var initializations. */
	private void createGui() {

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(3, 1));
		setContentPane(mainPanel);
		setTitle("SmartZone Demo Manager");


		// section 1: reset or delete demo organizations
		JPanel p1 = new JPanel();
		p1.setBorder(new BevelBorder(BevelBorder.LOWERED));
		p1.setLayout(new BorderLayout());
		mainPanel.add(p1);


		// section 2: create new demo organizations
		JPanel p2 = new JPanel();
		p2.setBorder(new BevelBorder(BevelBorder.LOWERED));
		p2.setLayout(new BorderLayout());
		mainPanel.add(p2);


		// section 3: status line
		JPanel p3 = new JPanel();
		p3.setLayout(new BorderLayout());
		mainPanel.add(p3);


		// BUILD SECTION ONE OF GUI
		JPanel selectPanel = new JPanel();
		selectPanel.setLayout(new BorderLayout());
		p1.add(selectPanel, BorderLayout.NORTH);

		JLabel label = new JLabel("  Select an existing SmartZone Demo organization:  ");
		selectPanel.add(label, BorderLayout.BEFORE_LINE_BEGINS);

		// blank placeholder label, updated once a selection is made in the drop-down menu 'orgList' below
		JLabel orgNameLabel = new JLabel("                  ");
		p1.add(orgNameLabel, BorderLayout.CENTER);

		// add a drop-down menu of all existing demo organizations
		// each entry is an organization name ending in "SmartZone Demo"
		orgList = new JComboBox<String>();
		// orgList must exist before updateOrgList runs because it sets the model on it.
		updateOrgList(false, "");
		selectPanel.add(orgList);
		p1.add(Box.createVerticalGlue());

		// add buttons to reset or delete the demo
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		selectPanel.add(buttonPanel, BorderLayout.SOUTH);
		JButton b1 = new JButton("Reset Demo");
		// The button is only enabled after a selection, so getSelectedItem is expected to be
		// non-null here.
		b1.addActionListener(e -> {
			String orgName = orgList.getSelectedItem().toString();
			if (orgName.contains("SmartZone Demo")) {
				// confirm that this was really what they wanted to do
				int userChoice = JOptionPane.showConfirmDialog(parent, TR.get("Resetting this demo will remove all modifications made to the scenarios and assets and restore them to their original state. Are you sure?"), TR.get("Delete SmartZone Demo"), JOptionPane.YES_NO_OPTION);
				// returns 0 for yes, 1 for no
				if (userChoice != JOptionPane.YES_OPTION) {
					return;
				}
				resetDemo(name_to_org_id.get(orgName));
			} else {
				updateStatus(SmartzoneGuiConstants.negative_red, "Please select a SmartZone Demo organization to reset.");
			}
		});
		buttonPanel.add(b1);
		b1.setEnabled(false); // disable button until drop-down menu has been used to make a selection

		JButton b2 = new JButton("Delete");
		b2.addActionListener(e -> {
			String orgName = orgList.getSelectedItem().toString();
			if (orgName.contains("SmartZone Demo")) {
				// confirm that this was really what they wanted to do
				int userChoice = JOptionPane.showConfirmDialog(parent, TR.get("Deleting this demo will peramently delete the demo organization and all associated assets. Are you sure?"), TR.get("Delete SmartZone Demo"), JOptionPane.YES_NO_OPTION);
				// returns 0 for yes, 1 for no
				if (userChoice != JOptionPane.YES_OPTION) {
					return;
				}
				deleteDemo(name_to_org_id.get(orgName));
			} else {
				updateStatus(SmartzoneGuiConstants.negative_red, "Deleting an organization that is not a SmartZone Demo is not available.");
			}
		});
		buttonPanel.add(b2);
		b2.setEnabled(false); // disable button until drop-down menu has been used to make a selection

		// event listener for the combo box
		orgList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String orgName = orgList.getSelectedItem().toString();
				orgNameLabel.setText(orgName);
				b1.setEnabled(true);
				b2.setEnabled(true);
				revalidate();
				repaint();
			}
		});


		// BUILD SECTION TWO OF GUI
		JPanel createPanel = new JPanel();
		createPanel.setLayout(new BorderLayout());
		p2.add(createPanel, BorderLayout.CENTER);
		label = new JLabel("  Or create a new SmartZone Demo");
		createPanel.add(label, BorderLayout.NORTH);

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BorderLayout());
		createPanel.add(infoPanel, BorderLayout.CENTER);
		JTextArea info = new JTextArea("Enter a name for the demo organization (eg. your name). Do not include 'SmartZone Demo', that will automatically be added to the end of the name you enter.");
		info.setForeground(SmartzoneGuiConstants.vermillion);
		info.setBackground(SmartzoneGuiConstants.clean);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setEditable(false);
		infoPanel.add(info, BorderLayout.NORTH);

		JPanel line = new JPanel();
		line.setLayout(new FlowLayout());
		infoPanel.add(line, BorderLayout.CENTER);
		newDemoNameField = new JTextField();
		newDemoNameField.setText("");
		newDemoNameField.setColumns(20);
		line.add(newDemoNameField);
		line.add(new JLabel(" SmartZone Demo"));

		// demo duration in days
		JPanel durationPanel = new JPanel();
		durationPanel.setLayout(new FlowLayout());
		infoPanel.add(durationPanel, BorderLayout.SOUTH);
		label = new JLabel("Duration of demo (in days): ");
		durationPanel.add(label);
		JTextField validDaysField = new JTextField();
		validDaysField.setText("90");
		durationPanel.add(validDaysField);

		// buttons for creating demo
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		createPanel.add(buttonPanel, BorderLayout.SOUTH);
		JButton b = new JButton("Create");
		b.addActionListener(e -> {
			try {
				// A non-numeric or empty day count throws here and is reported by the catch below
				// before the name is checked.
				int validDays = Integer.parseInt(validDaysField.getText().trim());
				// ensure demo name is valid and does not already exist
				String newDemoName = newDemoNameField.getText().trim() + " SmartZone Demo";
				// The raw field is tested, since the composed name is never empty.
				if (newDemoNameField.getText().trim().isEmpty()) {
					updateStatus(SmartzoneGuiConstants.negative_red, "The demo name cannot be empty.");
				} else if (name_to_org_id.containsKey(newDemoName)) {
					updateStatus(SmartzoneGuiConstants.negative_red, newDemoName + " already exists. Please select it from the drop down above for management options.");
				} else {
					// create the new demo
					updateStatus(SmartzoneGuiConstants.vermillion, "Creating a new SmartZone Demo for " + newDemoName + ". Please wait.");
					createDemo(newDemoName, validDays);
				}
			} catch (Exception ex) {
				updateStatus(SmartzoneGuiConstants.negative_red, "Please enter a valid number of days for the duration of this demo.");
			}
		});
		buttonPanel.add(b);


		// BUILD SECTION THREE OF GUI (just the status label)
		// update the status of this label by using updateStatus(Color, String)
		statusLabel = new JTextArea();
		statusLabel.setText(" ");
		statusLabel.setForeground(SmartzoneGuiConstants.vermillion);
		statusLabel.setBackground(SmartzoneGuiConstants.clean);

		statusLabel.setLineWrap(true);
		statusLabel.setWrapStyleWord(true);
		statusLabel.setEditable(false);
		statusLabel.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));
		statusLabel.setPreferredSize(new Dimension(600, 100));
		p3.add(statusLabel, BorderLayout.BEFORE_LINE_BEGINS);


		// final window set ups.
		setMinimumSize(new Dimension(600, 600));
		setPreferredSize(new Dimension(600, 600));
		pack();
		setVisible(true);

	}

	/**
	 * Update the drop-down menu listing all available demos to manage.
	 * @param remove True if an item should be removed from the drop-down menu (demo was deleted)
	 * @param orgName The organization to remove if removing; otherwise the organization to add,
	 * or empty to add nothing.
	 */
	private void updateOrgList(boolean remove, String orgName) {
		ArrayList<String> organizationNames = new ArrayList<>();
		for (String s : sortedOrgNames) {
			if (remove) {
				if (!s.equals(orgName)) {
					System.out.println("compared " + s + " to " + orgName);
					organizationNames.add(s);
				}
			} else {
				organizationNames.add(s);
			}
		}
		// Adding happens only when the name is non-empty, so updateOrgList(false, "") just
		// rebuilds the sorted model.
		if (!remove && !orgName.isEmpty()) {
			organizationNames.add(orgName);
		}
		Collections.sort(organizationNames);
		sortedOrgNames = organizationNames.toArray(new String[organizationNames.size()]);
		// refresh the GUI
		orgList.setModel(new DefaultComboBoxModel<String>(sortedOrgNames));
		revalidate();
		repaint();
	}

	// PERFORM ACTIONS ON MANAGEMENT BUTTONS
	public void resetDemo(String orgID) {
		updateStatus(SmartzoneGuiConstants.vermillion, "Resetting all assets related to this demo to their initial state. Please wait...");
		MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
		msg.orgID = orgID;
		msg.reset = true;
		try {
			CommandCenter.sendControlMessage(msg);
		} catch (IOException e) {
			updateStatus(SmartzoneGuiConstants.negative_red, "The SmartZone demo could not be reset. Please try again.");
		}
	}

	public void demoReset(String orgID, String result) {
		if (result.equals("success")) {
			updateStatus(SmartzoneGuiConstants.positive_green, "The SmartZone demo and all related assets have been reset to their initial state.");
		} else {
			updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to reset this SmartZone Demo: " + result);
		}
	}

	/**
	 * The drop-down is updated only when demoDeleted reports success.
	 */
	public void deleteDemo(String orgID) {
		updateStatus(SmartzoneGuiConstants.vermillion, "Removing all assets related to this demo. Please wait...");
		MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
		msg.orgID = orgID;
		msg.delete = true;
		try {
			CommandCenter.sendControlMessage(msg);
		} catch (IOException e) {
			updateStatus(SmartzoneGuiConstants.negative_red, "The SmartZone demo could not be deleted. Please try again.");
		}
	}

	public void demoDeleted(String orgName, String orgID, String result) {
		if (result.equals("success")) {
			updateStatus(SmartzoneGuiConstants.positive_green, "The " + orgName + " and all related assets have been deleted.");
			updateOrgList(true, orgName);
			name_to_org_id.remove(orgName);
		} else {
			updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to delete " + orgName + ": " + result);
		}
	}

	// ACTIONS TO CREATE A NEW DEMO
	public void updateStatus(Color statusColor, String status) {
		statusLabel.setForeground(statusColor);
		statusLabel.setText("STATUS: " + status);
		// Every status update clears the name field, including the progress message shown during
		// creation.
		newDemoNameField.setText("");
		revalidate();
		repaint();
	}

	public void createDemo(String orgName, int validDays) {
		updateStatus(SmartzoneGuiConstants.vermillion, "Creating the " + orgName + ". Please wait...");
		MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
		msg.orgName = orgName;
		msg.validDays = validDays;
		msg.create = true;
		try {
			CommandCenter.sendControlMessage(msg);
		} catch (IOException e) {
			updateStatus(SmartzoneGuiConstants.negative_red, orgName + " could not be created. Please try again.");
		}
	}

	public void demoStatus(String orgName, String orgID, String result) {
		updateStatus(SmartzoneGuiConstants.vermillion, result);
	}

	/**
	 * The list and the name map are updated only on success, keeping duplicate detection in step
	 * with the drop-down.
	 */
	public void demoCreated(String orgName, String orgID, String result) {
		if (result.equals("success")) {
			updateStatus(SmartzoneGuiConstants.positive_green, orgName + " and all related assets have been created and are ready for use. You can log in to your new organization using the default username 'demo' and the default password 'password'. Please modify the default password at your convenience.");
			updateOrgList(false, orgName); // update the drop-down menu with the new entry
			name_to_org_id.put(orgName, orgID);
		} else {
			updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to create " + orgName + ": " + result);
		}
	}

} // end class
