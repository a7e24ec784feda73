/*
 * Collects a new NTCIP/UTMC password through a modal dialog with an entry field and a confirmation
 * field. getPassword() resets the result state, shows the dialog and blocks until actionPerformed
 * disposes it. The OK path stores the password and clears the canceled flag, while Cancel or
 * closing the window leaves canceled set, so the caller gets null. An empty entry is accepted only
 * after a yes/no confirmation, and any other entry must be 8 to 16 characters long.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;

public class NtcipPasswordDialog 
		implements ActionListener
{
	JDialog dialog;
	String password;
	boolean canceled;	
	boolean autoOpen;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton;
	JButton cancelButton;

	public NtcipPasswordDialog(JFrame parent)
	{
		createGui(parent);
	}

	
	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Set Ntcip/UTMC Password"), true);
		Container pane = dialog.getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

		JPanel panel;
		JLabel label;
		JPasswordField input;

		panel = new JPanel(new SpringLayout());
		pane.add(panel);

		label = new JLabel(TR.get("New Password:"), JLabel.TRAILING);
		// Pressing Enter here moves focus to the confirmation field instead of submitting; see
		// actionPerformed.
		input = passwordInput = new JPasswordField(12);
		input.addActionListener(this);
		label.setLabelFor(input);
		panel.add(label);
		panel.add(input);
		
		label = new JLabel(TR.get("Confirm Password:"), JLabel.TRAILING);
		String[] options = {"inet"};
		input = repeatInput = new JPasswordField(12);
		input.addActionListener(this);
		label.setLabelFor(input);
		panel.add(label);
		panel.add(input);

		SpringUtilities.makeCompactGrid(panel, 2, 2, 6, 6, 6, 6);

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
		pane.add(panel);

		panel.add(Box.createHorizontalGlue());

		JButton button;
		cancelButton = button = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		panel.add(button);

		panel.add(Box.createHorizontalStrut(10));

		okButton = button = new JButton(TR.get("Ok"));
		button.addActionListener(this);
		panel.add(button);

		dialog.pack();
	}


	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		// Enter in the confirmation field submits just like OK. Each rejected case returns without
		// disposing, so the dialog stays open for another try.
		if (source == okButton || source == repeatInput) {
			String pass = passwordInput.getText();
			String pass2 = repeatInput.getText();
			if (pass.equals(pass2)) {
				if ("".equals(pass)) {
					int opt = JOptionPane.showConfirmDialog(dialog,
							TR.get("The unit will no longer require a password. Is this OK?"),
							TR.get("Disable Password"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
					if (opt != JOptionPane.YES_OPTION)
						return;
				} else if (pass.length() < 8 || pass.length() > 16) {
					JOptionPane.showMessageDialog(dialog,
							TR.get("The NTCIP/UTMC password must be between 8 and 16 characters."),
							TR.get("Invalid Password Length"),
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				password = pass;
				canceled = false;
				dialog.dispose();
			} else {
				JOptionPane.showMessageDialog(dialog,
						TR.get("Passwords do not match!"),
						TR.get("Passwords no not match!"),
						JOptionPane.ERROR_MESSAGE);
				// Both fields are cleared so the user types the pair again from scratch.
				passwordInput.setText("");
				repeatInput.setText("");
			}
		}

		if (source == passwordInput)
			repeatInput.requestFocusInWindow();

		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
	}


	public String getPassword()
	{
		// These are reset before each showing so a value from an earlier showing is never
		// returned; dialog.show() blocks here because the dialog is modal.
		password = null;
		canceled = true;
		dialog.show();
		if (canceled)
			return null;
		return password;
	}

}
