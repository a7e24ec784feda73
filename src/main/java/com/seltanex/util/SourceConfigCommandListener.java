/*
 * Callback that receives a module name, a setting name and a value.
 */
package com.seltanex.util;

public interface SourceConfigCommandListener {
	public void sourceConfigCommand(String moduleName, String setting, String value);
}
