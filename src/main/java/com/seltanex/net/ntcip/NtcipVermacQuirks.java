package com.seltanex.net.ntcip;

/**
 * Signs made by Signalisation Ver-Mac Inc.
 * The nested classes narrow it down by model and version.
 */
public class NtcipVermacQuirks extends NtcipQuirks
{
	public NtcipVermacQuirks(String manufacturer, String model, String version)
	{
		super(manufacturer, model, version);
	}

	/**
	 * Ver-Mac TMG controllers.
	 * The nested classes narrow it down by model and version.
	 */
	public static class NtcipVermacTMGQuirks extends NtcipVermacQuirks
	{
		public NtcipVermacTMGQuirks(String manufacturer, String model, String version)
		{
			super(manufacturer, model, version);
		}

		/**
		 * TMG version "1.24, 1.43".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacTMG124_143Quirks extends NtcipVermacTMGQuirks
		{
			public NtcipVermacTMG124_143Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}
	}


	/**
	 * Ver-Mac TMG VMS controllers.
	 * The nested classes narrow it down by model and version.
	 */
	public static class NtcipVermacTMGVMSQuirks extends NtcipVermacQuirks
	{
		public NtcipVermacTMGVMSQuirks(String manufacturer, String model, String version)
		{
			super(manufacturer, model, version);
		}

		/**
		 * TMG VMS version "2.75, 2.25".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacTMGVMS275_225Quirks extends NtcipVermacTMGVMSQuirks
		{
			public NtcipVermacTMGVMS275_225Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}


		/**
		 * TMG VMS version "2.86, 2.25".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacTMGVMS286_225Quirks extends NtcipVermacTMGVMSQuirks
		{
			public NtcipVermacTMGVMS286_225Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}


		/**
		 * TMG VMS version "2.89, 2.25".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacTMGVMS289_225Quirks extends NtcipVermacTMGVMSQuirks
		{
			public NtcipVermacTMGVMS289_225Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}


		/**
		 * TMG VMS version "2.114, 2.25".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacTMGVMS2114_225Quirks extends NtcipVermacTMGVMSQuirks
		{
			public NtcipVermacTMGVMS2114_225Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}


		/**
		 * TMG VMS version "2.153, 2.25".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacTMGVMS2153_225Quirks extends NtcipVermacTMGVMSQuirks
		{
			public NtcipVermacTMGVMS2153_225Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}
	}


	/**
	 * Ver-Mac SignCore (tm) controllers.
	 * The nested classes narrow it down by model and version.
	 */
	public static class NtcipVermacSignCoretmQuirks extends NtcipVermacQuirks
	{
		public NtcipVermacSignCoretmQuirks(String manufacturer, String model, String version)
		{
			super(manufacturer, model, version);
		}

		/**
		 * SignCore version "20101007 - v6.80.15".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacSignCoretm20101007v68015Quirks extends NtcipVermacSignCoretmQuirks
		{
			public NtcipVermacSignCoretm20101007v68015Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}


		/**
		 * SignCore version "20120225 - v9.70.00".
		 * No deviation from its parent is recorded for it in this tree.
		 */
		public static class NtcipVermacSignCoretm20120225v97000Quirks extends NtcipVermacSignCoretmQuirks
		{
			public NtcipVermacSignCoretm20120225v97000Quirks(String manufacturer, String model, String version)
			{
				super(manufacturer, model, version);
			}
		}
	}
}
