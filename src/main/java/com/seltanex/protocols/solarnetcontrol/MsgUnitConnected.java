package com.seltanex.protocols.solarnetcontrol;

/**
 * Message telling whether a connection to a unit has been established.
 *
 */
public class MsgUnitConnected extends SolarNetControlMessage {
	public static final int ID = 14;

	/** true for a query to see if we are still connected. */
	public boolean query;

	/** true if currently connected to the unit. */
	public boolean connected;

	/** epoch time the connection was lost */
	public long lostConnectionTime;

	/** epoch time of last connection attempt */
	public long lastConnectionAttemptTime;

	/** epoch time of last successful connection */
	public long lastSuccessfulConnectionTime;

	/** epoch time of last connection activity */
	public long lastTrafficTime;

	/** Brief explanation of what is going on. */
	public String explanation;

	public String solarCommStatus;

	public boolean verifyConnection = false;

	public int lostConnectionCode;

	/** Brief explanation as to reason for current connection lost status */
        public String lostConnectionExplanation;

	/**
	 * A new message is a query until query is set to false.
	 */
	public MsgUnitConnected() {
		query = true;
	}

	/**
	 * Compares only query, connected, explanation and solarCommStatus; the times and
	 * lost-connection fields are ignored. hashCode is not overridden to match.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MsgUnitConnected)) {
			return false;
		}
		MsgUnitConnected o = (MsgUnitConnected) other;
		return query == o.query
			&& connected == o.connected
			&& (explanation == o.explanation || (explanation != null && explanation.equals(o.explanation)))
			&& (solarCommStatus == o.solarCommStatus || (solarCommStatus != null && solarCommStatus.equals(o.solarCommStatus)));
	}

	@Override
	public String toString() {
		// A query prints only {query}; none of its other fields appear.
		if (query) return "{query}";
		return String.format("{%s: %d, %d, %d, %s, %s}",
			  (connected ? "connected" : "not connected"),
			  lostConnectionTime,
			  lastConnectionAttemptTime,
			  lastSuccessfulConnectionTime,
			  explanation,
			  solarCommStatus
			  );
	}

	@Override
	public void invoke(SolarNetControlPacketHandler handler) {
		handler.connectedToUnit(this);
	}
}
