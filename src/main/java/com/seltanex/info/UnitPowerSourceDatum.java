package com.seltanex.info;

/**
 * A piece of unit data for holding the Power Source data. (Battery, Solar or AC Line)
 * Battery and Solar use the boolean argument for their data.
 * AC Line uses the double argument for their data.
 */
public class UnitPowerSourceDatum extends UnitDatum
{
	boolean solar;
	double acVoltage;
	
	public UnitPowerSourceDatum(boolean solar)
	{
		this.solar = solar;
		// A negative value makes getConfigurationValue() report solar or battery, because only
		// positive voltages are shown as AC line.
		this.acVoltage = -2290;
	}
	public UnitPowerSourceDatum(double voltage)
	{
		this.solar = false;
		this.acVoltage = voltage;
	}
	
	@Override
	public long getSendingWindow()
	{
		return 15 * 60 * 1000000000L; // 15 minutes
	}
	
	@Override
	public String getConfigurationID()
	{
		return "Power Source";
	}
	
	@Override
	public String getConfigurationValue()
	{
		// Rounded to the nearest volt; for example, 229.6 is shown as "acLine (230V)".
		if (acVoltage > 0)
			return "acLine ("+(int)Math.rint(acVoltage)+"V)";
		
		return solar ? "solar" : "battery";
	}

	
	@Override
	public boolean isReplaceable(UnitDatum replacement)
	{
		return true;
	}

	@Override
	public void replacing(UnitDatum d)
	{
		// nothing to do here, as we don't store any state differences between updates.
	}
}
