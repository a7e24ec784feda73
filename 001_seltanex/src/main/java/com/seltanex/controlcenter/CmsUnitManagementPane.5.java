package com.seltanex.controlcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Sequence;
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
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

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

/**
 * The management pane is used to perform management functions on a single CMS
 * Unit.
 */
@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {

	private JPanel								rootPane;
	private JPanel								mousePane;
	private TransparentLabel					glassPane;
	private DisplayDriverProtocol				displayDriver;
	private SchedulerProtocol					scheduler;
	private SourceProtocol						sourceDaemon;
	private InfoProtocol						infoDaemon;
	private final RemoteFontManager				fontManager;

	private Sequence							currentMessage	= null;
	private MonthCalendar						scheduleCalendar;
	private final LinkedList<MonthCalendar>		laterMonthCalendars		= new LinkedList<>();
	private final LinkedList<MonthCalendar>		earlierMonthCalendars	= new LinkedList<>();

	private final Vector<Schedule>				timeBasedSchedules		= new Vector<>();
	private final Vector<Schedule>				dataBasedSchedules		= new Vector<>();
	
	private JPanel								calendarPanel;
	private CardLayout							calendarLayout;
	private JLabel								calendarHeading;

	private DataSourcesListModel				dataSourcesListModel;

	private ScheduleEditorFrame					timeBasedScheduleEditor;
	private ScheduleEditorFrame					dataBasedScheduleEditor;

	private Timer								displayRefreshTimer;

	private volatile int						progressValue	= -1;

	public MappedActionQueue<InfoFileManagementPacket> downloadedFiles = new MappedActionQueue<>();
	private DirectConnectionManager				connectionManager;
	private String								connectionAddress;
	public String								softwareVersion	= "";
	
	public int 									boardWidth;
	public int 									boardHeight;

	public HashMap<String, String>				configurationVariables		= new HashMap<>();
	private final HashMap<String, String>		defaultConfigurationValues	= new HashMap<>();
	
	private void importSchedules(List<Schedule> schedules) throws IOException {
		// Progress runs from 1 to schedules.size(), one step per schedule, whether or not that
		// schedule was sent.
		int pid = initializeProgressDisplay(TR.get("Importing Schedules..."), schedules.size());
		int i = 1;
		for (Schedule s : schedules) {
			boolean conflicts = false;

			// A schedule that conflicts with any existing time-based or data-based schedule is
			// skipped without any notice. Only schedules with no conflict are sent to the
			// scheduler.
			for (Schedule cs : timeBasedSchedules) {
				if (s.conflicts(cs)) {
					conflicts = true;
					break;
				}
			}
			if (!conflicts)
				for (Schedule cs : dataBasedSchedules) {
					if (s.conflicts(cs)) {
						conflicts = true;
						break;
					}
				}
			if (!conflicts)
				scheduler.send(s);
			displayProgress(i++);
		}
		clearProgress(pid);
	}

	public void warnIfScheduleIsActive()
	{
		Schedule active = null;
		// isActive is given epoch seconds, not milliseconds.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < timeBasedSchedules.size(); i++) {
			Schedule s = timeBasedSchedules.get(i);

			// Data-driven schedules are ignored. If several time-based schedules are active, the
			// last one in the list is the one reported.
			if (!s.isDataDriven() && s.isActive(now)) {
				active = s;
			} else {
				Log.info("CMS", "\tschedule does not conflict: " + s);
			}
		}

		if (active != null) {
			Log.info("CMS", "Drat!");
			alert(TR.get("There is currently an active schedule. Active schedules take priority over the default message, so you will not see the default message which you have set until the active schedule expires or is deleted. (schedule: ")
					+ active + ")");

		}
	}

	public void doLayout() {
		Rectangle r = getBounds();
		// The children are laid out in this pane's own coordinates, so y is reset to 0. The x
		// value is left as getBounds returned it.
		r.y = 0;

		if (rootPane != null)
			rootPane.setBounds(r);

		if (glassPane != null)
			glassPane.setBounds(r);

		if (mousePane != null)
			mousePane.setBounds(r);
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

	private final HashMap<String,Integer>	dataSourceSubscriptions			= new HashMap<>();
	private final HashMap<String,Integer>	dataSourceSubscriptionIDs		= new HashMap<>();

	public void subscribeToDataSource(String[] sourceID, String[] argument) {
		ArrayList<Integer>	subscribeTo		= new ArrayList<>();
		for (int i = 0; i < sourceID.length; i++) {
			// The subscription key is the source ID and the argument joined by "::::". The
			// unsubscribe code builds the same key, so both places have to keep that format.
			String		key	= sourceID[i] + "::::" + argument[i];

			// Only pairs that have no count yet are sent to the source daemon. A pair that is
			// already subscribed is left out of this request and its count is not raised.
			if (!dataSourceSubscriptions.containsKey(key)) {
				subscribeTo.add(i);
			}
		}

		String[]	sources		= new String[subscribeTo.size()];
		String[]	args		= new String[subscribeTo.size()];
		int[]		ids			= new int[subscribeTo.size()];
		for (int i = 0; i < subscribeTo.size(); i++) {
			sources[i]	= sourceID[subscribeTo.get(i)];
			args[i]		= argument[subscribeTo.get(i)];
		}

		try {
			// The ids array is passed along with the request, but it is never copied into
			// dataSourceSubscriptionIDs here.
			sourceDaemon.subscribeData(0, boardWidth, boardHeight, 1, 1, sources.length, sources, args, ids);
			// Counts are raised only after subscribeData returns. If it throws, the map is left
			// unchanged and the user gets an alert.
			synchronized (dataSourceSubscriptions) {
				for (int i = 0; i < subscribeTo.size(); i++) {
					String		key	= sources[i] + "::::" + args[i];

					if (dataSourceSubscriptions.containsKey(key)) {
						dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
					} else {
						dataSourceSubscriptions.put(key, 1);
					}
				}
			}
		} catch (IOException ex) {
			alert(TR.get("Unable to get the needed data sources:") + " " + ex);
		}
	}

	public void unsubscribeToDataSource(String sourceID, String argument) {
		String	key	= sourceID + "::::" + argument;
		synchronized (dataSourceSubscriptions) {
			if (!dataSourceSubscriptions.containsKey(key))
				return;	// we were never trying to subscribe to this anyway
		}
		try {
			sourceDaemon.cancelSubscription(dataSourceSubscriptionIDs.get(key));
			synchronized (dataSourceSubscriptions) {
				int	count	= dataSourceSubscriptions.get(key);
				// A count of 1 or less removes the key completely, so a later subscribe will ask
				// the daemon again.
				if (count <= 1) {
					dataSourceSubscriptions.remove(key);
				} else {
					dataSourceSubscriptions.put(key, count - 1);
				}
			}
		} catch (IOException ex) {
			alert(TR.get("Unable to unsubscribe from") + " " + sourceID + ": " + ex);
		}
	}

	public String getConfiguration(String id) {
		String	val	= configurationVariables.get(id);
		if (val != null)
			return val;

		final String[]		value	= {null};
		final WaitLock	lock	= new WaitLock();
		requestConfigurationVariable(id, new AugmentedRunnable<String>() {
			@Override public void run(String o) {
				// Synchronizing on the one-element array lets the callback thread publish its
				// result to the thread that is waiting on the lock.
				synchronized (value) {
					value[0] = o.toString();
					lock.finish(true);
				}
			}
		});
		// The caller blocks for up to 20000 ms. If nothing arrives in that time, it falls back to
		// the default value and then to "".
		lock.waitUntilFinished(20000);
		if (value[0] != null) {
			return value[0];
		}
		val = defaultConfigurationValues.get(id);
		return (val != null) ? val : "";
	}

	public void setFlashingBeaconsOn(boolean on) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons", (on) ? "on" : "off");
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}

	public void setFlashingBeaconsControl(String state) {
		try {
			infoDaemon.sendConfiguration("Flashing Beacons Control", state);
			if ("on".equals(state))
				infoDaemon.sendConfiguration("Flashing Beacons", "on");
			if ("off".equals(state))
				infoDaemon.sendConfiguration("Flashing Beacons", "off");
			if ("auto".equals(state)) {
				boolean on = false;
				// In "auto" mode the beacons follow the current message: they are turned on only
				// when it carries a FlashingBeaconsAnnotation. This needs currentMessage to be
				// non-null.
				for (Annotation a : currentMessage.getAnnotations())
					if (a instanceof FlashingBeaconsAnnotation)
						on = true;
				infoDaemon.sendConfiguration("Flashing Beacons", (on) ? "on" : "off");
			}
		} catch (Exception ex) {
			alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
		}
	}

	public void setEventScheduleEditor() {
		if (dataBasedScheduleEditor != null) {
			SwingUtilities.invokeLater(eventEditorSetter);
		}
	}

	EventEditorSetter eventEditorSetter = new EventEditorSetter();

	class EventEditorSetter implements Runnable {
		public void run() {
			Set<Schedule>	s;
			synchronized (dataBasedSchedules) {
				// The schedules are copied under the list's lock, so the editor receives a sorted
				// snapshot and does not hold the lock while the Swing thread updates it.
				s = new TreeSet<Schedule>(dataBasedSchedules);
			}
			dataBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public void setTimeBasedScheduleEditor() {
		if (timeBasedScheduleEditor != null) {
			SwingUtilities.invokeLater(timeBasedEditorSetter);
		}
	}

	TimeBasedEditorSetter timeBasedEditorSetter = new TimeBasedEditorSetter();

	class TimeBasedEditorSetter implements Runnable {
		public void run() {
			Set<Schedule>	s;
			synchronized (timeBasedSchedules) {
				s = new TreeSet<Schedule>(timeBasedSchedules);
			}
			timeBasedScheduleEditor.editor.setSchedules(s);
		}
	}

	public boolean softwareVersionLaterThan(String version) {
		try {
			// An empty softwareVersion counts as "not later". If the comparison fails, the version
			// is taken to be newer.
			return !"".equals(softwareVersion) && Utilities.compareVersions(softwareVersion, version);
		} catch (Exception ex) {
			return true;    // if there's an error assume it's newer
		}
	}

	public boolean softwareVersionEarlierThan(String version) {
		try {
			// An empty version on either side counts as "earlier".
			return "".equals(version) || "".equals(softwareVersion) || Utilities.compareVersions(version, softwareVersion);
		} catch (Exception ex) {
			return false;
		}
	}

	public void setScheduleCalendar() {
		SwingUtilities.invokeLater(scheduleSetter);
	}

	ScheduleSetter scheduleSetter = new ScheduleSetter();

	class ScheduleSetter implements Runnable {
		public void run() {
			int		dayCount	= scheduleCalendar.getDayCount();
			long	startDate	= scheduleCalendar.getFirstDate();
			long	lastDate	= scheduleCalendar.getLastDate();
			byte[]	days		= new byte[dayCount];

			// The array is filled with one TreeSet per day, so a schedule that touches several
			// periods of the same day appears in that day's set only once.
			Set<Schedule>[]	scheduleLoads	= new TreeSet[dayCount];
			for (int i = 0; i < dayCount; i++) {
				scheduleLoads[i] = new TreeSet<Schedule>();
			}
			long	d		= startDate;
			// each day is split into eight three-hour periods, one bit per period
			SingletonSchedule period = new SingletonSchedule(0, d, d + 3600 * 3 - 2, "");
			for (int p = 0; p < 8 * dayCount; p++) {
				for (Schedule s : timeBasedSchedules) {
					// The window is clamped to lastDate so the final period of the month never
					// reaches past the calendar's range. For p = 9 the window starts at startDate
					// + 27000, which is day 1, bit 1.
					period.setDates(d + p * 3600 * 3, Math.min(d + p * 3600 * 3 + 3600 * 3 - 2, lastDate));
					if (s.conflictsNoPriority(period)) {
						scheduleLoads[p / 8].add(s);
						// Bit p % 8 of days[p / 8] marks three-hour period p % 8 of that day, so a
						// byte of 0x01 means only the midnight-to-3am period has a schedule.
						days[p / 8] |= (1 << (p % 8));
					}
				}
			}
			scheduleCalendar.setDays(days);
			scheduleCalendar.setSchedules(scheduleLoads);
			scheduleCalendar.repaint();
		}
	}

	public void goToNextCalendar() {
		MonthCalendar current = scheduleCalendar;
		// Calendars that were already visited are reused from the history stacks. A new
		// MonthCalendar is built and added to the card panel only when no later one is cached.
		if (laterMonthCalendars.size() > 0) {
			scheduleCalendar = laterMonthCalendars.removeLast();
		} else {
			int	year	= scheduleCalendar.getYear();
			int month	= scheduleCalendar.getMonth();
			// The month is zero-based: from month 11 the year advances by (11 + 1) / 12 = 1 and
			// the month wraps to 0. From month 5 the year stays put and the month becomes 6.
			scheduleCalendar = new MonthCalendar(this, year + (month + 1) / 12, (month+1) % 12, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);
			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		setScheduleCalendar();
		calendarHeading.setText(scheduleCalendar.getHeading());
		// The calendar being left is pushed onto the opposite stack, so stepping back returns to
		// the same instance instead of building a new card.
		earlierMonthCalendars.add(current);
	}

	public void goToPreviousCalendar() {
		MonthCalendar current = scheduleCalendar;
		if (earlierMonthCalendars.size() > 0) {
			scheduleCalendar = earlierMonthCalendars.removeLast();
		} else {
			int	year	= scheduleCalendar.getYear();
			int month	= scheduleCalendar.getMonth();
			// For month 0 the year changes by (0 - 12) / 12 = -1 and the month becomes 11. For any
			// month 1 to 11, (month - 12) / 12 truncates to 0, so the year is unchanged.
			scheduleCalendar = new MonthCalendar(this, year + (month - 12) / 12, (month-1 < 0) ? 11 : month-1, fontManager, scheduler, dataSourcesListModel);
			scheduleCalendar.setBoardSize(boardWidth, boardHeight);
			calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		}
		calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
		setScheduleCalendar();
		calendarHeading.setText(scheduleCalendar.getHeading());
		laterMonthCalendars.add(current);
	}

	public void commErrorAbortRetry(String error, Object lock) {
		// The flag is cleared before the popup is queued, so a waiting caller does not see the
		// answer from an earlier dialog.
		userInputReceived = false;
		SwingUtilities.invokeLater(new AbortPopup(error, lock));
	}
	
	private volatile boolean userWantsToAbort = false;
	private volatile boolean userInputReceived = false;

	class AbortPopup implements Runnable {
		String		text;
		Object		lock;

		public AbortPopup(String t, Object l) {
			text = t;
			lock = l;
		}

		public void run() {
			int	ret	= JOptionPane.showOptionDialog(null,
					text, "Communications Error", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null,
					new String[] {TR.get("Abort"), TR.get("Retry")},
					TR.get("Retry"));
			// Option 0 is "Abort" and option 1 is "Retry". Closing the dialog returns -1, which
			// counts as Retry.
			userWantsToAbort = (ret == 0);
			// Both flags are set before notifyAll, so a thread woken on the lock finds the user's
			// answer already in place.
			userInputReceived = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	public void setDefaultMessage(String messageTitle, boolean initiateProgress) {
		try
		{
			if (initiateProgress) {
				initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);
			}
			scheduler.setDefaultSequence(messageTitle);
			// Progress is advanced from the shared progressValue field even when initiateProgress
			// is false, so it continues whatever display is already running.
			displayProgress(++progressValue);
			displayDriver.everythingWorkingPerfectly();

			// Ask the cms what its message is now
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		} catch (IOException ex) {
			alert(TR.get("Cannot set the default message:") + " " + ex);
		}
	}

	public void setOverrideMessage(String messageTitle, boolean initiateProgress) {
		try {
			if (initiateProgress) {
				initializeProgressDisplay(TR.get("Setting Override Message to") + " \"" + messageTitle + "\"", 2);
			}
			scheduler.setOverrideSequence(messageTitle);
			displayProgress(++progressValue);
			displayDriver.everythingWorkingPerfectly();

			// Ask the cms what its message is now
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		} catch (IOException ex) {
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}

	public void clearOverrideMessage(boolean initiateProgress) {
		try {
			if (initiateProgress) {
				initializeProgressDisplay(TR.get("Clearing the Override Message"), 2);
			}
			scheduler.setOverrideSequence("");
			displayProgress(++progressValue);
			displayDriver.everythingWorkingPerfectly();

			// Ask the cms what its message is now
			displayRefreshTimer.setInitialDelay(1000);
			displayRefreshTimer.restart();
		} catch (IOException ex) {
			alert(TR.get("Cannot set the Override Message:") + " " + ex);
		}
	}

	public void fetchFile(String filename, AugmentedRunnable<InfoFileManagementPacket> handler) {
		// The handler is registered before the request is sent, so a reply that comes back quickly
		// still finds it.
		downloadedFiles.add(filename, handler);
		try {
			infoDaemon.getFile(filename);
		} catch (Exception ex) {
			warn(ex);
			alert(TR.get("Unable to fetch") + " " + filename + ": " + ex);
		}
	}

	public void fetchFile(final String full_filename) {
		// save the file once it arrives
		downloadedFiles.add(full_filename, new AugmentedRunnable<InfoFileManagementPacket>() {
			@Override public void run(InfoFileManagementPacket arg) {
				InfoFileManagementPacket p = arg;

				// write the file to disk
				// where to write the file?
				int si = full_filename.lastIndexOf('/');
				String file_name = full_filename.substring(si + 1);
				File destination = null;
				// On Linux the file is written to /tmp without asking. On other systems the user
				// picks the location, and cancelling the dialog writes nothing.
				if (System.getProperty("os.name").equals("Linux")) {
					destination = new File("/tmp/" + file_name);
				} else {
					JFileChooser file_chooser = new JFileChooser();
					file_chooser.setSelectedFile(new File(file_name));
					file_chooser.setCurrentDirectory(new File(
							ControlCenter.preferences.get("I Have The Power Save Directory", ".")));
					int ret = file_chooser.showSaveDialog(ControlCenter.frame);
					if (ret == JFileChooser.APPROVE_OPTION) {
						// The chosen directory is remembered and offered again the next time a
						// file is saved.
						ControlCenter.preferences.put("I Have The Power Save Directory",
								file_chooser.getCurrentDirectory().getAbsolutePath());
						destination = file_chooser.getSelectedFile();
					}
				}
				if (destination == null)
					return;
				try {
					p.writeFile(destination);
					Log.info("CMS", "Wrote " + full_filename + " to "
							+ destination.getAbsolutePath());
				} catch (Exception ex) {
					alert(TR.get("Unable to write") + " " + destination.getAbsolutePath() + ": " + ex);
				}
			}
		});

		// tell the infodaemon to get the file
		try {
			infoDaemon.getFile(full_filename);
		} catch (Exception ex) {
			warn(ex);
			alert(TR.get("Unable to fetch") + " " + full_filename + ": " + ex);
		}
	}
}
