/*
 * Shows a non-modal Swing dialog of energy-monitoring data, as charts and three summary scales
 * spread over tabs. The data is five series of 15-minute samples with the oldest first, each
 * handed in by its own set method. Each set method stores its array and calls the matching graph
 * method, which charts only the newest graphPeriod samples. setPeriod redraws all five series, so
 * it needs every array set first. The export button writes the stored arrays to CSV and reports
 * through the pane given to show, so show must be called before export is used.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.JChart;
import com.seltanex.gui.TR;
import com.seltanex.gui.VerticalScale;
import com.seltanex.info.Log;
import com.seltanex.util.ExtensionFilter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class HistoricalPowerGraphDialog implements ActionListener, WindowListener {

	String username;

	String password;

	boolean canceled;

	JDialog dialog;

	JTextField usernameInput;

	JPasswordField passwordInput;

	JPasswordField repeatInput;

	JButton okButton;

	JButton cancelButton;

	JButton exportButton;

	CmsUnitManagementPane cmsPane;

	JChart batteryVoltageChart, batteryWattageChart, solarVoltageChart, solarWattageChart, allWattageChart, netWattageChart, allVoltageChart, rollingAverageWattageChart;

	JTabbedPane tabs;

	VerticalScale batteryScale,netEnergyScale,solarVoltageScale;

	int graphPeriod = 4*24*14; // The number of 15 minute increments to view.

	/**
	 * Each array holds one reading per 15-minute interval, oldest first: the graph methods chart
	 * the tail of the array, and the export counts back from dataAquisitionTime.
	 */
	double[] batteryVolts;

	double[] batteryWatts;
	
	double[] solarVolts;
	
	double[] solarWatts;

	double[] netWatts;
	
	/**
	 * 24-hour rolling means, built by setBatteryWatts and setSolarWatts and used only by the
	 * Energy Averages chart.
	 */
	double[] averageBatteryWatts;
	double[] averageSolarWatts;

	/**
	 * Set each time battery voltages arrive; the CSV export uses it as the time just after the
	 * last sample.
	 */
	long dataAquisitionTime;

	String helpText = TR.get("");

	public HistoricalPowerGraphDialog(JFrame parent) {
		createGui(parent);
	}

	private void createGui(JFrame parent) {
		dialog = new JDialog(parent, TR.get("Energy Management System Status"), false);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

		// this is a box that will horizontally contain the period selector
		Container panel = Box.createHorizontalBox();
		contentPane.add(panel);
		
		// extra space at the start of the box pushes the selector to the right.
		panel.add(Box.createHorizontalGlue());

		// combo box for picking the graph period
		final JComboBox period_dropdown = new JComboBox<>(new String[] {"1 day", "3 days", "7 days", "14 days", "21 days", "28 days"});
		panel.add(period_dropdown);
		// Index 3 is "14 days", which matches the default graphPeriod of 4*24*14 samples. The
		// listener is added after this call, so no setPeriod runs here while the data arrays are
		// still null.
		period_dropdown.setSelectedIndex(3);
		final int[] period_index = {1, 3, 7, 14, 21, 28};

		period_dropdown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The index maps to days, and days times 24 gives hours; picking "7 days" calls
				// setPeriod(168), which sets graphPeriod to 672 samples.
				setPeriod(24 * period_index[period_dropdown.getSelectedIndex()]);
			}
		});


		tabs = new JTabbedPane();
		tabs.setPreferredSize(new Dimension(1200,450));
		
		contentPane.add(tabs);

		panel = Box.createHorizontalBox();
		tabs.addTab(TR.get("Dashboard"),panel);
		batteryScale = new VerticalScale(TR.get("Battery Voltage"), 10.7, 13.2);
		panel.add(batteryScale);
		solarVoltageScale = new VerticalScale(TR.get("Daytime Solar Voltage"), 0, 16.0);
		panel.add(solarVoltageScale);
		netEnergyScale = new VerticalScale(TR.get("Net Energy Generation"),-20,20);
		panel.add(netEnergyScale);
		
		panel = Box.createVerticalBox();
		JChart chart = batteryVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), null, new String[] { TR.get("Battery Voltage") }, new Color[] { new Color(0, 0, 255) });
		panel.add(chart);
		tabs.addTab("Battery Voltage", panel);

		panel = Box.createVerticalBox();
		chart = solarVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), null, new String[] { TR.get("Solar Voltage") }, new Color[] { new Color(192,192,0) });
		panel.add(chart);
		tabs.addTab("Solar Voltage", panel);

		panel = Box.createVerticalBox();
		chart = allVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), null, new String[] { TR.get("Battery"), TR.get("Solar Panels") }, new Color[] { new Color(0, 0, 255), new Color(192,192,0) });
		panel.add(chart);
		tabs.addTab("Combined Voltage", panel);

		panel = Box.createVerticalBox();
		chart = solarWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Solar Panels") }, new Color[] { new Color(0, 192, 0) });
		panel.add(chart);
		tabs.addTab("Energy Generation", panel);

		panel = Box.createVerticalBox();
		chart = batteryWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Battery") }, new Color[] { new Color(255, 0, 0) });
		panel.add(chart);
		tabs.addTab(TR.get("Energy Usage"), panel);

		panel = Box.createVerticalBox();
		chart = allWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Usage"), TR.get("Generation") }, new Color[] { new Color(255, 0, 0), new Color(0, 192, 0) });
		panel.add(chart);
		tabs.addTab(TR.get("Combined Energy"), panel);

		panel = Box.createVerticalBox();
		chart = rollingAverageWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, 
				new String[] { TR.get("24-hour Average Generation"), TR.get("24-hour Average Usage") }, 
				new Color[] { new Color(0, 192, 0), new Color(255, 0, 0) });
		panel.add(chart);
		tabs.addTab(TR.get("Energy Averages"), panel);

		panel = Box.createVerticalBox();
		chart = netWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Net Energy Generation") }, new Color[] { new Color(0, 0, 255) });
		panel.add(chart);
		tabs.addTab(TR.get("Net Energy Generation"), panel);

		// chart still refers to the net-energy chart, the last one created, so only that chart is
		// centred on zero with its two-colour fill.
		chart.setCenterYAtZero(true);
		chart.setCenterYAtZeroColors(new Color(0, 192, 0, 128), new Color(255, 0, 0, 128));


		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);

		AbstractButton button = exportButton = new JButton(TR.get("Export Data..."));
		button.addActionListener(this);
		p.add(button);

		p.add(Box.createHorizontalGlue());

		button = okButton = new JButton(TR.get("Done"));
		button.addActionListener(this);
		p.add(button);

		dialog.pack();
	}


	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if (source == exportButton) {

			Calendar c = Calendar.getInstance();
			
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[] { "csv" }));

			// The last export directory is kept in the preferences and reused; "." is the fallback
			// before any export has been made.
			chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("EMS Data Export Directory", ".")));
			// Proposes a file name built from the unit name and today's date; Calendar.MONTH is
			// zero-based, hence the +1.
			chooser.setSelectedFile(new File(String.format("%s Energy Data %4d-%2d-%2d.csv", cmsPane.unitName,c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1,c.get(Calendar.DAY_OF_MONTH))));
			int ret = chooser.showSaveDialog(dialog);

			if (ret == JFileChooser.APPROVE_OPTION) {
				// The directory is saved only when the user approves, so a cancelled dialog leaves
				// the previous choice in place.
				CommandCenter.preferences.put("EMS Data Export Directory", chooser.getCurrentDirectory().getAbsolutePath());

				exportToCsv(chooser.getSelectedFile());
			}
			return;
		}

		if (source == okButton) {
			// Sets canceled back to false and disposes the dialog, which fires the empty window
			// callbacks below.
			canceled = false;
			dialog.dispose();
			return;
		}

		if (source == cancelButton) {
			canceled = true;
			dialog.dispose();
			return;
		}
	}

	private void exportToCsv(File file) {
		boolean	header = true;
		PrintStream out = null;
		FileOutputStream	fout=null;
		boolean success = false;
		try {

			// false truncates any existing file rather than appending to it.
			fout = new FileOutputStream(file,false);
			out = new PrintStream(new BufferedOutputStream(fout, 65536), false, "UTF-8");

			if (header) {
				out.println("Date,Time,Battery Voltage (V),Current Used (A),Every Consumed (W),Solar Voltage (V),Solar Current (A),Energy Generated (W)");
			}

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(dataAquisitionTime);
			// The first row's time is dataAquisitionTime minus 15 minutes per sample; with 96
			// samples the rows begin 24 hours before acquisition.
			c.add(Calendar.MINUTE, -15*batteryVolts.length);
			
			for( int i = 0; i<batteryVolts.length; i++ ) {
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH)+1;
				int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				// Floors the minute to a quarter hour, so 10:37 is written as 10:30.
				int minute = c.get(Calendar.MINUTE)/15;
				
				out.format("%d-%02d-%02d,%02d:%02d,",year,month,day,hour,minute*15);
				
				c.add(Calendar.MINUTE, 15);
				
				// A battery voltage of zero or below is written as an empty field.
				if ( batteryVolts[i] > 0 )
					out.format("%.2f,",	batteryVolts[i]	);
				else
					out.format(",");
				
				// Current is derived as watts divided by volts and is written only when both
				// readings are valid; for example, 24 W at 12 V gives 2.00.
				if ( batteryVolts[i] > 0 && batteryWatts[i] >= 0 )
					out.format("%.2f,",	(batteryVolts[i]==0 ? 0 : batteryWatts[i]/batteryVolts[i]));
				else
					out.format(",");
				
				if ( batteryWatts[i] >= 0 )
					out.format("%.2f,",batteryWatts[i]);
				else
					out.format(",");
				
				if ( solarVolts[i] >= 0 )
					out.format("%.2f,",	solarVolts[i]);
				else
					out.format(",");
					
				// Solar current is 0 when the solar voltage is exactly 0, so no division by zero
				// happens at night.
				if ( solarVolts[i] >= 0 && solarWatts[i] >= 0 )
					out.format("%.2f,",	(solarVolts[i]==0?0:solarWatts[i]/solarVolts[i]));
				else
					out.format(",");
					
				if ( solarWatts[i] >= 0 )
					out.format("%.2f\r\n",	solarWatts[i]);
				else
					out.format("\r\n");
			}

			// PrintStream never throws on write failures, so checkError is the only way such a
			// failure reaches the catch block.
			if ( out.checkError() )
				throw new IOException("Error writing " + file);
			// Forces the written bytes to the storage device before the export counts as a
			// success.
			fout.getFD().sync();

			success = true;

		} 
		
		catch (Exception ex) {
			Log.warn("EMS", ex);
			cmsPane.alert(TR.get("Unable to export EMS data:") + " " + ex);
		}
		
		finally {
			
			// The cleanup flushes and syncs even after a failure, then closes the stream. The
			// success message appears only when the try block ran to the end.
			if( out != null)
				out.flush();
			
			if( fout != null ) {
				try {
					fout.getFD().sync();
				}
				catch (Exception e) {	
				}
			}
			
			if( out != null ) {
				try {
					out.close();
				} 
				catch (Exception e) {
				}
			}
			
			if( success ) {
				cmsPane.info(TR.get("Exported the energy data."));
			}
		}	
	}

	public void setPeriod(int hours) {
		graphPeriod = 4*hours;

		graphBatteryVolts();
		graphBatteryWatts();
		graphSolarVolts();
		graphSolarWatts();
		graphNetWatts();
	}


	/**
	 * Returns the window of record starting at offset, at most length long. When the whole array
	 * already fits in the window, the same array is returned with no copy. For example, 2000
	 * samples with a window of 1344 give offset 656, so elements 656 to 1999 are copied. 1000
	 * samples give offset -344, so the array itself is returned.
	 */
	private double[] subset(double[] record, int offset, int length) {
		if ( offset <= 0 && record.length <= length ) {
			return record;
		}
		if ( offset > record.length ) {
			throw new IllegalArgumentException("offset of " + offset + " is greater than array length " + record.length);
		}
		
		// A negative offset is only possible here when the array is longer than length; clamping
		// it to 0 keeps the first length elements.
		offset = Math.max(0,offset);
		length = Math.min(record.length-offset,length);
		
		double result[] = new double[length];
		int stop = offset+length;
		int j = 0;
		for ( int i=offset; i<stop; i++ ) {
			result[j++] = record[i];
		}
		return result;
	}


	/**
	 * The chart is redrawn before the timestamp is taken, so the timestamp reflects when the data
	 * arrived.
	 */
	public void setBatteryVolts(double[] record) {
		batteryVolts = record;
		graphBatteryVolts();
		dataAquisitionTime = System.currentTimeMillis();
	}

	public void graphBatteryVolts() {
		double[] record = subset(batteryVolts,batteryVolts.length-graphPeriod,graphPeriod);
		
		batteryVoltageChart.setDataSet(0, record);
		// Labels come from the current clock, not from dataAquisitionTime, so the newest point is
		// labelled with the present quarter hour.
		String[] labels = generateLabels(record.length);
		batteryVoltageChart.setXValues(labels);
		batteryVoltageChart.repaint();

		allVoltageChart.setXValues(labels);
		allVoltageChart.setDataSet(0, record);
		allVoltageChart.repaint();
		
		// compute the average battery voltage
		{
			double sum = 0;
			int count = 0;
			
			// Every sample adds to the sum, but only positive ones are counted. Zero readings from
			// an unpowered period therefore don't pull the average down.
			for ( double r : record ) {
				sum += r;
				if ( r > 0 ) {
					count++;
				}
			}
			
			// Prevent a /0 error if the voltage was off for the whole period.
			if ( count == 0 ) {
				// With no positive samples the divisor becomes 1, so the average equals the sum.
				count = 1;
			}
			
			double avg = sum / count;
			
			batteryScale.setValue(avg);
			
			// update the range of the net energy scale according to the battery voltage.
			if ( avg >= 13 ) {
				netEnergyScale.setRange(-15, 12);
			} else if ( avg >= 12.8 ) {
				netEnergyScale.setRange(-32,24);
			} else if ( avg >= 12.5 ) {
				netEnergyScale.setRange(-64,64);
			} else {
				netEnergyScale.setRange(-120, 120);
			}
		}
		
	}

	public void setBatteryWatts(double[] record) {
		batteryWatts = record;
		
		// Each average covers sample i and up to 96 earlier samples, at most 97 in all. For
		// example, at i=10 the average is over 11 samples (0..10), and at i=200 it is over 97
		// samples (104..200).
		double[] averages = new double[record.length];
		for ( int i=0; i<averages.length; i++ ) {
			double s = 0;
			int start_index = Math.max(0, i - 96);
			
			for ( int j=start_index; j<=i; j++ ) {
				s += record[j];
			}
			
			averages[i] = s / ((i-start_index)+1);
		}
		
		averageBatteryWatts = averages;
		
		// The averages must be stored before this call, since graphBatteryWatts takes its slice of
		// averageBatteryWatts.
		graphBatteryWatts();
	}

	public void graphBatteryWatts() {
		double[] record = subset(batteryWatts,batteryWatts.length-graphPeriod,graphPeriod);
		batteryWattageChart.setDataSet(0, record);
		String[] labels = generateLabels(record.length);
		batteryWattageChart.setXValues(labels);
		batteryWattageChart.repaint();
		
		allWattageChart.setXValues(labels);
		allWattageChart.setDataSet(0, record);
		allWattageChart.repaint();
		
		rollingAverageWattageChart.setXValues(labels);
		// Battery averages go into series 1 of the averages chart; solar averages fill series 0 in
		// graphSolarWatts.
		rollingAverageWattageChart.setDataSet(1, subset(averageBatteryWatts,averageBatteryWatts.length-graphPeriod,graphPeriod));
		rollingAverageWattageChart.repaint();
	}
	
	public void setSolarVolts(double[] record) {
		solarVolts = record;
		
		graphSolarVolts();
	}
	
	public void graphSolarVolts() {
		double[] record = subset(solarVolts,solarVolts.length-graphPeriod,graphPeriod);
		solarVoltageChart.setDataSet(0, record);
		String[] labels = generateLabels(record.length);
		solarVoltageChart.setXValues(labels);
		solarVoltageChart.repaint();
		
		allVoltageChart.setXValues(labels);
		// Solar voltage fills series 1 of the combined voltage chart; battery voltage fills series
		// 0.
		allVoltageChart.setDataSet(1, record);
		allVoltageChart.repaint();
		
		int count = 0;
		double sum = 0;
		for ( double r : record ) {
			// Only samples above 2 V count toward the daytime average.
			if ( r > 2 ) {
				sum += r;
				// The average of the voltage during daytime is weighted by the number of points recorded during the day.
				// This means that a small voltage spike at night will not affect our perception of the average.
				// (Too bad the same can't be said for the battery voltage.)
				count++;
			}
		}
		
		// Math.max keeps the divisor at least 1, so a period with no daytime samples shows 0.
		solarVoltageScale.setValue(sum/Math.max(1, count));
	}

	public void setSolarWatts(double[] record) {
		solarWatts = record;
		
		double[] averages = new double[record.length];
		for ( int i=0; i<averages.length; i++ ) {
			double s = 0;
			int start_index = Math.max(0, i - 96);
			
			for ( int j=start_index; j<=i; j++ ) {
				s += record[j];
			}
			
			// This is the same 97-sample rolling mean that setBatteryWatts computes, applied to
			// the solar watts.
			averages[i] = s / ((i-start_index)+1);
		}
		
		averageSolarWatts = averages;
		
		graphSolarWatts();
	}
	
	public void graphSolarWatts() {
		double[] record = subset(solarWatts,solarWatts.length-graphPeriod,graphPeriod);
		solarWattageChart.setDataSet(0, record);
		String[] labels = generateLabels(record.length);
		solarWattageChart.setXValues(labels);
		solarWattageChart.repaint();
		
		allWattageChart.setXValues(labels);
		allWattageChart.setDataSet(1, record);
		allWattageChart.repaint();
		
		rollingAverageWattageChart.setXValues(labels);
		rollingAverageWattageChart.setDataSet(0, subset(averageSolarWatts,averageSolarWatts.length-graphPeriod,graphPeriod));
		rollingAverageWattageChart.repaint();
	}
	

	public void setNetWatts(double[] record) {
		netWatts = record;
		graphNetWatts();
	}

	public void graphNetWatts() {
		double[] record = subset(netWatts,netWatts.length-graphPeriod,graphPeriod);
		netWattageChart.setDataSet(0, record);
		netWattageChart.setXValues(generateLabels(record.length));
		netWattageChart.repaint();

		double sum=0;
		for ( double r : record ) {
			sum += r;
		}
		// The scale shows four times the mean of the window; a mean of 5 W over the period shows
		// 20.
		netEnergyScale.setValue(4*sum/record.length);
	}

	private String[] generateLabels(int length) {
		String[] labels = new String[length];
		Calendar c = Calendar.getInstance();

		// Fills the labels from the last to the first while stepping the clock back 15 minutes. At
		// 14:37 the last label reads 14:30 and the one before it 14:15.
		for ( int i=length-1; i >= 0; i-- ) {
			int month = c.get(Calendar.MONTH)+1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE)/15;

			labels[i] = String.format("%d/%02d %02d:%02d", month, day, hour, minute*15);
			c.add(Calendar.MINUTE, -15);
		}

		return labels;
	}

	/**
	 * Stores the pane used for export messages and the proposed file name. The dialog was created
	 * non-modal, so show does not wait for it to close.
	 */
	public Object show(CmsUnitManagementPane pane) {
		cmsPane = pane;

		Object object = null;

		dialog.show();

		if (canceled) {
			return null;
		}

		return object;
	}

	/**
	 * The dialog registers itself as a window listener, but every callback is empty.
	 */
	@Override
	public void windowClosed(WindowEvent ev) {
	}

	@Override
	public void windowActivated(WindowEvent ev) {
	}

	@Override
	public void windowClosing(WindowEvent ev) {
	}

	@Override
	public void windowDeactivated(WindowEvent ev) {
	}

	@Override
	public void windowDeiconified(WindowEvent ev) {
	}

	@Override
	public void windowIconified(WindowEvent ev) {
	}

	@Override
	public void windowOpened(WindowEvent ev) {
	}
}
