package com.seltanex.util;

import java.io.IOException;

/**
 * The sign is disconnected and could not be reached again, so the request was not sent.
 */
public class DisconnectedException extends IOException
{
	private static final long serialVersionUID = 1L;

	public DisconnectedException(String message)
	{
		super(message);
	}
}
