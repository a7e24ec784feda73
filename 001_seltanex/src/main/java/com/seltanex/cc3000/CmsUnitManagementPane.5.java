package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ProgressListener;
import com.seltanex.util.Utilities;

import java.awt.CardLayout;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CmsUnitManagementPane
		extends JLayeredPane
		implements 	CmsUnitManager,
					ActionListener,
					EventsPacketHandler,
					MediaFetcher,
					OperatingEnvironment,
					MouseListener,
					MouseMotionListener,
					NetworkConnectClient
{
	private JPanel rootPane;
	private JPanel mousePane;

	private TransparentLabel glassPane; // the transparent pane that we put stuff on top of the displays onto.

	private DisplayDriverProtocol displayDriver;
	private SchedulerProtocol scheduler;
	private SourceProtocol sourceDaemon;
	private InfoProtocol infoDaemon;

	private LocalDisplayFontManager fontManager;
	private Sequence currentMessage = null;
	private MonthCalendar scheduleCalendar;
	private final LinkedList<MonthCalendar> laterMonthCalendars = new LinkedList<MonthCalendar>();
	private final LinkedList<MonthCalendar> earlierMonthCalendars = new LinkedList<MonthCalendar>();
	private final Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private final Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
	private JPanel calendarPanel;
	private CardLayout calendarLayout;
	private JLabel calendarHeading;
	private DataSourcesListModel dataSourcesListModel;

	private ScheduleEditorFrame timeBasedScheduleEditor;
	private ScheduleEditorFrame dataBasedScheduleEditor;
	
	private Timer displayRefreshTimer; // used to refresh things about a second after we change a message.
	
	private volatile int progressValue = -1;
	
	public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<InfoFileManagementPacket>();

	private DirectConnectionManager connectionManager;
	private String connectionAddress;

	public String softwareVersion = "";

	public int boardWidth;
	public int boardHeight;
	
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	private final HashMap<String, String> defaultConfigurationValues = new HashMap<String, String>();

	private final HashMap<String, Integer> dataSourceSubscriptions = new HashMap<String, Integer>();
	private final HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();
	
	/**
	 * Sends each imported schedule only if it conflicts with no existing time-based or data-based
	 * schedule. Conflicting ones are skipped silently, but progress still advances for every
	 * entry.
	 */
	private void importSchedules(List<Schedule> schedules) throws java.io.IOException {
		int pid = initializeProgressDisplay(TR.get("Importing Schedules..."), schedules.size());
		int i = 1;
		
		for (Schedule s : schedules) {
			boolean conflicts = false;
			
			for (Schedule cs : timeBasedSchedules) {
				if (s.conflicts(cs)) {
					conflicts = true;
					break;
				}
			}

			if (!conflicts) {
				for (Schedule cs : dataBasedSchedules) {
					if (s.conflicts(cs)) {
						conflicts = true;
						break;
					}
				}
			}

			if (!conflicts) {
				scheduler.send(s);
			}

			displayProgress(i++);
		}
		
		clearProgress(pid);
	}

	/**
	 * Only non-data-driven time-based schedules count. If several are active, the last one in the
	 * list is named in the warning.
	 */
	public void warnIfScheduleIsActive() {
		Schedule active = null;
		// Warn user about potential obscured default messsage.
		long now = System.currentTimeMillis()/1000;
		
		for (int i=0; i<timeBasedSchedules.size(); i++) {
			Schedule s = timeBasedSchedules.get(i);
			if (!s.isDataDriven() && s.isActive(now)) {
				active = s;
			} else {
				System.out.println("\tschedule does not conflict: " + s);
			}
		}
		if (active != null) {
			System.out.println("Drat!");
			alert(TR.get("There is currently an active schedule. Active schedules take priority over the default message, so you will not see the default message which you have set until the active schedule expires or is deleted. (schedule: ") + active + ")");
		}
	}
	
	@Override
	public void doLayout()
	{
		// Children are placed at y = 0 because getBounds is in parent coordinates while the
		// children use this pane's own.
		Rectangle r = getBounds();
		r.y = 0;
		
		if(rootPane != null)
		{
			rootPane.setBounds(r);
		}
		if(glassPane != null) 
		{
			glassPane.setBounds(r);
		}
		if(mousePane != null)
		{
			mousePane.setBounds(r);
		}
	}
	
	@Override
	public boolean useLocalServer() {
		return false;
	}
	@Override
	public LocalSourceProvider getLocalSourceProvider() {
		return null;
	}
	@Override
	public String getRemoteHostName() {
		return connectionAddress;
	}
	@Override
	public DirectConnectionManager getConnectionManager() {
		return connectionManager;
	}
	@Override
	public boolean useSharedConnection() {
		return true;
	}

	@Override
	public void addListener(EventsPacketHandler h) {
		sourceDaemon.addListener(h);
	}

	@Override
	public void removeListener(EventsPacketHandler h) {
		sourceDaemon.removeListener(h);
	}

	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument) {
		ArrayList<Integer> subscribeTo = new ArrayList<Integer>();

		for (int i = 0; i < sourceID.length; i++) {
			String key = sourceID + "::::" + argument;
			
			if (!dataSourceSubscriptions.containsKey(key)) subscribeTo.add(i);
		}
		
		String[] sources = new String[subscribeTo.size()];
		String[] args = new String[subscribeTo.size()];
		int[] ids = new int[subscribeTo.size()];
		
		for (int i = 0; i < subscribeTo.size(); i ++) {
			sources[i] = sourceID[subscribeTo.get(i)];
			args[i] = argument[subscribeTo.get(i)];
		}
		
		try {
			sourceDaemon.subscribeData(0, boardWidth, boardHeight, 1, 1, sources.length, sources, args, ids);

			synchronized (dataSourceSubscriptions) {
				for (int i = 0; i < subscribeTo.size(); i ++) {
					String key = sourceID[i] + "::::" + argument[i];

					if (dataSourceSubscriptions.containsKey(key)) {
						dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
					} else {
						dataSourceSubscriptions.put(key, 1);
					}
				}
			}
		} catch (IOException ex) {
			alert(TR.get("Unable to get the needed data sources:") + " "+ex);
		}
	}

	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {
		String key = sourceID + "::::" + argument;
		
		synchronized (dataSourceSubscriptions) {
			if (!dataSourceSubscriptions.containsKey(key)) return;
		}
		
		try {
			sourceDaemon.cancelSubscription(dataSourceSubscriptionIDs.get(key));
			
			synchronized (dataSourceSubscriptions) {
				int count = dataSourceSubscriptions.get(key);

				if (count <= 1) {
					dataSourceSubscriptions.remove(key);
				} else {
					dataSourceSubscriptions.put(key, count - 1);
				}
			}
		} catch (IOException ex) {
			alert(TR.get("Unable to unsubscribe from")+ " " + sourceID + ": " + ex);
		}
	}

	@Override
	public String getConfiguration(String id) {
		String val = configurationVariables.get(id);

		if (val != null)
			return val;

		// A one-element array lets the anonymous callback hand its result back to this thread. The
		// array also serves as the monitor for wait and notify.
		final String value[] = new String[1];

		requestConfigurationVariable(id, new AugmentedRunnable<String>() {

			@Override
			public void run(String o) {
				synchronized (value) {
					value[0] = o.toString();
					value.notify();
				}
			}
		});

		// wait up to three times ten seconds for the reply
		synchronized (value) {
			for (int i = 0; value[0] == null && i < 3; i++) {
				try {
					value.wait(10000);
				} catch (Exception e) { }
			}
		}

		if (value[0] != null)
			return value[0];

		// If no reply arrives, the locally known default is used. If there is none, the empty
		// string is returned, so callers never receive null.
		val = defaultConfigurationValues.get(id);

		return (val != null) ? val : "";
	}
	
	public void setFlashingBeaconsOn(boolean on) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}

	/**
	 * "on" and "off" force the beacons. "auto" turns them on only if the current message carries a
	 * FlashingBeaconsAnnotation. Any other state is sent as the control value without changing the
	 * beacons.
	 */
	public void setFlashingBeaconsControl(String state) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons Control", state);
			
			if ("on".equals(state)) {
				infoDaemon.sendConfiguration("Flashing Beacons", "on");
			}
			if ("off".equals(state)) {
				infoDaemon.sendConfiguration("Flashing Beacons", "off");
			}
			if ("auto".equals(state)) {
				boolean on = false;
				
				// This needs currentMessage to be set. A null there is caught below and reported
				// as an alert.
				for (Annotation a : currentMessage.getAnnotations()) {
					if (a instanceof FlashingBeaconsAnnotation) {
						on = true;
					}
				}
				
				infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
			}
			
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}
	
	
	public void setEventScheduleEditor() {
		if (dataBasedScheduleEditor != null) SwingUtilities.invokeLater(eventEditorSetter);
	}

	EventEditorSetter eventEditorSetter = new EventEditorSetter();
	
	/**
	 * Copies the schedule list under its lock into a sorted set, so the editor never iterates the
	 * shared Vector while another thread changes it.
	 */
	class EventEditorSetter implements Runnable {
		public void run() {
			java.util.Set<Schedule> s;
			
			synchronized (dataBasedSchedules) {
				s = new TreeSet<Schedule>(dataBasedSchedules);
			}
			
			dataBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public void setTimeBasedScheduleEditor() {
		if (timeBasedScheduleEditor != null) SwingUtilities.invokeLater(timeBasedEditorSetter);
	}
	
	TimeBasedEditorSetter timeBasedEditorSetter = new TimeBasedEditorSetter();
	
	class TimeBasedEditorSetter implements Runnable {
		public void run() {
			java.util.Set<Schedule> s;
			
			synchronized (timeBasedSchedules) {
				s = new TreeSet<Schedule>(timeBasedSchedules);
			}

			timeBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public boolean softwareVersionLaterThan(String version) {
		// With an unknown version this never reports "later", while softwareVersionEarlierThan
		// reports "earlier". That way an unknown unit is treated as the oldest.
		if ("".equals(softwareVersion)) return false;
		
		
		if (Utilities.compareVersions(softwareVersion, version)) {
			return true;
		}
		
		return false;
	}
	
	public boolean softwareVersionEarlierThan(String version) {
		if (("".equals(version)) || ("".equals(softwareVersion))) return true;
		
		if (Utilities.compareVersions(version, softwareVersion)) {
			return true;
		}
		
		return false;
	}
	
	public void setScheduleCalendar() {
		SwingUtilities.invokeLater(scheduleSetter);
	}
	
	ScheduleSetter scheduleSetter = new ScheduleSetter();
	
	/**
	 * Runs on the Swing thread (see setScheduleCalendar). It rebuilds the per-day occupancy
	 * bitmask and the per-day schedule sets for the calendar currently shown.
	 */
	class ScheduleSetter implements Runnable {
		public void run() {
			int dayCount = scheduleCalendar.getDayCount();
			long startDate = scheduleCalendar.getFirstDate();
			long lastDate = scheduleCalendar.getLastDate();
			
			byte days[] = new byte[dayCount];
			// Java cannot create generic arrays directly, so a raw Set array is cast. Each slot
			// gets its own TreeSet below.
			Set<Schedule> scheduleLoads[] = (Set<Schedule>[]) new Set[dayCount];
			
			for (int i = 0; i < dayCount; i++) {
				scheduleLoads[i] = new TreeSet<Schedule>();
			}

			long d = startDate;
			
			// The probe period spans one 3-hour block minus 2 seconds, so adjacent blocks never
			// share an endpoint and a schedule touching a boundary is not counted in both.
			SingletonSchedule period = new SingletonSchedule(0, d, d + 3*3600 - 2, "");
			
			// Check the time based schedules in 3 hour blocks
			for (int p = 0; p < 8*dayCount; p++) {
				for (Schedule s : timeBasedSchedules) {
					// The block end is clamped to the calendar's last date so the final block
					// never probes past the shown month.
					period.setDates(d + p * 3 * 3600, Math.min(d + p * 3 * 3600 + 3*3600-2, lastDate));
					// Priority is ignored here because the calendar shows every schedule that
					// occupies a block, not only the one that would win.
					if (s.conflictsNoPriority(period)) {
						scheduleLoads[p / 8].add(s);
						days[p / 8] |= 1<< (p%8);
					}
				}
			}
			
			scheduleCalendar.setDays(days);
			scheduleCalendar.setSchedules(scheduleLoads);
			scheduleCalendar.repaint();
		}
	}
	
	/**
	 * Calendars already built for later months are reused from the stack. Otherwise a new one is
	 * created and registered with the card layout under its heading. Month rolls over at 12, for
	 * example month 11 of year Y gives month 0 of year Y + 1.
	 */
	public void goToNextCalendar() {
		MonthCalendar current = scheduleCalendar;
		
		if (laterMonthCalendars.size() > 0) {
			scheduleCalendar = laterMonthCalendars.removeLast();
		} else {
			int year = scheduleCalendar.getYear();
			int month = scheduleCalendar.getMonth();
			
			scheduleCalendar = new MonthCalendar(this, year + (month + 1) / 12, (month + 1) % 12, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);

			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		
		setScheduleCalendar();
		
		calendarHeading.setText(scheduleCalendar.getHeading());

		// The month being left goes on the opposite stack, so going back returns to the same
		// instance.
		earlierMonthCalendars.add(current);
	}

	public void goToPreviousCalendar() {
		MonthCalendar current = scheduleCalendar;
		
		if (earlierMonthCalendars.size() > 0) {
			scheduleCalendar = earlierMonthCalendars.removeLast();
		} else {
			int year = scheduleCalendar.getYear();
			int month = scheduleCalendar.getMonth();
			
			scheduleCalendar = new MonthCalendar(this, year + (month - 12) / 12, month - 1 < 0 ? 11 : month - 1, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);

			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		
		setScheduleCalendar();
		
		calendarHeading.setText(scheduleCalendar.getHeading());

		laterMonthCalendars.add(current);
	}

	public void commErrorAbortRetry(String error, Object lock) {
		// Cleared before the popup is queued, so a waiter cannot see the answer from an earlier
		// prompt.
		userInputReceived = false;

		SwingUtilities.invokeLater(new AbortPopup(error, lock));
	}
	
	private volatile boolean userWantsToAbort = false;
	private volatile boolean userInputReceived = false;
	
	/**
	 * Shows the Abort/Retry dialog on the Swing thread. It then wakes every thread waiting on the
	 * given lock. Both flags are set before notifyAll, so a woken waiter reads the final answer.
	 */
	class AbortPopup implements Runnable {
		String text;
		Object lock;
		
		public AbortPopup(String text, Object lock) {
			this.text = text;
			this.lock = lock;
		}
		public void run() {
			int ret = JOptionPane.showOptionDialog(null, text, "Communications Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new String[] {TR.get("Abort"), TR.get("Retry")}, TR.get("Retry"));

			// Option index 0 is "Abort". Closing the dialog returns -1, which counts as Retry.
			userWantsToAbort = (ret == 0);
			
			userInputReceived = true;
			
			synchronized (lock)
			{
				lock.notifyAll();
			}
		}
	}

	/**
	 * The progress total is 2. This step advances the shared progressValue once, and a later
	 * refresh is expected to finish it.
	 */
	public void setDefaultMessage(String messageTitle, boolean initiateProgress) {
		try
		{
			if (initiateProgress)
				initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);
			
			scheduler.setDefaultSequence(messageTitle);
			displayProgress(++progressValue);
			
			displayDriver.everythingWorkingPerfectly();			
			
			// The display is refreshed about a second later, giving the unit time to switch
			// messages.
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		}
		catch(IOException ex)
		{
			alert(TR.get("Cannot set the default message:") + " " + ex);
		}
	}

	public void setOverrideMessage(String messageTitle, boolean initiateProgress) {
		try
		{
			if (initiateProgress)
				initializeProgressDisplay(TR.get("Setting Override Message to") + " \"" + messageTitle + "\"", 2);

			scheduler.setOverrideSequence(messageTitle);
			displayProgress(++progressValue);
			
			displayDriver.everythingWorkingPerfectly();			
			
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		}
		catch(IOException ex)
		{
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}

	public void clearOverrideMessage(boolean initiateProgress) {
		try
		{
			if (initiateProgress)
				initializeProgressDisplay(TR.get("Clearing the Override Message"), 2);

			// An empty title is how the scheduler clears the override.
			scheduler.setOverrideSequence(""); // this clears it.
			displayProgress(++progressValue);
			
			displayDriver.everythingWorkingPerfectly();			
			
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		}
		catch(IOException ex)
		{
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}


	/**
	 * Initiates a download from the remote server of the named file. Arriving
	 * files will be processed using the passed-in handler.
	 * 
	 * @param filename
	 *            the name of the sought-after file
	 */
	public void fetchFile(String filename, AugmentedRunnable<InfoFileManagementPacket> handler) {
		// The handler is registered before the request is sent, so a reply that arrives quickly
		// still finds its handler.
		downloadedFiles.add(filename, handler);
		
		try {
			infoDaemon.getFile(filename);
		} catch (Exception ex) {
			ex.printStackTrace();

			alert(TR.get("Unable to fetch") + " " + filename + ": " + ex);
		}
	}

	/**
	 * Initiates a download from the remote server of the named file. The
	 * contents of the file will be written to the local file system.
	 * 
	 * @param full_filename
	 *            the name of the sought-after file
	 */
	public void fetchFile(final String full_filename) {
		downloadedFiles.add(full_filename, new AugmentedRunnable<InfoFileManagementPacket>() {
			public void run(InfoFileManagementPacket arg) {
				final InfoFileManagementPacket p = arg;
				
				// Only the part after the last '/' is used as the local name. A name with no '/'
				// gives index -1 and keeps the whole string.
				int si = full_filename.lastIndexOf('/');
				String file_name = full_filename.substring(si + 1);

				File destination = null;
				
				// On Linux the file goes straight to /tmp without asking. Elsewhere the user picks
				// a location, and the chosen directory is remembered for next time.
				if (System.getProperty("os.name").equals("Linux")) {
					destination = new File("/tmp/" + file_name);
				} else {
					final JFileChooser fileChooser = new JFileChooser();

					fileChooser.setSelectedFile(new File(file_name));
					fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("I Have The Power Save Directory", ".")));

					int ret = fileChooser.showSaveDialog(ControlCenter.frame);

					if (ret == JFileChooser.APPROVE_OPTION) {
						ControlCenter.preferences.put("I Have The Power Save Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
						destination = fileChooser.getSelectedFile();
					}
				}

				// the user cancelled the save dialog
				if (destination == null) return;
				
				try {
					p.writeFile(destination);
					System.out.println("Wrote " + full_filename + " to " + destination.getAbsolutePath());
				} catch (Exception ex) {
					alert(TR.get("Unable to write") + " " + destination.getAbsolutePath() + ": " + ex);
				}
			}
		});
		
		try {
			infoDaemon.getFile(full_filename);
		} catch (Exception ex) {
			ex.printStackTrace();

			alert(TR.get("Unable to fetch") + " " + full_filename + ": " + ex);
		}
	}


	/**
	 * Uploads a specified local file to the CMS unit, storing it under the specified
	 * filename.
	 */
	public void putFile(final String destName,final File f) {
		Log.info("CMS", "putFile(%s, %s)", destName, f.getAbsolutePath());

		// The upload runs on its own thread so the Swing thread is not blocked during the
		// transfer.
		new Thread() {
			@Override
			public void run() {
				long count = f.length();

				// The progress total is the file size plus 20. The progress bar therefore stays
				// short of full until clearProgress runs. The cast to int overflows for files over
				// 2 GB.
				int pid = initializeProgressDisplay(TR.get("Uploading") + " " + destName, (int) count + 20);
				
				System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				System.out.println("uploading...");

				try {
					infoDaemon.putFile(destName, f, new byte[256*1024], new ProgressListener() {
						public void progress(int done, int total) {
							if (done > 0) displayProgress(done);
							System.out.print("\r"+ done + " of " + total);
						}
					});

					// Make file executable
					if (f.canExecute()) {
						infoDaemon.setFilePermissions(destName, true);
					}

					// An MD5 is requested after the upload so the stored copy can be checked.
					infoDaemon.requestMD5(destName);
				} catch (Exception ex) {
					System.out.println("");
					Log.warn("CMS", ex);
					return;
				} finally {
					clearProgress(pid);
					System.out.println("");
				}
			}
		}.start();
	}
}
