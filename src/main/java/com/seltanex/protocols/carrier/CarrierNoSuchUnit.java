/*
 * Control packet reporting that a requested unit cannot be found. It can be built from a connect
 * request so that the reply carries the same unit and channel, and `invoke` passes it to the
 * handler's `noSuchUnit` callback.
 */
package com.seltanex.protocols.carrier;

/**
 * Tells that a particular unit cannot be found.
 */
public class CarrierNoSuchUnit extends CarrierControlPacket {
    
    public static final int ID = 2;
    
    public String unitID;
    public int    channelID;

    public CarrierNoSuchUnit() { }
    
    public CarrierNoSuchUnit(CarrierConnectToUnit msg) {
        unitID    = msg.unitID;
        channelID = msg.channelID;
    }
    
    @Override
    public int getID() {
        return ID;
    }

    @Override
    public void invoke(CarrierControlPacketHandler h) {
        h.noSuchUnit(this);
    }

    @Override
    public String toString() {
        return "{" + channelID + ": " + unitID + "}";
    }
}
