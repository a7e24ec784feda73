/*
 * Dialog for managing demo organizations: it lists the enabled demo organizations and sends
 * create, reset and delete requests as MsgSmartZoneDemo control messages through CommandCenter.
 * Each request method only reports a send failure itself. The outcome arrives later through
 * demoCreated, demoReset, demoDeleted or demoStatus, which update the status area and keep the
 * combo box, sortedOrgNames and name_to_org_id in step. The constructor fills sortedOrgNames and
 * the map before createGui builds the widgets. updateOrgList and updateStatus rely on orgList,
 * statusLabel and newDemoNameField, which createGui creates.
 */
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

public class SmartZoneDemoManager extends JDialog
{

    private static final long   serialVersionUID   = 1L;
    private final String        LOG_ID             = "SmartZoneDemoCreator";

    JFrame                      parent;                                                        // The parent frame.

    /**
     * Organizations as passed to the constructor; this may be null, as when main starts the
     * dialog.
     */
    MsgOrganizationList.Organization[] organizations;
    /**
     * Alphabetical names shown in the combo box, rebuilt by updateOrgList; it stays null when the
     * constructor gets no organizations.
     */
    String[]        			sortedOrgNames;
    
    
    /**
     * Opens the dialog with no parent and no organizations, so the combo box starts empty.
     */
    public static void main(String[] args) {
        new SmartZoneDemoManager(null, null);
    }
    
    // Collects the enabled SmartZone Demo organizations and builds the dialog.
    public SmartZoneDemoManager(JFrame f, MsgOrganizationList.Organization[] organizations)
    {
        parent = f;
        this.organizations = organizations;
        
    	// With null organizations nothing is collected, and updateOrgList copes with
    	// sortedOrgNames still being null.
    	if(organizations != null){
    		ArrayList<String> organizationNames = new ArrayList<>();
    		for (MsgOrganizationList.Organization o : organizations) {
    		   // Keeps enabled organizations whose names contain the demo marker, but not the bare
    		   // marker itself: "Ann SmartZone Demo" is listed, "SmartZone Demo" is not.
    		   if (o.enabled && o.name.contains("SmartZone Demo") && !o.name.equals("SmartZone Demo")) {
    		    	organizationNames.add(o.name);
    		    	// If two organizations share a name, the list shows it twice but the map keeps
    		    	// only the id seen last.
    		    	name_to_org_id.put(o.name, o.id);
    		   }
    		}
    		// Natural String order is case-sensitive, so "Zed SmartZone Demo" sorts before "ann
    		// SmartZone Demo".
    		Collections.sort(organizationNames);
    		sortedOrgNames = organizationNames.toArray(new String[organizationNames.size()]);
    	}
        
        // Setup the GUI.
        createGui();
    } // constructor

    
    
    /**
     * Maps each listed display name to its organization id; the buttons look ids up by the
     * selected name. Field initializers run before the constructor body, so the map already exists
     * when the constructor fills it.
     */
    HashMap<String, String> name_to_org_id = new HashMap<String, String>();
    
    
    /**
     * Status text area written by updateStatus; it is null until createGui has run.
     */
    JTextArea statusLabel;
    
