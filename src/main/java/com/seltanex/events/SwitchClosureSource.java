/*
 * Polls six digital switch-closure inputs in an endless loop and, for each input whose bit changed
 * since the last poll (or every input on the first pass), sends that input's event packet if it
 * has a subscription. Subscription and cancellation packets set or clear the subscription ID
 * stored in each event packet, guarded by a lock on the packet array, while the polling loop reads
 * those IDs directly. Only descriptions for the six inputs are sent to the local source daemon;
 * the other protocol hooks do nothing.
 */
package com.seltanex.events;

import com.seltanex.display.DigitalInputPins;
import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;

import java.io.IOException;

public class SwitchClosureSource extends DataSource {
	private static final String[] PERM_ID = {
		"SwitchClosure1","SwitchClosure2","SwitchClosure3","SwitchClosure4",
		"SwitchClosure5","SwitchClosure6","SwitchClosure7","SwitchClosure8"
	};
	/**
	 * One event packet per input; a subscription ID of -1 means the loop sends nothing for that
	 * input.
	 */
	private final EventsEventPacket[] permEventPackets;
	private final EventsEventDescriptionPacket[] PERM_EVENT_INFO_PACKET;
	
	/**
	 * Bit pattern from the previous poll, compared with each new reading bit by bit to find inputs
	 * that changed.
	 */
	private volatile int lastRead =0;
	
	public SwitchClosureSource(SourceDaemon2 sourceDaemon) throws IOException {
		super(sourceDaemon);
		
		PERM_EVENT_INFO_PACKET = new EventsEventDescriptionPacket[6];
		for(int i = 0 ; i < 6; i++){
		    PERM_EVENT_INFO_PACKET[i] = new EventsEventDescriptionPacket(PERM_ID[i], "Switch closure " + (i+1) + ". Keeps the message active as long as the switch stays in position. Set the minimum and maximum value to 1 to activate when the switch is CLOSED. Set the minimum and maximum value to 0 to activate when the switch is OPEN. PLEASE NOTE: Set both the minimum and maximum value to the desired state. If you create a schedule with a minimum of 0 and a maximum of 1 for this event source, the schedule will always be active.", this);
		}
		
		permEventPackets = new EventsEventPacket[6];
		for (int i = 0; i < 6; i++)
			permEventPackets[i] = new EventsEventPacket(PERM_ID[i], -1, 1, 0, 0);
	}
	
	@Override
	public void run() {
		boolean firstTime=true;
		
		// Without the switch hardware the thread ends before connecting to the source daemon.
		if(!DigitalInputPins.haveSignControlSwitchClosures()){
			System.out.println("SwitchClosureSource: bailing because we don't have the device.");
			return; // bail
		}
		
		makeSourceDaemonConnection();
		
		while (true) {
			try {
				int reading = DigitalInputPins.readSignControlSwitchClosures();
				for(int i = 0 ; i < 6; i++){
					int mask = (1<<i);
					int val = (reading & mask);
					// On the first pass every subscribed input reports its state, so subscribers
					// start with a value even if no switch moves.
					if(firstTime || (val != (lastRead & mask))){
						if(permEventPackets[i].getSubscriptionID() != -1){
							// The bit is shifted down and inverted, so a set bit reports 0 and a
							// clear bit reports 1; for input 2 a reading of 0b0100 gives val 4,
							// and (4 >> 2) ^ 1 = 0.
							permEventPackets[i].setEventValue((val >> i) ^ 1);
							permEventPackets[i].setTimeStamp(System.currentTimeMillis());
							sendData(permEventPackets[i]);
						}
					}
				}
				
				// lastRead is updated for unsubscribed inputs too, so an input subscribed later
				// sends nothing until it changes again.
				firstTime=false;
				lastRead = reading; 
			} 
			catch (Exception ex) {
				// After an exception, firstTime and lastRead keep their previous values and
				// polling carries on.
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void sendSourceDescriptionsToLocalSourceDaemon(EventsPacketHandler h) {
	    for(int i = 0 ; i < 6 ; i++)
	        h.descriptionPacket(PERM_EVENT_INFO_PACKET[i]);
	}

	public void sendSourceDescriptionsToSourceDaemon(
			DataSourceSourceDaemonProtocol p) throws IOException {
	}

	public void sendSourceDescriptionsToDisplayDriver(
			DataSourceSourceDaemonProtocol p) throws IOException {
		
	}

	//If the filter is for us then start the information gathering flow
	@Override
	public void subscriptionPacket(EventsFilterPacket p) {
		String sourceID = p.getSourceID();
		// Every input whose ID matches takes the new subscription ID; an unknown source ID changes
		// nothing.
		synchronized(permEventPackets) {
			for (int i = 0; i < 6; i++)
				if (sourceID.equals(PERM_ID[i])) permEventPackets[i].setSubscriptionID(p.getSubscriptionID());
		}
		
	}
	@Override
	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {
	}
	
	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
		int sid = p.getSubscriptionID();
		synchronized(permEventPackets) {
			for (int i = 0; i < 6; i++) {
				// Every input holding the cancelled ID is set back to -1.
				if (sid == permEventPackets[i].getSubscriptionID()){
					permEventPackets[i].setSubscriptionID(-1);
				}
			}
		}
	}
	
	@Override
	public synchronized EventsPacket getDataPacket(Argument arg) { 
		return null;
	}

	@Override
	public void sourceConfigurationCommand(
			EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
		
	}

}
