/*
 * Builds a non-modal dialog that charts one power unit's sensor log in 15-minute slots and can
 * export it as CSV. A unit is loaded in one of two ways: show(units) goes through selectUnit,
 * which asks the unit for logs and receives them in handleLogs, while show(unit, data) passes data
 * straight to handleLogs. handleLogs bins the data points into one array per quantity, one cell
 * per slot. The setX methods store each array, and the wattage ones also compute a 24-hour rolling
 * average. The graphX methods then slice off the newest graphPeriod slots and feed them to the
 * charts. The graph methods share photocellReadings and the stored arrays, so setPeriod expects a
 * load to have completed first.
 */
package com.seltanex.commandcenter;

import com.seltanex.controlconsole.SensorLogDataPoint;
import com.seltanex.gui.JChart;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.ExtensionFilter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

public class SensorLogDialog implements ActionListener, WindowListener {
	private static final String LOG_ID = "SensorLogDialog";

	JDialog dialog;
	private JTabbedPane tabs;
	JButton okButton;
	JButton cancelButton;
	JButton exportButton;

	JChart batteryVoltageChart;
    JChart batteryWattageChart;
    JChart solarVoltageChart;
    JChart solarWattageChart;
    JChart allWattageChart;
    JChart netWattageChart;
    JChart allVoltageChart;
    JChart rollingAverageWattageChart;

    // The number of 15 minute sample periods to show the data for.
    int graphPeriod = 24 * 7 * 4;  // in 15 minute samples

	/**
	 * Per-slot series from handleLogs, oldest slot first, with index length-1 as the slot of the
	 * newest data point; slots with no data stay 0.
	 */
	double[] batteryVolts;
	double[] batteryWatts;
	double[] solarVolts;
	double[] solarWatts;
	double[] netWatts;
	/**
	 * Trailing averages over up to 97 slots, built in setBatteryWatts and setSolarWatts.
	 */
	double[] averageBatteryWatts;
	double[] averageSolarWatts;
	private double[] photocellReadings;

	/**
	 * Epoch milliseconds of the newest slot; exportToCsv counts backwards from it to time-stamp
	 * each row.
	 */
	long dataAquisitionTime;

	private final DefaultComboBoxModel<PowerUnit> unitChooserModel = new DefaultComboBoxModel<>();
	private JComboBox<PowerUnit> unitChooser;

    PowerUnit unit;

    /**
     * Lets handleLogs call setVisible(true) only when it is false; the window listeners clear it
     * again.
     */
    private boolean visible = false;

	public SensorLogDialog()
	{
		createGui();
	}

