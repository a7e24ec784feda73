/*
 * Offers power-saving choices for a sign unit in a modal dialog and sends the chosen settings
 * through a CmsUnitManagementPane. createGui places a read-only help text above three buttons.
 * show stores the pane before opening the dialog, and actionPerformed depends on this because each
 * non-cancel button calls that pane. Each handler records whether the choice was canceled and then
 * disposes the dialog, which returns control to show.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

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
import javax.swing.border.Border;

public class PowerConservationDialog implements ActionListener, WindowListener {

	String username;
	String password;
	
	/**
	 * Only Cancel sets this to true; closing the window from its title bar leaves it at the
	 * default false.
	 */
	boolean canceled;
	
	JDialog dialog;
	
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	
	JButton okButton;
	JButton adaptiveButton;
	JButton cancelButton;
	
	CmsUnitManagementPane cmsPane;
	
	String helpText = TR.get("There are two main ways to conserve power on a Solar Technology DMS unit:\n\n1. Switch to the US DOT 3-Line font set.\n   A full matrix DMS achieves its improved legibility at the expense of higher power consumption than a 3-line board.\n2. Enable Adaptive Blanking\n   Adaptive blanking inserts blanks between every page displayed in order to save power, based on the current battery condition. If the batteries are in good health, no blanks are added. If the batteries are in poor health, blanks up to three quarters of a second are added.\n\nThe \"Both\" button will enable both 3-Line mode and Adaptive Blanking. The \"Adaptive Blanking\" button will enably ONLY Adaptive Blanking. The Cancel button will close this dialog without changing anything.");
	
	public PowerConservationDialog(JFrame parent)
	{
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Conserving Power"), true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		// The text area is read-only and wraps at word boundaries so that the long help text fits
		// the fixed 600-pixel width.
		final JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		
		// A black line around an empty inner border of 4 pixels top and bottom and 8 left and
		// right pads the text inside the frame.
		Border b1 = BorderFactory.createLineBorder(Color.BLACK);
		Border b2 = BorderFactory.createEmptyBorder(4, 8, 4, 8);
		info.setBorder(BorderFactory.createCompoundBorder(b1,b2));
		
		info.setMargin(new Insets(4, 8, 4, 8));
		
		contentPane.add(info);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);

		p.add(Box.createHorizontalGlue());

		p.add(okButton = new JButton(TR.get("Both")));
		okButton.addActionListener(this);
		
		p.add(Box.createHorizontalGlue());

		p.add(adaptiveButton = new JButton(TR.get("Adaptive Blanking")));
		adaptiveButton.addActionListener(this);
		
		p.add(Box.createHorizontalGlue());
		
		p.add(cancelButton = new JButton(TR.get("Cancel")));
		cancelButton.addActionListener(this);
		
		p.add(Box.createHorizontalGlue());
		
		dialog.setSize(600,300);
	}

	/**
	 * Each button has its own if block, and because an event has one source, at most one block
	 * runs. cmsPane stays null until show is called, so the buttons work only when the dialog was
	 * opened through show.
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == okButton) {
			// Both sends the power-saving variable first and then the threeline font list.
			cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
			cmsPane.sendFontList("threeline");
			canceled = false;
			dialog.dispose();
		}
		if (source == adaptiveButton) {
			// Adaptive Blanking sends only the power-saving variable and leaves the font list
			// unchanged.
			cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
			canceled = false;
			dialog.dispose();
		}
		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
	}	
	
	/**
	 * cmsPane is set before the modal show, which blocks until a button or a window close disposes
	 * the dialog; the result is null whether or not the dialog was canceled.
	 */
	public Object show(CmsUnitManagementPane pane) {
		cmsPane = pane;
		Object object = null;
		dialog.show();

		if (canceled)
			return null;
		return object;
	}

	public void windowClosed(WindowEvent ev) { }
	public void windowActivated(WindowEvent ev) {	}
	public void windowClosing(WindowEvent ev) { }
	public void windowDeactivated(WindowEvent ev) {	}
	public void windowDeiconified(WindowEvent ev) {	}
	public void windowIconified(WindowEvent ev) { }
	public void windowOpened(WindowEvent ev) {	}

}
