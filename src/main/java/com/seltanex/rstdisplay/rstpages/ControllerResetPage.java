package com.seltanex.rstdisplay.rstpages;

import com.seltanex.display.DisplayController;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Message;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.DiskLog;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.rstdisplay.RSTHandler;
import com.seltanex.rstdisplay.RSTSLTInterface;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.FileUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import javax.swing.Timer;

public class ControllerResetPage extends CharCellPage implements ActionListener {

	private LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private InfoProtocol infoProtocol;

	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
	public final MyInfoPacketHandler infoPacketHandler = new MyInfoPacketHandler();

	private volatile boolean reinitLibrary = false;
	private volatile boolean reinitQuickPicks = false;
	private volatile boolean reinitScheduler = false;
	private volatile int dataSent = 0;
	private volatile int libraryProgress = 0;
	private volatile int schedulerProgress = 0;
	private volatile int settingsProgress = 0;
	private volatile int stopCount = 0;

	private volatile int libraryCount = 0;
	private volatile int schedulerCount = 0;
	private volatile int fetchingInformation = 0;
	private volatile boolean gettingInformation = true;
	private volatile boolean paneVisible = false;

	private final static int SETTINGS_COUNT = 14;
	private static int SCHEDULER_COUNT;
	private static int LIBRARY_COUNT;

	static {
		if (SolartechVsAgile.solartech) {
			SCHEDULER_COUNT = 1;
			LIBRARY_COUNT = 5;
		} else {
			SCHEDULER_COUNT = 0;
			LIBRARY_COUNT = 3;
		}
	}

	public static final String SOLAR_POWERED = "Solar Powered";
	public static final String SOLAR_POWERED_BRIGHT = "Solar Powered (Bright)";
	public static final String LINE_POWERED_LOW = "Line Powered (Low Light Pollution)";
	public static final String LINE_POWERED_HIGH = "Line Powered (High Light Pollution)";
	public static final String LINE_POWERED_INDOOR = "Line Powered (Indoor)";

	Timer provisioningTimer;

	private DisplayItem resetRunTime;
	private DisplayItem resetMessageLibrary;
	private DisplayItem resetSchedule;
	private DisplayItem resetRadar;
	private DisplayItem restoreInitialConfig;
	private DisplayItem resetPanelConfig;
	private DisplayItem userMasterReset;
	private DisplayItem factoryMasterReset;

	private static final String LOG_ID = "CONTROLLER RESET PAGE";

	public ControllerResetPage(RSTHandler rstHandler) {
		this.handler = rstHandler;

		handler.disconnect();
		this.scheduler = handler.scheduler;
		this.librarian = handler.librarian;
		scheduler.addListener(schedulerPacketHandler);
		librarian.addListener(librarianPacketHandler);
		launch();

		addOption("CONTROLLER RESETS", 1, true);
		resetRunTime = addOption("RESET RUN TIME COUNTER", 2, false).addAction();
		resetMessageLibrary = addOption("RESET MESSAGE LIBRARY", 2, false).addAction();
		resetSchedule = addOption("RESET SCHEDULES AND EVENTS", 2, false).addAction();
		resetRadar = addOption("RESET RADAR PROPERTIES", 2, false).addAction();
		restoreInitialConfig = addOption("RESTORE INITIAL CONFIGURATION", 2, false).addAction();
		resetPanelConfig = addOption("RESET SIGN PANEL CONFIGURATION", 2, false).addAction();
		userMasterReset = addOption("USER MASTER RESET", 2, false).addAction();
		factoryMasterReset = addOption("FACTORY MASTER RESET", 2, false).addAction();
	}

	public void launch() {
		paneVisible = true;
		infoProtocol = DisplayController.dc.informationProtocol;
		infoProtocol.addListener(infoPacketHandler);

		fetchingInformation = 0;
		reinitScheduler = false;
		reinitQuickPicks = false;
		reinitLibrary = false;
		gettingInformation = true;
		try {
			scheduler.requestScheduleList();

			libraryCount = 0;
			librarian.requestItemList();
			librarian.requestLibraryItemList("QuickPicks");

		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to retrieve current information: ", e);
		}
	}

