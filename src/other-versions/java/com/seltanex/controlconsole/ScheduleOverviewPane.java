/*
 * Shows a month calendar of time-based schedules held by a scheduler connection, and lets the
 * operator page through months, open the schedule managers, and export or import schedules on a
 * flash drive. The inner packet handler receives the SchedulerProtocol and fills two caches from
 * packets; each change posts this pane as a Runnable to the Swing event thread, which calls
 * refreshCalendar. showPane and handleRequestedSchedule block until setProtocolHandler has
 * supplied the protocol. Flash drive access uses a one-byte request and reply on a local socket
 * opened on the first showing.
 */
package com.seltanex.controlconsole;

import com.seltanex.commandcenter.MonthCalendar;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ScheduleOverviewPane extends JPanel
	implements ControlPane, ActionListener, ScheduleRequester, Runnable
{
	
		
	// /////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////
	
	
	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
	
	
	private MediaFetcher mediaFetcher;
	private MonthCalendar scheduleCalendar;
	private ArrayList<?> previousMonths = new ArrayList<Object>();
	private ArrayList<?> laterMonths = new ArrayList<Object>();
	private SchedulerProtocol scheduler;
	private JButton nextButton;
	private JButton previousButton;
	private JButton allButton;
	private JButton dataButton;
	private JButton doneButton;
	private JButton exportButton;
	private JButton importButton;
	
	/**
	 * Every loop over these caches works on an ArrayList copy, because packet callbacks add and
	 * remove entries and post refreshes with invokeLater.
	 */
	private List<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private List<Schedule> dataBasedSchedules = new Vector<Schedule>();
	
	/**
	 * Cleared after the first showPane, which is the only call that asks the scheduler for the
	 * full schedule list.
	 */
	private boolean notInitialized = true;
	
	/**
	 * Volatile because packet callbacks read it to decide whether to post a refresh.
	 */
	private volatile boolean paneVisible = false;
	
	/**
	 * Null when the connect was never made or failed; then both mount calls return false.
	 */
	private Socket mountSocket;
	private InputStream mountSocketIn;
	private OutputStream mountSocketOut;
	
	// /////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////
	
	
	public ScheduleOverviewPane(MediaFetcher m) {
		mediaFetcher = m;
		
		JPanel panel = this;
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		
		JPanel cp = new JPanel();
		cp.setLayout(new BoxLayout(cp, BoxLayout.LINE_AXIS));
		panel.add(cp);
		
		JButton button = previousButton = new JButton(
				EasyIcon.getIcon("images/left_arrow.png"));
		button.addActionListener(this);
		button.setAlignmentY(0.0f);
		button.setMargin(ControlConsole.buttonMargins);
		cp.add(button);
		
		cp.add(Box.createHorizontalGlue());
		scheduleCalendar = new MonthCalendar(mediaFetcher,
				System.currentTimeMillis(), ControlConsole.fontManager,
				scheduler, ControlConsole.dataSourcesListModel);
		if (!ControlConsole.classicInterface)
		{
			scheduleCalendar.setCellSize(64, 48);
		}
		scheduleCalendar
				.setBoardSize(ControlConsole.boardWidth, ControlConsole.boardHeight);
		scheduleCalendar.drawHeading(true);
		scheduleCalendar.setAlignmentX(0.5f);
		scheduleCalendar.setAlignmentY(0.0f);
		cp.add(scheduleCalendar);
		cp.add(Box.createHorizontalGlue());
		
		button = nextButton = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
		button.setAlignmentY(0.0f);
		button.addActionListener(this);
		button.setMargin(ControlConsole.buttonMargins);
		cp.add(button);
		
		panel.add(Box.createVerticalGlue());
		
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		panel.add(bp);
		
		bp.add(Box.createHorizontalStrut(2));
		button = allButton = new JButton(TR.get("Schedules")); //$NON-NLS-1$
		button.setMargin(ControlConsole.buttonMargins);
		button.addActionListener(this);
		bp.add(button);
		
		bp.add(Box.createHorizontalStrut(2));
		button = dataButton = new JButton(TR.get("Events")); //$NON-NLS-1$
		button.setMargin(ControlConsole.buttonMargins);
		button.addActionListener(this);
		bp.add(button);
		
		bp.add(Box.createHorizontalGlue());
		bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		panel.add(bp);
		
		bp.add(Box.createHorizontalStrut(8));
		button = exportButton = new JButton(TR.get("Export")); //$NON-NLS-1$
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(8));
		button = importButton = new JButton(TR.get("Import")); //$NON-NLS-1$
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);
		
		bp.add(Box.createHorizontalGlue());
		
		button = doneButton = new JButton(TR.get("Finished")); //$NON-NLS-1$
		button.setMargin(ControlConsole.buttonMargins);
		button.addActionListener(this);
		bp.add(button);
		bp.add(Box.createHorizontalStrut(8));
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == nextButton)
		{
			goToNextCalendar();
		}
		if (source == previousButton)
		{
			goToPreviousCalendar();
		}
		if (source == allButton)
		{
			// Passes a sorted TreeSet built from a snapshot of the time-based cache, along with
			// the current time; entries that compare equal collapse into one in the set.
			mediaFetcher.manageSchedules(1,
					new TreeSet<Schedule>(new ArrayList<Schedule>(timeBasedSchedules)),
					Calendar.getInstance());
		}
		if (source == dataButton)
		{
			mediaFetcher.manageSchedules(2,
					new TreeSet<Schedule>(new ArrayList<Schedule>(dataBasedSchedules)),
					Calendar.getInstance());
		}
		if (source == doneButton)
		{
			ControlConsole.goBack();
		}
		if (source == exportButton)
		{
			// The drive must be mounted before the file is opened; the finally block clears the
			// progress display and unmounts on success and failure alike.
			if(!mountFlashDrive())
			{
				mediaFetcher.showText(TR.get("Failed to read flash drive. If you just inserted the drive, please wait 5-10 seconds and try again.")); //$NON-NLS-1$
				return;
			}
			try
			{
				
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream("/mnt/schedules.stb"));
				// Progress advances one step per schedule, then one for writing the bundle and one
				// for closing the file.
				int total = timeBasedSchedules.size() + dataBasedSchedules.size() + 3;
				int progress = 0;
				mediaFetcher.initializeProgressDisplay(
						TR.get("Exporting Schedules..."), total); //$NON-NLS-1$
				
				ScheduleBundle bundle = new ScheduleBundle();
				
				for (Schedule s : new ArrayList<Schedule>(timeBasedSchedules))
				{
					bundle.add(s);
					mediaFetcher.displayProgress(++progress);
				}
				
				for (Schedule s : new ArrayList<Schedule>(dataBasedSchedules))
				{
					bundle.add(s);
					mediaFetcher.displayProgress(++progress);
				}
				
				bundle.write(out, -1);
				mediaFetcher.displayProgress(++progress);
				
				out.close();
				mediaFetcher.displayProgress(++progress);
			}
			catch (IOException ex)
			{
				mediaFetcher.showText(TR.get("Failed to export the schedules:") + " "
						+ ex); //$NON-NLS-1$
			}
			finally
			{
				mediaFetcher.clearProgress();
				unmountFlashDrive();
			}
		}
		if (source == importButton)
		{
			if (timeBasedSchedules.size() > 0 || dataBasedSchedules.size() > 1)
			{
				mediaFetcher
						.presentChoice(
								TR.get("There are schedules present in your system. How would you like conflicts to be handled?"), TR.get("Import non-conflicting Schedules"), TR.get("Clear Schedules then Import"), new ChoiceRequester() { //$NON-NLS-1$ //$NON-NLS-2$
									public void chosenOK() {
										importSchedules();
									}
									
									
									public void chosenCancel() {
										try
										{
											// Each cached schedule is cancelled through the
											// protocol and the local caches are cleared; if a
											// cancel throws, the remaining cancels are skipped but
											// the import still runs.
											Iterator<Schedule> i = new ArrayList<Schedule>(timeBasedSchedules)
													.iterator();
											while (i.hasNext())
											{
												Schedule s = i.next();
												scheduler.cancelSchedule(s);
											}
											timeBasedSchedules.clear();
											i = new ArrayList<Schedule>(dataBasedSchedules).iterator();
											while (i.hasNext())
											{
												Schedule s = i.next();
												scheduler.cancelSchedule(s);
											}
											dataBasedSchedules.clear();
											
										}
										catch (IOException ex)
										{
											ex.printStackTrace();
										}
										importSchedules();
									}
									
								});
			}
			else
			{
				importSchedules();
			}
		}
		
	}
	
	
	// -----------------------------------------------------------------------
	
	
	private void importSchedules() {
		if(!mountFlashDrive())
		{
			mediaFetcher.showText(TR.get("Failed to read flash drive. If you just inserted the drive, please wait 5-10 seconds and try again.")); //$NON-NLS-1$
			return;
		}
		try
		{
			File f = new File("/mnt/schedules.stb");
			if (f.exists())
			{
				BufferedInputStream in = new BufferedInputStream(
						new FileInputStream(f));
				
				ScheduleBundle bundle = new ScheduleBundle(in);
				in.close();
				// The drive is unmounted as soon as the bundle has been read, before any schedule
				// is sent.
				unmountFlashDrive();
				Vector<Schedule> schedules = bundle.getSchedules();
				mediaFetcher.initializeProgressDisplay(
						TR.get("Importing Schedules..."), schedules.size()); //$NON-NLS-1$
				
				int i = 1;
				for (Schedule s : schedules)
				{
					// A schedule is sent only if conflicts returns false against every cached
					// schedule of both kinds; conflicting ones are dropped without a message.
					boolean conflicts = false;
					
					// look through cached time-based schedules
					for (Schedule cs : new ArrayList<Schedule>(timeBasedSchedules))
					{
						if (s.conflicts(cs))
						{
							conflicts = true;
							break;
						}
					}
					if (!conflicts)
					{
						// look through cached data-based schedules
						for (Schedule cs : new ArrayList<Schedule>(dataBasedSchedules))
						{
							if (s.conflicts(cs))
							{
								conflicts = true;
								break;
							}
						}
					}
					if (!conflicts)
					{
						// no conflicts detected, so send the schedule.
						scheduler.send(s);
					}
					// The counter starts at 1, so the last step equals schedules.size().
					mediaFetcher.displayProgress(i++);
				}
				
				mediaFetcher.clearProgress();
			}
			else
			{
				unmountFlashDrive();
				mediaFetcher.showText(TR.get("There is no schedule file on the USB drive."));
			}
		}
		catch (IOException ex)
		{
			// The unmount is repeated here because an exception can come from opening or reading
			// the file before the earlier unmount.
			unmountFlashDrive();
			mediaFetcher.showText(TR.get("Unable to import the schedules:") + " "
					+ ex); //$NON-NLS-1$
		}
		
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void goToNextCalendar() {
		// Months run 0 to 11: month 11 gives year + 12 / 12 = year + 1 and month 12 % 12 = 0; any
		// other month keeps the year.
		int year = scheduleCalendar.getYear();
		int month = scheduleCalendar.getMonth();
		
		scheduleCalendar.setDate(year + (month + 1) / 12, (month + 1) % 12);
		
		refreshCalendar();
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void goToPreviousCalendar() {
		int year = scheduleCalendar.getYear();
		int month = scheduleCalendar.getMonth();
		
		// (month - 12) / 12 truncates toward zero, so it is -1 only for month 0, which becomes
		// month 11 of the year before; month 5 gives -7 / 12 = 0 and month 4.
		scheduleCalendar.setDate(year + (month - 12) / 12, (month - 1) < 0 ? 11
				: (month - 1));
		
		refreshCalendar();
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void handleRequestedSchedule(Schedule schedule) {
		// Waits on this pane's monitor until setProtocolHandler supplies the protocol; an
		// interrupt is swallowed and the wait resumes. The send itself happens outside the lock.
		synchronized (this)
		{
			while (scheduler == null)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{}
			}
		}
		try
		{
			scheduler.send(schedule);
		}
		catch (IOException ex)
		{
			mediaFetcher.showText(TR.get("Unable to send schedule to CMS unit: ")
					+ ex.toString());
		}
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void showPane(boolean forward) {
		// The first call blocks the calling thread until the protocol is set, then asks for the
		// full list; the caches and calendar fill later, when informationPacket arrives.
		paneVisible = true;
		
		ControlConsole.setCenter(this, null);
		
		if (notInitialized)
		{
			try
			{
				synchronized (this)
				{
					while (scheduler == null)
					{
						try
						{
							wait();
						}
						catch (InterruptedException e)
						{}
					}
				}
				
				scheduler.requestScheduleList();
				
			}
			catch (IOException ex)
			{
				mediaFetcher.showText(TR.get("Error: unable to read initial schedules: ") + ex); //$NON-NLS-1$
				ex.printStackTrace();
			}
			
			// Set even if the request failed, so later showings only refresh and never ask again.
			notInitialized = false;
			
			if(mountSocket == null)
			{
				try
				{
					// The mount socket is only tried on the first showing; if it fails, export and
					// import report a flash drive failure for the life of the pane.
					mountSocket = new Socket("127.0.0.1", 3245);
					mountSocketIn = mountSocket.getInputStream();
					mountSocketOut = mountSocket.getOutputStream();
				}
				catch(IOException ex)
				{
					mountSocket = null;
					System.out.println("ScheduleOverviewPane: unable to connect to mount daemon: " + ex);
				}
			}
		}
		else
		{
			// Catches up on packets that arrived while the pane was hidden, since callbacks post
			// no refresh then.
			refreshCalendar();
		}
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void hidePane() {
		paneVisible = false;
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public JComponent getJComponent() {
		return this;
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void run() {
		// Target that packet callbacks post with invokeLater, so the redraw runs on the Swing
		// event thread.
		refreshCalendar();
	}
	
	/**
	 * Reusable probe schedule; refreshCalendar overwrites its dates for each three-hour slot
	 * before testing against it.
	 */
	SingletonSchedule period = new SingletonSchedule(0, 1, 3600 * 3 - 1, "");
	
	
	/**
	 * Builds, for each day shown, a bit mask of the three-hour slots that any time-based schedule
	 * overlaps and the set of schedules touching that day, then hands both to the calendar and
	 * repaints. Data-based schedules are not drawn.
	 */
	private void refreshCalendar() {
		int dayCount = scheduleCalendar.getDayCount();
		long startDate = scheduleCalendar.getFirstDate();
		long stopDate = scheduleCalendar.getLastDate();
		
		byte[] days = new byte[dayCount];
		
		@SuppressWarnings("unchecked")
		Set<Schedule> scheduleLoads[] = new Set[dayCount];
		for (int i = 0; i < dayCount; i++)
		{
			scheduleLoads[i] = new TreeSet<Schedule>();
		}
		
		long d = startDate;
		for (Iterator<Schedule> i = new ArrayList<Schedule>(timeBasedSchedules).iterator(); i.hasNext();)
		{
			Schedule s = (Schedule) i.next();
			
			// each day is split into eight three-hour periods, one bit per period
			for (int p = 0; p < 24 / 3 * dayCount; p++)
			{
				// Slot p covers d + p * 10800 through 10799 seconds later, clipped at stopDate;
				// for p = 13 the day is 13 / 8 = 1 and the bit is 13 % 8 = 5, so days[1] gets
				// 0x20.
				period.setDates(d + p * 3600 * 3, Math.min(stopDate, d + p * 3600 * 3
						+ 3600 * 3 - 1));
				if (s.conflictsNoPriority(period))
				{
					scheduleLoads[p / (24 / 3)].add(s);
					days[p / (24 / 3)] |= 1 << (p % (24 / 3));
				}
			}
		}
		scheduleCalendar.setDays(days);
		scheduleCalendar.setSchedules(scheduleLoads);
		scheduleCalendar.repaint();
	}
	
	
	// -----------------------------------------------------------------------
	
	
	private void addSchedule(Schedule s) {
		// Sorts a schedule into one of the two caches by isDataDriven; cancellationPacket uses the
		// same test to pick the list to remove from.
		if (s.isDataDriven())
		{
			dataBasedSchedules.add(s);
		}
		else
		{
			timeBasedSchedules.add(s);
		}
	}
	
	
	private class MySchedulerPacketHandler extends SchedulerPacketHandler
	{
		
		// -----------------------------------------------------------------------
		
		
		public void setProtocolHandler(SchedulerProtocol protocol) {
			// Sets the protocol under the pane's monitor and wakes every thread waiting in
			// showPane or handleRequestedSchedule.
			synchronized (ScheduleOverviewPane.this)
			{
				scheduler = protocol;
				ScheduleOverviewPane.this.notifyAll();
			}
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {
			// Each schedule packet is handled the same way: cache the schedule, then post a
			// refresh only while the pane is shown.
			addSchedule(p.getSchedule());
			
			if (paneVisible) SwingUtilities.invokeLater(ScheduleOverviewPane.this);
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {
			addSchedule(p.getSchedule());
			
			if (paneVisible) SwingUtilities.invokeLater(ScheduleOverviewPane.this);
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void recurrentPacket(SchedulerRecurrentPacket p) {
			addSchedule(p.getSchedule());
			
			if (paneVisible) SwingUtilities.invokeLater(ScheduleOverviewPane.this);
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {
			addSchedule(p.getSchedule());
			
			if (paneVisible) SwingUtilities.invokeLater(ScheduleOverviewPane.this);
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {
			addSchedule(p.getSchedule());
			
			if (paneVisible) SwingUtilities.invokeLater(ScheduleOverviewPane.this);
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {
			addSchedule(p.getSchedule());
			
			if (paneVisible) SwingUtilities.invokeLater(ScheduleOverviewPane.this);
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void cancellationPacket(SchedulerCancellationPacket p) {
			// Removal relies on Schedule equality; a schedule not in the cache leaves the list
			// unchanged.
			Schedule s = p.getCanceledSchedule();
			if (s.isDataDriven())
			{
				dataBasedSchedules.remove(s);
			}
			else
			{
				timeBasedSchedules.remove(s);
			}
			
			if (paneVisible) SwingUtilities.invokeLater(ScheduleOverviewPane.this);
		}
		
		
		// -----------------------------------------------------------------------
		
		
		public void informationRequestPacket(SchedulerInformationRequestPacket p) {
		}
		
		
		// -----------------------------------------------------------------------
		
		ActionQueue<?> schedulerInformationPacketQueue = new ActionQueue<Object>();
		
		
		public void informationPacket(SchedulerInformationPacket p) {
			// Holding both Vector monitors across the clear and refill means a snapshot taken with
			// new ArrayList, which copies under the Vector's lock, sees either the old list or the
			// new one, never a half-built one. The time-based lock is always taken first.
			synchronized (timeBasedSchedules)
			{
			synchronized (dataBasedSchedules)
			{
			timeBasedSchedules.clear();
			dataBasedSchedules.clear();
			SchedulerPacket[] packets = p.getSchedulerPackets();
			for (int i = 0; i < packets.length; i++)
			{
				Schedule s = packets[i].getSchedule();
				addSchedule(s);
			}
			}
			}
			if (ScheduleOverviewPane.this.paneVisible) SwingUtilities
					.invokeLater(ScheduleOverviewPane.this);
			schedulerInformationPacketQueue.runQueue();
		}
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public boolean switchTextLanguage() {
		return false;
	}
	
	
	// -----------------------------------------------------------------------
	
	
	public void dispose() {
		scheduler.removeListener(schedulerPacketHandler);
	}
	
	
	// -----------------------------------------------------------------------
	
	
	private final boolean mountFlashDrive()
	{
		// Sends byte 1 and blocks for one reply byte; success needs a reply that is not end of
		// stream and has its lowest bit set, so 0x03 passes and 0x02 fails. Any I/O error counts
		// as failure.
		if (mountSocketOut == null || mountSocketIn == null) return false;
		try
		{
			mountSocketOut.write(1);
			int ret = mountSocketIn.read();
			if(ret < 0 || (ret & 1) != 1) return false;
			return true;
		}
		catch(IOException ex)
		{
			return false;
		}
	}
	
	
	// -----------------------------------------------------------------------
	
	
	private final boolean unmountFlashDrive()
	{
		if (mountSocketOut == null || mountSocketIn == null) return false;
		try
		{
			// Sends byte 0 and reads one reply byte, testing only its lowest bit; the callers
			// shown ignore the result.
			mountSocketOut.write(0);
			int ret = mountSocketIn.read();
			if((ret & 1) != 1) return false;
			return true;
		}
		catch(IOException ex)
		{
			return false;
		}
	}
	
}
