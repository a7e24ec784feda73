/*
 * Asks for a new password twice in a modal dialog. getPassword shows the dialog, blocks until it
 * closes and returns the entry, or null if it was canceled or closed. Enter in the first field
 * moves focus to the confirm field; Enter in the confirm field acts like OK. Matching empty
 * entries need an extra confirmation because they turn the password off.
 */
package com.seltanex.controlcenter;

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
import javax.swing.SwingConstants;

public class ControlCenterPasswordDialog implements ActionListener
{
    /**
     * Set only by a successful OK; canceled is read by getPassword once the dialog has closed.
     */
    String password;
    
    boolean canceled;
    
    boolean autoOpen;
    
    JDialog dialog;

    JPasswordField passwordInput;
    JPasswordField repeatInput;
    
    JButton okButton;
    JButton cancelButton;
    
    
    
    public ControlCenterPasswordDialog(JFrame parent)
    {
	createGui(parent);
    }
    
    private void createGui(JFrame parent)
    {
	// Modal, so the show call in getPassword blocks until dispose.
	dialog = new JDialog(parent, TR.get("Set ") + ControlCenter.APP_NAME + TR.get(" Password"), true);
	
	Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

	JPanel grid = new JPanel(new SpringLayout());
	contentPane.add(grid);
	
	JLabel label;
	JPasswordField passwordField;
	
	
	label = new JLabel(TR.get("New Password:"), SwingConstants.TRAILING);
        passwordField = passwordInput = new JPasswordField(12);
	passwordField.addActionListener(this);
        label.setLabelFor(passwordField);
        grid.add(label);
        grid.add(passwordField);
	
	label = new JLabel(TR.get("Confirm Password:"), SwingConstants.TRAILING);
	passwordField = repeatInput = new JPasswordField(12);
	passwordField.addActionListener(this);
	label.setLabelFor(passwordField);
	grid.add(label);
        grid.add(passwordField);
	
	//Lay out the grid.
        SpringUtilities.makeCompactGrid(grid,
                                        2, 2, //rows, cols
                                        6, 6,        //initX, initY
                                        6, 6);       //xPad, yPad	
	
	
	JPanel buttonsPanel = new JPanel();
	
	buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
	contentPane.add(buttonsPanel);
	buttonsPanel.add(Box.createHorizontalGlue());
	JButton button;
	
	button = cancelButton = new JButton(TR.get("Cancel"));
	button.addActionListener(this);
	buttonsPanel.add(button);
	buttonsPanel.add(Box.createHorizontalStrut(10));
	
	button = okButton = new JButton(TR.get("Ok"));
	button.addActionListener(this);
	buttonsPanel.add(button);
    
	
	dialog.pack();
    }

    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
	Object source = ev.getSource();
	
	// Enter in the confirm field fires its action listener and takes the same path as OK.
	if(source == okButton || source == repeatInput)
	{
	    String pass = passwordInput.getText();
	    String pass2 = repeatInput.getText();
	    
	    if(pass.equals(pass2))
	    {
		// Both fields empty: only an explicit No keeps the dialog open, so closing the
		// confirmation box accepts the empty password.
		if("".equals(pass))
		{
		    int result = JOptionPane.showConfirmDialog(
			    dialog,
			    ControlCenter.APP_NAME + TR.get(" will no longer require a password. Is this OK?"),
			    TR.get("Disable Password"),
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.WARNING_MESSAGE);

		    if(result == JOptionPane.NO_OPTION)
			return;
		}
		
		// An empty password is returned as an empty string, not null, which separates disabling
		// from canceling.
		password = pass;
		canceled = false;
		dialog.dispose();
	    }
	    else
	    {
		JOptionPane.showMessageDialog(dialog, TR.get("Passwords do not match!"), TR.get("Passwords no not match!"), JOptionPane.ERROR_MESSAGE);
		// On a mismatch both fields are cleared and the dialog stays open for another try.
		passwordInput.setText("");
		repeatInput.setText("");
	    }
	}
	
	// Enter in the first field only moves focus; it does not submit.
	if(source == passwordInput)
	{
	    repeatInput.requestFocusInWindow();
	}

	if(source == cancelButton)
	{
	    canceled = true;
	    dialog.dispose();
	}
    }
    
    
    
    public String getPassword()
    {
	// Reset before showing, so closing the window from its title bar leaves canceled true and
	// returns null.
	password = null;
	canceled = true;
	
	// Blocks until an action handler disposes the dialog or the window is closed.
	dialog.show();
	
	if(canceled)
	    return null;
	
	return password;
    }
}
