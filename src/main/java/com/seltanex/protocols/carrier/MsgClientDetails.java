package com.seltanex.protocols.carrier;

/**
 * What a client reports about itself after logging in: its mode and version, the user, and the
 * machine it runs on. The server stores it as received.
 */
public class MsgClientDetails extends CarrierControlPacket {
	public static final int ID = 202;
	@Override public int getID() { return ID; }
	@Override public void invoke(CarrierControlPacketHandler h) { h.postClientDetails(this); }

	private String commandCenterMode;
	private String commandCenterVersion;
	private String user;
	private String userOrganization;
	private String osName;
	private String osVersion;
	private String osArch;
	private String javaVersion;
	private String javaVendor;
	private int processors;
	private long maxMemory;

	/**
	 * Fills in the details of the machine and Java runtime this runs on.
	 */
	public void load() {
		osName = System.getProperty("os.name");
		osVersion = System.getProperty("os.version");
		osArch = System.getProperty("os.arch");
		javaVersion = System.getProperty("java.version");
		javaVendor = System.getProperty("java.vendor");
		Runtime rt = Runtime.getRuntime();
		processors = rt.availableProcessors();
		maxMemory = rt.maxMemory();
	}

	public void setCommandCenterMode(String mode) { commandCenterMode = mode; }
	public String getCommandCenterMode() { return commandCenterMode; }
	public void setCommandCenterVersion(String version) { commandCenterVersion = version; }
	public String getCommandCenterVersion() { return commandCenterVersion; }
	public void setUser(String user) { this.user = user; }
	public String getUser() { return user; }
	public void setUserOrganization(String organization) { userOrganization = organization; }
	public String getUserOrganization() { return userOrganization; }

	@Override public String toString() {
		return "{" + userOrganization + "." + user + ": " + commandCenterMode + " " + commandCenterVersion + ", " + osName + " " + osVersion + " (" + osArch + "), java " + javaVersion + "}";
	}
}
