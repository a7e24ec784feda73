package com.seltanex.protocols.vpn;

/**
 * Every method does nothing by default; a subclass overrides the ones it needs.
 */
public class VpnPacketHandler {
	public void keepAlive(VpnKeepAlivePacket packet) { }
	public void newConnection(VpnConnectionInitiationPacket packet) { }
	public void connectionClosed(VpnConnectionClosePacket packet) { }
	public void data(VpnDataPacket packet) { }
	public void cya(VpnCyaPacket packet) { }
	public void error(VpnErrorPacket packet) { }
}
