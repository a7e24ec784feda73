/*
 * Builds a read-only status screen with fifteen labelled rows in an InformationTable, filled from
 * the system clock, sensor sources and InformationDaemon configuration queries. The rows are
 * filled by refresh, which runs each time the pane is shown and whenever Refresh is pressed.
 * Finished returns to the previous console pane. Showing the pane writes "1" to the "Modem Signal
 * Rate" setting and hiding it writes "86400", so the first value holds only while the pane is on
 * screen. Row positions come from the int constants, which must follow the order of the label
 * array given to the table.
 */
package com.seltanex.controlconsole;

import com.seltanex.events.BatterySource;
import com.seltanex.events.PhotoCells;
import com.seltanex.events.TemperatureSource;
import com.seltanex.gui.InformationTable;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * This panel displays several important pieces of system
 * performance data.
 */
public class CheckStatusPane extends JPanel implements ControlPane, ActionListener
{
	private MediaFetcher mediaFetcher;

	// The pane contains two buttons.
	JButton refreshButton;
	JButton okButton;

	JLabel timeLabel, dateLabel, temperatureLabel, photocellLabel, voltageLabel, uptimeLabel, currentRuntimeLabel, lifetimeRuntimeLabel;
	
	JLabel tempFLabel;
	JLabel tempCLabel;

	// For processing the daemon's data, timeFormat ensures that the digits of a label are a minimum of two digits long.  tempFormat
	// ensures that the digits after the decimal points are a minimum of 1.
	NumberFormat timeFormat;
	NumberFormat tempFormat;

        InformationTable table;

	private String tempF;
	private String tempC;

	/**
	 * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December, so this order
	 * must stay as it is. Each name is translated through TR once, when the pane is built.
	 */
	private final String[] MONTHS = new String[] {
		TR.get("January"),
		TR.get("February"),
		TR.get("March"),
		TR.get("April"),
		TR.get("May"),
		TR.get("June"),
		TR.get("July"),
		TR.get("August"),
		TR.get("September"),
		TR.get("October"),
		TR.get("November"),
		TR.get("December")
	}; 

	boolean started = false;
	
    // data line numbers
  private static final int TIME=0, DATE=1, PHOTOCELL=2, BATTERY=3, TEMP=4, MAC=5, IP=6, UPTIME=7, CURRENT_RUNTIME=8,
               LIFETIME_RUNTIME=9, MODEM_TYPE=10, SIGNAL_STRENGTH=11, SIGNAL_QUALITY=12, GPS=13, COMPASS=14;

	public CheckStatusPane(MediaFetcher m)
	{
		mediaFetcher = m;

		// Initialize the formats.
		timeFormat = NumberFormat.getInstance();
		// Pads to at least two digits, so minute 5 prints as "05", and drops any fraction.
		timeFormat.setMinimumIntegerDigits(2);
		timeFormat.setMaximumFractionDigits(0);

		tempFormat = NumberFormat.getInstance();
		// With the minimum and maximum both set to 1, 72 prints as "72.0" and 72.46 as "72.5".
		tempFormat.setMinimumFractionDigits(1);
		tempFormat.setMaximumFractionDigits(1);

		Border border=BorderFactory.createEmptyBorder(2,4,8,4);

		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
		
		JLabel label = new JLabel(TR.get("System Status"));
		label.setBorder(border);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(label);

                // Inserting or reordering a label here shifts every later row, so the matching
                // index constant must move with it.
                table = new InformationTable(new String[]{
			TR.get("Time:"),
			TR.get("Date:"),
			TR.get("Photocell:"),
			TR.get("Battery Voltage:"),
			TR.get("Temperature:"),
			TR.get("MAC Address:"),
			TR.get("IP Address:"),
			TR.get("Up-Time:"),
			TR.get("Current Run-Time:"),
			TR.get("Lifetime Run-Time:"),
			TR.get("Serial Modem Type:"),
			TR.get("Signal Strength:"),
			TR.get("Signal Quality:"),
			TR.get("GPS Position:"),
			TR.get("Compass Reading:")
		},ControlConsole.classicInterface);

		panel.add(table);		

		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
		bp.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The vertical glue takes up the spare height, which keeps the button row at the bottom of
		// the pane.
		panel.add(Box.createVerticalGlue());
		panel.add(bp);
		
		bp.add(Box.createHorizontalGlue());
		// The chained assignment keeps the button in a field so that actionPerformed can recognise
		// it by reference.
		JButton button = refreshButton = new JButton(TR.get("Refresh"));
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(20));
		
