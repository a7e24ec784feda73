/*
 * Declares one callback for each packet type of the events protocol, each taking the decoded
 * packet, plus connectionClosed for the end of the connection. It has no callback for subscription
 * success packets, whose runHandler calls EventsPacketHandler instead.
 */
package com.seltanex.protocols.events;

/**
 * Handler for packets of the events data source protocol.
 * 
 * Defines one handler function for each possible packet type.
 */
public interface SourcePacketHandler {

	public void textSourceInformationPacket(EventsTextSourceInformationPacket p);

	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p);

	public void filterPacket(EventsFilterPacket p);

	public void filterCancellationPacket(EventsFilterCancellationPacket p);

	public void eventPacket(EventsEventPacket p);

	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p);

	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p);

	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p);
	
	public void argumentPacket(EventsArgumentPacket p);

	public void dataRequestPacket(EventsDataRequestPacket p);
	
	public void textDataPacket(EventsTextDataPacket p);

	public void graphicsDataPacket(EventsGraphicsDataPacket p);

	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p);
        
        /**
         * This callback takes no packet and only reports that the connection has ended.
         */
        public void connectionClosed();
}
