/*
 * Shows a modal dialog prefilled with the user's full name and email, plus an empty password
 * field, and returns the edits as a MsgUserAccount. getSomething blocks in setVisible.
 * actionPerformed sets canceled from the Ok or Cancel button and disposes the dialog, and
 * windowClosing marks a direct close as canceled. A blank password field means the password is
 * left out of the message.
 */
package com.seltanex.controlcenter;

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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class MySolarnetAccountDialog implements WindowListener, ActionListener  {

	String username;
	String password;
	/**
	 * Defaults to false; each way of closing the dialog sets it before getSomething reads it.
	 */
	boolean canceled;
	
	JDialog dialog;
	JTextField usernameInput, passwordInput, repeatInput;
	JButton okButton, cancelButton;

	CmsUnitManagementPane cmsPane;

	String helpText = TR.get("You may change your name, email address, and password using this dialog. To keep your password the same, leave the password field blank.");

	private JTextField fullnameInput;

	private JTextField emailInput;
	
    /**
     * fullname and email become the initial contents of their fields.
     */
    public MySolarnetAccountDialog(JFrame parent, String fullname, String email) 
    {
        createGui(parent, fullname, email);
    }


	private void createGui(JFrame parent, String fullname, String email) 
	{
		dialog = new JDialog(parent, TR.get("My Solarnet Account"), true);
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
		contentPane.add(info);
		
		JPanel grid = new JPanel();
		grid.setLayout(new SpringLayout());
		contentPane.add(grid);
		
		JLabel label = new JLabel(TR.get("Full Name:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		// Prefilled, so a field the user leaves alone is returned with its original value.
		fullnameInput = new JTextField(fullname);
		grid.add(fullnameInput);
		fullnameInput.addActionListener(this);
		
		label = new JLabel(TR.get("Email Address:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		emailInput = new JTextField(email);
		grid.add(emailInput);
		emailInput.addActionListener(this);
		
		
		label = new JLabel(TR.get("Password:"));
		label.setHorizontalAlignment(JLabel.TRAILING);
		grid.add(label);
		// A password field, so the typed characters are masked on screen.
		passwordInput = new JPasswordField();
		grid.add(passwordInput);
		passwordInput.addActionListener(this);
		
		// 3 rows of label and field pairs in 2 columns.
		SpringUtilities.makeCompactGrid(grid, 3, 2, 2, 2, 6, 6);
		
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
		
		// A fixed 600 by 240 size is used instead of pack, so adding rows may need a larger
		// height.
		dialog.setSize(600, 240);
	}

	
	/**
	 * Only the two buttons are handled; Enter in a text field fires an event that matches no
	 * branch and leaves the dialog open.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if(source == okButton)
		{
			canceled = false;
			dialog.dispose();
		}
		else if(source == cancelButton)
		{
			canceled = true;
			dialog.dispose();
		}
				
	}

	
	/**
	 * Blocks in setVisible until the modal dialog is disposed. It returns null if the user
	 * canceled. Closing the window directly counts as canceling.
	 */
	public MsgUserAccount getSomething(CmsUnitManagementPane pane)
    {

    	cmsPane = pane;

		MsgUserAccount msg = new MsgUserAccount();
		
		dialog.setVisible(true);
	
			
		// Don't send the message if we canceled.
		if(canceled)
			return null;
	
		// Name and email are always copied, so unchanged values are sent back as they were.
		msg.fullName = fullnameInput.getText();
		msg.email = emailInput.getText();
		String pass = passwordInput.getText();
		// A blank password leaves msg.password unset. Otherwise at least 3 characters are needed:
		// "abc" is copied, while "ab" only triggers the alert, and the message is still returned
		// without a password.
		if ( !"".equals(pass) )
			if ( pass.length() > 2 )
			{
				msg.password = pass;
			}
			else
			{
				ControlCenter.alert("Your password must be at least 3 characters.");
			}
		
		return msg;
	}

	public void windowClosed(WindowEvent ev)
	{
	}

	public void windowActivated(WindowEvent ev)
	{
	}

	/**
	 * The close box does not go through actionPerformed, so this is what makes closing count as
	 * cancel; DISPOSE_ON_CLOSE then disposes the dialog and setVisible returns.
	 */
	public void windowClosing(WindowEvent ev)
	{
		canceled = true;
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
