/*
 * Shows server log entries in a modal dialog and narrows them locally by unit, user and tag.
 * viewLogs sends a MsgGetLogs request for the chosen time window and then shows the dialog. The
 * reply is handed to setLogs, which resolves account and unit names, stores the entries in reverse
 * of the received order and calls filter to rebuild the text area. Changing the time frame sends a
 * new request. The filter fields, tag selector and Clear button only re-render the stored entries,
 * and Save writes whatever text is currently shown. controlCenter is set only by viewLogs, so the
 * time-frame handler relies on viewLogs having run first.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgGetLogs;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.solarnet.LogEntry;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bson.types.ObjectId;

public class SolarNetLogDialog implements ActionListener, WindowListener
{
	String username;
	String password;
	boolean canceled;
	JDialog dialog;
	JButton okButton;
	JButton cancelButton;
	JTextArea logView;
	String helpText = TR.get("");

	private JComboBox<String> timeframeDropdown;
	ControlCenter controlCenter;
	private JTextField unitFilter;
	private JButton saveButton;
	private JTextField userFilter;
	private JButton clearButton;
	
	
	/**
	 * Day counts in the same order as the time-frame dropdown entries; index 2 ("Last 7 Days")
	 * gives a window of 7 * 86400000 = 604800000 ms.
	 */
	private static final long timeframeMultiplier[] = new long[] { 1, 3, 7, 14, 30 };
	private static final String LOG_ID = "LOG_VIEW";
	/**
	 * Entries from the latest reply with names filled in; filter reads only this list, so
	 * filtering never contacts the server.
	 */
	ArrayList<LogEntry> logs = new ArrayList<LogEntry>();
	private JComboBox<String>	tagSelector;
	
	/**
	 * Display labels matched by index to TAG_VALUES, so a new tag must be added at the same
	 * position in both arrays.
	 */
	private static final String[] TAGS =
	{
		"All",
		"Administration",
		"Message Display",
		"Scheduling",
		"Unit Configuration",
		"Organization Library",
		"Unit-Generated Logs",
	};
	
	/**
	 * The null at index 0 pairs with "All" and makes filter skip the tag test.
	 */
	private static final String[] TAG_VALUES =
	{
		null,
		"admin",
		"message",
		"schedule",
		"config",
		"library",
		"unit",
	};

	
	public SolarNetLogDialog( JFrame parent )
	{
		createGui( parent );
	}
	
	private void createGui(final JFrame parent)
	{
		// Modal, so the setVisible(true) in viewLogs does not return until the dialog is closed or
		// disposed.
		dialog = new JDialog( parent, TR.get("Solar Net Logs"), true );
		dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		dialog.addWindowListener( this );
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.PAGE_AXIS ) );

		Container line = Box.createHorizontalBox();
		contentPane.add( line );
		
		line.add(new JLabel( TR.get( "Unit:" ) ) );
		unitFilter = new JTextField( "" );
		line.add( unitFilter );
		// Each edit of the unit text reruns filter, so the view narrows as the user types.
		unitFilter.getDocument().addDocumentListener( new DocumentListener()
		{
			public void removeUpdate( DocumentEvent e ) { filter(); }
			public void insertUpdate( DocumentEvent e ) { filter(); }
			public void changedUpdate( DocumentEvent e ) { filter(); }
		} );
		
		line.add(new JLabel(TR.get("User:")));
		userFilter = new JTextField();
		line.add(userFilter);
		userFilter.getDocument().addDocumentListener( new DocumentListener()
		{
			public void removeUpdate( DocumentEvent e ) { filter(); }
			public void insertUpdate( DocumentEvent e ) { filter(); }
			public void changedUpdate( DocumentEvent e ) { filter(); }
		} );

		line.add(new JLabel(TR.get("Type:")));
		tagSelector = new JComboBox<>(TAGS);
		line.add(tagSelector);
		tagSelector.addActionListener(this);

		line.add( clearButton = new JButton(TR.get("Clear")) );
		clearButton.addActionListener( this );
		
		
		line.add( Box.createHorizontalGlue() );
		// Keeps at least 128 px between the filter controls and the time-frame dropdown.
		line.add( Box.createHorizontalStrut( 128 ) );

			
		timeframeDropdown = new JComboBox<>( new String[] { "Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days" } );
		timeframeDropdown.addActionListener( this );
		line.add( timeframeDropdown );
		
		logView = new JTextArea( helpText );
		logView.setEditable( false );
		logView.setLineWrap( true );
		logView.setWrapStyleWord( true );
		logView.setBorder( BorderFactory.createCompoundBorder(
	                BorderFactory.createLineBorder(Color.black),
	                BorderFactory.createEmptyBorder(4, 8, 4, 8)) );
		logView.setMargin( new Insets( 4, 8, 4, 8 ) );
		
		JScrollPane sp = new JScrollPane( logView );
		// The oversized preferred size lets the scroll pane take all the space the BoxLayout has
		// left.
		sp.setPreferredSize( new Dimension( 10000, 10000 ) );
		sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
		sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		contentPane.add( sp );

		JPanel p;
		contentPane.add( p = new JPanel( ) );
		p.setLayout( new BoxLayout( p, BoxLayout.LINE_AXIS ) );
		p.add( saveButton = new JButton(TR.get("Save")) );
		saveButton.addActionListener( this );

		p.add( Box.createHorizontalGlue() );

		p.add( okButton = new JButton(TR.get("OK")) );
		okButton.addActionListener( this );		
		
		dialog.setSize( 1000, 600 );
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		if ( source == okButton )
		{
			// The return skips the remaining source checks once the dialog is disposed.
			canceled = false;
			dialog.dispose();
			return;
		}

		if ( source == timeframeDropdown )
		{
			int index = timeframeDropdown.getSelectedIndex();
			long multiplier = timeframeMultiplier[index];
			MsgGetLogs msg = new MsgGetLogs();
			// The window is a duration in milliseconds: "Last 3 Days" gives 3 * 86400000 =
			// 259200000.
			msg.window = 86400000L * multiplier;
			try
			{
				Log.info( LOG_ID, "Requesting logs starting at " + msg.window );
				controlCenter.solarnetControlProtocol.sendMessage(msg);
			}
			catch ( Exception ex )
			{
				Log.warn( LOG_ID, ex );
			}
		}
		
		if( source == clearButton )
		{
			// Clearing the text fields fires their document listeners, which may already run
			// filter; the explicit call at the end guarantees one refresh with all filters reset.
			unitFilter.setText( "" );
			userFilter.setText( "" );
			tagSelector.setSelectedIndex( 0 );
			filter();
		}
		
		if( source == tagSelector )
		{
			filter();
		}
		
		if ( source == saveButton )
		{
			// Opens the chooser in the last directory used for a save, or the working directory
			// the first time.
			String path = ControlCenter.preferences.get("SolarNet Log Save Path", ".");
			JFileChooser chooser = new JFileChooser(path);
			int ret = chooser.showSaveDialog( null );
			if ( ret == JFileChooser.APPROVE_OPTION )
			{
				// The directory is remembered before writing, so it is kept even if the write
				// fails.
				ControlCenter.preferences.put("SolarNet Log Save Path", chooser.getCurrentDirectory().getAbsolutePath());
				try
				{
					// Writes the filtered text shown in the view, not every stored entry.
					FileUtils.writeFile( chooser.getSelectedFile(), logView.getText() );
				}
				catch ( Exception ex )
				{
					Log.error( LOG_ID, ex );
					ControlCenter.alert( TR.get("Unable to save logs:")+ " "+ ex );
				}
			}
		}

		if ( source == cancelButton )
		{
			canceled = true;
			dialog.dispose();
			return;
		}
	}
	
	/**
	 * Rebuilds the view from logs, one entry per line. An empty user or unit field means no filter
	 * on that field; otherwise the match is a case-sensitive substring test. For example, user
	 * "ann" keeps entries whose accountName is "joanna" and drops those with a null accountName.
	 * The tag must match exactly.
	 */
	private void filter()
	{
		StringBuilder s = new StringBuilder();
		
		String user = ! "".equals( userFilter.getText() ) ? userFilter.getText() : null;
		String unit = ! "".equals( unitFilter.getText() ) ? unitFilter.getText() : null;
		String tag = TAG_VALUES[tagSelector.getSelectedIndex()];
		
		for ( LogEntry entry : logs )
		{
			if( user != null && (entry.accountName == null || ! entry.accountName.contains( user )) ) continue;
			if( unit != null && (entry.unitData == null || ! entry.unitData.id.contains( unit )) ) continue;
			if( tag != null && ! tag.equals( entry.tag ) ) continue;
			
			s.append( entry.toString() );
			s.append( "\n" );
		}
		
		logView.setText( s.toString() );
		logView.repaint();
	}
	
	/**
	 * Builds an ObjectId-to-name map from the reply's accounts, and a unit-id-to-UnitData map
	 * limited to units found in ControlCenter's assets. It then hands both maps to each entry's
	 * fillInNames before storing the entry and refreshing the view.
	 */
	public void setLogs( MsgLogs msg )
	{
		// Convert the account map's string keys to ObjectIds.
		HashMap<ObjectId, String> map = new HashMap<>();
		for ( String key : msg.accounts.keySet() )
		{
			// new ObjectId throws on a key that is not a valid hex id; that exception escapes
			// setLogs before logs is cleared, so the previous entries stay.
			map.put( new ObjectId( key ), msg.accounts.get( key ) );
		}
		
		HashMap<String, UnitData> unit_map = new HashMap<>();
		Map<String,PowerUnit> assets = ControlCenter.getAssets();
		for ( LogEntry log : msg.log )
		{
			// Entries with no unit, or with a unit unknown to the assets, add nothing to unit_map.
			if( log.unit == null ) continue;
			if( ! assets.containsKey( log.unit ) ) continue;
			
			unit_map.put( log.unit, assets.get( log.unit ).unitData );
		}
			
		// Walking backwards reverses the received order. Each reply replaces what earlier
		// replies delivered.
		logs.clear();
		for ( int i = msg.log.size() - 1; i >= 0; --i )
		{
			try
			{
				LogEntry entry = msg.log.get( i );
				entry.fillInNames( map, unit_map );
				logs.add( entry );
			}
			catch ( Exception ex )
			{
				// An entry whose name fill-in throws is logged and left out; the remaining entries
				// are still added.
				Log.error( LOG_ID, ex );
			}
		}
		
		filter();
	}
	
	/**
	 * Stores cc, requests logs for the currently selected time frame, then shows the dialog and
	 * blocks until it closes.
	 */
	public void viewLogs( ControlCenter cc )
	{
		controlCenter = cc;
		int index = timeframeDropdown.getSelectedIndex();
		long multiplier = timeframeMultiplier[index];
		MsgGetLogs msg = new MsgGetLogs();
		msg.window = multiplier * 86400000L;
		try
		{
			Log.info( LOG_ID, "Requesting logs starting at " + msg.window );
			controlCenter.solarnetControlProtocol.sendMessage(msg);
		}
		catch ( Exception ex )
		{
			Log.error( LOG_ID, ex );
		}
		
		dialog.setVisible( true );
	}

	/**
	 * The window callbacks are all empty; the listener is registered but no window event changes
	 * state.
	 */
	@Override
	public void windowOpened( WindowEvent e )
	{
		
	}

	@Override
	public void windowClosing( WindowEvent e )
	{
		
	}

	@Override
	public void windowClosed( WindowEvent e )
	{
		
	}

	@Override
	public void windowIconified( WindowEvent e )
	{
		
	}

	@Override
	public void windowDeiconified( WindowEvent e )
	{
		
	}

	@Override
	public void windowActivated( WindowEvent e )
	{
		
	}

	@Override
	public void windowDeactivated( WindowEvent e )
	{
		
	}
}
