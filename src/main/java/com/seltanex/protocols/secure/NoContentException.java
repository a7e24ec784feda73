package com.seltanex.protocols.secure;

import java.io.IOException;

/**
 * The TCP/MUX server closed the connection before it sent any answer.
 */
public class NoContentException extends IOException
{
	private static final long serialVersionUID = 1L;

	public NoContentException(String message)
	{
		super(message);
	}
}
