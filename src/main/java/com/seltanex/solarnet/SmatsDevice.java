/*
 * Parses one device record from a JSON object into public fields: identity, heartbeat and creation
 * times, resource readings as SmatsValueWithUnit, a SmatsPoint position, online and active flags,
 * and network details. A missing required key or a wrong type stops parsing at that point. The
 * exception is logged, and the fields not yet reached keep their Java defaults of 0, null or
 * false.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import org.json.JSONObject;

public class SmatsDevice {
	private final static String LOG_ID = "SmatsDevice";
	
	private final static String TRUE = "true";
	/**
	 * Timestamps arrive in seconds and are multiplied by this to give milliseconds, so 120 becomes
	 * 120000; the long type keeps that product in range for large second counts.
	 */
	private final static long CONVERT_SEC_TO_MS = 1000L;
	
	public int id;
	public String name;
	public long lastHeartbeatTime; // ms
	public long createTime; // ms
	public SmatsValueWithUnit temperature;
	public SmatsValueWithUnit cpuLoad;
	public SmatsValueWithUnit cpuTemp;
	public SmatsValueWithUnit uptime;
	public SmatsValueWithUnit voltage;
	public SmatsValueWithUnit ampsConsump;
	public SmatsPoint gpsPosition;
	public boolean onlineStatus;
	public boolean activeStatus;
	public String type;
	public String timeZone;
	public String uuid;
	public String serialNumber;
	public String ipAddress;
	public String vpnIpAddress;
	
	public SmatsDevice( JSONObject json ) {
		try {
			this.id = json.getInt("id");
			this.name = json.getString("name");
			this.lastHeartbeatTime = json.getLong("last_heartbeat_time");
			this.lastHeartbeatTime *= CONVERT_SEC_TO_MS;
			this.createTime = json.getLong("create_time");
			this.createTime *= CONVERT_SEC_TO_MS;
			// All six resource readings must be present under "resources", or parsing stops at the
			// first missing one.
			JSONObject resources = json.getJSONObject("resources");
			this.temperature = new SmatsValueWithUnit( resources.getJSONObject("temperature") );
			this.cpuLoad = new SmatsValueWithUnit( resources.getJSONObject("cpu_load") );
			this.cpuTemp = new SmatsValueWithUnit( resources.getJSONObject("cpu_temperature") );
			this.uptime = new SmatsValueWithUnit( resources.getJSONObject("uptime") );
			this.voltage = new SmatsValueWithUnit( resources.getJSONObject("voltage") );
			this.ampsConsump = new SmatsValueWithUnit( resources.getJSONObject("current_consumption") );
			this.gpsPosition = new SmatsPoint( json.getJSONObject("gps") );
			
			// Unlike the other keys, "online" and "active" are optional. A missing key, or a value
			// whose text is not "true" in any letter case, leaves the flag false, so a boolean
			// true and the string "TRUE" both set it.
			JSONObject status = json.getJSONObject("status");
			Object onlineResult = null;
			Object activeResult = null;
			String onlineStr = "";
			String activeStr = "";
			if(status.has("online"))
				onlineResult = status.get("online");
			if(onlineResult != null)
				onlineStr = onlineResult.toString();
			this.onlineStatus = false;
			if(!onlineStr.equalsIgnoreCase("") && onlineStr.equalsIgnoreCase(TRUE)) {
				this.onlineStatus = true;
			}
			if(status.has("active"))
				activeResult = status.get("active");
			if(activeResult != null)
				activeStr = activeResult.toString();
			this.activeStatus = false;
			if(!activeStr.equalsIgnoreCase("") && activeStr.equalsIgnoreCase(TRUE)) {
				this.activeStatus = true;
			}
			
			// These string fields are read last, so a record missing its resources, gps or status
			// block leaves all of them null.
			this.type = json.getString("type");
			this.timeZone = json.getString("time_zone");
			this.uuid = json.getString("uuid");
			this.serialNumber = json.getString("serial");
			this.ipAddress = json.getString("ip");
			this.vpnIpAddress = json.getString("vpn_ip");
		} catch (Exception e) {
			Log.error( LOG_ID, "ERROR while parsing the 'SmatsDevice'.", e );
		}
	}
	
	public String toString() {
		return "{\n" +
				"\tid: " + id + ",\n" +
				"\tname: " + name + ",\n" +
				"\tlast-heartbeat-time: " + lastHeartbeatTime + ",\n" +
				"\tcreate-time: " + createTime + ",\n" +
				"\ttemperature: " + temperature + ",\n" +
				"\tcpu-load: " + cpuLoad + ",\n" +
				"\tcpu-temp: " + cpuTemp + ",\n" +
				"\tuptime: " + uptime + ",\n" +
				"\tvoltage: " + voltage + ",\n" +
				"\tamps-consump: " + ampsConsump + ",\n" +
				"\tgps-position: " + gpsPosition + ",\n" +
				"\tonline-status: " + onlineStatus + ",\n" +
				"\tactive-status: " + activeStatus + ",\n" +
				"\ttype: " + type + ",\n" +
				"\ttimeZone: " + timeZone + ",\n" +
				"\tuuid: " + uuid + ",\n" +
				"\tserialNumber: " + serialNumber + ",\n" +
				"\tip-address: " + ipAddress + ",\n" +
				"\tvpn-ip-address: " + vpnIpAddress + "\n" +
				"}";
	}
}
