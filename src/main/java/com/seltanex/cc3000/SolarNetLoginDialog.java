/*
 * Provides a modal dialog that collects an organization, username, password and a remember-login
 * choice. A caller invokes one of the getLogin overloads, which preloads the fields and blocks
 * while the dialog is visible. Ok, or Enter in the password field, copies the field values into
 * the String fields, clears canceled and disposes the dialog. The caller then reads canceled and
 * the getters. Enter in the organization or username field moves focus on to the next field
 * instead of submitting.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

// A SolarNetLoginDialog is a compound but simple modal dialog that collects
// organization, username and password input for a user.

public class SolarNetLoginDialog implements ActionListener, FocusListener
{
	String organization;
	String username;
	String password;
	boolean rememberLogin;

	/**
	 * Each getLogin call presets this flag to true, so closing the window through its frame counts
	 * as a cancel. Only Ok or Enter in the password field clears it.
	 */
	boolean canceled;
	boolean autoOpen;

	JDialog dialog;

	JTextField orgField;
	JTextField userField;
	JPasswordField passwordInput;
	JButton okButton;
	JButton cancelButton;
	private JCheckBox rememberButton;

	public SolarNetLoginDialog()
	{
		// The dialog is built once with no parent frame and reused by every getLogin call.
		createGui(null);
	}

	public String getOrganization()
	{
		return organization;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	public boolean getRememberLogin()
	{
		return rememberLogin;
	}

	private void createGui(JFrame parent)
	{
		// The true argument makes the dialog modal, which is why getLogin does not return until
		// the dialog is dismissed.
		dialog = new JDialog(parent, ControlCenter.APP_NAME + TR.get(" Password"), true);

		Container c = dialog.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

		JPanel p = new JPanel(new SpringLayout());
		c.add(p);
		
		JLabel l;

	// Organization form
		p.add(l = new JLabel(TR.get("Organization:")));
		orgField = new JTextField(20);
		orgField.addActionListener(this);
		orgField.addFocusListener(this);
		l.setLabelFor(orgField);
		p.add(orgField);
		
	// Username form
		p.add(l = new JLabel(TR.get("Username:")));
		userField = new JTextField(20);
		userField.addActionListener(this);
		userField.addFocusListener(this);
		l.setLabelFor(userField);
		p.add(userField);
	
	// Password form
		l = new JLabel(TR.get("Password:"), JLabel.TRAILING);
		JPasswordField t = passwordInput = new JPasswordField(18);
		t.addActionListener(this);
		t.addFocusListener(this);
		l.setLabelFor(t);
		p.add(l);
		p.add(t);

	// Remember login info.
		p.add(new JLabel(""));
		// The checkbox's label cell is the blank JLabel added just above, which keeps the
		// two-column grid aligned.
		rememberButton = new JCheckBox(TR.get("Remember this login info."));
		p.add(rememberButton);

		// The 4 rows by 2 columns must match the eight components added above: three label/field
		// pairs, then the blank label and the checkbox. Adding a field means changing the row
		// count.
		SpringUtilities.makeCompactGrid(p, 4, 2, 6, 6,  6, 6);

	// Ok/Cancel buttons
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		c.add(p);

		p.add(Box.createHorizontalGlue());

		JButton b = cancelButton = new JButton(TR.get("Cancel"));
		b.addActionListener(this);
		p.add(b);

		p.add(Box.createHorizontalStrut(10));

		b = okButton = new JButton(TR.get("Ok"));
		b.addActionListener(this);
		p.add(b);

		p.add(Box.createHorizontalStrut(10));
				
		// The dialog is sized to fit its content rather than given a fixed size.
		dialog.pack();
	}
	
/**** ActionListener for dialog buttons */

	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		// Cancel leaves organization, username and password as they were after any earlier Ok.
		if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}

		// Enter in the password field submits exactly as Ok does.
		if(source == okButton || source == passwordInput) {
			organization = orgField.getText();
			username = userField.getText();
			char passwordChars[] = passwordInput.getPassword();
			// The password is copied from the char array into a String for getPassword.
			password = new String(passwordChars);
			rememberLogin = rememberButton.isSelected();
			canceled = false;
			dialog.dispose();
		}
		
		// Enter in the first two fields only moves focus forward. Chained with the branch above,
		// org, then user, then password, then submit.
		if (source==orgField) userField.requestFocusInWindow();
		if (source==userField) passwordInput.requestFocusInWindow();
	}

/**** public methods */

	public void getLogin(String organization, String username)
	{
		// Focus goes to the first empty field. "".equals is false for null, so a null organization
		// with a non-empty username still lands on the password field.
		canceled = true;
		
		orgField.setText(organization);
		userField.setText(username);

		if("".equals(organization))
		{
			orgField.requestFocusInWindow();
		}
		else if("".equals(username))
		{
			userField.requestFocusInWindow();
		}
		else
		{
			passwordInput.requestFocusInWindow();
		}
		
	// show modal dialog
		dialog.setVisible(true);

		// Queue a focus request for the matching text box.
		SwingUtilities.invokeLater(new Runnable()
		{
			// Inside run, organization and username are this method's parameters, not the fields
			// of the same name, because the parameters shadow the fields.
			public void run()
			{
				if("".equals(organization))
				{
					orgField.requestFocus();
					orgField.requestFocusInWindow();
				}
				else if("".equals(username))
				{
					userField.requestFocus();
					userField.requestFocusInWindow();
				}
				else
				{
					passwordInput.requestFocus();
					passwordInput.requestFocusInWindow();
				}
				dialog.requestFocus();
			}
		});
	}

	/**
	 * This overload also preloads the password and always focuses the username field. With
	 * allowRemembering false, the checkbox is unticked and hidden, so getRememberLogin returns
	 * false after Ok. The other overload never touches the checkbox, so its visibility carries
	 * over from the last call.
	 */
	public void getLogin(String organization, String username, String password, boolean allowRemembering)
	{
		canceled = true;
		orgField.setText(organization);
		userField.setText(username);
		passwordInput.setText(password);
		userField.requestFocusInWindow();
		if (allowRemembering)
			rememberButton.setVisible(true);
		else
		{
			rememberButton.setSelected(false);
			rememberButton.setVisible(false);
		}
		dialog.setVisible(true);
	}

	/**
	 * JPasswordField is a JTextField subclass, so all three inputs select their whole content on
	 * focus and typing replaces it.
	 */
	public void focusGained(FocusEvent ev)
	{
		Object source = ev.getSource();
		if (source instanceof JTextField)
		{
			((JTextField)source).selectAll();
		}
	}
	
	/**
	 * This method is empty and is present only to satisfy FocusListener.
	 */
	public void focusLost(FocusEvent ev)
	{
		
	}
}
