package com.seltanex.net.ntcip;

/**
 * Signs made by American Signal.
 * No deviation from its parent is recorded for it in this tree.
 */
public class NtcipAmericanSignalQuirks extends NtcipQuirks
{
	public NtcipAmericanSignalQuirks(String manufacturer, String model, String version)
	{
		super(manufacturer, model, version);
	}
}
