/*
 * Provides a modal dialog template with a read-only help text area and Cancel/Ok buttons.
 * getSomething shows the dialog and blocks the caller until the dialog is dismissed. The button
 * handler records whether Cancel was pressed and disposes the dialog, which lets getSomething
 * resume and return null on cancel.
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

// A SkeletonDialog is a blank modal dialog, for use as a template.
final public class SkeletonDialog implements ActionListener, WindowListener
{
	String username;
	String password;
	/**
	 * Only the two buttons set this flag. Closing through the window frame disposes the dialog
	 * without touching it, so the flag keeps its previous value, which is false on first use.
	 */
	boolean canceled;

	JDialog dialog;
	
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton;
	JButton cancelButton;
	
	CmsUnitManagementPane cmsPane;
	
	/**
	 * createGui reads this field. It works because field initializers run before the constructor
	 * body calls createGui, so a value assigned later would never be shown.
	 */
	String helpText = TR.get("");
	
	public SkeletonDialog(JFrame parent)
	{
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		// The true argument makes the dialog modal, which is what makes setVisible in getSomething
		// block.
		dialog = new JDialog(parent, TR.get("Window Title"), true);
		// With DISPOSE_ON_CLOSE, closing through the frame ends the modal wait just as the buttons
		// do.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container c = dialog.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
		
		JTextArea info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(Color.BLACK),
						BorderFactory.createEmptyBorder(4,8,4,8)));
		info.setMargin(new Insets(4,8,4,8));
		c.add(info);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		c.add(p);
				
		p.add(Box.createHorizontalGlue());
		
		AbstractButton b;
		
		// The variable b is reused for both buttons. Cancel is added first, so after the glue, Ok
		// ends up at the far right.
		b = cancelButton = new JButton(TR.get("Cancel"));
		b.addActionListener(this);
		p.add(b);
		
		p.add(Box.createHorizontalStrut(10));
		
		b = okButton = new JButton(TR.get("Ok"));
		b.addActionListener(this);
		p.add(b);
		
		// A fixed size is used instead of pack, so a long help text wraps inside 600x300 rather
		// than growing the dialog.
		dialog.setSize(600, 300);
	}
	
/**** ActionListener for dialog buttons */

	public void actionPerformed(ActionEvent ev)
	{
		// Buttons are matched by identity against the stored references. Any other source falls
		// through and does nothing.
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
	
/**** public methods */

	public Object getSomething(CmsUnitManagementPane p)
	{
		cmsPane = p;
		
		Object something = null;
		
	// show modal dialog
		dialog.setVisible(true);
		
	// the following will not run until the modal dialog is dismissed
		
		if(canceled) {
			// A cancelled dialog yields null.
			return null;
		}
		
		return something;
	}
	
/**** Window Listener */
	
	public void windowClosed(WindowEvent ev) { }
	/**
	 * These empty bodies exist only to satisfy WindowListener. No window event changes any state.
	 */
	public void windowActivated(WindowEvent ev) { }
	public void windowClosing(WindowEvent ev) { }
	public void windowDeactivated(WindowEvent ev) { }
	public void windowDeiconified(WindowEvent ev) { }
	public void windowIconified(WindowEvent ev) { }
	public void windowOpened(WindowEvent ev) { }
}
