/*
 * Shows a modeless dialog that charts battery and solar voltage and wattage from 15-minute
 * samples, with dashboard scales, and can export the samples to CSV. Each setX method stores a
 * sample array, oldest first and newest last, and calls the matching graphX method. That method
 * takes the last graphPeriod samples through subset, labels them backward from the current time
 * and pushes them into one or more charts and scales. The period dropdown calls setPeriod, which
 * redraws all five series, so all five arrays must be set before the period changes. The export
 * button writes the battery and solar arrays row by row, timestamped backward from when battery
 * voltages last arrived; show must supply the pane first, because export uses it for the file name
 * and messages.
 */
package com.seltanex.cc3000;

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

public class HistoricalPowerGraphDialog implements ActionListener, WindowListener
{
    /**
     * Assigned nowhere in this class.
     */
    String username;
    String password;
    /**
     * Set to false by Done and to true by the cancel branch of actionPerformed; show reads it.
     */
    boolean canceled;
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton okButton;
    JButton cancelButton;
    JButton exportButton;
    
    /**
     * Supplied by show; the export path reads its unitName and reports success or failure through
     * it, so it is null until show is called.
     */
    CmsUnitManagementPane cmsPane;
    
    JChart batteryVoltageChart;
    JChart batteryWattageChart;
    JChart solarVoltageChart;
    JChart solarWattageChart;
    JChart allWattageChart;
    JChart netWattageChart;
    JChart allVoltageChart;
    JChart rollingAverageWattageChart;
    JTabbedPane tabs;
    
    /**
     * Dashboard scales on the first tab; the graph methods update their values, and
     * graphBatteryVolts also rescales netEnergyScale.
     */
    VerticalScale batteryScale;
    VerticalScale netEnergyScale;
    VerticalScale solarVoltageScale;
    
    // 14 days of 15-minute samples
    int graphPeriod = 4*24*14;
    
    /**
     * Sample arrays in time order with the newest sample last; subset takes their tail, and
     * exportToCsv walks batteryVolts' length across all four battery and solar arrays.
     */
    double[] batteryVolts;
    double[] batteryWatts;
    double[] solarVolts;
    double[] solarWatts;
    double[] netWatts;
    
    /**
     * 24-hour rolling means that setBatteryWatts and setSolarWatts compute once; the graph methods
     * only slice them.
     */
    double[] averageBatteryWatts;
    double[] averageSolarWatts;
    
    /**
     * Taken in setBatteryVolts, after the chart is drawn; exportToCsv counts the first sample's
     * time backward from it.
     */
    long dataAquisitionTime;

    /**
     * This contains the help text for the current active input.
     */
    String helpText = TR.get("");
    
    
    public HistoricalPowerGraphDialog(JFrame parent)
    {
        createGui(parent);
    }
    
    
    private void createGui(JFrame parent)
    {
        // The false argument makes the dialog modeless, so the parent window stays usable while
        // the charts are open.
        dialog = new JDialog(parent, TR.get("Energy Management System Status"), false);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new javax.swing.BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        
        Container panel = Box.createHorizontalBox();
        
        contentPane.add(panel);
        
        panel.add(Box.createHorizontalGlue());
        
        
        // Create time period_dropdown with selectable range from 1 day to 28 days
        String[] period_labels = { "1 day", "3 days", "7 days", "14 days", "21 days", "28 days" };
        // These labels are shown as written and are not passed through TR, unlike the tab and
        // chart titles.
        JComboBox period_dropdown = new JComboBox(period_labels);
        
        panel.add(period_dropdown);
        
        // select "14 days" by default
        period_dropdown.setSelectedIndex(3);
        
        // Days for each dropdown entry in the same order as period_labels; the listener turns days
        // into hours, so "7 days" gives setPeriod(168), which becomes 672 samples.
        int[] period_index = {1, 3, 7, 14, 21, 28};
        period_dropdown.addActionListener(new ActionListener() {
        
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                // Redraws every chart, so this throws a NullPointerException if any of the five
                // sample arrays has not been set yet.
                setPeriod(24 * period_index[period_dropdown.getSelectedIndex()]);
            }
        });
        
