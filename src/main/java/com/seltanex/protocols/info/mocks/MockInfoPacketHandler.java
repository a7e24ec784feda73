/*
 * Test double for the packet handler that records, for each packet, the name of the handler method
 * that received it, so tests can check whether and how a packet was consumed.
 */
package com.seltanex.protocols.info.mocks;

import com.seltanex.protocols.info.InfoCompactConfigurationPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;

import java.util.HashMap;

public class MockInfoPacketHandler extends InfoPacketHandler {
	/**
	 * A later call for the same packet overwrites the recorded name; getLastMethodFor returns null
	 * for a packet that was never received.
	 */
	private final HashMap<InfoPacket, String> packetUtilizationMap = new HashMap<>();

	@Override
	public void compactConfigurationPacket(InfoCompactConfigurationPacket packet) {
		packetUtilizationMap.put(packet, "compactConfigurationPacket");
	}

	public final boolean hasConsumed(InfoPacket packet) {
		return packetUtilizationMap.containsKey(packet);
	}

	public final String getLastMethodFor(InfoPacket packet) {
		return packetUtilizationMap.get(packet);
	}
}
