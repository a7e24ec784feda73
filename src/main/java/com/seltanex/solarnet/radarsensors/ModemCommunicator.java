/*
 * Holds one site's modem and radar settings along with the RadarSensorProtocol that talks to the
 * radar through it, and builds the subclass for a modem make. Subclasses supply start, read and
 * write.
 */
package com.seltanex.solarnet.radarsensors;

import java.io.IOException;

public abstract class ModemCommunicator
{
    public String modemMake;
    public String modemModel;
    public String modemIP;
    public int radarPort;
    public String radarMake;
    public String radarModel; 
    
    public RadarSensorProtocol rsProtocol;
    
    public static final String MAKE_SIERRA_WIRELESS = "Sierra Wireless";
    
    /**
     * Returns a SierraWirelessCommunicator only for the exact make "Sierra Wireless" and null
     * otherwise; a null make throws NullPointerException in the string switch.
     */
    public static ModemCommunicator getCommunicator(String modemMake, String modemModel, String modemIP, int radarPort, String radarMake, String radarModel)
    {
        switch(modemMake)
        {
            case MAKE_SIERRA_WIRELESS : return new SierraWirelessCommunicator( modemMake, modemModel, modemIP, radarPort, radarMake, radarModel );
            
        }
        
        return null;
    }
    
    public abstract void start();
   
    public abstract byte[] read() throws IOException;
         
    public abstract void write(byte[] data) throws IOException;
 
}
