package com.seltanex.util;

import java.io.IOException;

/**
 * An SNMP request to a sign failed: it timed out, was interrupted or could not be sent.
 */
public class RequestFailedException extends IOException
{
	private static final long serialVersionUID = 1L;

	public RequestFailedException(String message)
	{
		super(message);
	}
}
