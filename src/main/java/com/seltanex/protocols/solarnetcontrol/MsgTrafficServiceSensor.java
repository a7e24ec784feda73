package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.messages.MsgTrafficServiceConfiguration;
import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import java.util.HashMap;

/**
 * Traffic service sensors of an organization: updates and deletes of sensor instances, fetches of
 * instances, providers or organization settings, and a call of the service for servicePayload.
 * resultStatus is "S" on success.
 */
public class MsgTrafficServiceSensor extends SolarNetControlMessage {

	public final static int ID = 61;

	public TrafficServiceSensorPayload[] updates;
	public String[] deletes;
	public boolean fetchInstances;
	public TrafficServiceSensorPayload[] instances;
	public boolean fetchProviders;
	public HashMap<String, TrafficServiceClientInfo> providerMap;
	public boolean fetchOrganizationSettings;
	public MsgTrafficServiceConfiguration organizationSettings;
	public boolean callService;
	public TrafficServiceSensorPayload servicePayload;
	public String resultStatus;

	@Override
	public void invoke(SolarNetControlPacketHandler h) {
		h.trafficServiceSensorList(this);
	}
}
