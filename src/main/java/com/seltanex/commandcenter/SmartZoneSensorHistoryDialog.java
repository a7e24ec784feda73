/*
 * Shows one sensor's readings over time as a chart in a modeless dialog. The constructor copies
 * the sensor's identity and units from a data-source entry, then builds the window. setData fills
 * the chart and shows the dialog if the visible flag is false. The export button sends a
 * sensor-records request built from those same identity fields. The Done button disposes the
 * dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.JChart;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class SmartZoneSensorHistoryDialog
		implements  WindowListener, ActionListener {
	
	
	public final static String LOG_ID = "SmartZoneSensorHistoryDialog";
	
	JDialog       dialog;
	/**
	 * Cleared by the closing, closed and deactivated window events, so the next setData call shows
	 * the dialog again.
	 */
	public boolean visible = false;

	private JButton okButton;
	private JButton exportButton;
	private Object cancelButton;
	private JLabel titleLabel;
	private JChart chart;
	
	final String unitName;
	final String sensorID;
	final int sensorType;
	final int readingType;
	final int lane;
	String units;
	
	public SmartZoneSensorHistoryDialog(MsgItsDataSources.ItsSource source) {
		unitName = source.name;
		sensorID = source.id;
		readingType = source.readingType;
		sensorType = source.sensorType;
		lane = source.lane;
		// Units must be set before createGUI, because the chart takes them as its axis label and
		// as its single series name.
		units = source.getUnits();
		createGUI();
	}

	public void createGUI() {
		// A null owner and false make the dialog modeless and unparented, so it does not block the
		// rest of the application.
		dialog = new JDialog((JFrame) null, TR.get( "Unit Sensor Logs" ), false );	
		dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		dialog.addWindowListener( this );
		
    	Container contentPane = dialog.getContentPane();
    	contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.PAGE_AXIS ) );
    	
		Box line = Box.createHorizontalBox();
		contentPane.add( line );
		line.add( Box.createHorizontalGlue() );
		line.add( titleLabel = new JLabel( "Data" ) );
		line.add( Box.createHorizontalGlue() );
		
		
		// One series drawn in black. Its data goes in at index 0 in setData.
		chart = new JChart("", units,null,new String[]{units}, new Color[]{Color.BLACK});
		
		
		
		contentPane.add(chart);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    	
		contentPane.add( p );
		AbstractButton button;

		button = exportButton = new JButton( TR.get( "Export Data..." ) );
		button.addActionListener( this );
		p.add( button );
				
    	p.add(Box.createHorizontalGlue());
		
    	button = okButton = new JButton( TR.get( "Done" ));
		button.addActionListener( this );
		p.add( button );
		
		
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize(  );
		
		// Strict comparisons: a screen exactly 1366 wide fails the first test and passes the
		// second, so it gets 1300 by 680.
		if ( scr.width > 1366 )
			dialog.setSize( 1800, 720 );
		else if ( scr.width > 1300 )
			dialog.setSize( 1300, 680 );
		else if ( scr.width > 1020 )
			dialog.setSize( 1020, 680 );
		else
			dialog.setSize( 790, 480 );
	}


	
	/**
	 * Handle button events.
	 */
	public void actionPerformed( ActionEvent ev )
	{
		Object source = ev.getSource();
		
		if ( source == exportButton )
		{
			requestSensorRecords();
			return;
		} 
		
		if ( source == okButton )
		{
			dialog.dispose();
			return;
		}
		
		if ( source == cancelButton )
		{
			dialog.dispose();
			return;
		}
		
		
	}
	
	
	public void requestSensorRecords()
	{
		MsgSensorRecords msg = new MsgSensorRecords();
		msg.sensorID = sensorID;
		msg.sensorType = sensorType;
		msg.readingType = readingType;
		msg.lane = lane;
		
		// Any Exception or Error from sending is logged and not rethrown, so a failed request
		// never escapes the button handler.
		try {
			CommandCenter.sendControlMessage(msg);
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
		}
		
	}
	
	public void setData(long[] dates,double[] data)
	{	
		// One label per timestamp. The %tc conversion reads each long as epoch milliseconds and
		// formats it as a full date and time.
		String[] x_values = new String[dates.length];
		for (int i = 0; i < x_values.length; i++)
		{
			x_values[i] = String.format("%tc", dates[i]);
		}
		chart.setXValues(x_values);
		chart.setDataSet(0, data);
		chart.repaint();		
		
		if (!visible)
		{
			visible = true;
			dialog.setVisible(true);
		}
	}


	public void windowClosed( WindowEvent ev ) 
	{ 
		dialog.dispose();
		visible = false;
	}
	public void windowActivated( WindowEvent ev ) {}
	public void windowClosing( WindowEvent ev ) { visible = false; }
	public void windowDeactivated( WindowEvent ev ) { visible = false; }
	public void windowDeiconified( WindowEvent ev ) {}
	public void windowIconified( WindowEvent ev ) {}
	public void windowOpened( WindowEvent ev ) {}
}
