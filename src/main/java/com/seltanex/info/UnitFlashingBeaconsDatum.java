/*
 * Reports whether beacons are flashing as "on" or "off", with a fixed sending window of
 * 1000000000.
 */
package com.seltanex.info;

public class UnitFlashingBeaconsDatum extends UnitDatum
{
	boolean flashing;

	public UnitFlashingBeaconsDatum(boolean flashing)
	{
		dateTypeID = 19;
		this.flashing = flashing;
	}

	public long getSendingWindow()
	{
		return 1000000000;
	}

	public String getConfigurationID()
	{
		return "Flashing Beacons";
	}


	public String getConfigurationValue()
	{
		return flashing ? "on" : "off";
	}

	public void replacing(UnitDatum d)
	{
	}

	public boolean isReplaceable(UnitDatum replacement)
	{
		if(replacement instanceof UnitFlashingBeaconsDatum)
		{
			UnitFlashingBeaconsDatum d = (UnitFlashingBeaconsDatum)replacement;
			// Only a datum with the same flashing state is replaceable, and replacing keeps
			// nothing from the old datum.
			return d.flashing == flashing;
		}
		return false;
	}
}
