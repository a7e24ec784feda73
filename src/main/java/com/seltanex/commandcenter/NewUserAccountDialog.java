/*
 * Shows a modal dialog that collects a new account's username, password, full name, email and
 * permission level, and hands them back as a MsgUserAccount. The caller invokes getNewAccount,
 * which blocks in setVisible until actionPerformed disposes the dialog. The canceled flag is
 * cleared by the Ok branch and read once the dialog returns, and it decides whether a message or
 * null comes back. The permission choices are filled in by AccountManagementPage, and the selected
 * one is mapped back into the message through it.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class NewUserAccountDialog implements ActionListener, WindowListener 
{
	/**
	 * Starts true, and only an Ok press that passes every check clears it, so Cancel or closing
	 * the window makes getNewAccount return null.
	 */
	boolean canceled = true;
	
	JDialog dialog;
	JTextField usernameInput, passwordInput;
	JButton okButton, cancelButton;
	
	String helpText =	TR.get("");
	private JTextField fullnameInput;
	private JTextField emailInput;
	private JComboBox<String> permissionsInput;
	private AccountManagementPage accountManagementPage;
	
    /**
     * The page must be non-null before createGui runs, because createGui calls it to fill the
     * permissions combo box.
     */
    public NewUserAccountDialog(JFrame parent, AccountManagementPage accountManagementPage) {
    	this.accountManagementPage  = accountManagementPage;
        createGui(parent);
    }


	private void createGui(JFrame parent) {
		dialog = new JDialog(parent, TR.get("Create New User Account"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		
		JPanel grid = new JPanel();
		grid.setLayout(new SpringLayout());
		contentPane.add(grid);
		
		JLabel label = new JLabel(TR.get("Username:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		usernameInput = new JTextField();
		grid.add(usernameInput);
		// Pressing Enter in a text field fires an action event, which actionPerformed uses to move
		// focus to the next field.
		usernameInput.addActionListener(this);
		
		label = new JLabel(TR.get("Password:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		passwordInput = new JTextField();
		grid.add(passwordInput);
		passwordInput.addActionListener(this);
		
		label = new JLabel(TR.get("Full Name:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		fullnameInput = new JTextField(50);
		grid.add(fullnameInput);
		fullnameInput.addActionListener(this);
		

		label = new JLabel(TR.get("Email Address:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		emailInput = new JTextField();
		grid.add(emailInput);
		emailInput.addActionListener(this);
		
		label = new JLabel(TR.get("Permissions:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		permissionsInput = new JComboBox<String>();
		// The page supplies the permission names, and getNewAccount later maps the selected name
		// back into the message.
		this.accountManagementPage.setPermissionsStrings(permissionsInput);
		grid.add(permissionsInput);
		permissionsInput.addActionListener(this);
		
		// Lays the ten components out as 5 rows by 2 columns, each a label followed by its field,
		// so the row count must change if a pair is added or removed.
		SpringUtilities.makeCompactGrid(grid, 5, 2, 2, 2, 6, 6);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
		
		p.add(Box.createHorizontalGlue());
		AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalStrut(10));
		button = okButton = new JButton(TR.get("Ok"));
		button.addActionListener(this);
		p.add(button);
		
		dialog.pack();
	}

	
	/**
	 * Only the Ok branch validates: username and password must be non-empty, and email may be
	 * empty but otherwise must contain both '@' and '.'. A failed check shows an alert and returns
	 * with the dialog still open. Enter in a text field only advances focus, and a selection in
	 * the permissions box matches no branch.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if(source == okButton)
		{
    		if ( "".equals(usernameInput.getText()) ) 
    		{
    			CommandCenter.alert(TR.get("You must specify a username."));
    			return;
    		}
    		if ( "".equals(passwordInput.getText()) ) 
    		{
    			CommandCenter.alert(TR.get("You must specify a password."));
    			return;
    		}
    		String email = emailInput.getText();
    		if ( !"".equals(email) ) 
    		{
    			// The two characters may appear anywhere, so "a.b@c" passes while "user@host" is
    			// rejected.
    			if ( email.indexOf('@') == -1 || email.indexOf('.') == -1 ) 
    			{
    				CommandCenter.alert("Invalid email address");
    				return;
    			}
    		}

			// Set before dispose so the value is in place when setVisible returns in
			// getNewAccount.
			canceled = false;
			dialog.dispose();
		}
		else if(source == cancelButton)
		{
			dialog.dispose();
		}
		else if(source == usernameInput)
		{
			passwordInput.requestFocusInWindow();
		}
		else if(source == passwordInput)
		{
			fullnameInput.requestFocusInWindow();
		}
		else if(source == fullnameInput)
		{
			emailInput.requestFocusInWindow();
		}
		else if(source == emailInput)
		{
			permissionsInput.requestFocusInWindow();			
		}
	}

	
	/**
	 * setVisible blocks because the dialog is modal, so the fields are read only after it is
	 * disposed. The message, permissions included, is filled before the cancel check, but on
	 * cancel null is returned in its place.
	 */
	public MsgUserAccount getNewAccount() 
	{
		MsgUserAccount msg = new MsgUserAccount();
		
		dialog.setVisible(true);
		
		msg.username = usernameInput.getText();
		msg.password = passwordInput.getText();
		msg.email = emailInput.getText();
		msg.fullName = fullnameInput.getText();
		
		AccountManagementPage.setPermissionsFromPermissionsName (msg, permissionsInput.getSelectedItem());

			
		// Don't send the message if we canceled.
		if(canceled)
			return null;

		return msg;
	}

	/**
	 * Window events are ignored here; closing the window counts as cancel only because canceled
	 * starts out true.
	 */
	public void windowClosed(WindowEvent ev)
	{
	}

	public void windowActivated(WindowEvent ev)
	{
	}

	public void windowClosing(WindowEvent ev)
	{
	}

	public void windowDeactivated(WindowEvent ev)
	{
	}

	public void windowDeiconified(WindowEvent ev)
	{
	}

	public void windowIconified(WindowEvent ev)
	{
	}

	public void windowOpened(WindowEvent ev)
	{
	}
}
