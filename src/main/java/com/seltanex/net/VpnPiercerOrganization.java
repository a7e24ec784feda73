package com.seltanex.net;

/**
 * An organization whose units a communicator reaches, possibly through the organization's VPN
 * piercer.
 */
public interface VpnPiercerOrganization
{
	/**
	 * The connection manager that reaches the organization's network, or null when its units are
	 * reached directly.
	 */
	public ConnectionManager getConnectionManager();
}
