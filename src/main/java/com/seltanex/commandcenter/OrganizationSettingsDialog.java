/*
 * Shows a modal Swing dialog where an operator views and edits settings that apply to a whole
 * organization: contact details, upgrade, password and arrowboard options, compass display, a VPN
 * gateway, an API key and, when enabled, a traffic service tab. The caller first loads values from
 * a MsgOrganizationSettings with currentSettings and then calls show, which blocks until Save or
 * Cancel disposes the dialog. On Save, actionPerformed validates the gateway input, and show then
 * copies every widget into a new message and sends it through CommandCenter. Helper methods
 * convert the keep-alive seconds and the 32-byte gateway key to editable text and back. The
 * canceled flag is the state shared between the event handlers and show.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.solarnet.ContactInfo;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * Serves as its own ActionListener for the Save and Cancel buttons and as the dialog's
 * WindowListener, so each way of closing the dialog sets the canceled flag that show reads once
 * the modal dialog returns.
 */
public class OrganizationSettingsDialog implements ActionListener, WindowListener {
    
    private static final String LOG_ID = "ORG_SETTINGS";
    
    String  username;
    String  password;
    
    /**
     * Cancel and a title-bar close set this to true, and a validated Save sets it to false; show
     * checks it after setVisible returns to decide whether to send anything.
     */
    boolean canceled;

    JDialog dialog;
    JButton okButton;
    JButton cancelButton;

    String  helpText = TR.get("This dialog allows you to set options which pertain to the entire organization and all of its units.");

    private JCheckBox automaticUpdates;
    private JCheckBox automaticPasswords;
    private JCheckBox arrowboardsAreChangeable;
    private JComboBox<String> compassDisplay;
    private JCheckBox enableGateway;
    private JCheckBox apiKeyValid;
    private JTextField gatewayHost;
    private JTextField gatewayPort;
    private JTextField gatewayHost2;
    private JTextField gatewayPort2;
    private JTextField gatewayKey;
    private JTextField apiKey;
    
    private JTextField primaryBilling;
    private JTextField primaryEmail;
    private JTextField secondaryBilling;
    private JTextField secondaryEmail;
    private JTextField mailingAddress;
    private JTextField phoneNumber;
    private JTextField faxNumber;
    private JTextField keepAlive;
    
    /**
     * Created with the dialog, so it exists even when its tab is never added. currentSettings and
     * trafficServiceSensorResponse call it unconditionally, while show calls it only under the
     * traffic UI flag.
     */
    private OrganizationSettingsTrafficServiceFeature trafficServiceFeaturePanel = new OrganizationSettingsTrafficServiceFeature();
    /**
     * Order matters here. Index 0 maps to compassOrientationFlip false and index 1 to true in both
     * currentSettings and show, so reordering or inserting entries changes what the saved flag
     * means.
     */
    private String[] compassOptions = {
        		TR.get("Heading of sign panel"),
            TR.get("Heading when facing the sign panel") };

    public OrganizationSettingsDialog(JFrame parent) {
    	createGui(parent);
    }
    