        tabs = new JTabbedPane();
        tabs.setPreferredSize(new Dimension(1200, 450));
        contentPane.add(tabs);
        
        panel = Box.createHorizontalBox();
        tabs.addTab(TR.get("Dashboard"), panel);
        
        // The numeric arguments set each scale's initial range; graphBatteryVolts later replaces
        // the net-energy range depending on battery voltage.
        batteryScale = new VerticalScale(TR.get("Battery Voltage"), 10.7, 13.2);
        panel.add(batteryScale);
        
        solarVoltageScale = new VerticalScale(TR.get("Daytime Solar Voltage"), 0, 16);
        panel.add(solarVoltageScale);
        
        netEnergyScale = new VerticalScale(TR.get("Net Energy Generation"), -20, 20);
        panel.add(netEnergyScale);
        
        
        panel = Box.createVerticalBox();
        // Each chart takes one series name and one color per data set; the index passed to
        // setDataSet later picks the series by this order.
        JChart chart = batteryVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), null,
            new String[] { TR.get("Battery Voltage"), }, new Color[] { new Color(0,0,255), });
        panel.add(chart);
        tabs.addTab("Battery Voltage", panel);

        
        panel = Box.createVerticalBox();
        chart = solarVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), null,
            new String[] { TR.get("Solar Voltage"), }, new Color[] { new Color(192,192,0), });
        panel.add(chart);
        tabs.addTab("Solar Voltage", panel);
        
        
        panel = Box.createVerticalBox();
        // Series 0 is the battery and series 1 is the solar panels; graphBatteryVolts and
        // graphSolarVolts each fill only their own index.
        chart = allVoltageChart = new JChart(TR.get("Time"), TR.get("Volts"), null,
            new String[] { TR.get("Battery"), TR.get("Solar Panels"), }, new Color[] { new Color(0,0,255), new Color(192,192,0), });
        panel.add(chart);
        tabs.addTab("Combined Voltage", panel);

        
        panel = Box.createVerticalBox();
        chart = solarWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null,
                new String[] { TR.get("Solar Panels"), }, new Color[] { new Color(0,192,0), });
        panel.add(chart);
        tabs.addTab("Energy Generation", panel);
        
        
        panel = Box.createVerticalBox();
        chart = batteryWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null,
                new String[] { TR.get("Battery"), }, new Color[] { new Color(255,0,0), });
        
        panel.add(chart);
        tabs.addTab(TR.get("Energy Usage"), panel);
        
        
        panel = Box.createVerticalBox();
        chart = allWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null,
                new String[] { TR.get("Usage"), TR.get("Generation"), }, new Color[] { new Color(255,0,0), new Color(0,192,0), });
        panel.add(chart);
        tabs.addTab(TR.get("Combined Energy"), panel);
        
        
        panel = Box.createVerticalBox();
        chart = rollingAverageWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null,
                new String[] { TR.get("24-hour Average Generation"), TR.get("24-hour Average Usage"), }, new Color[] { new Color(0,192,0), new Color(255,0,0), });
        panel.add(chart);
        tabs.addTab(TR.get("Energy Averages"), panel);
        
        panel = Box.createVerticalBox();
        chart = netWattageChart = new JChart(TR.get("Time"), TR.get("Watts"), null,
                new String[] { TR.get("Net Energy Generation"), }, new Color[] { new Color(0,0,255), });
        panel.add(chart);
        tabs.addTab(TR.get("Net Energy Generation"), panel);
        chart.setCenterYAtZero(true);
        chart.setCenterYAtZeroColors(new Color(0,192,0,128), new Color(255,0,0,128));
        
        
        // The buttons.
        JPanel p = new JPanel();
        p.setLayout(new javax.swing.BoxLayout(p, BoxLayout.LINE_AXIS));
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
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource(); 
        
        if (source == exportButton)
        {
            Calendar c = Calendar.getInstance();
            JFileChooser chooser = new JFileChooser();
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[] { "csv",  }));
            chooser.setCurrentDirectory(new File(ControlCenter.preferences.get("EMS Data Export Directory", ".")));
            // Suggests a name from the unit name and today's date, for example "Unit Energy Data
            // 2024-03-07.csv"; MONTH is zero-based, hence the +1.
            chooser.setSelectedFile(new File(String.format("%s Energy Data %4d-%02d-%02d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));

            int ret = chooser.showSaveDialog(dialog);
    
            if(ret == JFileChooser.APPROVE_OPTION)
            {
                // Saves the chosen folder so the next export opens there; the default "." applies
                // only until the first approved save.
                ControlCenter.preferences.put("EMS Data Export Directory", chooser.getCurrentDirectory().getAbsolutePath());
                exportToCsv(chooser.getSelectedFile());
            }
            
            return;
        }
        
        if (source == okButton)
        {
            canceled = false;
            dialog.dispose();
            return;
        }
        
        if (source == cancelButton)
        {
            canceled = true;
            dialog.dispose();
            return;
        }
        
        
    }
    

    /**
     * Writes one CSV row per battery-voltage sample and reports the outcome through cmsPane. Any
     * exception, including an index error when another array is shorter than batteryVolts, is
     * logged and shown as an alert instead of being thrown.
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
            // Flushing is left to the explicit flush and close in the finally block, because
            // autoflush is off.
            out = new PrintStream(new BufferedOutputStream(fout, 65536), false, "UTF-8");
            
            if (header)
                out.println("Date,Time,Battery Voltage (V),Current Used (A),Every Consumed (W),Solar Voltage (V),Solar Current (A),Energy Generated (W)");
        
            // set up calendar at the time of the first sample, 15 minutes per sample before acquisition
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dataAquisitionTime);
            // The first row is dated batteryVolts.length quarter hours before acquisition; with 96
            // samples it starts 24 hours earlier, and the time advances 15 minutes after each row.
            c.add(Calendar.MINUTE, -15 * batteryVolts.length);
            
            for (int i = 0; i < batteryVolts.length; i++)
            {
                // print current data acquition time
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH) + 1;
                int day = c.get(Calendar.DAY_OF_MONTH);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // Minutes are floored to a quarter hour, so 10:37 prints as 10:30.
                int minute = c.get(Calendar.MINUTE) / 15;
                out.format("%d-%02d-%02d,%02d:%02d,", year, month, day, hour, minute * 15);
                c.add(Calendar.MINUTE, 15);
                
                // battery voltage
                if (batteryVolts[i] > 0)
                    out.format("%.2f,", batteryVolts[i]);
                else
                    out.format(",");
                
                // battery current
                if (batteryVolts[i] > 0 && batteryWatts[i] >= 0)
                    out.format("%.2f,", batteryVolts[i] != 0 ? (  batteryWatts[i] / batteryVolts[i] ) : 0);
                else
                    out.format(",");
                
                // battery watts
                if (batteryWatts[i] >= 0)
                    out.format("%.2f,", batteryWatts[i] );
                else
                    out.format(",");
                
                // solar panel volts
                if (solarVolts[i] >= 0)
                    out.format("%.2f,", solarVolts[i]);
                else
                    out.format(",");
                
                // solar panel current
                if (solarVolts[i] >= 0 && solarWatts[i] >= 0)
                    out.format("%.2f,", solarVolts[i] != 0 ? (  solarWatts[i] / solarVolts[i] ) : 0);
                else
                    out.format(",");
                
                // solar panel watts
                if (solarWatts[i] >= 0)
                    out.format("%.2f\r\n", solarWatts[i] );
                else
                    out.format("\r\n");
            }
            
            // PrintStream swallows write errors and only records them, so checkError is the only
            // way a failed write becomes an exception here.
            if (out.checkError())
                throw new IOException("Error writing " + file);
            // Forces the written bytes to disk before success is reported.
            fout.getFD().sync();
            
            success = true;
        }
        catch (Exception ex)
        {
            Log.warn("EMS", ex);
            cmsPane.alert(TR.get("Unable to export EMS data:") + " " + ex);
        }
        finally
        {
            // Runs on both paths; the inner catches keep a sync or close failure from hiding the
            // original error or skipping the success message.
            if (out != null)
                out.flush();
            if (fout != null)
                try { fout.getFD().sync(); } catch (Exception ex) { }
            if (out != null)
                try { out.close(); } catch (Exception ex) { }
            if (success)
                cmsPane.info(TR.get("Exported the energy data."));
        }
    }


    /**
     * Converts hours to samples at four per hour and redraws every series from the stored arrays
     * without recomputing the rolling averages.
     */
    public void setPeriod(int hours)
    {
        graphPeriod = 4*hours;

        graphBatteryVolts();
        graphBatteryWatts();
        graphSolarVolts();
        graphSolarWatts();
        graphNetWatts();
    }
    
    
    /**
     * Returns the last part of record, starting at offset and at most length long. When offset is
     * zero or negative and record already fits within length, the same array is returned without
     * copying. A negative offset with a longer record is clamped to 0, and an offset beyond the
     * end throws. Example: 2000 samples with length 1344 gives offset 656 and copies indices 656
     * through 1999.
     */
    private double[] subset(double[] record, int offset, int length)
    {
        if(offset <= 0 && record.length <= length) {
            return record;
        }
        
        if (offset > record.length) {
            throw new IllegalArgumentException("offset of " + offset + " is greater than array length " + record.length);
        }
        
        offset = Math.max(0, offset);
        length = Math.min(record.length - offset, length);
        double[] result = new double[length];
        int stop = offset + length;
        int j = 0;
        for(int i = offset; i < stop; i++) {
            result[j++] = record[i];
        }
        return result;
    }
    
    
    public void setBatteryVolts(double[] record)
    {
        batteryVolts = record;
        graphBatteryVolts();
        dataAquisitionTime = System.currentTimeMillis();
    }
    
    
    public void graphBatteryVolts()
    {
        // An offset of length minus graphPeriod selects the most recent graphPeriod samples, or
        // the whole array when it is shorter.
        double[] record = subset(batteryVolts, batteryVolts.length - graphPeriod, graphPeriod);
        
        batteryVoltageChart.setDataSet(0, record);
        String[] x = generateLabels(record.length);
        batteryVoltageChart.setXValues(x);
        
        batteryVoltageChart.repaint();
        
        allVoltageChart.setXValues(x);
        allVoltageChart.setDataSet(0, record);
            
        allVoltageChart.repaint();
        
        double sum = 0;
        for(double r : record) {
            sum += r;
        }
        // An empty record gives 0/0, which is NaN in double arithmetic and leaves every threshold
        // below false, so the widest range is chosen.
        double avg = sum / record.length;
        batteryScale.setValue(avg);
        
        // A higher mean battery voltage narrows the net-energy range; for example a mean of 12.9 V
        // fails the first test and selects -32 to 24.
        if(avg >= 13.0){
            netEnergyScale.setRange(-15, 12);
        }else if(avg >= 12.8){
            netEnergyScale.setRange(-32, 24);
        }else if(avg >= 12.5){
            netEnergyScale.setRange(-64, 64);
        }else{
            netEnergyScale.setRange(-120, 120);
        }
    }
    
    
    public void setBatteryWatts(double[] record)
    {
        batteryWatts = record;
        
        // average over a 24 hour period 
        double[] averages = new double[record.length];
        for (int i = 0; i < averages.length; i++) 
        {
            double s = 0;
            int start_index = Math.max(0, i - 96); // 24 hours * 4 (number of 15 minute intervals in an hour) = 96 
            for (int j = start_index; j <= i; j++)
                s += record[j];
            
            averages[i] = s / (i - start_index + 1);
        }
        averageBatteryWatts = averages;
        
        graphBatteryWatts();
    }
    
    
    public void graphBatteryWatts()
    {
        // subset of data
        double[] record = subset(batteryWatts, batteryWatts.length - graphPeriod, graphPeriod);
        
        batteryWattageChart.setDataSet(0, record);
        String[] x = generateLabels(record.length);
        batteryWattageChart.setXValues(x);
        
        batteryWattageChart.repaint();
        
        allWattageChart.setXValues(x);
        allWattageChart.setDataSet(0, record);
        allWattageChart.repaint();
        
                // display day long averages for battery usage and solar generation
        rollingAverageWattageChart.setXValues(x);
        // averageBatteryWatts is as long as batteryWatts, so the same slice lines up with the
        // labels generated above.
        rollingAverageWattageChart.setDataSet(1, subset(averageBatteryWatts, averageBatteryWatts.length - graphPeriod, graphPeriod));
        rollingAverageWattageChart.repaint();
    }
    
    
    public void setSolarVolts(double[] record)
    {
        solarVolts = record;
        
        graphSolarVolts();
    }
    
    
    public void graphSolarVolts()
    {
        double[] record = subset(solarVolts, solarVolts.length - graphPeriod, graphPeriod);
        
        solarVoltageChart.setDataSet(0, record);
        String[] x = generateLabels(record.length);
        solarVoltageChart.setXValues(x);
        
        solarVoltageChart.repaint();
        
        allVoltageChart.setXValues(x);
        allVoltageChart.setDataSet(1, record);
        
        allVoltageChart.repaint();
        
        int count = 0;
        double sum = 0;
        for(double r : record) {
            // Only readings above 2 V count, so the scale shows the mean daytime voltage;
            // Math.max(1, count) gives 0 instead of a division by zero when no reading qualifies.
            if(r > 2) {
                sum += r;
                count++;
            }
        }
        solarVoltageScale.setValue(sum / Math.max(1, count));
        
    }
    
    
    public void setSolarWatts(double[] record)
    {
        solarWatts = record;
        
        // average over a 24 hour period (aka 96 15-minute intervals)
        double[] averages = new double[record.length];
        for (int i = 0; i < averages.length; i++)
        {
            double s = 0;
            int start_index = Math.max(0, i - 96); // 24 hours * 4 (number of 15 minute intervals in an hour) = 96
            for (int j = start_index; j <= i; j++)
                s += record[j];
            
            averages[i] = s / (i - start_index + 1);
        }
        averageSolarWatts = averages;
        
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
        allWattageChart.setDataSet(1, record);

        allWattageChart.repaint();
        
        // display day long averages for battery usage and solar generation
        rollingAverageWattageChart.setXValues(x);
        rollingAverageWattageChart.setDataSet(0, subset(averageSolarWatts, averageSolarWatts.length - graphPeriod, graphPeriod));
        rollingAverageWattageChart.repaint();
    }
    
    
    public void setNetWatts(double[] record)
    {
        netWatts = record;
        graphNetWatts();
    }
    
    
    public void graphNetWatts()
    {
        double[] record = subset(netWatts, netWatts.length - graphPeriod, graphPeriod);
        
        netWattageChart.setDataSet(0, record);
        netWattageChart.setXValues(generateLabels(record.length));
        netWattageChart.repaint();

        double sum = 0;
        for(double r : record) {
            sum += r;
        }
        // Sets the scale to four times the mean sample in the charted window; an empty record
        // gives NaN.
        netEnergyScale.setValue(4 * sum/ (double)record.length);
    }
    
    
    /**
     * Generates time labels at 15-minute steps, the last one being now.
     * @param length number of labels
     * @return the labels, oldest first
     */
    private String[] generateLabels(int length)
    {
        // Labels are filled from the last index backward, so the newest label is now floored to a
        // quarter hour. For example, at 14:37 the last label reads 14:30, and the one before it
        // uses 14:22, which floors to 14:15.
        String[] x = new String[length];
        
        Calendar c = Calendar.getInstance();
        
        for (int i = length-1; i >= 0; i--)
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
    
    
    /**
     * Stores the pane that export needs and shows the dialog; because the dialog is modeless, the
     * call returns while the dialog is still open.
     */
    public Object show(CmsUnitManagementPane pane)
    {
        cmsPane = pane;
        Object object = null;
        // Calling the deprecated show() on a JDialog is equivalent to setVisible(true).
        dialog.show();
        
        if (canceled)
            return null;
        else
            return object;
    }


    @Override public void windowClosed(WindowEvent ev) { }

    @Override public void windowActivated(WindowEvent ev) { }

    @Override public void windowClosing(WindowEvent ev) { }

    @Override public void windowDeactivated(WindowEvent ev) { }

    @Override public void windowDeiconified(WindowEvent ev) { }

    @Override public void windowIconified(WindowEvent ev) { }

    @Override public void windowOpened(WindowEvent ev) { }
    
}
