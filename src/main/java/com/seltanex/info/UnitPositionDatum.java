package com.seltanex.info;

import com.seltanex.util.GpsPosition;

/**
 * The unit's official GPS position, sent when it changes; the farther it moved, the sooner.
 */
public class UnitPositionDatum extends UnitDatum
{
	private GpsPosition position;
	private double distanceMoved;

	public UnitPositionDatum(GpsPosition position, double distanceMoved)
	{
		dateTypeID = 14;
		this.position = position;
		this.distanceMoved = distanceMoved;
	}

	/**
	 * Window in nanoseconds: 15 minutes for moves under 100 m, down to 10 seconds at 1000 m or more.
	 */
	public long getSendingWindow()
	{
		if(distanceMoved < 100)
			return 15 * 60 * 1000000000L;
		else if(distanceMoved < 1000)
			return 60 * 1000000000L;
		return 10 * 1000000000L;
	}

	public String getConfigurationID()
	{
		return "Location";
	}

	public String getConfigurationValue()
	{
		return position.toInfoVariableFormat();
	}

	public boolean isReplaceable(UnitDatum u)
	{
		return u instanceof UnitPositionDatum;
	}

	public void replacing(UnitDatum d)
	{
		if(d instanceof UnitPositionDatum)
			distanceMoved += ((UnitPositionDatum)d).distanceMoved;
	}
}
