package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Handles events, librarian and info packets for one unit and shows voltage, photocell and unit
 * time, with a progress count advanced as the first readings come in.
 */
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {
	public LibrarianProtocol librarian;
	private SourceProtocol sourceDaemon;

	private JLabel voltageLabel;
	private JLabel photoLabel;
	private JLabel photoLimitLabel;
	private JLabel timeLabel;

	private volatile String progressLabel = null;
	private volatile int progressValue = -1;

	private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();

	private int photocellMin = -1;
	private int photocellMax = -1;

	private volatile String activeLibraryName = null;

	public HashMap<String,String> configurationVariables = new HashMap<String,String>();

	private boolean resetInProgress = false;
	private int resetProgress = 0;
	
	/**
	 * Keeps track of data source subscriptions. The key is the data source's
	 * name, followed by the subscription's argument. The value is the
	 * subscriptions ID.
	 */
	private final HashMap<String,Integer> dataSourceSubscriptionIDs = new HashMap<String,Integer>();

	private final String[] MONTHS = new String[] { TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"), TR.get("May"), TR.get("June"), TR.get("July"), TR.get("August"), TR.get("September"), TR.get("October"), TR.get("November"), TR.get("December")};
	
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
			String al = p.getLibraryName();

			// A null previous name means this is the first report, so no reload is requested; the
			// item list is fetched again only when the active library actually changes.
			if (activeLibraryName != null && !activeLibraryName.equals(al)) { 
				try {
					librarian.requestItemList();
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch library list:")+" "+ex);
				}
			}

			// Recorded after the comparison so the check above always sees the previous name.
			activeLibraryName = al;
		}

		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			System.out.println("Darn! No such sequence: " + p.getLibraryName() + ": " + p.getSequenceName());
		}
	}

	public void eventPacket(final EventsEventPacket p) {
		// Packets may arrive off the Swing thread; label updates and the progress counter are
		// confined to the event dispatch thread.
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String source = p.getSourceID();
				int value = p.getEventValue();

				if ("BatteryVoltage".equals(source)) {
					// When a "Battery Voltage" configuration variable exists, the label is left
					// alone and the live subscription is cancelled, so no further voltage events
					// arrive for it.
					if (!configurationVariables.containsKey("Battery Voltage")) {
						// The event value is in tenths of a volt: 126 is shown as 12.6V.
						if(SolartechVsAgile.solartech)
							voltageLabel.setText(TR.get("Battery Voltage: ") + (value / 10.0) + "V");
						else
							voltageLabel.setText(TR.get("Power Supply Voltage:") + " " + (value / 10.0) + "V");
						// Reference comparison is deliberate: only the exact PROGRESS_INITIATING
						// string counts, so progress advances only during the initial load and not
						// under any other progress label.
						if (progressLabel == PROGRESS_INITIATING) {
							displayProgress(++progressValue);
						}
					} else {
						try {
							sourceDaemon.cancelSubscription(p.getSubscriptionID()); 
						} catch (IOException ex) {
							alert(TR.get("Unable to cancel battery voltage subscription:")+" "+ex);
						}
					}
				} else if ("PhotoCell".equals(source)) {
					// An absent or empty "Raw Photocell Reading" variable lets the live reading
					// through; any non-empty value keeps the label unchanged without cancelling
					// the subscription.
					String rfr = configurationVariables.get("Raw Photocell Reading");
					if (rfr == null || "".equals(rfr)) {
						photoLabel.setText(TR.get("Photocell Reading: ") + value);
						if (progressLabel == PROGRESS_INITIATING) {
							displayProgress(++progressValue);
						}
					}
				}
			}
		});
	}

	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
		System.out.println("Oh No!!!! Source \"" + p.getSourceID() + "\" is unavailable!");
		// The key ends in the "::::" separator with an empty argument, so only a subscription made
		// without an argument is dropped; entries for the same source with a non-empty argument
		// stay in the map.
		String key = p.getSourceID() + "::::";
		dataSourceSubscriptionIDs.remove(key);
	}

	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		// Same key shape as the field comment describes: source, "::::", argument. A repeat
		// success for the same pair replaces the stored ID.
		String key = p.getSourceID() + "::::" + p.getArgument();
		dataSourceSubscriptionIDs.put(key, p.getSubscriptionID());
	}
	
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
		System.out.println("Cancellation for "+p.getSubscriptionID());
	}

	public void textSourceInformationPacket(EventsTextSourceInformationPacket p) { }

	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) { }

	public void filterPacket(EventsFilterPacket p) { }

	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) { }

	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) { }

	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) { }

	public void filterCancellationPacket(EventsFilterCancellationPacket p) {
		System.out.println("Bah!");
	}

	public void argumentPacket(EventsArgumentPacket p) { }

	public void dataRequestPacket(EventsDataRequestPacket p) { }

	public void textDataPacket(EventsTextDataPacket p) { }

	public void graphicsDataPacket(EventsGraphicsDataPacket p) { }

	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) { }

	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) { }

	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) { }

	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) { }

	public void subscriptionPacket(EventsFilterPacket p) { }

	public void descriptionPacket(EventsEventDescriptionPacket p) { }

	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {
		System.out.println("boo!");
	}

	public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) { }

	public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) { }

	public void connectionClosed() { }

	public void connectionOpened() { }

	private class MyInfoPacketHandler extends InfoPacketHandler {
		public void setTimePacket(InfoSetTimePacket p) {
			String timezone = p.getTimeZone();
			// The packet carries seconds; Calendar wants milliseconds, so 1700000000 becomes
			// 1700000000000.
			long time = 1000l * p.getTime(); 
			// Notify all listeners that we received a set time packet.
			Iterator<ObjectNotifiable> i = timeListeners.iterator();
			// Listeners get the raw packet before the label is rebuilt. Because the list is a
			// Vector iterated directly, adding or removing a listener during this loop throws
			// ConcurrentModificationException.
			while(i.hasNext()) {
				i.next().notify(p);
			}

			// An unknown zone ID makes TimeZone fall back to GMT, while the label still shows the
			// ID as sent.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			c.setTimeInMillis(time);
			int hr = c.get(Calendar.HOUR);
			int hr24 = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			// Pads minutes to two digits: 7 becomes "07".
			String mins = new StringBuilder(minute > 9 ? "" : "0").append(minute).toString();
			boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
			int day = c.get(Calendar.DAY_OF_MONTH);
			String month = MONTHS[c.get(Calendar.MONTH)];
			int year = c.get(Calendar.YEAR);
			// Calendar.HOUR runs 0-11, so 0 is shown as 12; e.g. 00:05 reads "12:05 AM (00:05)"
			// and 13:05 reads "1:05 PM (13:05)".
			timeLabel.setText(TR.get("Unit Time: ") + (hr > 0 ? hr : 12) + ":" + mins + " " + (am ? "AM" : "PM") + " (" + (hr24 < 10 ? "0" : "") + hr24 + ":" + mins + ") " + month + " " + day + ", " + year + "(" + timezone + ")");
		}
		
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
			Log.info("CMS", "Got photocell limits packet (%d - %d)", p.getMin(), p.getMax());
			String cpl = configurationVariables.get("Current Photocell Limits");
			// The received limits are only stored and shown when no "Current Photocell Limits"
			// variable is set; otherwise photocellMin and photocellMax keep their previous values,
			// which start at -1.
			if (cpl == null || "".equals(cpl)) {
				photocellMin = p.getMin();
				photocellMax = p.getMax();
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + photocellMin + " - "+photocellMax);
			}
			// Runs whether or not the limits were applied, so each limits packet advances reset
			// progress once while a reset is running.
			if (resetInProgress)
				displayProgress(++resetProgress);
		}
	}
}
