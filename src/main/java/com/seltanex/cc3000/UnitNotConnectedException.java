/*
 * A checked exception whose only content is the message passed to its constructor.
 */
package com.seltanex.cc3000;

public class UnitNotConnectedException extends Exception{
	private static final long serialVersionUID = 1L;

	public UnitNotConnectedException(String string) {
		super(string);
	}
}
