package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog for viewing the debug logs of a unit.  One tab lists the available logs for
 * the selected time frame; selecting one requests its contents, which are shown in the
 * second tab.  The dialog is not made visible until <b>handleLogs</b> has been called.
 */
public class SolarNetDebugLogViewer implements ActionListener, ListSelectionListener {

	
	JDialog dialog;
	private JComboBox timeframeDropdown;
	private JTextArea logs;
	private JButton okButton;
	/**
	 * One entry per timeframeDropdown item, in the same order, so the selected index picks the
	 * number of days to request.
	 */
	private static final int timeframeMultiplier[] = new int[] { 1, 3, 7, 14, 30 };

	private static final String LOG_ID = "DEBUG_LOG_VIEW";
	ControlCenter controlCenter;
	private JTabbedPane tabs;
	private JList list;
	private DefaultListModel listModel;
	
	/**
	 * Create a new dialog with links to <b>cc</b>
	 * @param cc
	 */
	public SolarNetDebugLogViewer(ControlCenter cc) {
		controlCenter = cc;
		createGUI();
	}
	
	/**
	 * Creates the GUI for the debug log viewer, including buttons and dropdown menus.
	 */
	private void createGUI( ) {
		// The dialog has no owner, so it is not tied to any other window and is not modal.
		dialog = new JDialog((Dialog)null, "Debug Log Viewer");
		
		Box contentPane = Box.createVerticalBox();
		dialog.setContentPane(contentPane);
		
		tabs = new JTabbedPane();
		contentPane.add(tabs);
		
		Box main_pane = Box.createVerticalBox();
		tabs.add(main_pane, "Log List");
		
		Container line = Box.createHorizontalBox();
		main_pane.add( line );

		line.add(Box.createHorizontalGlue());
		
		timeframeDropdown = new JComboBox( new String[] { "Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days" } );
		timeframeDropdown.addActionListener( this );
		line.add(timeframeDropdown);

		listModel = new DefaultListModel();
		list = new JList( listModel );
		list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		list.addListSelectionListener(this);
				
		JScrollPane sp = new JScrollPane( list );
		// An oversized preferred size lets the scroll pane take all the space the box layout
		// offers.
		sp.setPreferredSize( new Dimension( 10000, 10000 ) );
		sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
		sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		main_pane.add(sp);
		
		logs = new JTextArea();
		logs.setEditable(false);
		logs.setLineWrap(true);
		logs.setWrapStyleWord(true);
		logs.setBorder(BorderFactory.createCompoundBorder(
        	BorderFactory.createLineBorder(Color.black),
            BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		// The margin matches the empty border's insets.
		logs.setMargin(new Insets(4, 8, 4, 8));

		sp = new JScrollPane( logs );
		sp.setPreferredSize( new Dimension( 10000, 10000 ) );
		sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED );
		sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		tabs.add(sp, "Log Contents");
		
		Container p = new JPanel( );
		p.setLayout( new BoxLayout( p, BoxLayout.LINE_AXIS ) );
		contentPane.add( p );
		
		p.add( Box.createHorizontalGlue() );
		
		okButton = new JButton( TR.get("Done") );
		okButton.addActionListener( this );
		p.add( okButton );

		dialog.setSize( 1000, 800 );

	}

	/**
	 * Receives logs from the Carrier and displays them in the dialog: the log contents,
	 * if present, and the list of available logs, newest first, if present.
	 * @param msg
	 */
	public void handleLogs(MsgDebugLog msg) {
		// A message may carry only a log, only a list, or both; a missing part leaves what is
		// shown unchanged.
		if ( msg.log != null )
			logs.setText(msg.log);
		
		// An empty or missing list keeps the current entries instead of clearing them.
		if(msg.list != null && !msg.list.isEmpty())
		{
			listModel.clear();
			// Entries are added in reverse of the received order, so the last one in the message
			// is listed first.
			for (int i = msg.list.size()-1; i >= 0; i--)
			{
				listModel.addElement(msg.list.get(i));
			}
		}
		// Every reply makes the dialog visible, so the first reply is what first shows it.
		dialog.setVisible( true );
	}
	
	
	/**
	 * Requests the log list for the time frame chosen in the dropdown, or hides the
	 * dialog when the done button is pressed.
	 * @param ev
	 */
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if ( source == timeframeDropdown ) {
			int index = timeframeDropdown.getSelectedIndex();
			long multiplier = timeframeMultiplier[index];
			MsgGetDebugLogs msg = new MsgGetDebugLogs();
			// One day is 86,400,000 ms; "Last 7 Days" gives 7 × 86,400,000 = 604,800,000. The long
			// cast keeps the product from overflowing int.
			msg.window = 86400000L * (long) multiplier;
			try {
				Log.info(LOG_ID, "Requesting logs with window " + msg.window);
				ControlCenter.carrierControlProtocol.send(msg);
			} catch ( Exception ex ) {
				// A failed send is only logged and the displayed list stays as it was.
				Log.warn( LOG_ID, ex );
			}
		}
		
		if ( source == okButton ) {
			dialog.setVisible( false );
		}
	}

	/**
	 * Listen for a selection of a new log; request the chosen log.
	 */
	@Override
	public void valueChanged(ListSelectionEvent ev) {
		// Adjusting events are skipped so that a drag across the list sends one request, not one
		// per row passed.
		if(!ev.getValueIsAdjusting())
		{
			try
			{
				MsgDebugLog.LogDescription desc = (MsgDebugLog.LogDescription) list.getSelectedValue();
				// Clearing the list also fires a selection change with no selected value, which
				// the null check ignores.
				if(desc != null)
				{
					MsgGetDebugLogs msg = new MsgGetDebugLogs();
					msg.logID = desc.id;
					ControlCenter.carrierControlProtocol.send(msg);
					Log.info(LOG_ID, "Requesting log "+ msg.logID);
				}
			} catch ( Exception ex ) {
				Log.error( LOG_ID, ex );
			}
		}
	}
}
