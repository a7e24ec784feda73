package com.seltanex.protocols.arrowboard;

/**
 * Base of the arrow board packets. ArrowBoardProtocol writes getID as one byte followed by the
 * packet as JSON.
 */
public abstract class ArrowBoardPacket {

	/**
	 * The wire id; it must match the case in ArrowBoardProtocol.readPacket.
	 */
	public abstract int getID();

	/**
	 * Double dispatch: calls the handler method for this packet type.
	 */
	public abstract void invoke(ArrowBoardPacketHandler h);
}
