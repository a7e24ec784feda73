/*
 * Shows a modal dialog that explains two ways to save power and, depending on the button pressed,
 * sends power-saving settings through a unit management pane. The constructor builds the window
 * once. A call to show stores the pane and then blocks inside the modal dialog until a button
 * handler disposes it, so the pane must come in through show before any button can act. The
 * handlers record whether the choice was Cancel, and show checks this after the dialog returns.
 */
package com.seltanex.controlcenter;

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

public class PowerConservationDialog
	implements ActionListener, WindowListener
{
	String username;
	String password;
	boolean canceled;
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton;
	JButton adaptiveButton;
	JButton cancelButton;
	CmsUnitManagementPane cmsPane;
	
	/**
	 * The text names the buttons by their labels, so renaming the "Both" or "Adaptive Blanking"
	 * label means updating this text as well.
	 */
	String helpText = TR.get("There are two main ways to conserve power on a Solar Technology DMS unit:\n\n1. Switch to the US DOT 3-Line font set.\n   A full matrix DMS achieves its improved legibility at the expense of higher power consumption than a 3-line board.\n2. Enable Adaptive Blanking\n   Adaptive blanking inserts blanks between every page displayed in order to save power, based on the current battery condition. If the batteries are in good health, no blanks are added. If the batteries are in poor health, blanks up to three quarters of a second are added.\n\nThe \"Both\" button will enable both 3-Line mode and Adaptive Blanking. The \"Adaptive Blanking\" button will enably ONLY Adaptive Blanking. The Cancel button will close this dialog without changing anything.");

	public PowerConservationDialog(JFrame parent) {
		createGui(parent);
	}
	
	private void createGui(JFrame parent) {
		// Passing true makes the dialog modal, which is what lets show() wait for the user's
		// choice.
		dialog = new JDialog(parent, TR.get("Conserving Power"), true);
		// Closing from the title bar disposes the dialog without going through actionPerformed, so
		// canceled keeps whatever value it already had.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		// A black line with 4/8 pixels of inner padding frames the help text.
		info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4,8,4,8)));
		info.setMargin(new Insets(4,8,4,8));
		
		contentPane.add(info);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
		
		// Glue before, between and after the buttons spreads them evenly across the row.
		p.add(Box.createHorizontalGlue());
		// The chained assignment keeps a field reference to each button, so actionPerformed can
		// identify the pressed button by identity.
		AbstractButton button = okButton = new JButton(TR.get("Both"));
		button.addActionListener(this);
		p.add(button);
		
		p.add(Box.createHorizontalGlue());
		button = adaptiveButton = new JButton(TR.get("Adaptive Blanking"));
		button.addActionListener(this);
		p.add(button);
		
		p.add(Box.createHorizontalGlue());
		button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalGlue());
		
		// The size is fixed rather than packed, so the wrapped help text gets a set width.
		dialog.setSize(600,300);
	}
	
	/**
	 * Each branch ends with dispose(), which ends the modal wait and lets show() continue with the
	 * canceled flag just set.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if(source == okButton) {
			// "Both" turns on the power saving variable and also switches the font list to
			// "threeline", while the adaptive button only sets the variable.
			cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
			cmsPane.sendFontList("threeline");
			canceled = false;
			dialog.dispose();
		}
		if(source == adaptiveButton) {
			cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
			canceled = false;
			dialog.dispose();
		}
		if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
	}
	
	/**
	 * cmsPane is assigned before dialog.show() because the button handlers use it while show() is
	 * blocked.
	 */
	public Object show(CmsUnitManagementPane pane) {
		
		cmsPane = pane;
		
		Object object = null;
		
		dialog.show();
		
		if(canceled) {
			return null;
		}
		
		return object;
	}
	
	public void windowClosed(WindowEvent ev) { }
	public void windowActivated(WindowEvent ev) { }
	public void windowClosing(WindowEvent ev) { }
	public void windowDeactivated(WindowEvent ev) { }
	public void windowDeiconified(WindowEvent ev) { }
	public void windowIconified(WindowEvent ev) { }
	public void windowOpened(WindowEvent ev) { }
}
