/*
 * Simulates a radar speed gun as a data source. run draws a speed from a Gaussian around 55 mph,
 * then repeats it 130 times at 100 ms intervals, about 13 s per speed. Each repeat is sent as an
 * event, and as text only while a text subscription is active. The subscription handlers set or
 * clear the text packet's subscription ID under the textPacket lock that the loop also holds, so a
 * cancellation and a send do not interleave.
 */
package com.seltanex.events;

import com.seltanex.protocols.events.DataSourceSourceDaemonProtocol;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;

import java.io.IOException;
import java.util.Random;

/**
 * This class simulates a 100 ms interval radar gun.
 */
public class RadarSimulationSource extends DataSource {
    
    private EventsEventPacket eventPacket =
        new EventsEventPacket("Radar", -1, 0 + 65, 0, 1010);

    private EventsTextDataPacket textPacket =
        new EventsTextDataPacket("Radar", -1, "65");		
    
    private static final String SOURCE_ID = "Radar";
    private final EventsEventDescriptionPacket EVENT_INFO_PACKET =
        new EventsEventDescriptionPacket(SOURCE_ID,
                      "A simulation of the radar gun.", this);
    
    private final EventsTextSourceInformationPacket INFO_PACKET =
    new EventsTextSourceInformationPacket(SOURCE_ID,
                  "A simulation of a radar gun; units = mph", 1, 3, false, this);

    public RadarSimulationSource(SourceDaemon2 manager) {
	super(manager);
    }

    @Override
    public void run() {	
	// Connects before the loop because the loop never returns.
	makeSourceDaemonConnection();

	Random random = new Random();
	
	// Begin data 'collection' loop.
	while (true) {
	    int x = 0; // counts the 130 samples sent per speed reading

	    // Model a radar speed gun with a gaussian distribution of speeds
	    // around 55 mph and a standard deviation of 5 mph.
	    int speed = Math.max(0, 55 + (int)(5.0 * random.nextGaussian()));
	    System.out.println("RadarSimulationSource speed reading: "+speed+"mph");
	    
	    while (x < 130) {
		// -1 means no text subscriber, so text is sent only after subscriptionPacket sets an ID.
		synchronized (textPacket) {                  
		    if( textPacket.getSubscriptionID() != -1 ) {
			// Capped at 999 to keep the text to three digits; the Math.max above already floors it
			// at 0. Example: a Gaussian draw of 1.3 gives 55 + (int) 6.5 = 61; a draw of -12 gives
			// -5, raised to 0.
			textPacket.setData(Integer.toString(Math.min(speed, 999)));
			sendData( textPacket );
		    }
		}
		
		eventPacket.setEventValue(speed);
		eventPacket.setTimeStamp(System.currentTimeMillis());
		// The event packet is sent whether or not a text subscription exists.
		sendData( eventPacket );
		
		try {
		    // Interrupts are ignored and the loop continues.
		    Thread.sleep(100);
		} catch (InterruptedException ex) {
		}
		
		++x;
	    }
	}
    }
    
    @Override
    public void sendSourceDescriptionsToLocalSourceDaemon(
	    EventsPacketHandler packetHandler){
	packetHandler.textSourceInformationPacket(INFO_PACKET);
    }	
    
    public void sendSourceDescriptionsToSourceDaemon(
	    DataSourceSourceDaemonProtocol sourceDaemonProtocol) throws IOException{
	sourceDaemonProtocol.send(INFO_PACKET);
    }
    
    public void sendSourceDescriptionsToDisplayDriver(
	    DataSourceSourceDaemonProtocol displayDriverProtocol)
	    throws IOException {
	displayDriverProtocol.sendSourceDescription(SOURCE_ID, 0, 1, 
                                "DRIVE SAFELY");
    }	
    
    /*
                    ---------------------EVENT PROTOCOL METHODS------------------------------
     */
    @Override
    public void subscriptionPacket(EventsFilterPacket subscriptionRequest) {
	// Process command packet
	eventPacket.setSubscriptionID(subscriptionRequest.getSubscriptionID());
    }
    
    @Override
    public void subscriptionPacket( EventsDataSourceSubscriptionPacket subscriptionRequest ){
	synchronized( textPacket ) {
	    textPacket.setSubscriptionID( subscriptionRequest.getSubscriptionID(SOURCE_ID, "") );
	}
    }
    
    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket subscription) {
	// Process command packet
	synchronized( textPacket ) {
	    // Cancels only a matching ID, so a stale cancellation leaves a newer subscription intact.
	    if (subscription.getSubscriptionID() == textPacket.getSubscriptionID()) {
		textPacket.setSubscriptionID( -1 );
	    }
	}
    }

    @Override
    public synchronized EventsPacket getDataPacket( Argument argument )
    {
        // Returns the same packet object the loop keeps updating, holding the latest speed text.
        return textPacket;
    }

    @Override
    public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {
        // Code for configuring the source goes here
    }

}//end class
