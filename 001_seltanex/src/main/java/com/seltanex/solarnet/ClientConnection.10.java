package com.seltanex.solarnet;
import com.seltanex.formats.Sequence;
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
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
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
import java.io.IOException;

/**
 * Handles a connection by a client.
 */
public class ClientConnection extends RemoteConnection
{
	protected SolarNetLibrarian solarnetLibrarianProtocol;
	Organization organization;
	UserAccount account;
	private volatile boolean wantsDisplayNotifications = false;

	class MyScheduler extends SchedulerPacketHandler {
		
		private final int boardIndex;
		
		public MyScheduler(int boardIndex) {
			this.boardIndex = boardIndex;
		}
		
		@Override
		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void recurrentPacket(SchedulerRecurrentPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void terminatedEventPacket(SchedulerTerminatedEventPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p)
		{
			if (account.canScheduleMessages)
			{
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Added schedule: "+p.getSchedule());
				messageBoard.insertSchedule(boardIndex, p.getSchedule());
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to insert schedule without permission.");
			}
		}

		@Override
		public void cancellationPacket(SchedulerCancellationPacket p)
		{
			if (account.canScheduleMessages)
			{
				Schedule s = p.getCanceledSchedule();
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Removed schedule: "+s);
				messageBoard.cancelSchedule(boardIndex, s);
			} else {
				SolarNetLog.log(organization, account, messageBoard, "schedule", "Tried to remove schedule without permission.");
			}
		}
		
		@Override
		public void informationRequestPacket(SchedulerInformationRequestPacket p)
		{
			if (messageBoard == null || !messageBoard.isConnected()) return;
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					client.schedulerProtocol[boardIndex].sendScheduleList(messageBoard.getScheduleList(boardIndex));
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}
		
		@Override
		public void sequencePacket(SchedulerSequencePacket p)
		{
			if (!messageBoard.isConnected()) return;
			SolarNetServer.ioThreadPool.execute(() -> {
				try
				{
					String m = p.getSequenceTitle();
					Sequence message = messageBoard.getMessage("", m);
					SolarNetLog.log(organization, account, messageBoard, "message", "Set displaying message to \""+m+"\"");
					messageBoard.setDefaultMessage(boardIndex, message, false);
				}
				catch (IOException ex)
				{
					warn(ex);
				}
			});
		}
		@Override
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p)
		{
			if (!messageBoard.isConnected()) return;
			if (account.canScheduleMessages)
			{
				SolarNetServer.ioThreadPool.execute(() -> {
					try
					{
						String m = p.getSequenceTitle();
						Sequence message = null;
						if (m != null && !"".equals(m))
						{
							message = messageBoard.getMessage("", m);
						}
						SolarNetLog.log(organization, account, messageBoard, "message", "Set override displaying message to \""+m+"\"");
						messageBoard.setOverrideMessage(boardIndex, message);
					}
					catch (IOException ex)
					{
						warn(ex);
					}
				});
			} else {
				SolarNetLog.log(organization, account, messageBoard, "message", "Tried to set override message without scheduling permission.");
				return;
			}
		}

		@Override
		public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p)
		{
			messageBoard.requestOverrideMessage(boardIndex);
		}

