package com.seltanex.protocols.displaydriver;

/**
 * Receives the packets read by a DisplayDriverProtocol, one method per packet type, plus the connection-closed event.
 * Every callback does nothing by default, so a handler overrides only the packets it cares about.
 */
public abstract class PacketHandler {

	/**
	 * Called when the handler is registered with a protocol; a hook for handlers that need to reply.
	 */
	public void setProtocolHandler(DisplayDriverProtocol protocol) {
	}

	public void capabilitiesPacket(CapabilitiesPacket packet) {
	}

	public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet) {
	}

	public void displayIntensityPacket(DisplayIntensityPacket packet) {
	}

	public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet) {
	}

	public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet) {
	}

	public void pixelFailureReportPacket(PixelFailureReportPacket packet) {
	}

	public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet) {
	}

	public void sequencePacket(SequencePacket packet) {
	}

	public void sequenceQueryPacket(SequenceQueryPacket packet) {
	}

	public void setTestModePacket(SetTestModePacket packet) {
	}

	public void signShutdownPacket(SignShutdownPacket packet) {
	}

	public void signStatusPacket(SignStatusPacket packet) {
	}

	public void testModulePacket(TestModulePacket packet) {
	}

	public void displayDriverConnectionClosed() {
	}
}

