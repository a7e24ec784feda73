/*
 * A modal dialog for choosing a temperature offset for a unit. getOffset stores the management
 * pane, starts a Swing timer and blocks in the modal show. Each timer tick loads the unit's
 * current offset into the spinner once, then requests and shows the raw reading and the reading
 * plus the spinner value. OK stores the spinner value as text; Cancel makes getOffset return null.
 * Closing the window fires windowClosed, which stops the timer.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TemperatureOffsetDialog implements ActionListener, ChangeListener, WindowListener
{
	
	String username;
	String password;
	
	boolean canceled;
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton;
	JButton cancelButton;
	Timer refreshTimer;
	
	JTextField raw;
	JTextField result;
	JSpinner input;
	SpinnerNumberModel adjModel;
	CmsUnitManagementPane cmsPane;
	
	String offset;
	double rawVoltage = 0;
	String helpText = TR.get( "The temperature offset allows you to compensate for any bias in the temperature probe connected to your sign.");
	
	public TemperatureOffsetDialog( JFrame parent )
	{
		createGui( parent );
	}
	
	private void createGui( JFrame parent )
	{
		// Fires every second and calls actionPerformed with the timer as the source. The delay is
		// raised to two seconds once a reading has arrived.
		refreshTimer = new Timer( 1000, this );
		
		dialog = new JDialog( parent, TR.get("Temperature Offset Adjustment"), true );
		// Disposing on close makes windowClosed fire for the title-bar close as well, so the timer
		// is stopped on every way out.
		dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		dialog.addWindowListener( this );
		Container con = dialog.getContentPane();
		con.setLayout( new BoxLayout( con, BoxLayout.PAGE_AXIS ));

		JTextArea info = new JTextArea( helpText );
		info.setEditable( false );
		info.setLineWrap( true );
		info.setWrapStyleWord( true );
		info.setBorder( BorderFactory.createEmptyBorder(4, 8, 4, 8) );
		info.setMargin( new Insets( 4, 8, 4, 8 ) );
		con.add( info );
		
		
		// Offsets range from -15.0 to 15.0 in steps of 0.1 and start at 0.0 until the unit's own
		// value is loaded.
		adjModel = new SpinnerNumberModel(0.0, -15.0, 15.0, 0.1);
		
		JPanel readingLine = new JPanel();
		readingLine.setLayout( new BoxLayout( readingLine, BoxLayout.LINE_AXIS ) );
		
		con.add( readingLine );

		readingLine.add( Box.createHorizontalStrut( 4 ) );
		readingLine.add( new JLabel( TR.get( "Current raw reading: " )) );
		readingLine.add( raw = new JTextField( TR.get("fetching...") ) );
		raw.setEditable( false );
		raw.setMargin( new Insets( 4, 1, 4, 1 ));
		readingLine.add( Box.createHorizontalGlue() );
		
		con.add( Box.createVerticalStrut( 24 ) );

		
		JPanel offsetLine = new JPanel();
		offsetLine.setLayout( new BoxLayout( offsetLine, BoxLayout.LINE_AXIS ) );

		con.add( offsetLine );
		
		offsetLine.add( Box.createHorizontalStrut( 4 ) );
		offsetLine.add( new JLabel( TR.get( "Temperature Offset: " )) );
		offsetLine.add( input = new JSpinner(adjModel) );
		input.addChangeListener(this);
		offsetLine.add( Box.createHorizontalGlue() );

		con.add( Box.createVerticalStrut( 24 ) );

		
		JPanel resultLine = new JPanel();
		resultLine.setLayout( new BoxLayout( resultLine, BoxLayout.LINE_AXIS ) );

		con.add( resultLine );
		
		resultLine.add( Box.createHorizontalStrut( 4 ) );
		resultLine.add( new JLabel( TR.get( "Adjusted System Reading: " )) );
		resultLine.add( result = new JTextField( TR.get("fetching...") ) );
		result.setEditable( false );
		result.setMargin( new Insets( 4, 1, 4, 1 ));
		resultLine.add( Box.createHorizontalGlue() );

		
		JPanel buttons = new JPanel();
		
		buttons.setLayout( new BoxLayout( buttons, BoxLayout.LINE_AXIS ) );
		con.add( buttons );
		
		buttons.add( Box.createHorizontalGlue() );
		
		cancelButton = new JButton( TR.get( "Cancel" ));
		cancelButton.addActionListener( this );
		buttons.add( cancelButton );
		
		buttons.add( Box.createHorizontalStrut( 10 ) );
		
		okButton = new JButton( TR.get( "Ok" ));
		okButton.addActionListener( this );
		buttons.add( okButton );
		
		dialog.setSize( 400, 300 );
	}
	
	
	/**
	 * Handles both timer ticks and button presses, telling them apart by the event source.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		Object unit = e.getSource();
		// Ticks while the pane is disconnected do nothing, and the timer keeps running.
		if ( unit == refreshTimer && cmsPane.isConnected() )
		{
			// The offset is looked up only until found. If the pane has not cached it yet, a
			// request is sent and the next tick looks again.
			if ( offset == null )
			{
				offset = cmsPane.configurationVariables.get( "Temperature Offset" );
				if (offset == null ) { 
					cmsPane.requestConfigurationVariable( "Temperature Offset" );
				}
				else
				{
					try
					{
						adjModel.setValue( Double.valueOf( offset ) );
					}
					catch( NumberFormatException ex )
					{
						cmsPane.alert( TR.get( "Unable to parse the battery voltage offset retrieved from the unit: " ) + ex );
					}
				}
			}

			// A new reading is requested on every tick, but the value shown is whatever the pane
			// has cached so far, so it can lag one request behind.
			cmsPane.requestConfigurationVariable( "Temperature Raw Reading" );
			String reading = cmsPane.configurationVariables.get( "Temperature Raw Reading" );
			if ( reading != null )
			{
				// Both fields are cut to five characters, not rounded; for example 23.456 plus 1.2
				// gives 24.656000000000002, shown as "24.65".
				if ( reading.length() > 5 ) raw.setText( reading.substring(0, 5) );
				else raw.setText( reading );

				rawVoltage = Double.parseDouble( reading );
				
				String resultString = Double.toString( rawVoltage + adjModel.getNumber().doubleValue() );
				if ( resultString.length() > 5 ) result.setText( resultString.substring( 0, 5 ) );
				else result.setText( resultString );
				
				// The first successful reading slows the polling from one second to two.
				refreshTimer.setDelay(2000);
			}
		}
		
		// The offset is the spinner value's text, for example "1.5", and overwrites the value read
		// from the unit.
		if ( unit == okButton )
		{
			canceled = false;
			offset = input.getValue().toString();
			dialog.dispose();
		}
		
		if ( unit == cancelButton ) 
		{
			canceled = true;
			dialog.dispose();
		}
	}
	
	/**
	 * Redraws both readouts from the last raw value. Before any reading arrives rawVoltage is 0,
	 * so an offset of 0.5 shows "0.5" as the result and "0.0" as the raw value.
	 */
	@Override
	public void stateChanged( ChangeEvent e ) 
	{
		double adj = adjModel.getNumber().doubleValue();
		String resultString = Double.toString( rawVoltage + adj );
		if ( resultString.length() > 5 ) resultString = resultString.substring( 0, 5 );
		result.setText( resultString );
		
		String rawString = Double.toString(rawVoltage);
		if ( rawString.length() > 5 ) rawString = rawString.substring( 0, 5 );
		raw.setText( rawString );
	}

	
	/**
	 * Resetting offset to null makes the first tick reload the unit's current value for this run.
	 */
	public String getOffset( CmsUnitManagementPane pane )
	{
		cmsPane = pane;
		offset = null;
		refreshTimer.start();
		// Modal, so this call returns only after the dialog is disposed, which is when canceled
		// and offset hold their final values.
		dialog.show();
		if ( canceled ) return null;
		return offset;
	}

	
	@Override
	public void windowActivated(WindowEvent e) {}
	/**
	 * Stopping here matters because the dialog object and its timer outlive the window.
	 */
	@Override
	public void windowClosed(WindowEvent e) 
	{
		refreshTimer.stop();
	}
	@Override
	public void windowClosing(WindowEvent e) {}
	@Override
	public void windowDeactivated(WindowEvent e) {}
	@Override
	public void windowDeiconified(WindowEvent e) {}
	@Override
	public void windowIconified(WindowEvent e) {}
	@Override  public void windowOpened(WindowEvent e) {}

}
