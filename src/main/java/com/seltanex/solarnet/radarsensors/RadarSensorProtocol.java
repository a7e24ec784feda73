/*
 * Base for radar protocols: each keeps the ModemCommunicator it was built with for its connection
 * settings, and implements start, stop, unit lookup and configuration proxying.
 */
package com.seltanex.solarnet.radarsensors;

public abstract class RadarSensorProtocol
{
    public final static String MAKE_WAVETRONIX = "Wavetronix";
    public final static String MAKE_HOUSTON_RADAR = "Houston Radar";
    
    public ModemCommunicator comm;
    
    public RadarSensorProtocol(ModemCommunicator comm)
    {
        this.comm = comm;
    }

    public abstract void start();
    
    public abstract void stop();
    
    public abstract String getUnitType();
    
    public abstract void doConfigurationProxy();
}
