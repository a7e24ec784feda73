/*
 * Shows a modal dialog that switches a unit's WiFi on or off and edits its SSID and WPA2
 * passphrase, then sends the result to the unit. getSomething preloads the fields from the pane's
 * configuration, blocks while the dialog is shown, and afterwards sends either the SSID and
 * passphrase or "disabled". The Enabled option and both text fields stay locked until the auth
 * code field matches a fixed code, or until an SSID is already configured. The listeners and
 * getSomething share the canceled flag: OK clears it, while Cancel or closing the window sets it.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WiFiSetupDialog
	implements ActionListener, WindowListener
{

    String			username;
    String			password;
    /**
     * Written by the button and window listeners and read by getSomething once the modal dialog
     * returns; true means no command is sent.
     */
    boolean			canceled;
    JDialog			dialog;
    JTextField 		usernameInput;
    JPasswordField	passwordInput;
    JPasswordField	repeatInput;
    JButton			okButton;
    JButton			cancelButton;
    CmsUnitManagementPane	cmsPane;
    String	helpText = TR.get("WiFi communication via the internal WiFi module is only available if the internal WiFi module option was specified at time of order and installed & enabled at the factory at time of manufacture.  The internal WiFi module can only be installed and enabled at the factory by a qualified technician.  Attempting to enable the internal WiFi module without the proper hardware installed will render the controller completely inoperable and will require it to be returned to SolarTech for non-warranty repairs.  If you wish to get the internal WiFi module installed and enabled in this unit, please contact the Customer Service Department at 1-800-475-5442 for assistance.");
    private JRadioButton disabledButton;
    private JRadioButton enabledButton;
    private JTextField authField;
    private JTextField ssidField;
    private JTextField passField;

    /**
     * Only builds the dialog without showing it; getSomething makes it visible.
     */
    public WiFiSetupDialog(JFrame parent) {
    	createGui(parent);
	}
    
    private void createGui(JFrame parent) {

        // The dialog is modal, so setVisible(true) in getSomething does not return until the
        // dialog is disposed.
        dialog = new JDialog(parent, TR.get("Unit WiFi"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        Container contentPane = dialog.getContentPane();

        contentPane.setLayout(new javax.swing.BoxLayout(contentPane, javax.swing.BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
        contentPane.add(info);

        Container panel = contentPane;
        
        ButtonGroup bg = new ButtonGroup();
        
        Container line = Box.createHorizontalBox();
        panel.add(line);
        line.add(Box.createHorizontalGlue());
        disabledButton = new JRadioButton(TR.get("Disabled"));
        disabledButton.addActionListener(this);
        bg.add(disabledButton);
        line.add(disabledButton);
        
        line.add(Box.createHorizontalGlue());
        enabledButton = new JRadioButton(TR.get("Enabled"));
        enabledButton.addActionListener(this);
        // The Enabled option starts locked; only a valid auth code or an already configured SSID
        // turns it on.
        enabledButton.setEnabled(false);
        bg.add(enabledButton);
        line.add(enabledButton);
        line.add(Box.createHorizontalGlue());
        
        panel.add(Box.createVerticalStrut(4));
        
        line = Box.createHorizontalBox();
        panel.add(line);
        line.add(new JLabel(TR.get("Auth Code:")+" "));
        authField = new JTextField();
        authField.setEditable(true);
        line.add(authField);
        // unlock the WiFi settings once a valid auth code has been typed
        authField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent arg0) {
				textUpdated();
			}

			@Override
			public void insertUpdate(DocumentEvent arg0) {
				textUpdated();				
			}

			@Override
			public void removeUpdate(DocumentEvent arg0) {
				textUpdated();				
			}
			// Runs on every edit of the auth field. On success it selects Enabled and unlocks both
			// WiFi fields, and disabling the auth field stops further edits from re-triggering
			// this.
			private void textUpdated() {
				if ( authCodeIsValid() ) {
					enabledButton.setEnabled(true);
					enabledButton.setSelected(true);
					authField.setEnabled(false);
					ssidField.setEnabled(true);
					passField.setEnabled(true);
				}						
			}
        	
        });

        panel.add(Box.createVerticalStrut(8));
        
        line = Box.createHorizontalBox();
        panel.add(line);
        line.add(new JLabel(TR.get("SSID:")+" "));
        ssidField = new JTextField();
        ssidField.setEditable(true);
        ssidField.setEnabled(false);
        line.add(ssidField);        

        panel.add(Box.createVerticalStrut(12));
        
        line = Box.createHorizontalBox();
        panel.add(line);
        
        line.add(new JLabel(TR.get("WPA2 Passphrase:")+" "));
        passField = new JTextField();
        passField.setEditable(true);
        passField.setEnabled(false);
        line.add(passField);        
        
        panel.add(Box.createVerticalStrut(12));
        
        // OK and Cancel.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        contentPane.add(p);

        p.add(Box.createHorizontalGlue());

        AbstractButton button;

        button = this.cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        p.add(button);
		p.add(Box.createHorizontalStrut(10));

        button = this.okButton = new JButton(TR.get("Ok"));
        button.addActionListener(this);
        p.add(button);
        
        dialog.setSize(720, 340);

	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		// OK and Cancel both dispose the dialog, which ends the modal wait in getSomething; the
		// radio buttons only change field states.
		if(source == okButton)
		{
			canceled = false;
			dialog.dispose();
			return;
		}
		
		// Only the SSID field follows the radio buttons; the passphrase field keeps whatever
		// enabled state it already had.
		if ( source == enabledButton ) {
			ssidField.setEnabled(true);
		}
		if ( source == disabledButton ) {
			ssidField.setEnabled(false);
		}
		
		if(source == cancelButton)
		{
			canceled = true;
			dialog.dispose();
			return;
		}
	}

	/**
	 * Lowercasing makes the comparison with the fixed code case-insensitive. The check also passes
	 * whenever Enabled is already selected, for example after getSomething preloaded an existing
	 * SSID.
	 */
	private boolean authCodeIsValid() {
		String authString = authField.getText().toLowerCase();
		boolean isAuthed = false;
		if ( "2b8f3ce9ba94".equals(authString) || enabledButton.isSelected() ) isAuthed = true;
		return isAuthed;
	}
	
	/**
	 * Stores the pane, preloads the dialog from its configuration, shows the dialog and, unless it
	 * was cancelled, sends the chosen settings. It returns null on every path, because object is
	 * never assigned.
	 */
	public Object getSomething(CmsUnitManagementPane pane)
	{
		cmsPane = pane;
		
		Object object = null;

		String ssid = pane.getConfiguration("WiFi SSID");
		// A non-empty SSID means WiFi is already set up, so the auth step is skipped and the saved
		// SSID and passphrase are shown ready to edit. An empty SSID preselects Disabled.
		if ( !"".equals(ssid) ) {
			authField.setEnabled(false);
			enabledButton.setEnabled(true);
			enabledButton.setSelected(true);
			ssidField.setText(ssid);
			ssidField.setEnabled(true);
			String passphrase = pane.getConfiguration("WiFi Passphrase");
			passField.setText(passphrase);
			passField.setEnabled(true);
		} else {
			disabledButton.setSelected(true);
		}

		// Blocks here until OK, Cancel or a window close disposes the dialog.
		dialog.setVisible(true);	
		
		if(canceled)
			return null;

		try
		{
			// With Enabled selected, an SSID of home and a passphrase of secret are sent as
			// "home\tsecret". With Disabled selected, the literal "disabled" is sent and the text
			// fields are ignored.
			pane.sendCommand("Set WIFI Parameters", (enabledButton.isSelected())? ssidField.getText() + "\t" + passField.getText() : "disabled");
		}
		catch(IOException ex)
		{
			// A send failure is only printed; the caller still receives null, the same as on
			// success.
			ex.printStackTrace();
		}
		
		return object;
	}   

	@Override
	public void windowClosed(WindowEvent ev)
	{
	}

	@Override
	public void windowActivated(WindowEvent ev)
	{
	}

	/**
	 * Closing from the title bar counts as a cancel. DISPOSE_ON_CLOSE then disposes the dialog,
	 * which releases getSomething.
	 */
	@Override
	public void windowClosing(WindowEvent ev)
	{
		canceled = true;
	}

	@Override
	public void windowDeactivated(WindowEvent ev)
	{
	}

	@Override
	public void windowDeiconified(WindowEvent ev)
	{
	}

	@Override
	public void windowIconified(WindowEvent ev)
	{
	}

	@Override
	public void windowOpened(WindowEvent ev)
	{
	}
}
