/*
 * Message 31 carries a unit's antenna history, as per-sample arrays of GPS strength, satellite
 * count and cell strength or as AntennaData records, with query marking a request; invoke passes
 * it to the handler's atennaHistory method.
 */
package com.seltanex.protocols.solarnetcontrol;

import org.mongodb.morphia.annotations.Indexed;

public final class MsgAntennaHistory extends SolarNetControlMessage {
    public static final int ID = 31;

    public boolean              query;
    public int                  gps_strength[];
    public int                  gps_satellite_count[];
    public int                  cell_strength[];
    public AntennaData          data[];

    public static class AntennaData {
        @Indexed
        public long timestamp;
        public int  gpsSatelliteCount;
        public int  gpsStrength;
        public int  wanRSSI;

        public String toString(){
        		return timestamp+": "+wanRSSI+", "+gpsSatelliteCount+", "+gpsStrength;
        }
    }

    @Override
    public void invoke(SolarNetControlPacketHandler h) {
        h.atennaHistory(this);
    }
    
}
