/*
 * Lets the user pick a date range and either the whole organization or one jobsite, then asks the
 * server for display-history, connectedness and sensor-performance reports on the matching active
 * units and writes the replies to a CSV file. Date and jobsite changes go through actionPerformed,
 * which checks the range with validateDate. Confirming opens an export dialog. If the user
 * accepts, generateReport creates one ReportData entry per column in unitReports and sends up to
 * three request messages, counted in totalRequests. Each process method fills its entries' lines
 * and increments totalResponses. The reply that makes the counts equal calls exportReportCSV,
 * which writes to the file held by exportDialog, so that dialog must be set before the last reply
 * arrives.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgReportConnectedness;
import com.seltanex.protocols.solarnetcontrol.MsgReportDisplayHistory;
import com.seltanex.protocols.solarnetcontrol.MsgReportSensorPerformance;
import com.seltanex.protocols.solarnetcontrol.MsgUnitPerformanceHistory;
import com.seltanex.util.CsvExporter;
import com.seltanex.util.SpringUtilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class OrganizationPerformanceReportDialog extends JDialog implements ActionListener, ChangeListener {
	
	/**
	 * One CSV column: the unit's display name, which of the six report kinds it holds, and its
	 * text lines. Sorting compares display names only, so a message board's connectedness and
	 * display columns compare equal. Collections.sort is stable, so their relative order is the
	 * one the map iteration produced.
	 */
	private static class ReportData implements Comparable<ReportData>
	{
		String displayName;
		int reportType;
		public static final int RADAR_RECORD = 0;
		public static final int MESSAGEBOARD_CONNECTEDNESS = 1;
		public static final int MESSAGEBOARD_DISPLAY = 2;
		public static final int CAMERA_CONNECTEDNESS = 3;
		public static final int RST_CONNECTEDNESS = 4;
		public static final int ARROWBOARD_CONNECTEDNESS = 5;
		/**
		 * Stays null until a reply for this entry is processed; exportReportCSV drops entries that
		 * are still null.
		 */
		ArrayList<String> reportSet;

		@Override
		public int compareTo(ReportData other) {			
			return displayName.compareTo(other.displayName);
		}
	};
	
	private JFrame parent;
	CommandCenter controlCenter;
	
	private String organization;
	
	/**
	 * True while combo index 0 ("Full Organization") is selected; actionPerformed sets it and
	 * generateReport reads it.
	 */
	private boolean fullOrg = true;
	
	/**
	 * Jobsite titles with "Full Organization" at index 0, so jobsite combo index i maps directly
	 * to jobsites.get(i).
	 */
	private ArrayList<String> jobsites;
		
	private JButton cancelButton;
	private JButton submitButton;
	private JLabel errorLabel;
	private JLabel statusLabel;
	private JComboBox<Integer> startDayList;
	private JComboBox<Integer> endDayList;
	private JComboBox<String> startMonthList;
	private JComboBox<String> endMonthList;
	private JComboBox<Integer> startYearList;
	private JComboBox<Integer> endYearList;
	private JComboBox<String> jobsiteList;

	
	private static final String LOG_ID = "Performance Report";
	
	final CsvExporter exporter;
	private ExportDataDialog exportDialog;
	/**
	 * Read once when the GUI is built; year combo index i stands for currentYear - i.
	 */
	private int currentYear;
	
	private final String months[] = {"January",
			"February",
			"March",
			"April",
			"May",
			"June",
			"July",
			"August",
			"September",
			"October",
			"November",
			"December"};
	/**
	 * Day-number arrays (1..28, 1..30, 1..31) used directly as day combo models; February gets the
	 * 28-entry array, so the 29th can't be chosen.
	 */
	private Integer shortestMonth[] = new Integer[28];
	private Integer shortMonth[] = new Integer[30];
	private Integer month[] = new Integer[31];
	
	/**
	 * The constructor points this at the command center's own asset map; generateReport walks its
	 * values.
	 */
	private HashMap<String, PowerUnit> assets = new HashMap<String, PowerUnit>();

	/**
	 * Keyed by solarnet ID plus a suffix: "C" connectedness, "D" display history, "R" sensor
	 * records. Replies look entries up with the same suffix, and a camera entry is keyed by its
	 * host's ID.
	 */
	ConcurrentHashMap<String, ReportData> unitReports = new ConcurrentHashMap<String, ReportData>();
	
	/**
	 * Counts processed replies and is compared against totalRequests, which counts only messages
	 * that were sent without an exception.
	 */
	private AtomicInteger totalResponses = new AtomicInteger(0);
	
	private int totalRequests = 0;
	
	OrganizationPerformanceReportDialog(CommandCenter controlCenter, JFrame parent, Collection<PowerUnit> assets) {
		super(parent, TR.get("Performance Report"), true);
		// The super call asks for a modal dialog; this call makes it non-modal before createGUI
		// shows it.
		setModal(false);
		this.parent = parent;
    
    this.organization = CommandCenter.currentSolarNetOrganizationID;
    
    this.assets = controlCenter.assets;
    
    this.exporter = new CsvExporter();
    
    this.controlCenter = controlCenter;
    
		// Fills the three day arrays with 1-based day numbers so index i shows day i+1.
		for (int i=0; i<31; i++)
			month[i] = i+1;
    
    for (int i=0; i<30; i++)
    	shortMonth[i] = i+1;
    
    for (int i=0; i<28; i++)
    	shortestMonth[i] = i+1;
    
    jobsites = new ArrayList<String>();
    
    jobsites.add("Full Organization");
    
    // One entry per jobsite title, in the order getJobsites returns them, after the
    // full-organization entry.
    for (MsgJobsiteList.JobsiteMsg j : controlCenter.jobsitesPage.getJobsites()) {
    	
    	jobsites.add(j.title);
    }
    
    // createGUI ends with setVisible(true), so constructing the dialog also shows it.
    createGUI();
	}
	
	private void createGUI() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Container c = getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
		
		// Date selection
    	JPanel p = new JPanel(new SpringLayout());
    	c.add(p);
    	
    	Date date = new Date();
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	currentYear = cal.get(Calendar.YEAR);
    	
    	// Default range runs from today's day last month to today. In January the previous month
    	// wraps to December (index 11), and the start year is moved to last year below.
    	int month = cal.get(Calendar.MONTH);
    	int day = cal.get(Calendar.DAY_OF_MONTH);
    	int lastMonth = 0;
    	if (month == 0)
    		lastMonth = 11;
    	else
    		lastMonth = month-1;
    	
    	// Current year and the two before it, newest first, so index 0 is this year.
    	Integer[] years = new Integer[3];
    	for (int i = 0; i < 3; i++) {
    		years[i] = currentYear-i;
    	}
    	
    	JLabel dateLabel;
    	
    	dateLabel = new JLabel("Start Date: ");
    	p.add(dateLabel);
    	
    	startMonthList = new JComboBox<String>(months);
    	dateLabel.setLabelFor(startMonthList);
    	startMonthList.setSelectedIndex(lastMonth);
    	startMonthList.addActionListener(this);
    	p.add(startMonthList);
    	
    	startDayList = new JComboBox<Integer>(getCurrentMonth(lastMonth));
    	// Last month may be shorter than today's day of month
    	startDayList.setSelectedIndex(Math.min(day, getCurrentMonth(lastMonth).length)-1);
    	startDayList.addActionListener(this);
    	p.add(startDayList);
    	
    	startYearList = new JComboBox<Integer>(years);
    	if (month == 0)
    		startYearList.setSelectedIndex(1);
    	startYearList.addActionListener(this);
    	p.add(startYearList);
    	
    	dateLabel = new JLabel("End Date: ");
    	p.add(dateLabel);
    	
    	endMonthList = new JComboBox<String>(months);
    	dateLabel.setLabelFor(endMonthList);
    	endMonthList.setSelectedIndex(month);
    	endMonthList.addActionListener(this);
    	p.add(endMonthList);

    	endDayList = new JComboBox<Integer>(getCurrentMonth(month));
    	// The clamp matters only when today's date is beyond the month's array, e.g. the 29th of
    	// February: min(29, 28) - 1 = 27 selects the 28th.
    	endDayList.setSelectedIndex(Math.min(day, getCurrentMonth(month).length)-1);
    	endDayList.addActionListener(this);
    	p.add(endDayList);
    	
    	endYearList = new JComboBox<Integer>(years);
    	endYearList.addActionListener(this);
    	p.add(endYearList);
    	
    	// Eight components fill two rows of four: label, month, day, year.
    	SpringUtilities.makeCompactGrid(p,
    	        2, 4,        //rows, cols
    	        6, 6,        //initX, initY
    	        10, 5);       //xPad, yPad
		
		JPanel jobsitePanel = new JPanel(new SpringLayout());
		c.add(jobsitePanel);
		
		JLabel jobsiteLabel = new JLabel("Jobsite: ");
		jobsitePanel.add(jobsiteLabel);

		// Combo index lines up with the jobsites list, which generateReport relies on.
		jobsiteList = new JComboBox<String>(jobsites.toArray(new String[0]));
		jobsiteLabel.setLabelFor(jobsiteList);
		jobsiteList.addActionListener(this);
		jobsitePanel.add(jobsiteList);
		
		SpringUtilities.makeCompactGrid(jobsitePanel, 1, 2, 6, 6, 10, 5);
    	
    	
    	// Filler to set spacing
    	JLabel filler = new JLabel(" ");
    	JPanel fillerPanel = new JPanel();
    	c.add(fillerPanel);
    	
    	// Status label
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		c.add(p);
    	
		// Later replaced by progress messages from the process methods and by "Report complete"
		// after export.
		statusLabel = new JLabel("Confirm to set CSV format and export report");
		
    	// Filler to set spacing
		filler = new JLabel(" ");
		p.add(filler);
		
		p.add(statusLabel);
		
		p.add(Box.createHorizontalGlue());
		
    	// Filler to set spacing
    	fillerPanel = new JPanel();
    	c.add(fillerPanel);
    	
    	// Error label, cancel and submit buttons
		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		c.add(p);

		p.add(Box.createHorizontalGlue());
		
		// Blank spaces keep the label's height in the layout before any error text is set.
		errorLabel = new JLabel("     ");
		errorLabel.setForeground(Color.red);
		p.add(errorLabel);
		
		p.add(Box.createHorizontalStrut(10));
		
		JButton b = cancelButton = new JButton(TR.get("Cancel"));
		b.addActionListener(this);
		p.add(b);
		
		p.add(Box.createHorizontalStrut(10));
		
		b = submitButton = new JButton(TR.get("Confirm Settings"));
		b.addActionListener(this);
		b.setEnabled(true);
		p.add(b);
		
		pack();
		setVisible(true);
	}
	
	/**
	 * Picks the day array by comparing the month name at the given index (0 = January). For
	 * example, index 1 gives 28 entries, index 3 (April) gives 30 and index 0 gives 31. The
	 * returned arrays are shared, not copied.
	 */
	public Integer[] getCurrentMonth(int curMonth) {
		if (months[curMonth] == "February") {
			return shortestMonth;
		} else if (months[curMonth] == "September" || months[curMonth] == "April" || months[curMonth] == "June" || months[curMonth] == "November") {
			return shortMonth;
		} else {
			return month;
		}
	}
	
	/**
	 * Sends one display-history query for all given unit IDs over the given millisecond range. An
	 * empty or null list sends nothing and leaves totalRequests unchanged. The count is raised
	 * only after sendMessage returns, so a failed send is not waited for.
	 */
	public void requestDisplayReport(ArrayList<String> units, long startDate, long endDate) {
		if(units == null || units.size() == 0) return;
		MsgReportDisplayHistory msg = new MsgReportDisplayHistory();
		msg.startDate = startDate;
		msg.endDate = endDate;
		String[] msgUntis = new String[units.size()];
		msgUntis = units.toArray(msgUntis);
		msg.units = msgUntis;
		msg.query = true;
		try {
			controlCenter.solarnetControlProtocol.sendMessage(msg);
			totalRequests++;
		} catch (Exception | Error e) {
			Log.error(LOG_ID, "Error requesting connectedness history", e);
		}
	}
	
	/**
	 * Same pattern as requestDisplayReport, but for connectedness, which covers message boards,
	 * speed trailers, camera hosts and arrow boards.
	 */
	public void requestConnectednessReport(ArrayList<String> units, long startDate, long endDate) {
		if(units == null || units.size() == 0) return;		
			MsgReportConnectedness msg = new MsgReportConnectedness();
			msg.startDate = startDate;
			msg.endDate = endDate;
			String[] msgUntis = new String[units.size()];
			msgUntis = units.toArray(msgUntis);
			msg.units = msgUntis;
			msg.query = true;
			try {
				controlCenter.solarnetControlProtocol.sendMessage(msg);
				totalRequests++;
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "Error requesting connectedness history", e);
			}
	}
	
	/**
	 * Same pattern, for sensor units; the reply is handled by processSensorPerformanceReport under
	 * the "R" key.
	 */
	public void requestSensorReport(ArrayList<String> units, long startDate, long endDate) {
		if(units == null || units.size() == 0) return;
		MsgReportSensorPerformance msg = new MsgReportSensorPerformance();
		msg.startDate = startDate;
		msg.endDate = endDate;
		String[] msgUnits = new String[units.size()];
		msgUnits = units.toArray(msgUnits);
		msg.units = msgUnits;
		msg.query = true;
		try {
			controlCenter.solarnetControlProtocol.sendMessage(msg);
			totalRequests++;
		} catch (Exception | Error e) {
			Log.error(LOG_ID, "Error requesting connectedness history", e);
		}
	}
	
	/**
	 * Converts the selected dates to epoch milliseconds, creates the report entries for each
	 * matching active unit, and sends the grouped queries. Any exception is shown as "Error, try
	 * again" and logged, and the requests after the failing step are not sent.
	 */
	private void generateReport() {
		try {
			ArrayList<String> connectednessReportUnits = new ArrayList<String>();
			ArrayList<String> sensorPerformanceReportUnits = new ArrayList<String>();
			ArrayList<String> displayReportUnits = new ArrayList<String>();

			int startYearIndex = startYearList.getSelectedIndex();
			int endYearIndex = endYearList.getSelectedIndex();
			int startMonthIndex = startMonthList.getSelectedIndex();
			int endMonthIndex = endMonthList.getSelectedIndex();
			int startDayIndex = startDayList.getSelectedIndex();
			int endDayIndex = endDayList.getSelectedIndex();
			
			// The year combo index counts backwards from currentYear; for example, index 1
			// selected when currentYear is the year Y gives Y - 1.
			long endDate = epochFromDate(endDayIndex, endMonthIndex, currentYear - endYearIndex);
	        long startDate = epochFromDate(startDayIndex, startMonthIndex, currentYear - startYearIndex);
			
			int runTimes = 0;
			
			errorLabel.setForeground(Color.black);
			
			int jobsiteIndex = jobsiteList.getSelectedIndex();
			
			String selectedJobsite = jobsites.get(jobsiteIndex);
			
			ArrayList<String> allowedEntries = new ArrayList<String>();
			
			// For a single jobsite, collects every unit name listed under it; units are matched
			// against this list by getUnitName below.
			if (!fullOrg) {
				for (MsgJobsiteList.JobsiteMsg curMsg : controlCenter.jobsitesPage.getJobsites()) {
					String curTitle = curMsg.title;
					if (curTitle == selectedJobsite) {
						Collections.addAll(allowedEntries, curMsg.messageBoards);
						Collections.addAll(allowedEntries, curMsg.sensors);
						Collections.addAll(allowedEntries, curMsg.cameras);
						Collections.addAll(allowedEntries, curMsg.rsts);
						Collections.addAll(allowedEntries, curMsg.arrowBoards);
					}
				}
			}
			
			// Each unit lands in at most one branch; inactive units and types not listed are
			// skipped and their fresh ReportData is discarded.
			for(PowerUnit entry : assets.values()) {
				ReportData unitReport = new ReportData();
				if (!fullOrg) {
					if (allowedEntries.contains(entry.getUnitName()) == false) {
						continue;
					}
				}
				// Message boards produce two columns, connectedness ("C") and display history
				// ("D"), so they add 2 to runTimes; runTimes counts columns, not messages.
				if (entry.isActive() && entry instanceof PowerUnitMessageBoard) { // Need to get displays and connectedness
					unitReport.displayName = entry.getUnitName();
					unitReport.reportType = ReportData.MESSAGEBOARD_CONNECTEDNESS;
					unitReports.put(entry.solarnetID + "C", unitReport);
					connectednessReportUnits.add(entry.solarnetID);
					ReportData displayReport = new ReportData();
					displayReport.reportType = ReportData.MESSAGEBOARD_DISPLAY;
					displayReport.displayName = entry.getUnitName();
					unitReports.put(entry.solarnetID + "D", displayReport);
					displayReportUnits.add(entry.solarnetID);
					runTimes += 2;
				}
				else if (entry.isActive() && entry instanceof PowerUnitRadarSpeedTrailer) { // Need to get connectedness for traffic recorder
					unitReport.displayName = entry.getUnitName();
					unitReport.reportType = ReportData.RST_CONNECTEDNESS;
					unitReports.put(entry.solarnetID + "C", unitReport);
					connectednessReportUnits.add(entry.solarnetID);
					runTimes++;
				}
				else if (entry.isActive() && entry instanceof PowerUnitSolarCommSensor) { // Need to get logged values
					unitReport.displayName = entry.getUnitName();
					unitReport.reportType = ReportData.RADAR_RECORD;
					unitReports.put(entry.solarnetID + "R", unitReport);
					sensorPerformanceReportUnits.add(entry.solarnetID);
					runTimes++;
				}
				else if (entry.isActive() && entry instanceof PowerUnitCamera) { // Need to get connectedness of the host unit, or of the camera itself if it has none
					PowerUnit unitHost = entry.getHost();
					if (unitHost == null)
						unitHost = entry;
					unitReport.displayName = entry.getUnitName();
					unitReport.reportType = ReportData.CAMERA_CONNECTEDNESS;
					unitReports.put(unitHost.solarnetID + "C", unitReport);
					connectednessReportUnits.add(unitHost.solarnetID);
					runTimes++;
				}
				else if (entry.isActive() && entry instanceof PowerUnitArrowBoard) { // Need to get connectedness.
					unitReport.displayName = entry.getUnitName();
					unitReport.reportType = ReportData.ARROWBOARD_CONNECTEDNESS;
					unitReports.put(entry.solarnetID + "C", unitReport);
					connectednessReportUnits.add(entry.solarnetID);
					runTimes++;
				}
			}
		
			// At most three messages go out, one per category with units; empty categories are
			// skipped and not counted.
			requestDisplayReport(displayReportUnits, startDate, endDate);
			requestConnectednessReport(connectednessReportUnits, startDate, endDate);
			requestSensorReport(sensorPerformanceReportUnits, startDate, endDate);
			
			statusLabel.setText("Requested report for " + Integer.toString(runTimes) + " units. Please wait...");
			Log.info(LOG_ID, "Requested report for " + Integer.toString(runTimes) + " units");
		} catch(Error | Exception e) {
			errorLabel.setText("Error, try again");
			Log.error(LOG_ID, "Error generating report requests", e);
		}
		
	}
	
	/**
	 * Has an empty body, so unit performance history messages passed here are ignored.
	 */
	public void unitPerformance(MsgUnitPerformanceHistory msg) {
		
	}
	
	/**
	 * For each unit ID in the reply, rebuilds the "D" entry's lines. Each record becomes "message
	 * : time", or "Beacons on time" when the beacon flag is set. A record is kept only when its
	 * message text is not blank, so a beacon record with a blank message is dropped.
	 */
	public void processDisplayReport(MsgReportDisplayHistory msg) {
		Log.info(LOG_ID, "Process Display Report");
		try {
			for (Map.Entry<String, ArrayList<MsgReportDisplayHistory.MessageReport>> entry : msg.map.entrySet()) {
				String key = entry.getKey();
				ArrayList<MsgReportDisplayHistory.MessageReport> reports = entry.getValue();
				
				ReportData displayReport = unitReports.get(key + "D");
				
				displayReport.reportSet = new ArrayList<String>();
				
				for (MsgReportDisplayHistory.MessageReport curReport : reports) {
					long recordDate = curReport.date;
					String recordMessage = curReport.message;
					String messageReport = recordMessage + " : " + dateFromEpoch(recordDate);
					if (curReport.beacon) {
						messageReport = "Beacons on " + dateFromEpoch(recordDate);
					}
					if(recordMessage != null && !recordMessage.trim().isEmpty()) {
						displayReport.reportSet.add(messageReport);
					}
				}
				// Only a reply with no records at all gets this line; records that were all
				// filtered out leave the column empty below its headers.
				if(reports.size() == 0) {
					displayReport.reportSet.add("No display history for given range");
				}
				unitReports.put(key + "D", displayReport);
			}
			// Completion check shared by all three process methods. For example, with 3 requests
			// the first two replies show "Report 1 of 3" and "Report 2 of 3", and the third
			// triggers the export.
			totalResponses.getAndIncrement();
			if (totalResponses.get() == totalRequests) {
				exportReportCSV();
			} else {
				statusLabel.setText("Report " + Integer.toString(totalResponses.get()) + " of " + Integer.toString(totalRequests) + " received");
			}
		} catch(Error | Exception e) {
			Log.error(LOG_ID, "Error parsing display report", e);
		}
	}
	
	/**
	 * For each unit ID, rebuilds the "C" entry's lines from its connection records and then adds
	 * one summary line chosen from the disconnect count, the last record's state and the record
	 * count.
	 */
	public void processConnectednessReport(MsgReportConnectedness msg) {

		Log.info(LOG_ID, "Process Connectedness Report");
		try {
		
			for (Map.Entry<String, ArrayList<MsgReportConnectedness.ConnectionReport>> entry : msg.map.entrySet()) {
				String key = entry.getKey();
				ArrayList<MsgReportConnectedness.ConnectionReport> reports = entry.getValue();
				
				ReportData connectedReport = unitReports.get(key + "C");
				
				connectedReport.reportSet = new ArrayList<String>();
				
				int disconnects = 0;
				boolean connected = false;
				String lostConnectionDate = "";
				long reconnectEpoch = 0;
				for (MsgReportConnectedness.ConnectionReport curReport : reports) {
					// A record counts as an outage only when it carries a non-zero disconnect
					// length and is flagged connected. For example, time t with length 90,000
					// gives "Disconnected at t for 1m 30s", and reconnectEpoch becomes t + 90,000.
					if (curReport.disconnectLength != 0 && curReport.connected)
					{
						lostConnectionDate = dateFromEpoch(curReport.time);
						String connectionReport = "Disconnected at " + lostConnectionDate + " for " + 
								durationFormat(curReport.time, (curReport.time + curReport.disconnectLength));
						reconnectEpoch = curReport.time + curReport.disconnectLength;
						connectedReport.reportSet.add(connectionReport);
						connected = curReport.connected;
						disconnects++;
					}
				}
				// With no outages and more than one record, the unit is reported connected from
				// the start of the requested range. A single record with no outage, or no records
				// at all, falls through to "No connection data available".
				if(disconnects == 0 && reports.size() > 1) {
					connectedReport.reportSet.add("Connected since " + dateFromEpoch(msg.startDate));
				} else if (!connected && reports.size() > 1) {
					connectedReport.reportSet.add("Last connected on " + lostConnectionDate);
				} else if (connected && disconnects > 0 && reports.size() >= 1) {
					connectedReport.reportSet.add("Connected since " + dateFromEpoch(reconnectEpoch));
				} else if ((reports.size() == 1 && !connected) || reports.size() == 0) {
					connectedReport.reportSet.add("No connection data available");

				}
				unitReports.put(key + "C", connectedReport);
			}
			
			totalResponses.getAndIncrement();
			if (totalResponses.get() == totalRequests) {
				exportReportCSV();
			} else {
				statusLabel.setText("Report " + Integer.toString(totalResponses.get()) + " of " + Integer.toString(totalRequests) + " received");
			}
		} catch(Error | Exception e) {
			Log.error(LOG_ID, "Error parsing connectedness report", e);
		}
	}
	
	/**
	 * Every sensor record is treated as a gap in readings and becomes one "No readings from ...
	 * for ..." line under the "R" entry; a unit with no records gets "No sensor data to report".
	 */
	public void processSensorPerformanceReport(MsgReportSensorPerformance msg) {

		Log.info(LOG_ID, "Process Sensor Report");
		try {
	
			for (Map.Entry<String, ArrayList<MsgReportSensorPerformance.SensorReport>> entry : msg.map.entrySet()) {
				String key = entry.getKey();
				ReportData receivedReport = unitReports.get(key + "R");
				
				receivedReport.reportSet = new ArrayList<String>();
				
				ArrayList<MsgReportSensorPerformance.SensorReport> reports = entry.getValue();
				
				int disconnects = 0;
				for (MsgReportSensorPerformance.SensorReport curReport : reports) {
					receivedReport.reportSet.add("No readings from " + 
							dateFromEpoch(curReport.time) + " for " + durationFormat(curReport.time, (curReport.time + curReport.disconnectLength)));
					disconnects++;
				}
				if(reports.size() == 0) {
					receivedReport.reportSet.add("No sensor data to report");
				}
				if (disconnects == 0 && reports.size() != 0) {
					receivedReport.reportSet.add("Connected since " + dateFromEpoch(msg.startDate));
				}
				
				unitReports.put(key + "R", receivedReport);
			}
			
			totalResponses.getAndIncrement();
			if (totalResponses.get() == totalRequests) {
				exportReportCSV();
			} else {
				statusLabel.setText("Report " + Integer.toString(totalResponses.get()) + " of " + Integer.toString(totalRequests) + " received");
			}
		} catch(Error | Exception e) {
			Log.error(LOG_ID, "Error parsing display report", e);
		}
	}
	
	/**
	 * The day argument is the zero-based combo index, so day + 1 gives the calendar day, while the
	 * month is already zero-based as GregorianCalendar expects. The result is local midnight at
	 * the start of that day; day index 14 with month index 2 gives the 15th of March at 00:00. The
	 * end date is likewise the start of the chosen end day.
	 */
	private long epochFromDate(int day, int month, int year) {
		
		Date testEndDate = new GregorianCalendar(year, month, day + 1).getTime();
        long dateInMs = testEndDate.getTime();

		return dateInMs;
	}
	
	/**
	 * Formats a millisecond span with truncating division and shows only the two largest non-zero
	 * units. For example, 3,725,000 ms gives "1h 2m", 90,000 gives "1m 30s", 45,000 gives "45s "
	 * and anything under 1,000 gives "0h 0m 0s".
	 */
	private String durationFormat(long start, long end) {
		long timeBetween = end - start;
		
		int h   = (int)((timeBetween / 1000) / 3600);
		int m = (int)(((timeBetween / 1000) / 60) % 60);
		int s = (int)((timeBetween / 1000) % 60);
		
		if (h != 0) return Integer.toString(h) + "h " + Integer.toString(m) + "m";
		if (m != 0) return Integer.toString(m) + "m " + Integer.toString(s) + "s";
		if (s != 0) return Integer.toString(s) + "s ";
		return "0h 0m 0s";
	}
	
	/**
	 * Renders the time in the system default zone as "HH:mm Month d, year(zone id)", with the hour
	 * and minute zero-padded. For example, 9:05 on the 3rd of July prints "09:05 July 3, "
	 * followed by the year and the zone id in parentheses.
	 */
	private String dateFromEpoch(long time) {
		String timezone = java.time.ZoneId.systemDefault().toString();
		ZonedDateTime timeInClientTimeZone = Instant.ofEpochMilli(time).atZone(ZoneId.of(timezone));
		int hr = timeInClientTimeZone.getHour();
		int min = timeInClientTimeZone.getMinute();
		String mins = ((min > 9) ? "" : "0") + min;
		int day = timeInClientTimeZone.getDayOfMonth();
		String month = months[timeInClientTimeZone.getMonthValue() - 1];
		int year = timeInClientTimeZone.getYear();
		
		String displayTime = (hr < 10 ? "0" : "") + hr + ":" + mins + " " + month + " " + day + ", " + year + "("+ timezone + ")";
		return displayTime;
	}
	
	/**
	 * Compares year, then month, then day index, and requires the start to be strictly earlier
	 * than the end. The same start and end day counts as invalid and disables submit. A higher
	 * year index means an earlier year, which is why the indexes are subtracted.
	 */
	private void validateDate() {
		try {
			
			boolean validDate = false;
			
			int startDay = startDayList.getSelectedIndex();
			int endDay = endDayList.getSelectedIndex();
			
			int startMonth = startMonthList.getSelectedIndex();
			int endMonth = endMonthList.getSelectedIndex();
			
			int startYear = 2020 - startYearList.getSelectedIndex();
			int endYear = 2020 - endYearList.getSelectedIndex();
			
			if (startYear < endYear)
				validDate = true;
			else if (startYear == endYear)
				if 	(startMonth < endMonth)
					validDate = true;
				else if (startMonth == endMonth)
					if(startDay < endDay)
						validDate = true;
					else
						validDate = false;
				else
					validDate = false;
			else
				validDate = false;
			if (!validDate) {
				submitButton.setEnabled(false);
				errorLabel.setText("Invalid date range");
			} else {
				submitButton.setEnabled(true);
				errorLabel.setText("");
				// A range that crosses a year boundary only adds a warning to the status line;
				// submit stays enabled.
				if (endYear != startYear) {
					statusLabel.setText("Large reports may take time");
				}
			}
		} catch (Error | Exception e) {
			submitButton.setEnabled(false);
			errorLabel.setText("Error validating date");
			Log.error(LOG_ID, "Error validating date", e);
		}
	}
	
	
	/**
	 * Lays out one column per entry that received a reply, sorted by display name. Row 0 holds the
	 * name, row 1 the report kind, and the lines start at row 2. The height is two plus the
	 * longest line list; for example, entries with 3 and 5 lines give 7 rows by 2 columns, and the
	 * shorter column's unused cells stay null.
	 */
	private void exportReportCSV() {
		try {
			ArrayList<ReportData> orderedSet = new ArrayList<ReportData>();
			int rows = 0;
			for (Map.Entry<String, ReportData> entry : unitReports.entrySet()) {
				ReportData report = entry.getValue();
				if(report.reportSet == null) {
					// Removing during iteration is allowed on a ConcurrentHashMap. It also keeps
					// unitReports.size() equal to the number of columns used below.
					unitReports.remove(entry.getKey());
					continue;
				}
				orderedSet.add(report);
				if(report.reportSet.size() > rows) rows = report.reportSet.size();
			}
			Collections.sort(orderedSet);
			String csvData[][] = new String[rows+2][unitReports.size()]; 
			int column = 0;
			for(ReportData report : orderedSet) {
				String title;
				switch (report.reportType) {
					case ReportData.RADAR_RECORD:
						title = "Sensor Records";
						break;
					case ReportData.MESSAGEBOARD_CONNECTEDNESS:
						title = "Connectedness";
						break;
					case ReportData.MESSAGEBOARD_DISPLAY:
						title = "Display History";
						break;
					case ReportData.CAMERA_CONNECTEDNESS:
						title = "Cam Connectedness";
						break;
					case ReportData.RST_CONNECTEDNESS:
						title = "RST Connectedness";
						break;
					case ReportData.ARROWBOARD_CONNECTEDNESS:
						title = "ArrowBoard Connectedness";
						break;
					default:
						title = "Unknown";
				}
				csvData[0][column] = report.displayName;
				csvData[1][column] = title;
				for(int i = 0; i < report.reportSet.size(); i++) {
					csvData[i + 2][column] = report.reportSet.get(i);
				}
				column++;
			}
			// Restores the cursor that actionPerformed set to waiting when the request started.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// Uses the file chosen in the export dialog opened by the submit button, so this runs
			// only after that dialog has been created.
			File file = exportDialog.getFile();
			exporter.export(file, csvData);
			statusLabel.setText("Report complete");
			Log.info(LOG_ID, "Performance report generated");
		} catch(Exception | Error e) {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			errorLabel.setText("Error exporting CSV");
			Log.error(LOG_ID, "Error exporting CSV", e);
		}
		
	}
	
	@Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
      
        if (source == cancelButton)
        {
        	dispose();
        	return;
        }
        
        // Day and year changes only need revalidation; month changes also have to swap the day
        // list first.
        if (source == startDayList || source == endDayList || source == startYearList || source == endYearList) {
        	validateDate();
        }
	    
	    if (source == startMonthList) {
	    	int currentMonth = startMonthList.getSelectedIndex();
	    	int currentDay = startDayList.getSelectedIndex();
	    	// Swapping the model resets the selection to day 1. The old day index is kept only if
	    	// it fits; for example, the 31st (index 30) changed to April (30 entries) falls back
	    	// to day 1.
	    	startDayList.setModel(new DefaultComboBoxModel<Integer>(getCurrentMonth(currentMonth)));
	    	if (currentDay < getCurrentMonth(currentMonth).length)
	    		startDayList.setSelectedIndex(currentDay);
	    	validateDate();
	    }
	    
	    if (source == endMonthList) {
	    	int currentMonth = endMonthList.getSelectedIndex();
	    	int currentDay = endDayList.getSelectedIndex();
	    	endDayList.setModel(new DefaultComboBoxModel<Integer>(getCurrentMonth(currentMonth)));
	    	if (currentDay < getCurrentMonth(currentMonth).length)
	    		endDayList.setSelectedIndex(currentDay);
	    	validateDate();
	    }
	    
	    if (source == jobsiteList) {
	    	int index = jobsiteList.getSelectedIndex();
	    	// Index 0 is the "Full Organization" entry added first in the constructor.
	    	if (index == 0)
	    		fullOrg = true;
	    	else
	    		fullOrg = false;
	    }
        
        if (source == submitButton)
        {
    	  	// Opens the save dialog, whose default folder is read from preferences with "." as the
    	  	// fallback. A return value of 1 starts the request.
    	  	exportDialog = new ExportDataDialog(this, exporter, "Performance Report", CommandCenter.preferences.get("Bad Battery Report Save Path", "."));
   			int retVal = exportDialog.getValue();
    	  	if (retVal == 1) {
    	  		// The wait cursor stays until exportReportCSV finishes, and submit is disabled so
    	  		// the same request can't be sent again while replies are pending.
    	  		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    	  		submitButton.setEnabled(false);
        		generateReport();
    	  	}
        }
    }

	/**
	 * Has an empty body, so change events that reach it do nothing.
	 */
	@Override
	public void stateChanged(ChangeEvent ev) {
		
	}
}
