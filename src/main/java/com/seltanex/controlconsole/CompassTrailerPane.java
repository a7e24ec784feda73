/*
 * Swing panel that lets an operator choose how the flashing beacons are driven: forced on, forced
 * off, by schedules, or by a switch-closure event. Each button writes the control mode into
 * InformationDaemon configuration and adjusts the scheduler's override sequence, default sequence
 * and schedules. setUIFromState then rebuilds the button states from that configuration plus the
 * last schedule list. The two inner handler classes receive the librarian and scheduler protocol
 * objects, store incoming scheduler replies and post a refresh to the Swing event thread. showPane
 * needs both protocols set; it requests the scheduler state, installs the two beacon sequences and
 * starts a periodic refresh that hidePane stops.
 */
package com.seltanex.controlconsole;

import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.Utilities;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CompassTrailerPane extends JPanel implements ControlPane, ActionListener, ChangeListener, Runnable
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID="CompassTrailerPane";
	/**
	 * Public so the owner can attach them to the protocol layer; their setProtocolHandler calls
	 * are what fill librarian and scheduler, which stay null until then.
	 */
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
	private final MediaFetcher mediaFetcher;
	JButton doneButton;
	JButton mainMenuButton;
	JButton editSchedulesButton;
	JToggleButton beaconsOnButton;
	JToggleButton beaconsOffButton;
	JToggleButton scheduledButton;
	JToggleButton beaconsSwitchedButton;
	JToggleButton overrideCheckBox; // never created, so always null
	LibrarianProtocol librarian;
	SchedulerProtocol scheduler;
	/**
	 * Last schedule list received in informationPacket, null until the first reply arrives; every
	 * scanning method below treats null as an empty or unknown list.
	 */
	SchedulerPacket[] schedulerPackets;
	volatile String overrideMessage = null;
	volatile String defaultMessage = null;
	
	JLabel statusLabel;
	/**
	 * Fires actionPerformed with this timer as the source, which is routed straight to
	 * setUIFromState.
	 */
	Timer refreshTimer = new Timer(3000, this); // 3 seconds
	
	/**
	 * Raised only while setUIFromState writes button states, so actionPerformed can ignore events
	 * during that window.
	 */
	private boolean settingUIFromState = false;

	public CompassTrailerPane(MediaFetcher m) {
		mediaFetcher = m;
		
		setOpaque(true);
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(Box.createVerticalStrut(8));
		
		JLabel label;
		add(label = new JLabel("Flashing Beacons Compass Trailer"));
		label.setAlignmentX(CENTER_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.CENTER);
		
		add(Box.createVerticalStrut(48));
		
		JComponent line = Box.createHorizontalBox();
		add(line);
		
		line.add(new JLabel("Beacons are currently:"));
		line.add(Box.createHorizontalStrut(8));
		statusLabel = new JLabel("fetching...");
		line.add(statusLabel);
		
		add(Box.createVerticalStrut(48));
		
		add(label = new JLabel("Flashing Beacons Control:"));
		label.setAlignmentX(CENTER_ALIGNMENT);
		label.setHorizontalAlignment(JLabel.CENTER);

		add(Box.createVerticalStrut(8));
		
		line = new JPanel();
		((JPanel) line).setLayout(new GridLayout(2, 2));
		
		add(line);
		// BoxLayout honours maximum size, so capping the height keeps the 2x2 button grid from
		// stretching to fill spare vertical space.
		line.setMaximumSize(new Dimension(10000, 24));
		
		beaconsOnButton = new JToggleButton("On");
		beaconsOnButton.setMargin(ControlConsole.buttonMargins);
		line.add(beaconsOnButton);
		beaconsOnButton.addActionListener(this);
		
		beaconsOffButton = new JToggleButton("Off");
		beaconsOffButton.setMargin(ControlConsole.buttonMargins);
		line.add(beaconsOffButton);
		beaconsOffButton.addActionListener(this);
		
		scheduledButton = new JToggleButton("Scheduled");
		scheduledButton.setMargin(ControlConsole.buttonMargins);
		line.add(scheduledButton);
		scheduledButton.addActionListener(this);
		
		beaconsSwitchedButton = new JToggleButton("Switch Closure Triggered");
		beaconsSwitchedButton.setMargin(ControlConsole.buttonMargins);
		line.add(beaconsSwitchedButton);
		beaconsSwitchedButton.addActionListener(this);
		
		
		add(Box.createVerticalStrut(32));

		line = Box.createHorizontalBox();
		add(line);

		editSchedulesButton = new JButton("Manage Schedules");
		editSchedulesButton.setMargin(ControlConsole.buttonMargins);
		line.add(editSchedulesButton);
		editSchedulesButton.addActionListener(this);
		
		// Two glues share the leftover height, pushing the Main Menu / Log Out row to the bottom.
		add(Box.createVerticalGlue());
		add(Box.createVerticalGlue());

		line = Box.createHorizontalBox();
		add(line);
		
		line.add(Box.createHorizontalStrut(8));

		mainMenuButton = new JButton("Main Menu");
		mainMenuButton.setMargin(ControlConsole.buttonMargins);
		line.add(mainMenuButton);
		mainMenuButton.addActionListener(this);
		
		line.add(Box.createHorizontalGlue());

		doneButton = new JButton("Log Out");
		doneButton.setMargin(ControlConsole.buttonMargins);
		line.add(doneButton);
		doneButton.addActionListener(this);
		
		line.add(Box.createHorizontalStrut(8));
		
		add(Box.createVerticalStrut(8));
	}
	
	public void run() {}

	public void actionPerformed(ActionEvent e)
	{
		// Drops any event that arrives while the UI is being set from state, so a programmatic
		// selection is never taken as an operator choice.
		if (settingUIFromState) return;
		
		Object source = e.getSource();
		
		if (source == mainMenuButton) {
			ControlConsole.go(2);
			return;
		}
		
		if (source == refreshTimer) {
			setUIFromState();
			return;
		}
		
		if (source == doneButton) {
			ControlConsole.logOut();
			return;
		}
		
		// Forced on: both configuration keys become "on", any switch-closure event is cancelled,
		// and "Beacons On" becomes the override sequence. If other schedules remain in the last
		// stored list, a notice is shown and the return skips the immediate refresh, leaving it to
		// the timer.
		if (source == beaconsOnButton) {
			try {
				InformationDaemon.setConfiguration("Flashing Beacons Control",  "on");
				InformationDaemon.setConfiguration("Flashing Beacons",  "on");
				deleteSwitchEvents(true);
				scheduler.setOverrideSequence("Beacons On");
				Utilities.sleep(100);
				Log.info(LOG_ID, "checking for schedules");
				if (areSchedulesInUse()) {
					mediaFetcher.showText("This unit is configured with scheduled messages. They will not affect the flashing beacons as long as this option is selected. To re-enable them, select the 'Scheduled' option.");
					return;
				}
				setUIFromState();
			} catch (Exception | Error ex) {
						Log.error(LOG_ID, ex);
					mediaFetcher.showText("Error setting flashing beacons on: "+ex.getMessage());
			}
		}
		
		if (source == beaconsOffButton) {
			try {
				InformationDaemon.setConfiguration("Flashing Beacons Control",  "off");
				InformationDaemon.setConfiguration("Flashing Beacons",  "off");
				deleteSwitchEvents(true);
				 scheduler.setOverrideSequence("Beacons Off");
				Utilities.sleep(100);
				Log.info(LOG_ID, "checking for schedules");
				if (areSchedulesInUse()) {
					mediaFetcher.showText("This unit is configured with scheduled messages. They will not affect the flashing beacons as long as this option is selected. To re-enable them, select the 'Scheduled' option.");
					return;
				}
				setUIFromState();
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
				mediaFetcher.showText("Error setting flashing beacons off: "+ex.getMessage());
			}
			return;
		}
		
		// Scheduled mode: "auto" in the control key, "Beacons Off" as the default sequence when no
		// schedule is running, and no override so schedules take effect. No direct refresh here;
		// the list requested by deleteSwitchEvents(true) comes back through informationPacket,
		// which posts one.
		if (source == scheduledButton) {
			try {
				InformationDaemon.setConfiguration("Flashing Beacons Control",  "auto");
				scheduler.setDefaultSequence("Beacons Off");
				scheduler.setOverrideSequence(null);
				deleteSwitchEvents(true);
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
				mediaFetcher.showText("Error setting flashing beacons to scheduled: "+ex.getMessage());
			}
			return;
		}
		
		if (source == editSchedulesButton) {
			ControlConsole.go(14);
			return;
		}
		
		// Switch mode: clears switch events and all non-event schedules without requesting
		// intermediate lists, then sends one EventSchedule sourced from "SwitchClosure1" that
		// plays "Beacons On". One list request at the end lets weHaveSwitchEvents see the new
		// event and select this button.
		if (source == beaconsSwitchedButton) {
			try {
				InformationDaemon.setConfiguration("Flashing Beacons Control",  "auto");
				scheduler.setDefaultSequence("Beacons Off");
				scheduler.setOverrideSequence(null);
				deleteSwitchEvents(false);
				deleteSchedules(false);
				scheduler.send(new EventSchedule(30, "SwitchClosure1", 1, 1, 2000, "Beacons On"));
				scheduler.requestScheduleList();
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
				mediaFetcher.showText("Error setting flashing beacons on: "+ex.getMessage());
			}
			return;
		}
		
		
		if (source == overrideCheckBox) {
			Log.info(LOG_ID, "Override checkbox toggled");
			try {
				boolean override = overrideCheckBox.isSelected();
				if (override) {
					Log.info(LOG_ID, "Setting override on");
					try {
						if (beaconsOnButton.isSelected()) scheduler.setOverrideSequence("Beacons On"); else if (beaconsOffButton.isSelected()) scheduler.setOverrideSequence("Beacons Off");
						scheduler.requestOverrideSequence();
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, ex);
						mediaFetcher.showText("Error setting flashing beacons override: "+ex.getMessage());
					}
				} else {
					Log.info(LOG_ID, "Setting override off");
					try {
						if (beaconsOnButton.isSelected()) scheduler.setDefaultSequence("Beacons On"); else if (beaconsOffButton.isSelected()) scheduler.setDefaultSequence("Beacons Off");
						scheduler.setOverrideSequence(null);
						scheduler.requestOverrideSequence();
					} catch (Exception | Error ex) {
						Log.error(LOG_ID, ex);
						mediaFetcher.showText("Error setting flashing beacons override: "+ex.getMessage());
					}
				}
			} catch (Exception | Error ex) {
				Log.error(LOG_ID, ex);
				mediaFetcher.showText("Error setting flashing beacons override: "+ex.getMessage());
			} finally {
				try {
					setUIFromState();
				} catch (Exception | Error ex) {
					Log.error(LOG_ID, ex);
					mediaFetcher.showText("Error setting flashing beacons override: "+ex.getMessage());
				}
			}
		}

	}
	
	/**
	 * Sends the two sequences whose titles the buttons and the switch event refer to; only
	 * "Beacons On" carries the FlashingBeaconsAnnotation. It runs on every showPane and also
	 * deletes the "Low Battery Warning" item. Any failure, including an unset librarian, is logged
	 * and shown as a message.
	 */
	private void ensureSetup() {
		try {
			SequenceBuffer sb = new SequenceBuffer("Beacons On");
			sb.addAnnotation(new FlashingBeaconsAnnotation());
			sb.addStage(new Message(new StaticString("BEACONS ON")));
			librarian.sendItem(sb);
			
			sb = new SequenceBuffer("Beacons Off");
			sb.addStage(new Message(new StaticString("BEACONS OFF")));
			librarian.sendItem(sb);
			
			librarian.deleteItem("Low Battery Warning");
		} catch (Exception | Error ex) {
		Log.error(LOG_ID, ex);
			mediaFetcher.showText("Error setting up messages: "+ex.getMessage());
		}
	}
	
	/**
	 * Picks one of four modes. An "on" or "off" control value decides directly; any other value,
	 * including null or "auto", becomes switch mode if the stored list has a "SwitchClosure1"
	 * event, otherwise scheduled mode. For example, "auto" with no list received yet shows
	 * Scheduled. Only scheduled mode enables Manage Schedules.
	 */
	private void setUIFromState() {
		settingUIFromState = true;
		try {
			String state = InformationDaemon.getConfiguration("Flashing Beacons Control");
			Log.info(LOG_ID, "setUIFromState: Flashing Beacons Control == %s, Flashing Beacons == %s",
				state, InformationDaemon.getConfiguration("Flashing Beacons"));
			if ("on".equals(state)) {
				beaconsSwitchedButton.setSelected(false);
				scheduledButton.setSelected(false);
				beaconsOnButton.setSelected(true);
				beaconsOffButton.setSelected(false);
				editSchedulesButton.setEnabled(false);
			} else if ("off".equals(state)) {
				beaconsSwitchedButton.setSelected(false);
				scheduledButton.setSelected(false);
				beaconsOnButton.setSelected(false);
				beaconsOffButton.setSelected(true);
				editSchedulesButton.setEnabled(false);
			} else if (weHaveSwitchEvents()) {
				Log.info(LOG_ID, "We have switch events");
				beaconsSwitchedButton.setSelected(true);
				scheduledButton.setSelected(false);
				beaconsOnButton.setSelected(false);
				beaconsOffButton.setSelected(false);
				editSchedulesButton.setEnabled(false);
			} else {
				Log.info(LOG_ID, "We have schedules in use");
				beaconsSwitchedButton.setSelected(false);
				scheduledButton.setSelected(true);
				beaconsOnButton.setSelected(false);
				beaconsOffButton.setSelected(false);
				editSchedulesButton.setEnabled(true);
			}
			
			// The status follows the "Flashing Beacons" key, not the control key; any value other
			// than "on", null included, displays Off.
			statusLabel.setText("on".equals(InformationDaemon.getConfiguration("Flashing Beacons")) ? "On" : "Off");
			statusLabel.repaint();
		} catch (Exception | Error ex) {
		Log.error(LOG_ID, ex);
			mediaFetcher.showText("Error getting flashing beacons state: "+ex.getMessage());
		} finally {
			// Reset in finally so a failed read cannot leave actionPerformed ignoring every later
			// click.
			settingUIFromState = false;
		}
	}

	/**
	 * True only when the stored list holds an EventSchedule whose source ID is "SwitchClosure1"; a
	 * null list gives false.
	 */
	private boolean weHaveSwitchEvents()
	{
		if (schedulerPackets == null) return false;
		for (int i = 0; i < schedulerPackets.length; i++) {
			Schedule s = schedulerPackets[i].getSchedule();
			if (s instanceof EventSchedule) {
				EventSchedule es = (EventSchedule) s;
				if ("SwitchClosure1".equals(es.getSourceID())) return true;
			}
		}
		return false;
	}

	/**
	 * Cancels every schedule that is not an EventSchedule, so switch and battery events survive.
	 * With refresh set, a new list is requested, whose reply refreshes the UI. A null list only
	 * shows a message and cancels nothing.
	 */
	private void deleteSchedules(boolean refresh)
	{
		try {
			if (schedulerPackets == null) {
				mediaFetcher.showText("Error: we do not have the existing schedules. Please try again.");
				return;
			}
			for (int i = 0; i < schedulerPackets.length; i++) {
				Schedule s = schedulerPackets[i].getSchedule();
				if (!(s instanceof EventSchedule)) scheduler.cancelSchedule(s);
			}
			if (refresh) scheduler.requestScheduleList();
		} catch (Exception | Error ex) {
		Log.error(LOG_ID, ex);
			mediaFetcher.showText("Error deleting schedules: "+ex.getMessage());
		}
	}
	
	/**
	 * Cancels only EventSchedules sourced from "SwitchClosure1", leaving time-based schedules and
	 * battery events in place; refresh behaves as in deleteSchedules.
	 */
	private void deleteSwitchEvents(boolean refresh)
	{
		try {
			if (schedulerPackets == null) {
				mediaFetcher.showText("Error: we do not have the existing schedules. Please try again.");
				return;
			}
			for (int i = 0; i < schedulerPackets.length; i++) {
				Schedule s = schedulerPackets[i].getSchedule();
				if (s instanceof EventSchedule) {
					EventSchedule es = (EventSchedule) s;
					if ("SwitchClosure1".equals(es.getSourceID())) {
						scheduler.cancelSchedule(es);
					}
				}
			}
			if (refresh) scheduler.requestScheduleList();
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
			mediaFetcher.showText("Error deleting switch events: "+ex.getMessage());
		}
	}

	public void hidePane()
	{
		// Stops the periodic re-read while the pane is not shown; showPane restarts it.
		refreshTimer.stop();
	}

	public void showPane(boolean forward)
	{
		Log.info(LOG_ID, "CompassTrailerPane.showPane(%b)", forward);
		
		ControlConsole.setCenter(this, null);
		
		// Replies arrive later through MySchedulerPacketHandler, not as return values. Errors
		// here, such as an unset scheduler, are only logged, so the pane still shows.
		try {
			scheduler.requestScheduleList();
			scheduler.requestOverrideSequence();
			scheduler.requestDefaultSequence();
		} catch (Exception | Error ex) {
			Log.error(LOG_ID, ex);
		}
		
		ensureSetup();
		
		refreshTimer.start();
	}
	
	public boolean switchTextLanguage()
	{
		return false;
	}

	public void dispose()
	{
	}
	
	public void stateChanged(ChangeEvent e)
	{
		Object source = e.getSource();
	}

	public JComponent getJComponent()
	{
		return this;
	}
	
	class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		public void setProtocolHandler(LibrarianProtocol p)
		{
			librarian = p;
		}
	}

	/**
	 * One shared Runnable posted by every scheduler callback, so each reply leads to a
	 * setUIFromState call on the Swing event thread.
	 */
	private final Runnable refesher = new Runnable() {
		public void run()
		{
			setUIFromState();
		};
	};

	/**
	 * Counts battery-voltage events as not in use. For example, a list holding only a
	 * "BatteryVoltage" event gives false, while adding a "SwitchClosure1" event or any non-event
	 * schedule gives true. A null list gives false.
	 */
	private boolean areSchedulesInUse()
	{
		if (schedulerPackets == null) return false;
		for (int i = 0; i < schedulerPackets.length; i++) {
			Schedule s = schedulerPackets[i].getSchedule();
			if (!(s instanceof EventSchedule)) {
				return true;
			}
			EventSchedule es = (EventSchedule) s;
			if (!"BatteryVoltage".equals(es.getSourceID())) {
				return true;
			}
		}
		return false;
	}

	class MySchedulerPacketHandler extends SchedulerPacketHandler
	{
		public void setProtocolHandler(SchedulerProtocol p)
		{
			scheduler = p;
		}
	
		/**
		 * Stores the new list before posting the refresh so setUIFromState reads it. It then
		 * cancels "BatteryVoltage" events of priority 1, catching errors per entry so the loop
		 * continues. No new list is requested, so the stored list keeps those entries until the
		 * next reply.
		 */
		public void informationPacket(SchedulerInformationPacket p)
		{
			schedulerPackets = p.getSchedulerPackets();
			SwingUtilities.invokeLater(refesher);
			
			for (int i = 0; i < schedulerPackets.length; i++) {
				Schedule s = schedulerPackets[i].getSchedule();
				if (s instanceof EventSchedule) {
					EventSchedule es = (EventSchedule) s;
					if ("BatteryVoltage".equals(es.getSourceID()) && es.getPriority() == 1) {
						try {
							scheduler.cancelSchedule(es);
						} catch (Exception | Error ex) {
							Log.error(LOG_ID, ex);
						}
					}
				}
			}
		}
		
		/**
		 * Keeps the reported override title and posts a refresh; sequencePacket does the same for
		 * the default sequence.
		 */
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
			overrideMessage = p.getSequenceTitle();
			SwingUtilities.invokeLater(refesher);
		}
	
		public void sequencePacket(SchedulerSequencePacket p)
		{
			defaultMessage = p.getSequenceTitle();
			SwingUtilities.invokeLater(refesher);
		}
	}
}
