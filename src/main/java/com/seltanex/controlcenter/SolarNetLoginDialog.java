/*
 * Collects an organization, username, password and a remember-login choice in a modal dialog. A
 * caller runs one of the getLogin methods, which pre-fills the fields and shows the dialog.
 * Because the dialog is modal, the call blocks until OK or Cancel disposes it; the caller then
 * reads canceled and the getters. Pressing Enter moves from organization to username to password,
 * and Enter in the password field acts as OK. Gaining focus selects a field's whole text.
 */
package com.seltanex.controlcenter;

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

public class SolarNetLoginDialog implements ActionListener, FocusListener
{
	String organization;
	String username;
	String password;
	boolean rememberLogin;
	/**
	 * Set to true by both getLogin methods before showing the dialog, so closing the window from
	 * the title bar leaves it true.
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
		dialog = new JDialog( parent, ControlCenter.APP_NAME+ TR.get( " Password"), true );

		Container c = dialog.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

		JPanel p = new JPanel(new SpringLayout());
		c.add( p );
		JLabel l;
		
		p.add( l = new JLabel(TR.get("Organization:")) );
		orgField = new JTextField(20);
		orgField.addActionListener(this);
		orgField.addFocusListener( this );
		l.setLabelFor(orgField);
		p.add( orgField );

		p.add( l = new JLabel(TR.get("Username:")) );
		userField = new JTextField(20);
		userField.addActionListener(this);
		userField.addFocusListener( this );
		l.setLabelFor(userField);
		p.add( userField );

		l = new JLabel(TR.get("Password:"), JLabel.TRAILING);
		JPasswordField t = passwordInput = new JPasswordField(18);
		t.addActionListener(this);
		t.addFocusListener( this );
		l.setLabelFor(t);
		p.add( l );
		p.add( t );
		p.add( new JLabel( "" ) );
		p.add( rememberButton = new JCheckBox( TR.get("Remember this login info.") ) );
		// Four rows of two columns; the blank label fills the first cell of the last row so the
		// checkbox lines up under the fields.
		SpringUtilities.makeCompactGrid(p, 4, 2, 6, 6, 6, 6);

		c.add( p = new JPanel( ) );
		p.setLayout( new BoxLayout( p, BoxLayout.LINE_AXIS ) );
		p.add( Box.createHorizontalGlue() );

		JButton b = cancelButton = new JButton(TR.get("Cancel") );
		b.addActionListener(this);
		p.add( b );
		p.add( Box.createHorizontalStrut( 10 ) );

		b = okButton = new JButton(TR.get("Ok"));
		b.addActionListener(this);
		p.add( b );
		p.add( Box.createHorizontalStrut( 10 ) );
	
		dialog.pack();
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if ( source == cancelButton )
		{
			canceled = true;
			dialog.dispose();
		}

		// Enter in the password field commits exactly as OK does.
		if ( source == okButton || source == passwordInput )
		{
			canceled = false;
			organization = orgField.getText();
			username = userField.getText();
			// The fields are copied only here, so after Cancel the getters keep whatever values
			// they held before.
			password = new String(passwordInput.getPassword());
			rememberLogin = rememberButton.isSelected();
			dialog.dispose();
		}

		if ( source == orgField )
		{
			userField.requestFocusInWindow();
		}

		if ( source == userField )
		{
			passwordInput.requestFocusInWindow();
		}
	}
	
	/**
	 * Puts focus on the first empty field. A null argument does not equal "", so a null
	 * organization with a username of "" puts focus on the username field.
	 */
	public void getLogin(String organization, String username)
	{
		canceled = true;
		orgField.setText( organization );
		userField.setText( username );

		if( "".equals( organization ) )
			orgField.requestFocusInWindow();
		else if( "".equals( username ) )
			userField.requestFocusInWindow();
		else
			passwordInput.requestFocusInWindow();
		
		dialog.setVisible( true );
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if( "".equals( organization ) )
				{
					orgField.requestFocus();
					orgField.requestFocusInWindow();
				}
				else if( "".equals( username ) )
				{
					userField.requestFocus();
					orgField.requestFocusInWindow();
				}
				else
				{
					passwordInput.requestFocus();
					orgField.requestFocusInWindow();
				}
				
				dialog.requestFocus();
			}
		});
	}
	
	/**
	 * Unlike the two-argument form, this one also pre-fills the password and decides whether the
	 * remember checkbox is offered.
	 */
	public void getLogin(String organization, String username, String password, boolean allowRemembering)
	{
		// canceled starts true here and only OK clears it, so a false value after the call is what
		// marks OK.
		canceled = true;
		orgField.setText( organization );
		userField.setText( username );
		passwordInput.setText( password );
		userField.requestFocusInWindow();
		
		if ( allowRemembering )
		{
			rememberButton.setVisible( true );
		}
		else
		{
			// Unchecking before hiding keeps an earlier selection from making rememberLogin true
			// when remembering is not allowed.
			rememberButton.setSelected( false );
			rememberButton.setVisible( false );
		}
		
		dialog.setVisible( true );
	}

	@Override
	public void focusGained(FocusEvent ev)
	{
		Object source = ev.getSource();
		// JPasswordField extends JTextField, so the password is selected too, and typing replaces
		// the whole value.
		if( source instanceof JTextField) ((JTextField)source).selectAll();
	}

	@Override
	public void focusLost(FocusEvent ev)
	{
		
	}
}
