/*
 * Implements the event interface by discarding every published event.
 */
package com.seltanex.localeventserver;

public class LocalEventDummyServer implements LocalEventServerInterface {

	@Override
	public void publish(EventType typ, String data) {
		// throw away data
	}
}