    private void createGui(JFrame parent) {
        // The dialog is modal, so setVisible in show blocks until the dialog is disposed.
        // DISPOSE_ON_CLOSE lets a title-bar close end that wait as well.
        dialog = new JDialog(parent, TR.get("Organization Settings"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Needed so that windowClosing can mark a title-bar close as a cancel.
        dialog.addWindowListener(this);

        Container mainPane = dialog.getContentPane();
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
        mainPane.add(info);

        JTabbedPane tabs = new JTabbedPane();
        mainPane.add(tabs);
   
        /*
         * Fill contents of the first tab with contact information
         */
        Container contentPane = new JPanel(new SpringLayout());
        tabs.add("Contact Information", contentPane);
        
        JLabel label;
        
        contentPane.add(label = new JLabel("Primary Billing Person:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        contentPane.add(primaryBilling = new JTextField());

        contentPane.add(label = new JLabel("Primary Billing Email:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        contentPane.add(primaryEmail = new JTextField());
        
        contentPane.add(label = new JLabel("Secondary Billing Person:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        contentPane.add(secondaryBilling = new JTextField());
        
        
        contentPane.add(label = new JLabel("Secondary Billing Email:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        contentPane.add(secondaryEmail = new JTextField());
        
        contentPane.add(label = new JLabel("Mailing Address:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        contentPane.add(mailingAddress = new JTextField());
        
        contentPane.add(label = new JLabel("Phone Number:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        contentPane.add(phoneNumber = new JTextField());
        
        contentPane.add(label = new JLabel("Fax Number:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        contentPane.add(faxNumber = new JTextField());
        
        // The row count must match the seven label and field pairs added above, laid out as a 7 by
        // 2 grid. Adding or removing a contact field means changing the 7.
        SpringUtilities.makeCompactGrid(contentPane,
                7, 2,
                6, 6,
                6, 6);
        
        /*
         * Fill contents of second tab with settings options.
         */
        contentPane = Box.createVerticalBox();
        tabs.add("Settings", contentPane);
        
        Box line = Box.createHorizontalBox();
        contentPane.add(line);
        automaticUpdates = new JCheckBox(TR.get("Automatically upgrade units to keep them at the latest version."));
        line.add(automaticUpdates);
        line.add(Box.createHorizontalGlue());
        automaticUpdates.setEnabled(true);

        contentPane.add(Box.createVerticalStrut(8));
        
        line = Box.createHorizontalBox();
        contentPane.add(line);
        automaticPasswords = new JCheckBox(TR.get("Automatically set units' communications passwords to secure generated passwords."));
        line.add(automaticPasswords);
        line.add(Box.createHorizontalGlue());
        automaticPasswords.setEnabled(true);

        contentPane.add(Box.createVerticalStrut(8));

        line = Box.createHorizontalBox();
        contentPane.add(line);
        arrowboardsAreChangeable = new JCheckBox(TR.get("Users with message changing permissions may also change arrowboard patterns."));
        line.add(arrowboardsAreChangeable);
        line.add(Box.createHorizontalGlue());
        arrowboardsAreChangeable.setEnabled(true);
        
        contentPane.add(Box.createVerticalStrut(8));

        line = Box.createHorizontalBox();
        contentPane.add(line);
        line.add(new JLabel(TR.get("Compass Display:") + " "));
        compassDisplay = new JComboBox<String>(compassOptions);
        // Capping the maximum size at the preferred size stops the horizontal box from stretching
        // the combo box across the whole row.
        compassDisplay.setMaximumSize(compassDisplay.getPreferredSize());
        line.add(compassDisplay);
        line.add(Box.createHorizontalGlue());
        compassDisplay.setEnabled(true);

        contentPane.add(Box.createVerticalStrut(8));

        JPanel gateway_panel = new JPanel();
        gateway_panel.setLayout(new BoxLayout(gateway_panel, BoxLayout.PAGE_AXIS));
        gateway_panel.setBorder(BorderFactory.createTitledBorder(TR.get("VPN Gateway")));
        contentPane.add(gateway_panel);

        line = Box.createHorizontalBox();
        gateway_panel.add(line);
        enableGateway = new JCheckBox(TR.get("enable gateway"));
        line.add(enableGateway);
        line.add(Box.createHorizontalGlue());
        // Keeps the five gateway fields editable only while the checkbox is ticked. setSelected in
        // currentSettings does not fire this listener, so that method applies the same rule
        // itself.
        enableGateway.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent event) {
                boolean enabled = enableGateway.isSelected();
                gatewayHost.setEnabled(enabled);
                gatewayPort.setEnabled(enabled);
                gatewayHost2.setEnabled(enabled);
                gatewayPort2.setEnabled(enabled);
                gatewayKey.setEnabled(enabled);
            }
        });

        line = Box.createHorizontalBox();
        gateway_panel.add(line);
        line.add(new JLabel(TR.get("Host 1:") + " "));
        gatewayHost = new JTextField();
        line.add(gatewayHost);
        // The host and port fields start disabled to match the unticked checkbox; currentSettings
        // or the listener above enables them.
        gatewayHost.setEnabled(false);
        line.add(new JLabel(TR.get("Base Port:") + " "));
        gatewayPort = new JTextField();
        line.add(gatewayPort);
        gatewayPort.setEnabled(false);

        line = Box.createHorizontalBox();
        gateway_panel.add(line);
        line.add(new JLabel(TR.get("Host 2:") + " "));
        gatewayHost2 = new JTextField();
        line.add(gatewayHost2);
        gatewayHost2.setEnabled(false);
        line.add(new JLabel(TR.get("Base Port:") + " "));
        gatewayPort2 = new JTextField();
        line.add(gatewayPort2);
        gatewayPort2.setEnabled(false);

        line = Box.createHorizontalBox();
        gateway_panel.add(line);
        line.add(new JLabel(TR.get("Pre-Shared Key:") + " "));
        gatewayKey = new JTextField();
        line.add(gatewayKey);

        line = Box.createHorizontalBox();
        gateway_panel.add(line);
        line.add(new JLabel(TR.get("Keep Alive Period:") + " "));
        // Text typed here is read by parseKeepAliveTime when saving, and an empty field saves as
        // 0.
        keepAlive = new JTextField();
        keepAlive.setToolTipText(TR.get("The keep alive period. Either \"auto\" or in the format 1h 15m 30s."));
        line.add(keepAlive);

        JPanel apikey_panel = new JPanel();
        apikey_panel.setLayout(new BoxLayout(apikey_panel, BoxLayout.PAGE_AXIS));
        apikey_panel.setBorder(BorderFactory.createTitledBorder(TR.get("API Key")));
        contentPane.add(apikey_panel);

        line = Box.createHorizontalBox();
        apikey_panel.add(line);
        apiKeyValid = new JCheckBox(TR.get("API key valid"));
        line.add(apiKeyValid);
        line.add(Box.createHorizontalGlue());
        // Enables the API key field only while the validity box is ticked. Like the gateway
        // listener, it does not run when currentSettings sets the box.
        apiKeyValid.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent event) {
                boolean enabled = apiKeyValid.isSelected();
                apiKey.setEnabled(enabled);
            }
        });
        
        line = Box.createHorizontalBox();
        apikey_panel.add(line);
        line.add(new JLabel(TR.get("API Key:") + " "));
        apiKey = new JTextField();
        line.add(apiKey);

        /*
         * Create third tab for the traffic service feature panel.
         */
        if( CommandCenter.trafficServiceUserInterfaceEnabled ) {
            // The tab is added only under this CommandCenter flag, and show calls the panel's save
            // only under the same flag.
            Container trafficContainer = trafficServiceFeaturePanel.getContainer();
            tabs.add("Traffic Service Feature", trafficContainer);
        }

    	// Filler that takes up the remaining space of the settings tab.
		JComponent filler = new JComponent() {
			private static final long serialVersionUID = 1L;
			// A preferred size of 10000 by 10000 exceeds any real dialog size, so the vertical box
			// gives the filler all leftover height and the settings rows stay packed at the top.
			public Dimension getPreferredSize() { return new Dimension(10000, 10000); }
		};
		// This goes into the Settings box, not the traffic tab, because contentPane was last
		// assigned to that box.
		contentPane.add(filler);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        mainPane.add(buttonPanel);

        // The leading glue pushes Cancel and Save to the right edge.
        buttonPanel.add(Box.createHorizontalGlue());

        AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        buttonPanel.add(button);

        buttonPanel.add(Box.createHorizontalStrut(10));

        button = okButton = new JButton(TR.get("Save"));
        button.addActionListener(this);
        buttonPanel.add(button);
        

        dialog.setSize(900, 600);
    }

    /**
     * Copies a settings message into the widgets so that show opens with the organization's
     * current values. Contact fields are set only when contactInfo is present, and API key fields
     * only when apiKey is non-null; otherwise those widgets keep what they held before.
     */
    public void currentSettings(MsgOrganizationSettings msg) {
        automaticUpdates.setSelected(msg.automaticUpgrades);
        automaticPasswords.setSelected(msg.automaticPasswords);
        arrowboardsAreChangeable.setSelected(msg.canChangeArrowboardPatterns);

        // A flip of true selects index 1, the facing-the-panel option.
        compassDisplay.setSelectedIndex(msg.compassOrientationFlip ? 1 : 0);

        boolean gateway = msg.useGateway;
        enableGateway.setSelected(gateway);
        gatewayHost.setText(msg.gatewayHost != null ? msg.gatewayHost : "");
        gatewayHost.setEnabled(gateway);
        // A negative port is shown as an empty field rather than as a number.
        if( msg.gatewayPort >= 0 ) gatewayPort.setText(Integer.toString(msg.gatewayPort));
        else gatewayPort.setText("");
        gatewayPort.setEnabled(gateway);
        gatewayHost2.setText(msg.gatewayHost2 != null ? msg.gatewayHost2 : "");
        gatewayHost2.setEnabled(gateway);
        if( msg.gatewayPort2 >= 0 ) gatewayPort2.setText(Integer.toString(msg.gatewayPort2));
        else gatewayPort2.setText("");
        gatewayPort2.setEnabled(gateway);
        gatewayKey.setEnabled(gateway);
        // formatKey yields an empty string unless the key has exactly 32 bytes.
        gatewayKey.setText(formatKey(msg.gatewayKey));
        // formatKeepAliveTime turns 0 or a negative timeout into auto, and turns for example 4530
        // seconds into 1h 15m 30s.
        keepAlive.setText(msg != null ? formatKeepAliveTime(msg.timeout) : "auto");

        if( msg.contactInfo != null ) {
            primaryBilling.setText(msg.contactInfo.primaryBillingName);
            primaryEmail.setText(msg.contactInfo.primaryBillingEmail);
            
            secondaryBilling.setText(msg.contactInfo.secondaryBillingName);
            secondaryEmail.setText(msg.contactInfo.secondaryBillingEmail);
            
            mailingAddress.setText(msg.contactInfo.physicalAddress);
            phoneNumber.setText(msg.contactInfo.phoneNumber);
            faxNumber.setText(msg.contactInfo.faxNumber);
        }
        if (msg.apiKey != null) {
            apiKey.setText(msg.apiKey);
            apiKeyValid.setSelected(msg.apiKeyValid);
        }
        
        /*
         * Give the traffic service feature panel the current organization ID.
         */
        trafficServiceFeaturePanel.setOrganizationId(CommandCenter.currentSolarNetOrganizationID);
    }
    
    /**
     * Forwards a sensor reply to the traffic service panel whether or not its tab was added.
     */
    public void trafficServiceSensorResponse(MsgTrafficServiceSensor msg) {
        trafficServiceFeaturePanel.trafficServiceSensorResponse(msg);
    }
    
    /**
     * Splits seconds into hours, minutes and seconds and leaves out any part that comes out as
     * zero. Example: 4530 gives 1 hour (4530-3600=930), then 15 minutes (930-900=30), then 30s,
     * producing 1h 15m 30s. 3630 gives 1h 30s, and 3600 gives 1h with a trailing space, which
     * parseKeepAliveTime still reads back as 3600.
     */
    private String formatKeepAliveTime(int timeout) {
	if( timeout <= 0 ) return "auto";
	StringBuilder sb = new StringBuilder();
	if( timeout > 3599 ) {
	    int hours = timeout / 3600;
	    sb.append(hours);
	    sb.append("h ");
	    timeout -= hours * 3600;
	}
	if( timeout > 59 ) {
	    int minutes = timeout / 60;
	    sb.append(minutes);
	    sb.append("m ");
	    timeout -= minutes * 60;
	}
	if( timeout > 0 ) {
	    sb.append(timeout);
	    sb.append("s");
	}
	return sb.toString();
    }

    // Parses "auto" or a period like "1h 15m 30s" into seconds; a bare number counts as seconds.
    private int parseKeepAliveTime(String s) {
	// Any other text falls through to the unit search; an empty field ends with t at 0 and so
	// saves as 0, the same as auto.
	if( "auto".equals(s.trim()) ) return 0;
	int t = 0;
	
	// Each unit uses find, so only its first occurrence counts and the units may come in any
	// order. For 1h 15m 30s this adds 3600, then 900, then 30, giving 4530.
	Matcher m = Pattern.compile("(\\d+)\\s*[hH]").matcher(s);
	// Integer.parseInt throws on a digit run too long for an int; show catches that and logs it.
	if( m.find() ) t += 3600 * Integer.parseInt(m.group(1));

	m = Pattern.compile("(\\d+)\\s*[mM]").matcher(s);
	if( m.find() ) t += 60 * Integer.parseInt(m.group(1));
	else System.out.println(s + " doesn't match minutes!");
	
	m = Pattern.compile("(\\d+)\\s*[sS]").matcher(s);
	if( m.find() ) t += Integer.parseInt(m.group(1));

	// Reached when no unit produced a value, so a bare 90 gives 90 seconds; it also runs for input
	// such as 0h, which stays 0.
	if( t == 0 ) {
	    m = Pattern.compile("(\\d+)").matcher(s);
	    if( m.find() ) t += Integer.parseInt(m.group(1));
	}
	
	return t;
    }

    // Formats a 32-byte key as hex in colon-separated groups of two bytes.
    private String formatKey(byte[] k) {
	// A null key or any other length shows as an empty field, which Save then rejects while the
	// gateway is enabled.
	if( k == null || k.length != 32 ) return "";
	StringBuilder b = new StringBuilder();
	// Steps two bytes per group, giving 16 groups of four hex digits. The check on i == 30 leaves
	// the colon off the last group, so the text is 64 digits plus 15 colons, 79 characters.
	for( int i = 0; i < 32; i += 2 ) {
	    for( int j = i; j < i + 2; ++j ) {
		// Bytes below 16 get a leading zero and the rest print their high nibble. The 0x0f masks
		// undo sign extension of negative bytes, so 0x0a prints as 0a and 0xff prints as ff.
		if( (k[j] & 0xff) < 16 ) b.append('0');
		else b.append(Integer.toHexString((k[j] >> 4) & 0x0f));
		b.append(Integer.toHexString(k[j] & 0x0f));
	    }
	    if( i == 30 ) continue;
	    b.append(":");
	}
	return b.toString();
    }

    /**
     * Reverses formatKey. It strips spaces, colons, dashes and line breaks, then requires exactly
     * 64 hex digits and reads them two at a time into 32 bytes. It returns null for null text, a
     * wrong length or any pair that parseInt rejects, and actionPerformed treats null as a
     * malformed key.
     */
    private byte[] parseKey(String text) {
	if( text == null ) return null;
	text = text.replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "").replaceAll("\n", "").replaceAll("\r", "");
	if( text.length() != 64 ) return null;
	byte[] k = new byte[32];
	for( int i = 0; i < 32; ++i ) {
	    try {
		// Values from 128 to 255 wrap to negative bytes in the cast, and formatKey masks them
		// back, so ff stays ff across a round trip.
		k[i] = (byte)Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
	    } catch( Exception|Error ex ) {
		Log.error(LOG_ID, ex);
		return null;
	    }
	}
	return k;
    }

    /**
     * On invalid gateway input, Save returns before dispose, so the dialog stays open and the
     * blocked show call does not resume until the input passes or the user cancels.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        if (source == okButton) {
	    // Checks run only while the gateway is enabled. The first port must parse, the second port
	    // must parse only when host 2 is filled in, and the key must yield 32 bytes.
	    if( enableGateway.isSelected() ) {
		try {
		    Integer.parseInt(gatewayPort.getText());
		    if( gatewayHost2.getText().length() > 0 ) Integer.parseInt(gatewayPort2.getText());
		} catch( Exception ex ) {
		    CommandCenter.alert(TR.get("Unable to parse gateway port number."));
		    return;
		}
		if( parseKey(gatewayKey.getText()) == null ) {
		    CommandCenter.alert(TR.get("They key appears to be mal-formed."));
		    return;
		}
	    }
            canceled = false;
            // Disposing ends the modal setVisible call in show, which then reads the fields.
            dialog.dispose();
            return;
        }

        if (source == cancelButton) {
            canceled = true;
            dialog.dispose();
            return;
        }
    }

    /**
     * Blocks on the modal dialog; then, unless canceled, it copies every widget into a new message
     * with query set to false and sends it. For an enabled gateway, the ports and key have already
     * passed validation. The remaining conversions are wrapped so that one bad field is logged
     * instead of stopping the send.
     */
    public void show() {
        MsgOrganizationSettings msg = new MsgOrganizationSettings();
        dialog.setVisible(true);

        if (canceled) return;

        msg.query = false;

        msg.contactInfo = new ContactInfo();
        
        msg.contactInfo.primaryBillingName = primaryBilling.getText();
        msg.contactInfo.primaryBillingEmail = primaryEmail.getText();
        
        msg.contactInfo.secondaryBillingName = secondaryBilling.getText();
        msg.contactInfo.secondaryBillingEmail = secondaryEmail.getText();
        
        msg.contactInfo.physicalAddress = mailingAddress.getText();
        msg.contactInfo.phoneNumber = phoneNumber.getText();
        msg.contactInfo.faxNumber = faxNumber.getText();

        msg.automaticUpgrades = automaticUpdates.isSelected();
        msg.automaticPasswords = automaticPasswords.isSelected();
        msg.canChangeArrowboardPatterns = arrowboardsAreChangeable.isSelected();
        msg.useGateway = enableGateway.isSelected();
        msg.gatewayHost = gatewayHost.getText();

        boolean compassFlip;
        
        // Index 1, heading when facing the sign panel, is sent as flip true.
        if( compassDisplay.getSelectedIndex() == 0 ) compassFlip = false;
        else compassFlip = true;

        System.out.println("MAC COMPASS FLIP???? " + compassFlip);

        msg.compassOrientationFlip = compassFlip;
        // With the gateway enabled this parse already succeeded in actionPerformed; with it
        // disabled, an unreadable port is sent as 0.
        try { msg.gatewayPort = Integer.parseInt(gatewayPort.getText()); } catch( Exception ex ) { if( !enableGateway.isSelected() ) msg.gatewayPort = 0; }
        // An empty host 2 clears both host 2 and its port. A filled host 2 with an unreadable port
        // keeps the host but falls back to port 0.
        try { if( gatewayHost2.getText().length() > 0 ) {
                msg.gatewayHost2 = gatewayHost2.getText();
                msg.gatewayPort2 = Integer.parseInt(gatewayPort2.getText());
            } else {
                msg.gatewayHost2 = "";
                msg.gatewayPort2 = 0;
            }
        } catch( Exception ex ) { msg.gatewayPort2 = 0; }
        // parseKey returns null rather than throwing on bad text, so a disabled gateway with an
        // empty or partial key sends a null key.
        try { msg.gatewayKey = parseKey(gatewayKey.getText()); } catch( Exception ex ) { Log.error(LOG_ID, ex); }
        // An unparsable period is logged and msg.timeout keeps the value the new message started
        // with.
        try { msg.timeout = parseKeepAliveTime(keepAlive.getText()); } catch( Exception ex ) { Log.error(LOG_ID, ex); }
        try { msg.apiKey = apiKey.getText().trim(); msg.apiKeyValid = apiKeyValid.isSelected(); } catch( Exception ex ) { Log.error(LOG_ID, ex); }

        // Failures of the send and of the traffic panel save are only logged as warnings. The
        // panel is saved only after the send call returns normally.
        try {
            Log.info(LOG_ID, "Changing organization settings to %s", msg);
            CommandCenter.sendControlMessage(msg);
            
            //notify the Traffic Service Panel to save the data it needs.
            if( CommandCenter.trafficServiceUserInterfaceEnabled ) trafficServiceFeaturePanel.save();
        } catch (Exception ex) {
            Log.warn(LOG_ID, ex);
        }
    }

    // Window Interface methods

    @Override
    public void windowActivated(WindowEvent ev) {}

    @Override
    public void windowClosed(WindowEvent ev) {}

    @Override
    public void windowClosing(WindowEvent ev) { canceled = true; }

    @Override
    public void windowDeactivated(WindowEvent ev) {}

    @Override
    public void windowDeiconified(WindowEvent ev) {}

    @Override
    public void windowIconified(WindowEvent ev) {}

    @Override
    public void windowOpened(WindowEvent ev) {}

}
