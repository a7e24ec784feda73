package com.seltanex.util;

/**
 * A communicator could not carry out an action on a unit (set a message, a pattern...).
 */
public class ActionFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ActionFailedException(String message)
	{
		super(message);
	}
}
