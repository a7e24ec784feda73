/*
 * Shows a modal dialog for editing the account's full name, email address, an optional new
 * password and the period over which email notifications are batched. getSomething makes the
 * dialog visible and waits until it is disposed, which happens on an Ok or Cancel click or when
 * the window is closed. The canceled flag set by those handlers then decides whether getSomething
 * returns null or a MsgUserAccount built from the fields. The constructor builds the whole form,
 * so the dialog is ready before getSomething is called.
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
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class MySolarnetAccountDialog implements WindowListener, ActionListener {

	String username;
	String password;
	/**
	 * True after Cancel or the window's close box, false after Ok; getSomething reads it once the
	 * modal dialog returns.
	 */
	boolean canceled;
	
	JDialog dialog;
	JTextField usernameInput;
	JTextField passwordInput;
	JTextField repeatInput;
	JButton okButton;
	JButton cancelButton;
	CmsUnitManagementPane cmsPane;
	String helpText = TR.get("You may change your name, email address, and password using this dialog. To keep your password the same, leave the password field blank.") +
			"\n\n" + TR.get("The Email Notification Schedule is a time period in which notifications will be collected into a single email. Thus it is also the maximum time a notification can be out of date before it is sent.");
	private JTextField fullnameInput;
	private JTextField emailInput;
	/**
	 * Choices for the notification batching period, in ascending seconds; the combo box shows each
	 * one by its label through toString.
	 */
	TimePeriod[] periods = new TimePeriod[] {
			new TimePeriod("1 Second", 1),
			new TimePeriod("10 Seconds", 10),
			new TimePeriod("30 Seconds", 30),
			new TimePeriod("1 Minute", 60),
			new TimePeriod("5 Minutes", 300),
			new TimePeriod("10 Minutes", 600),
			new TimePeriod("15 Minutes", 900),
			new TimePeriod("30 Minutes", 1800),
			new TimePeriod("1 Hour", 3600),
			new TimePeriod("2 Hours", 7200),
			new TimePeriod("4 Hours", 14400),
			new TimePeriod("8 Hours", 28800),
	};
	private JComboBox<TimePeriod> emailWindow;

	
	public MySolarnetAccountDialog(JFrame parent, String fullname, String email, int window) {
		createGui(parent, fullname, email, window);
	}
	
	private void createGui(JFrame parent, String fullname, String email, int window) {

        // Modal, so the setVisible call in getSomething does not return until the dialog is
        // disposed.
        dialog = new JDialog(parent, TR.get("My Solarnet Account"), true);
        // Closing the window disposes the dialog and so ends the modal wait as well; windowClosing
        // marks that path as canceled.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        JTextArea info = new JTextArea(helpText);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createCompoundBorder(
        		BorderFactory.createLineBorder(Color.BLACK),
        		BorderFactory.createEmptyBorder(4,8,4,8)));
        info.setMargin(new Insets(4,8,4,8));
        contentPane.add(info);
        
        JPanel grid = new JPanel();
        grid.setLayout(new SpringLayout());
        contentPane.add(grid);
        
        JLabel label;
        
        label = new JLabel(TR.get("Full Name:"));
        label.setHorizontalAlignment(JLabel.TRAILING);
        grid.add(label);
        fullnameInput = new JTextField(fullname);
        grid.add(fullnameInput);
        // Pressing Enter in a text field, or choosing a new combo entry, also reaches
        // actionPerformed, but only the two buttons cause any action there.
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
        passwordInput = new JPasswordField();
        grid.add(passwordInput);
        passwordInput.addActionListener(this);
        
        label = new JLabel(TR.get("Email Notification Schedule:"));
        label.setHorizontalAlignment(JLabel.TRAILING);
        grid.add(label);
        emailWindow = new JComboBox<>(periods);
        grid.add(emailWindow);
        emailWindow.addActionListener(this);

        emailWindow.setToolTipText(TR.get("The time period in which notifications will be collected into a single email."));

        // Selects the first period at least window seconds long, or the longest period if none is;
        // for example, 45 selects 1 Minute and 100000 selects 8 Hours. Zero or a negative value
        // selects index 1, 10 Seconds.
        if (window > 0) {
	        for(int i=0; i<periods.length; i++) {
	        	if(window <= periods[i].period || i == periods.length-1) {
	        		emailWindow.setSelectedIndex(i);
	        		break;
	        	}
	        }
        } else { // otherwise default to 10 seconds
        	emailWindow.setSelectedIndex(1);
        }

        //Lay out the panel.
        SpringUtilities.makeCompactGrid(grid,
                                        4, 2,        //rows, cols
                                        2, 2,        //initX, initY
                                        6, 6);       //xPad, yPad

        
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
        
        dialog.setSize(640, 300);
	}

	
	/**
	 * Each button records the outcome and then disposes the dialog, which releases the blocked
	 * setVisible call in getSomething.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if(source == okButton) {
			canceled = false;
			dialog.dispose();
			return;
		}
		
		if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
			return;
		}
	}

	/**
	 * Blocks while the user edits the form; returns null if the dialog was canceled.
	 */
	public MsgUserAccount getSomething(CmsUnitManagementPane pane) {
		
		cmsPane = pane;		
		MsgUserAccount msg = new MsgUserAccount();

		dialog.setVisible(true);
		
		if(canceled) {
			return null;
		}
		
		msg.fullName = fullnameInput.getText();
		msg.email = emailInput.getText();
		String pass = passwordInput.getText();
		// Converts seconds to milliseconds, so 300 becomes 300000; the largest choice, 28800,
		// gives 28,800,000, well within int range.
		msg.notificationWindowMillis = emailWindow.getItemAt(emailWindow.getSelectedIndex()).period*1000;

		// A blank password leaves msg.password unset, keeping the current password. One or two
		// characters raise an alert and are also left out, while three or more are sent. The
		// message is returned in all three cases.
		if(!"".equals(pass)) {
			if(pass.length() > 2) {
				msg.password = pass; 
			} else {
				CommandCenter.alert("Your password must be at least 3 characters.");
			}
		}
		
		return msg;
	}
	
	public void windowClosed(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
	}

	/**
	 * Handles the close box, which never passes through the button handler in actionPerformed.
	 */
	public void windowClosing(WindowEvent ev) {
		canceled = true;
	}
	
	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowOpened(WindowEvent ev) {
	}
	
	/**
	 * Pairs a display label with its period in seconds.
	 */
	private class TimePeriod {
		public int period;
		public String label;
		public TimePeriod (String name, int t) {
			period = t;
			label = name;
		}
		public String toString() {
			return label;
		}
	}
}