		@Override
		public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p)
		{
			if (!messageBoard.isConnected()) return;
			SolarNetServer.ioThreadPool.execute(() -> {
				try
				{
					String m = messageBoard.getDefaultMessageTitle(boardIndex);
					if (m != null)
					{
						client.schedulerProtocol[boardIndex].setDefaultSequence(m);
					}
				}
				catch (Exception ex)
				{
					warn(ex);
				}
			});
		}
		
		@Override
		public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket p)
		{
			wantsDisplayNotifications = p.notifyOfMessage;
			
			if (!p.notifyOfMessage) {
				Log.info("CLIENT_CONNECTION", "%s.%s: WTF? display notification request that doesn't want display notifications?", organization, unit.getName());
				wantsDisplayNotifications = true;
			}
			
			if (!messageBoard.isConnected()) return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence currentlyPlaying = messageBoard.getCurrentlyPlaying(boardIndex, true);
					if (currentlyPlaying != null) client.displayDriverProtocol[boardIndex].sendSequence(currentlyPlaying);
				} catch (Exception ex) {
					warn(ex);
				}
			});
		}
		
	}
	
	class MySourceDaemon implements EventsPacketHandler
	{
		
		@Override
        public void textSourceInformationPacket (EventsTextSourceInformationPacket packet) {}
        
		@Override
        public void graphicsSourceInformationPacket (EventsGraphicsSourceInformationPacket packet) {}
        
		@Override
        public void descriptionPacket (EventsEventDescriptionPacket packet) {}
        
		@Override
        public void subscriptionPacket (EventsFilterPacket packet) {}
		@Override
		public void subscriptionPacket(EventsDataSourceSubscriptionPacket packet) {}
		
		@Override
        public void subscriptionCancellationPacket (EventsFilterCancellationPacket packet) {}
		@Override
		public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket packet) {}
		
		@Override
        public void eventPacket (EventsEventPacket packet) {}
        
		@Override
        public void sourceConnectionRequestPacket (EventsSourceConnectionRequestPacket packet) {}
        
		@Override
        public void displayDriverDescriptionPacket (EventsDisplayDriverDescriptionPacket packet) {}
        
		@Override
        public void dataSourceDescriptionPacket (EventsDataSourceDescriptionPacket packet) {}
        
		@Override
        public void argumentPacket (EventsArgumentPacket packet) {}
        
		@Override
        public void dataRequestPacket (EventsDataRequestPacket packet) {}

		@Override
        public void textDataPacket (EventsTextDataPacket packet) {}

        @Override
        public void graphicsDataPacket (EventsGraphicsDataPacket packet) {}
        
		@Override
        public void sourceUnavailablePacket (EventsSourceUnavailablePacket packet) {}
        
		@Override
        public void notificationPacket (EventsEventSourceNotificationRequestPacket packet)
		{
			if (account.canCreateMessages && messageBoard != null)
			{
				try {
					for (EventsPacket p:messageBoard.getAvailableSources()) {
						if (p instanceof EventsEventDescriptionPacket) client.sourceProtocol.send(p);
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}
        
		@Override
        public void notificationPacket (EventsDataSourceNotificationRequestPacket packet)
		{
			if (account.canCreateMessages && messageBoard != null)
			{
				try {
					for (EventsPacket p:messageBoard.getAvailableSources()) {
						if (p instanceof EventsTextSourceInformationPacket || p instanceof EventsGraphicsSourceInformationPacket) client.sourceProtocol.send(p);
					}
				} catch (IOException ex) {
					warn(ex);
				}
			}
		}
		
		@Override
        public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket packet) {}
        
		@Override
        public void invalidArgumentPacket (EventsInvalidArgumentPacket packet) {}

		@Override
		public void connectionOpened()
		{
		}

		@Override
		public void connectionClosed()
		{
		}

		@Override
		public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket p)
		{
		}
		
	}

	public static final SolarNetLibrarian[] SNL_NULL_ARRAY = new SolarNetLibrarian[0];
	public class SolarNetLibrarian extends LibrarianPacketHandler {
		
		private static final String REFERENCE_LIBRARY_NAME = "Reference";
		private static final String ACCOUNT_LIBRARY_NAME = "Working";
		
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			try
			{
				if (account.canCreateMessages)
				{
					Sequence message = p.getItem();
					Log.info("CLIENT_CONNECTION", "itemInsertionPacket for message %s in %s's library.", message.getTitle(), organization.name);
					SolarNetLibrary lib = organization == account.organization ? account.library : organization.library;
					lib.putMessage(message);
					client.solarnetLibrarianProtocol.acknowledgeInsertion("", message.getTitle());
					SolarNetLog.log(organization, account, messageBoard, "library", "Saved the message \"%s\"", message.getTitle());
					SolarNetServer.solarnetCollaborator.modifiedMessage(organization, message);
				}
				else
				{
					client.solarnetLibrarianProtocol.sendError(200, TR.get("You do not have permission to create messages."));
					SolarNetLog.log(organization, account, messageBoard, "library", "Attempted to create a new message without permission.");
				}
			} catch (Exception ex)
			{
				warn(ex);
			}
		}
		
		public void notifyOfNewMessage(SolarNetLibrary library, Sequence message){
			try{
				if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.sendLibraryItem(REFERENCE_LIBRARY_NAME, message);
				} else {
					client.solarnetLibrarianProtocol.sendItem(message);
					client.solarnetLibrarianProtocol.sendLibraryItem(ACCOUNT_LIBRARY_NAME, message);
				}
			} catch (Exception ex) { warn(ex); }
		}
		
		public void notifyOfMessageDeletion(SolarNetLibrary library, String messageName){
			try{
				if (library == account.library || library == organization.library) {
					client.solarnetLibrarianProtocol.deleteItem(messageName);
					client.solarnetLibrarianProtocol.deleteLibraryItem(ACCOUNT_LIBRARY_NAME, messageName);
				} else if (library == SolarNetServer.referenceLibrary) {
					client.solarnetLibrarianProtocol.deleteLibraryItem(REFERENCE_LIBRARY_NAME, messageName);
				}
			} catch (Exception ex) { warn(ex); }
		}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p)
		{
			try
			{
				SolarNetLibrary lib = organization == account.organization ? account.library : organization.library;
				lib.addListener(solarnetLibrarianProtocol);
				client.solarnetLibrarianProtocol.sendItemList(lib.getMessageList());
			} catch (Exception ex) { warn(ex); }
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p)
		{
			try
			{
				SolarNetLibrary lib = organization == account.organization ? account.library : organization.library;
				client.solarnetLibrarianProtocol.sendItem(lib.findMessage(p.getItemName()));
			} catch (Exception ex) { warn(ex); }
		}
	}
	
}
