package com.seltanex.protocols.carrier;

/**
 * Base of every carrier control packet. CarrierControlProtocol writes getID as one byte, then the
 * packet as JSON, then, when getBinaryBlob is not null, an int length and the blob. On reading,
 * the blob is read back only for packets whose needBinaryBlob is true, so a subclass that sends a
 * blob must also say it needs one. Fields that travel in the blob are transient.
 */
public abstract class CarrierControlPacket {

	/**
	 * The wire id; it must fit in one byte and match the case in CarrierControlProtocol.readPacket.
	 */
	public abstract int getID();

	/**
	 * Double dispatch: calls the handler method for this packet type.
	 */
	public abstract void invoke(CarrierControlPacketHandler h);

	/**
	 * True when a length and a blob follow the JSON body of this packet type.
	 */
	public boolean needBinaryBlob() {
		return false;
	}

	/**
	 * Takes the blob read after the JSON body; only called when needBinaryBlob is true.
	 */
	public void readBinaryBlob(byte[] blob) {
	}

	/**
	 * The blob to send after the JSON body, or null to send none.
	 */
	public byte[] getBinaryBlob() {
		return null;
	}
}
