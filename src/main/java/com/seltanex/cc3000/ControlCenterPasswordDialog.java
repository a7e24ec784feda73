/*
 * Asks for a new password twice in a modal dialog and returns it from getPassword, or null when
 * canceled. Enter in the first field moves focus to the second; Ok or Enter in the second compares
 * the two entries. A mismatch clears both fields and keeps the dialog open, and an empty match is
 * accepted only after the user confirms that no password will be required.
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

public class ControlCenterPasswordDialog implements ActionListener {
	
	String password;
	
	boolean canceled;
	boolean autoOpen;
	
	JDialog dialog;
	JPasswordField passwordInput,repeatInput;
	
	JButton okButton;
	JButton cancelButton;
	
	public ControlCenterPasswordDialog(JFrame parent) {
		createGui(parent);
	}
	
	private void createGui(JFrame parent) {
		dialog = new JDialog(parent, TR.get("Set ") + ControlCenter.APP_NAME + TR.get(" Password"), true);
		
		Container container = dialog.getContentPane();
		
		container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
		JPanel p = new JPanel(new SpringLayout());
		
		container.add(p);
		
		// Password
		
		JLabel label;
		JPasswordField field;
		
		label = new JLabel(TR.get("New Password:"), JLabel.TRAILING);
		field = passwordInput = new JPasswordField(12);
		field.addActionListener(this);
		label.setLabelFor(field);
		p.add(label);
		p.add(field);
		
		label = new JLabel(TR.get("Confirm Password:"), JLabel.TRAILING);
		field = repeatInput = new JPasswordField(12);
		field.addActionListener(this);
		label.setLabelFor(field);
		p.add(label);
		p.add(field);
		
		SpringUtilities.makeCompactGrid(p, 2, 2, 6, 6, 6, 6);

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		container.add(p);
		
		// Buttons
		
		p.add(Box.createHorizontalGlue());
		
		JButton button;
		button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		p.add(button);
		
		p.add(Box.createHorizontalStrut(10));
		
		button = okButton = new JButton(TR.get("Ok"));
		button.addActionListener(this);
		p.add(button);
		
		dialog.pack();
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if((source == okButton) || (source == repeatInput)) {
			String pass = passwordInput.getText();
			String pass2 = repeatInput.getText();
			
			// getText gives each field's current contents; two empty fields count as a match
			// meaning no password at all.
			if(pass.equals(pass2)) {
				
				if("".equals(pass)) {
					int result = JOptionPane.showConfirmDialog(dialog, ControlCenter.APP_NAME + TR.get(" will no longer require a password. Is this OK?"), TR.get("Disable Password"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						
					// Only an explicit No keeps the dialog open; Yes, or closing the confirmation
					// box, goes on to store the empty string.
					if(result == JOptionPane.NO_OPTION)
						return;
				}
				
				password = pass;
				canceled = false;
				dialog.dispose();
			} else {
				JOptionPane.showMessageDialog(dialog, TR.get("Passwords do not match!"), TR.get("Passwords no not match!"), JOptionPane.ERROR_MESSAGE);
				
				// Both fields are cleared so the user retypes the pair from scratch while the
				// dialog stays up.
				passwordInput.setText("");
				repeatInput.setText("");
			}
		}
		
		// Separate from the branch above, which ignores Enter in the first field; here that Enter
		// only moves focus on.
		if(source == passwordInput)
			repeatInput.requestFocusInWindow();
		
		if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
		
	}
	
	/**
	 * Result is null for Cancel or the title-bar close, an empty string to remove the password,
	 * otherwise the new password.
	 */
	public String getPassword() {
		password = null;
		canceled = true;
		
		dialog.show();
		
		if(canceled)
			return null;
			
		return password;
	}
	
}
