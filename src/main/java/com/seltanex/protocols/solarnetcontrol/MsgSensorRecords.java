package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.ItsSensorRecord;

/** Carries the periodic records of one sensor. */
public class MsgSensorRecords extends SolarNetControlMessage {
    public static final int ID = 45;

    public String sensorID;
    public int readingType;
    /**
     * Only the record array matching the sensor kind is expected to be filled; the others may be
     * null.
     */
    public int sensorType;

    public int lane;

    /**
     * With queryWindow set, the Doppler or sidefire records between startDate and stopDate (epoch
     * ms) are returned instead of the latest ones.
     */
    public boolean queryWindow;
    public long startDate;
    public long stopDate;

	public ItsSensorRecord.PeriodicDopplerRadarRecord[] doppler_records;
	public ItsSensorRecord.PeriodicSidefireRadarRecord[] sidefire_records;
	public ItsSensorRecord.PeriodicTravelTimeRecord[] bluetooth_records;
	public ItsSensorRecord.PeriodicTrafficServiceRecord[] traffic_service_records;

    @Override
    public void invoke(SolarNetControlPacketHandler handler) {
        handler.sensorRecords(this);
    }
}
