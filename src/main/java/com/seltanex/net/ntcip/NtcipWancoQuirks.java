package com.seltanex.net.ntcip;

/**
 * Signs made by Wanco, Inc.
 * The nested classes narrow it down by model and version.
 */
public class NtcipWancoQuirks extends NtcipQuirks
{
	public NtcipWancoQuirks(String manufacturer, String model, String version)
	{
		super(manufacturer, model, version);
	}

	/**
	 * Wanco signs with the XyberteX.com controller.
	 * No deviation from its parent is recorded for it in this tree.
	 */
	public static class NtcipWancoXyberteXQuirks extends NtcipWancoQuirks
	{
		public NtcipWancoXyberteXQuirks(String manufacturer, String model, String version)
		{
			super(manufacturer, model, version);
		}
	}


	/**
	 * Wanco signs with the LP-STANDARD-V001 controller.
	 * No deviation from its parent is recorded for it in this tree.
	 */
	public static class NtcipWancoLPSTANDARDV001Quirks extends NtcipWancoQuirks
	{
		public NtcipWancoLPSTANDARDV001Quirks(String manufacturer, String model, String version)
		{
			super(manufacturer, model, version);
		}
	}
}
