package com.seltanex.protocols.solarnetcontrol;

/**
 * Carries radar sensor traffic through the handler; the flags tell which kind of exchange this is.
 */
public class MsgRadarSensorProxy extends SolarNetControlMessage {
    public static final int ID = 42;

    private static final String LOG_ID = "MsgRadarSensorProxy";

    @Override
    public void invoke(SolarNetControlPacketHandler handler) {
        handler.radarSensorProxy(this);
    }


    public boolean connectionStateRequest = false;
    public boolean isStartup = false;
    public boolean isTeardown = false;
    public boolean isDataPacket = false;

    /** The port of the radar behind the unit that the proxy connects to, at startup. */
    public int port;


    public byte[] data;


    /**
     * Stays null until a reply fills it.
     */
    public String result;

}
