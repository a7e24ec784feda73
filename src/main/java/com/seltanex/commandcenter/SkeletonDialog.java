/*
 * Builds a modal dialog with a wrapped, read-only text area above a right-aligned Cancel/Ok button
 * row, and records which button closed it. The constructor lays out the widgets once. getSomething
 * stores the pane and shows the dialog, and because the dialog is modal that call blocks until
 * actionPerformed disposes it. actionPerformed sets canceled to match the pressed button, and
 * getSomething reads that flag after setVisible returns. Every WindowListener method is empty.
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

public final class SkeletonDialog implements ActionListener, WindowListener 
{
	String username, password;
	JDialog dialog;
	JTextField  usernameInput;
	JPasswordField passwordInput, repeatInput;
	JButton okButton, cancelButton;
	
	String helpText = TR.get("");
	
	CmsUnitManagementPane cmsPane;

	
	public SkeletonDialog(JFrame parent)
	{
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Window Title"), true);
		// DISPOSE_ON_CLOSE lets the title-bar close button end the modal wait too; canceled then
		// keeps whatever value it last held, which is false on a fresh instance.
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
				  BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		info.setMargin(new Insets(4, 8, 4, 8));
		
		contentPane.add(info);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
		
		// The glue before the buttons pushes Cancel and Ok to the right edge, with a 10-pixel
		// strut between them.
		p.add(Box.createHorizontalGlue());
		
		AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		p.add(button);
		p.add(Box.createHorizontalStrut(10));
		button = okButton = new JButton(TR.get("Ok"));
		button.addActionListener(this);
		p.add(button);
		
		dialog.setSize(600, 300);
	}
	
	
	/**
	 * Set by actionPerformed before dispose, so it already holds its value when setVisible in
	 * getSomething returns.
	 */
	boolean canceled;

	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		if (source == okButton) {
			canceled = false;
			dialog.dispose();
			return;
		}
		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
			return;
		}
	}
	
	public Object getSomething(CmsUnitManagementPane pane) {
		cmsPane = pane;
		Object object = null;

		// Blocks here until the dialog is disposed, because the dialog was created modal.
		dialog.setVisible(true);
		
		if (canceled) 
			return null;
		
		return object;
	}

	@Override
	public void windowClosed( WindowEvent ev ) { }

	@Override
	public void windowActivated( WindowEvent ev ) { }

	@Override
	public void windowClosing( WindowEvent ev ) { }

	@Override
	public void windowDeactivated( WindowEvent ev ) { }

	@Override
	public void windowDeiconified( WindowEvent ev ) { }

	@Override
	public void windowIconified( WindowEvent ev ) { }
	
	@Override
	public void windowOpened( WindowEvent ev ) { }
}
