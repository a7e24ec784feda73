package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Modal dialog that shows, enables, disables or reassigns the unit's touch-tone message board
 * number, which is stored in a configuration variable on the unit.
 */
public class DialASignDialog implements ActionListener, WindowListener {
	String number;

	boolean canceled;
	JDialog dialog;
	JTextField numberField;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton;
	JButton cancelButton;
	JButton otherButton;

	Timer refreshTimer;

	JTextArea info;
	CmsUnitManagementPane cmsPane;

	private static final String CONFIG_VARIABLE = "Message Board Number";

	String helpText = TR.get("Fetching Touch Tone Control information.");

	public DialASignDialog(JFrame parent) {
		// Polls every 100 ms until the configuration variable appears in the pane's cache, then
		// stops.
		refreshTimer = new Timer(100, this);
		createGui(parent);
	}

	private void createGui(JFrame parent) {
		dialog = new JDialog(parent, TR.get("Touch Tone Control"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

		info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));

		contentPane.add(info);

		contentPane.add(Box.createVerticalStrut(16));
		contentPane.add(Box.createVerticalGlue());

		numberField = new JTextField(TR.get("fetching..."));
		numberField.setFont(numberField.getFont().deriveFont(22.0f));
		numberField.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.1f));
		numberField.setEditable(false);
		numberField.setHorizontalAlignment(SwingConstants.CENTER);
		numberField.setAlignmentX(0.5f);
		numberField.setMaximumSize(new Dimension(2000, numberField.getPreferredSize().height));
		contentPane.add(numberField);

		contentPane.add(Box.createVerticalGlue());

		contentPane.add(Box.createVerticalStrut(16));

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		contentPane.add(p);

		JButton button;

		p.add(Box.createHorizontalGlue());

		button = cancelButton = new JButton(TR.get("Close"));
		button.addActionListener(this);
		p.add(button);
		
		p.add(Box.createHorizontalStrut(10));

		button = otherButton = new JButton(TR.get("Disable"));
		button.addActionListener(this);
		// Hidden until a number is known; setNumber shows it only when the feature is enabled.
		button.setVisible(false);
		p.add(button);

		p.add(Box.createHorizontalStrut(10));

		button = okButton = new JButton(TR.get("Enable"));
		button.addActionListener(this);
		p.add(button);
		
		p.add(Box.createHorizontalStrut(10));

		dialog.setSize(600, 240);
	}

	/**
	 * An empty value means disabled; any other value is shown with its first nine digits grouped
	 * in threes, for example "123456789" becomes "123-456-789".
	 */
	private void setNumber(String value) {
		number = value;

		if ("".equals(value)) { // Empty string is disabled
			info.setText(TR.get("Touch Tone Control is currently disabled on this unit. To enable it, press the Enable button."));
			numberField.setText(TR.get("disabled"));
			cancelButton.setText(TR.get("Close"));
			otherButton.setVisible(false);
			okButton.setText(TR.get("Enable"));
		} else {
			info.setText(TR.get("To use Touch Tone Control, dial +1 555 010 0100 and enter the Message Board Number:"));
			numberField.setText(value.replaceAll("(\\d\\d\\d)(\\d\\d\\d)(\\d\\d\\d)", "$1-$2-$3"));
			cancelButton.setText(TR.get("Close"));
			otherButton.setText(TR.get("Disable"));
			otherButton.setVisible(true);
			okButton.setText(TR.get("Assign New Number"));
		}
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if (source == refreshTimer) {
			// Polling only reads the cache and never sends a request itself; a fetch must already
			// have been requested elsewhere.
			String value = cmsPane.configurationVariables.get(CONFIG_VARIABLE);
			if (value != null) {
				refreshTimer.stop();
				setNumber(value);
			}

			return;
		}

		// Enable and Assign New Number share this button; both ask the web service for a fresh
		// number for this unit's address.
		if (source == okButton) {
			String addr = cmsPane.unitData.connectionAddress;
			try {
				URL url = new URL("http://dialasign.example/create?ip=" + addr);
				// This blocking HTTP call runs on the Swing event thread, so the dialog freezes
				// until the server answers.
				String response = FileUtils.slurp(url.openStream());
				if (response.startsWith("OK")) {
					// The reply is expected as "OK" followed by one separator character and the
					// number, for example "OK 123456789" gives "123456789".
					String new_number = response.substring(3).trim();
					cmsPane.sendConfigurationVariable(CONFIG_VARIABLE, new_number);
					setNumber(new_number);
				} else {
					cmsPane.alert(TR.get("Unable to enable Touch Tone Control:")+" "+response);
				}
			} catch (Exception ex) {
				cmsPane.alert(TR.get("Unable to enable Touch Tone Control:")+" "+ex);
			}

			return;
		}

		if (source == otherButton) {
			try {
				numberField.setText(TR.get("disabling..."));
				// Sending an empty string disables the feature; the queued callback and the
				// restarted timer then both refresh the display from the value the unit reports
				// back.
				cmsPane.sendConfigurationVariable(CONFIG_VARIABLE, "");
				cmsPane.configurationVariableQueue.add(CONFIG_VARIABLE, new AugmentedRunnable() {
					public void run(Object arg) {
						setNumber((String) arg);
					}
				});
				cmsPane.requestConfigurationVariable(CONFIG_VARIABLE);
				refreshTimer.start();
			} catch (Exception ex) {
				cmsPane.alert(TR.get("Unable to disable Touch Tone Control:")+" "+ex);
			}
			return;
		}

		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
			return;
		}
	}

	/**
	 * Blocks until the dialog closes. The result is always null, whether or not the dialog was
	 * canceled.
	 */
	public Object manage(CmsUnitManagementPane pane) {
		this.cmsPane = pane;
		Object object = null;

		// The timer must start before show(), because show() blocks on the modal dialog.
		refreshTimer.start();

		dialog.show();

		if (canceled)
			return null;

		return object;
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowClosing(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowOpened(WindowEvent ev) {
	}

}
