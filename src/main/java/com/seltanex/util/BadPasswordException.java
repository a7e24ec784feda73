package com.seltanex.util;

import java.io.IOException;

/**
 * The other side did not accept the user name and password.
 */
public class BadPasswordException extends IOException
{
	private static final long serialVersionUID = 1L;

	public BadPasswordException(String message)
	{
		super(message);
	}
}
