package com.seltanex.protocols.arrowboard;

/**
 * Intensity packet, id 1. With query set it asks for the current intensity, which comes back in
 * the same packet with query cleared; otherwise it sets intensity (0 to 10).
 */
public class MsgIntensityControl extends ArrowBoardPacket {

    public static final int ID = 1;

    public boolean query;
    public int intensity;

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public void invoke(ArrowBoardPacketHandler h) {
        h.intensityControl(this);
    }

    @Override
    public String toString() {
        return "{MsgIntensityControl query:" + query + ", intensity:" + intensity + "}";
    }
}
