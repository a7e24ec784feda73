/*
 * Carrier control packet that pairs a channel number with a unit id and dispatches to the
 * handler's connectToUnit method.
 */
package com.seltanex.protocols.carrier;

public class CarrierConnectToUnit extends CarrierControlPacket {
    public static final int ID = 1;

    public String unitID;
    public int channelID;

    @Override
    public int getID() {
        return ID;
    }
    
    @Override
    public void invoke(CarrierControlPacketHandler h) {
        h.connectToUnit(this);
    }
    
    @Override
    public String toString() {
        // For channelID 3 and unitID "A", this gives {3 => A}.
        return "{" + channelID + " => " + unitID + "}";
    }
}
