/*
 * Builds a modal Swing dialog for organization-wide settings, with a Contact Information tab and a
 * Settings tab that holds three policy checkboxes, the VPN gateway fields and a keep-alive period.
 * currentSettings fills the widgets from a received MsgOrganizationSettings and must run before
 * show. show blocks until the dialog is closed by Save, Cancel or the window frame, then returns a
 * new message built from the widgets, or null when canceled. On Save, actionPerformed keeps the
 * dialog open while the gateway ports or key fail to parse. Keep-alive times and keys are
 * converted between text and message form by paired format and parse helpers.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationSettings;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class OrganizationSettingsDialog implements ActionListener,WindowListener {

	private static final String LOG_ID = "ORG_SETTINGS";
    String username;
    String password;
    /**
     * Set true by Cancel and by windowClosing, and false by a Save that passed validation; show
     * reads it once the modal dialog has been disposed.
     */
    boolean canceled;
    JDialog dialog;
    JButton okButton;
    JButton cancelButton;
    String helpText = TR.get("This dialog allows you to set options which pertain to the entire organization and all of its units.");
    private JCheckBox automaticUpdates;
    private JCheckBox automaticPasswords;
    private JCheckBox arrowboardsAreChangeable;
    
    // VPN settings.
    private JCheckBox enableGateway;
    private JTextField gatewayHost;
    private JTextField gatewayPort;
    private JTextField gatewayHost2;
    private JTextField gatewayPort2;
    private JTextField gatewayKey;
    
    private JTextField primaryBilling;
    private JTextField primaryEmail;
    private JTextField secondaryBilling;
    private JTextField secondaryEmail;
    private JTextField mailingAddress;
    private JTextField phoneNumber;
    private JTextField faxNumber;
	/**
	 * Holds the keep-alive period as text such as "auto" or "1h 15m 30s", converted by
	 * formatKeepAliveTime and parseKeepAliveTime.
	 */
	private JTextField keepAlive;

    public OrganizationSettingsDialog(JFrame parent) {
    	createGui(parent);
    }

	private void createGui(JFrame parent)
	{
		// The third argument makes the dialog modal, so setVisible(true) in show blocks until
		// dispose is called.
		dialog = new JDialog(parent,TR.get("Organization Settings"),true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Registering this object lets windowClosing treat a title-bar close as a cancel.
        dialog.addWindowListener(this);

        Container mainPane = dialog.getContentPane();
        mainPane.setLayout(new BoxLayout(mainPane,BoxLayout.PAGE_AXIS));
																		      
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
		mainPane.add(info);

        JTabbedPane tabs = new JTabbedPane();
        mainPane.add(tabs);
        
        // Labels and fields are added in alternating order so that makeCompactGrid can arrange
        // them as label/field rows.
        Container contentPane = new JPanel(new SpringLayout());
        tabs.add("Contact Information",contentPane);
										
		JLabel l;		
		contentPane.add(l = new JLabel("Primary Billing Person:"));
		l.setHorizontalAlignment(JLabel.RIGHT);
		contentPane.add(primaryBilling = new JTextField());
		contentPane.add(l = new JLabel("Primary Billing Email:"));
		l.setHorizontalAlignment(JLabel.RIGHT);
		contentPane.add(primaryEmail = new JTextField());
		contentPane.add(l = new JLabel("Secondary Billing Person:"));
		l.setHorizontalAlignment(JLabel.RIGHT);
		contentPane.add(secondaryBilling = new JTextField());
		contentPane.add(l = new JLabel("Secondary Billing Email:"));
		l.setHorizontalAlignment(JLabel.RIGHT);
		contentPane.add(secondaryEmail = new JTextField());
		contentPane.add(l = new JLabel("Mailing Address:"));
		l.setHorizontalAlignment(JLabel.RIGHT);
		contentPane.add(mailingAddress = new JTextField());
		contentPane.add(l = new JLabel("Phone Number:"));
		l.setHorizontalAlignment(JLabel.RIGHT);
		contentPane.add(phoneNumber = new JTextField());
		contentPane.add(l = new JLabel("Fax Number:"));
		l.setHorizontalAlignment(JLabel.RIGHT);
		contentPane.add(faxNumber = new JTextField());

		// The row count must equal the number of label/field pairs added above, seven pairs making
		// fourteen components, so adding a field means raising it.
		SpringUtilities.makeCompactGrid(contentPane,
										7,2,		//rows, cols
										6,6,		//initX, initY
										6,6);		//xPad, yPad

		contentPane = Box.createVerticalBox();
		tabs.add("Settings",contentPane);
		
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
		
		JPanel gateway_panel = new JPanel();
		gateway_panel.setLayout(new BoxLayout(gateway_panel,BoxLayout.PAGE_AXIS));
		gateway_panel.setBorder(BorderFactory.createTitledBorder(TR.get("VPN Gateway")));
		contentPane.add(gateway_panel);
		
		
		line = Box.createHorizontalBox();
		gateway_panel.add(line);
		
		enableGateway = new JCheckBox(TR.get("enable gateway"));
		line.add(enableGateway);
		line.add(Box.createHorizontalGlue());

		// Ticking or unticking the box enables or disables both hosts, both ports and the key
		// together; keepAlive is outside this group and stays editable.
		enableGateway.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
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
		// later sets their state from the message.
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
		keepAlive = new JTextField();
		keepAlive.setToolTipText(TR.get("The keep alive period. Either \"auto\" or in the format 1h 15m 30s."));
		line.add(keepAlive);
		
		// An empty component with a very large preferred size takes up the spare vertical space in
		// the box, keeping the rows above packed at the top of the tab.
		contentPane.add(new JComponent()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize()
			{
				return new Dimension(10000, 10000);
			}
		});

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
        mainPane.add(p);

        p.add(Box.createHorizontalGlue());
        AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
        button.addActionListener(this);
        p.add(button);

        p.add(Box.createHorizontalStrut(10));
        button = okButton = new JButton(TR.get("Save"));
        button.addActionListener(this);
        p.add(button);

        dialog.setSize(840,380);
	}

	/**
	 * Copies a settings message into the widgets. Null hosts become empty text, and a negative
	 * port shows an empty field, so -1 shows "" while 500 shows "500". The contact fields are left
	 * untouched when contactInfo is null.
	 */
	public void currentSettings(MsgOrganizationSettings msg) {
		automaticUpdates.setSelected(msg.automaticUpgrades);
		automaticPasswords.setSelected(msg.automaticPasswords);
		arrowboardsAreChangeable.setSelected(msg.canChangeArrowboardPatterns);
		
		// handle gateway settings.
		boolean gateway = msg.useGateway;
		// setSelected does not fire the checkbox's action listener, so each gateway field's
		// enabled state is set here by hand.
		enableGateway.setSelected(gateway);
		
		gatewayHost.setText((msg.gatewayHost != null) ? msg.gatewayHost : "");
		gatewayHost.setEnabled(gateway);
		
		if (msg.gatewayPort >= 0)
			gatewayPort.setText(Integer.toString(msg.gatewayPort));
		else
			gatewayPort.setText("");
		gatewayPort.setEnabled(gateway);
		
		gatewayHost2.setText((msg.gatewayHost2 != null) ? msg.gatewayHost2 : "");
		gatewayHost2.setEnabled(gateway);
		
		if (msg.gatewayPort2 >= 0)
			gatewayPort2.setText(Integer.toString(msg.gatewayPort2));
		else
			gatewayPort2.setText("");
		gatewayPort2.setEnabled(gateway);
		gatewayKey.setEnabled(gateway);
		// formatKey gives empty text unless the key is exactly 32 bytes.
		gatewayKey.setText(formatKey(msg.gatewayKey));
		
		// A timeout of zero or less shows as "auto".
		keepAlive.setText((msg != null) ? formatKeepAliveTime(msg.timeout) : "auto");
		if (msg.contactInfo != null) {
			primaryBilling.setText(msg.contactInfo.primaryBillingName);
			primaryEmail.setText(msg.contactInfo.primaryBillingEmail);
			secondaryBilling.setText(msg.contactInfo.secondaryBillingName);
			secondaryEmail.setText(msg.contactInfo.secondaryBillingEmail);
			mailingAddress.setText(msg.contactInfo.physicalAddress);
			phoneNumber.setText(msg.contactInfo.phoneNumber);
			faxNumber.setText(msg.contactInfo.faxNumber);
		}
	}
	
	/**
	 * Turns seconds into "Nh Nm Ns" text, skipping zero parts, and turns zero or a negative value
	 * into "auto". Example: 4530 takes 1 hour, leaving 930, then 15 minutes, leaving 30, giving
	 * "1h 15m 30s". 3600 gives "1h " with a trailing space, which parseKeepAliveTime still reads.
	 */
	private String formatKeepAliveTime(int timeout)
	{
		if(timeout <= 0) {
			return "auto";
		}
		
		StringBuilder sb = new StringBuilder();
		if(timeout > 3599) {
			int hours = timeout / 3600;
			sb.append(hours);
			sb.append("h ");
			timeout -= hours * 3600;
		}
		
		if(timeout > 59) {
			int minutes = timeout / 60;
			sb.append(minutes);
			sb.append("m ");
			timeout -= minutes * 60;
		}
		
		if(timeout > 0) {
			sb.append(timeout);
			sb.append("s");
		}
		
		return sb.toString();
	}
	
	/**
	 * Inverse of formatKeepAliveTime. "auto" gives 0; otherwise the first number before each of h,
	 * m and s (any case, optional spaces) is scaled and summed, so "1h 15m 30s" gives 3600+900+30
	 * = 4530. When no unit matches, the first bare number counts as seconds, so "90" gives 90.
	 * Text with no digits gives 0, the same as "auto". A number too large for int makes
	 * Integer.parseInt throw, which show catches and logs.
	 */
	private int parseKeepAliveTime(String s)
	{
		if("auto".equals(s.trim())) {
			return 0;
		}
		
		int t = 0;
		
		Matcher m = Pattern.compile("(\\d+)\\s*[hH]").matcher(s);
		if (m.find()) {
			t += 3600 * Integer.parseInt(m.group(1));
		}
		m = Pattern.compile("(\\d+)\\s*[mM]").matcher(s);
		if (m.find()) {
			t += 60 * Integer.parseInt(m.group(1));
		} else {
			System.out.println(s + " doesn't match minutes!");
		}
		m = Pattern.compile("(\\d+)\\s*[sS]").matcher(s);
		if (m.find()) {
			t += Integer.parseInt(m.group(1));
		}
		if (t == 0) {
			m = Pattern.compile("(\\d+)").matcher(s);
			if (m.find()) {
				t += Integer.parseInt(m.group(1));
			}
		}
		
		return t;
	}
	
	/**
	 * Renders a 32-byte key as 16 colon-separated groups of four lowercase hex digits, two digits
	 * per byte; null or any other length gives empty text. Example: the bytes 0x0A and 0xF3 start
	 * the text as "0af3:".
	 */
	private String formatKey(byte[] k) {
		if (k != null && k.length == 32) {
			final int length = 32;
			StringBuilder b = new StringBuilder();

			for (int i = 0; i < length; i += 2) {
				for (int j = i; j < i + 2; j++) {
					// A byte below 0x10 has a zero high nibble, so a literal '0' pads it to two
					// digits.
					if ((k[j] & 0xFF) < 0x10) {
						b.append('0');
					} else {
						b.append(Integer.toHexString((k[j] >> 4) & 0x0f));
					}
					b.append(Integer.toHexString(k[j] & 0x0f));
				}
				if (i != length - 2) {
					b.append(":");
				}
			}
			return b.toString();
		}
		return "";
	}

	/**
	 * Accepts the text formatKey produces, and also hex split by spaces, dashes or line breaks.
	 * Those separators are stripped, exactly 64 hex digits must remain, and each pair becomes one
	 * byte, so "0af3:..." starts with 0x0A, 0xF3. Returns null for null text, a wrong length or a
	 * non-hex pair, and only the last case is logged.
	 */
	private byte[] parseKey(String text) {
		if (text == null) { return null; }

		text = text.replaceAll(" ", "").replaceAll(":", "").replaceAll("-", "").replaceAll("\n", "").replaceAll("\r", "");
		if (text.length() != 64) { return null; }

		byte[] k = new byte[32];
		try {
			for (int i = 0; i < k.length; ++i) {
				k[i] = (byte) Integer.parseInt(text.substring(2*i, 2*i+2), 16);
			}
			return k;
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
			return null;
		}
	}
	
	
	
	@Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if(source == okButton) {
            if(enableGateway.isSelected()) {
                try {
                    Integer.parseInt(gatewayPort.getText());
                    if (gatewayHost2.getText().length() > 0) {
                        Integer.parseInt(gatewayPort2.getText());
                    }
                } catch(Exception ex) {
                    ControlCenter.alert(TR.get("Unable to parse gateway port number."));
                    return;
                }

                if(parseKey(gatewayKey.getText()) == null) {
                    ControlCenter.alert(TR.get("They key appears to be mal-formed."));
                    return;
                }
            }

            // canceled is cleared before dispose because dispose lets show resume and read it.
            canceled = false;
            dialog.dispose();
        } else if(source == cancelButton) {
        	canceled = true;
            dialog.dispose();
        }
    }
    
    /**
     * Blocks on the modal dialog, then returns null if it was canceled. Otherwise it returns a new
     * message with query set to false that holds every widget's current value. The message is
     * created before the dialog opens but is filled only after it closes.
     */
    public MsgOrganizationSettings show()
    {
    	MsgOrganizationSettings msg = new MsgOrganizationSettings();
    	dialog.setVisible(true);
    	
    	if(canceled) {
    		return null;
    	}
    	
    	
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
        // When the gateway is enabled, this port has already passed validation; when it is
        // disabled, unparsable text becomes 0.
        try {
            msg.gatewayPort = Integer.parseInt(gatewayPort.getText());
        } catch(Exception ex) {
            if (!enableGateway.isSelected()) {
                msg.gatewayPort = 0;
            }
        }
        // An empty host 2 sends empty text with port 0, and a port 2 that fails to parse also
        // becomes 0.
        try {
            if (gatewayHost2.getText().length() > 0) {
                msg.gatewayHost2 = gatewayHost2.getText();
                msg.gatewayPort2 = Integer.parseInt(gatewayPort2.getText());
            } else {
                msg.gatewayHost2 = "";
                msg.gatewayPort2 = 0;
            }
        } catch(Exception ex) {
            msg.gatewayPort2 = 0;
        }
        try {
            // With the gateway disabled, the key text was never validated, so this can store null.
            msg.gatewayKey = parseKey(gatewayKey.getText());
        } catch(Exception ex) {
        	Log.error(LOG_ID, ex);
        }
        
		try
		{
			// A parse error is logged, and timeout keeps the value it had in the new message.
			msg.timeout = parseKeepAliveTime(keepAlive.getText());
		}
		catch(Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
		
		return msg;
    }

    public void windowActivated(WindowEvent ev) {
    }

    public void windowDeactivated(WindowEvent ev) {
    }

    public void windowOpened(WindowEvent ev) {
    }

    public void windowIconified(WindowEvent ev) {
    }

    public void windowDeiconified(WindowEvent ev) {
    }

    /**
     * A title-bar close counts as a cancel; DISPOSE_ON_CLOSE then disposes the dialog, so show
     * resumes and returns null.
     */
    public void windowClosing(WindowEvent ev) {
        canceled = true;
    }

    public void windowClosed(WindowEvent ev) {
    }
}
