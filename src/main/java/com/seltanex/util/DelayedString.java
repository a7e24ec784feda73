package com.seltanex.util;

import java.util.function.Supplier;

/**
 * A log argument whose text is only built when the log line is actually written (toString).
 */
public class DelayedString
{
	private final Supplier<String> supplier;

	public DelayedString(Supplier<String> supplier)
	{
		this.supplier = supplier;
	}

	@Override
	public String toString()
	{
		return supplier.get();
	}
}
