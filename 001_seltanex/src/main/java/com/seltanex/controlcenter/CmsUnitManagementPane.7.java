package com.seltanex.controlcenter;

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
import java.util.Arrays;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	private DisplayDriverProtocol displayDriver;
	private InfoProtocol infoDaemon;
	private JLabel voltageLabel;

	private volatile int progressValue = -1;
	
	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<>();
	
	public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<>();
	
	// Information we keep track of about the unit.
	public final String unitName;
	public String softwareVersion = "";
	public String ntcipControl = "";
	public String radarUnits = "";
	public String moduleType;
	public int rowCount = 3;
	public int modulesPerRow = 8;
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	private int photocellReading = -1;
	private volatile InfoEmsCurrentDataPacket currentEmsData = null;
	
	private volatile boolean sendingFontListToUnit = false;
	
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	
	// Radar statistics and histogram files needed for writing to user's file system
	private final byte[][] radarFileData = new byte[4][];
	private File radarSaveFile = null;
	private String[] fetchedRadarFiles = null;

	private static final Color AMBER = new Color(191, 169, 0);
	private static final Color GREEN = new Color(0, 160, 0);
	private static final Color RED = new Color(160, 0, 0);

	private static final byte[] NULL_BYTE_ARRAY = new byte[0];

	public void setBatteryVoltageLabel() {
		String color = null;
		String conservation = null;
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append( SolartechVsAgile.solartech ? TR.get( "Battery Voltage:" ) : TR.get( "Power Supply Voltage:" ) );
		sb.append(' ');
		if ( currentEmsData != null ) {
			double voltage = currentEmsData.batteryVolts;
			double ba = currentEmsData.batteryAmps;
			double sv = currentEmsData.solarVolts;
			double sa = currentEmsData.solarAmps;
			// Positive means the panel supplies more power than the battery draws. For example,
			// 15V*2A - 12.5V*1A gives +17.5W.
			double net_energy = sv * sa - voltage * ba;
			// The battery thresholds are green at 12.4V and above, and amber from 12.0V up to
			// 12.4V. Red and amber also add the power-conservation hint.
			if ( voltage >= 12.4 ) {
				color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue()); 
			}	else if ( voltage >= 12.0 )	{
				color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
			} else {
				color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
				conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
			}
			sb.append("<b style=\"color: #");
				sb.append(color);
				sb.append("\">");
				sb.append(String.format("%.2fV", voltage));
				sb.append("</b> ");
			if ( conservation != null ) {
				sb.append(conservation);
				sb.append(" ");
			}
			color = null;
			// Solar and net-energy colours are applied only above this photocell reading.
			// Otherwise those values show uncoloured.
			if ( photocellReading > 2000 ) {
				if ( sv > 14.4 ) {
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
				} else if (sv > 8.0) {
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
				} else {
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
				}
			}
			sb.append( TR.get( "Solar Voltage:" ) );
			sb.append(' ');
			if ( color != null ) {
				sb.append("<b style=\"color: #");
					sb.append(color);
					sb.append(";\">");
			}
			sb.append( String.format( "%.2fV", sv ) );
			if ( color != null ) {
				sb.append("</b>");
			}
			sb.append(' ');
			color = null;
			if ( photocellReading > 2000 ) {
				double[] range;
				// Daytime charging limits (below)
				if ( voltage >= 13.0 ) {
					range = new double[]{ -5.0, 3.0 };
				} else if ( voltage >= 12.8 ) {
					range = new double[]{ -8.0, 6.0 };
				} else if ( voltage >= 12.5 ) {
					range = new double[]{ -16.0, 16.0 };
				} else {
					range = new double[]{ -30.0, 30.0 };
				}
				if ( net_energy >= range[1] ) { // Above the upper limit, energy charge is green
					color = String.format( "%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue() );
				} else if ( net_energy >= range[0] ) { // Between limits, energy charge is amber
					color = String.format( "%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue() );
				} else { // Below low limit
					color = String.format( "%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue() );
				}
			}
			sb.append( TR.get( "Net Energy Generation:" ) );
			sb.append(' ');
			if ( color != null ) {
				sb.append("<b style=\"color: #");
					sb.append(color);
					sb.append(";\">");
			}
			sb.append( String.format( "%+.2fW", net_energy ) );
			if ( color != null )
				sb.append("</b>");
			sb.append(' ');
		} else {
			// With no EMS data, the configuration value is shown instead, cut to 5 characters. If
			// it is missing or unparsable, color stays null and the style prints "#null".
			String value = configurationVariables.get("Battery Voltage");
			color = null;
			try {
				double voltage = Double.parseDouble(value);
				if ( voltage >= 12.4 ) {
					color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue()); 
				}	else if ( voltage >= 12.0 )	{
					color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
				} else {
					color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
					conservation = SolartechVsAgile.solartech ? TR.get( "(see Power Conservation in CMS Unit menu)" ) : TR.get( "(see Power Conservation in EMC Unit menu)" );
				}
			} catch ( Exception ex ) {
				warn(ex);
			}
			sb.append("<b style=\"color: #");
			sb.append(color);
			sb.append("\">");
			sb.append(value.length() > 5? value.substring(0, 5): value);
			sb.append("</b> ");
			if ( conservation != null ) {
				sb.append(conservation);
				sb.append(" ");
			}
		}
		String source = configurationVariables.get("Power Source");
		// An empty source adds nothing. A null source prints "(null)".
		String sourceText = "".equals(source) ? "" : " (" + source + ")";
		sb.append(sourceText);
		sb.append("</html>");
		this.voltageLabel.setText(sb.toString());
	}

	public void setNtcipControl(String control) {
		// Sending the current value again is skipped. Disabling NTCIP also reboots the unit, even
		// when the configuration send failed.
		if(control.equals(this.ntcipControl)) {
			return;
		}
		try {
			this.infoDaemon.sendConfiguration("NTCIP Interface Control", control);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the NTCIP status: " ) + ex);
		}
		
		if ("disabled".equals(control)) {
			rebootUnit();
		}
	}
	
	private InputStream getResourceAsStream(String resourceName) {
		ClassLoader classLoader = getClass().getClassLoader();
		return classLoader.getResourceAsStream(resourceName);
	}
	
	public void sendFontList(String which) {
		String list = FileUtils.slurp(getResourceAsStream("fonts/" + which + "_fontList.txt"));
		if(list == null || "".equals(list)) {
			alert( TR.get( "Unable to find font list to send." ) );
			return;
		}
		// During a reset, progress is counted on the reset's own counter and the reset's display
		// is kept. Otherwise a 2-step display is started for this send.
		if ( !this.resetInProgress )
			this.initializeProgressDisplay("Sending font list...", 2);
		// The flag is set before sending and is not cleared here, even on failure.
		this.sendingFontListToUnit = true;
		try {
			this.infoDaemon.sendFontList(list);
			if ( this.resetInProgress )
				this.displayProgress(++this.resetProgress);	
			else 
				this.displayProgress(++progressValue);
		} catch ( Exception ex ) {
			if ( !this.resetInProgress )
				this.clearProgress();
			alert( TR.get( "Unable to send font list: " ) + ex );
		}
	}

	public void setSolarPanelPosition(int orientation) {
		try {
			this.infoDaemon.setSolarPanelOrientation(orientation);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the solar panel position: " ) + ex );
		}
	}
	
	public int getRowCount() {
		return this.rowCount;
	}

	public int getModulesPerRow() {
		return this.modulesPerRow;
	}
	
	public void setModuleType(String type) {
		if(type.equals(this.moduleType)) {
			return;
		}
		try {
			this.infoDaemon.sendConfiguration("Module Type", type);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the module type: " ) + ex );
		}
	}

	public void setTestMode(boolean on) {
		// Remote module testing needs display driver protocol version 2 or higher.
		if(this.displayDriver.getProtocolVersion() < 2) {
			alert( TR.get( "The unit is not running software which supports remote module testing." ) );
			return;
		}
		try {
			this.displayDriver.setTestMode(on);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set the test mode:" ) + " " + ex );
		}
	}

	public void setTestMode(int mode) {
		// Units at or beyond 2.1.1 take a single command with the mode number. Older units only
		// support on/off, so -1 maps to off and any other value maps to on.
		if(Utilities.compareVersions(this.softwareVersion, "2.1.1")) {
			try {
				this.sendCommand("Set Sign Panel Test Mode", Integer.toString(mode));
			} catch(IOException ex) {
				alert( TR.get( "Unable to set the test mode:" ) + " " + ex );
			}
		} else {
			setTestMode(mode != -1);
		}
	}

	public void testModule(int row, int column, int pattern) {
		if(this.displayDriver.getProtocolVersion() < 2) {
			alert( TR.get( "The unit is not running software which supports remote module testing." ) );
			return;
		}
		try {
			this.displayDriver.testModule(row, column, pattern);
		} catch(IOException ex) {
			alert( TR.get( "Unable to test the module: " ) + ex );
		}
	}
	
	public void testSignPanel(int pattern) {
		if(Utilities.compareVersions(this.softwareVersion, "2.1.1")) {
			try {
				this.sendCommand("Test Sign Panel", Integer.toString(pattern));
			} catch(IOException ex) {
				alert( TR.get( "Unable to send the sign test command:" ) + " " + ex );
			}
		} else {
			// Older software: test each module one at a time
			int rc = this.getRowCount();
			int mpr = this.getModulesPerRow();
			for(int j = 0; j < rc; j++) {
				for(int k = 0; k < mpr; k++) {
					this.testModule(j, k, pattern);
					// There is a 15ms pause between per-module tests on older software. The
					// default 3x8 layout takes about 360ms.
					try { Thread.sleep(15); } catch(InterruptedException e) { }
				}
			}
		}
	}
	
	public void requestConfigurationVariable(String id, AugmentedRunnable<String> r) {
		try {
			// The callback is queued before the request is sent. If the send fails the callback
			// stays queued.
			configurationVariableQueue.add(id, r);
			infoDaemon.requestConfiguration(id);
		} catch (IOException ex) {
			Log.warn("CMS", ex );
			alert( TR.get( "Unable to get " ) + id + ": " + ex );
		}
	}
	
	public void requestConfigurationVariable(String id) {
		try {
			this.infoDaemon.requestConfiguration(id);
		} catch(IOException ex) {
			alert( TR.get( "Unable to get " ) +  id + ": " + ex );
		}
	}

	public void sendConfigurationVariable(String id, String value) {
		try {
			this.infoDaemon.sendConfiguration(id, value);
		} catch(IOException ex) {
			alert( TR.get( "Unable to set " ) +  id + " " + TR.get( "to" ) + " " + value + ": " + ex );
		}
	}
	
	private int commandID = 0;
	public int sendCommand(String command, String params) throws IOException {
		// IDs wrap within 24 bits. After 0xFFFFFF the next ID is 0, then 1 again.
		int id = commandID = (commandID + 1) & 0xFFFFFF;
		this.infoDaemon.sendCommand(command, id, params);
		return id;
	}
	
	
	public void retrieveRadarStatistics(File f, boolean reportErrorsToUser ) {
		// A ".csv" extension is appended when it is missing, so "stats" becomes "stats.csv".
		if ( !"csv".equals(ExtensionFilter.getExtension(f)) ) {
			f = new File(f.getPath() + ".csv");
		}
		radarSaveFile = f;

		initializeProgressDisplay(TR.get("Retrieving radar statistics..."), 4);
		
		Log.info("CMS", "%s fetching radar statistics to %s", unitName, radarSaveFile);
		
		// Statistics uses two logs and leaves the remaining two slots empty.
		fetchRadarFiles( new String[] { "/var/radar/log_0.csv", "/var/radar/log_1.csv" },
				"\"Year\",\"Month\",\"Day\",\"Time\",\"# of Readings\",\"Mean\",\"Median\",\"Mode\",\"Standard Deviation\",\"Lowest Reading\",\"Highest Reading\"\r\n",
				reportErrorsToUser );
	}
	
	public void retrieveRadarHistogram(File f, boolean reportErrorsToUser ) {
		if ( !"csv".equals(ExtensionFilter.getExtension(f)) ) {
			f = new File(f.getPath() + ".csv");
		}
		radarSaveFile = f;

		initializeProgressDisplay(TR.get("Retrieving radar histogram..."), 8);
		// Both mph and kph files are fetched. The header chosen follows the unit's configured
		// radar units.
		fetchRadarFiles( new String[] { 
				"/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv",
				"/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv" }, RadarConstants.HISTOGRAM_HEADER_STRING[ "KPH".equals(radarUnits) ? 1 : 0 ], reportErrorsToUser );
	}

	public void retrieveRadarHRAnalyzer(File f, boolean reportErrorsToUser) {
		if ( !"csv".equals(ExtensionFilter.getExtension(f)) ) {
			f = new File(f.getPath() + ".csv");
		}
		radarSaveFile = f;

		initializeProgressDisplay(TR.get("Retrieving HR Analyzer data..."), 8);
		fetchRadarFiles( new String[] { 
				"/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv",
				"/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv" }, RadarConstants.HR_ANALYZER_HEADER_STRING[ "KPH".equals(radarUnits) ? 1 : 0 ], reportErrorsToUser );
	}

	/**
	 * Fetches up to radarFileData.length (4) files. Each file gets its own download callback, and
	 * the CSV is written only once every slot is non-null. Passing more than 4 paths would
	 * overflow radarFileData. Progress advances once per request and once per arrival, so 2 files
	 * take 4 steps and 4 files take 8, matching the totals the callers pass.
	 */
	private void fetchRadarFiles( final String[] files, final String header, boolean reportErrorsToUser ) {
		Log.info("CMS", "%s.fetchRadarFiles(%s, %s, %b)", unitName, Arrays.toString(files), header, reportErrorsToUser );
		fetchedRadarFiles = files;
		for ( int i = 0; i < files.length; ++i ) {
			radarFileData[ i ] = null;
		}
		// Slots without a file to fetch count as already received
		for ( int i = files.length; i < radarFileData.length; ++i ) {
			radarFileData[ i ] = NULL_BYTE_ARRAY;
		}
		try {
			for ( int i = 0; i < files.length; ++i ) {
				final String file = files[ i ];
				final int index = i;
				// The callback is registered under the file path before getFile is called, so a
				// reply that arrives quickly still finds its handler.
				downloadedFiles.add(file, p -> {
					try {
						Log.info("CMS", "%s.fetchRadarFiles: Got file %s", unitName, p.getFile() );
						// Callbacks for different files may run on other threads. The write and
						// the completeness scan lock the same array so that each one sees the
						// others' stores.
						synchronized( radarFileData ) {
							radarFileData[ index ] = p.getData();
						}
						Log.info("CMS", "%s.fetchRadarFiles: stored the data", unitName, p.getFile() );
						displayProgress( ++progressValue );
						// See if they're all here
						synchronized( radarFileData ) {
							for ( int j = 0; j < radarFileData.length; ++j ) {
								if ( radarFileData[ j ] == null ) {
									Log.info("CMS", "radarFileData[%d] == null", j);
									return;
								}
							}
						}
						Log.info("CMS", "%s.fetchRadarFiles: we've got everything, writing the statistics", unitName, p.getFile() );
						// Reached only after every slot is filled.
						writeRadarStatistics( header, reportErrorsToUser );
					} catch ( Exception | Error ex1 ) {
						Log.error("CMS", unitName + ": ", ex1);
					}
				});
				infoDaemon.getFile(file);
				displayProgress( ++progressValue );
			}
		} catch ( Exception ex ) {
			// On a request failure the fetched list is cleared and progress is reset. Downloads
			// already registered in downloadedFiles stay queued.
			fetchedRadarFiles = null;
			Log.error("CMS", unitName + ": ", ex);
			clearProgress();
			if ( reportErrorsToUser ) {
				alert(TR.get("Unable to request the radar log files: ") + ex);
			}
		}
	}
	
}
