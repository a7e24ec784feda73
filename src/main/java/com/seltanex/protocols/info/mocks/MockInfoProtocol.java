/*
 * Test double for the protocol that reports a version set by the test, defaulting to 15, in place
 * of the version the base protocol would report.
 */
package com.seltanex.protocols.info.mocks;

import com.seltanex.net.Reconnector;
import com.seltanex.protocols.info.InfoProtocol;

public class MockInfoProtocol extends InfoProtocol {
	public static final int DEFAULT_VERSION = 15;
	
	private int version;
	
	public MockInfoProtocol(Object lock) {
		super(lock);
		version = DEFAULT_VERSION;
	}

	public MockInfoProtocol(Reconnector reconnector, byte[] secret, boolean isServer, boolean canRestart, boolean waitForConnect) {
		super(reconnector, secret, isServer, canRestart, waitForConnect);
		version = DEFAULT_VERSION;
	}
	
	/**
	 * Passing null throws NullPointerException when the argument is unboxed into the int field.
	 */
	public void setProtocolVersion(Integer version) {
		this.version = version;
	}
	
	@Override
	public int getProtocolVersion() {
		return version;
	}
}
