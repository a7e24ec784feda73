package com.seltanex.info;

/**
 * The raw ambient light level of the photocells, sent periodically; the more it has changed,
 * the sooner.
 */
public class UnitPhotocellDatum extends UnitDatum
{
	private int level;
	private int levelDelta;

	public UnitPhotocellDatum(int level, int levelDelta)
	{
		dateTypeID = 1;
		this.level = level;
		this.levelDelta = levelDelta;
	}

	/**
	 * Window in nanoseconds: 15 minutes for changes under 100, down to 1 minute at 1000 or more.
	 */
	public long getSendingWindow()
	{
		if(levelDelta < 100)
			return 15 * 60 * 1000000000L;
		else if(levelDelta < 500)
			return 5 * 60 * 1000000000L;
		else if(levelDelta < 1000)
			return 2 * 60 * 1000000000L;
		return 60 * 1000000000L;
	}

	public String getConfigurationID()
	{
		return "Raw Photocell Reading";
	}

	public String getConfigurationValue()
	{
		return Integer.toString(level);
	}

	public boolean isReplaceable(UnitDatum u)
	{
		return u instanceof UnitPhotocellDatum;
	}

	public void replacing(UnitDatum d)
	{
		if(d instanceof UnitPhotocellDatum)
			levelDelta += ((UnitPhotocellDatum)d).levelDelta;
	}
}
