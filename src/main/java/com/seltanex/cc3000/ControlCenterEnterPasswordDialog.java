/*
 * Prompts for a single password in a modal dialog and hands the text back from getPassword.
 * getPassword clears the previous result, shows the dialog and blocks until actionPerformed
 * records an entry or a cancel and disposes the dialog.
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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;

public class ControlCenterEnterPasswordDialog implements ActionListener {
	
	String password;
	boolean canceled;
	boolean autoOpen;
	
	JDialog dialog;
	JPasswordField passwordInput;
	JButton okButton;
	JButton cancelButton;
	
	public ControlCenterEnterPasswordDialog(JFrame parent) {
		createGui(parent);
	}
	
	private void createGui(JFrame parent) {
		dialog = new JDialog(parent, 
				ControlCenter.APP_NAME + TR.get(" Password"), true);
		
		Container container = dialog.getContentPane();
		
		container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));
		JPanel p = new JPanel(new SpringLayout());
		
		container.add(p);
		
		// Enter Password
		
		JLabel label;
		JPasswordField field;
		
		label = new JLabel(TR.get("Enter Password:"), JLabel.TRAILING);
		field = passwordInput = new JPasswordField(18);
		// Pressing Enter in the field submits it just like the Ok button.
		field.addActionListener(this);
		label.setLabelFor(field);
		p.add(label);
		p.add(field);
		SpringUtilities.makeCompactGrid(p, 1, 2, 6, 6, 6, 6);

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
		p.add(Box.createHorizontalStrut(10));
		
		dialog.pack();
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if((source == okButton) || (source == passwordInput)) {
			// An empty field yields an empty string, not null, so callers can tell it apart from a
			// cancel.
			password = new String(passwordInput.getPassword());
			
			canceled = false;
			dialog.dispose();
		}
		
		if(source == cancelButton) {
			password = null;
			canceled = true;
			dialog.dispose();
		}
		
	}
	
	/**
	 * Returns null on Cancel and also when the window is closed from its title bar, since canceled
	 * stays true unless Ok or Enter is used.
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
