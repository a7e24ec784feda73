/*
 * Arrow board packet holding a query flag and a pattern number, which ArrowBoardProtocol sends as
 * JSON after its id byte.
 */
package com.seltanex.protocols.arrowboard;

public class MsgPattern extends ArrowBoardPacket {
    
    /**
     * ArrowBoardProtocol.readPacket matches this id to decode JSON as MsgPattern.
     */
    public static final int ID = 0;

    public boolean query;
    public int pattern;

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public void invoke(ArrowBoardPacketHandler h) {
        h.pattern(this);
    }

    @Override
    public String toString() {
        return "{MsgPattern query:" + query + ", pattern:" + pattern + "}";
    }
}
