package com.seltanex.solarnet;

/**
 * Why the server could not (or could no longer) talk to a unit; kept in ConnectionTrackingData and
 * shown to the portal user when a reconnection request fails.
 */
public enum ConnectionProblem
{
   NONE,
   UNKNOWN,
   ATTEMPT_IN_PROGRESS,
   BAD_PASSWORD,
   BAD_TCPMUX_RESPONSE,
   NO_ROUTE_TO_HOST,
   SOCKET_TIMED_OUT,
   CONNECTION_REFUSED,
   SOCKET_EXCEPTION,
   IO_EXCEPTION,
   GENERAL_SECURITY_EXCEPTION,
   EXCEPTION,
   PROTOCOL_ERROR,
   CONNECTION_EXCEPTION,
   CONNECTION_IMMEDIATELY_DROPPED,
   CONNECTION_DROPPED,
   CONNECTION_TIMED_OUT,
   CONNECTION_POOL_EMPTY
}
