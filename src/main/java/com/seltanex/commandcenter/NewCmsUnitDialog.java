/*
 * Modal Swing dialog that collects the settings for a new unit or edits an existing UnitData. Each
 * constructor builds the form through createGui, which adds rows only when the flags, asset type,
 * organization list and account permissions call for them, so many input fields can stay null. In
 * edit mode the constructor then copies the unit's values into whichever inputs exist. A unit-type
 * combo switches a CardLayout between a SolarTech connection card and an NTCIP card. Callers then
 * invoke getNewUnit, which shows the dialog and blocks until Save or Cancel; actionPerformed
 * validates and copies the input into fields, and getNewUnit turns those fields into a UnitData,
 * or returns null when canceled.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList.Organization;
import com.seltanex.solarnet.ForeignSensorApiTypes;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewCmsUnitDialog implements ActionListener, ItemListener
{
	private static final String		LOG_ID = NewCmsUnitDialog.class.getName();


	/**
	 * Values read from the inputs by actionPerformed on Save and consumed by getNewUnit; in edit
	 * mode several are also seeded from the unit by the constructor.
	 */
	String id;
	String connType;
	String connAddr;
	String description;
	String fontSet;
	String password;
	String foreignSensorUsername;
	String foreignSensorClientId;
	String foreignSensorClientSecret;
	String foreignSensorId;
	String foreignSensorApi;
	String transportType;
	/**
	 * Set to true by getNewUnit before the dialog is shown and to false only on a successful Save,
	 * so closing the window any other way reads as canceled.
	 */
	boolean canceled;
	boolean autoOpen;
	JDialog dialog;
	JTextField idInput;
	JTextField connAddrInput;
	JTextField descriptionInput;
	JTextField passwordInput;
	JTextField ntcipConnPortInput;
	JTextField foreignSensorUsernameInput;
	JTextField foreignSensorClientIdInput;
	JTextField foreignSensorClientSecretInput;
	JTextField foreignSensorIdInput;
	JCheckBox autoOpenInput;
	JComboBox<String> connTypeInput;
	JComboBox<String> ntcipTransportInput;
	JComboBox<String> mockUnitTypeInput;
	JComboBox<String> fontSetInput;
	JComboBox<String> foreignSensorApiInput;
	JButton saveButton;
	JButton cancelButton;
	/**
	 * Null when creating a unit; otherwise the unit being edited, which also changes which rows
	 * createGui builds and how getNewUnit assembles its result.
	 */
	final UnitData unitToEdit;

	/**
	 * Connection-type codes as stored in UnitData; the constructor and actionPerformed translate
	 * between these codes and the translated display names below, which are what the
	 * connection-type combo actually holds.
	 */
	private final String CONNECTION_TYPE_SOLARNET 		= "SolarNet";
	private final String CONNECTION_TYPE_SECURE 		= "secure";
	private final String CONNECTION_TYPE_SECURE_MODEM 	= "secure/modem";
	private final String CONNECTION_TYPE_TCP_MUX		= "tcp/mux";
	private final String CONNECTION_TYPE_MODEM 			= "modem";
	private final String CONNECTION_TYPE_SYNTHETIC 		= "synthetic";
	private final String CONNECTION_TYPE_INET 			= "inet";
	
	private final String solarnetName 					= TR.get("SolarNet");
	private final String connectionlessName				= TR.get("Connectionless, 3.2.8 and Newer");
	private final String secureName						= TR.get("TCP/IP Network Secure, 2.1.0 and Newer");
	private final String tcpmuxName  					= TR.get("TCP/IP Network Enhanced (Single Port), 1.9.0 and Newer");
	private final String inetName						= TR.get("TCP/IP Network Standard (Multiport), All Versions");
	private final String secureModemName				= TR.get("Point-to-Point Serial Dialup Secure, 2.1.0 and Newer");
	private final String modemName						= TR.get("Point-to-Point Serial Dialup, 1.9.0 and Newer");
	private final String syntheticName  				= TR.get("Synthetic Unit");

	/**
	 * Display labels in the NTCIP transport combo; actionPerformed maps them to the lowercase
	 * codes udp, tcp and pmpp, and the edit constructor maps back.
	 */
	private final String UDP     						= "UDP";
	private final String PMPP   						= "PMPP over TCP";
	private final String TCP							= "TCP";
	private final String MOCK_NTCIP_UNIT				= "mock_ntcip";

	private JCheckBox activeCheckbox;
    private boolean active = true;

    private JComboBox<MsgOrganizationList.Organization> orgInput;
    private String organizationID;

	private JTextField hostLabel;
	protected String hostID;

	private JCheckBox fixedMount;
	private JTextField latitude;
	private JTextField longitude;
	private JLabel latitudeLabel;
	private JLabel longitudeLabel;
	private JTextField solarcommIDInput;
	private JTextField factorySerialNumberInput;
    private JPanel cards;
	JComboBox<String> protocolInput;

	/**
	 * Card names that double as the items of the unit-type combo, so itemStateChanged can pass the
	 * chosen item straight to CardLayout.show; index 0 is SolarTech and index 1 is NTCIP, which
	 * other code checks by index.
	 */
	static final String SOLARTECHCARD = "SolarTech Unit";
	static final String NTCIPCARD = "NTCIP Unit";
	private String ntcipTransportType = "";
	private String mockUnitType = "";

	JPanel solartechCard;
	JPanel ntcipCard;
	
	private JTextField initializationDate;
	private JTextField serviceRenewalDate;
	
	/**
	 * Ordered by ascending period so the edit constructor can pick the first entry whose period is
	 * at least the stored value.
	 */
	private static final ServicePeriod SERVICE_PERIODS[] = new ServicePeriod[] {
			new ServicePeriod("1 Month", 2678400000L),
			new ServicePeriod("2 Months", 2678400000L*2),
			new ServicePeriod("3 Months", 2678400000L*3),
			new ServicePeriod("6 Months", 2678400000L*6),
			new ServicePeriod("1 Year", 31536000000L),
			new ServicePeriod("2022 3G", 49248000000L),
			new ServicePeriod("2 Years", 31536000000L+31536000000L),
			new ServicePeriod("3 Years", 31536000000L+31536000000L+31536000000L),
			new ServicePeriod("4 Years", 31536000000L*4L),
			new ServicePeriod("5 Years", 31536000000L*5L),
			new ServicePeriod("Lifetime", 31536000000L*100L)
	};
	private final DefaultComboBoxModel<ServicePeriod> servicePeriodModel = new DefaultComboBoxModel<ServicePeriod>(SERVICE_PERIODS);
	private JComboBox<ServicePeriod> servicePeriod;

	// organization isn't always available. when it is, we want to remember the organization to which the Unit is currently assigned
	// (as selected in the UI) if the user decides to reassign it to a new org
	private String currentlySelectedOrganization;

	private JCheckBox dopplerRadarOverride;


	/**
	 * Create mode passes true for messageBoard, so every row that depends on it is built, and the
	 * latitude and longitude fields start disabled until Permanent Location is checked.
	 */
	public NewCmsUnitDialog(JFrame parent, boolean solarnet, boolean commandCenter, int assetType, Organization[] organizations, String currentOrganization)
	{

		unitToEdit = null;

		createGui(parent, solarnet, commandCenter, true, false, organizations, currentOrganization, assetType);

		setLocationOverrideEnabled(false);

		listenForSolarCommAddress();
	}


	/**
	 * Edit mode builds the form for the unit's asset type, then copies each UnitData value into
	 * its input if that input was created, and also keeps it in the matching field, which
	 * getNewUnit reads later.
	 */
	public NewCmsUnitDialog(JFrame parent, UnitData data, boolean solarnet, boolean commandCenter, boolean messageBoard, boolean arrowBoard, Organization[] organizations, String currentOrganization)
	{

		unitToEdit = data;

		createGui(parent, solarnet, commandCenter, messageBoard, arrowBoard, organizations, currentOrganization, data.assetType);

		idInput.setText(id=data.id);

		connType=data.connectionType;
		transportType=data.ntcipTransportType;
		String mu=data.mockUnitType;
		// A null mock type is shown as the (none) entry, which actionPerformed turns back into an
		// empty string.
		if(mu==null) mu="(none)";
		if(mockUnitTypeInput!=null) mockUnitTypeInput.setSelectedItem(mu);
		
		descriptionInput.setText(description=data.description);

		password=data.password;
		if (passwordInput!=null)
		{
			if(password!=null) passwordInput.setText(password);
		}

		foreignSensorUsername=data.foreignSensorUsername;
		if (foreignSensorUsernameInput!=null)
		{
			if(foreignSensorUsername!=null) foreignSensorUsernameInput.setText(foreignSensorUsername);
		}

		foreignSensorClientId=data.foreignSensorClientId;
		if (foreignSensorClientIdInput!=null)
		{
			if(foreignSensorClientId!=null) foreignSensorClientIdInput.setText(foreignSensorClientId);
		}

		foreignSensorClientSecret=data.foreignSensorClientSecret;
		if (foreignSensorClientSecretInput!=null)
		{
			if(foreignSensorClientSecret!=null) foreignSensorClientSecretInput.setText(foreignSensorClientSecret);
		}

		foreignSensorId=data.foreignSensorId;
		if (foreignSensorIdInput!=null)
		{
			if(foreignSensorId!=null) foreignSensorIdInput.setText(foreignSensorId);
		}

		foreignSensorApi=data.foreignSensorApi;
		if (foreignSensorApiInput!=null)
		{
			if(foreignSensorApi!=null) foreignSensorApiInput.setSelectedItem(foreignSensorApi);
		}

		
		if(autoOpenInput!=null) autoOpenInput.setSelected(autoOpen=data.autoOpen);
		
		active = data.active;
		if(activeCheckbox!=null) activeCheckbox.setSelected(active);

		String fs=data.fontset;
		// Units with no stored font set are shown as US.
		if(fs==null) fs="US";
		if(fontSetInput!=null)fontSetInput.setSelectedItem(fontSet=fs);

		
		hostID = data.hostID;
		if (hostLabel!=null)
		{
			// The host field shows the host unit's name rather than its stored ID; an ID that is
			// not in the asset map shows Unknown Unit.
			if (data.hostID==null||"".equals(data.hostID))
			{
				hostLabel.setText("None");
			} else {
				PowerUnit u = CommandCenter.getAssets().get(data.hostID);
				if (u!=null) 
				{
					hostLabel.setText(u.unitData.id);
				} else {
					hostLabel.setText("Unknown Unit");
				}
			}
		}
		
		if("ntcip".equals(connType)) {
			// Selecting index 1 switches the card to NTCIP through itemStateChanged; the call is
			// queued to run later on the Swing event thread instead of inside the constructor.
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					if(protocolInput != null) {
						protocolInput.requestFocus();
						protocolInput.setSelectedIndex(1);
					}
				}
			});

			if(ntcipTransportInput!=null) {
				// Stored transport codes map back to the combo labels; anything other than pmpp or
				// tcp, including null, selects UDP.
				if("pmpp".equals(transportType)) {
					ntcipTransportInput.setSelectedItem(PMPP);
				} else if ("tcp".equals(transportType)) {
					ntcipTransportInput.setSelectedItem(TCP);
				} else {
					ntcipTransportInput.setSelectedItem(UDP);
				}
			}
			// NTCIP addresses are stored as host:port, e.g. unit7:161 puts unit7 in the address
			// field and 161 in the port field; an address without a colon leaves both fields
			// untouched.
			if (connAddrInput != null && data.connectionAddress.contains(":")) {
				String[] address = data.connectionAddress.split(":");
				connAddrInput.setText(address[0]);
				ntcipConnPortInput.setText(address[1]);

				// The document listener is attached only at the end of the constructor, so setting
				// the text above does not run evaluateAddressInput; the same lock for this
				// particular host is applied directly here instead.
				if(connAddrInput.getText().equals("ntcip.vendor.example")){
					ntcipTransportInput.setEnabled(false);
					if(protocolInput != null) protocolInput.setEnabled(false);
					ntcipConnPortInput.setEnabled(false);
				}
			}
		} else {
			connType=data.connectionType;
			if(connTypeInput!=null)
			{
				// Stored codes map to display names, with an unknown or null code falling to the
				// multiport TCP/IP entry; if the combo does not hold that name, the non-editable
				// JComboBox keeps its current selection.
				if(CONNECTION_TYPE_SOLARNET.equals(connType)) {
					connTypeInput.setSelectedItem(solarnetName);
				} else if(CONNECTION_TYPE_SECURE.equals(connType)) {
					connTypeInput.setSelectedItem(secureName);					
				} else if(CONNECTION_TYPE_SECURE_MODEM.equals(connType)) {
							   connTypeInput.setSelectedItem(secureModemName);
				} else if(CONNECTION_TYPE_TCP_MUX.equals(connType)) {
							   connTypeInput.setSelectedItem(tcpmuxName);
				} else if(CONNECTION_TYPE_MODEM.equals(connType)){
							   connTypeInput.setSelectedItem(modemName);
				} else if(CONNECTION_TYPE_SYNTHETIC.equals(connType)){
							   connTypeInput.setSelectedItem(syntheticName);
				} else {
							   connTypeInput.setSelectedItem(inetName);
				}

				// The connectionless flag overrides the stored code, because connectionless units
				// are saved with the secure code plus this flag.
				if (data.useConnectionlessProtocol)
				{
					connTypeInput.setSelectedItem(connectionlessName);
					Log.info(LOG_ID, "using the connectionless protocol!");
				}
			}

			if(connAddrInput!=null)
			{
				connAddrInput.setText(connAddr=data.connectionAddress);
			} 
				
			if (factorySerialNumberInput!=null) factorySerialNumberInput.setText(data.factorySerialNumber);
			

		}
		
		fixedMount.setSelected(data.fixedLocation);

		// Overrides at or below -500 are treated as unset; getNewUnit writes -50000.0 for units
		// without a permanent location, so those leave the fields blank.
		if (data.latitudeOverride > -500.0) {
			try
			{
				latitude.setText(String.format("%.8f", data.latitudeOverride));
			} catch (Exception ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		
		if (data.longitudeOverride > -500.0)
		{
			try
			{
				longitude.setText(String.format("%.8f", data.longitudeOverride));
			} catch (Exception ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}
	
		if(solarcommIDInput != null) solarcommIDInput.setText(data.solarcommID);
		if (initializationDate!=null) {
			// The stored value is rendered as a month name, day and four-digit year in the default
			// locale; getNewUnit parses this text back with DateFormat.getDateInstance, and a
			// parse failure there only raises an alert.
			initializationDate.setText(String.format("%tB %te, %tY", data.initializationDate, data.initializationDate, data.initializationDate));   
		}
		if (serviceRenewalDate!=null) {
			serviceRenewalDate.setText(String.format("%tB %te, %tY", data.serviceRenewalDate, data.serviceRenewalDate, data.serviceRenewalDate));   
		}
		if(servicePeriod!=null) {
			// Picks the first period at least as long as the stored one, e.g. a stored value
			// between the 1 Month and 2 Months entries selects 2 Months; a value above every entry
			// leaves the combo at its first item.
			for(int i=0; i<SERVICE_PERIODS.length; i++) {
				if(data.servicePeriod <=SERVICE_PERIODS[i].period) {
					servicePeriod.setSelectedItem(SERVICE_PERIODS[i]);
					break;
				}
			}
		}

		// Runs after the coordinates are filled so the fields end up enabled exactly when the unit
		// has a permanent location.
		setLocationOverrideEnabled(data.fixedLocation);

		if ( dopplerRadarOverride!=null )
		{
			dopplerRadarOverride.setSelected( data.dopplerRadarOverride );
		}

		// Attached last so that the address text set earlier in this constructor does not trigger
		// evaluateAddressInput.
		listenForSolarCommAddress();
	}

	/**
	 * Re-evaluates the address after every edit of the address field; each check is queued with
	 * invokeLater so it reads the text after the document update completes. Nothing is attached
	 * when the address row was not built.
	 */
	private void listenForSolarCommAddress()
	{
		if(connAddrInput !=null) {
			connAddrInput.getDocument().addDocumentListener(new DocumentListener(){
				@Override
				public void changedUpdate(DocumentEvent e) {
					SwingUtilities.invokeLater(()-> evaluateAddressInput());
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					SwingUtilities.invokeLater(()-> evaluateAddressInput());
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					SwingUtilities.invokeLater(()-> evaluateAddressInput());
				}
			});
		}
	}

	/**
	 * Typing this particular NTCIP host forces UDP (index 0), the NTCIP unit type and port 161 and
	 * locks those inputs; any other text unlocks them but keeps whatever values were set. The two
	 * NTCIP inputs used without null checks are always built by createGui.
	 */
	private void evaluateAddressInput()
	{
		if(connAddrInput.getText().equals("ntcip.vendor.example")){
			ntcipTransportInput.setSelectedIndex(0);
			ntcipTransportInput.setEnabled(false);
			
			if(protocolInput != null) {
				protocolInput.setSelectedIndex(1);
				protocolInput.setEnabled(false);
			}
			
			ntcipConnPortInput.setText("161");
			ntcipConnPortInput.setEnabled(false);
		} else {
			ntcipTransportInput.setEnabled(true);
			if(protocolInput != null) protocolInput.setEnabled(true);

			ntcipConnPortInput.setEnabled(true);
		}
	}

	/**
	 * Builds the dialog as stacked panels: a general grid, the card panel holding the SolarTech
	 * and NTCIP cards, optional attached-equipment and SolarComm panels, and a button row. Each
	 * SpringLayout grid counts its rows in rowCount, which has to match the number of label and
	 * input pairs added because makeCompactGrid is told rows by two columns.
	 */
	public void createGui(JFrame parent, boolean solarnet, boolean commandCenter, boolean messageBoard, boolean arrowBoard, Organization[] organizations, String currentOrganization, int assetType)
	{
		currentlySelectedOrganization = currentOrganization;

		dialog = new JDialog(parent, TR.get("Add a New Unit"), true);

		Container c = dialog.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

		JPanel p = new JPanel(new SpringLayout());

		int rowCount=0;

		JLabel l = new JLabel(TR.get("Name:"), SwingConstants.TRAILING);
		JTextField t = idInput = new JTextField(12);
		l.setLabelFor(t); p.add(l); p.add(t); rowCount++;

		// The address row is shown for new units, and for edited units with a known connection
		// type unless the unit is on SolarNet and the account cannot create organizations; when it
		// is absent the address is neither shown nor saved.
		if(unitToEdit == null || (unitToEdit.connectionType != null && (CommandCenter.getSolarNetAccount().canCreateOrganizations || !CONNECTION_TYPE_SOLARNET.equals(unitToEdit.connectionType)))) {
			l = new JLabel(TR.get("Connection Address:"), SwingConstants.TRAILING);
			t = connAddrInput = new JTextField(20);
			l.setLabelFor(t); p.add(l); p.add(t); rowCount++;
		}

		// For asset type 7 the password row is relabelled, and four API-account rows plus the API
		// selector are placed around it.
		if (assetType==7)
		{
			l = new JLabel(TR.get("API-account Username:"), SwingConstants.TRAILING);
			foreignSensorUsernameInput = new JTextField(12);
			p.add(l); p.add(foreignSensorUsernameInput); rowCount++;
		}

		if(messageBoard || assetType==4 || assetType==7)
		{
			if(assetType==7) l = new JLabel(TR.get("API-account Password:"), SwingConstants.TRAILING);
			else l = new JLabel(TR.get("Password:"), SwingConstants.TRAILING);
			t = passwordInput = new JTextField(12);
			l.setLabelFor(t); p.add(l); p.add(t); rowCount++;
		}

		if (assetType==7)
		{
			l = new JLabel(TR.get("API-account Client ID:"), SwingConstants.TRAILING);
			foreignSensorClientIdInput = new JTextField(12);
			p.add(l); p.add(foreignSensorClientIdInput); rowCount++;

			l = new JLabel(TR.get("API-account Client Secret:"), SwingConstants.TRAILING);
			foreignSensorClientSecretInput = new JTextField(12);
			p.add(l); p.add(foreignSensorClientSecretInput); rowCount++;

			l = new JLabel(TR.get("API-device ID:"), SwingConstants.TRAILING);
			foreignSensorIdInput = new JTextField(12);
			p.add(l); p.add(foreignSensorIdInput); rowCount++;

			l = new JLabel(TR.get("API:"), SwingConstants.TRAILING);
			String[] aipTypes = ForeignSensorApiTypes.getAllTypes();
			foreignSensorApiInput = new JComboBox<String>(aipTypes);
			// The first API is preselected and stored right away so foreignSensorApi is set even
			// if the user never touches the combo; the listener keeps the field in step
			// afterwards.
			if(aipTypes.length>0){
				foreignSensorApiInput.setSelectedIndex(0);
				foreignSensorApi = foreignSensorApiInput.getSelectedItem().toString();
			}
			foreignSensorApiInput.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					foreignSensorApi = foreignSensorApiInput.getSelectedItem().toString();
				}
			});
			p.add(l); p.add(foreignSensorApiInput); rowCount++;
		}

		if(!commandCenter)
		{
			l = new JLabel(TR.get("Auto-Open:"), SwingConstants.TRAILING);
			autoOpenInput = new JCheckBox("", false);

			l.setLabelFor(autoOpenInput); p.add(l); p.add(autoOpenInput); rowCount++;
		}
		if(!solarnet)
		{
			l = new JLabel(TR.get("Font Set:"), SwingConstants.TRAILING);
			fontSetInput = new JComboBox<String>(new String[] {TR.get("Auto-detect"), TR.get("US"), TR.get("International")});
			p.add(l); p.add(fontSetInput); rowCount++;
		}

		l = new JLabel(TR.get("Description:"), SwingConstants.TRAILING);
		t = descriptionInput = new JTextField(40);
		l.setLabelFor(t); p.add(l); p.add(t); rowCount++;

		{
			// The location row uses two vertical boxes as its two grid cells: a label cell, and a
			// cell with the Permanent Location checkbox above the latitude and longitude inputs.
			Box b = Box.createVerticalBox();
			p.add(b);
	 		l = new JLabel(TR.get("Location:"), SwingConstants.TRAILING);
	 		b.add(l); b.add(Box.createVerticalGlue());


	 		b = Box.createVerticalBox();
			p.add(b);

			Box line = Box.createHorizontalBox();
			b.add(line);
			fixedMount = new JCheckBox(TR.get("Permanent Location"));
			line.add(fixedMount);
			fixedMount.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent arg0)
				{
					// Checking Permanent Location enables the coordinate inputs; unchecking
					// disables them, and getNewUnit then stores the unset value for both
					// coordinates.
					setLocationOverrideEnabled(fixedMount.isSelected());
				}
			});
			line.add(Box.createHorizontalGlue());

			line = Box.createHorizontalBox();
			b.add(line);
			line.add(latitudeLabel = new JLabel(TR.get("Latitude:")));
			line.add(Box.createHorizontalStrut(16));
			latitude = new JTextField();
			line.add(latitude);
			line.add(Box.createHorizontalGlue());

			line.add(longitudeLabel = new JLabel(TR.get("Longitude:")));
			line.add(Box.createHorizontalStrut(16));
			longitude = new JTextField();
			line.add(longitude);
			line.setEnabled(false);

			rowCount++;
		}

		if(organizations != null && organizations.length > 0)
		{
			l = new JLabel(TR.get("Organization:"));

			// Only enabled organizations are offered, sorted by name; e.g. enabled Beta and Alpha
			// plus disabled Gamma are listed as Alpha, Beta.
			List<Organization> activeOrganizations = Arrays.stream(organizations).filter(org -> org.enabled).sorted((org1, org2) -> org1.name.compareTo(org2.name)).collect(Collectors.toList());

			orgInput = new JComboBox<Organization>(activeOrganizations.toArray(new Organization[0]));

			// currentOrganization is matched against either the ID or the name; if neither matches
			// an enabled organization, the combo keeps its first entry and an info line is logged.
			Organization cso = activeOrganizations.stream().filter(org -> currentOrganization.equals(org.id) || currentOrganization.equals(org.name)).findFirst().orElse(null);
			if(cso != null) {
				orgInput.setSelectedItem(cso);
			}
			else {
				Log.info(LOG_ID, "Unable to set current organization because it is not known");
			}
			// The dialog registers only after the initial selection is set, so the preselection
			// does not trigger the renewal-date prompt in actionPerformed.
			orgInput.addActionListener(this);
			l.setLabelFor(orgInput); p.add(l); p.add(orgInput); rowCount++;

		}
		

		// The unit-type selector appears only when the account has NTCIP available, can create
		// organizations, or a file exists at this fixed path; without it protocolInput stays null
		// and Save always takes the SolarTech path.
		File f = new File("/home/devuser/conditional_test_file.txt"); 
		if ( CommandCenter.getSolarNetAccount().ntcipAvailable || CommandCenter.getSolarNetAccount().canCreateOrganizations || f.exists() ) 
		{
			JLabel protocolLabel = new JLabel(TR.get("Unit Type:"), SwingConstants.TRAILING);
			
			String protocols[] = new String[]{SOLARTECHCARD, NTCIPCARD};
			
			protocolInput = new JComboBox<String>(protocols);
			protocolInput.setEditable(false);
			protocolInput.addItemListener(this);

			protocolLabel.setLabelFor(protocolInput); p.add(protocolLabel); p.add(protocolInput); rowCount++;
		}

		// Two columns, with 6-pixel initial offsets and 6-pixel padding between cells.
		SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
		c.add(p);

		// This panel is intended to be toggled between ntcip and solartech.
		p = new JPanel(new SpringLayout());
		rowCount = 0;

		// The connection-type combo appears only for message boards, and for an edited SolarNet
		// unit only if that unit uses the connectionless protocol.
		if(messageBoard && (unitToEdit == null || !CONNECTION_TYPE_SOLARNET.equals(unitToEdit.connectionType) || unitToEdit.useConnectionlessProtocol ))
		{
			l = new JLabel(TR.get("Connection Type:"), SwingConstants.TRAILING);
			
			String[] types;

			if(solarnet)
			{
				types = new String[] {secureName, connectionlessName};
			} else {
				types = new String[] {secureName, inetName, tcpmuxName, secureModemName, modemName};
			}
			
			connTypeInput = new JComboBox<String>(types);
			
			// Initial choice: SolarNet accounts get connectionless or secure; otherwise an edited
			// unit's stored code selects its name, with unknown codes falling to the modem entry,
			// and new units start on secure. The synthetic name is in neither list, so that case
			// leaves the first entry selected.
			if (solarnet && unitToEdit != null && unitToEdit.useConnectionlessProtocol)
			{
				connTypeInput.setSelectedItem(connectionlessName);
			} else if (solarnet)
			{
				connTypeInput.setSelectedItem(secureName);
			} else if (unitToEdit != null) {
				String unitConnectionType = unitToEdit.connectionType == null ? "" : unitToEdit.connectionType;
				switch(unitConnectionType) {
					case CONNECTION_TYPE_INET:
						connTypeInput.setSelectedItem(inetName);
						break;
					case CONNECTION_TYPE_SECURE_MODEM:
						connTypeInput.setSelectedItem(secureModemName);
						break;
					case CONNECTION_TYPE_SYNTHETIC:
						connTypeInput.setSelectedItem(syntheticName);
						break;	
					case CONNECTION_TYPE_TCP_MUX:
						connTypeInput.setSelectedItem(tcpmuxName);
						break;	
					case CONNECTION_TYPE_SECURE:
						connTypeInput.setSelectedItem(secureName);
						break;	
					default:
						connTypeInput.setSelectedItem(modemName);
				}

			} else {
				connTypeInput.setSelectedItem(secureName);
			}

			l.setLabelFor(t); p.add(l); p.add(connTypeInput); rowCount++;
		}

		// The factory unit ID row shares the organization-list condition, so it appears only when
		// organizations were supplied.
		if(organizations != null && organizations.length > 0) {
			l = new JLabel(TR.get("Factory Unit ID:"), SwingConstants.TRAILING);
			t = factorySerialNumberInput = new JTextField(40);
			l.setLabelFor(t);
			p.add(l);
			p.add(t); rowCount++;
		}

		if(assetType==4)
		{
			l = new JLabel(TR.get("Host Unit:"), SwingConstants.TRAILING);
			p.add(l);
			Box b = Box.createHorizontalBox();
			p.add(b);
			hostLabel = new JTextField("None");
			hostLabel.setEditable(false);
			hostLabel.setFocusable(false);
			b.add(hostLabel);
			JButton button = new JButton(TR.get("Change..."));
			b.add(button);
			// The chooser's result keeps the current host when null, clears it when empty, and
			// otherwise is a unit ID whose name is looked up in the asset map for display.
			button.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) {
					ChooseHostUnitDialog d = new ChooseHostUnitDialog(CommandCenter.frame);
					String id;
					if (unitToEdit==null)
					{
						id=d.getHost(null,null);
					} else {
						id=d.getHost(unitToEdit, unitToEdit.hostID);
					}
					if (id!=null)
					{
						if ("".equals(id))
						{
							hostLabel.setText("None");
							hostID = null;
						} else {
							PowerUnit u = CommandCenter.getAssets().get(id);
							hostLabel.setText(u.unitData.id);
							hostID = id;
						}
					}
				}
			});
			rowCount++;
		}
		SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
		solartechCard = new JPanel();
		solartechCard.add(p);

		p = new JPanel(new SpringLayout());
		rowCount = 0;

		// The NTCIP card is built for every dialog, whether or not the unit-type selector exists,
		// and its port starts at 161.
		String[] types = new String[] { UDP, TCP, PMPP };

		ntcipTransportInput = new JComboBox<String>(types);

		l = new JLabel(TR.get("Connection Type:"), SwingConstants.TRAILING);
		l.setLabelFor(t); p.add(l); p.add(ntcipTransportInput); rowCount++;

		String[] mock_types = new String[] {"(none)",MOCK_NTCIP_UNIT};

		mockUnitTypeInput = new JComboBox<String>(mock_types);

		l = new JLabel(TR.get("Mock Unit Type:"),SwingConstants.TRAILING);
		l.setLabelFor(t); p.add(l);p.add(mockUnitTypeInput); rowCount++;

		l = new JLabel(TR.get("Connection Port:"), SwingConstants.TRAILING);
		t = ntcipConnPortInput = new JTextField(20);
		t.setText("161");
		t.setToolTipText("Default port is 161. Enter an alternative port here if necessary.");
		l.setLabelFor(t); p.add(l); p.add(t); rowCount++;		

		SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
		ntcipCard = new JPanel();
		ntcipCard.add(p);

		// CardLayout shows the first card added, SolarTech, until itemStateChanged switches it.
		cards = new JPanel(new CardLayout());
		cards.add(solartechCard, SOLARTECHCARD);
		cards.add(ntcipCard, NTCIPCARD);

		c.add(cards);

		// Only asset type 0 gets the attached-equipment panel, so for other types
		// dopplerRadarOverride stays null and both save paths skip it.
		if (assetType==0) {
			p = new JPanel(new SpringLayout());
			c.add(p);
			rowCount = 0;

			p.setBorder(BorderFactory.createTitledBorder(TR.get("Attached Equipment")));

			if (assetType==0) {
				l = new JLabel( TR.get("Doppler Radar:"), SwingConstants.TRAILING);
				JCheckBox cb = dopplerRadarOverride = new JCheckBox( TR.get("Force Doppler Radar Present") );
				cb.setToolTipText(TR.get("If checked, the unit is treated as having a doppler radar attached even if the system cannot auto-detect it."));
				l.setLabelFor(cb); p.add(l); p.add(cb); rowCount++;
			}

			// A strut and glue form one extra two-cell row, counted in rowCount, that gives the
			// grid a minimum width.
			p.add( Box.createHorizontalStrut(128) );
			p.add( Box.createHorizontalGlue() );
			rowCount++;

			SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
		}

		// The SolarComm panel, with the SolarNet ID, dates and service period, exists only for
		// accounts that can create organizations; getNewUnit parses its dates under the same
		// check.
		if(CommandCenter.getSolarNetAccount().canCreateOrganizations)
		{
			p = new JPanel(new SpringLayout());
			c.add(p);
			rowCount = 0;

			p.setBorder(BorderFactory.createTitledBorder(TR.get("SolarComm")));

			l = new JLabel(TR.get("SolarNet ID:"), SwingConstants.TRAILING);
			t = solarcommIDInput = new JTextField(40);
			l.setLabelFor(t); p.add(l); p.add(t);
			rowCount++;

			l = new JLabel(TR.get("Initialization Date:"));
			initializationDate = new JTextField();
			l.setLabelFor(initializationDate); p.add(l); p.add(initializationDate);
			rowCount++;

			l = new JLabel(TR.get("Service Renewal Date:"));
			serviceRenewalDate = new JTextField();
			l.setLabelFor(serviceRenewalDate); p.add(l); p.add(serviceRenewalDate);
			rowCount++;

			l = new JLabel(TR.get("Service Period:"));
			servicePeriod = new JComboBox<ServicePeriod>(servicePeriodModel);
			l.setLabelFor(servicePeriod); p.add(l); p.add(servicePeriod);
			rowCount++;

			if(!CommandCenter.getSolarNetAccount().canCreateOrganizations) {
				initializationDate.setEditable(false);
				serviceRenewalDate.setEditable(false);
				servicePeriod.setEditable(false);
			}

			SpringUtilities.makeCompactGrid(p, rowCount, 2, 6, 6, 6, 6);
		}

		
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		c.add(p);

		p.add(Box.createHorizontalGlue());

		JButton b = cancelButton = new JButton(TR.get("Cancel"));
		b.addActionListener(this); p.add(b);
		p.add(Box.createHorizontalStrut(10));
		b = saveButton = new JButton(TR.get("Save"));
		b.addActionListener(this); p.add(b);

		// pack sizes the dialog to the rows actually built, which differ with the flags and asset
		// type.
		dialog.pack();
		dialog.setLocationRelativeTo(parent);

		
	}

	/**
	 * Toggles only the latitude and longitude labels and inputs; the Permanent Location checkbox
	 * itself stays enabled.
	 */
	private void setLocationOverrideEnabled(boolean enabled) {
		latitudeLabel.setEnabled(enabled);
		latitude.setEnabled(enabled);
		longitudeLabel.setEnabled(enabled);
		longitude.setEnabled(enabled);
	}

    /**
     * Each selection change of the unit-type combo shows the card whose name equals the item
     * string.
     */
    @Override
    public void itemStateChanged(ItemEvent evt)
    {
        CardLayout cl = (CardLayout)(cards.getLayout());
		cl.show(cards, (String)evt.getItem());
    }

	/**
	 * Handles Save, Cancel and organization changes. Save copies each existing input into the
	 * fields, validates, derives the connection codes and disposes the dialog, which lets the
	 * modal setVisible in getNewUnit return; a validation failure returns early and leaves the
	 * dialog open.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if(source == saveButton)
		{
			id = idInput.getText();
			// A name clash is rejected only when editing and the name was changed to another
			// unit's ID in the asset map; keeping the unit's own name passes.
			if(CommandCenter.getAssets().containsKey(id) && unitToEdit!=null && !id.equals(unitToEdit.id))
			{
				JOptionPane.showMessageDialog(dialog, TR.get("A unit with this ID already exists."), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			if(connAddrInput != null)
			{
				connAddr = connAddrInput.getText().trim();
			}
			if(descriptionInput != null) description = descriptionInput.getText();
			if(passwordInput != null) password = passwordInput.getText();
			if(foreignSensorUsernameInput != null)
			{
				foreignSensorUsername = foreignSensorUsernameInput.getText();
			}
			if(foreignSensorClientIdInput != null)
			{
				foreignSensorClientId = foreignSensorClientIdInput.getText();
			}
			if(foreignSensorClientSecretInput != null)
			{
				foreignSensorClientSecret = foreignSensorClientSecretInput.getText();
			}
			if(foreignSensorIdInput != null)
			{
				foreignSensorId = foreignSensorIdInput.getText();
			}
			if(foreignSensorApiInput != null)
			{
				foreignSensorApi = foreignSensorApiInput.getSelectedItem().toString();
			}
			if(autoOpenInput != null) autoOpen = autoOpenInput.isSelected();
			if(fontSetInput != null) fontSet = fontSetInput.getSelectedItem().toString();
			if(activeCheckbox != null) active = activeCheckbox.isSelected();

			if(orgInput != null)
			{
				organizationID = ((Organization) orgInput.getSelectedItem()).id;
			}

			// Checks the coordinates here, so that the parse in getNewUnit does not fail.
			if(fixedMount.isSelected())
			{
				try
				{
					double lat = Double.parseDouble(latitude.getText());
					double lon = Double.parseDouble(longitude.getText());
				} catch (NumberFormatException ex)
				{
					// Returning here keeps the dialog open with canceled still true, so the user
					// can correct the coordinates.
					JOptionPane.showMessageDialog(dialog, TR.get("Latitude and Longitude must be entered in decimal degrees"), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}

			// With the NTCIP card selected, the transport label yields both the transport code and
			// the ntcip connection code, e.g. PMPP over TCP becomes pmpp; an unknown label falls
			// to modem with no transport.
			if(protocolInput != null && protocolInput.getSelectedIndex() == 1) {
				String t = ntcipTransportInput.getSelectedItem().toString();
				if(UDP.equals(t)) {
					ntcipTransportType="udp";
					connType="ntcip";
				} else if(TCP.equals(t)) {
					ntcipTransportType="tcp";
					connType="ntcip";
				} else if (PMPP.equals(t))
				{
					ntcipTransportType="pmpp";
					connType="ntcip";
				} else {
					ntcipTransportType="";
					connType="modem";
				}

				// The port is appended only when its text is longer than one character, e.g.
				// address unit7 with port 161 becomes unit7:161, while a one-digit port leaves the
				// bare address read above.
				if(ntcipConnPortInput != null && ntcipConnPortInput.getText().trim().length() > 1 && connAddrInput != null) {
					connAddr = connAddrInput.getText().trim()+":"+ntcipConnPortInput.getText().trim();
				}

				if(mockUnitTypeInput != null && mockUnitTypeInput.getSelectedItem().toString().equals(MOCK_NTCIP_UNIT)) {
					mockUnitType = MOCK_NTCIP_UNIT;
				} else {
					mockUnitType = "";
				}
			}else {

				// The SolarTech path maps the display name back to a stored code; connectionless
				// saves as secure, and getNewUnit records that choice separately in
				// useConnectionlessProtocol. Without the combo, connType keeps the value seeded by
				// the edit constructor, or null for a new unit.
				if(connTypeInput != null) {
					String t = connTypeInput.getSelectedItem().toString();
					if(connectionlessName.equals(t)) {
						connType="secure";
					} 
					else if(tcpmuxName.equals(t)) {
						connType="tcp/mux";
					}
					else if(inetName.equals(t)) {
						connType="inet";
					}
					else if(secureName.equals(t)) {
						connType="secure";
					}
					else if(secureModemName.equals(t)) {
						connType="secure/modem";
					}
					
					else if(syntheticName.equals(t)) {
						connType="synthetic";
					}						
					else {
						connType="modem";
					}
				}
				
				// SolarTech units clear any NTCIP transport and mock type.
				mockUnitType="";
				ntcipTransportType="";
			}			

			// Only this assignment marks the result as accepted.
			canceled = false;
			dialog.dispose();
		}
		if(source == cancelButton)
		{
			canceled = true;
			dialog.dispose();
		}
		// When a different organization is chosen, the user is asked whether to set the renewal
		// date field to today in the same display format the constructor uses; the tracked name is
		// updated first so reselecting it does not ask again.
		if(source == orgInput)
		{
			if(currentlySelectedOrganization == null || !currentlySelectedOrganization.equals(orgInput.getSelectedItem().toString()))
			{
				currentlySelectedOrganization = orgInput.getSelectedItem().toString();
				if(JOptionPane.showConfirmDialog(dialog, "Do you want to reset the unit's service renewal date to today?") == JOptionPane.YES_OPTION)
				{
					long now = System.currentTimeMillis();
					serviceRenewalDate.setText(String.format("%tB %te, %tY", now, now, now));
				}
			}
			return;
		}
	}

	/**
	 * Shows the modal dialog and blocks until it is disposed, then returns null if canceled;
	 * otherwise returns an edited copy of unitToEdit, or a new UnitData built from a key and value
	 * map.
	 */
	public UnitData getNewUnit()
	{
		// Reset first so a dialog closed through its window frame, which never reaches Save, reads
		// as canceled.
		canceled = true;

		dialog.setVisible(true);
		if(canceled) return null;

		if(unitToEdit != null)
		{
			// NTCIP is chosen when the unit-type selector exists and its second item is selected.
			boolean ntcip = (protocolInput != null && protocolInput.getSelectedIndex() == 1);

			UnitData d = new UnitData(unitToEdit);
			d.id = id;
			// Connection settings of a SolarNet unit change only for superusers; other units take
			// the entered type and address when their inputs exist or NTCIP is chosen.
			if(!CONNECTION_TYPE_SOLARNET.equals(unitToEdit.connectionType) || CommandCenter.getSolarNetAccount().isSuperUser)
			{
				Log.info(LOG_ID, "!!!!!!!!!!! respecting the connection type ("+connType+")");
				if(connTypeInput != null || ntcip)
				{

					d.connectionType = connType;
					if(connTypeInput != null) {
						// True only when the combo shows the connectionless name, since that
						// choice shares the secure code.
						d.useConnectionlessProtocol = connectionlessName.equals(connTypeInput.getSelectedItem());
					}
				}
				if(connAddrInput != null) d.connectionAddress = connAddr;
			}
			if(passwordInput != null) d.password = password;
			// Foreign-sensor values replace the stored ones only when non-null, which in edit mode
			// includes the values seeded from the unit itself.
			if(foreignSensorUsername != null) d.foreignSensorUsername = foreignSensorUsername;
			if(foreignSensorClientId != null) d.foreignSensorClientId = foreignSensorClientId;
			if(foreignSensorClientSecret != null) d.foreignSensorClientSecret = foreignSensorClientSecret;
			if(foreignSensorId != null) d.foreignSensorId = foreignSensorId;
			if(foreignSensorApi != null) d.foreignSensorApi = foreignSensorApi;
			d.description = description;
			if(autoOpenInput != null)
			{
				d.autoOpen = autoOpen;
			}
			
			if(fontSetInput != null)
			{
				d.fontset = fontSet;
			}
			if(organizationID != null) d.solarnetOrganization = organizationID;
			if(activeCheckbox != null) {
				d.active = active;
			}
			d.hostID = hostID;

			d.fixedLocation = fixedMount.isSelected();
			if(fixedMount.isSelected())
			{
				d.latitudeOverride = Double.parseDouble(latitude.getText());
				d.longitudeOverride = Double.parseDouble(longitude.getText());
			} else {
				// -50000.0 marks the override as unset; the edit constructor ignores anything at
				// or below -500.
				d.latitudeOverride = -50000.0;
				d.longitudeOverride = -50000.0;
			}
			if(dopplerRadarOverride!=null)
			{
				d.dopplerRadarOverride = dopplerRadarOverride.isSelected();
			}

			if(solarcommIDInput != null) d.solarcommID = solarcommIDInput.getText();
			if(factorySerialNumberInput != null) d.factorySerialNumber = factorySerialNumberInput.getText();

			d.ntcipTransportType = ntcipTransportType;
			d.mockUnitType = mockUnitType;

			// Dates are read back with the default-locale date format; a parse failure logs,
			// alerts and skips assigning that date, and the dialog is already closed by then.
			if(CommandCenter.getSolarNetAccount().canCreateOrganizations) {
				DateFormat df = DateFormat.getDateInstance();

				try {
					d.initializationDate = df.parse(initializationDate.getText()).getTime();
				} catch (ParseException ex) {
					Log.warn(LOG_ID, ex);
					CommandCenter.alert(TR.get("Unable to parse Unit Initialization date."));
				}
				try {
					d.serviceRenewalDate = df.parse(serviceRenewalDate.getText()).getTime();
				} catch (ParseException ex) {
					Log.warn(LOG_ID, ex);
					CommandCenter.alert(TR.get("Unable to parse Service Renewal date."));
				}
				// getItemAt with the selected index returns the chosen ServicePeriod, whose period
				// value is stored.
				d.servicePeriod = servicePeriod.getItemAt(servicePeriod.getSelectedIndex()).period;
			}

			return d;
		} else {
			// New units are built from a string map passed to the UnitData constructor; the
			// description is stored under the location key, active is always true and the font set
			// ID is fixed at 1.
			HashMap<String,String> h=new HashMap<String,String>();
			h.put("id", id);
			h.put("connection_type", connType);
			h.put("connection_address", connAddr);
			h.put("password", password);
			h.put("foreignSensorUsername", foreignSensorUsername);
			h.put("foreignSensorClientId", foreignSensorClientId);
			h.put("foreignSensorClientSecret", foreignSensorClientSecret);
			h.put("foreignSensorId", foreignSensorId);
			h.put("foreignSensorApi", foreignSensorApi);
			h.put("location", description);
			h.put("auto_open", Boolean.toString(autoOpen));
			h.put("fontset", fontSet);
			h.put("active", Boolean.toString(true));
			h.put("fontSetId", "1");
			UnitData m=new UnitData(h);

			m.hostID = hostID;
			if(organizationID != null) m.solarnetOrganization = organizationID;
			// The connectionless flag is taken from the combo unless NTCIP was chosen.
			if(connTypeInput != null && !"ntcip".equals(connType)) m.useConnectionlessProtocol = connectionlessName.equals(connTypeInput.getSelectedItem());
			m.fixedLocation = fixedMount.isSelected();
			if(fixedMount.isSelected())
			{
				m.latitudeOverride = Double.parseDouble(latitude.getText());
				m.longitudeOverride = Double.parseDouble(longitude.getText());
			} else {
				m.latitudeOverride = -50000.0;
				m.longitudeOverride = -50000.0;
			}
			if(solarcommIDInput != null) m.solarcommID = solarcommIDInput.getText();
			if(factorySerialNumberInput != null) m.factorySerialNumber = factorySerialNumberInput.getText();
			m.ntcipTransportType = ntcipTransportType;
			m.mockUnitType = mockUnitType;

			// Manufacturer, model, version and sign type start empty for a new unit.
			m.manufacturer = "";
			m.model = "";
			m.version = "";
			m.signType = "";
			if(dopplerRadarOverride!=null)
			{
				m.dopplerRadarOverride = dopplerRadarOverride.isSelected();
			}
			
			return m;
		}
	}
	
	/**
	 * Pairs a display name with a period value; toString returns the name so the combo shows it.
	 */
	private static final class ServicePeriod {
		public long period;
		public String name;
		ServicePeriod(String n, long p) { period=p; name=n; }
		public String toString() { return name; }
	}
}
