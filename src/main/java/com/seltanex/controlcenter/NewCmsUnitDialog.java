/*
 * Shows a modal form for adding a unit or editing an existing one, and turns what the user enters
 * into a UnitData. Both constructors call createGui, which builds a grid of common fields, two
 * CardLayout cards and an optional service block. The Unit Type combo switches the cards through
 * itemStateChanged: one card holds the connection type list, the other holds the NTCIP transport
 * and port. The editing constructor then loads the stored unit into the controls. The caller next
 * calls getNewUnit, which opens the dialog and blocks until it closes. On Save, actionPerformed
 * validates the input, copies the controls into fields and maps display labels to stored
 * connection codes; getNewUnit then builds the result from those fields. Many controls exist only
 * for certain flags or account rights, so most reads check them for null first.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.util.SpringUtilities;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Serves as the ActionListener for the Save and Cancel buttons and the organization combo, and as
 * the ItemListener for the Unit Type combo that switches the cards.
 */
public class NewCmsUnitDialog implements ActionListener, ItemListener
       {
           private static final String LOG_ID = NewCmsUnitDialog.class.getName();
           /**
            * These hold the values copied from the controls when Save passes validation, and
            * getNewUnit builds the unit from them. Location, host, ids and dates are not copied
            * here: getNewUnit reads those controls or fields directly.
            */
           String id;
           /**
            * Holds a stored code such as "secure", "tcp/mux" or "ntcip", not the display label.
            * Save maps the selected label to a code, and the editing constructor maps a code back
            * to a label.
            */
           String connType;
           String connAddr;
           String description;
           String fontSet;
           String password;
           String transportType;
           
           /**
            * getNewUnit sets this true before showing the dialog, and only a successful Save sets
            * it false, so closing the window in any other way returns null.
            */
           boolean canceled;
           boolean autoOpen;
           
           JDialog dialog;
           JTextField idInput;
           JTextField connAddrInput;
           JTextField descriptionInput;
           JTextField passwordInput;
           JTextField ntcipConnPortInput;
           JCheckBox autoOpenInput;
           JComboBox<String> connTypeInput;
           JComboBox<String> ntcipTransportInput;
           JComboBox<String> fontSetInput;
           JButton saveButton;
           JButton cancelButton;
           
           /**
            * Null when adding a new unit. createGui, Save and getNewUnit all branch on it to
            * decide which rows appear and whether to copy or build a unit.
            */
           final UnitData unitToEdit;
           
           /**
            * Translated labels shown in the connection type combo. The editing constructor and
            * Save both compare against them, so the label-to-code mapping appears in two places
            * that must list the same pairs.
            */
           private final String solarnetName = TR.get("SolarNet");
           private final String secureName = TR.get("TCP/IP Network Secure, 2.1.0 and Newer");
           private final String tcpmuxName = TR.get("TCP/IP Network Enhanced (Single Port), 1.9.0 and Newer");
           private final String inetName = TR.get("TCP/IP Network Standard (Multiport), All Versions");
           private final String secureModemName = TR.get("Point-to-Point Serial Dialup Secure, 2.1.0 and Newer");
           private final String modemName = TR.get("Point-to-Point Serial Dialup, 1.9.0 and Newer");
           private final String syntheticName = TR.get("Synthetic Unit");
           
           /**
            * These serve both as the NTCIP transport combo items and as the values compared when
            * loading and saving. Their order in createGui matters because evaluateAddressInput
            * selects index 0 to force UDP.
            */
           private final String UDP = "UDP";
           private final String PMPP = "PMPP over TCP";
           private final String TCP = "TCP";

           private JCheckBox activeCheckbox;
           private boolean active = true;
           
           private JComboBox<MsgOrganizationList.Organization> orgInput;           
           private String organizationID;

           private JTextField hostLabel;
           /**
            * Asset key of the host unit, or null when there is none. The Change... button and the
            * editing constructor set it, and getNewUnit writes it to the result as is.
            */
           protected String hostID;
           private JCheckBox fixedMount;

           private JTextField latitude;
           private JTextField longitude;
           
           private JLabel latitudeLabel;
           private JLabel longitudeLabel;
           
           private JTextField solarcommIDInput;
           private JTextField factorySerialNumberInput;
           
           /**
            * Holds solartechCard and ntcipCard under the names SOLARTECHCARD and NTCIPCARD.
            */
           private JPanel cards;
                     
           JComboBox<String> protocolInput;
                     
           /**
            * Each string is both a Unit Type combo item and a CardLayout key, which lets
            * itemStateChanged pass the selected item straight to show().
            */
           static final String SOLARTECHCARD = "SolarTech Unit";
           static final String NTCIPCARD = "NTCIP Unit";
           /**
            * Stays null unless Save runs with NTCIP selected. getNewUnit only writes it when it is
            * non-null, so an edited unit otherwise keeps its old transport.
            */
           private String ntcipTransportType;
           JPanel solartechCard;
           JPanel ntcipCard;

           private JTextField initializationDate;
           private JTextField serviceRenewalDate;
           /**
            * A day is 1000l*60*60*24 = 86,400,000 ms, and "1 Month" counts 31 days, giving
            * 2,678,400,000 ms. That is more than the int maximum of 2,147,483,647, so the long
            * literal must stay first to keep the whole product in long arithmetic. Months count 31
            * days and years 365. The entries must stay in ascending order for the lookup in the
            * editing constructor.
            */
           private static final ServicePeriod[] SERVICE_PERIODS = new ServicePeriod[]
                    {
                        new ServicePeriod("1 Month", 1000l * 60 * 60 * 24 * 31),
                        new ServicePeriod("2 Months", 1000l * 60 * 60 * 24 * 62),
                        new ServicePeriod("3 Months", 1000l * 60 * 60 * 24 * 93),
                        new ServicePeriod("6 Months", 1000l * 60 * 60 * 24 * 186),
                        new ServicePeriod("1 Year", 1000l * 60 * 60 * 24 * 365),
                        new ServicePeriod("2 Years", 1000l * 60 * 60 * 24 * 365 * 2),
                        new ServicePeriod("3 Years", 1000l * 60 * 60 * 24 * 365 * 3),
                        new ServicePeriod("4 Years", 1000l * 60 * 60 * 24 * 365 * 4),
                        new ServicePeriod("5 Years", 1000l * 60 * 60 * 24 * 365 * 5)
                    };
           /**
            * Built over the shared static array. The array constructor of DefaultComboBoxModel
            * selects the first element, so "1 Month" is the initial choice.
            */
           private final DefaultComboBoxModel<ServicePeriod> servicePeriodModel = new DefaultComboBoxModel<>(SERVICE_PERIODS);
           private JComboBox<ServicePeriod> servicePeriod;
           /**
            * The organization last seen by the combo handler, which only asks about resetting the
            * renewal date when the selection actually differs from it.
            */
           private String currentlySelectedOrganization;

           /**
            * Constructor for a new unit. It passes messageBoard true and arrowBoard false to
            * createGui, so the password row always appears here.
            */
           public NewCmsUnitDialog(JFrame parent, boolean solarnet, boolean commandCenter, int assetType, MsgOrganizationList.Organization organizations[], String currentOrganization)
           {
               // Must be set before createGui, which reads it to decide which rows to build.
               unitToEdit = null;
               
               createGui(parent, solarnet, commandCenter, true, false, organizations, currentOrganization, assetType);
               // A new unit starts with no fixed location, so the latitude and longitude controls
               // start disabled.
               setLocationOverrideEnabled(false);
               // The address listener is attached last, so no text set while building the dialog
               // triggers evaluateAddressInput.
               listenForSolarCommAddress();
           }

           /**
            * Constructor for editing: builds the same GUI and then loads each stored value into
            * whichever controls createGui created for these flags and rights.
            */
           public NewCmsUnitDialog(JFrame parent, UnitData data, boolean solarnet, boolean commandCenter, boolean messageBoard, boolean arrowBoard, MsgOrganizationList.Organization organizations[], String currentOrganization)
           {
               unitToEdit = data;
               
               createGui(parent, solarnet, commandCenter, messageBoard, arrowBoard, organizations, currentOrganization, data.assetType);

               idInput.setText(id = data.id);
               connType = data.connectionType;
               // Only used below to pick the NTCIP transport item. Save recomputes the transport
               // into ntcipTransportType, not into this field.
               transportType = data.ntcipTransportType;
               descriptionInput.setText(description = data.description);
               
               password = data.password;
               // The password control exists only for message boards, so the field is kept even
               // when there is nowhere to show it.
               if (passwordInput!=null && password != null) {
                   passwordInput.setText(password);
               }
               
               if(autoOpenInput != null) {
                   autoOpenInput.setSelected(autoOpen = data.autoOpen);
               }
               
               active = data.active;
               if(activeCheckbox != null) {
                   activeCheckbox.setSelected(active);
               }
               
               String fs = data.fontset;
               
               // A unit with no stored font set is shown as "US".
               if(fs == null)
            	   fs="US";
                  
               if(fontSetInput!=null) {
                   fontSetInput.setSelectedItem(fontSet=fs);
               }
	       
               // Copied even when there is no host row, so getNewUnit writes the same host back
               // unchanged.
               hostID = data.hostID;
               if(hostLabel!=null) {
	               if ((data.hostID != null)&&(!"".equals(data.hostID))) {
	            	   // Looks the host up by its key in the asset map and shows that unit's id.
	            	   // If the key is no longer present, the label reads "Unknown Unit" while
	            	   // hostID keeps the key.
	            	   PowerUnit u = (PowerUnit) ControlCenter.getAssets().get(data.hostID);
                        if (u != null) {
	                        hostLabel.setText(u.unitData.id);
                        } else {
                            hostLabel.setText("Unknown Unit");
                        }
                   } else {
                       hostLabel.setText("None");
                   }
               }

               if ("ntcip".equals(connType)) {
               
               	// The selection is deferred to a later event dispatch turn. It fires
               	// itemStateChanged, which switches to the NTCIP card. protocolInput exists only
               	// when the account allows the Unit Type row, so it is checked for null.
               	SwingUtilities.invokeLater(new Runnable() {
                   		@Override
    				public void run() {
      					if (protocolInput != null) {
      						protocolInput.requestFocus();
      						protocolInput.setSelectedIndex(1);
      					}
    				}
    			});
                        
                if(ntcipTransportInput != null) {
                    // Any stored transport other than "pmpp" or "tcp", including null, shows as
                    // UDP.
                    if("pmpp".equals(transportType)) { 
                        ntcipTransportInput.setSelectedItem(PMPP);
                    } else if ("tcp".equals(transportType)) { 
                        ntcipTransportInput.setSelectedItem(TCP);
                    } else {
                        ntcipTransportInput.setSelectedItem(UDP);
                    }
                }
                        
                if(connAddrInput != null) {
                    // A stored NTCIP address has the form "host:port" (the form Save builds), so
                    // "host:161" puts "host" in the address field and "161" in the port field. An
                    // address without a colon leaves both fields at their defaults: empty and 161.
                    if (data.connectionAddress.contains(":"))  { 
                        String address[] = data.connectionAddress.split(":");
                        connAddrInput.setText(address[0]);
                        ntcipConnPortInput.setText(address[1]);
                        // The listener is not attached yet, so this applies the same lock for the
                        // fixed host name that evaluateAddressInput would.
                        if(connAddrInput.getText().equals("ntcip.signvendor.example")) {
                            ntcipTransportInput.setEnabled(false);
                            if (protocolInput != null) {
                                protocolInput.setEnabled(false);
                            }
                            ntcipConnPortInput.setEnabled(false);
                        }
                    }
                }
               } else {
               
                   // For non-NTCIP units the stored code picks the matching label. An unknown or
                   // null code falls through to inetName.
                   connType = data.connectionType;

                   if(connTypeInput != null) {
                       if("SolarNet".equals(connType)) {
                           connTypeInput.setSelectedItem(solarnetName);
                       } else if("secure".equals(connType)) {
                           connTypeInput.setSelectedItem(secureName);
                       } else if("secure/modem".equals(connType)) {
                           connTypeInput.setSelectedItem(secureModemName);
                       } else if("tcp/mux".equals(connType)) {
                           connTypeInput.setSelectedItem(tcpmuxName);
                       } else if("modem".equals(connType)) {
                           connTypeInput.setSelectedItem(modemName);
                       } else if("synthetic".equals(connType)) {
                           connTypeInput.setSelectedItem(syntheticName);
                       } else {
                           connTypeInput.setSelectedItem(inetName);
                       }
                   }
                   if(connAddrInput!=null) {
                       connAddrInput.setText(connAddr = data.connectionAddress);
                   }
                   if(factorySerialNumberInput != null) {
                       factorySerialNumberInput.setText(data.factorySerialNumber);
                   }
               }
                               
               // fixedMount is always created by createGui, so no null check is needed.
               fixedMount.setSelected(data.fixedLocation);
               
               // Values at or below -500 mean no override. The -50000 that getNewUnit stores when
               // unchecked therefore leaves the fields empty on the next edit. Values show with
               // eight decimal places.
               if(data.latitudeOverride > -500) {
                   try {
                       latitude.setText(String.format("%.8f", data.latitudeOverride));
                   }
                   catch(Exception ex) {
                       Log.warn(LOG_ID, ex);
                   }
               }
               if(data.longitudeOverride > -500) {
                   try {
                      longitude.setText(String.format("%.8f", data.longitudeOverride));
                   }
                   catch(Exception ex) {
                       Log.warn(LOG_ID, ex);
                   }
               }
                              
               if(solarcommIDInput != null) {
                   solarcommIDInput.setText(data.solarcommID);
               }
               
               if (initializationDate != null) {
                   // Shows full month name, two-digit day and four-digit year. getNewUnit parses
                   // this text back with DateFormat when saving.
                   initializationDate.setText(String.format("%tB %td, %tY", data.initializationDate, data.initializationDate, data.initializationDate));
               }
               if (serviceRenewalDate != null) {
                   serviceRenewalDate.setText(String.format("%tB %td, %tY", data.serviceRenewalDate, data.serviceRenewalDate, data.serviceRenewalDate));
               }                            
               if (servicePeriod != null) {
                   // pick the shortest period that covers the stored one
                   for (int i = 0; i < SERVICE_PERIODS.length; i++) {
                       // For example, a stored 40 days (3,456,000,000 ms) exceeds the 31-day entry
                       // but fits the 62-day one, so "2 Months" is selected. A value longer than
                       // five years matches nothing, and the model's first item stays selected.
                       if (data.servicePeriod <= SERVICE_PERIODS[i].period) {
                           servicePeriod.setSelectedItem(SERVICE_PERIODS[i]);
                           break;
                       }
                   }
               }
               // The override fields are enabled only when the stored unit has a fixed location,
               // which matches the checkbox set above.
               setLocationOverrideEnabled(data.fixedLocation);
               listenForSolarCommAddress();
           }
           
           /**
            * Attaches the listener only when the address row exists. evaluateAddressInput relies
            * on this, because it reads connAddrInput without a null check.
            */
           private void listenForSolarCommAddress() {
               if (connAddrInput != null) {
                   connAddrInput.getDocument().addDocumentListener(new DocumentListener() {

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            // Each kind of document change defers the check to a later
                            // event-dispatch turn, after the edit has been delivered.
                            SwingUtilities.invokeLater(() -> evaluateAddressInput());
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            SwingUtilities.invokeLater(() -> evaluateAddressInput());
                        }

                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            SwingUtilities.invokeLater(() -> evaluateAddressInput());
                        }
                   });
               }
           }
           
           /**
            * When the address equals the fixed host name, this forces UDP (index 0), the NTCIP
            * unit type (index 1) and port 161, and disables those controls so they cannot be
            * changed. Any other address only re-enables them; the forced values stay until the
            * user changes them.
            */
           private void evaluateAddressInput() {
               if (connAddrInput.getText().equals("ntcip.signvendor.example")) {
                   ntcipTransportInput.setSelectedIndex(0);
                   ntcipTransportInput.setEnabled(false);
                   if (protocolInput != null) {
                       protocolInput.setSelectedIndex(1);
                       protocolInput.setEnabled(false);
                   }
                   ntcipConnPortInput.setText("161");
                   ntcipConnPortInput.setEnabled(false);
               } else {
                   ntcipTransportInput.setEnabled(true);
                   if (protocolInput != null) {
                       protocolInput.setEnabled(true);
                   }
                   ntcipConnPortInput.setEnabled(true);                    
               }
           }
           
           /**
            * Builds every control. Rows depend on the flags, on unitToEdit, on the organization
            * list and on account rights, and any control not built stays null for the rest of the
            * dialog's life.
            */
           public void createGui(JFrame parent, boolean solarnet, boolean commandCenter, boolean messageBoard, boolean arrowBoard, MsgOrganizationList.Organization organizations[], String currentOrganization, int assetType)
           {
               // Seeds the combo handler's comparison so that the initial organization does not
               // count as a change.
               currentlySelectedOrganization=currentOrganization;
            
               // The dialog is modal, so setVisible(true) in getNewUnit blocks until dispose is
               // called.
               dialog = new JDialog(parent, TR.get("Add a New Unit"), true);
               Container c = dialog.getContentPane();
               JLabel l;
               JTextField t;
               JPanel p;
               Box b, line;

               c.setLayout(new javax.swing.BoxLayout(c, BoxLayout.PAGE_AXIS));

               // Each row must add exactly one label cell and one control cell and increment
               // rowCount, because makeCompactGrid lays the panel out from that count.
               p = new JPanel(new SpringLayout());
               int rowCount = 0;

               // sign id
               l = new JLabel(TR.get("Name:"), JLabel.TRAILING);
               t = idInput = new JTextField(12);
               l.setLabelFor(t);
               p.add(l);
               p.add(t);
               rowCount++;

               // connection address
               if(unitToEdit == null || (unitToEdit.connectionType != null && (ControlCenter.getSolarNetAccount().canCreateOrganizations || !"SolarNet".equals(unitToEdit.connectionType)))) {
                   l = new JLabel(TR.get("Connection Address:"), JLabel.TRAILING);
                   t = connAddrInput = new JTextField(20);
                   l.setLabelFor(t);
                   p.add(l);
                   p.add(t);
                   rowCount++;
               }
               
               if(messageBoard) {
                   // password
                   l = new JLabel(TR.get("Password:"), JLabel.TRAILING);
                   t = passwordInput = new JTextField(12);
                   l.setLabelFor(t);
                   p.add(l);
                   p.add(t);
                   rowCount++;
               }
               
               if(!commandCenter) {
                   // auto open
                   l = new JLabel(TR.get("Auto-Open:"), JLabel.TRAILING);
                   autoOpenInput = new JCheckBox("", false);
                   l.setLabelFor(autoOpenInput);
                   p.add(l);
                   p.add(autoOpenInput);
                   rowCount++;
               }
               
               if(!solarnet) {
                   // font set
                   l = new JLabel(TR.get("Font Set:"), JLabel.TRAILING);
                   // Save stores the selected item's text, so the font set is recorded as one of
                   // these translated labels.
                   fontSetInput = new JComboBox(new String[] {TR.get("Auto-detect"), TR.get("US"), TR.get("International") });
                   p.add(l);
                   p.add(fontSetInput);
                   rowCount++;
               }
               

               // sign description
               l = new JLabel(TR.get("Description:"), JLabel.TRAILING);
               t = descriptionInput = new JTextField(40);
               l.setLabelFor(t);
               p.add(l);
               p.add(t);
               rowCount++;

               
               // Location override.
               b = Box.createVerticalBox();
               p.add(b);
               l = new JLabel(TR.get("Location:"), JLabel.TRAILING);
               b.add(l);
               b.add(Box.createVerticalGlue());
               b = Box.createVerticalBox();
               p.add(b);
               line = Box.createHorizontalBox();
               b.add(line);
               fixedMount = new JCheckBox(TR.get("Permanent Location"));
               line.add(fixedMount);
               // Toggling the checkbox enables or disables the override fields. Their text is kept
               // either way.
               fixedMount.addActionListener(new ActionListener()
                                            {
                                                @Override
                                                public void actionPerformed(ActionEvent e)
                                                {
                                                    setLocationOverrideEnabled(fixedMount.isSelected());
                                                }
                                            }
                                           );
               line.add(Box.createHorizontalGlue());
               line = Box.createHorizontalBox();
               b.add(line);
               line.add(latitudeLabel = new JLabel(TR.get("Latitude:")));
               line.add(Box.createHorizontalStrut(16));
               line.add(latitude = new JTextField());
               line.add(Box.createHorizontalGlue());
               line.add(longitudeLabel = new JLabel(TR.get("Longitude:")));
               line.add(Box.createHorizontalStrut(16));
               line.add(longitude = new JTextField());
               line.setEnabled(false);
               rowCount++;

               // The organization row appears only for a non-empty list. A null or empty list
               // leaves orgInput null and organizationID unset.
               if(organizations!=null&&organizations.length>0)
               {
                       l = new JLabel(TR.get("Organization:"));
                       orgInput = new JComboBox(organizations);
                       if (currentOrganization == null) {
                         Log.info(LOG_ID, "Unable to set curretn organization because it is not known");  
                       }
                       else {
                            // The first organization whose id or name equals currentOrganization
                            // is selected. With no match, the combo keeps its first item.
                            for(MsgOrganizationList.Organization o:organizations)
                            {
                                if(currentOrganization.equals(o.id)||currentOrganization.equals(o.name)) {
                                    orgInput.setSelectedItem(o);
                                    break;
                                }
                            }
                       }
                       
                       // Added after the initial selection so that setting it does not trigger the
                       // renewal-date prompt.
                       orgInput.addActionListener(this);
                       l.setLabelFor(orgInput);
                       p.add(l);
                       p.add(orgInput);
                       rowCount++;
               }
                     
               File f = new File("/home/devuser/conditional_test_file.txt");
               // The Unit Type row appears if the account offers NTCIP, can create organizations,
               // or a marker file exists at the fixed path. Without this row protocolInput stays
               // null, and Save treats the unit as non-NTCIP.
               if (ControlCenter.getSolarNetAccount().ntcipAvailable || ControlCenter.getSolarNetAccount().canCreateOrganizations || f.exists()) {
                    JLabel protocolLabel = new JLabel(TR.get("Unit Type:"), JLabel.TRAILING);
                    // The options are the card names, so the selected item is also the card to
                    // show.
                    String protocolOptions[] = {SOLARTECHCARD, NTCIPCARD};
                    protocolInput = new JComboBox(protocolOptions);
                    protocolInput.setEditable(false);
                    protocolInput.addItemListener(this);
                    protocolLabel.setLabelFor(protocolInput);
                     
                    p.add(protocolLabel);
                    p.add(protocolInput);                    
                    rowCount++;
               }                 
               
               // Six-pixel padding and gaps around the two-column grid.
               SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
               c.add(p);
               
                p = new JPanel(new SpringLayout());
                rowCount=0;
                
                // Connection type row for message boards, unless editing a unit of the type
                // solarnetName labels. The solarnet flag limits the list to secureName.
                if(messageBoard&&(unitToEdit == null || !"SolarNet".equals(unitToEdit.connectionType)))
                {
                    // connection type
                    l = new JLabel(TR.get("Connection Type:"), JLabel.TRAILING);

                    String types[];
                    if(solarnet)
                        types = new String[] { secureName };
                    else
                        types = new String[] { secureName, inetName, tcpmuxName, secureModemName, modemName };

                    connTypeInput = new JComboBox(types);
                    l.setLabelFor(t);
                    p.add(l);
                    p.add(connTypeInput);
                    rowCount++;
                }                    

               // Uses the same condition as the organization row, so the factory id is only
               // editable when organizations are listed.
               if(organizations!=null&&organizations.length>0)
               {
                       // factory serial number
                       l = new JLabel(TR.get("Factory Unit ID:"), JLabel.TRAILING);
                       t = factorySerialNumberInput = new JTextField(40);
                       l.setLabelFor(t);
                       p.add(l);
                       p.add(t);
                       rowCount++;               
               }

               // The host row appears only when assetType is 4, so for other assets hostLabel
               // stays null and hostID keeps its loaded value.
               if (assetType == 4) {
                    // host unit
                    l = new JLabel(TR.get("Host Unit:"), JLabel.TRAILING);
                    p.add(l);
                    b = Box.createHorizontalBox();
                    p.add(b);
                    hostLabel = new JTextField("None");
                    hostLabel.setEditable(false);
                    hostLabel.setFocusable(false);
                    b.add(hostLabel);
                    JButton button = new JButton(TR.get("Change..."));
                    b.add(button);
                    button.addActionListener(new ActionListener(){
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ChooseHostUnitDialog d = new ChooseHostUnitDialog(ControlCenter.frame);
                            String id;
                            // getHost returning null leaves the host unchanged. An empty string
                            // clears it, and any other value is the new host's asset key.
                            if(unitToEdit==null) {
                                id = d.getHost(null, null);
                            } else {
                                id = d.getHost(unitToEdit, unitToEdit.hostID);
                            }
                            if(id!=null) {
                                if("".equals(id)) {
                                    hostLabel.setText("None");
                                    hostID = null;
                                } else {
                                    // Shows the chosen host's id and keeps its asset key in
                                    // hostID.
                                    PowerUnit u = (PowerUnit) ControlCenter.getAssets().get(id); 
                                    hostLabel.setText(u.unitData.id);
                                    hostID = id;
                                }
                            }
                        }
                    });
                    rowCount++;
               }

               SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
               // The first card wraps the connection type, factory id and host rows.
               solartechCard = new JPanel();
               solartechCard.add(p);
                    
               // The NTCIP card is always built, even without the Unit Type row, so
               // evaluateAddressInput and the editing constructor can use its controls; it is only
               // shown when protocolInput selects it.
               JPanel p2 = new JPanel(new SpringLayout());
               int rowCount2 = 0;
         
        
               // UDP must stay first because evaluateAddressInput selects index 0.
               String ntcipOptions[] = {UDP, TCP, PMPP};
               ntcipTransportInput = new JComboBox(ntcipOptions);
               l = new JLabel(TR.get("Connection Type:"), JLabel.TRAILING);
               l.setLabelFor(t);
               p2.add(l);    
               p2.add(ntcipTransportInput);
               rowCount2++;
         
               l = new JLabel(TR.get("Connection Port:"), JLabel.TRAILING);
               t = ntcipConnPortInput = new JTextField(20);
               // Starts at 161, the default port named in the tooltip.
               t.setText("161");
               t.setToolTipText("Default port is 161. Enter an alternative port here if necessary.");
               l.setLabelFor(t);
               p2.add(l);    
               p2.add(t);
                    
               rowCount2++;               
               SpringUtilities.makeCompactGrid(p2, rowCount2, 2, 6, 6, 6, 6);
               ntcipCard = new JPanel();
               ntcipCard.add(p2);
                      
               //Create the panel that contains the "cards".
               cards = new JPanel(new CardLayout());
               cards.add(solartechCard, SOLARTECHCARD);
               cards.add(ntcipCard, NTCIPCARD);
                    
               c.add(cards);
                    
               // The service block appears only for accounts that can create organizations.
               // getNewUnit reads these fields under the same check, so they are never null when
               // it does.
               if(ControlCenter.getSolarNetAccount().canCreateOrganizations) {
                    p = new JPanel(new SpringLayout());
                    c.add(p);
                   rowCount=0;
                  p.setBorder(BorderFactory.createTitledBorder(TR.get("SolarComm")));

                  l = new JLabel(TR.get("SolarNet ID:"), JLabel.TRAILING);
                  t = solarcommIDInput = new JTextField(40);
                  l.setLabelFor(t);
                  p.add(l);
                  p.add(t);
                  rowCount++;

                  l = new JLabel(TR.get("Initialization Date:"));
                  initializationDate = new JTextField();
                  l.setLabelFor(initializationDate);
                  p.add(l);
                  p.add(initializationDate);
                  rowCount++;

                  l = new JLabel(TR.get("Service Renewal Date:"));
                  serviceRenewalDate = new JTextField();
                  l.setLabelFor(serviceRenewalDate);
                  p.add(l);
                  p.add(serviceRenewalDate);
                  rowCount++;

                  l = new JLabel(TR.get("Service Period:"));
                  servicePeriod = new JComboBox(servicePeriodModel);
                  l.setLabelFor(servicePeriod);
                  p.add(l);
                  p.add(servicePeriod);
                  rowCount++;

                  if (!ControlCenter.getSolarNetAccount().canCreateOrganizations) {
                      initializationDate.setEditable(false);
                      serviceRenewalDate.setEditable(false);
                      servicePeriod.setEditable(false);
                  }

                  SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
               }
               
               // Leading glue pushes Cancel and Save to the right edge.
               p = new JPanel();
               p.setLayout(new javax.swing.BoxLayout(p, BoxLayout.LINE_AXIS));
               c.add(p);
               p.add(Box.createHorizontalGlue());
               JButton b1;
               b1 = cancelButton = new JButton(TR.get("Cancel"));
               b1.addActionListener(this);
               p.add(b1);
               p.add(Box.createHorizontalStrut(10));
               b1 = saveButton = new JButton(TR.get("Save"));
               b1.addActionListener(this);
               p.add(b1);


               // Packed once, after all rows exist, so the dialog fits the rows chosen for these
               // flags.
               dialog.pack();
               dialog.setLocationRelativeTo(parent);
           }
           
           /**
            * Only changes whether the controls are enabled. getNewUnit ignores their text whenever
            * fixedMount is unchecked.
            */
           private void setLocationOverrideEnabled(boolean enabled)
           {
               latitudeLabel.setEnabled(enabled);
               latitude.setEnabled(enabled);

               longitudeLabel.setEnabled(enabled);
               longitude.setEnabled(enabled);
           }
           
        /**
         * A combo change fires a DESELECTED event for the old item and then a SELECTED event for
         * the new one. Each event shows that item's card, so the card of the new selection is
         * shown last.
         */
        public void itemStateChanged(ItemEvent evt) {
            CardLayout cl = (CardLayout)(cards.getLayout());
            cl.show(cards, (String)evt.getItem());
        }
        
        /**
         * Handles Save, Cancel and organization changes. Save returns early on failed validation,
         * which leaves the dialog open.
         */
        public void actionPerformed(ActionEvent ev)
       {
           Object source = ev.getSource();
           if(source == saveButton)
           {
               id = idInput.getText();
                              
               // The id is rejected if any asset uses it, unless it is the unchanged id of the
               // unit being edited. Keeping "A" while editing "A" passes; renaming it to an
               // existing "B" shows the error.
               if(ControlCenter.getAssets().containsKey(id)&&(unitToEdit==null||!id.equals(unitToEdit.id))) {
                       JOptionPane.showMessageDialog(dialog,
                           TR.get("A unit with this ID already exists."),
                           "Error",
                           JOptionPane.ERROR_MESSAGE);
                   return;
               }
               
               if(connAddrInput != null) { 
                   // The address is trimmed, so surrounding spaces never reach the stored unit.
                   connAddr = connAddrInput.getText().trim();
               }
               
               if(descriptionInput != null) {
                   description = descriptionInput.getText();
               }
               
	       if(passwordInput != null) {
                   password = passwordInput.getText();
               }
               
               if(autoOpenInput != null) {
                   autoOpen = autoOpenInput.isSelected();
               }
               
               if(fontSetInput != null) {
                   fontSet = fontSetInput.getSelectedItem().toString();
               }

               if(activeCheckbox != null) {
                   active = activeCheckbox.isSelected();
               }
               
               if(orgInput != null) {
                   // Stores the selected organization's id, not its display text.
                   organizationID = ((MsgOrganizationList.Organization)orgInput.getSelectedItem()).id;
               }
               
               // This check only confirms that both fields parse, with no range check. "45.5"
               // passes, "45,5" throws and keeps the dialog open. This lets getNewUnit parse the
               // same text without a try block.
               if(fixedMount.isSelected()) {
                   try {
                       Double.parseDouble(latitude.getText());
                       Double.parseDouble(longitude.getText());
                   }
                   catch(NumberFormatException ex) {
                       JOptionPane.showMessageDialog(this.dialog,
                                                     TR.get("Latitude and Longitude must be entered in decimal degrees"),
                                                     "Error",
                                                     JOptionPane.ERROR_MESSAGE);
                       return;
                   }
               }

               // Index 1 is NTCIP.
               if(protocolInput != null && protocolInput.getSelectedIndex() == 1 ) {
                   // Maps the transport label to a stored code, and every NTCIP transport sets the
                   // connection type to "ntcip".
                   String t = ntcipTransportInput.getSelectedItem().toString();
                   if(UDP.equals(t)) { 
                       ntcipTransportType = "udp";    
                       connType = "ntcip";
                   } else if (TCP.equals(t)) {
                       ntcipTransportType = "tcp";
                       connType = "ntcip";
                   } else if (PMPP.equals(t)) {
		         ntcipTransportType = "pmpp";
                       connType = "ntcip";
		      } else {
                       connType = "modem";
                   }                      
                   // Appends the port when its trimmed text is longer than one character. "host"
                   // with "161" becomes "host:161", the form the editing constructor splits on
                   // ":".
                   if(ntcipConnPortInput != null && ntcipConnPortInput.getText().trim().length() > 1 && connAddrInput != null) { 
                       connAddr = connAddrInput.getText().trim() + ":" + ntcipConnPortInput.getText().trim();
                   }                    
               } else {
                        	                           
                   // Without the type combo, connType keeps its earlier value: the code loaded
                   // from unitToEdit when editing, or null for a new unit.
                   if(connTypeInput != null) {
                       String t = connTypeInput.getSelectedItem().toString();
		              if(tcpmuxName.equals(t)) {
		                    connType = "tcp/mux";
                       } else if(inetName.equals(t)) {
			                connType = "inet";
                       } else if(secureName.equals(t)) {
			                connType = "secure";
                       } else if(secureModemName.equals(t)) {
			                connType = "secure/modem";
                       } else if(syntheticName.equals(t)) {
                            connType = "synthetic";
                       } else {
			                connType = "modem";
                       }
                   }
               }

               // Cleared before dispose, because dispose ends the blocking setVisible call in
               // getNewUnit, which then checks this flag.
               canceled = false;
               dialog.dispose();
           }
           if(source == cancelButton)
           {
               canceled = true;
               dialog.dispose();
           }
            if(source == orgInput)
            {
                // Compares against the item's text and prompts only when it differs from the last
                // one seen. YES_OPTION and OK_OPTION share the same value, so answering Yes resets
                // the date.
                if(currentlySelectedOrganization==null||!currentlySelectedOrganization.equals(orgInput.getSelectedItem().toString())) {
                    currentlySelectedOrganization = orgInput.getSelectedItem().toString();
                    if (JOptionPane.showConfirmDialog(dialog,"Do you want to reset the unit's service renewal date to today?") == JOptionPane.OK_OPTION) {
                        long now = System.currentTimeMillis();
                        serviceRenewalDate.setText(String.format("%tB %td, %tY", now, now, now));
                    }
                }
            }
       }


       /**
        * Call once after construction: it shows the modal dialog and blocks until it closes, then
        * returns the built unit or null if not saved.
        */
       public UnitData getNewUnit()
       {
           canceled = true;
           dialog.setVisible(true);

           if(canceled)
               return null;
           
           if(unitToEdit != null)
           {
	            // NTCIP counts only when the Unit Type row exists and its second item is selected.
	            boolean ntcip = protocolInput != null && protocolInput.getSelectedIndex() == 1; 
               // Starts from a copy of the unit being edited, so every field not overwritten below
               // keeps its stored value.
               UnitData d = new UnitData(unitToEdit);

               d.id = this.id;
               // The connection type and address change only when the unit's type differs from the
               // one solarnetName labels, or the account is a super user.
               if(!"SolarNet".equals(unitToEdit.connectionType) || ControlCenter.getSolarNetAccount().isSuperUser) {
                   Log.info(LOG_ID, "!!!!!!!!!!! respecting the connection type (" + connType + ")");
                   // Without the type combo and without NTCIP, connType was never recomputed, so
                   // the copied type is kept.
                   if(connTypeInput != null || ntcip) {
                      d.connectionType = connType;
                   }
                   if (connAddrInput != null) {
                        d.connectionAddress = connAddr;
                   }
               }
               if(passwordInput != null) {
                    d.password = password;
               }               
               d.description = description;

               if(autoOpenInput != null) {
                   d.autoOpen = autoOpen;
               }
	       
               if(fontSetInput != null) {
                   d.fontset = fontSet;
               }

               if(organizationID != null) {
                   d.solarnetOrganization = organizationID;
               }
               
               if(activeCheckbox != null) {
                   d.active = active;
               }
               
               // Always written. Without a host row this is the value loaded by the constructor,
               // so the host link survives an edit.
               d.hostID = hostID; 
               d.fixedLocation = fixedMount.isSelected();
               
               if(fixedMount.isSelected()) {
                   // The text was validated on Save.
                   d.latitudeOverride = Double.parseDouble(latitude.getText());
                   d.longitudeOverride = Double.parseDouble(longitude.getText());
               } else {
                   // -50000 is below the -500 threshold the editing constructor checks, so a
                   // cleared override stays hidden on the next edit.
                   d.latitudeOverride = -50000;
                   d.longitudeOverride = -50000;
               }
               
               if(solarcommIDInput != null) {
                   d.solarcommID = solarcommIDInput.getText();
               }
               
               if(factorySerialNumberInput != null) {
                   d.factorySerialNumber = factorySerialNumberInput.getText();
               }
     
               if(ntcipTransportType != null) {
                   d.ntcipTransportType = ntcipTransportType;
               }
               
               if(ControlCenter.getSolarNetAccount().canCreateOrganizations) {
                    // A date that fails to parse raises an alert, keeps the copied value and still
                    // returns the unit.
                    DateFormat df = DateFormat.getDateInstance();
                    try {
                        d.initializationDate = df.parse(initializationDate.getText()).getTime();
                    } catch (ParseException ex) {
                        Log.warn(LOG_ID, ex);
                        ControlCenter.alert(TR.get("Unable to parse Unit Initialization date."));
                    }
                    try {
                        d.serviceRenewalDate = df.parse(serviceRenewalDate.getText()).getTime();
                    } catch (ParseException ex) {
                        Log.warn(LOG_ID, ex);
                        ControlCenter.alert(TR.get("Unable to parse Service Renewal date."));
                    }
                    // Stores the milliseconds of the chosen period, for example 2,678,400,000 for
                    // "1 Month".
                    d.servicePeriod = servicePeriod.getItemAt(servicePeriod.getSelectedIndex()).period;
               }
               return d;
           }
           else {
               // A new unit is built from a string-keyed map passed to UnitData. Active is always
               // "true" and fontSetId is always "1".
               HashMap<String,String> h = new HashMap<String,String>();

               h.put("id", this.id);
               h.put("connection_type", this.connType);
               h.put("connection_address", this.connAddr);
               h.put("password", this.password);
               h.put("location", this.description);
               h.put("auto_open", Boolean.toString(this.autoOpen));
               h.put("fontset", this.fontSet);
               h.put("active", Boolean.toString(true));
               h.put("fontSetId", "1");
               UnitData m = new UnitData(h);
               m.hostID = hostID;
               if(organizationID != null) {
                   m.solarnetOrganization = organizationID;
               }
               m.fixedLocation = fixedMount.isSelected();
               if(fixedMount.isSelected()) {
                   // Safe to parse without a try block because Save already rejected unparsable
                   // text while fixedMount was checked.
                   m.latitudeOverride = Double.parseDouble(latitude.getText());
                   m.longitudeOverride = Double.parseDouble(longitude.getText());
               } else {
                   m.latitudeOverride = -50000;
                   m.longitudeOverride = -50000;
               }
               if(solarcommIDInput != null) {
                   m.solarcommID = solarcommIDInput.getText();
               }
               if(factorySerialNumberInput != null) {
                   m.factorySerialNumber = factorySerialNumberInput.getText();
               }
               if(ntcipTransportType != null) {
                   m.ntcipTransportType = ntcipTransportType;
               }
	           // no existing data to get these from
	           m.manufacturer = ""; 
	           m.model = ""; 
	           m.version = ""; 
	           m.signType = "";
               return m;
           }
       }
       
       /**
        * toString supplies the text the combo shows. equals is not overridden, so selecting an
        * item works only with the instances from SERVICE_PERIODS.
        */
       private static final class ServicePeriod {
           public long period;
           public String name;

           ServicePeriod(String n, long p) {
               period=p;
               name = n;
           }

           @Override
           public String toString() {
               return name;
           }
       }

   }
