package com.seltanex.protocols.carrier;

/**
 * Tells that a channel is already in use.
 */
public class CarrierChannelInUse extends CarrierControlPacket {
    
    /**
     * Packet IDs must be unique among carrier control packets so the handler dispatches correctly.
     */
    public static final int ID = 29;
    
    public int channel;
    
    @Override
    public int getID() {
        return ID;
    }

    @Override
    public void invoke(CarrierControlPacketHandler h) {
        h.channelInUse(this);
    }

}
