package com.seltanex.info;

/**
 * The per-module count of V-LED errors of the sign panel, sent when it changes.
 */
public class VledErrorDatum extends UnitDatum
{
	int[] errorCounts;

	public VledErrorDatum(int[] errorCounts)
	{
		dateTypeID = ID_VLED_ERROR;
		this.errorCounts = errorCounts;
	}

	/**
	 * One second, in nanoseconds.
	 */
	public long getSendingWindow()
	{
		return 1000000000;
	}

	public String getConfigurationID()
	{
		return "VLED Errors";
	}

	/**
	 * "count:" for each module from 0 upward, the form the "VLED Errors" variable is stored in.
	 */
	public String getConfigurationValue()
	{
		StringBuilder sb = new StringBuilder();
		for (int c : errorCounts)
		{
			sb.append(c);
			sb.append(":");
		}
		return sb.toString();
	}

	public void replacing(UnitDatum d)
	{
	}

	/**
	 * A newer V-LED error map replaces this one.
	 */
	public boolean isReplaceable(UnitDatum replacement)
	{
		return replacement instanceof VledErrorDatum;
	}
}
