package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.PartnerFeedInstancePayload;

/**
 * Partner feed instances of the organization: fetchInstances asks for them, updates stores them,
 * refresh asks for the latest history of one instance. resultStatus is "S" once all updates are
 * stored.
 */
public class MsgPartnerFeed extends SolarNetControlMessage {

	public final static int ID = 63;

	public boolean fetchInstances;
	public PartnerFeedInstancePayload[] instances;
	public PartnerFeedInstancePayload[] updates;
	public String refresh;
	public String resultStatus;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.partnerFeed(this);
	}
}
