package com.seltanex.protocols.solarnetcontrol;

/**
 * Base of every SolarNet control message. A concrete message declares its own
 * {@code public final static int ID}, which SolarNetControlProtocol reads from the concrete class
 * to pick the wire id, and overrides invoke to call the matching handler method. The JSON body
 * carries the public fields; the binary blob travels beside it and is not part of the JSON.
 */
public abstract class SolarNetControlMessage {

	/**
	 * Id of the base; never sent, because sendMessage looks the ID up on the concrete class.
	 */
	public final static int ID = -1;

	/**
	 * Transient so Gson leaves it out of the JSON body.
	 */
	private transient byte[] binaryBlob = new byte[0];

	/**
	 * Double dispatch: each message calls the handler method for its type.
	 */
	public abstract void invoke(SolarNetControlPacketHandler h);

	/**
	 * Sets the blob received with this message; null is kept as an empty blob.
	 */
	public void binaryBlob(byte[] blob) {
		binaryBlob = blob == null ? new byte[0] : blob;
	}

	/**
	 * Never null, so the protocol can always write it.
	 */
	public byte[] getBinaryBlob() {
		return binaryBlob == null ? new byte[0] : binaryBlob;
	}
}
