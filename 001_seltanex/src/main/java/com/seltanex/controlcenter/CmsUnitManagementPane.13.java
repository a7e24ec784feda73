package com.seltanex.controlcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class CmsUnitManagementPane
		extends JLayeredPane
		implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {
	private DisplayDriverProtocol displayDriver;
	private SourceProtocol sourceDaemon;
	private InfoProtocol infoDaemon;

	private BufferJPanel boardDisplayPanel = null;

	private JLabel photoLabel;
	private JLabel photoLimitLabel; 
	private JLabel uptimeLabel;
	private JLabel currentRuntimeLabel;
	private JLabel lifetimeRuntimeLabel;
	private JLabel fpsLabel;
	private JLabel temperatureLabel;
	private JLabel compassLabel;
	private JLabel gpsLabel;
	private String signStatusFlashingBeaconText = ""; 
	private String runtimeGraphLink = null;

	private volatile String progressLabel = null;
	private volatile int progressMax = -1;
	private volatile int progressValue = -1;

	private boolean gpsLabelCanClick = false;
	private boolean runtimeLabelCanClick = false;

	private boolean canUpgradeFPGA = false;

	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<String>();

	public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<String>(false);

	public String softwareVersion = "";

	public String provisionName = "";
	private String provisionType = null;
	private String provisionVersion = null;

	private int photocellMin = -1;
	private int photocellMax = -1;
	public String intensityCurveName = "Solar Powered";
	public int[] intensityCurve = {
												11, 15, 16, 19, 25, 38, 61, 95, 140, 194, 256, 328, 411, 515, 656, 860 };

	public boolean haveNtcip = false; 
	public String ntcipControl = ""; 
	public boolean ntcipEnabled = false; 
	public boolean ntcipOn = false; 
	public boolean ntcipActive = false; 


	public boolean radarIsConfigurable = false;
	public String radarUnits = "";

	public String moduleType; 

	public int rowCount = 3;
	public int modulesPerRow = 8;
	public HashMap<String, String> configurationVariables = new HashMap<>();

	public final SpecialEffects specialEffects = new SpecialEffects();

	private int photocellReading = -1; 

	public volatile boolean emsDataAvailable = false;

	private boolean resetInProgress = false;
	private int resetProgress = 0;

	private final HashMap<String,Integer> dataSourceSubscriptionIDs = new HashMap<String,Integer>();

	public ControlCenter controlCenter;

	boolean settingRadarConfig = false;

	private final Object configWaitLock = new Object();

	public boolean haveNewGpsData = false;

	private class MyInfoPacketHandler extends InfoPacketHandler {

		@Override
		public void configurationPacket(InfoConfigurationPacket p) {
			String id = p.getID();
			String value = p.getValue();
			configurationVariables.put(id, value);

			// Wakes one thread waiting on configWaitLock after each packet, whatever its ID; the
			// waiter must recheck configurationVariables itself. The map is updated first so the
			// woken thread sees the new value.
			synchronized (configWaitLock) {
				configWaitLock.notify();
			}

			if ("Software Version".equals(id)) {
				// The change test compares the untrimmed value against the stored trimmed version,
				// so a value with surrounding whitespace counts as changed every time it arrives.
				boolean changed = !value.equals(softwareVersion);
				softwareVersion = value.trim();

				setSoftwareVersionLabel();
				setCmsMenuState();
				if (changed) {
					// The upgrade check runs on its own thread so this packet handler is not held
					// up; it starts only when the version differs from the previous one.
					new Thread() {
						public void run() {

							checkForUpgrade(false, App.hasThePower
									&& softwareVersion.indexOf("-inhouse") != -1);
						}
					}.start();
				}
			}

			if ("Uptime".equals(id)) {
				uptimeLabel.setText(TR.get("Up-Time: ") + value);
			}
			if ("Current Runtime".equals(id)) {
				currentRuntimeLabel.setText(TR.get("Current Run-Time: ") + value + " " + TR.get("hours"));
				if (resetInProgress) {
					displayProgress(++resetProgress);
				}
			}
			if ("Lifetime Runtime".equals(id)) {
				lifetimeRuntimeLabel.setText(TR.get("Lifetime Run-Time: ") + value + " " + TR.get("hours"));
			}
			if ("Frames Per Second".equals(id) && fpsLabel != null) {
				if (value.length() > 4) value = value.substring(0, 4);
				fpsLabel.setText(TR.get("Refresh Rate: ") + value + " " + TR.get("fps"));
			}
			if ("Raw Photocell Reading".equals(id) && !"".equals(value)) {
				try {
					photocellReading = Integer.parseInt(value);
				} catch (Exception ex) {
					warn(ex);
				}
				photoLabel.setText(TR.get("Photocell Reading: ") + value);

				// Once raw readings arrive, the non-raw photocell subscription is cancelled and
				// its ID dropped; if cancelling throws, the ID stays in the map and a later raw
				// reading tries again.
				Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");
				if (sid != null) {
					try {
						sourceDaemon.cancelSubscription(sid);

						dataSourceSubscriptionIDs.remove("PhotoCell::::");
					} catch (Exception ex) {
						alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
					}
				}

				// PROGRESS_INITIATING is compared by reference, so this fires only while
				// progressLabel holds that exact constant; an equal string from elsewhere will not
				// match.
				if (progressLabel == PROGRESS_INITIATING) {
					displayProgress(++progressValue);
				}
			}
			if ("Intensity Curve".equals(id)) {
				try {
					int n1 = 0;
					int n2 = 0;
					// A fresh array is assigned before parsing, so a malformed curve leaves
					// intensityCurve partly filled with zeros rather than keeping the previous
					// curve. The value must hold exactly 16 comma-separated integers, for example
					// "11,15,...,860"; extra fields make the last parse fail.
					intensityCurve = new int[16];
					for (int i = 0; i < 15; ++i) {
						n2 = value.indexOf(',', n1);
						intensityCurve[i] = Integer.parseInt(value.substring(n1, n2));
						n1 = n2 + 1;
					}
					intensityCurve[15] = Integer.parseInt(value.substring(n1));

				} catch (Exception ex) {
				}
			}
			if ("Intensity Curve Name".equals(id)) {
				intensityCurveName = value;
			}
			if ("Radar Gun Is Configurable".equals(id)) {
				radarIsConfigurable = "YES".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setRadarMenu();
					}
				});
			}
			if ("Radar Gun Units".equals(id)) {
				radarUnits = value;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setRadarMenu();
						setCmsMenuState();
					}
				});
				// A radar units report that arrives while a radar change is pending triggers a
				// reboot; the flag is cleared first so only one reboot follows per change.
				if (settingRadarConfig) {
					settingRadarConfig = false;
					alert(TR.get("Rebooting the unit to put the new radar gun setting into effect."));
					rebootUnit();
				}
			}
			if ("NTCIP Interface Control".equals(id)) {
				haveNtcip = true;
				ntcipControl = value;
				ntcipEnabled = !"disabled".equals(value);
				ntcipOn = "on".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setNtcipMenu();
					}
				});
			}
			if ("NTCIP Interface Status".equals(id)) {
				ntcipActive = "active".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setSignStatusLabel();
					}
				});
			}
			if ("Module Type".equals(id)) {
				moduleType = value;
				setModuleTypeMenu();
				setCmsMenuState();
			}
			if ("Module Row Count".equals(id)) {
				try {
					rowCount = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if ("Modules Per Row".equals(id)) {
				try {
					modulesPerRow = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if ("Battery Voltage".equals(id)) {
				setBatteryVoltageLabel();
			}
			if ("Power Source".equals(id)) {
				setBatteryVoltageLabel();
			}
			if ("Temperature".equals(id)) {
				String f = value;
				if (f.indexOf('.') != -1) f = f.substring(0, f.indexOf('.'));
				f += "F";
				String c = "";
				try {
					// Fahrenheit to Celsius, cut at the decimal point rather than rounded: 77.9
					// gives "77F / 25C", and 30 gives (30-32)*5/9 = -1.11..., shown as "-1C". If
					// the value does not parse, only the Fahrenheit part is shown.
					double tc = (Double.parseDouble(value) - 32) * 5 / 9;
					c = Double.toString(tc);
					if (c.indexOf('.') != -1) c = c.substring(0, c.indexOf('.'));
					c = " / " + c + "C";
				} catch (Exception ex) {
				}
				temperatureLabel.setText(TR.get("Temperature: ") + f + c);
			}
			// The literal never contains "inhouse", so photocell history is never logged here.
			if ("1.0.52".indexOf("inhouse") != -1 && id.equals("Photocell History")) {
				Log.info("CMS", id + ": " + value);
			}
			if ("Projected Runtime".equals(id)) {
				// An empty projected runtime makes the handler ask for the per-period battery life
				// values instead; each reply arrives with an ID starting "Battery Life " and
				// refreshes the label below.
				if (!"".equals(value)) {
					setBatteryLifeLabel();
				} else {
					try {
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					} catch (Exception ex) {
						alert(TR.get("Unable to fetch projected runtime information."));
					}
				}
			}
			if (id.startsWith("Battery Life ")) {
				setBatteryLifeLabel();
			}
			if ("Power Saving Mode".equals(id)) {
				setAdaptiveBlankingMenu();
			}
			if ("Adaptive Blanking Level".equals(id) && !"".equals(value)) {
				try {
					specialEffects.powerSaveLevel = Integer.parseInt(value);
				} catch (Exception ex) {
					alert(TR
							.get("Unable to read Adaptive Blanking level. The preview/display may not accurately represent what is being displayed on the unit.")
							+ "(" + ex + ")");
				}
			}
			if ("Adaptive Blanking Engaged".equals(id)) {
			}

			if ("Location".equals(id) && !"".equals(value)) {
				haveNewGpsData = true;

				GpsPosition pos = GpsPosition.parseInfoDaemonVariable(value);

				gpsLabelCanClick = true; 

				// A position counts as a fix only with positive lock quality and uncertainty under
				// 5000. Otherwise a latitude below -500 means no position at all, so the label is
				// not clickable; any other latitude is shown as last known position.
				if (pos.lockQuality > 0 && pos.uncertainty < 5000) {
					gpsLabel.setText("<html>" +
							TR.get("GPS Location:") +
							" " +
							String.format("%1.5f, %1.5f",
									pos.lat,
									pos.lon) +
							" (<b color=\"#0f0\"><u>" +
							"map it" +
							"</u></b>" +
							")" +
							"</html>");
				} else {
					if (pos.lat < -500) {
						gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
						gpsLabelCanClick = false; 
					} else {
						gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " +
								TR.get("No Fix, Last Known Position:") + pos.lat + ", " + pos.lon +
								" (<b color=\"#0f0\"><u>" +
								"map it" +
								"</u></b>" +
								")</html>");
					}
				}
			}
			if ("GPS Data".equals(id)) {
				// Once a parsed Location has been seen, the older GPS Data text is ignored for
				// good. This return also skips everything after it, including the progress step
				// and both queues.
				if (haveNewGpsData == true) return;

				String reading = "[exception while fetching reading]";
				try {

					reading = value;
					String gps = value;

					if (gps == null || "".equals(gps)) {
						gpsLabel.setText(TR.get("GPS Location:") + " " + "N/A");
						gpsLabelCanClick = false; 
					} else if ("No Fix".equals(gps)) {
						gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
						gpsLabelCanClick = false; 
					} else {
						// Expects "lat, lon"; a value without the ", " separator throws on data[1]
						// and is shown as No Fix.
						String[] data = gps.split(", ");
						String latitude = formatGpsReading(data[0], true);
						String longitude = formatGpsReading(data[1], false);

						gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + latitude + " " + longitude +
								" (<b color=\"#0f0\"><u>" +
								"map it" +
								"</u></b>" +
								")</html>");
						gpsLabelCanClick = true; 
					}
				} catch (Exception ex) {
					gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
					Log.info("CMS", "Error processing gps line \"" + reading + "\"");
					gpsLabelCanClick = false; 
				}
			}
			if ("Compass Reading".equals(id)) {
				String reading = "[exception while fetching reading]";
				try {
					reading = value;
					String compass = value;
					if (compass == null || "".equals(compass))
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("N/A"));
					else {
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + compass);
					}
				} catch (Exception ex) {
					compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("No Heading"));
					Log.info("CMS", "Error processing compass line \"" + reading + "\"");
				}
			}
			if ("Current Photocell Limits".equals(id) && !"".equals(value)) {
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + value);
				try {
					// Limits arrive as "min - max", for example "20 - 900"; if parsing fails,
					// whichever bound was set before stays.
					String[] items = value.split(" - ");
					photocellMin = Integer.parseInt(items[0]);
					photocellMax = Integer.parseInt(items[1]);
				} catch (Exception ex) {
					Log.error("CMS", ex);
				}
			}

			if (
					"Free Memory".equals(id) ||
							"Free System Memory".equals(id) ||
							"Process Status".equals(id) ||
							"Thread Count".equals(id)) {
				Log.info("CMS", id + ": " + value);
			}
			if ("Memory Usage By Program".equals(id)) {
				Log.info("CMS", id + ":\n" + value);
			}

			// Looked up only; the results are not used.
			TR.get("Serial Modem Type:");
			TR.get("Signal Strength:");
			TR.get("Signal Quality:");

			// An empty free disk space report is replaced with 419430400 bytes (400 MiB) in the
			// map, so later readers never see it empty.
			if ("Free Disk Space".equals(id) && "".equals(value)) {
				value = "419430400";
				configurationVariables.put("Free Disk Space", value);
			}

			if ("Flashing Beacons".equals(id)) {
				setFlashingBeaconsMenu();

				signStatusFlashingBeaconText = "on".equals(value)
						? " (" + TR.get("Signal Lamps are FLASHING") + ")" : "";
				setSignStatusLabel();
			}

			if ("Provisioning Type".equals(id)) {
				provisionType = value;
				// The provision name is type followed by version, for example "X" and "2" give
				// "X2"; the two may arrive in either order. A version arriving alone leaves the
				// name unchanged until the type is known.
				if (provisionVersion != null) provisionName = provisionType + provisionVersion;
				else provisionName = provisionType;
				setSoftwareVersionLabel();
			}
			if ("Provisioning Version".equals(id)) {
				provisionVersion = value;
				if (provisionType != null) provisionName = provisionType + provisionVersion;
				setSoftwareVersionLabel();
			}

			if ("Battery Voltage Offset".equals(id) && resetInProgress) {
				displayProgress(++resetProgress);
			}

			if ("Temperature Offset".equals(id) && resetInProgress) {
				displayProgress(++resetProgress);
			}

			if ("Can Upgrade FPGA".equals(id)) {
				canUpgradeFPGA = "yes".equals(value);
			}

			if ("EMS Data Available".equals(id) && "true".equals(value)) {
				emsDataAvailable = true;
				runtimeGraphLink = "(<b color=\"#0f0\"><u>" +
						TR.get("DETAILED ENERGY MANAGEMENT DATA") +
						"</u></b>)";

				runtimeLabelCanClick = true;
				setBatteryLifeLabel();
				// EMS data makes the runtime label a clickable link to detailed energy data, and
				// the battery offset menu item is disabled on the event thread.
				try {
					infoDaemon.requestEmsCurrentData();
				} catch (Exception ex) {
					Log.warn("CMS", ex);
				}

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						controlCenter.menuItemBatteryOffset.setEnabled(false);
					}
				});
			}

			// These menu items are changed directly on the packet thread, unlike the radar and
			// NTCIP menus, which go through invokeLater.
			if ("Scrolling Enabled".equals(id)) {
				if ("true".equals(value)) {
					controlCenter.menuItemScrollingEnabledOn.setSelected(true);
				} else {
					controlCenter.menuItemScrollingEnabledOff.setSelected(true);
				}
			}

			if ("Pixel Failure Data Available".equals(id)) {
				if ("true".equals(value)) {
					try {
						displayDriver.requestPixelFailureReport(false);
					} catch (Exception ex) {
						Log.error("DISPLAY", ex);
						alert(TR.get("Unable to retrieve pixel failure data:") + " ");
					}
				} else {
					boardDisplayPanel.setFailedPixels(null);
				}
			}

			if ("Incremental Pixel Failure Detection Mode".equals(id)) {
				setIncrementalPixelFailureDetectionMenu();
			}

			if ("HR Radar Progress".equals(id)) {
				// A radar progress of 10 jumps to one below the maximum; any other value advances
				// by one. A non-numeric value throws out of the handler before the queues run.
				if (Integer.parseInt(value) == 10){
					displayProgress(progressMax - 1);
				}else{
					displayProgress(++progressValue);
				}
			}

			// Every configuration packet advances the initial-information progress, not only the
			// photocell one; a raw photocell reading therefore advances it twice, once above and
			// once here.
			if (progressLabel == PROGRESS_INITIATING) {
				displayProgress(++progressValue);
			}

			// Waiting actions for this ID run after every field above is updated; the one-shot
			// queue goes first, then the perpetual one.
			configurationVariableQueue.runQueue(id,value);

			perpetualConfigurationVariableQueue.runQueue(id,value);
		}
	}
}