    private void createGui()
    {
        JPanel mainPanel = new JPanel();
        // Three equal rows: select an existing demo, create a new one, and status.
        mainPanel.setLayout(new GridLayout(3,1));
        setContentPane(mainPanel);
        setTitle("SmartZone Demo Manager");
        
        JPanel p1 = new JPanel();
        p1.setBorder(new BevelBorder(BevelBorder.LOWERED));
        p1.setLayout(new BorderLayout());
        mainPanel.add(p1);
        
        JPanel p2 = new JPanel();
        p2.setBorder(new BevelBorder(BevelBorder.LOWERED));
        p2.setLayout(new BorderLayout());
        mainPanel.add(p2);
        
        JPanel p3 = new JPanel();
        p3.setLayout(new BorderLayout());
        mainPanel.add(p3);
        
        JPanel selectPanel = new JPanel();
        selectPanel.setLayout(new BorderLayout());
        p1.add(selectPanel, BorderLayout.NORTH);
        JLabel label = new JLabel("  Select an existing SmartZone Demo organization:  ");
        selectPanel.add(label, BorderLayout.BEFORE_LINE_BEGINS);
        // Holds spaces so the label has width before any selection; the combo box listener
        // replaces the text.
        JLabel orgNameLabel = new JLabel("                  ");
        p1.add(orgNameLabel, BorderLayout.CENTER);
        orgList = new JComboBox<String>();
        // orgList must exist before this call because updateOrgList replaces its model. An empty
        // name with remove=false only re-sorts the names collected by the constructor.
        updateOrgList(false, "");
        selectPanel.add(orgList);
        p1.add(Box.createVerticalGlue());
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        selectPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        JButton b1 = new JButton("Reset Demo");
        b1.addActionListener(e -> {
        	// The display name is used as the key into name_to_org_id to find the id sent with the
        	// request.
        	String orgName = orgList.getSelectedItem().toString();
        	if(orgName.contains("SmartZone Demo")) {
                 int confirm = JOptionPane.showConfirmDialog(parent, TR.get("Resetting this demo will remove all modifications made to the scenarios and assets and restore them to their original state. Are you sure?"), TR.get("Delete SmartZone Demo"), JOptionPane.YES_NO_OPTION);
                 // Only an explicit Yes proceeds; No or closing the dialog (CLOSED_OPTION) aborts
                 // the reset.
                 if (confirm != JOptionPane.YES_OPTION) return;
                 // This only sends the request; demoReset reports whether it worked.
                 resetDemo(name_to_org_id.get(orgName));
        	}
        	else {
        		 updateStatus(SmartzoneGuiConstants.negative_red,"Please select a SmartZone Demo organization to reset.");
        	}
        });
        buttonPanel.add(b1);
        // Stays disabled until the combo box fires an action event, which happens when an item is
        // chosen, so a selection exists on the first click.
        b1.setEnabled(false);
        
        JButton b2 = new JButton("Delete");
        b2.addActionListener(e -> {
        	String orgName = orgList.getSelectedItem().toString();
        	if(orgName.contains("SmartZone Demo")) {
                 int confirm = JOptionPane.showConfirmDialog(parent, TR.get("Deleting this demo will peramently delete the demo organization and all associated assets. Are you sure?"), TR.get("Delete SmartZone Demo"), JOptionPane.YES_NO_OPTION);
                 // As with reset, closing the confirm dialog is treated as No, so the delete
                 // goes ahead only on Yes.
                 if (confirm != JOptionPane.YES_OPTION) return;
                 // The id sent is the one stored for this name, and demoDeleted later removes the
                 // name from the list and the map.
                 deleteDemo(name_to_org_id.get(orgName));
        	}
        	else {
        		 updateStatus(SmartzoneGuiConstants.negative_red,"Deleting an organization that is not a SmartZone Demo is not available.");
        	}
        });
        buttonPanel.add(b2);
        b2.setEnabled(false);
       
		orgList.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					String orgName = orgList.getSelectedItem().toString();
					// Shows the chosen name and enables Reset and Delete, which stay enabled from
					// then on.
					orgNameLabel.setText(orgName);
                    b1.setEnabled(true);
                    b2.setEnabled(true);
					revalidate();
			    	repaint();
				}
			});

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
        
        JPanel durationPanel = new JPanel();
        durationPanel.setLayout(new FlowLayout());
        infoPanel.add(durationPanel, BorderLayout.SOUTH);

        label = new JLabel("Duration of demo (in days): ");
        durationPanel.add(label);
        
        JTextField validDaysField = new JTextField();
        // The default duration is 90 days; the text is parsed only when Create is pressed.
        validDaysField.setText("90");
        durationPanel.add(validDaysField);
        
        
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        createPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        JButton b  = new JButton("Create");
        b.addActionListener(e -> {
		    int validDays;
	    	 try {
	    		 // The days are parsed first, so a value such as "ninety" or an empty field jumps
	    		 // to the catch block even when the name is also empty. The catch block handles
	    		 // any exception with the duration message.
	    		 validDays = Integer.parseInt(validDaysField.getText().trim());
	    		 // the " SmartZone Demo" suffix is always appended to the entered name
	    		 String newDemoName = newDemoNameField.getText().trim() + " SmartZone Demo";
	    		 // Checks the raw field because newDemoName always has the suffix and is never
	    		 // empty. For example, "   " trims to empty and is rejected.
	    		 if(newDemoNameField.getText().trim().isEmpty()) updateStatus(SmartzoneGuiConstants.negative_red, "The demo name cannot be empty.");
                 else if(name_to_org_id.containsKey(newDemoName)) { 
                	 updateStatus(SmartzoneGuiConstants.negative_red, newDemoName + " already exists. Please select it from the drop down above for management options.");
                 }
                 else {
	    			 updateStatus(SmartzoneGuiConstants.vermillion, "Creating a new SmartZone Demo for " + newDemoName + ". Please wait.");
	    			 // createDemo immediately replaces the message above with its own status text.
	    			 createDemo(newDemoName, validDays);
	    		 }
	    	 }
	    	 catch(Exception ex) {
	    		 updateStatus(SmartzoneGuiConstants.negative_red, "Please enter a valid number of days for the duration of this demo.");
	    	 }
		});
		buttonPanel.add(b);
		
        statusLabel = new JTextArea();
        statusLabel.setText(" ");
        statusLabel.setForeground(SmartzoneGuiConstants.vermillion);
        statusLabel.setBackground(SmartzoneGuiConstants.clean);
        statusLabel.setLineWrap(true);
        statusLabel.setWrapStyleWord(true);
        statusLabel.setEditable(false);
        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, SmartzoneGuiConstants.buttonMedium));
        // Fixed preferred size, so long status messages wrap within 600 by 100 pixels.
        statusLabel.setPreferredSize(new Dimension(600, 100));
		p3.add(statusLabel, BorderLayout.BEFORE_LINE_BEGINS);

        setMinimumSize(new Dimension(600,600));
        setPreferredSize(new Dimension(600,600));
        pack();
        // The dialog opens as part of construction. No modality is set, so it does not block the
        // parent frame.
        setVisible(true);
    } // createGui
    
    
    
    JComboBox<String> orgList;
    JTextField newDemoNameField;
    
    /**
     * With remove=true, every name equal to orgName is dropped. With remove=false, all names are
     * kept and orgName is appended unless it is empty. In both cases the list is re-sorted and the
     * combo box gets a fresh model built from the array.
     */
    private void updateOrgList(boolean remove, String orgName) {
    	      ArrayList<String> organizationNames = new ArrayList<>();
    	      if(sortedOrgNames != null) {
    	      for(String s : sortedOrgNames){
    	    	  if(remove) {
    	    		  if(!s.equals(orgName)) {
    	    			  System.out.println("compared " +s+" to "+orgName);
    	    			  organizationNames.add(s);
    	    		  }
    	    	  }
    	    	  else organizationNames.add(s);
    	      }
    	      }
    	     
    	      // Appends without a duplicate check, so adding a name that is already present lists
    	      // it twice.
    	      if(!remove && !orgName.isEmpty())organizationNames.add(orgName);
    	      Collections.sort(organizationNames);
    	      sortedOrgNames = organizationNames.toArray(new String[organizationNames.size()]);
    	      orgList.setModel(new DefaultComboBoxModel<String>(sortedOrgNames));
    	      revalidate();
    	      repaint();
    }
    
    /**
     * Sends a reset request for the given id. Only an IOException while sending is reported here;
     * the server's answer goes to demoReset.
     */
    public void resetDemo(String orgID) {
   	 	updateStatus(SmartzoneGuiConstants.vermillion, "Resetting all assets related to this demo to their initial state. Please wait...");
    	MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
    	msg.orgID = orgID;
    	msg.reset = true;
    	try {
    		CommandCenter.sendControlMessage(msg);
    	}
    	catch(IOException e) {
    		updateStatus(SmartzoneGuiConstants.negative_red, "The SmartZone demo could not be reset. Please try again.");
    	}
    }
    
    /**
     * Only the exact string "success" counts as success. Any other result text is shown after the
     * error prefix.
     */
    public void demoReset(String orgID, String result) {
		if(result.equals("success")) {
			updateStatus(SmartzoneGuiConstants.positive_green, "The SmartZone demo and all related assets have been reset to their initial state.");
		}
		else updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to reset this SmartZone Demo: "+result);
    }
    
    /**
     * Sends a delete request for the id. The answer arrives in demoDeleted, which is the only
     * place the list and the map are changed.
     */
    public void deleteDemo(String orgID) {
   	 	updateStatus(SmartzoneGuiConstants.vermillion, "Removing all assets related to this demo. Please wait...");
    	MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
    	msg.orgID = orgID;
    	msg.delete = true;
    	try {
    		CommandCenter.sendControlMessage(msg);
    	}
    	catch(IOException e) {
    		updateStatus(SmartzoneGuiConstants.negative_red, "The SmartZone demo could not be deleted. Please try again.");
    	}
    }
    
    /**
     * On success, removes the name from both the combo box and name_to_org_id. Dropping it from
     * the map frees the name for a later Create.
     */
    public void demoDeleted(String orgName, String orgID, String result) {
		if(result.equals("success")) {
			updateStatus(SmartzoneGuiConstants.positive_green, "The "+orgName+" and all related assets have been deleted.");
			updateOrgList(true, orgName);
			name_to_org_id.remove(orgName);
		}
		else updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to delete " + orgName + ": "+result);
    }
    
    /**
     * Prefixes "STATUS: " and also clears the demo name field. Any status change, including an
     * error about the name, therefore makes the user retype the name.
     */
    public void updateStatus(Color statusColor, String status) {
    	statusLabel.setForeground(statusColor);
        statusLabel.setText("STATUS: "+status);
        newDemoNameField.setText("");
    	revalidate();
    	repaint();
    }
   
    /**
     * Sends the full suffixed name and the duration with the create flag but no id. The new id
     * only becomes known in demoCreated.
     */
    public void createDemo(String orgName, int validDays) {
   	 	updateStatus(SmartzoneGuiConstants.vermillion, "Creating the "+orgName+". Please wait...");
    	MsgSmartZoneDemo msg = new MsgSmartZoneDemo();
    	msg.orgName = orgName;
    	msg.validDays = validDays;
    	msg.create = true;
    	try {
    		CommandCenter.sendControlMessage(msg);
    	}
    	catch(IOException e) {
    		updateStatus(SmartzoneGuiConstants.negative_red, orgName+" could not be created. Please try again.");
    	}
    }
    
    /**
     * Progress updates show only the result text, in the neutral colour. The name and id arguments
     * are not used.
     */
    public void demoStatus(String orgName, String orgID, String result) {
		 updateStatus(SmartzoneGuiConstants.vermillion, result);
    }
    
    /**
     * On exact "success", adds the name to the combo box and maps it to the returned id. After
     * that, a Create with the same name is caught by the duplicate check.
     */
    public void demoCreated(String orgName, String orgID, String result) {
		if(result.equals("success")) {
			updateStatus(SmartzoneGuiConstants.positive_green, orgName+" and all related assets have been created and are ready for use. You can log in to your new organization using the default "
																				+ "username 'demo' and the default password 'password'. Please modify the default password at your convenience.");
			updateOrgList(false, orgName);
			name_to_org_id.put(orgName, orgID);
		}
		else updateStatus(SmartzoneGuiConstants.negative_red, "An error occurred while attempting to create " + orgName + ": "+result);
    }
    
}
