package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.Utilities;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

@SuppressWarnings({ "serial", "unused" })
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment,
 													MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private InfoProtocol infoDaemon;

	private LocalDisplayFontManager fontManager;

	private SequenceRenderer sequenceRenderer = null;
	private SequenceRenderer previewRenderer = null;

	private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();

	private JLabel softwareVersionLabel;
	private JLabel refreshedLabel;
	private JLabel connectionStatusLabel;

	private Timer displayRefreshTimer;

	private volatile boolean allowMouseClicks = false;
	
	private volatile int progressValue = -1;
	
	private final Runner runner = new Runner();
	
	private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();
	
	public final UnitData unitData;
	
	private final Object inactivityLock = new Object();
	
	private volatile boolean currentlyConnected = false;

	private volatile long linkQualitySequenceRequestTime = 0;

	public  String softwareVersion = "";
	public  String provisionName = "";
	private int    photocellMin = -1;
	private int    photocellMax = -1;
	public 	String radarUnits = "";
	public  HashMap<String,String> configurationVariables = new HashMap<String,String>();                   //used to save all of the unit's configuration variables
	
	HistoricalEmsDataCache historicalEmsDataCache;
	public volatile boolean emsDataAvailable = false;                   //Set to true if the current unit supports historical EMS data
	private byte[] fontCacheDigest = null;

	public ControlCenter controlCenter;

	private final boolean useDisconnectTimer;
	private long lastMouseAction = 0;
	private volatile boolean noRecentMouseActivity = false;


	public void setFileExecutable(String name)
	{
		try
		{
			infoDaemon.setFilePermissions(name, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			alert(TR.get("Unable to set file executable:") + " " + ex);
		}
	}

	public void deleteFile(String filename)
	{
		if (JOptionPane.showConfirmDialog(null, TR.get("Are you sure that you want to delete " + filename), TR.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			try
			{
				infoDaemon.deleteFile(filename);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public void getFileMD5(String filename)
	{
		try
		{
			infoDaemon.requestMD5(filename);
		}
		catch (Exception ex)
		{
			Log.error("CMS", ex);
		}
	}

	public void getFileSize(String filename)
	{
		try
		{
			infoDaemon.requestFileSize(filename);
		}
		catch (Exception ex)
		{
			Log.error("CMS", ex);
		}
	}

	public void getDirectoryList(String directoryName)
	{
		try
		{
			infoDaemon.requestDirectoryListing(directoryName);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void testDelete()
	{
		try
		{
			infoDaemon.deleteFile("/tmp/python_debug.old.txt");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// The post-reboot delay is 180 seconds with a secure protocol and 310 seconds without it.
	public void rebootUnit()
	{
		if (secureProtocol != null)
			rebootUnit(3*60);
		else
			rebootUnit(5*60+10);
	}

	public void rebootUnit(int postDelay)
	{
		// Without a live connection the reboot goes through emergencyReboot, and the delay is
		// ignored.
		if (currentlyConnected)
			normalReboot(postDelay);
		else
			emergencyReboot();
	}
	
	public void normalReboot(int postDelay)
	{
		if (infoDaemon == null)
		{
			JOptionPane.showMessageDialog(this, TR.get("Unable to reboot the machine because we are not connected to it."));
			return;
		}

		try
		{
			// The refresh timer is stopped after the reboot command so polling does not fail
			// against a unit that is going down, and the GUI stays busy until it comes back.
			infoDaemon.rebootMachine();
			displayRefreshTimer.stop();
			Utilities.sleep(100);
			clearProgress();
			if (displayRefreshTimer != null)
			{
				displayRefreshTimer.stop();
			}
			info(TR.get("Sent Reboot command to unit."));
			setGuiBusy(true);
		}
		catch (IOException ex)
		{
			JOptionPane.showMessageDialog(this, TR.get("Unable to reboot unit: ") + ex);
		}
	}

	public void setIntensityCurve(String name, int[] curve)
	{
		// Send the curve as a comma-separated list of values.
		StringBuffer c = new StringBuffer();
		// Values are joined with commas and no trailing comma, e.g. {10, 50, 100} becomes
		// "10,50,100"; an empty curve sends an empty string.
		for (int i = 0; i < curve.length; i++)
		{
			c.append(curve[i]);
			if (i != curve.length - 1)
				c.append(',');
		}

		try
		{
			// The curve name is sent before the values.
			infoDaemon.sendConfiguration("Intensity Curve Name", name);
			infoDaemon.sendConfiguration("Intensity Curve", c.toString());
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set unit's intensity curve: ") + ex);
		}
	}


	/*
	 * INFORMATION POPUPS
	 * 		info(text)
	 * 		alert(text)
	 */
	
	public void info(final String text)
	{
		SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
	}
	
	public void alert(String text)
	{
		SwingUtilities.invokeLater(new AlertPopup(text));
	}

	private static volatile boolean alertInProgress = false;
	private static final Object ALERT_LOCK = new Object();

	class AlertPopup implements Runnable
	{
		final String text;
		final int type;

		public AlertPopup(String text)
		{
			this.text = text;
			// Type 0 is JOptionPane.ERROR_MESSAGE.
			type = 0;
		}

		public AlertPopup(String text, int type)
		{
			this.text = text;
			this.type = type;
		}

		public void run()
		{
			// Only one alert dialog is shown at a time; an alert raised while another is open is
			// dropped, not queued.
			boolean ours = false;
			synchronized (ALERT_LOCK)
			{
				if (!alertInProgress)
				{
					ours = true;
					alertInProgress = true;
				}
			}

			if (ours)
			{
				// Texts over 60 characters go in a wrapped, scrolling 400x100 area so a long
				// exception message cannot make the dialog wider than the screen.
				if (text.length() > 60)
				{
					JTextArea a = new JTextArea(text);
					a.setEditable(false);
					a.setLineWrap(true);
					a.setWrapStyleWord(true);
					JScrollPane s = new JScrollPane(a);
					s.setPreferredSize(new Dimension(400, 100));
					JOptionPane.showMessageDialog(null, s, TR.get("Error"), type);
				}
				else
				{
					JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
				}
			}

			// The flag is cleared even when this popup showed nothing; both paths run on the Swing
			// thread, where the modal dialog blocks, so no other popup runs between the check and
			// the clear.
			synchronized (ALERT_LOCK)
			{
				alertInProgress = false;
			}
		}
	}

	
	/*
	 * DATA POLLING
	 * 		actionPerformed(ev) [comes from Swing]
	 */

	private int dataFetchSkipCount = -1;
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == displayRefreshTimer)
		{
			// The display refresh timer has gone off. We need to refresh the display.
			long now = System.currentTimeMillis();

			// Deal with gui inactivity.
			if (useDisconnectTimer && allowMouseClicks && now > lastMouseAction + 15 * 60 * 1000)
			{
				// The refresh timer doubles as the inactivity watchdog: after 15 minutes (900000
				// ms) without a recorded mouse action, waiters on inactivityLock are woken and the
				// connection is dropped instead of polling.
				noRecentMouseActivity = true;
				synchronized (inactivityLock)
				{
					inactivityLock.notifyAll();
				}
				temporarilyDisconnect();
			}
			else
			{
				// Without the disconnect timer the idle clock is pushed forward on every tick, so
				// the inactivity branch can never fire.
				if (!useDisconnectTimer)
					lastMouseAction = now;
				
				// Network requests run on the Runner rather than the Swing thread, so a slow or
				// blocked link does not freeze the GUI.
				runner.enqueue(
					new Runnable()
					{
						public void run()
						{
							if (infoDaemon.getProtocolVersion() < 2)
							{
								try
								{
									// The counter starts at -1, so the first tick yields 0 and
									// checks in at once; after that every 15th tick does, e.g.
									// ticks 1, 16, 31.
									dataFetchSkipCount = (dataFetchSkipCount + 1) % 15;
									if (dataFetchSkipCount == 0)
									{
										displayDriver.everythingWorkingPerfectly();
										infoDaemon.getTime();
										
										// A value of -1 marks that a link quality probe is wanted;
										// the request time is stored before asking for "_blank" so
										// the reply can be timed against it.
										if (linkQualitySequenceRequestTime == -1)
										{
											try
											{
												linkQualitySequenceRequestTime = System.currentTimeMillis();
												librarian.requestItem("_blank");
											}
											catch (IOException ex)
											{
												connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
											}
										}
										
										// Fetch other missing bits.
										if (infoDaemon.getProtocolVersion() > 0)
										{
											infoDaemon.requestConfiguration("Uptime");
											infoDaemon.requestConfiguration("Current Runtime");
											infoDaemon.requestConfiguration("Lifetime Runtime");
										}
									}
									// Display drivers below protocol version 1 are polled for
									// their sequence on every tick rather than every 15th.
									if (displayDriver.getProtocolVersion() < 1)
										displayDriver.querySequence();
								}
								catch (IOException ex)
								{
									// On a send failure polling stops and the counter goes back to
									// -1, so a restarted timer checks in on its first tick.
									displayRefreshTimer.stop();
									dataFetchSkipCount = -1;
								}
							}
							else
							{
								// Check in with the display on every 15th tick.
								dataFetchSkipCount = (dataFetchSkipCount + 1) % 15;
								if (dataFetchSkipCount == 0)
								{
									try
									{
										displayDriver.everythingWorkingPerfectly();
									}
									catch (IOException ex)
									{
										displayRefreshTimer.stop();
										dataFetchSkipCount = -1;
									}
								}
							}
						}
					}
				);
			}
		}
	}

	public boolean unitUsesNonStandardSchedules()
	{
		// The unit counts as non-standard when it has any time-based schedule or more than one
		// data-based schedule; a single data-based schedule is the normal case.
		if (timeBasedSchedules.size() > 0 || dataBasedSchedules.size() > 1)
			return true;
		else
			return false;
	}

	public void setDefaultMessageAsAppropriate(String messageTitle, boolean initiateProgress)
	{
		if (messageTitle == null)
			throw new IllegalArgumentException("messageTitle may not be null.");
		
		// With non-standard schedules the user is asked about an override schedule rather than
		// having the default sequence replaced outright.
		if (unitUsesNonStandardSchedules())
			askToSetOverrideSchedule(messageTitle, initiateProgress);
		else
		{
			try
			{
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);

				scheduler.setDefaultSequence(messageTitle);
				
				
				// progressValue is pre-incremented for each step of the 2-step progress display
				// started above.
				displayProgress(++progressValue);
			}
			catch (IOException ex)
			{
				showText(TR.get("Unable to set default message:") + " " + ex);
			}
		}
	}

	public void loadFontManagerFromOnDiskCache()
	{
		String fontDir = unitData.unitFontDirectory;

		// The font digest is written to fonts.md5 only when present; without it the cache is
		// reported as not finalized, but loading still continues.
		if (fontCacheDigest != null)
		{
			try
			{
				FileUtils.writeFile(new File(unitData.unitDataDirectory + "fonts.md5"), fontCacheDigest);
			}
			catch (Exception ex)
			{
				alert(TR.get("Unable to finalize the font cache: ") + ex);
			}
		}
		else
		{
			alert(TR.get("Unable to finalize the font cache: no digest present."));
		}

		// The bundled dynamic layout font list is copied into the unit's font directory before the
		// font manager is built, so the manager can find it.
		InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
		if (in != null)
		{
			try
			{
				FileUtils.writeFile(fontDir + "dynamic_layout_fonts.txt", in);
				in.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		// Both renderers are moved to the new font manager so that previews and the live display
		// use the same fonts.
		fontManager = new LocalDisplayFontManager(fontDir);

		if (sequenceRenderer != null)
			sequenceRenderer.setFontManager(fontManager);

		if (previewRenderer != null)
			previewRenderer.setFontManager(fontManager);

		setFontSetMenuFromFontList();
	}

	private void setFontSetMenuFromFontList()
	{
		String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;
		
		String fonts;
		try
		{
			// A missing or unreadable font list counts as empty, so no font set matches.
			fonts = FileUtils.slurp(fontDir + "fontList.txt");
		}
		catch (IOException ex)
		{
			fonts = "";
		}
		
		
		// Font sets can only be chosen on info protocol version 2 or later; on older units the
		// menu item is disabled and no selection is made.
		if (infoDaemon.getProtocolVersion() < 2)
		{
			controlCenter.menuItemFontSet.setEnabled(false);
			return;
		}
		else
			controlCenter.menuItemFontSet.setEnabled(true);

			if (SolartechVsAgile.solartech)
			{
			// The checks run in order and the first match wins, so the wider US set is tested
			// before the Power Miser set, and the Power Miser set needs the bold 7px font to be
			// absent.
			if (fonts.indexOf("11pxRoadSafety.cfi") >= 0 && fonts.indexOf("7pxRoadSafety-bold.cfi") >= 0)
			{
				controlCenter.menuItemFontUS.setSelected(true);
			}
			else if (fonts.indexOf("11pxRoadSafety_Power_Miser.cfi") >= 0 && fonts.indexOf("7pxRoadSafety-bold.cfi") == -1)
			{
				controlCenter.menuItemFontUSPowerMiser.setSelected(true);
			}
			else if (fonts.indexOf("7pxRoadSafety-normal.cfi") >= 0)
			{
				controlCenter.menuItemFont3Line.setSelected(true);
			}
			else if (fonts.indexOf("8pxCanadian_French-condensed") >= 0)
			{
				controlCenter.menuItemFontCanadian.setSelected(true);
			}
			else if (fonts.indexOf("Canadian_French_MTO.cfi") >= 0)
			{
				controlCenter.menuItemFontMTO.setSelected(true);
			}
			else if (fonts.indexOf("7x5-Quebec-Road-Safety-condensed.cfi") >= 0)
			{
				controlCenter.menuItemFontQuebec.setSelected(true);
			}
			else if (fonts.indexOf("7x5-Quebec-Road-Safety.cfi") >= 0)
			{
				controlCenter.menuItemFontMTQ.setSelected(true);
			}
			else if (fonts.indexOf("13pxInternational.cfi") >= 0)
			{
				controlCenter.menuItemFontInternational.setSelected(true);
			}
			else
			{
				// When no known font set matches, only these three items are cleared; the other
				// font items keep their state.
				controlCenter.menuItemFontUS.setSelected(false);
				controlCenter.menuItemFontMTO.setSelected(false);
				controlCenter.menuItemFontInternational.setSelected(false);
			}
		}
	}

	/*
	 * GETTERS AND SETTERS
	 */

	public void requestPhotocellLimits() throws IOException
	{
		infoDaemon.getPhotocellLimits();
	}

	public int[] getPhotocellLimits()
	{
		// Both limits stay -1 until the unit reports them.
		return new int[] { photocellMin, photocellMax };
	}

	public void setPhotocellLimits(int min, int max)
	{
		try
		{
			infoDaemon.setPhotocellLimits(min, max);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set unit's photocell limits: ") + ex);
		}
	}

	public void setTime(long time, String timezone) throws IOException
	{
		infoDaemon.setTime(time, timezone);
		// Setting the time always reboots the unit so that the new time takes effect.
		rebootUnit();
		alert(TR.get("The unit has been rebooted so that the new time will take effect."));
	}

	public boolean requestTime()
	{
		try
		{
			infoDaemon.getTime();
			return true;
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to fetch time: ") + ex);
			return false;
		}
	}

	public void addTimeListener(ObjectNotifiable l)
	{
		timeListeners.add(l);
	}

	public void removeTimeListener(ObjectNotifiable l)
	{
		timeListeners.remove(l);
	}

	public void setCommSecret(byte[] data)
	{
		try
		{
			infoDaemon.setSecret(data);
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set the password: ") + ex);
		}
	}

	public void setWebPassword(String user, String pass)
	{
		// An empty password disables the web interface, and the unit is rebooted so that the web
		// server stops.
		boolean disabling = "".equals(pass);
		try
		{
			infoDaemon.sendConfiguration("Web Interface Username", user);
			infoDaemon.sendConfiguration("Web Interface Password", pass);
			
			if (disabling)
			{
				alert(TR.get("You have chosen to disable web requests. The unit will now be rebooted so that the web server stops consuming resources."));
				rebootUnit();
			}
		}
		catch (IOException ex)
		{
			alert(TR.get("Unable to set the web password: ") + ex);
		}
	}
	
	public void setNtcipCommunityString(String string)
	{
		try
		{
			infoDaemon.sendConfiguration("NTCIP Administrator Community String", string);
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to set NTCIP/UTMC password:") + " " + ex);
		}
	}

	boolean settingRadarConfig = false;
	public void setRadarUnits(String units)
	{
		// If the units are unchanged nothing is sent; settingRadarConfig marks that a change is
		// pending.
		if (units.equals(radarUnits))
		{
			return;
		}
		else
		{
			try
			{
				settingRadarConfig = true;
				infoDaemon.sendConfiguration("Radar Gun Units", units);
			}
			catch (IOException ex)
			{
				alert(TR.get("Unable to set the NTCIP status: ") + ex);
			}
		}
	}
	
	public void refreshCmsInformation()
	{
		try
		{
			displayDriver.everythingWorkingPerfectly();
			
			if (infoDaemon.getProtocolVersion() >= 1)
			{
				infoDaemon.requestConfiguration("Uptime");
				infoDaemon.requestConfiguration("Current Runtime");
				infoDaemon.requestConfiguration("Lifetime Runtime");
				
				if (infoDaemon.getProtocolVersion() >= 2)
				{
					if (SolartechVsAgile.agility)
						infoDaemon.requestConfiguration("Frames Per Second");
					
					// Units that report "Projected Runtime" are asked for that value; otherwise
					// the fixed 3 to 28 day battery life estimates are requested.
					if (!"".equals(configurationVariables.get("Projected Runtime")))
					{
						infoDaemon.requestConfiguration("Projected Runtime");
					}
					else
					{
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					}
					
					infoDaemon.requestConfiguration("Battery Voltage");
					infoDaemon.requestConfiguration("Temperature");
					infoDaemon.requestConfiguration("NTCIP Interface Status");
					infoDaemon.requestConfiguration("Radar Gun Is Configurable");
					infoDaemon.requestConfiguration("Raw Photocell Reading");
					infoDaemon.requestConfiguration("Location");
					infoDaemon.requestConfiguration("GPS Data");
					infoDaemon.requestConfiguration("Compass Reading");
					infoDaemon.requestConfiguration("Adaptive Blanking Level");
					infoDaemon.requestConfiguration("Current Photocell Limits");
					infoDaemon.requestConfiguration("Power Source");
					infoDaemon.requestConfiguration("Flashing Beacons");
	
					if (emsDataAvailable)
					{
						// Only the EMS log entries the cache lacks are requested, and only when at
						// least one is missing.
						int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
						if (out_of_date_count > 0)
							infoDaemon.requestEmsDataLog(true, true, true, true, out_of_date_count, 1);
						infoDaemon.requestEmsCurrentData();
					}
					"2.7.7".indexOf("inhouse");
				}
				
				updateInfoTimeStampLabel();
			}
			
			infoDaemon.getTime();
			
			try
			{
				// The request time is stored before the "_blank" request so that the reply can be
				// used to measure link quality.
				linkQualitySequenceRequestTime = System.currentTimeMillis();
				librarian.requestItem("_blank");
			}
			catch (IOException ex)
			{
				connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
			}
			
			if (displayDriver.getProtocolVersion() < 1)
				displayDriver.querySequence();
		}
		catch (Exception ex)
		{
			alert(TR.get("Unable to refresh unit information: ") + ex);
		}
	}
	
	public void updateInfoTimeStampLabel()
	{
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		Date d = Calendar.getInstance().getTime();
		refreshedLabel.setText(TR.get("Last Updated: ") + df.format(d));
	}
	
	private void setSoftwareVersionLabel()
	{
		// The provision name is appended only when the unit reported one.
		if ("".equals(provisionName))
			softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion);
		else
			softwareVersionLabel.setText(TR.get("Software Version: ") + softwareVersion + " " + provisionName);
	}
}
