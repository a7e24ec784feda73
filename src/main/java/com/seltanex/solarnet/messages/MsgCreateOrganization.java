package com.seltanex.solarnet.messages;

import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.solarnet.DisplayLogAutoDownloadConfiguration;

/**
 * Control message that carries the settings for a new organization; invoking it hands the whole
 * message to the packet handler's createOrganization.
 */
public class MsgCreateOrganization extends SolarNetControlMessage
{
    /**
     * Message type identifier for this control message.
     */
    public static final int ID = 0;

    /** The id of the new organzation. */
    public String id;

    /** The name of the new organization. */
    public String name;
    
    /** Whether or not the organization should be enabled. */
    public boolean enabled;

    /** An optional comment describing the new organization */
    public String comment;

    /** Whether or not the organization is alowed to run in Enterprise mode. */
    public boolean enterprise;

    /** Whether or not the organization is alowed to run in NTCIP mode. */
    public boolean ntcip;
   
    /** Whether or not this organization is allowed to change arrowboard patterns. */
    public boolean canChangeArrowboardPatterns = true;

    /** The ID of this organization's master organization. If set to this organization's ID, then it is a master organization. */
    public String masterOrganizationId = null; 
    
    /** Indicates whether the SmartZone feature is active. */
    public boolean smartzoneEnabled = false;

    /** Indicates whether SmartZone demo mode. */
    public boolean isSmartZoneDemo;

    /** Indicates whether this organizations's SmartZone demo is active. */
    public boolean isSmartZoneDemoActive;

    /** The end date of this organization's SmartZone demo, if it has one. */ 
    public long smartZoneDemoExpiration;

    /** The active SmartZone plan for this organization's active SmartZone demo, if it has one. */ 
    public String smartzonePlan;    

    /** When and where the display logs of this organization's units are downloaded; null for none. */
    public DisplayLogAutoDownloadConfiguration displayLogAutoDownloadConfiguration;
    
    public MsgCreateOrganization()
    {
    }
    
    /**
     * Double dispatch: the message picks the handler method, so the handler needs no type switch.
     */
    @Override
    public void invoke( SolarNetControlPacketHandler handler )
    {
        handler.createOrganization( this );
    }
}
