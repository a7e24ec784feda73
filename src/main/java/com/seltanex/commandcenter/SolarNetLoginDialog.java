/*
 * A modal dialog that asks for a SolarNet organization, username and password plus a "remember"
 * choice, and keeps the answers for the caller. createGui builds the widgets and must run before
 * either getLogin, which fills in the fields and shows the dialog. Because the dialog is modal,
 * getLogin returns only once it is disposed. By then actionPerformed has either copied the entries
 * into the volatile fields with canceled false (OK or Enter in the password box) or left canceled
 * true.
 */
package com.seltanex.commandcenter;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SolarNetLoginDialog implements ActionListener, FocusListener{

	/**
	 * Volatile, so a thread other than the event thread reads the values last written by
	 * actionPerformed.
	 */
	private volatile String organization;
	private volatile String username;
	private volatile String password;
	private volatile boolean rememberLogin;
	
	/**
	 * Set to true by both getLogin methods before showing the dialog, and cleared only by the OK
	 * path, so any other way of closing still reads as canceled.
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
	
	public SolarNetLoginDialog( boolean autocreateGUI )
	{
		if ( autocreateGUI )
			createGui( null );
	}
	
	public String getOrganization() {
		return organization;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public boolean getRememberLogin()
	{
		return rememberLogin;
	}
	
	/**
	 * Builds a two-column grid with rows for organization, username, password and the checkbox,
	 * then a right-aligned Cancel/Ok row. With the boolean constructor passed false, the caller
	 * must call this before getLogin, or the field references are still null.
	 */
	public void createGui( JFrame parent )
	{
		dialog = new JDialog(parent, CommandCenter.APP_NAME+TR.get(" Password"), true);
		Container con = dialog.getContentPane();
		con.setLayout( new BoxLayout( con, BoxLayout.PAGE_AXIS ));

		
		// Exactly eight components go into this panel, matching the 4-row by 2-column
		// makeCompactGrid call below; adding or removing one without changing the counts breaks
		// the layout.
		JPanel line = new JPanel(new SpringLayout());
		con.add(line);
		
		JLabel label;

 		line.add(label = new JLabel( TR.get( "Organization:" )));
		orgField = new JTextField( 20 );
		orgField.addActionListener( this );
		orgField.addFocusListener(this);
		label.setLabelFor(orgField);
		line.add(orgField);

		line.add(label = new JLabel( TR.get( "Username:" )));
		userField = new JTextField( 20 );
		userField.addActionListener( this );
		userField.addFocusListener(this);
		label.setLabelFor(userField);
		line.add(userField);
		
		label = new JLabel( TR.get( "Password:" ), SwingConstants.TRAILING );
		passwordInput = new JPasswordField( 18 );
		passwordInput.addActionListener( this );
		passwordInput.addFocusListener(this);
		label.setLabelFor(passwordInput);
		line.add(label);
		line.add(passwordInput);
		
		
		//padding for the checkbox
		line.add(new JLabel("")); 		
		rememberButton = new JCheckBox(TR.get("Remember this login info."));
		line.add(rememberButton);
		
		//Lay out the panel.
        SpringUtilities.makeCompactGrid(line,
                                        4, 2,         //rows, cols
                                        6, 6,        //initX, initY
                                        6, 6);       //xPad, yPad

		
		
		// The variable is reused for the button row; the grid panel is already attached to the
		// content pane.
		line = new JPanel();
		line.setLayout( new BoxLayout( line, BoxLayout.LINE_AXIS ) );

		con.add( line );
		
		line.add( Box.createHorizontalGlue() );
		cancelButton = new JButton( TR.get( "Cancel" ) );
		cancelButton.addActionListener( this );
		line.add( cancelButton );
		line.add( Box.createHorizontalStrut( 10 ));
		
		okButton = new JButton( TR.get( "Ok" ) );
		okButton.addActionListener( this );
		line.add( okButton );
		line.add( Box.createHorizontalStrut( 10 ));
		
		dialog.pack();
	}
	
	/**
	 * One handler serves the buttons and all three input fields, dispatching on the event source.
	 */
	public void actionPerformed( ActionEvent e )
	{
		Object src = e.getSource();
		if ( src == cancelButton ) {
			canceled = true;
			dialog.dispose();
		}

		// Enter in the password field counts as OK, so a user can submit without the mouse.
		if ( src == okButton || src == passwordInput ) {
			organization = orgField.getText();
			username = userField.getText();
			password = new String( passwordInput.getPassword() );
			rememberLogin = rememberButton.isSelected();
			canceled = false;
			dialog.dispose();
		}
		
		// Enter in the organization or username field only moves focus to the next field and
		// submits nothing.
		if ( src == orgField )
		{
			userField.requestFocusInWindow();
		}
		
		if ( src == userField )
		{
			passwordInput.requestFocusInWindow();
		}
	}

	/**
	 * Pre-fills organization and username, focuses the first of them that is empty, then blocks in
	 * setVisible until the dialog is disposed.
	 */
	public void getLogin( final String organization, final String username )
	{
		canceled = true;
		orgField.setText( organization );
		userField.setText( username );
	
		// Only an exact "" counts as empty here; for example a null organization with username "x"
		// skips both tests and focuses the password field.
		if("".equals(organization)) {
			orgField.requestFocusInWindow();
		}
		else if ("".equals(username))
			userField.requestFocusInWindow();
		else
			passwordInput.requestFocusInWindow();

		
		dialog.setVisible( true );
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if("".equals(organization)) {
					orgField.requestFocus();
					orgField.requestFocusInWindow();
				}
				else if ("".equals(username)) {
					userField.requestFocus();
					orgField.requestFocusInWindow();
				}
				else {
					passwordInput.requestFocus();
					orgField.requestFocusInWindow();
				}
				
				dialog.requestFocus();
			}
		});
	}

	/**
	 * Also pre-fills the password.
	 */
	public void getLogin( String organization, String username, String password, boolean allowRemembering ) {
		
		canceled = true;
		orgField.setText( organization );
		userField.setText( username );
		passwordInput.setText(password);
		userField.requestFocusInWindow();
		
		// When remembering is not allowed, the checkbox is both hidden and unchecked, so
		// getRememberLogin reports false after OK.
		if(allowRemembering)
			rememberButton.setVisible(true);
		else {
			rememberButton.setSelected(false);
			rememberButton.setVisible(false);
		}
		
		dialog.setVisible( true );

	}

	
	/**
	 * Selecting all text on focus lets typing replace a pre-filled value. JPasswordField extends
	 * JTextField, so it passes the instanceof check as well; the checkbox has no focus listener.
	 */
	@Override
	public void focusGained(FocusEvent e) {
		Object unit = e.getSource();
		if (unit instanceof JTextField) {
			JTextField f = (JTextField)unit;
			f.selectAll();
		}
	}
	
	@Override
	public void focusLost(FocusEvent e) {
	}

}
