/*
 * Dispatch target for control messages: a message's invoke passes the message to the method here
 * named for its kind, so a receiver routes a decoded message by calling invoke on it instead of
 * testing its type. The methods return nothing and the class has no fields, so any reply or shared
 * state must live in the subclass.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.messages.MsgCreateOrganization;

/**
 * Every method does nothing by default; a subclass overrides the ones it needs, and each message's
 * invoke calls the matching method here.
 */
public class SolarNetControlPacketHandler {
	/**
	 * Despite its generic name this method takes only MsgResponse, so no other message type
	 * arrives here.
	 */
	public void handlePacket(MsgResponse msg) { }
	public void createAccount(MsgCreateAccount msg) { }
	/**
	 * MsgCreateOrganization comes from the com.seltanex.solarnet.messages package, not from this
	 * one like the other message types.
	 */
	public void createOrganization(MsgCreateOrganization msg) { }
	public void createUnit(MsgCreateUnit msg) { }
	public void getUnitList(MsgGetUnitList msg) { }
	public void unitList(MsgUnitList msg) { }
	public void getUserList(MsgGetUserList msg) { }
	public void userList(MsgUserList msg) { }
	public void deleteUser(MsgDeleteUserAccount msg) { }
	public void deleteUnit(MsgDeleteUnit msg) { }
	public void setCurrentUnit(MsgSetCurrentUnit msg) { }
	public void setCurrentOrganization(MsgSetCurrentOrganization msg) { }
	public void connectedToUnit(MsgUnitConnected msg) { }
	public void getOrganizationList(MsgGetOrganizationList msg) { }
	public void organizationList(MsgOrganizationList msg) { }
	public void setNotifications(MsgSetNotifications msg) { }
	public void getNotifications(MsgGetNotifications msg) { }
	public void getLogs(MsgGetLogs msg) { }
	public void logs(MsgLogs msg) { }
	public void setUnitRestrictionList(MsgSetUnitRestrictionList msg) { }
	public void authenticate(MsgAuthenticate msg) { }
	public void reconnect(MsgRequestReconnect msg) { }
	public void libraryDescription(MsgLibraryDescription msg) { }
	public void font(MsgFont msg) { }
	public void unassignedUnits(MsgGetUnassignedUnits msg) { }
	/**
	 * MsgOrganizationSettings.invoke calls this for both the query and the set form, so an
	 * override must check msg.query before it reads the settings fields.
	 */
	public void organizationSettings(MsgOrganizationSettings msg) { }
	public void debugUnit(MsgDebugUnit msg) { }
	public void positionHistory(MsgPositionHistory msg) { }
	public void findUnit(MsgFindUnit msg) { }
	/**
	 * The name is spelled atennaHistory; an override must use this spelling or it will never be
	 * called.
	 */
	public void atennaHistory(MsgAntennaHistory msg) { }
	public void unitStatus(MsgUnitStatus msg) { }
	public void batteryInfo(MsgBatteryInfo msg) { }
	public void userMsgSlotPrefs(MsgUserMessageSlotPrefs msg) { }
	public void connectionlessProtocol(MsgConnectionlessProtocol msg) { }
	/**
	 * One method receives full lists, update-and-delete batches and queries alike; an override
	 * tells them apart by msg.query and by which of scenarios, updates and deletes is set.
	 */
	public void scenarioList(MsgScenarioList msg) { }
	public void itsDataSources(MsgItsDataSources msg) { }
	public void executionRecord(MsgExecutionRecord msg) { }
	public void jobsiteList(MsgJobsiteList msg) { }
	public void sensorHistory(MsgSensorHistory msg) { }
	public void solarTrakUnitData(MsgSolarTrakUnitData msg) { }
	/**
	 * Startup, teardown, data and connection-state exchanges all land here, so an override has to
	 * branch on the message's flags.
	 */
	public void radarSensorProxy(MsgRadarSensorProxy msg) { }
	public void smartZoneDemo(MsgSmartZoneDemo msg) { }
	public void connectednessHistory(MsgConnectednessHistory msg) { }
	/**
	 * An override should read only the record array that matches msg.sensorType, because the other
	 * arrays may be null.
	 */
	public void sensorRecords(MsgSensorRecords msg) { }
	public void sensorArchive(MsgSensorArchive msg) { }
	public void unitSensorDebug(MsgUnitSensorDebug msg) { }
	public void unitFeatures(MsgUnitFeatures msg) { }
	public void displayRecords(MsgUnitDisplayRecord msg) { }
	public void reportConnectedness(MsgReportConnectedness msg) { }
	public void reportDisplayHistory(MsgReportDisplayHistory msg) { }
	public void reportSensorPerformance(MsgReportSensorPerformance msg) { }
	public void connectionProtocolStats(MsgConnectionProtocolStats msg) { }
	public void unitIsSmartZoneSensor(MsgUnitIsSmartZoneSensor msg) { }
	public void executionRecordsMonitoring(MsgExecutionRecordsMonitoring msg) { }
	public void lostPower(MsgLostPower msg) { }
	public void trafficServiceSensorList(MsgTrafficServiceSensor msg) { }
	public void scenarioSnapshot(MsgScenarioSnapshot msg) { }
	public void partnerFeed(MsgPartnerFeed msg) { }
	public void findUnitInOrganization(MsgFindUnitInOrganization msg) { }
	public void convertJobsiteToOrganization(MsgJobsiteToOrganization msg) { }
	public void scenarioReassignment(MsgScenarioReassignment msg) { }
	public void setSubOrganizationRestrictionList(MsgSetSubOrganizationRestrictionList msg) { }
	public void transientRecords(MsgUnitTransientRadarRecords msg) { }
	/**
	 * A new message type needs its own empty default here, so existing subclasses still compile
	 * without overriding it.
	 */
	public void performanceHistory(MsgUnitPerformanceHistory msg) { }
}
