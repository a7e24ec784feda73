package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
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
import java.io.IOException;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{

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
	
	// Sign status indicator text
	private String signStatusFlashingBeaconText = "";
	
	// The link to the Runtime graph page
	private String runtimeGraphLink = null;

	// Progress bar stuff.
	volatile private String progressLabel = null;
	volatile private int progressValue = -1;
	
	private boolean gpsLabelCanClick = false;
	private boolean runtimeLabelCanClick = false;
	
	private boolean canUpgradeFPGA = false;
	
	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	// Actions queued to run when a configuration variable arrives.
	public MappedActionQueue<String> configurationVariableQueue = new MappedActionQueue<>();
	public MappedActionQueue<String> perpetualConfigurationVariableQueue = new MappedActionQueue<>(false);

	public final UnitData unitData;
	public String softwareVersion = "";
	public String provisionName = "";
	private String provisionType = null;
	private String provisionVersion = null;
	private int photocellMin = -1;
	private int photocellMax = -1;
	public String intensityCurveName = "Solar Powered";
	public int[] intensityCurve = new int[]{11,15,16,19,25,38,61,95,140,194,256,328,411,515,656,860};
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
	
	HistoricalEmsDataCache historicalEmsDataCache;

	// Whether the unit reports that EMS data is available.
	public volatile boolean emsDataAvailable = false;
	
	// True while a reset of the unit is in progress.
	private boolean resetInProgress = false;
	
	// Counts the info packets seen from the unit during a reset, for the progress display.
	private int resetProgress = 0;

	// Used to map data source identifiers to subscription ids.
	private final HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<>();
	
	public ControlCenter controlCenter;
	
	boolean settingRadarConfig = false;
	
	private final Object configWaitLock = new Object();
	
	public boolean haveNewGpsData = false;
	
	private class MyInfoPacketHandler extends InfoPacketHandler
	{
		@Override
		// Handle a InfoConfigurationPacket by processing specific variables that we are
		// interested in.
		public void configurationPacket(InfoConfigurationPacket p)
		{
			String id = p.getID();
			String value = p.getValue();

			/* Store the value and wake up anyone waiting for a configuration variable. */
			configurationVariables.put(id, value);
			// The value is stored before the notify, so a thread woken here finds it in
			// configurationVariables. notify wakes only one waiter on configWaitLock.
			synchronized (configWaitLock)
			{
				configWaitLock.notify();
			}

			/* Software Version. Save it and update the version label and the menus. */
			if ("Software Version".equals(id))
			{
				// If the software version changed, check for an upgrade.
				boolean changed = !value.equals(softwareVersion);
				// The version is stored trimmed. The label, the menus and the saved unit
				// properties all use this trimmed form.
				softwareVersion = value.trim();
				setSoftwareVersionLabel();
				setCmsMenuState();
				try
				{
					unitData.properties.put("Software Version", softwareVersion);
				}
				catch (IOException ex)
				{
					Log.error("CMS", ex);
				}
				
				if (changed)
				{
					// The upgrade check runs on its own thread so that this packet handler is not
					// held up while it works.
					new Thread()
					{
						@Override
						public void run()
						{
							checkForUpgrade(false, false);
						}				
					}.start();
				}
			}

			/* Uptime is shown in its label. */
			if ("Uptime".equals(id))
			{
				uptimeLabel.setText(TR.get("Up-Time: ") + value);
			}
			if ("Current Runtime".equals(id))
			{
				currentRuntimeLabel.setText(TR.get("Current Run-Time: ") + value + " " + TR.get("hours"));
				// During a reset, the Current Runtime, Battery Voltage Offset and Temperature
				// Offset variables each advance the reset progress by one.
				if (resetInProgress)
					displayProgress(++resetProgress);
			}
			if ("Lifetime Runtime".equals(id))
			{
				lifetimeRuntimeLabel.setText(TR.get("Lifetime Run-Time: ") + value + " " + TR.get("hours"));
			}
			if ("Frames Per Second".equals(id) && fpsLabel != null)
			{
				// The rate is cut to four characters, for example "29.971" becomes "29.9".
				if (value.length() > 4)
					value = value.substring(0, 4);
				fpsLabel.setText(TR.get("Refresh Rate: ") + value + " " + TR.get("fps"));
			}
			
			/* Photocell reading. Display it in its label. */
			if ("Raw Photocell Reading".equals(id) && !"".equals(value))
			{
				try
				{
					photocellReading = Integer.parseInt(value);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				photoLabel.setText(TR.get("Photocell Reading: ") + value);
				// Cancel the subscription to the photocell data source, if there is one.
				Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");
				// The entry is removed only after the cancel succeeds. If the cancel fails, the id
				// stays mapped and a later reading tries again.
				if (sid != null)
				{
					try
					{
						sourceDaemon.cancelSubscription(sid);
						dataSourceSubscriptionIDs.remove("PhotoCell::::");
					}
					catch (Exception ex)
					{
						alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
					}
				}
				
				// This is a reference comparison, so it holds only while progressLabel is the
				// PROGRESS_INITIATING object itself. An equal string built elsewhere would not
				// match.
				if (progressLabel == PROGRESS_INITIATING)
					displayProgress(++progressValue);
			}
			
			/* Intensity Curve and name. The curve is a comma-separated list of 16 values. */
			if ("Intensity Curve".equals(id))
			{
				try
				{
					// The curve must be exactly 16 comma-separated integers, for example
					// "11,15,...,860". The first 15 are read up to each comma and the last one
					// runs to the end of the string.
					int n1 = 0;
					int n2 = 0;
					// The old curve is replaced before parsing starts. If the value is short or
					// not numeric, the entries after the failure stay 0.
					intensityCurve = new int[16];
					for (int i = 0; i < 15; i++)
					{
						n2 = value.indexOf(',', n1);
						intensityCurve[i] = Integer.parseInt( value.substring(n1, n2) );
						n1 = n2 + 1;
					}
					intensityCurve[15] = Integer.parseInt( value.substring(n1) );
				}
				catch (Exception e)
				{
					// A malformed curve is ignored; entries not parsed stay zero.
				}
			}
			if ("Intensity Curve Name".equals(id))
			{
				intensityCurveName = value;
			}
			
			/* Radar has two settings. One to determine whether the user can select the radar. */
			if("Radar Gun Is Configurable".equals(id))
			{
				// Only the exact text "YES" makes the radar configurable; any other value clears
				// it.
				radarIsConfigurable = "YES".equals(value);
				// The menu update is queued onto the Swing event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setRadarMenu();
					}
				});
			}
			/* Then this setting forms what the radar units are for the selected module. */ 
			if ("Radar Gun Units".equals(id))
			{
				radarUnits = value;
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setRadarMenu();
						setCmsMenuState();
					}
				});
				// If we've just set the radar gun type, then we'll have to reboot.
				if (settingRadarConfig)
				{
					// The flag is cleared before rebooting, so a later Radar Gun Units report does
					// not reboot the unit again.
					settingRadarConfig = false;
					alert(TR.get("Rebooting the unit to put the new radar gun setting into effect."));
					rebootUnit();
				}
			}

			/* Save out the enabled status, the on/off state, and the NTCIP control used. */
			if ("NTCIP Interface Control".equals(id))
			{
				haveNtcip = true;
				ntcipControl = value;
				// Any value other than "disabled" counts as enabled. Only "on" counts as on, so a
				// value such as "off" is enabled but not on.
				ntcipEnabled = !("disabled".equals(value));
				ntcipOn = ("on".equals(value));

				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setNtcipMenu();
					}
				});
			}
			/* NTCIP status: active or not. */
			if ("NTCIP Interface Status".equals(id))
			{
				ntcipActive = ("active".equals(value));
				SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							setSignStatusLabel();
						}
					});
			}
			
			/* Module type and layout. */
			if("Module Type".equals(id))
			{
				moduleType = value;
				setModuleTypeMenu();
				setCmsMenuState();
			}
			if("Module Row Count".equals(id))
			{
				try
				{
					// If parsing fails, the previous row count stays in place.
					rowCount = Integer.parseInt(value);
				}
				catch(NumberFormatException ex)
				{
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if("Modules Per Row".equals(id))
			{
				try
				{
					modulesPerRow = Integer.parseInt(value);
				}
				catch(NumberFormatException ex)
				{
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			/* Battery voltage, formatted nicely in its label. */
			if ("Battery Voltage".equals(id))
			{
				setBatteryVoltageLabel();
			}
			/* Power source, same deal. */
			if ("Power Source".equals(id))
			{
				setBatteryVoltageLabel();
			}
			/* Temperature, shipped out in Fahrenheit; display it as well as the Celsius
			   equivalent in its label. */
			if ("Temperature".equals(id))
			{
				// Truncate the decimal places of the Farenheit temperature.
				String f = value;
				// The Fahrenheit text is cut at the decimal point, not rounded, for example "71.9"
				// becomes "71F".
				if (f.indexOf('.') != -1)
					f = f.substring(0, f.indexOf('.'));
				f = f + "F";
				
				// Truncate the decimal places of the Celsius temperature.
				String c = "";
				try
				{
					// The conversion is C = (F - 32) * 5 / 9. For example, 212 gives 100.0, which
					// is shown as "100C", and 33.8 gives 1.0, shown as "1C". The Celsius part is
					// also cut, not rounded. If the value does not parse, c stays empty and only
					// the Fahrenheit part is shown.
					double tc = (Double.parseDouble(value) - 32) * 5 / 9;
					c = Double.toString(tc);
					if (c.indexOf('.') != -1)
						c = c.substring(0, c.indexOf('.'));
					c = " / " + c  + "C";
				}
				catch (Exception ex)
				{
				}

				temperatureLabel.setText(TR.get("Temperature: ") + f + c);
			}
			if(("2.7.7".indexOf("inhouse") != -1)&&(id.equals("Photocell History"))){
		 		System.out.println(id + ": " + value);
			}
			if ("Projected Runtime".equals(id))
			{
				// Show the projected runtimes.
				if(!"".equals(value)){
					// An empty projection makes five Battery Life requests. Their replies reach
					// the Battery Life branch below and update the label there.
					setBatteryLifeLabel();
				}
				else{//request several other estimates
					try
					{
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					}
					catch (Exception ex)
					{
						alert(TR.get("Unable to fetch projected runtime information."));
					}
				}				
			}
			if (id.startsWith("Battery Life "))
			{
				// Show the projected runtimes.
				setBatteryLifeLabel();
			}
			if ("Power Saving Mode".equals(id))
			{
				setAdaptiveBlankingMenu();
			}
			if ("Adaptive Blanking Level".equals(id) && !"".equals(value))
			{
				try
				{
					specialEffects.powerSaveLevel = Integer.parseInt(value);
				}
				catch (Exception ex)
				{
					alert(TR.get("Unable to read Adaptive Blanking level. The preview/display may not accurately represent what is being displayed on the unit.") + "(" + ex + ")");
				}
			}
			if("Location".equals(id) && !"".equals(value))
			{
				haveNewGpsData = true;
				GpsPosition pos = GpsPosition.parseInfoDaemonVariable(value);
				gpsLabelCanClick = true;
				// A position is shown as current only when it has a lock and an uncertainty under
				// 5000.
				if(pos.lockQuality > 0 && pos.uncertainty < 5000)
				{
					gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + String.format("%1.5f, %1.5f", pos.lat, pos.lon) + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
				}
				else if(pos.lat < -500) // A position without any fix has a far negative latitude
				{
					gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
					gpsLabelCanClick = false;
				}
				else
					gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + TR.get("No Fix, Last Known Position:")+ pos.lat + ", " + pos.lon + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
			}
			if ("GPS Data".equals(id))
			{
				// Once a Location variable has been seen, GPS Data is ignored. This return also
				// skips every step below it, including the progress update and both action queues,
				// for this packet.
				if(haveNewGpsData)
					return;
				String reading = "[exception while fetching reading]";
				try
				{
					String gps = reading = value;
					if (gps != null && !"".equals(gps))
					{
						if("No Fix".equals(gps))
						{
							gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
							gpsLabelCanClick = false;
						}
						else
						{
							// The value is expected as "latitude, longitude". If there is no
							// second part, the index fails and the catch shows No Fix.
							String[] data = gps.split(", ");
							
							String latitude  = formatGpsReading(data[0], true);
							String longitude = formatGpsReading(data[1], false);
							
							gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + latitude + " " + longitude + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
							
							gpsLabelCanClick = true;
						}
					}
					else
					{
						gpsLabel.setText(TR.get("GPS Location:") + " " + "N/A");
						
						gpsLabelCanClick = false;
					}
				}
				catch (Exception ex)
				{
					gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
					System.out.println("Error processing gps line \"" + reading + "\"");
					gpsLabelCanClick = false;
				}
			}
			if ("Compass Reading".equals(id))
			{
				String reading = "[exception while fetching reading]";
				try
				{
					String compass = reading = value;
					if (compass != null && !"".equals(compass))
					{
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + compass);
					}
					else
					{
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("N/A"));
					}
				}
				catch (Exception ex)
				{
					compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("No Heading"));
					System.out.println("Error processing compass line \"" + reading + "\"");
				}
			}
			/* Photocell limits, shown in their label and saved as minimum and maximum. */
			if ("Current Photocell Limits".equals(id) && !"".equals(value))
			{
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + value);
				try
				{
					// The limits are expected as "min - max", for example "20 - 900". If parsing
					// fails, the old min and max are kept, but the label already shows the new
					// text.
					String[] items = value.split(" - ");
					photocellMin = Integer.parseInt(items[0]);
					photocellMax = Integer.parseInt(items[1]);
				}
				catch (Exception ex)
				{
					Log.error("CMS", ex);
				}
			}
			if ("Free Memory".equals(id) || "Free System Memory".equals(id) || "Process Status".equals(id) || "Thread Count".equals(id))
			{
				System.out.println(id + ": " + value);
			}
			if("Memory Usage By Program".equals(id))
			{
				System.out.println(id + ":\n" + value);
			}
			// Looked up for their translations only.
			TR.get("Serial Modem Type:");
			TR.get("Signal Strength:");
			TR.get("Signal Quality:");
			/* If the free disk space is empty, assume 400 MB. */
			if ("Free Disk Space".equals(id) && "".equals(value))
			{
				// The value 419430400 is 400 * 1024 * 1024 bytes. The map is updated here as well,
				// so both configurationVariables and the queued actions below see the substituted
				// value.
				value = "419430400";
				configurationVariables.put("Free Disk Space", value);
			}
			
			if("Flashing Beacons".equals(id))
			{
				setFlashingBeaconsMenu();
				
				// Only "on" shows the flashing note; any other value clears it.
				signStatusFlashingBeaconText = "on".equals(value) ? (" (" + TR.get("Signal Lamps are FLASHING") + ")") : "";
				setSignStatusLabel();
			}
			
			/* Now we will parse out the provisioning profile type and version. */
			if("Provisioning Type".equals(id))
			{
				provisionType = value;
				// provisionName joins type and version directly, for example "ABC" and "2" give
				// "ABC2". If the version arrives first, the name stays as it was until the type
				// arrives.
				if(provisionVersion != null)
				{
					provisionName = provisionType + provisionVersion;
				}
				else
				{
					provisionName = provisionType;
				}
				setSoftwareVersionLabel();
			}
			if("Provisioning Version".equals(id))
			{
				provisionVersion = value;
				if(provisionType != null)
				{
					provisionName = provisionType + provisionVersion;
				}
				setSoftwareVersionLabel();
			}
			
			// The battery voltage and temperature offsets count toward the reset progress.
			if ("Battery Voltage Offset".equals(id))
			{
				if (resetInProgress)
					displayProgress(++resetProgress);
			}
			if ("Temperature Offset".equals(id))
			{
				if (resetInProgress)
					displayProgress(++resetProgress);
			}
			
			if ("Can Upgrade FPGA".equals(id))
			{
				// Only lowercase "yes" enables FPGA upgrades.
				canUpgradeFPGA = "yes".equals(value);
				try
				{
					unitData.properties.put("Can Upgrade FPGA", canUpgradeFPGA);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			
			if ("EMS Data Available".equals(id) && "true".equals(value))
			{
				emsDataAvailable = true;
				runtimeGraphLink = "(<b color=\"#0f0\"><u>" + TR.get("DETAILED ENERGY MANAGEMENT DATA") + "</u></b>)";
				runtimeLabelCanClick = true;
				setBatteryLifeLabel();
				
				// One log request is made that covers all the out-of-date entries in the cache.
				// None is made when the count is 0.
				int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
				if (out_of_date_count > 0)
				{
					try
					{
						infoDaemon.requestEmsDataLog(true, true, true, true, out_of_date_count, 1);
					}
					catch (Exception ex)
					{
						Log.warn("CMS", ex);
					}
				}
				
				// Grab whatever's current, too.
				try
				{
					infoDaemon.requestEmsCurrentData();
				}
				catch (Exception ex)
				{
					Log.warn("CMS", ex);
				}
				
				// Once EMS data is available, the battery offset menu item is disabled on the
				// Swing event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						controlCenter.menuItemBatteryOffset.setEnabled(false);
					}
				});
				
			}
			
			if ("Scrolling Enabled".equals(id))
			{
				if ("true".equals(value))
				{
					controlCenter.menuItemScrollingEnabledOn.setSelected(true);
				}
				else
				{
					controlCenter.menuItemScrollingEnabledOff.setSelected(true);
				}
				
				try
				{
					unitData.properties.put(id, value);
				}
				catch (Exception ex)
				{
					Log.error("CMS", ex);
				}
			}
			
			if ("Pixel Failure Data Available".equals(id))
			{
				if ("true".equals(value))
				{
					try
					{
						displayDriver.requestPixelFailureReport(false);
					}
					catch (Exception ex)
					{
						Log.error("DISPLAY", ex);
						alert(TR.get("Unable to retrieve pixel failure data:") + " ");
					}
				}
				else
				{
					// When no failure data is available, the failed pixels are cleared from the
					// board display.
					boardDisplayPanel.setFailedPixels(null);
				}
			}
			
			if ("Incremental Pixel Failure Detection Mode".equals(id))
			{
				setIncrementalPixelFailureDetectionMenu();
			}
			
			// Every variable that reaches this point advances the initial-information progress by
			// one, so a Raw Photocell Reading advances it twice.
			if (progressLabel == PROGRESS_INITIATING)
				displayProgress(++progressValue);
			
			// The queued actions run last, so they see every field and label already updated for
			// this variable. The one-shot queue runs before the perpetual one.
			configurationVariableQueue.runQueue(id, value);
			perpetualConfigurationVariableQueue.runQueue(id, value);
		}
    }

}
