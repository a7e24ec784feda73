package com.seltanex.protocols.arrowboard;

/**
 * Error packet, id 2: the board refused to show pattern, and error says why.
 */
public class MsgArrowBoardError extends ArrowBoardPacket {

    public static final int ID = 2;

    public int pattern;
    public String error;

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public void invoke(ArrowBoardPacketHandler h) {
        h.arrowBoardError(this);
    }

    @Override
    public String toString() {
        return "{MsgArrowBoardError pattern:" + pattern + ", error:" + error + "}";
    }
}
