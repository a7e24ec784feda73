/*
 * Writes event-protocol packets for one channel over a SecureProtocol that other channels can
 * share. Each send method takes protocol.sendLock, calls startPacket with this channel's
 * identifier, writes one packet to protocol.out at the stored protocolVersion, then calls
 * finishPacket, so the lock covers the whole frame. The input stream and version come in through
 * setInput rather than a handshake. No method here waits for version negotiation, so packets use
 * whatever protocolVersion holds at send time. Sends that carry subscriptions first record each
 * subscription ID with its source ID and argument through setIdCache.
 */
package com.seltanex.protocols.events;

import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Source protocol that sends through a shared SecureProtocol, framing each packet with this
 * channel's identifier.
 */
public class EmbededSourceProtocol extends SourceProtocol {

	final SecureProtocol protocol;
	/**
	 * Passed to both startPacket and finishPacket for every frame this channel writes, and fixed
	 * for the object's life because it is final.
	 */
	final int            identifier;
	
	/**
	 * Stores only the shared SecureProtocol and the channel identifier; the input stream and the
	 * version are left for setInput to set.
	 */
	public EmbededSourceProtocol(SecureProtocol sp, int ident) {
		protocol = sp;
		
		identifier = ident;
	}
	
	/**
	 * Marks the channel authenticated with no handshake of its own; the version is taken as given
	 * from the caller.
	 */
	public void setInput(DataInputStream in, int version)
	{
		this.in = in;
		// Every later send writes packets in this version's layout, and nothing in this class
		// checks the value.
		protocolVersion = version;
		authenticated = true;
	}
	
	@Override
	public int getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public void send(final EventsPacket packet) throws IOException {
		
		// Records each subscription ID with its source and argument before sending; the three
		// arrays must be at least as long as sourceIDs.
		if (packet instanceof EventsDataSourceSubscriptionPacket) {
			EventsDataSourceSubscriptionPacket edssp = (EventsDataSourceSubscriptionPacket) packet;
			String[] sourceIDs = edssp.getSourceIDs();
			String[] arguments  = edssp.getArguments();
			int[] subscriptionIDs = edssp.getSubscriptionIDs();
			for (int i=0;i<sourceIDs.length;i++){
				// The cache is filled before the lock is taken, so these entries remain even if
				// the write below fails.
				setIdCache(subscriptionIDs[i],sourceIDs[i],arguments[i]);
			}
		}
		
		// startPacket, write and finishPacket run under the shared sendLock so that packets from
		// other channels cannot interleave inside this frame.
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			// The packet writes straight to the shared protocol.out, and holding sendLock keeps
			// another thread's startPacket from running until finishPacket is done.
			packet.write(protocol.out,protocolVersion);
			
			protocol.finishPacket(identifier);
		}
	}

	/**
	 * The deprecated senders follow the same start, write, finish pattern as send, each calling
	 * the static writePacket of one packet class instead of writing an EventsPacket instance.
	 */
	@Override
	@Deprecated
	public void sendDisplayDriverDescription(int boardWidth, int boardHeight, int bitsPerPixel, int bitsPerColor)
			throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsDisplayDriverDescriptionPacket.writePacket(protocol.out,protocolVersion, boardWidth, boardHeight, bitsPerPixel, bitsPerColor);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	@Deprecated
	public void sendSourceDescription(String sourceID, int dataType, int transferMode, String alternateMessage)
			throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsDataSourceDescriptionPacket.writePacket(protocol.out,protocolVersion, sourceID, dataType, transferMode, alternateMessage);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	@Deprecated
	public void requestConnections(String uri, int count, String[] sourceIDs, String[] args) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsSourceConnectionRequestPacket.writePacket(protocol.out,protocolVersion, uri, count, sourceIDs, args);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendConfigCommand(String id, String command, String arg) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsSourceConfigurationCommandPacket.writePacket(protocol.out,protocolVersion, id, command, arg);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	@Deprecated
	public void filterEvent(String sourceID) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			// Sends subscription ID 0 and skip count 0, while subscribeEvent writes the same
			// packet type with values given by the caller.
			EventsFilterPacket.writePacket(protocol.out,protocolVersion, sourceID,0,0);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	@Deprecated
	public void requestData(String sourceID) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsDataRequestPacket.writePacket(protocol.out,protocolVersion,sourceID);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void subscribeEvent(String sourceID, int subscriptionID, int skipCount) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsFilterPacket.writePacket(protocol.out,protocolVersion, sourceID,subscriptionID,skipCount);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void subscribeData(
			int frameReuse,
			int bitmapWidth, int bitmapHeight,
			int bitPerPixel, int bitPerColor,
			int count, String[] sourceIDs, String[] args,
			int[] subscriptionIDs) throws IOException {
		
		// count must not exceed the length of any of the three arrays, or this throws before
		// anything is sent.
		for (int i=0;i<count;i++){
			// Only the first count entries are cached, and the same count is passed to writePacket
			// below together with the three arrays.
			setIdCache(subscriptionIDs[i],sourceIDs[i],args[i]);
		}
		
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsDataSourceSubscriptionPacket.writePacket(protocol.out,protocolVersion, frameReuse, bitmapWidth, bitmapHeight, bitPerPixel, bitPerColor, count, sourceIDs, args, subscriptionIDs);
			
			protocol.finishPacket(identifier);
		}
		
	}

	@Override
	public void subscriptionSuccess(String sourceID, String argument, int id) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsSubscriptionSuccessPacket.writePacket(protocol.out,protocolVersion, sourceID, argument, id);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sourceUnavailable(String sourceID) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsSourceUnavailablePacket.writePacket(protocol.out,protocolVersion, sourceID);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void invalidArgument(String sourceID, String argument,
			String message) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsInvalidArgumentPacket.writePacket(protocol.out,protocolVersion, sourceID, argument, message);
			
			protocol.finishPacket(identifier);
		}
		
	}

	@Override
	public void cancelSubscription(int id) throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			// Only the ID is sent; any entry that send or subscribeData put in the ID cache for
			// this ID is not removed here.
			EventsSubscriptionCancellationPacket.writePacket(protocol.out,protocolVersion, id);
			
			protocol.finishPacket(identifier);
		}
		
	}

	@Override
	public void dataSourceNotificationRequest() throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			// Takes no caller data, so only the stream and the version reach writePacket.
			EventsDataSourceNotificationRequestPacket.writePacket(protocol.out,protocolVersion);
			
			protocol.finishPacket(identifier);
		}
		
	}

	@Override
	public void eventSourceNotificationRequest() throws IOException {
		synchronized(protocol.sendLock)
		{
			protocol.startPacket(identifier);
			
			EventsEventSourceNotificationRequestPacket.writePacket(protocol.out,protocolVersion);
			
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public String toString() {
		// Returns the same text for every channel, without the identifier.
		return "EmbededSourceProtocol";
	}
}
