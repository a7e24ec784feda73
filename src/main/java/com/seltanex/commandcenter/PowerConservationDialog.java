/*
 * Presents a modal dialog that explains two power-saving options and applies the one the user
 * picks to the unit behind a CmsUnitManagementPane. The dialog is built in the constructor, but
 * the pane is supplied only through show, which opens the dialog and blocks until it closes. Both
 * buttons that apply a setting send the "Power Saving Mode" configuration variable. Only "Both"
 * may also switch a full matrix board to the three-line font list. Cancel sends nothing.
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

import javax.swing.AbstractButton;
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

public class PowerConservationDialog implements ActionListener, WindowListener {

	String username;

	String password;

	boolean canceled;

	JDialog dialog;

	JTextField usernameInput;

	JPasswordField passwordInput, repeatInput;

	JButton okButton, cancelButton, adaptiveButton;
	
	CmsUnitManagementPane cmsPane;

	String helpText = TR
	.get("There are two main ways to conserve power on a Solar Technology DMS unit:\n\n1. Switch to the US DOT 3-Line font set.\n   A full " +
			"matrix DMS achieves its improved legibility at the expense of higher power consumption than a 3-line board." +
			"\n2. Enable Adaptive Blanking\n   Adaptive blanking inserts blanks between every page displayed in order to save power, " +
			"based on the current battery condition. If the batteries are in good health, no blanks are added. If the batteries are in poor" +
			" health, blanks up to three quarters of a second are added." +
			"\n\nThe \"Both\" button will enable both 3-Line mode and Adaptive Blanking. The \"Adaptive Blanking\" button will enably ONLY " +
			"Adaptive Blanking. The Cancel button will close this dialog without changing anything.");

	/**
	 * Construction builds the widgets only; cmsPane stays null until show, and the button handlers
	 * depend on it.
	 */
	public PowerConservationDialog(JFrame parent) {
		createGui(parent);
	}

	private void createGui(JFrame parent) {
		dialog = new JDialog(parent,
				TR.get("Conserving Power"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new javax.swing.BoxLayout(contentPane,
				javax.swing.BoxLayout.PAGE_AXIS));

		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createLineBorder(Color.BLACK), BorderFactory
				.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		contentPane.add(info);

		JPanel row = new JPanel();
		row.setLayout(new javax.swing.BoxLayout(row,
				javax.swing.BoxLayout.LINE_AXIS));
		contentPane.add(row);

		AbstractButton button;
		row.add(Box.createHorizontalGlue());
		// The field is named okButton, but the button is labelled "Both", and its handler applies
		// both options.
		row.add(button = okButton = new JButton(TR.get("Both")));
		button.addActionListener(this);
		row.add(Box.createHorizontalGlue());
		row.add(button = adaptiveButton = new JButton(TR.get("Adaptive Blanking")));
		button.addActionListener(this);
		row.add(Box.createHorizontalGlue());
		row.add(button = cancelButton = new JButton(TR.get("Cancel")));
		button.addActionListener(this);
		row.add(Box.createHorizontalGlue());

		dialog.setSize(600, 300);
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		// Power saving is always enabled here; the threeline font list is sent only when the board
		// type is "fullmatrix" and hasProvision(true) returns false. Other board types get just
		// the setting.
		if (source == okButton) {
			cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
			if("fullmatrix".equals(cmsPane.getMessageBoardType())) {
				if(!cmsPane.hasProvision(true))
					cmsPane.sendFontList("threeline");
			}
			canceled = false;
			dialog.dispose();
		}
		
		// This applies only the configuration variable and leaves the font list as it is.
		if (source == adaptiveButton) {
			cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
			canceled = false;
			dialog.dispose();
		}

		// Sets the canceled flag and closes the dialog without sending anything to the unit.
		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
	}

	public Object show(CmsUnitManagementPane pane) {
		
		// The pane is assigned before the modal dialog opens, because the button handlers call
		// into cmsPane while show is blocked.
		cmsPane = pane;
		
		Object object = null;
		
		// Blocks until a button or the window close disposes the dialog. Closing the window leaves
		// canceled at its previous value, false on a new instance, and the result is null on every
		// path.
		dialog.show();

		if (canceled)
			return null;

		return object;
	}

	public void windowClosed(WindowEvent ev) {
	}

	public void windowActivated(WindowEvent ev) {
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
