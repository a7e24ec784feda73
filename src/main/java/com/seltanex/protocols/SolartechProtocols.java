package com.seltanex.protocols;

/**
 * Port numbers shared by the daemons. Both ends of a link must use the same constant, so changing
 * a value moves that link for every user. SOURCE_DAEMON_PORT and SOURCE_DAEMON_DATA_SOURCE_PORT
 * both hold 30101, so changing either one alone splits them.
 */
public final class SolartechProtocols
{
	/**
	 * Port of the data source daemon.
	 */
	public static final int SOURCE_DAEMON_PORT = 30101;

	/**
	 * For communication between the data source daemon and its clients.
	 */
	public static final int SOURCE_DAEMON_DATA_SOURCE_PORT = 30101;

	/**
	 * For communication between the data source daemon and the display
	 * daemon.
	 */
	public static final int SOURCE_DAEMON_DISPLAY_DRIVER_PORT = 30201;

	/**
	 * For communication between the data source daemon and the scheduler.
	 */
	public static final int SOURCE_DAEMON_SCHEDULER_PORT = 30301;
	
	/**
	 * For communication between the data source daemon and clients who want to query
	 * for various information.
	 */
	public static final int SOURCE_DAEMON_QUERY_PORT = 30401;

	/**
	 * For communication between the data source daemon and the informatino
	 * display driver so that the data source daemon can perform buffering
	 * on its behalf when there is no display connected, and so that the
	 * data source daemon can drop data when the display is buffering too
	 * much.
	 */
	public static final int INFO_DAEMON_PORT = 40001;

	/**
	 * For communication between the library source and its clients (generally
	 * the data source daemon).
	 */
	public static final int LIBRARIAN_PORT = 40401;

	/**
	 * For communication between the scheduler and external clients, utilities
	 * and daemons.
	 */
	public static final int SCHEDULER_PORT = 40701;

	/**
	 * For communication between the display driver and its clients (info daemon,
	 * library daemon, and scheduler).
	 */
	public static final int DISPLAY_DRIVER_PORT = 50401;

	/**
	 * Secure (administrator) commands port.
	 */
	public static final int SECURE_PORT = 1;

	/**
	 * Instances hold no state; every member is static.
	 */
	public SolartechProtocols()
	{
	}

}
