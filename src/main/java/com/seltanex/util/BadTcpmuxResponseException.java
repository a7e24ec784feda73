package com.seltanex.util;

import java.io.IOException;

/**
 * The TCP/MUX server answered a service request with something other than "+".
 */
public class BadTcpmuxResponseException extends IOException
{
	private static final long serialVersionUID = 1L;

	public BadTcpmuxResponseException(String message)
	{
		super(message);
	}
}
