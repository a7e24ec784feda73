/*
 * Checked exception that carries only a message text and no cause.
 */
package com.seltanex.commandcenter;

public class UnitNotConnectedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UnitNotConnectedException(String message)
	{
		super(message);
	}
}
