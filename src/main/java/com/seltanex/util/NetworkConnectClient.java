package com.seltanex.util;

/**
 * Whoever asked for a connection to be made; the connection manager reports each step of the
 * connecting to it.
 */
public interface NetworkConnectClient
{
	public void showConnectingStatus(String statusText);
}
