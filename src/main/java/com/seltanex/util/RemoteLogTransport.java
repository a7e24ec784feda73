package com.seltanex.util;

/**
 * Carries log lines to a remote log collector.
 */
public interface RemoteLogTransport {

	public void sendRemoteLog(String string);

}
