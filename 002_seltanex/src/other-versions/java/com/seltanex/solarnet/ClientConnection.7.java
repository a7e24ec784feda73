package com.seltanex.solarnet;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.VpnConnectionManager;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SetTestModePacket;
import com.seltanex.protocols.displaydriver.TestModulePacket;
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
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerDisplayNotificationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.scheduler.Schedule;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClientConnection extends RemoteConnection {


	Organization organization;
	UserAccount account;

	public static final SolarNetLibrarian SNL_NULL_ARRAY[] = new SolarNetLibrarian[0]; 

	public class SolarNetLibrarian extends LibrarianPacketHandler {
		
		/**
		 * This is (for built-in resources) the name of a librarian-based library (known as
		 * Reference to the user) that contains predefined resources (images, messages, etc)
		 */
		private static final String REFERENCE_LIBRARY_NAME = "Reference";
		
		/**
		 * This is the name of a librarian-based library (known as Working
		 * to the user) that contains account-specific objects.
		 */			
		private static final String ACCOUNT_LIBRARY_NAME = "Working";
	}

	class MyDisplayDriver extends PacketHandler {
		// Which display board does this handler represent?
		private final int boardIndex;

		public MyDisplayDriver(int which) {
			this.boardIndex = which;
		}

		public void sequenceQueryPacket(SequenceQueryPacket packet) {
			wantsDisplayNotifications = true;
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(boardIndex, true);
					if (currentlyPlaying != null) {
						client.displayDriverProtocol[boardIndex].sendSequence(currentlyPlaying);
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}

		public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				SignPanelDescription d = messageBoard.getSignPanelDescription(boardIndex);
				if ( d.boardWidth != -1 ) {
					try {
						client.displayDriverProtocol[boardIndex].sendCapabilities(d.boardWidth, d.boardHeight,
							d.frameDelay, d.bitsPerPixel, d.bitsPerColor);
					}
					catch (Exception ex) {
						System.out.println("Error on board "+boardIndex+" and the description is "+d);
						warn(ex);
					}
				}
			});
		}

		public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet) {
		}

		public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet) {
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if (messageBoard != null) {
						client.displayDriverProtocol[boardIndex].sendSignStatus(messageBoard.getOperationalStatus(boardIndex));
					}
					else {
						client.displayDriverProtocol[boardIndex].sendSignStatus(unit.getOperationalStatus());
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}

		public void setTestModePacket(SetTestModePacket packet) {
			try {
				messageBoard.sendDisplayDriverPacket(0, packet);
			} catch (IOException ex) {
				warn(ex);
			}
		}

		public void testModulePacket(TestModulePacket packet) {
			try {
				messageBoard.sendDisplayDriverPacket(0, packet);
			} catch (IOException ex) {
				warn(ex);
			}
		}

		public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				PixelFailureReportPacket report = messageBoard.getPixelFailureReport(true);
				if (report != null) {
					try {
						client.displayDriverProtocol[0].send(report);
					} catch (IOException ex) {
						warn(ex);
					}
				}
			});
		}
	}

	class MyScheduler extends SchedulerPacketHandler {
		// Which display board does this handler represent?
		private final int boardIndex;

		// Create a handler for the given display board
		public MyScheduler(int i) {
			boardIndex = i;
		}

		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void recurrentPacket(SchedulerRecurrentPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {
			if ( account.canScheduleMessages ) {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: " + p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule() );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}
		public void cancellationPacket(SchedulerCancellationPacket p) {
			if ( account.canScheduleMessages ) {
				Schedule schedule = p.getCanceledSchedule();
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Removed schedule: " + schedule);
				messageBoard.cancelSchedule(boardIndex, schedule );
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to remove schedule without permission.");
			}
		}
		public void informationRequestPacket(SchedulerInformationRequestPacket p) {
			if ( messageBoard != null && messageBoard.isConnected()) {
				SolarNetServer.ioThreadPool.execute(() -> {
					try {
						client.schedulerProtocol[boardIndex].sendScheduleList(messageBoard.getScheduleList(boardIndex));
					}
					catch (Exception ex) {
						warn(ex);
					}
				});
			}
		}
		public void sequencePacket(SchedulerSequencePacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					String title = p.getSequenceTitle();
					Sequence message = messageBoard.getMessage("", title);
					SolarNetLog.log(organization, account, messageBoard, "message", "Set displaying message to \"" + title + "\"");
					messageBoard.setDefaultMessage(boardIndex, message, false);
				} catch (IOException ex) {
					warn(ex);
				}
			});
		}
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}
			if ( account.canScheduleMessages ) {				
				SolarNetServer.ioThreadPool.execute(() -> {
					try {
						String title = p.getSequenceTitle();
						Sequence message = null;
						if ( title != null && !"".equals(title) ) {
							message = messageBoard.getMessage("", title);
						}
						SolarNetLog.log(organization, account, messageBoard, "message", "Set override displaying message to \"" + title + "\""); 
						messageBoard.setOverrideMessage(boardIndex, message);
					} catch (IOException ex) {
						warn(ex);
					}
				});
			} else {
				SolarNetLog.log(organization, account, messageBoard, "message", "Tried to set override message without scheduling permission.");
			}
		}
		public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {
			messageBoard.requestOverrideMessage(boardIndex);
		}
		public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					String m = messageBoard.getDefaultMessageTitle(boardIndex);
					if ( m != null ) {
						client.schedulerProtocol[boardIndex].setDefaultSequence(m);
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}

		@Override
		public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p) {
			wantsDisplayNotifications = p.notifyOfMessage;
			if ( !p.notifyOfMessage ) {
				Log.info("CLIENT_CONNECTION", "%s.%s: WTF? display notification request that doesn't want display notifications?", organization, unit.getName());
				wantsDisplayNotifications = true;
			}
			
			if(!messageBoard.isConnected()) {
				return;
			}
			// Now immediately notify the SolarNetClient of the currently-playing message.
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(boardIndex, true);
					if (currentlyPlaying != null) {
						client.displayDriverProtocol[boardIndex].sendSequence(currentlyPlaying);
					}
				}
				catch (Exception ex) {
					warn(ex);
				}
			});
		}
	}

	private volatile boolean wantsDisplayNotifications = false;



	class MySourceDaemon implements EventsPacketHandler {
		public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}
		public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}
		public void descriptionPacket(EventsEventDescriptionPacket p) {}
		public void subscriptionPacket(EventsFilterPacket p) {}			
		public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
		public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}
		public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}
		public void eventPacket(EventsEventPacket p) {}
		public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}
		public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}			
		public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}			
		public void argumentPacket(EventsArgumentPacket p) {}			
		public void dataRequestPacket(EventsDataRequestPacket p) {}
		public void textDataPacket(EventsTextDataPacket p) {}
		public void graphicsDataPacket(EventsGraphicsDataPacket p) {}
		public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}

		@Override
		public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {
			if ( account.canCreateMessages && messageBoard != null ) {
				try {
					for ( EventsPacket s : messageBoard.getAvailableSources() ) {
						if ( s instanceof EventsEventDescriptionPacket ) {
							client.sourceProtocol.send(s);
						}
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}

		@Override
		public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {
			if ( account.canCreateMessages && messageBoard != null ) {
				try {
					for ( EventsPacket s : messageBoard.getAvailableSources() ) {
						if ( s instanceof EventsTextSourceInformationPacket || s instanceof EventsGraphicsSourceInformationPacket ) {
							client.sourceProtocol.send(s);
						}
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}

		@Override
		public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}

		@Override
		public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}
		
		public void connectionOpened() {
		}
		
		public void connectionClosed() {
		}
	}			
			
	VpnConnectionManager cm;
	
	DataOutputStream out;
	InputStream in;
	
	

}
