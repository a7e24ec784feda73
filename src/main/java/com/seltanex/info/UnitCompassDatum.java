/*
 * Holds a compass heading as a unit datum whose sending window shortens as the accumulated heading
 * change grows, and which can replace another compass datum within 10 units of heading.
 */
package com.seltanex.info;

public class UnitCompassDatum extends UnitDatum
{
	private double heading;
	private String octant;
	private double heading_delta;


	public UnitCompassDatum(double heading, String octant, double heading_delta)
	{
		dateTypeID = 15;
		this.heading = heading;
		this.octant = octant;
		this.heading_delta = heading_delta;
	}
	
	public long getSendingWindow()
	{
		// Example: a delta of 25 gives 2*60*1000000000 = 120000000000; the L suffix keeps the
		// products long, since 15*60*1000000000 exceeds the int range.
		if(heading_delta < 10)
		{
			return 15 * 60 * 1000000000L;
		}
		else if(heading_delta < 20)
		{
			return 5 * 60 * 1000000000L;
		}
		else if(heading_delta < 30)
		{
			return 2 * 60 * 1000000000L;
		}
		return 60 * 1000000000L;
	}

	public String getConfigurationID()
	{
		return "Compass Reading";
	}

	public String getConfigurationValue()
	{
		return Integer.toString((int)heading);
	}

	public boolean isReplaceable(UnitDatum u)
	{
		if(u instanceof UnitCompassDatum)
		{
			UnitCompassDatum d = (UnitCompassDatum)u;
			// Plain absolute difference, strictly below 10: headings 100 and 109.5 qualify, 100
			// and 110 do not.
			if(Math.abs(d.heading - heading) < 10)
			{
				return true;
			}
		}
		return false;
	}

	public void replacing(UnitDatum d)
	{
		if(d instanceof UnitCompassDatum)
		{
			// Deltas add up across replacements, moving this datum into shorter window tiers.
			heading_delta += ((UnitCompassDatum)d).heading_delta;
		}
	}
}