	public void createGui()
	{
		dialog = new JDialog((Frame)null, TR.get("Unit Sensor Logs"), false);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

		Container panel = Box.createHorizontalBox();
		contentPane.add(panel);

		unitChooser = new JComboBox<>(unitChooserModel);

		panel.add(unitChooser);

		// Choosing a unit starts a new log request for it, and the charts are rebuilt when the
		// data arrives.
		unitChooser.addActionListener(ev -> selectUnit((PowerUnit) unitChooser.getSelectedItem()));

		Dimension d = unitChooser.getPreferredSize();
		// A wide maximum with the preferred height lets the horizontal box stretch the combo box
		// across the row without growing it vertically.
		d.width = 2000;
		unitChooser.setMaximumSize(d);

        panel.add(Box.createHorizontalGlue());		

        JComboBox<String> period_dropdown = new JComboBox<>(new String[] {
                "1 day",
                "3 days",
                "7 days",
                "14 days",
                "21 days",
                "28 days"
            });
        panel.add(period_dropdown);
        // Index 2 is "7 days", which matches the initial graphPeriod of 24*7*4 = 672 slots.
        period_dropdown.setSelectedIndex(2);

        // Day counts by dropdown index; this must stay in the same order as the labels above.
        final int[] period_index = new int[] {
            1, 3, 7, 14, 21, 28  // set this to match the dropdown 
        };
        period_dropdown.addActionListener(ev -> {
               // Days are turned into hours here and into slots in setPeriod, so "3 days" gives 72
               // hours and then 288 slots.
               this.setPeriod(24 * period_index[ period_dropdown.getSelectedIndex() ]);
        });
		
        d = period_dropdown.getPreferredSize();
		d.width = 2000;
        period_dropdown.setMaximumSize(d);
		
		tabs = new JTabbedPane();
		tabs.setPreferredSize(new Dimension(1200,450));

		contentPane.add(tabs);

		panel = Box.createVerticalBox();
		JChart chart = batteryVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), null, new String[] { TR.get("Battery Voltage") }, new Color[] {new Color(0, 0,255)} );
		panel.add(chart);
		tabs.addTab("Battery Voltage", panel);

		panel = Box.createVerticalBox();
        // Besides its main series, this chart gets a secondary "Photocell" series, which
        // graphSolarVolts fills through setSecondaryDataSet.
        chart = solarVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), TR.get("Photocell"), new String[] { TR.get("Solar Voltage") },
				new Color[] {new Color(192, 192, 0)}, new String[] {TR.get("Photocell")}, new Color[] {new Color(255, 255, 48)});
		panel.add(chart);
		tabs.addTab("Solar Voltage", panel);

		panel = Box.createVerticalBox();
		chart = allVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), TR.get("Photocell"), new String[] { TR.get("Battery"), TR.get("Solar Panels") },
				new Color[] {new Color(0, 0,255), new Color(192, 192, 0)}, new String[] {TR.get("Photocell")},
				new Color[] {new Color(255, 255, 80)});
		panel.add(chart);
		tabs.addTab("Combined Voltage", panel);

		panel = Box.createVerticalBox();
        chart = solarWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Solar Panels") }, new Color[] {new Color(0,192,0)} );
		panel.add(chart);
		tabs.addTab("Energy Generation", panel);

		panel = Box.createVerticalBox();
        chart = batteryWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Battery") }, new Color[] {new Color(255,0,0)} );
		panel.add(chart);
		tabs.addTab(TR.get("Energy Usage"), panel);

		panel = Box.createVerticalBox();
        chart = allWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Usage"), TR.get("Generation") }, new Color[] {new Color(255,0,0), new Color(0,192,0)} );
		panel.add(chart);
		tabs.addTab(TR.get("Combined Energy"), panel);

		panel = Box.createVerticalBox();
		// Dataset 0 is generation, filled by graphSolarWatts, and dataset 1 is usage, filled by
		// graphBatteryWatts.
		chart = rollingAverageWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("24-hour Average Generation"), TR.get("24-hour Average Usage") }, new Color[] {new Color(0,192,0), new Color(255,0,0)} );
		panel.add(chart);
		tabs.addTab(TR.get("Energy Averages"), panel);
		
		panel = Box.createVerticalBox();
		chart = netWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null, new String[] { TR.get("Net Energy Generation") }, new Color[] {new Color(0, 0,255)} );
		panel.add(chart);
		tabs.addTab(TR.get("Net Energy Generation"), panel);
		// Net generation can be negative, so the Y axis is centred on zero and given
		// half-transparent (alpha 128) green and red colours.
		chart.setCenterYAtZero(true);
		chart.setCenterYAtZeroColors(new Color(0,192,0,128), new Color(255,0,0,128));

		{
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
			contentPane.add(p);

			JButton button;

			button = exportButton = new JButton(TR.get("Export Data..."));
			button.addActionListener(this);
			p.add(button);

			p.add(Box.createHorizontalGlue());

			button = okButton = new JButton(TR.get("Done"));
			button.addActionListener(this);
			p.add(button);
		}

		// The dialog size is picked by screen width; a 1366-pixel-wide screen fails the first test
		// and passes the second, giving 1300x680.
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		if(scr.width > 1366)
			dialog.setSize(1800, 720);
		else if(scr.width > 1300)
			dialog.setSize(1300, 680);
		else if(scr.width > 1020)
			dialog.setSize(1020, 680);
		else
			dialog.setSize(790, 480);
	}

	/**
	 * Export opens a save dialog and writes a CSV; Done closes the dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if(source == exportButton)
		{
			Calendar c = Calendar.getInstance();
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[] { "csv" }));
			// Starts in the directory remembered from the last approved export, or "." if none is
			// stored.
			chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("EMS Data Export Directory", ".")));
			// The suggested file name uses the current unit and today's date; %2d pads with
			// spaces, so month 3 appears as " 3".
			chooser.setSelectedFile(new File(
					String.format("%s Energy Data %4d-%2d-%2d.csv",
									unit.getUnitName(),
									c.get(Calendar.YEAR),
									c.get(Calendar.MONTH) + 1,
									c.get(Calendar.DAY_OF_MONTH))));
			int ret = chooser.showSaveDialog(dialog);
			if(ret == JFileChooser.APPROVE_OPTION)
			{
				// The chosen directory is saved before writing, so it is remembered even if the
				// export then fails.
				CommandCenter.preferences.put("EMS Data Export Directory", chooser.getCurrentDirectory().getAbsolutePath());
				exportToCsv(chooser.getSelectedFile());
			}
			return;
		}

		if(source == okButton)
		{
			dialog.dispose();
			return;
		}

		if(source == cancelButton)
		{
			dialog.dispose();
			return;
		}
	}

	/**
	 * Writes one row per slot of batteryVolts, oldest first, with a cell left empty when its value
	 * fails the sign test. Battery voltage counts as missing at 0 or below; the other values count
	 * as missing only when negative.
	 */
	private void exportToCsv(File file)
	{
		boolean header = true;

		PrintStream out = null;
		FileOutputStream fout = null;
		boolean success = false;

		try
		{
			fout = new FileOutputStream(file, false);
			// 64 KiB buffering with autoflush off; everything is flushed once in the finally
			// block.
			out = new PrintStream(new BufferedOutputStream(fout, 65536), false, "UTF-8");

			if(header)
				out.println("Date,Time,Battery Voltage (V),Current Used (A),Every Consumed (W),Solar Voltage (V),Solar Current (A),Energy Generated (W),Photocell (Z)");

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(dataAquisitionTime);
			// Start one record length less one slot before acquisition time so row i is
			// 15*(N-1-i) minutes earlier.
			c.add(Calendar.MINUTE, -15 * (batteryVolts.length - 1));
			for(int i = 0; i < batteryVolts.length; i++)
			{
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH) + 1;
				int day = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				// Integer division rounds the minute down to a quarter hour, so 07:44 is written
				// as 07:30.
				int minute = c.get(Calendar.MINUTE) / 15;

				out.format("%d-%02d-%02d,%02d:%02d,",
					year,
					month,
					day,
					hour,
					minute * 15);

				// The clock advances only after the time cell is written, so row i is stamped with
				// its own slot.
				c.add(Calendar.MINUTE, 15);

				if(batteryVolts[i] > 0)
					out.format("%.2f,",  batteryVolts[i]);
				else
					out.format(",");

				if(batteryVolts[i] > 0 && batteryWatts[i] >= 0)
					out.format("%.2f,",  batteryVolts[i] != 0 ? (batteryWatts[i] / batteryVolts[i]) : 0.0);
				else
					out.format(",");

				if(batteryWatts[i] >= 0)
					out.format("%.2f,",  batteryWatts[i]);
				else
					out.format(",");

				if(solarVolts[i] >= 0)
					out.format("%.2f,", solarVolts[i]);
				else
					out.format(",");

				if(solarVolts[i] >= 0 && solarWatts[i] >= 0)
					out.format("%.2f,", (solarVolts[i] != 0 ? solarWatts[i] / solarVolts[i] : 0.0));
				else
					out.format(",");

				if(solarWatts[i] >= 0)
					out.format("%.2f,", solarWatts[i]);
				else
					out.format(",");

				// The photocell value is written as a truncated integer; the cell stays empty when
				// it is negative, and the row still ends with CRLF.
				if(photocellReadings[i] >= 0)
					out.format("%d", (int)photocellReadings[i]);

				out.format("\r\n");
			}

			// Set only after every row is formatted, so the success message in finally appears
			// only for a complete write.
			success = true;
		}
		catch(Exception ex)
		{
			Log.warn("EMS", ex);
			// Failures are logged and shown to the user, not rethrown.
			CommandCenter.alert(TR.get("Unable to export EMS data:") + " " + ex);
		}
		finally
		{
			// Flush first so buffered bytes reach the file before the descriptor sync; failures in
			// sync and close are ignored.
			if(out != null)
				out.flush();
			if(fout != null)
				try { fout.getFD().sync(); } catch(Exception ex) {}
			if(out != null)
				try { out.close(); } catch(Exception ex) {}
			if(success)
				CommandCenter.info(TR.get("Exported the energy data."));
		}
	}

	/**
	 * Converts hours to 15-minute slots, so 24 hours gives 96, then redraws all five series from
	 * the stored arrays.
	 */
	public void setPeriod(int hours) {
        graphPeriod = 4 * hours; // 4 == 1 hour / 15 minute
		graphBatteryVolts();
		graphBatteryWatts();
		graphSolarVolts();
		graphSolarWatts();
		graphNetWatts();
	}
    
    /**
     * Returns the last part of record starting at offset. A caller's offset of record.length -
     * graphPeriod goes negative when the record is shorter than the period. With 300 slots and a
     * period of 672, offset is -372 and the record itself comes back, not a copy. With 1000 slots,
     * indices 328 to 999 are copied.
     */
    private double[] subset(double[] record, int offset, int length) {
        if (offset <= 0 && record.length <= length) {
            return record;
        }
        else if (offset > record.length) {
            throw new IllegalArgumentException("offset of " + offset + " is greater than array length " + record.length);
        }

        // A negative offset is clamped to 0 and the length is trimmed to what remains.
        offset = Math.max(0, offset);
        length = Math.min(record.length - offset, length);
            
        double[] result = new double[length];

        int stop = offset + length;

        int j = 0;

        for (int i = offset; i < stop; ++i) {
            result[j++] = record[i];
        }

        return result;
    }

	public void setBatteryVolts(double[] record)
	{
		this.batteryVolts = record;
		graphBatteryVolts();
		// Export counts backwards from this time; handleLogs replaces it with the newest sample's time.
		dataAquisitionTime = System.currentTimeMillis();
	}

	/**
	 * graphBatteryVolts also redraws the combined voltage chart, and it reads photocellReadings,
	 * so that array must already match the current data.
	 */
	public void graphBatteryVolts()
	{
        double[] record = subset(batteryVolts, batteryVolts.length - graphPeriod, graphPeriod);
		batteryVoltageChart.setDataSet(0, record);
		// Labels are built from the current clock, not from dataAquisitionTime, with one label per
		// plotted slot.
		String[] x = generateLabels(record.length);
		batteryVoltageChart.setXValues(x);
		batteryVoltageChart.repaint();

        // The photocell slice uses the same window, so it lines up with the voltage slots only
        // when both arrays are the same length, as they are when handleLogs fills them.
        double[] p_record = subset(photocellReadings, photocellReadings.length - graphPeriod, graphPeriod);

		allVoltageChart.setSecondaryDataSet(0, p_record);
		allVoltageChart.setXValues(x);
		allVoltageChart.setDataSet(0, record);
		allVoltageChart.repaint();
	}

	public void setBatteryWatts(double[] record)
	{
		this.batteryWatts = record;

		// calculate rolling average
		double[] averages = new double[record.length];
		// Each slot averages itself and up to 96 earlier slots, so 97 in all: i=0 averages 1
		// value, i=10 averages 11, and every i from 96 on averages exactly 97.
		for(int i = 0; i < averages.length; i++) {
			double s = 0;
			int start_index = Math.max(0, i - (24 * 4));
			for (int j = start_index; j <= i; j++) {
				s += record[j];
			}
			averages[i] = s / ((i - start_index) + 1);
		}
		this.averageBatteryWatts = averages;
		// The average must be stored before graphing, because graphBatteryWatts reads
		// averageBatteryWatts.
		graphBatteryWatts();
	}

	public void graphBatteryWatts()
	{
        double[] record = subset(batteryWatts, batteryWatts.length - graphPeriod, graphPeriod);
        
		batteryWattageChart.setDataSet(0, record);
		String[] x = generateLabels(record.length);
		batteryWattageChart.setXValues(x);
		batteryWattageChart.repaint();

		allWattageChart.setXValues(x);
		// Battery usage is dataset 0 of the combined chart and dataset 1 of the averages chart.
		allWattageChart.setDataSet(0, record);
		allWattageChart.repaint();

		rollingAverageWattageChart.setXValues(x);
		rollingAverageWattageChart.setDataSet(1, subset(averageBatteryWatts, averageBatteryWatts.length - graphPeriod, graphPeriod));
		rollingAverageWattageChart.repaint();
	}

	public void setSolarVolts(double[] record)
	{
		this.solarVolts = record;
		graphSolarVolts();
	}

	public void graphSolarVolts()
	{
        double[] record = subset(solarVolts, solarVolts.length - graphPeriod, graphPeriod);
		solarVoltageChart.setDataSet(0, record);

        double[] p_record = subset(photocellReadings, photocellReadings.length - graphPeriod, graphPeriod);

		solarVoltageChart.setSecondaryDataSet(0, p_record);
		String[] x = generateLabels(record.length);
		solarVoltageChart.setXValues(x);
		solarVoltageChart.repaint();

		allVoltageChart.setXValues(x);
		// Solar voltage is dataset 1 on the combined chart; battery voltage is dataset 0.
		allVoltageChart.setDataSet(1, record);
		allVoltageChart.setSecondaryDataSet(0, p_record);
		allVoltageChart.repaint();
	}

	public void setSolarWatts(double[] record)
	{
		this.solarWatts = record;

		// calculate rolling average
		double[] averages = new double[record.length];
		for(int i = 0; i < averages.length; i++) {
			double s = 0;
			// This is the same 97-slot trailing average as setBatteryWatts, computed over solar
			// output.
			int start_index = Math.max(0, i - (24 * 4));
			for (int j = start_index; j <= i; j++) {
				s += record[j];
			}
			averages[i] = s / ((i - start_index) + 1);
		}
		this.averageSolarWatts = averages;

		graphSolarWatts();
	}

	public void graphSolarWatts()
	{
        double[] record = subset(solarWatts, solarWatts.length - graphPeriod, graphPeriod);
		solarWattageChart.setDataSet(0, record);
		String[] x = generateLabels(record.length);
		solarWattageChart.setXValues(x);
		solarWattageChart.repaint();

		allWattageChart.setXValues(x);
		// Generation is dataset 1 of the combined chart and dataset 0 of the averages chart.
		allWattageChart.setDataSet(1, record);
		allWattageChart.repaint();

		rollingAverageWattageChart.setXValues(x);
		rollingAverageWattageChart.setDataSet(0, subset(averageSolarWatts, averageSolarWatts.length - graphPeriod, graphPeriod));
		rollingAverageWattageChart.repaint();
	}

	public void setNetWatts(double[] record)
	{
		this.netWatts = record;
		graphNetWatts();
	}

	public void graphNetWatts()
	{
        double[] record = subset(netWatts, netWatts.length - graphPeriod, graphPeriod);
		netWattageChart.setDataSet(0, record);
		String[] x = generateLabels(record.length);
		netWattageChart.setXValues(x);
		netWattageChart.repaint();
	}

	/**
	 * Fills labels from the last index backwards, starting at the current time and stepping back
	 * 15 minutes each time, with minutes rounded down. At 14:52 with length 3, the result is
	 * ...14:15, ...14:30, ...14:45.
	 */
	private String[] generateLabels(int length)
	{
		String[] x = new String[length];

		Calendar c = Calendar.getInstance();

		for(int i = length - 1; i >= 0; i--)
		{
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE) / 15;
			x[i] = String.format("%d/%02d %02d:%02d", month, day, hour, minute * 15);
			c.add(Calendar.MINUTE, -15);
		}

		return x;
	}

	private void selectUnit(PowerUnit u)
	{
		unit = u;
		// The callback passes along the unit that was asked, so results go to handleLogs with that
		// unit.
		u.requestSensorLogs(d -> handleLogs(u, d));
	}

	/**
	 * Adds every unit to the chooser and loads the first one; units must have at least one
	 * element.
	 */
	public void show(PowerUnit[] units)
	{
		for(PowerUnit u : units)
			unitChooserModel.addElement(u);

		selectUnit(units[0]);
	}

	public void show(PowerUnit unit, SensorLogDataPoint[] data) {
		unitChooserModel.addElement(unit);
		handleLogs(unit, data);
	}

	/**
	 * Treats data[0] and the last element as the time range, so the data must be non-empty and in
	 * ascending date order.
	 */
	private void handleLogs(PowerUnit u, SensorLogDataPoint[] data)
	{
		if (!visible) {
		    visible = true;
		    dialog.setVisible(true);
		}

        long now = System.currentTimeMillis();
        for (SensorLogDataPoint d: data) {
            if (now - d.date < 0) {
                Log.info(LOG_ID, "Data point is in the future: %s", d);
            }
        }
        
		long first_time = data[0].date;
		long last_time = data[data.length - 1].date;

		// Counts the 15-minute slots spanned, with 30 s of slack. A first-to-last span of 2 h
		// gives (7,200,000+30,000)/900,000 = 8, plus 1, so 9 slots.
		int count = (int)(((last_time - first_time + 30000) / (1000 * 60 * 15)) + 1);

		System.out.printf("for %d point, count == %d (last_time == %d, first_time == %d)\n", data.length, count, last_time, first_time);

		double[] bv = new double[count];
		double[] bw = new double[count];
		double[] sv = new double[count];
		double[] sw = new double[count];
		double[] nw = new double[count];

		photocellReadings = new double[count];

		int pos = 0;

		long last_date = data[0].date;

		for(SensorLogDataPoint d : data)
		{
			// Steps to the next slot while the gap from last_date, rounded with 30 s of slack, is
			// at least 15 minutes. With points at 0:00, 15:10 and 45:00, the slots are 0, 1 and 3;
			// slot 2 stays 0. pos is clamped so it never passes the last slot.
			while((d.date - last_date + 30000) / 60000 >= 15) {
				last_date += 15 * 60 * 1000;
				pos = Math.min(count - 1, pos + 1);
			}

			// Millivolts become volts, and watts are volts times amps: 12,500 mV and 4,000 mA give
			// 12.5 V × 4.0 A = 50 W.
			bv[pos] = d.batteryMilliVolts / 1000.0;
			bw[pos] = bv[pos] * d.batteryMilliAmps / 1000.0;

			sv[pos] = d.solarMilliVolts / 1000.0;
			sw[pos] = sv[pos] * d.solarMilliAmps / 1000.0;

			// Net generation is solar output minus battery draw.
			nw[pos] = sw[pos] - bw[pos];
			
			// A later point landing in the same slot overwrites the earlier values.
			photocellReadings[pos] = d.photocell;

			// The next gap is measured from this point's real time, not from the slot grid.
			last_date = d.date;
		}

		// photocellReadings was filled above, so the graph methods can read it. setBatteryVolts
		// stamps dataAquisitionTime with the clock, which the next line replaces with the newest
		// sample's time.
		setBatteryVolts(bv);
		dataAquisitionTime = last_time;
		setBatteryWatts(bw);
		setSolarVolts(sv);
		setSolarWatts(sw);
		setNetWatts(nw);
	}

	@Override
	public void windowClosed(WindowEvent ev) {
	    // Clearing the flag lets the next handleLogs make the dialog visible again.
	    dialog.dispose();
	    visible = false;
	}

	@Override
	public void windowActivated(WindowEvent ev) {
	}

	@Override
	public void windowClosing(WindowEvent ev) {
	    visible = false;	    
	}

	@Override
	public void windowDeactivated(WindowEvent ev) {
	    // Losing focus also clears the flag, so the next handleLogs calls setVisible(true) again.
	    visible = false;	    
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
