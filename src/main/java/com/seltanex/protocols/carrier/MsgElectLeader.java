package com.seltanex.protocols.carrier;

/**
 * Election runs in stages indexed by the STAGE constants, which also index STAGE_NAMES.
 */
public class MsgElectLeader extends CarrierControlPacket {
	public static final int ID = 3;
	public static final int STAGE_WANT_ELECTION = 0;
	public static final int STAGE_CHECK_IN = 1;
	public static final int STAGE_ELECT_LEADER = 2;

	public static final String[] STAGE_NAMES = new String[] { "Want Election", "Check In", "Elect leader" };

	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) {
		h.electLeader(this);
	}

	public int stage;
	public String leaderName;
	public long electionID;
	public long timestamp;
	public String exclude; // set this cluster name to prevent that cluster from winning the election when the victor is determined in stage 2
	public boolean shuttingDown; // when this is set, then the leader name is "" and will be whatever is set for the exclude
	
	/**
	 * A message older than two seconds by this clock counts as stale.
	 */
	public boolean outOfDate() {
		return timestamp + 2000 < System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		// Stage must be 0..2 or STAGE_NAMES indexing throws.
		return String.format("{%s: %s at %tT}", STAGE_NAMES[stage], leaderName == null ? "" : leaderName, timestamp);
	}

	public String getStageName() {
		return STAGE_NAMES[stage];
	}
}