	@Override
	public int action(DisplayItem action) {
		try {

			if (action == resetRunTime) {
				try {
					InformationDaemon.setConfiguration("Current Runtime", "0");
				} catch (Error | Exception e) {
					Log.error(LOG_ID, "Unable to reset run time counter", e);
					return -1;
				}
			} else if (action == resetMessageLibrary) {
				startReset(2 * libraryCount + LIBRARY_COUNT);
				resetLibrary();
			} else if (action == resetSchedule) {
				startReset(schedulerCount + SCHEDULER_COUNT);
				resetSchedules();
				return id;

			} else if (action == resetRadar) {
				String result = InformationDaemon.command("Forget Radar Parameters", "");
				if (!"success".equals(result)) {
					return -1;
				}

			} else if (action == restoreInitialConfig) {
				startReset(SETTINGS_COUNT);
				resetControllerSettings(false);

			} else if (action == resetPanelConfig) {
				String result = InformationDaemon.command("Forget Sign Parameters", "");
				if (!"success".equals(result)) {
					return -1;
				}

			} else if (action == userMasterReset) {
				RSTSLTInterface.inProgress("RESETTING");
				startReset(SETTINGS_COUNT + schedulerCount + SCHEDULER_COUNT + 2 * libraryCount + LIBRARY_COUNT);
				resetControllerSettings(false);
				resetSchedules();
				resetLibrary();
			} else if (action == factoryMasterReset) {
				RSTSLTInterface.inProgress("RESETTING");
				startReset(SETTINGS_COUNT + schedulerCount + SCHEDULER_COUNT + 2 * libraryCount + LIBRARY_COUNT);
				resetControllerSettings(true);
				resetSchedules();
				resetLibrary();
			}

		} catch (Error | Exception e) {
			return -1;
		}
		return 50;
	}

	@Override
	public void dispose(int start, int index, int line) {
		this.pageStart = start;
		this.pageIndex = index;
		this.pageLine = line;
		this.handler.connect();
	}

	@Override
	public void reset() {
		this.handler.disconnect();
		this.scheduler = handler.scheduler;
		this.librarian = handler.librarian;
		scheduler.addListener(schedulerPacketHandler);
		librarian.addListener(librarianPacketHandler);
		launch();
	}

	/**
	 * Will wipe the entire library.
	 */
	public void resetLibrary() {
		DiskLog.log("Resetting Library");
		reinitLibrary = true;
		reinitQuickPicks = true;
		try {
			librarian.requestItemList();
			librarian.requestLibraryItemList("QuickPicks");
		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to find library items to reset", e);
		}
	}

	/**
	 * Will reinitialize the scheduler.
	 */
	public void resetSchedules() {
		DiskLog.log("Resetting Schedules");
		reinitScheduler = true;
		try {
			// clears override
			scheduler.setOverrideSequence("");
			scheduler.requestScheduleList();
		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to find schedule items to reset", e);
		}
	}

