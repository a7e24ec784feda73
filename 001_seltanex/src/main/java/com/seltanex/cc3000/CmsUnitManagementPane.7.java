package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.RadarConstants;
import com.seltanex.util.Utilities;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane
	implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	// GUI Components
	private JLabel voltageLabel;
	
	// Current value for the progress display
	private volatile int progressValue = -1;
	
	public String radarUnits = "";
	public String moduleType;
	public int rowCount = 3;
	public int modulesPerRow = 8;
	public HashMap<String, String> configurationVariables = new HashMap<>();
	private int photocellReading = -1;
	private volatile InfoEmsCurrentDataPacket currentEmsData = null;
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	
	private static final Color AMBER = new Color(0xbfa900);
	private static final Color GREEN = new Color(0x00a000);
	private static final Color RED = new Color(0xa00000);
	
	/**
	 * Updates the battery voltage status label.
	 */
	public void setBatteryVoltageLabel()
	{
		String color = null;
		String conservation = null;
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append(SolartechVsAgile.solartech ? TR.get("Battery Voltage:") : TR.get("Power Supply Voltage:"));
		sb.append(" ");
		if(currentEmsData != null)
		{
			double voltage = currentEmsData.batteryVolts;
			double ba = currentEmsData.loadAmps;
			double sv = currentEmsData.solarVolts;
			double sa = currentEmsData.solarAmps;
			// Net energy is solar input power minus load power, in watts. For example, 14.0V at 3A
			// in and 12.5V at 2A out gives 42 - 25 = +17W.
			double net_energy = sv*sa - voltage*ba;
			if(voltage >= 12.4)
				color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
			else if(voltage >= 12.0)
			{
				color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
			}
			else
			{
				color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
			}
			sb.append("<b style=\"color: #");
			sb.append(color);
			sb.append("\">");
			sb.append(String.format("%.2fV", voltage));
			sb.append("</b> ");
			if(conservation != null)
			{
				sb.append(conservation);
				sb.append(" ");
			}
			color = null;
			// The solar voltage is coloured only when the photocell reading is above 2000. At or
			// below that, a low panel voltage is expected, so the value is shown without a colour.
			if(photocellReading > 2000)
			{
				if(sv > 14.4)
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				else if(sv > 8)
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				else
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
			}
			sb.append(TR.get("Solar Voltage:")); sb.append(" ");
			if(color != null)
			{
				sb.append("<b style=\"color: #"); sb.append(color); sb.append(";\">");
			}
			sb.append(String.format("%.2fV", sv));
			if(color != null)
			{
				sb.append("</b>");
			}
			sb.append(" ");
			color = null;
			if(photocellReading > 2000)
			{
				double[] rng;
				// The net-energy band widens as the battery voltage falls. At 13.0V or above, +3W
				// or more is green and below -5W is red. Below 12.5V the limits are ±30W, so the
				// display tolerates larger swings when the battery is low.
				if(voltage >= 13.0)
					rng = new double[]{-5, 3};
				else if(voltage >= 12.8)
					rng = new double[]{-8, 6};
				else if(voltage >= 12.5)
					rng = new double[]{-16, 16};
				else
					rng = new double[]{-30, 30};
				if(net_energy >= rng[1])
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				else if(net_energy >= rng[0])
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				else
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
			}
			sb.append(TR.get("Net Energy Generation:")); sb.append(" ");
			if(color != null)
			{
				sb.append("<b style=\"color: #"); sb.append(color); sb.append(";\">");
			}
			sb.append(String.format("%+.2fW", net_energy));
			if(color != null)
			{
				sb.append("</b>");
			}
			sb.append(" ");
		}
		else
		{
			// Without live EMS data, the voltage comes from the configuration variables. If
			// "Battery Voltage" is absent, value is null and the length call below throws. If it
			// is not numeric, color stays null and the literal text "null" ends up in the style.
			String value = configurationVariables.get("Battery Voltage");
			color = null;
			try
			{
				double voltage = Double.parseDouble(value);
				if(voltage >= 12.4)
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				else if(voltage >= 12.0)
				{
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
				}
				else
				{
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
				}
			}
			catch(Exception ex) { ex.printStackTrace(); }
			sb.append("<b style=\"color: #"); sb.append(color); sb.append("\">");
			// The raw string is cut to 5 characters for display, so "12.4567" shows as "12.45".
			sb.append(value.length() > 5 ? value.substring(0, 5) : value);
			sb.append("</b> ");
			if(conservation != null)
			{
				sb.append(conservation);
				sb.append(" ");
			}
		}
		String source = configurationVariables.get("Power Source");
		// Only an empty string suppresses the suffix. A missing "Power Source" entry shows as "
		// (null)".
		String sourceText = "".equals(source) ? "" : " ("+source+")";
		sb.append(sourceText);
		sb.append("</html>");
		voltageLabel.setText(sb.toString());
	}	// End of the setBatteryVoltageLabel() Function
	
	/**
	 * Sets the NTCIP status for the unit.  If NTCIP is switched off, the
	 * unit will be rebooted.  Setting the param to the exisiting setting
	 * will result in no action being taken.
	 * 
	 * @param control the new value for the NTCIP control status.
	 */
	public void setNtcipControl(String control)
	{
		// Resending the current value is skipped. Without this check, sending "disabled" again
		// would reboot the unit again.
		if ( control.equals(ntcipControl) )
			return;
		
		try {
			infoDaemon.sendConfiguration("NTCIP Interface Control", control);
		} catch ( IOException ex ) {
			alert(TR.get("Unable to set the NTCIP status: ") + ex);
		}		
		
		// Disabling NTCIP requires a restart.
		if ( "disabled".equals(control) )
			rebootUnit();
	}
	
	
	/**
	 * Returns the input stream of the given file in the resources directory.
	 */
	private InputStream getResourceAsStream(String resourceName) {
	    return getClass().getClassLoader().getResourceAsStream(resourceName);
	}
	private DisplayDriverProtocol displayDriver;

	private InfoProtocol infoDaemon;
	private volatile boolean sendingFontListToUnit = false;
	
	/**
	 * Sends the font list file for the specified fonts.
	 * 
	 * @param which the prefix of the font list resource
	 */
	public void sendFontList(String which)
	{
		String list = FileUtils.slurp(getResourceAsStream("fonts/"+which+"_fontList.txt"));
		
		if ( null == list || "".equals(list) )
		{
			alert(TR.get("Unable to find font list to send."));
			return;
		}
		
		// During a reset, the reset's own progress counter keeps running and no new progress
		// dialog is opened. Otherwise this send gets its own two-step progress display.
		if (!resetInProgress)
			initializeProgressDisplay("Sending font list...", 2);
		sendingFontListToUnit = true;
		
		try {
			infoDaemon.sendFontList(list);
			
			if (resetInProgress)
				displayProgress(++resetProgress);
			else
				displayProgress(++progressValue);
		} catch ( Exception ex ) {
			if (!resetInProgress)
				clearProgress();
			alert(TR.get("Unable to send font list: ")+ex);
		}	
	}	// End of the sendFontList Function
	
	/**
	 * Sets the solar panel's position.
	 * @param orientation the new orientation
	 */
	public void setSolarPanelPosition(int orientation)
	{
		try {
			infoDaemon.setSolarPanelOrientation(orientation);
		} catch ( IOException ex ) {
			alert(TR.get("Unable to set the solar panel position: ")+ex);
		}
		
	}
	
	public int getRowCount()
	{
		return this.rowCount;
	}
	
	public int getModulesPerRow()
	{
		return this.modulesPerRow;
	}
	
	
	/**
	 * Instructs the driver to set the module type on the unit.
	 * 
	 * @param type the new module type
	 */
	public void setModuleType(String type)
	{
		if ( type.equals(moduleType) )
			return;
		
		try {
			infoDaemon.sendConfiguration("Module Type", type);
		} catch ( IOException ex ) {
			alert(TR.get("Unable to set the module type: ")+ex);
		}
	}
	
	/**
	 * Turns test mode on or off, if supported
	 */
	public void setTestMode(boolean on)
	{
		if (displayDriver.getProtocolVersion() < 2)
		{
			alert(TR.get("The unit is not running software which supports remote module testing."));
		}
		else
		{
			try
			{
				displayDriver.setTestMode(on);
			}
			catch (IOException ex)
			{
				alert(new StringBuilder().append(TR.get("Unable to set the test mode:")).append(" ").append(ex).toString());
			}
		}
	}
	
	public void setTestMode(int mode)
	{
		// Software at version 2.1.1 or later takes a numeric test mode as a command. Older units
		// support only on/off through the display driver, and -1 means off.
		if (Utilities.compareVersions(softwareVersion, "2.1.1"))
		{
			try
			{
				sendCommand("Set Sign Panel Test Mode", Integer.toString(mode));
			}
			catch (IOException ex)
			{
				alert(new StringBuilder().append(TR.get("Unable to set the test mode:")).append(" ").append(ex).toString());
			}
		}
		else
			setTestMode(mode != -1);
	}
	
	/**
	 * Instructs the driver to test a sign module.
	 * 
	 * @param row the row of the module
	 * @param column the column of the module
	 * @param pattern the test pattern
	 */
	public void testModule(int row, int column, int pattern)
	{
		if (displayDriver.getProtocolVersion() < 2)
		{
			alert(TR.get("The unit is not running software which supports remote module testing."));
		}
		else
		{
			try
			{
				displayDriver.testModule(row, column, pattern);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to test the module: ")+ex);
			}
		}
	}
	
	/**
	 * Instructs the driver to test all modules with the given pattern.
	 * 
	 * @param pattern the test pattern
	 */
	public void testSignPanel(int pattern)
	{
		// Older software has no whole-panel test command, so each module is tested in turn. The 15
		// ms pause between modules spaces out the requests. For 3 rows of 8 modules, that adds
		// about 360 ms.
		if (!Utilities.compareVersions(softwareVersion, "2.1.1"))
		{
			// Older software: test each module one at a time
			int rc = this.getRowCount();
			int mpr = this.getModulesPerRow();
			for(int j = 0; j < rc; j++)
				for(int i = 0; i < mpr; i++)
				{
					testModule(j, i, pattern);
					try
					{
						Thread.sleep(15);
					}
					catch (InterruptedException ex)
					{}
				}
		}
		else
		{
			try
			{
				sendCommand("Test Sign Panel", Integer.toString(pattern));
			}
			catch (IOException ex)
			{
				alert(new StringBuilder().append(TR.get("Unable to send the sign test command:")).append(" ").append(ex).toString());
			}
		}
	}
	
	/**
	 * The unit's name.
	 */
	public final String unitName;
	public String softwareVersion = "";
	public String ntcipControl = "";
	
	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();
	public void requestConfigurationVariable(String id, AugmentedRunnable<String> r)
	{
		try
		{
			// The callback is queued before the request is sent, so it is already in place when
			// the reply arrives.
			configurationVariableQueue.add(id, r);
			infoDaemon.requestConfiguration(id);
		}
		catch (IOException ex)
		{
			alert(new StringBuilder().append(TR.get("Unable to get ")).append(id).append(": ").append(ex).toString());
		}
	}
	public void requestConfigurationVariable(String id)
	{
		try
		{
			infoDaemon.requestConfiguration(id);
		}
		catch (IOException ex)
		{
			alert(new StringBuilder().append(TR.get("Unable to get ")).append(id).append(": ").append(ex).toString());
		}
	}
	public void sendConfigurationVariable(String id, String value)
	{
		try
		{
			infoDaemon.sendConfiguration(id, value);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set ")+id+" "+TR.get("to")+" "+value+": "+ex);
		}
	}
	private int commandID = 0;
	public int sendCommand(String command, String params) throws IOException
	{
		// The ID wraps to 0 after 0xFFFFFF, so it always fits in 24 bits. The "+" binds before
		// "&", so the increment happens first. For example, 0xFFFFFF becomes 0x1000000, which is
		// masked to 0.
		int id = commandID = commandID + 1 & 0xFFFFFF;
		infoDaemon.sendCommand(command, id, params);
		return id;
	}
	
	/**
	 * Actions waiting for files downloaded from the unit, keyed by file name.
	 */
	public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<InfoFileManagementPacket>();
	public ArrayList<Runnable> fetchRadarQueue = new ArrayList<Runnable>();
	
	/**
	 * Retrieves the radar log files and saves them in a single, combined CSV file.
	 * @param f the file to write the readings to.
	 */
	public void retrieveRadarStatistics(File f, boolean reportErrorsToUser)
	{
		// A ".csv" extension is added when the chosen file lacks one. The same rule appears in the
		// two methods below.
		if (!"csv".equals(ExtensionFilter.getExtension(f)))
			f = new File(f.getPath()+".csv");
		// radarSaveFile is shared by all three retrievals. Starting a new one before the previous
		// one finishes changes where the earlier data is written.
		radarSaveFile = f;
		initializeProgressDisplay(TR.get("Retrieving radar statistics..."), 4);
		fetchRadarFiles(new String[] {"/var/radar/log_0.csv", "/var/radar/log_1.csv"}, "\"Year\",\"Month\",\"Day\",\"Time\",\"# of Readings\",\"Mean\",\"Median\",\"Mode\",\"Standard Deviation\",\"Lowest Reading\",\"Highest Reading\"\r\n", reportErrorsToUser);
	}	// End of the retrieveRadarStatistics() Function
	
	/**
	 * Retrieves the radar histogram files and saves them in a single, combined CSV file.
	 * @param f the file to write the histogram to.
	 */
	public void retrieveRadarHistogram(File f, boolean reportErrorsToUser)
	{
		if (!"csv".equals(ExtensionFilter.getExtension(f)))
			f = new File(f.getPath()+".csv");
		radarSaveFile = f;
		initializeProgressDisplay(TR.get("Retrieving radar histogram..."), 8);
		// The header row matches the unit's radar units. Index 1 is used for "KPH" and index 0 for
		// anything else.
		fetchRadarFiles(new String[] {"/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv", "/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv"}, RadarConstants.HISTOGRAM_HEADER_STRING["KPH".equals(radarUnits) ? 1:0], reportErrorsToUser);
	}	// End of the retrieveRadarHistogram() Function
	
	/**
	 * Retrieves the radar HR Analyzer files and saves them in a single, combined CSV file.
	 * @param f the file to write the data to.
	 */
	public void retrieveRadarHRAnalyzer(File f, boolean reportErrorsToUser)
	{
		if (!"csv".equals(ExtensionFilter.getExtension(f)))
			f = new File(f.getPath()+".csv");
		radarSaveFile = f;
		initializeProgressDisplay(TR.get("Retrieving HR Analyzer data..."), 8);
		fetchRadarFiles(new String[] {"/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv", "/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv"}, RadarConstants.HR_ANALYZER_HEADER_STRING["KPH".equals(radarUnits) ? 1:0], reportErrorsToUser);
	}	// End of the retrieveRadarHRAnalyzer() Function
	
	/**
	 * Four slots, one per file in the longest request (histogram and HR Analyzer each fetch four).
	 * A request that lists more than four files would overflow this array.
	 */
	private final byte[][] radarFileData = new byte[4][];
	private File radarSaveFile = null;
	private String[] fetchedRadarFiles = null;
	/**
	 * Handles fetching a list of files and writing the result into a specified file.
	 */
	private void fetchRadarFiles(String[] files, final String header, final boolean reportErrorsToUser)
	{
		fetchedRadarFiles = files;
		for(int i = 0; i < files.length; i++)
			radarFileData[i] = null;
		// Unused slots are marked as already received
		for(int i = files.length; i < radarFileData.length; i++)
			radarFileData[i] = NULL_BYTE_ARRAY;
		try
		{
			for(int i = 0; i < files.length; i++)
			{
				final int index = i;
				downloadedFiles.add(files[i], new AugmentedRunnable<InfoFileManagementPacket>() {
					@Override
					public void run(InfoFileManagementPacket p)
					{
						Log.info("CMS", "Got file %s", p.getFile());
						radarFileData[index] = p.getData();
						// The progress bar advances once when each file is requested and once when
						// it arrives. That is why the maximum is twice the file count: 4 for two
						// statistics files, 8 for four histogram or HR Analyzer files.
						displayProgress(++progressValue);
						// Each file's callback runs this check, and only the callback that fills
						// the last null slot goes on to write the combined file. The files can
						// arrive in any order.
						for(byte[] data : radarFileData)
						{
							if(data == null)
								return;
						}
						writeRadarStatistics(header, reportErrorsToUser);
					}
				});
				infoDaemon.getFile(files[i]);
				displayProgress(++progressValue);
			}
		}
		catch (Exception ex)
		{
			// Once a request fails, the files already registered in downloadedFiles keep their
			// callbacks. Clearing fetchedRadarFiles and the progress bar stops this run from
			// looking active.
			fetchedRadarFiles = null;
			clearProgress();
			if (reportErrorsToUser)
				alert(new StringBuilder().append(TR.get("Unable to request the radar log files: ")).append(ex).toString());
		}
	}	// End of the fetchRadarFiles() Function
	
	/**
	 * The three exports run one after another. Each Runnable queues the next step before starting
	 * its own retrieval, and the last step asks whether to clear all ten radar files. Only the
	 * first retrieval reports errors to the user. The file names take today's date, with month and
	 * day padded with spaces rather than zeros, so June 5 becomes " 6- 5".
	 */
	public void retrieveRadarAll(final File base)
	{
		Calendar c = Calendar.getInstance();
		File f1 = new File(base + File.separator + String.format("%s Radar Statistics %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE)));
		// Each step is added to fetchRadarQueue before its retrieval starts, so the step is
		// waiting when the previous write completes.
		fetchRadarQueue.add(new Runnable() {
			@Override
			public void run()
			{
				File f2 = new File(base + File.separator + new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))));
				fetchRadarQueue.add(new Runnable() {
					@Override
					public void run()
					{
						File f3 = new File(base + File.separator + new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE))));
						fetchRadarQueue.add(new Runnable() {
							@Override
							public void run()
							{
								if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ControlCenter.frame,
										TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"),
										TR.get("Confirm Radar Statistics Clear"),
										JOptionPane.YES_NO_OPTION))
									clearRadarStatistics(new String[] {"/var/radar/log_0.csv", "/var/radar/log_1.csv", "/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv", "/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv", "/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv", "/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv"});
							}
						});
						retrieveRadarHRAnalyzer(f3, false);
					}
				});
				retrieveRadarHistogram(f2, false);
			}
		});
		retrieveRadarStatistics(f1, true);
	}	// End of the retrieveRadarAll() Function
		
	/**
	 * This shared empty array marks a radar slot with no file to wait for. It is distinct from
	 * null, which means the file is still outstanding.
	 */
	private final static byte[] NULL_BYTE_ARRAY = new byte[0];

} // End of the CmsUnitManagementPane Class
