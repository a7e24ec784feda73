package com.seltanex.util;

import java.io.IOException;

/**
 * A sign does not support (or did not answer for) some of the objects of a request.
 */
public class UnsupportedObjectException extends IOException
{
	private static final long serialVersionUID = 1L;

	public UnsupportedObjectException(String message)
	{
		super(message);
	}
}
