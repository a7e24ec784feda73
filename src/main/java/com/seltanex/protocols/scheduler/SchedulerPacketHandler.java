/*
 * Defines one callback for each scheduler packet kind, plus callbacks for a connection opening and
 * closing. Each callback is an empty method, so a subclass overrides only the ones it needs. A
 * packet's runHandler calls the matching method. SchedulerProtocol calls setProtocolHandler when
 * the handler is registered, so a subclass can keep the protocol and use it to reply.
 */
package com.seltanex.protocols.scheduler;

/**
 * The general definition of a handler for incoming packets sent from the
 * scheduler. 
 */
public abstract class SchedulerPacketHandler {
	/**
	 * Called from both SchedulerProtocol constructors and from addListener, so a listener that is
	 * added more than once receives this call each time.
	 */
	public void setProtocolHandler(SchedulerProtocol protocol) {
		// no-op, provides hook for subclasses that need the protocol handling the packet
	}
	
	public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket packet) {
		return;
	}

	public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket packet) {
		return;
	}

	public void recurrentPacket(SchedulerRecurrentPacket packet) {
		return;
	}

	public void terminatedEventPacket(SchedulerTerminatedEventPacket packet) {
		return;
	}

	public void unterminatedEventPacket(SchedulerUnterminatedEventPacket packet) {
		return;
	}

	public void cancellationPacket(SchedulerCancellationPacket packet) {
		return;
	}

	public void informationRequestPacket(SchedulerInformationRequestPacket packet) {
		return;
	}

	public void informationPacket(SchedulerInformationPacket packet) {
		return;
	}

	public void sequencePacket(SchedulerSequencePacket packet) {
		return;
	}

	public void invalidSchedulePacket(SchedulerInvalidSchedulePacket packet) {
		return;
	}

	public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket packet) {
		return;
	}
	
	public void signShutdownPacket(SchedulerSignShutdownPacket packet) {
		return;
	}

	public void overrideSequencePacket(SchedulerOverrideSequencePacket packet) {
		return;
	}

	public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket packet) {
		return;
	}

	public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket packet) {
		return;
	}
	
	/**
	 * This receives the request packet (id 15); displayNotification receives the notification
	 * packet itself (id 16).
	 */
	public void displayNotificationRequest(SchedulerDisplayNotificationRequestPacket packet) {
		return;
	}
	
	public void displayNotification(SchedulerDisplayNotificationPacket packet) {
		return;
	}

	public void temporaryMessage(SchedulerTemporaryMessagePacket packet) {
		return;
	}

	/**
	 * SchedulerProtocol.connectionOpened calls this on the main handler first, then on each
	 * additional listener in the order they were added.
	 */
	public void schedulerConnectionOpened() {
		return;
	}

	public void schedulerConnectionClosed() {
		return;
	}
}