	/**
	 * Will reset controller settings
	 * 
	 * @param factory indicates whether or not to do a factory reset (true if yes,
	 *                false if no)
	 */
	public void resetControllerSettings(boolean factory) {
		DiskLog.log("Resetting Controller Settings");
		String intensityCurveName = InformationDaemon.getConfiguration("Intensity Curve Name");

		if (factory) {
			// Will reset all settings (if factory reset)
			InformationDaemon.command("Reset Configuration Variables", ""); // factory reset command
		} else {
			try {
				InformationDaemon.setBatteryVoltageOffset(0.3);
				InformationDaemon.setTemperatureOffset(0.0);
			} catch (Exception e) {
				Log.error(LOG_ID, "Unable to restore initial config", e);
			}

		}

		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting photocell limits");
		try {
			if (factory) {
				infoProtocol.setPhotocellLimits(1500, 3750);
			} else {
				if (SOLAR_POWERED.equals(intensityCurveName) || "".equals(intensityCurveName)
						|| null == intensityCurveName) {
					infoProtocol.setPhotocellLimits(1500, 3750);
				} else if (LINE_POWERED_LOW.equals(intensityCurveName)) {
					infoProtocol.setPhotocellLimits(500, 3000);
				} else if (LINE_POWERED_HIGH.equals(intensityCurveName)) {
					infoProtocol.setPhotocellLimits(500, 3000);
				} else if (LINE_POWERED_INDOOR.equals(intensityCurveName)) {
					infoProtocol.setPhotocellLimits(100, 1000);
				}
			}
		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to set pcell limits initial config", e);
		}

		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting font set");
		if (factory) {
			if (SolartechVsAgile.solartech) {
				setFontSet("english");
			} else {
				setFontSet("agile");
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting language");
		if (factory) {
			TR.setLanguage("english");
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting security credentials");
		try {
			AuthCredential.clearAllPasswords();
		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to clear passwords ", e);
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting runtime counter");
		try {
			InformationDaemon.setConfiguration("Current Runtime", "0");
		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to reset the runtime counter: ", e);
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting communication password");
		if (factory) {
			try {
				InformationDaemon.setCommSecret(null);
			} catch (IOException e) {
				Log.error(LOG_ID, "Unable to set communications secret: ", e);
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log(" resetting IP address");
		if (factory) {
			try {
				PrintWriter conf = new PrintWriter(new BufferedWriter(new FileWriter("/etc/network.conf", false)));
				conf.println("# Can be one of 'dhcp', 'static', or 'disabled'");
				conf.println("IPV4_MODE=dhcp");
				conf.println("");
				conf.println("# These are only used when IPV4_MODE is 'static'");
				conf.println("IPV4_ADDRESS=192.168.10.2");
				conf.println("IPV4_GATEWAY=192.168.10.1");
				conf.println("IPV4_NETMASK=255.255.255.0");

				conf.println("");
				conf.close();

			} catch (IOException e) {
				Log.error(LOG_ID, "Unable to save network configuration: ", e);
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting WiFi");
		if (factory) {
			InformationDaemon.command("Set WIFI Parameters", "disabled");
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting serial modem config");
		if (factory) {
			try {
				InformationDaemon.setSerialModemConfig(FileUtils.slurp("/usr/py/multiplexer/configs/No Serial Modem"));
			} catch (IOException e) {
				Log.error(LOG_ID, "Unable to save modem configuration: ", e);
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting sign parameters");
		if (factory) {
			String result = InformationDaemon.command("Forget Sign Parameters", "");
			if (!"success".equals(result)) {
				Log.error(LOG_ID, "Unable to remove sign type information");
			}
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting NTCIP data");
		if (factory) {
			new File("/var/py/ntcip.data").delete();
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  resetting NTCIP permanent messages");
		if (factory) {
			new File("/var/py/permanents.txt").delete();
		}
		synchronized (progressLock) {
			settingsProgress++;
		}

		DiskLog.log("  reseting paradar parameters.");
		// Will reset Radar properties
		InformationDaemon.command("Forget Radar Parameters", "");
		synchronized (progressLock) {
			settingsProgress++;
		}

		checkResetProgress();
	}

	/**
	 * Finalizes the reset once the visible page has counted enough progress.
	 */
	private final void checkResetProgress() {
		boolean done;
		synchronized (progressLock) {
			done = paneVisible && ((dataSent + schedulerProgress + libraryProgress + settingsProgress) >= stopCount);
			if (done) {
				stopCount = Integer.MAX_VALUE;
			}
		}
		if (done) {
			finish();
		}
	}

	private void startReset(int count) {
		synchronized (progressLock) {
			dataSent = 0;
			schedulerProgress = 0;
			libraryProgress = 0;
			settingsProgress = 0;
			stopCount = count;
		}
	}

	public static void setFontSet(String language) {
		try {

			File src = new File("/usr/share/fonts/" + language + "_fontList.txt");
			int size = (int) src.length();
			byte[] buffer = new byte[size];
			FileInputStream in = new FileInputStream(src);
			RandomAccessFile out = new RandomAccessFile("/usr/share/fonts/fontList.txt", "rw");

			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.setLength(size);
			out.getFD().sync();

			out.close();
			in.close();

			FileUtils.fsyncDirectory(src);

		} catch (IOException e) {
			Log.error(LOG_ID, "Error setting font set", e);
		}
	}

	private void finish() {
		DiskLog.log("Finalizing Reset");
		reinitScheduler = false;
		reinitQuickPicks = false;
		reinitLibrary = false;
		gettingInformation = false;
		File prov = new File("/var/lib/current_provision.stp");
		if (prov.exists()) {
			try {
				InformationDaemon.setConfiguration("Provisioning Status", "");
				InformationDaemon.setConfiguration("Provisioning Result", "");
				InformationDaemon.setConfiguration("Provisioning File", prov.getAbsolutePath());
				provisioningTimer = new Timer(500, this);
				provisioningTimer.start();
			} catch (Exception e) {
				Log.error(LOG_ID, "Unable to re-provision system", e);
			}
		}
		DiskLog.log("Reset Complete");
	}

	private final Object progressLock = new Object();

	private class MySchedulerPacketHandler extends SchedulerPacketHandler {

		@Override
		public synchronized void setProtocolHandler(SchedulerProtocol protocol) {
			scheduler = protocol;
		}

		@Override
		public void informationPacket(SchedulerInformationPacket p) {
			SchedulerPacket[] schedules = p.getSchedulerPackets();

			if (reinitScheduler) {
				for (int i = 0; i < schedules.length; i++) {
					try {
						scheduler.cancelSchedule(schedules[i].getSchedule());
					} catch (IOException e) {
						Log.error(LOG_ID, "Unable to delete schedule: ", e);
					}
					synchronized (progressLock) {
						schedulerProgress++;
					}
				}
				checkResetProgress();

				insertDefaultSchedules();
				reinitScheduler = false;

			} else if (gettingInformation) {
				schedulerCount = schedules.length;
			}
		}
	}

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

		@Override
		public void setProtocolHandler(LibrarianProtocol p) {
			librarian = p;
		}

		@Override
		public void itemListPacket(LibrarianItemListPacket p) {
			String[] items = p.getItems();
			String[] t;
			if (reinitLibrary) {
				t = new String[items.length];
				System.arraycopy(items, 0, t, 0, items.length);
				for (int i = 0; i < t.length; i++) {
					try {
						librarian.deleteItem(t[i]);
						synchronized (progressLock) {
							libraryProgress++;
						}
					} catch (Exception e) {
						Log.error(LOG_ID, "Unable to delete message: ", e);
					}
				}
				insertDefaultMessages();
				reinitLibrary = false;

			} else if (gettingInformation) {
				libraryCount += items.length;
			}
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			String[] items = p.getItems();
			String[] t;
			if (reinitQuickPicks) {
				t = new String[items.length];
				for (int i = 0; i < items.length; i++) {
					t[i] = items[i];
				}
				for (int i = 0; i < t.length; i++) {
					try {
						librarian.deleteLibraryItem("QuickPicks", t[i]);
						synchronized (progressLock) {
							libraryProgress++;
						}
					} catch (IOException e) {
						Log.error(LOG_ID, "Unable to delete message: ", e);
					}
				}

				reinitQuickPicks = false;

				checkResetProgress();

			} else if (gettingInformation) {
				libraryCount += items.length;
			}
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			if (reinitLibrary || reinitQuickPicks) {
				synchronized (progressLock) {
					libraryProgress++;
				}
				checkResetProgress();
			}
		}

		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			if (reinitLibrary) {
				synchronized (progressLock) {
					libraryProgress++;
				}
				checkResetProgress();
			}
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			Log.error(LOG_ID, p.getError());
		}
	}

	private class MyInfoPacketHandler extends InfoPacketHandler {
	}

	/**
	 * Will insert the defaults into the message library
	 */
	private void insertDefaultMessages() {
		try {
			scheduler.setDefaultSequence("_blank");
		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to reinitialize default message: ", e);
		}
		synchronized (progressLock) {
			libraryProgress++;
		}

		if (SolartechVsAgile.solartech) {

			SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
			buf.addStage(new Message(new SfmString(3, "\u0003\nCAUTION\n\n"), "", 2000), 2000, 0);
			buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);
			try {
				librarian.sendItem(buf);
			} catch (IOException e) {
				Log.error(LOG_ID, "Unable to load low battery warning message: ", e);

			}
			synchronized (progressLock) {
				libraryProgress++;
			}
		}

		Sequence seq = PixelTestPattern.get(RSTSLTInterface.boardWidth, RSTSLTInterface.boardHeight);
		try {
			librarian.sendItem(seq);
		} catch (IOException e) {
			Log.error(LOG_ID, "Unable to load pixel test pattern: ", e);
		}
		synchronized (progressLock) {
			libraryProgress++;
		}

		checkResetProgress();

	}

	public void insertDefaultSchedules() {
		if (SolartechVsAgile.solartech) {

			try {
				Schedule s = new EventSchedule(1, "BatteryVoltage", 0, 109, 2000, "Low Battery Warning");
				scheduler.send(s);
				synchronized (progressLock) {
					dataSent++;
				}
			} catch (IOException e) {
				Log.error(LOG_ID, "Unable to insert the default schedules: ", e);
			}
		}
		checkResetProgress();
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Do nothing right now
	}

}