		button = okButton = new JButton(TR.get("Finished"));
		bp.add(button);
		button.addActionListener(this);
		bp.add(Box.createHorizontalStrut(16));
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Event handling
	//
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent ev)
	{
		Object source=ev.getSource();

		// The two checks are independent and compare the event source by reference against the
		// button fields.
		if (source == refreshButton)
		{
			refresh();
		}

		if (source == okButton)
		{
			ControlConsole.goBack();
		}
	}

	/**
	 * Reads every value fresh on each call and overwrites each row, with nothing cached between
	 * calls. The GPS and compass steps each catch their own exceptions, so a bad GPS reading still
	 * lets the compass row update.
	 */
	private void refresh()
	{
		// get the system time
		Calendar c = Calendar.getInstance();
		// Shows 24-hour time followed by unpadded 12-hour time. HOUR is 0 at noon and midnight, so
		// it is printed as 12: 00:30 gives "00:30 (12:30 AM)" and 14:05 gives "14:05 (2:05 PM)".
		table.setText(TIME , timeFormat.format(c.get(Calendar.HOUR_OF_DAY)) + ":" + timeFormat.format(c.get(Calendar.MINUTE)) + " (" + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR)) + ":" + timeFormat.format(c.get(Calendar.MINUTE)) + " " + (c.get(Calendar.AM_PM) == 0 ? TR.get("AM") : TR.get("PM")) +")");
		// The day is not padded, so day 7 with month index 2 gives "7 March" followed by the year.
		table.setText(DATE , c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)] + " " +c.get(Calendar.YEAR));
		// Shows the current ambient light level followed by the configured photocell limits in
		// parentheses.
		table.setText(PHOTOCELL , Integer.toString(PhotoCells.ambientLightLevel) + " (" + InformationDaemon.getConfiguration("Current Photocell Limits") + ")");


		String batteryVoltage = Double.toString(BatterySource.currentVoltage);
		// Cuts the Double text to five characters rather than rounding it, so 12.3456 shows as
		// "12.34" and 9.87654 as "9.876". Shorter text such as "12.5" is shown unchanged.
		if ( batteryVoltage.length() > 5 ){ 
   		  table.setText(BATTERY , batteryVoltage.substring(0, 5));
		}else{
		  table.setText(BATTERY , batteryVoltage);
		}

		// The same offset is applied to both scales: it is added as is to Fahrenheit and scaled by
		// 5/9 for Celsius. An offset of 9 therefore adds 9.0F and 5.0C.
		table.setText(TEMP , tempFormat.format(TemperatureSource.currentTempF+TemperatureSource.temperatureOffset) +  "F / "  + tempFormat.format(TemperatureSource.currentTempC+ 5.0*TemperatureSource.temperatureOffset/9.0) + "C");
		String mac = InformationDaemon.getMACAddress();
		// A null MAC or IP address shows as an empty row, while a null uptime below shows the
		// literal text "NULL".
		table.setText(MAC , (mac != null) ? mac : "");
		String ip = InformationDaemon.getIPAddress();
		table.setText(IP ,(ip != null) ? ip : "");
		String uptime = InformationDaemon.getSystemUptime();
		table.setText(UPTIME , (uptime != null) ? uptime : "NULL");
		table.setText(CURRENT_RUNTIME , InformationDaemon.getConfiguration("Current Runtime") +" "+ TR.get("hours"));
		table.setText(LIFETIME_RUNTIME , InformationDaemon.getConfiguration("Lifetime Runtime") +" "+ TR.get("hours"));
		table.setText(MODEM_TYPE , InformationDaemon.getConfiguration("Modem Information"));
		table.setText(SIGNAL_STRENGTH , InformationDaemon.getConfiguration("Modem Signal Strength"));
		table.setText(SIGNAL_QUALITY , InformationDaemon.getConfiguration("Modem Signal Quality"));
		
		// This text is kept if getConfiguration itself throws, so the log line in the catch still
		// has something to print.
		String reading = "[exception while fetching reading]";
		
		try
		{
			reading = InformationDaemon.getConfiguration("GPS Data");
			if ((reading == null) || "".equals(reading))
			{
				table.setText(GPS , TR.get("N/A"));
			}
			else if ("No Fix".equals(reading))
			{
				table.setText(GPS , TR.get("No Fix"));
			}		
			else
			{
				// Expects "latitude, longitude" separated by a comma and a space. If the second
				// part is missing, an ArrayIndexOutOfBoundsException is thrown and the catch turns
				// it into "No Fix".
				String[] data = reading.split(", ");
				String latitude = formatGpsReading(data[0], true);
				String longitude = formatGpsReading(data[1], false);
				
				table.setText(GPS , latitude + " " + longitude);
			}
		}
		catch (Exception ex)
		{
			// Any failure in fetching or formatting the GPS reading shows "No Fix", the same text
			// as a real no-fix reading.
			table.setText(GPS , TR.get("No Fix"));

			System.out.println("Error processing gps line \"" + reading + "\"");
		}
		
		reading = "[exception while fetching reading]";
		try
		{
			reading = InformationDaemon.getConfiguration("Compass Reading");
			if ((reading == null) || "".equals(reading))
			{
				table.setText(COMPASS , TR.get("N/A"));
			}
			else
			{
				// A non-empty compass reading is shown exactly as the daemon returns it.
				table.setText(COMPASS , reading);
			}
		}
		catch (Exception ex)
		{
			// A failed compass read shows "No Heading" rather than the "N/A" used for an empty
			// reading.
			table.setText(COMPASS , TR.get("No Heading"));

			System.out.println("Error processing compass line \"" + reading + "\"");
		}				
	}			

	// Replaces the sign with a hemisphere letter and puts the decimal point before the last six digits.
	private String formatGpsReading(String r, boolean lat)
	{
		// Only the first character decides the hemisphere. An empty string throws here, and
		// refresh catches the exception.
		String first = r.substring(0, 1);
		if (lat)
		{
			if (first.equals("-"))
				r = r.replace("-", "S");
			else
			if (first.equals("+"))
				r = r.replace("+", "N");
			else
				r = "N" + r;
		}
		else
		{
			if (first.equals("-"))
				r = r.replace("-", "W");
			else
			if (first.equals("+"))
				r = r.replace("+", "E");
			else
				r = "E" + r;
		}
		
		// Assumes the last six digits are decimals: "+45123456" becomes "N45123456" and then
		// "N45.123456". If the string is shorter than six characters, dp is negative and substring
		// throws.
		int dp = r.length() - 6;
		return r.substring(0, dp) + "." + r.substring(dp);
	}	

	/**
	 * Places the pane on screen, raises the modem signal rate setting, then refreshes. An
	 * IOException from the setting is ignored so that the status is still shown.
	 */
	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
		try 
		{
			InformationDaemon.setConfiguration("Modem Signal Rate", "1");
		} 
		catch (IOException e) 
		{ 
		}		
		refresh();		
	}
	
	public synchronized void hidePane() 	
	{				
		try 
		{
			// Writes the value used while the pane is hidden. A failure is ignored, which leaves
			// the last value written in place.
			InformationDaemon.setConfiguration("Modem Signal Rate", "86400");		
		} 
		catch (IOException e) 
		{ 
		}
	}
	
	public JComponent getJComponent() { return this; }
	public boolean switchTextLanguage() { return false; }
    
	public void dispose() { }
}
// end of class CheckStatusPane
