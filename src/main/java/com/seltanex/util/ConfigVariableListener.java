/*
 * Declares one callback that receives a configuration variable's name and value.
 */
package com.seltanex.util;

public interface ConfigVariableListener
{
	public abstract void configVariable(String name, String value);
}
