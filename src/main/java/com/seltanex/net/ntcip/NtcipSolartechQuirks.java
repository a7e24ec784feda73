package com.seltanex.net.ntcip;

/**
 * Signs made by Solar Technology, Inc.
 * The nested classes narrow it down by model and version.
 */
public class NtcipSolartechQuirks extends NtcipQuirks
{
	public NtcipSolartechQuirks(String manufacturer, String model, String version)
	{
		super(manufacturer, model, version);
	}

	/**
	 * Solar Technology TRAFIX controllers.
	 * The nested classes narrow it down by model and version.
	 */
	public static class NtcipSolartechTrafixQuirks extends NtcipSolartechQuirks
	{
		public NtcipSolartechTrafixQuirks(String manufacturer, String model, String version)
		{
			super(manufacturer, model, version);
		}

		/**
		 * TRAFIX controllers with version TRAFIX-3.
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipSolartechTrafix3Quirks extends NtcipSolartechTrafixQuirks
		{
			public NtcipSolartechTrafix3Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}


		/**
		 * TRAFIX controllers with version TRAFIX-1.
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipSolartechTrafix1Quirks extends NtcipSolartechTrafixQuirks
		{
			public NtcipSolartechTrafix1Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}
	}
}
